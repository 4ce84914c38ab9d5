package com.privolor.livewallpaper.onboarding.customization;

import android.app.Application;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Shared ViewModel to communicate choices between screen and pop up.
 * Either the user applied or exited.
 */
public class ForgotApplyKeyboardViewModel extends androidx.lifecycle.AndroidViewModel {

    /**
     * Emits the user choice to apply the kbt or exit the app.
     */
    private PublishSubject<ForgotApplyKeyboardViewModel.Result> results;

    public ForgotApplyKeyboardViewModel(Application application) {
        super(application);
    }

    /**
     * User choices.
     */
    public enum Result {
        KEYBOARD_DETAIL, //User wants to apply
        /**
         * This class has no method that emits this value.
         */
        KEYBOARD_DOWNLOAD,
        EXIT //User wants to exit
    }

    /**
     * A PublishSubject passes on only results emitted after subscription, so subscribe before the
     * dialog can emit.
     */
    public Observable<ForgotApplyKeyboardViewModel.Result> getResultStream() {
        return getResults();
    }

    private PublishSubject<ForgotApplyKeyboardViewModel.Result> getResults() {
        if (results == null) {
            results = PublishSubject.create();
        }
        return results;
    }

    /**
     * Package-private so only this package's dialog can emit.
     */
    void emitExit() {
        getResults().onNext(Result.EXIT);
    }

    void emitKeyboardDetail() {
        getResults().onNext(Result.KEYBOARD_DETAIL);
    }
}
