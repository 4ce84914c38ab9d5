package com.privolor.ad.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.utils.BusUtils;
import com.privolor.utils.TimeCooldown;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Video ad manager takes care of configuring and providing video ads to its clients.
 */
public class VideoAdManager {

    public static class AdStateEvent {
        // NOP
    }
    public static class AdRefreshEvent {
        // NOP
    }

    /**
     * Null until init runs. isVideoAvailable needs init first.
     */
    List<VideoProvider> providers;
    List<TimeCooldown> cooldowns = new ArrayList<>();
    WeakReference<Context> contextRef;
    /**
     * Created lazily without synchronization, so getInstance should be called from one thread.
     */
    public static VideoAdManager instance;

    private VideoAdManager() {
        // Registering here lets onAdStateEvent receive bus events. destroy unregisters.
        BusUtils.register(this);
    }

    public static VideoAdManager getInstance() {
        if (instance == null) {
            instance = new VideoAdManager();
        }
        return instance;
    }

    /**
     * Must initialize before usage!
     */
    public void init(Context context) {
        this.contextRef = new WeakReference<>(context);
        providers = new ArrayList<>();

        // create video ad providers
        providers.add(new VungleVideoProvider());
        providers.add(new AppLovinVideoProvider());
        providers.add(new FyberVideoProvider());

        // run them all!
        for (VideoProvider provider : providers) {
            provider.start(context);
        }

        // init cooldowns
        cooldowns.clear();
        // Four separate 3-hour cooldowns, stored under keys cooldown_video_0 to cooldown_video_3.
        // A video is allowed while any one of them has expired.
        int SLOTS = 4;
        for (int i = 0; i < SLOTS; i++) {
            cooldowns.add(new TimeCooldown(contextRef.get(), "cooldown_video_" + String.valueOf(i), TimeUnit.HOURS.toMillis(3)));
        }
    }

    public boolean isVideoAvailable() {
        // check criteria first
        if (!canShowVideo()) {
            return false;
        }
        // at least 1 or the providers is ready
        for (VideoProvider provider : providers) {
            if (provider.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check Video ad is allowed now
     *
     * @return True if timer allows for an Ad
     */
    public boolean canShowVideo() {
        // If the context has been collected, the cooldowns are not checked and the ad is allowed.
        if (contextRef.get() == null) return true;
        for (TimeCooldown cooldown : cooldowns) {
            if (cooldown.isCooldownExpired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if ad is already running. Only 1 ad should ever run! (all ads from all providers)
     */
    public boolean isAdStarted() {
        // Kept in SharedPreferences so the flag outlives the process. contextRef must still hold a
        // context here.
        SharedPreferences preferences = contextRef.get().getSharedPreferences("video_ad_manager", Context.MODE_PRIVATE);
        return preferences.getBoolean("ad_started", false);
    }

    public void setAdStarted(String adId, boolean adStarted) {
        SharedPreferences preferences = contextRef.get().getSharedPreferences("video_ad_manager", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but isAdStarted sees the new value at once. adId
        // is not used.
        preferences.edit().putBoolean("ad_started", adStarted).apply();
    }

    public void destroy() {
        if (providers != null) {
            for (VideoProvider provider : providers) {
                provider.stop();
            }
            providers.clear();
        }
        BusUtils.unregister(this);
    }

    @Subscribe
    public void onAdStateEvent(AdStateEvent event) {
        // Each AdStateEvent on the bus is posted again as an AdRefreshEvent.
        BusUtils.getBus().post(new AdRefreshEvent());
    }
}
