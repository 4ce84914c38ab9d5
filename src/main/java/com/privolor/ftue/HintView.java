/*
 * A RelativeLayout over its parent that spotlights one view of that parent for a tutorial hint.
 * showHint captures the target as a bitmap placed at the same spot, fades in a dimming overlay
 * beneath it, and then adds a text pop-up positioned from the Hint's direction and offset ratio.
 * Taps on the bitmap and on the rest of this layout are published as CLICK_INSIDE and
 * CLICK_OUTSIDE. hideHint fades the pieces out and removes them; showHintOnView does this and then
 * replays a tap on the real view. hostView is set only on attach, so the show methods need the
 * view attached first.
 */
package com.privolor.ftue;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privolor.di.ViewBitmapUtil;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.view.FontTextView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class HintView extends RelativeLayout {

	private View overlayView;
	private ImageView highlightView;
	private View hostView;
	private TextView hintPopUpView;
	/**
	 * Serialized so that events from different threads reach subscribers one at a time.
	 */
	private Subject<UiEvent> uiEventSubject = PublishSubject.<UiEvent>create().toSerialized();

	public HintView(Context context) {
		super(context);
	}

	public HintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public enum UiEvent {
		CLICK_INSIDE,
		CLICK_OUTSIDE
	}

	public Observable<UiEvent> getUiEventStream(){
		return uiEventSubject;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The parent is where hinted views are looked up and where synthetic taps are dispatched.
		hostView = (View) getParent();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without the overlay, touches get normal RelativeLayout handling; with it, every event is
		// consumed and reported, so a single gesture (down, moves, up) can emit several
		// CLICK_OUTSIDE events.
		if (!isOverlayShowing()) {
			return super.onTouchEvent(event);
		}

		uiEventSubject.onNext(UiEvent.CLICK_OUTSIDE);
		return true;
	}

	public boolean isOverlayShowing() {
		// The overlay counts as showing while it is attached; hideHint nulls the field at once, so
		// a new hint can start while the old one is still fading.
		return overlayView != null && overlayView.getParent() != null;
	}

	public void showHint(Hint hint) {
		// The target id is searched in the parent, so the call does nothing when that view is not
		// there.
		final View hintedView = hostView.findViewById(hint.targetViewId);
		if (hintedView == null) {
			return;
		}

		// Only one hint at a time: a call while the overlay is up is ignored.
		if (isOverlayShowing()) {
			return;
		}

		highlightClone(hintedView, HintView.this);
		// The pop-up is built only when the overlay's 400 ms fade-in ends, and then fades in over
		// 300 ms.
		showOverlay(getContext(), HintView.this, () -> {
			hintPopUpView = (TextView) createHintPopUp(hintedView, HintView.this, hint);
			fadeIn(hintPopUpView, null);
		});
	}

	public void showHintOnViewId(int id){
		final View hintedView = hostView.findViewById(id);
		if (hintedView == null) {
			return;
		}

		showHintOnView(hintedView);
	}

	public void showHintOnView(View view) {
		// The tap is replayed only after the highlight clone and overlay have been removed, so it
		// reaches whatever now lies under that point.
		hideHint(() -> {
			if (view != null){
				dispatchTap(view);
			}
			if (getHandler() != null){
				getHandler().postDelayed(() -> {
				}, 1000);
			}
		});
	}

	public void hideHint(Runnable onAnimationFinishCallback) {
		// Locals keep the views for the animation callbacks while the fields are cleared
		// immediately.
		final View hl = highlightView,
				ov = overlayView,
				tp = hintPopUpView;
		highlightView = null;
		overlayView = null;
		hintPopUpView = null;
		// The overlay fades over 400 ms, and its end removes both the overlay and the highlight
		// and then runs the callback; the pop-up fades separately over 200 ms. With no overlay,
		// fadeOut returns at once and the callback is never run.
		fadeOut(ov, 400, new Runnable() {
			@Override
			public void run() {
				removeView(hl);
				removeView(ov);
				if (onAnimationFinishCallback != null){
					onAnimationFinishCallback.run();
				}
			}
		});
		fadeOut(tp, 200, new Runnable() {
			@Override
			public void run() {
				removeView(tp);
			}
		});
	}

	public static View createHintPopUp(View hintedView, ViewGroup parent, Hint theHint) {
		final Hint hint = theHint;
		final int[] parentPos = new int[2];
		final int[] clonedViewPos = new int[2];
		parent.getLocationOnScreen(parentPos);
		hintedView.getLocationOnScreen(clonedViewPos);

		// Screen positions minus the parent's give the target's offset inside the parent, used as
		// margins under ALIGN_PARENT_LEFT/TOP.
		final int x = clonedViewPos[0] - parentPos[0];
		final int y = clonedViewPos[1] - parentPos[1];

		final Hint.AttachDirection direction = hint.getDirection();
		final FontTextView hintPopUp = (FontTextView) LayoutInflater.from(hintedView.getContext()).inflate(R.layout.hint_pop_up, parent, false);
		hintPopUp.setText(hintedView.getContext().getString(hint.messageRes, hint.getMessageArg()));
		switch (direction) {
			case Right:
				hintPopUp.setBackgroundResource(R.drawable.hint_pop_up_right);
				final RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rightParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rightParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hintPopUp.getResources().getDisplayMetrics());
				// Right: the pop-up starts at the target's right edge, and its top sits
				// offsetRatio down the target's height; a target at x=40, width 80 and height 50
				// with ratio 0.5 gives a left margin of 120 and a top margin of y+25.
				rightParams.setMargins(x + hintedView.getWidth(), y + (int) (hint.offsetRatio * hintedView.getHeight()), margin, 0);
				parent.addView(hintPopUp, rightParams);
				break;
			case Bottom:
				hintPopUp.setBackgroundResource(R.drawable.hint_pop_up_bottom);
				final RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				bottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				bottomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hintPopUp.getResources().getDisplayMetrics());
				// Bottom: aligned right, with its top at the target's bottom edge, and the right
				// margin puts the pop-up's right edge at the target's centre; a parent 1080 wide
				// with x=40 and width 80 gives 1080-40-40=1000.
				bottomParams.setMargins(margin, y + hintedView.getHeight(), parent.getWidth() - x - hintedView.getWidth() / 2, 0);
				parent.addView(hintPopUp, bottomParams);
				break;
			case Top:
				final Hint.AttachDirection secondDirection = hint.secondaryDirection;
				if (secondDirection != null) {
					switch (secondDirection) {
						case Left:
							hintPopUp.setBackgroundResource(R.drawable.hint_pop_up_top_left);
							// Kept invisible until the after-layout callback applies its margins,
							// so it never appears at the default corner first.
							hintPopUp.setVisibility(View.INVISIBLE);
							final RelativeLayout.LayoutParams topLeftparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							topLeftparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							topLeftparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							parent.addView(hintPopUp, topLeftparams);
							// margins depend on the pop-up's measured size
							ViewBitmapUtil.runAfterLayout(hintPopUp, new Runnable() {
								@Override
								public void run() {
									if (hintPopUp == null) {
										return;
									}
									// Right edge lands at x+(1-offsetRatio)*width; a parent 1080
									// wide with x=40, width 80 and ratio 0.25 gives a right margin
									// of 980. The bottom margin is parent height minus y plus the
									// target height, so with height 1920, y=1500 and target height
									// 100 it is 520.
									topLeftparams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hintPopUp.getResources().getDisplayMetrics()), 0, parent.getWidth() - x - (int) ((1 - hint.offsetRatio) * hintedView.getWidth()), parent.getHeight() - y + hintedView.getHeight());
									hintPopUp.setLayoutParams(topLeftparams);
									hintPopUp.setVisibility(View.VISIBLE);
								}
							});
							break;
					}
				} else {
					hintPopUp.setBackgroundResource(R.drawable.hint_pop_up_top);
					hintPopUp.setVisibility(View.INVISIBLE);
					final RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					topParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					parent.addView(hintPopUp, topParams);
					ViewBitmapUtil.runAfterLayout(hintPopUp, new Runnable() {
						@Override
						public void run() {
							if (hintPopUp == null) {
								return;
							}
							// The top margin, y minus the pop-up's measured height, puts its
							// bottom on the target's top edge, which is why this waits for layout;
							// the left margin is offsetRatio across the target.
							topParams.setMargins(x + (int) (hint.offsetRatio * hintedView.getWidth()), y - hintPopUp.getHeight(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hintPopUp.getResources().getDisplayMetrics()), 0);
							hintPopUp.setLayoutParams(topParams);
							hintPopUp.setVisibility(View.VISIBLE);
						}
					});
				}
				break;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Elevation exists only from Lollipop on; older versions skip the shadow.
			hintPopUp.setElevation(12);
		}
		if (hint.ordinal() >= Hint.Finished_Ftue.ordinal()) {
		}
		return hintPopUp;
	}

	public void highlightClone(View clonedView, ViewGroup parent) {
		final int[] parentPos = new int[2];
		final int[] clonedViewPos = new int[2];
		parent.getLocationOnScreen(parentPos);
		clonedView.getLocationOnScreen(clonedViewPos);

		int x = clonedViewPos[0] - parentPos[0];
		int y = clonedViewPos[1] - parentPos[1];
		clonedView.invalidate();
		final Bitmap b = ViewBitmapUtil.captureBitmap(clonedView);
		clonedView.invalidate();
		clonedView.requestLayout();
		highlightView = new ImageView(clonedView.getContext());
		highlightView.setImageBitmap(b);
		highlightView.setScaleType(ImageView.ScaleType.FIT_XY);

		// The clone gets the target's exact size and offset, so it covers the real view in place.
		final LayoutParams params = new RelativeLayout.LayoutParams(clonedView.getWidth(), clonedView.getHeight());
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.setMargins(x, y, 0, 0);
		parent.addView(highlightView, params);
		// Clicks on the clone report CLICK_INSIDE, not CLICK_OUTSIDE.
		highlightView.setOnClickListener((v)-> uiEventSubject.onNext(UiEvent.CLICK_INSIDE));
	}

	private void showOverlay(Context context, ViewGroup parent, Runnable onShown) {
		overlayView = new View(context);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Index 0 puts the overlay below the highlight clone, which was added first, so the target
		// stays undimmed.
		parent.addView(overlayView, 0, params);
		overlayView.setBackgroundColor(Color.parseColor("#9F000000"));
		overlayView.setAlpha(0);

		final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(overlayView, "alpha", 0f, 1f);
		fadeIn.setDuration(400);
		fadeIn.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// onShown runs only if this animator's target is still the current overlay; once
				// hideHint clears or a new show replaces it, no pop-up is built.
				if (onShown != null && fadeIn.getTarget() == overlayView) {
					onShown.run();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		fadeIn.start();
	}

	private void fadeIn(View view, Runnable onShown) {
		view.setAlpha(0);
		final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
		fadeIn.setDuration(300);
		fadeIn.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (onShown != null) {
					onShown.run();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		fadeIn.start();
	}

	private void fadeOut(final View view, long duration, final Runnable onHidden) {
		if (view == null) {
			return;
		}

		final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
		fadeOut.setDuration(duration);
		fadeOut.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (onHidden != null) {
					onHidden.run();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		fadeOut.start();
	}

	/**
	 * Sends a synthetic tap at the view's centre in host coordinates. A view at (40,300) sized
	 * 80x50 under a host at (0,100) gives (80,225). DOWN is sent at 60 ms and UP at 120 ms. Both
	 * are posted through the host view.
	 */
	private void dispatchTap(final View v){
		int[] hostViewCoords = new int[2];
		v.getLocationOnScreen(hostViewCoords);
		int[] parentViewCoords = new int[2];
		hostView.getLocationOnScreen(parentViewCoords);
		final int x = hostViewCoords[0] - parentViewCoords[0] + v.getWidth()/2;
		final int y = hostViewCoords[1] - parentViewCoords[1] + v.getHeight()/2;
		hostView.postDelayed(new Runnable() {
			@Override
			public void run() {
				MotionEvent e = MotionEvent.obtain(10, System.currentTimeMillis(),MotionEvent.ACTION_DOWN, x, y, 0);
				hostView.dispatchTouchEvent(e);
			}
		}, 60);
		hostView.postDelayed(new Runnable() {
			@Override
			public void run() {
				MotionEvent e = MotionEvent.obtain(10, System.currentTimeMillis(),MotionEvent.ACTION_UP, x, y, 0);
				hostView.dispatchTouchEvent(e);
			}
		}, 120);
	}
}
