// Replacement for Firebase JobDispatcher's Job and Job.Builder (com.firebase:firebase-jobdispatcher,
// not served).
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    private final String tag;
    private final String service;
    final boolean recurring;
    final int lifetime;
    final JobTrigger trigger;
    final boolean replaceCurrent;
    final RetryStrategy retryStrategy;
    final int constraints;

    private Job(Builder b) {
        tag = b.tag;
        service = b.service;
        recurring = b.recurring;
        lifetime = b.lifetime;
        trigger = b.trigger;
        replaceCurrent = b.replaceCurrent;
        retryStrategy = b.retryStrategy;
        constraints = b.constraints;
    }

    @Override
    public String getTag() { return tag; }

    @Override
    public String getService() { return service; }

    public static final class Builder {
        private String tag;
        private String service;
        private boolean recurring;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private JobTrigger trigger = Trigger.executionWindow(0, 0);
        private boolean replaceCurrent;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_LINEAR;
        private int constraints;

        Builder() {}

        public Builder setService(Class<? extends JobService> serviceClass) {
            service = serviceClass.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = 0;
            for (int c : constraints) this.constraints |= c;
            return this;
        }

        public Job build() {
            // Only a missing tag or service is rejected, with IllegalStateException;
            // JobDispatcher's builder checks the whole job through its validator and throws its
            // own validation exception.
            if (tag == null || service == null) throw new IllegalStateException("A job needs a tag and a service");
            return new Job(this);
        }
    }
}
