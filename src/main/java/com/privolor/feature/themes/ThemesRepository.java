/*
 * Builds the network service for the theme screens once and exposes three calls on it: the newest
 * themes list, a filtered wallpaper search and the wallpaper config. Each call returns the
 * service's Observable as it is, and results are handled by the view model.
 */
package com.privolor.feature.themes;

import android.content.Context;

import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.data.SearchWallpapersResult;
import com.privolor.data.WallpapersConfig;
import com.privolor.network.RetrofitFactory;

import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.List;

class ThemesRepository {

    private RetrofitFactory.ShareApi cachedApi;
    /**
     * Held weakly so the repository does not keep the context alive; getApi reads it only on first
     * use.
     */
    private WeakReference<Context> contextRef;

    ThemesRepository(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * The service is created on the first call and reused after that, rooted at the API root read
     * at that moment, so later changes to ServerUrls do not reach it.
     */
    private RetrofitFactory.ShareApi getApi() {
        if (null == cachedApi) {
            cachedApi = RetrofitFactory.createService(contextRef.get(), RetrofitFactory.ShareApi.class, ServerUrls.getApiRoot());
        }
        return cachedApi;
    }

    Observable<List<AppAttrib>> fetchThemes(String sharedFilterPostfix) {
        return getApi().fetchNewApps(sharedFilterPostfix);
    }

    Observable<SearchWallpapersResult> searchThemes(String sharedFilterPostfix, String type, String tag, String category) {
        // The argument order differs from this method's: the shared filter postfix goes last to
        // the API.
        return getApi().searchWallpapers(type, tag, category, sharedFilterPostfix);
    }

    Observable<WallpapersConfig> fetchConfig() {
        return getApi().fetchWallpapersConfig();
    }
}
