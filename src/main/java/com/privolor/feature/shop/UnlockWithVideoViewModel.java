/*
 * Carries UnlockWithVideoDialog's choices to the parent fragment as Result values on a lazily
 * created PublishSubject, which delivers each value only to current subscribers. The same class
 * also backs the keyed instance used by UnlockVideoUnavailableDialog, which sends only positive
 * and negative results.
 */
package com.privolor.feature.shop;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class UnlockWithVideoViewModel extends AndroidViewModel {

    private PublishSubject<Result> resultSubject;

    public UnlockWithVideoViewModel(@NonNull Application application) {
        super(application);
    }

    private PublishSubject<Result> getResultSubject() {
        if (resultSubject == null) {
            resultSubject = PublishSubject.create();
        }
        return resultSubject;
    }

    public enum Result {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_SKIP_AD}

    public Observable<Result> getResults() {
        return getResultSubject();
    }

    void sendPositive() {
        getResultSubject().onNext(Result.BUTTON_POSITIVE);
    }

    void sendNegative() {
        getResultSubject().onNext(Result.BUTTON_NEGATIVE);
    }

    void sendSkipAd() {
        getResultSubject().onNext(Result.BUTTON_SKIP_AD);
    }
}
