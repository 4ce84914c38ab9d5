/*
 * Draws first-run tutorial hints over its parent view: a bitmap copy of the target view, a dimmed
 * background and a text bubble pointing at the target. The current step comes from FtueStepStore
 * on attach and from Hint events on the bus. Under the old hint system each parent layout change
 * runs updateHint, which asks other overlays over the bus whether they are showing, checks its own
 * gates and then draws. Tapping the copy closes the hint, replays the tap on the real view and, a
 * second later, advances the step in the store.
 */
package com.privolor.ftue;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privolor.CallbackPayload;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.di.ViewBitmapUtil;
import com.privolor.feature.Config;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.view.FontTextView;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;

import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Set;

public class FtueOverlayView extends RelativeLayout {

    /**
     * Step being shown or waited on; replaced by bus events, by setNextStep and after each close.
     */
    private Hint currentHint;

    /**
     * Hints this view has already popped up; updateHint uses it to show each step up to
     * Finished_Ftue once per view instance.
     */
    Set<Hint> shownHints = new HashSet<>();
    /**
     * Whether this view is attached to a parent is what isOverlayShown reports.
     */
    View dimView;
    /**
     * Set in onAttachedToWindow; updateHint and simulateTap read it, so they rely on the view
     * being attached first.
     */
    View parentView;
    ImageView highlightView;
    private FontTextView hintView;
    private boolean enabled = true;

    /**
     * OR of the replies other overlays give during one updateHint call.
     */
    private boolean visibleResult = false;

    public FtueOverlayView(Context context) {
        super(context);
        init(context);
    }

