/*
 * Loads theme lists and the wallpaper config through ThemesRepository and runs side effects on
 * each list response before passing it on. It updates the ReadTopNewJson singleton for the given
 * source, saves the first theme's short name as the first free live wallpaper if none is saved
 * yet, and gives each theme that still has no purchase state a Free or Locked state by price. Both
 * list loaders read the shared wallpaper filter from WallpaperStore and subscribe on the io
 * scheduler, so this work runs off the main thread.
 */
package com.privolor.feature.themes;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.app.WallpaperStore;
import com.privolor.data.AppAttrib;
import com.privolor.data.SearchWallpapersResult;
import com.privolor.data.ThemeTransaction;
import com.privolor.data.WallpapersConfig;
import com.privolor.ftue.FirstFreeLwPrefs;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.StringUtils;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.List;

public class ThemesViewModel extends AndroidViewModel {

    private ThemesRepository repository;

    public ThemesViewModel(Application application) {
        super(application);
        this.repository = new ThemesRepository(application);
    }

    /**
     * A null or empty list returns early, so themes.get(0) cannot go out of range. Any exception
     * is sent to CrashReporter instead of failing the stream.
     */
    private void applyFirstTheme(List<AppAttrib> themes) {
        if (themes == null || themes.isEmpty()) return;

        try {
            Application app = getApplication();
            AppAttrib firstTheme = themes.get(0);

            // Only a load that finds no saved value writes one; later loads leave the saved name
            // untouched.
            if (FirstFreeLwPrefs.hasFirstFreeLw(app)) {
                String preFetchedThemeName = FirstFreeLwPrefs.getFirstFreeLw(app);
                if (firstTheme != null && StringUtils.isNotEmpty(firstTheme.shortname)) {
                    firstTheme.shortname.equals(preFetchedThemeName);
                }
            } else {
                FirstFreeLwPrefs.saveFirstFreeLw(app, firstTheme.shortname);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Price 0 maps to Free and any other price to Locked, but only for themes whose stored state
     * is still None, so a state set earlier is never overwritten. The list must be non-null.
     */
    private void updatePurchaseStates(List<AppAttrib> themes) {
        // Set the initial purchase state of each theme that has none yet
        for (int i=0; i<themes.size(); i++) {
            AppAttrib currentTheme = themes.get(i);
            boolean isFree = currentTheme.price == 0;
            if (isFree) {
                ThemeTransaction transaction = new ThemeTransaction(getApplication(), currentTheme.shortname);
                if (ThemeTransaction.PurchaseState.None == transaction.getState()) {
                    transaction.setPurchaseState(ThemeTransaction.PurchaseState.Free);
                }
            } else {
                ThemeTransaction transaction = new ThemeTransaction(getApplication(), currentTheme.shortname);
                if (ThemeTransaction.PurchaseState.None == transaction.getState()) {
                    transaction.setPurchaseState(ThemeTransaction.PurchaseState.Locked);
                }
            }
        }
    }

    /**
     * The filter string is read when this method is called, not when the Observable is subscribed.
     */
    Observable<List<AppAttrib>> loadTopThemes() {
        WallpaperStore store = WallpaperStore.getInstance(getApplication());
        String sharedWallpapersFilter = store.getSharedWallpapers();
        return repository.fetchThemes(sharedWallpapersFilter)
          .map(themes -> {
              ReadTopNewJson.GetInstance().updateWith(themes, ReadTopNewJson.Source.NEW);
              applyFirstTheme(themes);
              updatePurchaseStates(themes);
              return themes;
          })
          .subscribeOn(Schedulers.io());
    }

    Observable<WallpapersConfig> loadTopConfig() {
        // Unlike the list loaders, no scheduler is set here, so the caller's subscribeOn decides
        // the thread.
        return repository.fetchConfig().map(TopConfigMapper.INSTANCE);
    }

    /**
     * A search with no type, tag or category, which gives the unfiltered list for the given
     * source.
     */
    Observable<SearchWallpapersResult> loadNewThemes(final ReadTopNewJson.Source source) {
        return searchThemes(source, null, null, null);
    }

    Observable<SearchWallpapersResult> searchThemes(final ReadTopNewJson.Source source, String type, String tag, String category) {
        WallpaperStore store = WallpaperStore.getInstance(getApplication());
        String sharedWallpapersFilter = store.getSharedWallpapers();
        return repository.searchThemes(sharedWallpapersFilter, type, tag, category)
          .map(result -> {
            List<AppAttrib> themes = result.getWallpapers();
            // An empty result skips all three side effects and is still returned to the caller.
            if(themes.size() > 0) {
                ReadTopNewJson.GetInstance().updateWith(result.getWallpapers(), source);
                applyFirstTheme(themes);
                updatePurchaseStates(themes);
            }
            return result;
        })
          .subscribeOn(Schedulers.io());
    }
}
