/*
 * Keeps a small buffer of native ads from one NativeAdLoader so that screens can get an ad without
 * waiting. Loaded ads are appended to freshAds. An impression moves the head into seenAds, which
 * holds only the latest shown ad, and asks for a refill. An atomic flag lets a new request start
 * only when none is pending and no fresh ad is queued. getAd serves the head fresh ad, optionally
 * the last seen one, or else blocks an I/O thread until the next ad arrives.
 */
package com.privolor.ad;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NativeAdQueue {

    private NativeAdLoader nativeLoader;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Blocking so that liveAdSource can wait on it; it is filled at the tail and served and
     * removed from the head.
     */
    private BlockingDeque<NativeAdHolder2> freshAds = new LinkedBlockingDeque<>();
    private Deque<NativeAdHolder2> seenAds = new ArrayDeque<>(); // first ad is top ad

    private AtomicBoolean loading = new AtomicBoolean(false);
    private AtomicInteger requestCount = new AtomicInteger(0);

    /**
     * Any published ad, empty or not, ends the pending load, but only non-empty ads that hold an
     * AdMob ad are queued.
     */
    private final Consumer<NativeAdHolder2> onNativeLoaded = ad -> {
        loading.set(false);
        if (ad.isEmpty) {
            return;
        }
        if (!ad.hasAdMobAd()) {
            return;
        }
        freshAds.offerLast(ad);
    };

    private final Consumer<AdStatus> onStatus = status -> {
        if(AdStatus.IMPRESSION.equals(status)) {
            // The head is taken as the ad just shown, since getAd serves the head and liveAdSource
            // puts its ad back there.
            NativeAdHolder2 firstAd = freshAds.pollFirst();

            if (firstAd != null) {
                rememberSeen(firstAd);
            }
            // With the head removed the queue may now be empty, which lets loadIfNeeded request
            // the next ad.
            loadIfNeeded();
        }
        if(AdStatus.ERROR.equals(status)) {
            loading.set(false);
        }
    };

    public static Builder builder(final Context context) {
        final Builder builder = new Builder();
        builder.setContext(context);
        return builder;
    }

    private Observable<NativeAdHolder2> freshAdSource() {
        // Evaluated when getAd is called, not on subscription, so it serves the head as it was at
        // that moment.
        if(freshAds.isEmpty()) return Observable.empty();
        return Observable.just(freshAds.peekFirst());
    }

    // Waits for the next fresh ad and puts it back so it stays queued until its impression
    private Observable<NativeAdHolder2> liveAdSource() {
        return Observable.create((ObservableOnSubscribe<NativeAdHolder2>) e -> {
            try {
                // Blocks the I/O thread until an ad is queued; an interrupt ends the stream
                // without an item.
                NativeAdHolder2 ad = freshAds.takeFirst();
                freshAds.offerFirst(ad);
                if(e.isDisposed()) return;
                e.onNext(ad);
                e.onComplete();
            } catch (InterruptedException exception) {
                if(!e.isDisposed()) e.onComplete();
            }
        });
    }

    private Observable<NativeAdHolder2> seenAdSource() {
        if(seenAds.isEmpty()) return Observable.empty();
        return Observable.just(seenAds.peekFirst());
    }

    private boolean hasFreshAds() {
        return freshAds.size() >= 1;
    }

    /**
     * One fresh ad queued returns at once. With an empty queue and loading false, the flag flips
     * to true and one request goes out, and a second call before that ad arrives does nothing.
     */
    public void loadIfNeeded()  {
        boolean enoughAds = hasFreshAds();
        if(enoughAds) {
            return;
        }
        boolean enqueue = loading.compareAndSet(false, true);
        if(enqueue) {
            requestCount.incrementAndGet();
            nativeLoader.loadAd();
        }
    }

    /**
     * Builds its own loader from the builder's values and subscribes at once; no request goes out
     * until loadIfNeeded is called.
     */
    private NativeAdQueue(final Builder builder) {
        nativeLoader = new NativeAdLoader(builder.context,
                builder.adUnitId,
                builder.tag,
                builder.choicesPlacement,
                builder.personalized,
                builder.restricted);
        disposables.add(nativeLoader.getAdStream()
                        .subscribe(onNativeLoaded, logOnError("Native Ad observer")));
        disposables.add(nativeLoader.getStatusStream()
                        .subscribe(onStatus, logOnError("Native Ad Status observer")));
    }

    /**
     * Emits the first item of the concatenated sources. With preload true, an empty fresh queue
     * and one seen ad A, A is served at once; with preload false the call waits for the next load,
     * which getAd itself never requests.
     */
    public Observable<NativeAdHolder2> getAd(final boolean preload) {
        final Observable<NativeAdHolder2> combined;

        if(preload) {
            combined = Observable.concat(
                    freshAdSource().doOnNext(logOnNext("getFreshNative() - Served FRESH ad!")),
                    seenAdSource().doOnNext(logOnNext("getSeenNative() - Served USED ad!")),
                    liveAdSource().subscribeOn(Schedulers.io()));
        } else {
            combined = Observable.concat(
                    freshAdSource().doOnNext(logOnNext("getFreshNative() - Served FRESH ad!")),
                    liveAdSource().subscribeOn(Schedulers.io()));
        }
        return combined.firstElement()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Consumer<Throwable> logOnError(String tag) {
        // Swallows errors; passing a consumer keeps RxJava from treating them as unhandled.
        return t -> {};
    }

    /**
     * Keeps only the newest seen ad: it is pushed to the front and older ones are dropped from the
     * back.
     */
    private void rememberSeen(NativeAdHolder2 willBeLastSeen) {
        seenAds.offerFirst(willBeLastSeen);
        while (seenAds.size() > 1) {
            seenAds.pollLast();
        }
    }

    public void dispose() {
        disposables.clear();
    }

    private Consumer<NativeAdHolder2> logOnNext(String tag) {
        return nativeAdData -> {};
    }

    public static final class Builder {

        private Context context;
        private String adUnitId;
        private String tag;
        private int choicesPlacement;
        private boolean personalized;
        private boolean restricted;

        /**
         * Reached only through builder(context). Unset fields keep Java defaults, so
         * choicesPlacement is 0 and both flags are false unless they are set.
         */
        private Builder() {
        }

        public Builder setContext(final Context context) {
            this.context = context;
            return this;
        }

        public Builder setTag(final String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setAdUnitId(final String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setRestricted(final boolean value) {
            restricted = value;
            return this;
        }

        public Builder setChoicesPlacement(final int choicesPlacement) {
            this.choicesPlacement = choicesPlacement;
            return this;
        }

        public Builder setPersonalized(final boolean personalized) {
            this.personalized = personalized;
            return this;
        }

        public NativeAdQueue build() {
            return new NativeAdQueue(this);
        }
    }
}
