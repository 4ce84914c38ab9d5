/*
 * Relays the forgot-apply dialog's outcome to observers: the dialog calls emitExit or emitDetail,
 * and subscribers of observeResults receive each Result as it is emitted.
 */
package com.privolor.livewallpaper.onboarding.wallpaper;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class ForgotApplyWallpaperViewModel  extends AndroidViewModel {

    public enum Result {
        WALLPAPER_DETAIL,
        EXIT
    }

    private PublishSubject<Result> resultSubject;

    public ForgotApplyWallpaperViewModel(Application app) {
        super(app);
    }

    /**
     * A PublishSubject delivers only values emitted after subscription, so an observer subscribing
     * late misses earlier results.
     */
    private PublishSubject<Result> getResultSubject() {
        if (resultSubject == null){
            resultSubject = PublishSubject.create();
        }
        return resultSubject;
    }

    public Observable<Result> observeResults() {
        return getResultSubject();
    }

    void emitExit() {
        getResultSubject().onNext(Result.EXIT);
    }

    void emitDetail() {
        getResultSubject().onNext(Result.WALLPAPER_DETAIL);
    }
}