    public FtueOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FtueOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
    }

    /**
     * Takes the next step from the store and asks for a new layout pass, since parent layout
     * changes are what call updateHint.
     */
    private void setNextStep(Context context) {
        currentHint = FtueStepStore.getInstance().advanceStep(context);
        requestLayout();
    }

    public void enable() {
        enabled = true;
    }

    /**
     * A Hint posted on the bus replaces the current step and is tried at once.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void on(Hint hint) {
        currentHint = hint;
        String message = "on(FtueHintsWallpaper.Hint) new hint " + hint;
        updateHint();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        parentView = (View) getParent();

        currentHint = FtueStepStore.getInstance().getCurrentStep(getContext());

        // Under the new hint system the layout listener is never added, and updateHint returns at
        // once anyway.
        if (!Config.USE_NEW_HINT_SYSTEM.isEnabled()) {
            parentView.addOnLayoutChangeListener(layoutListener);
        }

        BusUtils.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!Config.USE_NEW_HINT_SYSTEM.isEnabled()) {
            parentView.removeOnLayoutChangeListener(layoutListener);
        }

        BusUtils.unregister(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While the dim is up every touch is consumed so nothing underneath reacts; with
        // dismissOnTouch the hint closes without replaying a tap, because null is passed as the
        // target.
        if (isOverlayShown()) {
            if (currentHint.dismissOnTouch) {
                closeHintView(null);
            }
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void disable() {
        // Stops future hints and closes the current one; enable() must be called before hints show
        // again.
        enabled = false;
        closeHintView(null);
    }

    protected void updateHint() {

        if (Config.USE_NEW_HINT_SYSTEM.isEnabled()) {
            return;
        }

        // Null when the step's target id is not in the parent's tree; the shown-overlay branch
        // below then closes the hint.
        final View hintedView = parentView.findViewById(currentHint.getTargetViewId());

        // ask the other overlays whether one of them is currently showing
        visibleResult = false;
        // Otto delivers posts synchronously, so every other registered overlay has answered
        // through on(CallbackPayload) before the check below; this view skips its own request
        // because the payload is itself. Example: the other overlay is dimmed, so visibleResult
        // ends true and nothing is drawn here.
        BusUtils.getBus().post(new CallbackPayload(this, new FinishCallback<Boolean>() {
            @Override
            public void finish(Boolean visible) {
                visibleResult |= visible;
            }
        }));
        if (visibleResult) {
            return;
        }

        // The gates run in this order: disabled, already shown, waiting for a close to finish,
        // placeholder step, one-time step already shown, custom content present, target not yet
        // usable.
        if (!enabled) {
            return;
        } else if (isOverlayShown()) {
            if (hintedView == null) {
                closeHintView(null);
            }
            return;
        } else if (!ready) {
            return;
        } else if (currentHint.getTargetViewId() == 0) {
            return;
        } else if (shownHints.contains(currentHint) && currentHint.ordinal() <= Hint.Finished_Ftue.ordinal()) {
            return;
        } else if (Hint.ClickCustomLW.equals(currentHint) &&
                ((ViewGroup) parentView.findViewById(R.id.content_frame_top)).getChildCount() > 0) {
            return;
        } else if (hintedView != null && hintedView.isShown() && hintedView.getWidth() > 0 && hintedView.getHeight() > 0) {
            ready = false;
            highlighting = true;

            // The copy is added first and the dim at index 0, so the dim sits behind the copy and
            // the copy stays tappable.
            highlightClone(hintedView, hintRunnable);

            // With useClone the bubble appears after the 400 ms dim fade; without it no dim is
            // drawn, so isOverlayShown stays false and onTouchEvent does not consume touches.
            if (currentHint.useClone) {
                showDim(new Runnable() {
                    @Override
                    public void run() {
                        View hintView = createHintPopUp(hintedView);
                        fadeIn(hintView, null);
                    }
                });
            } else {
                View hintView = createHintPopUp(hintedView);
                fadeIn(hintView, null);
            }
        }
    }

    private Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            // Looks the target up again at tap time so the tap is replayed on the view present
            // now.
            View hintedView = parentView.findViewById(currentHint.getTargetViewId());
            closeHintView(hintedView);
        }
    };

    /**
     * Cleared when a hint is drawn and set again one second after it closes; updateHint draws
     * nothing while it is false.
     */
    private boolean ready = true;
    private boolean highlighting = false;

    OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            updateHint();
        }
    };
    /**
     * Fades a view from fully transparent to opaque over 300 ms; onEnd, if given, runs when the
     * animation ends.
     */
    private void fadeIn(View view, Runnable onEnd) {
        view.setAlpha(0);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.f, 1.f);
        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void on(CallbackPayload request) {
        // Exceptions from a reply are logged here so they do not reach the poster.
        try {
            if (request != null && request.payload != null) {
                if (request.payload.equals(this)) {
                    return;
                }

                // A request without a callback asks this overlay to re-check its hint; one with a
                // callback is told whether the dim is up.
                if (request.callback == null) {
                    updateHint();
                } else {
                    request.callback.finish(isOverlayShown());
                }
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }


    private void showDim(Runnable onEnd) {

        // A full-size view inserted at index 0, under the copy and bubble, then faded in over 400
        // ms before onEnd runs.
        dimView = new View(getContext());
        LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(dimView, 0, layout);

        dimView.setBackgroundColor(Color.parseColor("#9F000000"));

        dimView.setAlpha(0);
        ObjectAnimator animator = ObjectAnimator.ofFloat(dimView, "alpha", 0, 1f);
        animator.setDuration(400);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    public void closeHintView(final View hintedView) {

        // Only the first call after a hint is drawn proceeds; repeated taps or disable() calls
        // return here.
        if (!highlighting) {
            return;
        }
        highlighting = false;

        // After the fades, the tap is replayed if a target was given, and a second later the step
        // is settled: if the store has already moved to another step this view adopts it,
        // otherwise it logs completion (success when a tap was replayed) and advances. Without a
        // handler nothing is scheduled and ready stays false.
        dismiss(new Runnable() {
            @Override
            public void run() {
                if (hintedView != null) {
                    simulateTap(hintedView);
                }

                if (getHandler() != null) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Hint currentStep = FtueStepStore.getInstance().getCurrentStep(getContext());
                            if (!currentHint.equals(currentStep)) {
                                currentHint = currentStep;
                            } else {
                                logTutorialCompletion(currentHint, hintedView != null);
                                setNextStep(getContext());
                            }

                            ready = true;
                        }
                    }, 1000);
                }
            }
        });

        // Posted right away, before any fade has finished.
        BusUtils.getBus().post(new HintWrapper(currentHint));
    }

    public boolean isOverlayShown() {
        return dimView != null && dimView.getParent() != null;
    }

    private void simulateTap(View clickedView) {
        // Taps the centre of the view in parentView's coordinates. Example: view at screen (300,
        // 800) sized 200 by 100, parent at (0, 200): x = 300 - 0 + 100 = 400, y = 800 - 200 + 50 =
        // 650.
        int[] clickedXY = new int[2];
        clickedView.getLocationOnScreen(clickedXY);
        int[] pagerXY = new int[2];
        parentView.getLocationOnScreen(pagerXY);
        final int x = clickedXY[0] - pagerXY[0] + clickedView.getWidth() / 2;
        final int y = clickedXY[1] - pagerXY[1] + clickedView.getHeight() / 2;

        // Down is sent 60 ms later and up 120 ms later, both dispatched to parentView as one tap.
        parentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                MotionEvent event = MotionEvent.obtain(10, System.currentTimeMillis(),
                        MotionEvent.ACTION_DOWN, x, y, 0);

                parentView.dispatchTouchEvent(event);
            }
        }, 60);

        parentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                MotionEvent event = MotionEvent.obtain(10, System.currentTimeMillis(),
                        MotionEvent.ACTION_UP, x, y, 0);

                parentView.dispatchTouchEvent(event);
            }
        }, 120);
    }

    public static void logTutorialCompletion(Hint step, boolean success) {

        // Sends the step name, its ordinal and 1 or 0 for success with the tutorial-completion
        // event.
        Bundle params = new Bundle();
        params.putString("fb_description", step.name());
        params.putInt("fb_step", step.ordinal());
        params.putInt("fb_success", success ? 1 : 0);
        AnalyticsEvent.logWithParams("fb_mobile_tutorial_completion", params);
    }

    public View createHintPopUp(View hintOnView) {

        // x and y are the target's top-left corner relative to this overlay; every margin below is
        // built from them.
        int[] parentLocation = new int[2];
        int[] hintViewLocation = new int[2];
        getLocationOnScreen(parentLocation);
        hintOnView.getLocationOnScreen(hintViewLocation);
        final int x = hintViewLocation[0] - parentLocation[0];
        final int y = hintViewLocation[1] - parentLocation[1];
        Hint.AttachDirection direction = currentHint.getDirection();
        hintView = (FontTextView) LayoutInflater.from(hintOnView.getContext()).inflate(R.layout.hint_pop_up, this, false);// noinspection ConstantConditions
        // The message resource is formatted with the step's messageArg.
        hintView.setText(hintOnView.getContext().getString(currentHint.messageRes, currentHint.getMessageArg()));
        final RelativeLayout.LayoutParams layout;
        switch (direction) {
            // Top places the bubble above the target; with a Left secondary direction it is
            // anchored bottom-right instead. Only Left is handled in the inner switch, and any
            // non-null secondary skips the plain Top layout.
            case Top:
                Hint.AttachDirection secondaryDirection = currentHint.secondaryDirection;
                if (secondaryDirection != null) {
                    switch (secondaryDirection) {
                        case Left:
                            hintView.setBackgroundResource(R.drawable.hint_pop_up_top_left);
                            hintView.setVisibility(View.INVISIBLE);
                            layout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            addView(hintView, layout);
                            // Margins are set once the bubble is laid out; it stays invisible
                            // until then. Example: overlay 1080 by 1920, target at (100, 1500)
                            // sized 400 by 200, offsetRatio 0.5: right margin 1080 - 100 - 200 =
                            // 780 puts the bubble's right edge at x 300, bottom margin 1920 - 1500
                            // + 200 = 620 puts its bottom at y 1300.
                            ViewBitmapUtil.onLaidOut(hintView, new Runnable() {
                                @Override
                                public void run() {
                                    // dismiss may have cleared hintView before this callback runs.
                                    if (hintView == null) {
                                        return;
                                    }
                                    layout.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hintView.getResources().getDisplayMetrics()), 0,
                                            getWidth() - x - (int) ((1f - currentHint.offsetRatio) * hintOnView.getWidth()),
                                            getHeight() - y + hintOnView.getHeight());
                                    hintView.setLayoutParams(layout);
                                    hintView.setVisibility(View.VISIBLE);
                                }
                            });
                            break;
                    }
                    break;
                }
                hintView.setBackgroundResource(R.drawable.hint_pop_up_top);
                hintView.setVisibility(View.INVISIBLE);
                layout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                addView(hintView, layout);
                // The top margin needs the bubble's own height, so it is set after layout: the
                // bubble's bottom edge lands on the target's top edge, and its left edge sits
                // offsetRatio of the target's width in, e.g. x 100, width 400, ratio 0.15 gives
                // 160.
                ViewBitmapUtil.onLaidOut(hintView, new Runnable() {
                    @Override
                    public void run() {
                        if (hintView == null) {
                            return;
                        }
                        layout.setMargins(x + (int) (currentHint.offsetRatio * hintOnView.getWidth()), y - hintView.getHeight(),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hintView.getResources().getDisplayMetrics()), 0);
                        hintView.setLayoutParams(layout);
                        hintView.setVisibility(View.VISIBLE);
                    }
                });
                break;
            // Below the target, anchored top-right: the right margin puts the bubble's right edge
            // at the target's horizontal centre. Example: overlay width 1080, target x 100, width
            // 400: 1080 - 100 - 200 = 780, right edge at 300.
            case Bottom:
                hintView.setBackgroundResource(R.drawable.hint_pop_up_bottom);
                layout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layout.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hintView.getResources().getDisplayMetrics()),
                        y + hintOnView.getHeight(),
                        getWidth() - x - hintOnView.getWidth() / 2, 0);
                addView(hintView, layout);
                break;
            // Right of the target, starting at its right edge and moved down by offsetRatio of its
            // height. Left has no case; the Left steps all have target id 0, which updateHint
            // filters out before this.
            case Right:
                hintView.setBackgroundResource(R.drawable.hint_pop_up_right);
                layout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layout.setMargins(x + hintOnView.getWidth(), y + (int) (currentHint.offsetRatio * hintOnView.getHeight()),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hintView.getResources().getDisplayMetrics()), 0);
                addView(hintView, layout);
                break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hintView.setElevation(12);
        }
        shownHints.add(currentHint);

        // Showing any step after Finished_Ftue clears the store's pending hint.
        if (currentHint.ordinal() > Hint.Finished_Ftue.ordinal()) {
            FtueStepStore.getInstance().setPendingHint(getContext(), null);
        }

        return hintView;
    }

    /**
     * Draws a bitmap copy of the target at the same position and size; tapping the copy runs
     * onTap, so the real view is not reached directly.
     */
    public void highlightClone(View hintOnView, final Runnable onTap) {

        int[] parentLocation = new int[2];
        int[] hintViewLocation = new int[2];
        getLocationOnScreen(parentLocation);
        hintOnView.getLocationOnScreen(hintViewLocation);
        final int x = hintViewLocation[0] - parentLocation[0];
        final int y = hintViewLocation[1] - parentLocation[1];
        hintOnView.invalidate();
        Bitmap bmp = ViewBitmapUtil.captureBitmap(hintOnView);
        hintOnView.invalidate();
        hintOnView.requestLayout();

        highlightView = new ImageView(hintOnView.getContext());
        highlightView.setImageBitmap(bmp);
        highlightView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(hintOnView.getWidth(), hintOnView.getHeight());
        layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.setMargins(x, y, 0, 0);
        addView(highlightView, layout);

        highlightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap.run();
            }
        });
    }

    /**
     * The hint fades in 200 ms and the dim in 400 ms; both end with removeAllViews. onDismissed
     * runs after the dim's fade ends, or at once when no dim was shown.
     */
    public void dismiss(final Runnable onDismissed) {

        // Whichever fade ends first clears every child: with a dim shown, the bubble's 200 ms fade
        // removes dim and copy too, and onDismissed still waits for the 400 ms dim fade.
        highlightView = null;
        fadeOut(dimView, 400, new Runnable() {
            @Override
            public void run() {
                dimView = null;
                removeAllViews();

                if (onDismissed != null) {
                    onDismissed.run();
                }
            }
        });

        fadeOut(hintView, 200, new Runnable() {
            @Override
            public void run() {
                hintView = null;
                FtueOverlayView.this.removeAllViews();
            }
        });
    }

    private void fadeOut(View hideView, long duration, final Runnable onEnd) {
        // A null view is skipped, and onEnd runs at once.
        if (hideView == null) {
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        // Always animates from fully opaque, whatever the current alpha.
        ObjectAnimator animator = ObjectAnimator.ofFloat(hideView, "alpha", 1.f, 0.f);
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

}
