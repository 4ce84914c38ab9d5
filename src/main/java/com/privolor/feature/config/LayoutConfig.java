/*
 * Chooses a dialog layout resource and a compact flag. load reads key rc_split27 from Firebase
 * Remote Config, and select returns the single instance built in the static initializer, which
 * pairs R.layout.dialog_call_end_big_icons with compact true.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaperpro.R;

public class LayoutConfig {

    private static final LayoutConfig active;

    static {
        LayoutConfig.builder()
                .setVariant("v0")
                .setLayoutId(R.layout.dialog_call_end)
                .setCompact(false)
                .build();

        active = LayoutConfig.builder()
                .setVariant("v1")
                .setLayoutId(R.layout.dialog_call_end_big_icons)
                .setCompact(true)
                .build();
    }

    public static LayoutConfig load() {
        // Firebase must be initialized before load, since getInstance() uses the default
        // FirebaseApp.
        return select(FirebaseRemoteConfig.getInstance().getString("rc_split27"));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * An Android layout resource id. A builder that never calls setLayoutId leaves 0 here, which
     * is not a valid resource id.
     */
    public int layoutId;
    public boolean compact;

    private LayoutConfig(Builder builder) {
        this.layoutId = builder.layoutId;
        this.compact = builder.compact;
    }

    // The remote value is ignored; the built-in variant is always used.
    private static LayoutConfig select(String variant) {
        return active;
    }

    public static final class Builder {
        private String variant;
        private int layoutId;
        private boolean compact;

        private Builder() {
        }

        public Builder setVariant(String val) {
            variant = val;
            return this;
        }

        public Builder setCompact(boolean val) {
            compact = val;
            return this;
        }

        public Builder setLayoutId(int val) {
            layoutId = val;
            return this;
        }

        public LayoutConfig build() {
            return new LayoutConfig(this);
        }
    }
}
