/*
 * Carries the three button choices of the gems-or-video dialog to the parent fragment as Result
 * values on a PublishSubject created on first use. A value reaches only the subscribers present
 * when it is emitted, and nothing is buffered for later ones.
 */
package com.privolor.feature.shop;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class UnlockWithGemsOrVideoViewModel extends AndroidViewModel {

    private PublishSubject<Result> resultSubject;

    public UnlockWithGemsOrVideoViewModel(@NonNull Application application) {
        super(application);
    }

    private PublishSubject<Result> getResultSubject() {
        if (resultSubject == null) {
            resultSubject = PublishSubject.create();
        }
        return resultSubject;
    }

    public enum Result {BUTTON_BUY_GEMS, BUTTON_WATCH_VIDEO, BUTTON_NEGATIVE}

    public Observable<Result> getResults() {
        return getResultSubject();
    }

    /**
     * These emitters are package-private, so only classes in this package, such as the dialog, can
     * push results.
     */
    void sendBuyGems() {
        getResultSubject().onNext(Result.BUTTON_BUY_GEMS);
    }

    void sendWatchVideo() {
        getResultSubject().onNext(Result.BUTTON_WATCH_VIDEO);
    }

    void sendNegative() {
        getResultSubject().onNext(Result.BUTTON_NEGATIVE);
    }
}
