/*
 * Relays positive or negative button choices as a stream of Result values. The PublishSubject is
 * created on first use and hands each result only to observers subscribed at that moment, so a
 * missed result is not replayed.
 */
package com.privolor.feature.shop;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class UnlockVideoUnavailableViewModel extends AndroidViewModel {

    private PublishSubject<Result> resultSubject;

    public UnlockVideoUnavailableViewModel(@NonNull Application application) {
        super(application);
    }

    private PublishSubject<Result> getResultSubject() {
        if (resultSubject == null) {
            resultSubject = PublishSubject.create();
        }
        return resultSubject;
    }

    public enum Result {BUTTON_POSITIVE, BUTTON_NEGATIVE}

    /**
     * Exposed as an Observable so callers can subscribe but cannot emit.
     */
    public Observable<Result> getResults() {
        return getResultSubject();
    }

    void sendPositive() {
        getResultSubject().onNext(Result.BUTTON_POSITIVE);
    }

    void sendNegative() {
        getResultSubject().onNext(Result.BUTTON_NEGATIVE);
    }
}
