/*
 * Holds hint state: setCurrentHint shows a hint and locks out others, and completeCurrentHint or
 * dismissCurrentHint unlocks after marking it completed in HintProgressStore. States go out on a
 * BehaviorSubject, so a new subscriber first receives the latest state. Completion and dismissal
 * are ignored for 1250 ms after a hint is shown.
 */
package com.privolor.ftue;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.navigation.Screen;

import io.reactivex.Observable;
import io.reactivex.subjects.Subject;

public class HintViewModel extends AndroidViewModel {

	private Subject<UiState> uiStateSubject;
	private HintProgressStore hintStore;
	private Hint currentHint;
	private Hint shownHint;
	private long lastShownAt = 0L;
	private boolean canShow = true;
	/**
	 * Milliseconds; isWithinCooldown uses <=, so a tap exactly 1250 ms after showing is still
	 * ignored.
	 */
	private static final int MOVEMENT_SETTLE_INTERVAL = 1250;

	public enum UiState {
		VISIBLE, CLOSED, CLICKED
	}

	public HintViewModel(Application app) {
		super(app);
		hintStore = new HintProgressStore(app);
		uiStateSubject = io.reactivex.subjects.BehaviorSubject.<UiState>create().toSerialized();
	}

	public Hint getHintForScreen(Screen screen) {
		return hintStore.getHintForScreen(screen);
	}

	public void setCurrentHint(Hint hint) {
		if (hint ==null){
			return;
		}
		if (hint.equals(currentHint)){
			return;
		}

		// While a hint is up canShow is false, so a different hint is refused until the current
		// one is completed or dismissed.
		if (!canShow){
			return;
		}

		canShow = false;
		currentHint = hint;
		emitVisible();
		recordShownTime();
	}

	public Hint getCurrentHint() {
		return currentHint;
	}

	public Hint getShownHint() {
		return shownHint;
	}

	public Observable<UiState> getUiStates() {
		return uiStateSubject;
	}

	public void completeCurrentHint() {
		if (canShow){
			return;
		}
		if (currentHint == null) {
			return;
		}
		if (isWithinCooldown()){
			return;
		}
		hintStore.markCompleted(currentHint);
		// Only completion records shownHint; dismissal leaves it unchanged.
		shownHint = currentHint;
		markFinished();
		emitClicked();
		canShow = true;
	}

	public void dismissCurrentHint() {
		if (canShow){
			return;
		}
		if (currentHint == null) {
			return;
		}
		if (isWithinCooldown()){
			return;
		}
		// Without dismissOnTouch, which setHintFlag in FtueStepStore sets, a dismissal does
		// nothing and the hint stays shown and locked.
		if (currentHint.dismissOnTouch){
			hintStore.markCompleted(currentHint);
			markFinished();
			emitClosed();
			canShow = true;
		}
	}

	public void markHintCompleted(Hint hint) {
		hintStore.markCompleted(hint);
	}

	@Override
	protected void onCleared() {
		super.onCleared();
		hintStore.clearContext();
	}



	private void emitClicked() {
		uiStateSubject.onNext(UiState.CLICKED);
	}

	private void emitClosed() {
		uiStateSubject.onNext(UiState.CLOSED);
	}

	private boolean isWithinCooldown() {
		return (System.currentTimeMillis() - lastShownAt) <= MOVEMENT_SETTLE_INTERVAL;
	}

	private void markFinished() {
		// Parking on Finished_Ftue lets a later setCurrentHint with the just-finished hint
		// through, since it no longer equals currentHint.
		currentHint = Hint.Finished_Ftue;
	}

	private void emitVisible() {
		uiStateSubject.onNext(UiState.VISIBLE);
	}

	private void recordShownTime() {
		lastShownAt = System.currentTimeMillis();
	}
}
