/*
 * Shows a dismissable update card when an UpdateEvent with a matching label arrives on the Otto
 * bus. The inflated card starts invisible. onUpdateAvailable stores the event's callback and calls
 * showCard. The update button or card body runs that callback, or opens the store when there is
 * none, and then hides the card; the close controls only hide it. Subclasses choose which events
 * it reacts to through getLabel and how closing animates through getHideClickListener.
 */
package com.privolor.update;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.config.InAppKeys;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ActionCallback;
import com.privolor.utils.BusUtils;

import com.squareup.otto.Subscribe;

public class UpdateCardView extends RelativeLayout {

    /**
     * Carries the label that selects which card reacts, and the action run when that card's update
     * control is clicked.
     */
    public static class UpdateEvent
    {
        ActionCallback callback;
        public String label;

        public UpdateEvent(String label, ActionCallback callback)
        {
            this.callback = callback;
            this.label = label;
        }
    }

    protected View closeButton;
    protected View updateButton;
    protected View closeView;
    protected View cardContainer;
    /**
     * Set from the last matching UpdateEvent; while it is null, an update click opens the store
     * with source UNKNOWN.
     */
    protected ActionCallback callback;

    public UpdateCardView(Context context) {
        super(context);
        initView(context);

    }

    private void initView(final Context context) {
        inflate(context, R.layout.update_card_view, this);

        closeButton = findViewById(R.id.btnClose);
        updateButton = findViewById(R.id.btnUpdate);
        closeView = findViewById(R.id.viewClose);

        // getHideClickListener is called for each control, so a subclass override applies to both
        // of them.
        closeButton.setOnClickListener(getHideClickListener());
        closeView.setOnClickListener(getHideClickListener());

        View.OnClickListener updateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback == null)
                {
                    UpdateHelper.openStore(context, UpdateHelper.ClickSource.UNKNOWN);
                }
                else
                {
                    callback.callback();
                }

                // Logging and hiding come after the action, so both happen whether the callback or
                // the store fallback was used.
                AnalyticsEvent.logWithActionAndLabel("UpdatePopUp" , "Show", getLabel());

                hideCard(cardContainer, false);
            }
        };

        cardContainer = findViewById(R.id.cardViewContainer);
        cardContainer.setOnClickListener(updateClickListener);
        updateButton.setOnClickListener(updateClickListener);

        // INVISIBLE keeps the container measured and laid out, so its height is known when
        // showCard starts the slide.
        cardContainer.setVisibility(View.INVISIBLE);

        // If registration throws, the error is ignored and this card receives no update events.
        try {
            BusUtils.getBus().register(this);
        } catch (Exception e) {

        }
    }

    /**
     * Looks the container up by id in the activity's view tree and counts it as showing only while
     * VISIBLE, which hideCard keeps true until its fade ends.
     */
    public static boolean isCardShowing(Activity activity) {
        return (activity.findViewById(R.id.cardViewContainer) != null) &&
                (activity.findViewById(R.id.cardViewContainer).getVisibility() == View.VISIBLE);
    }

    public void showCard(final View view, boolean animate) {
        // A card that is already visible is left alone, so a repeated event neither replays the
        // entrance nor logs it again.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }

        AnimatorSet set = new AnimatorSet();
        // Starts one card height above its resting place, for example -120 to 0 for a 120 px card;
        // with animate false, only the 0.6-to-1 fade plays over the 400 ms.
        ObjectAnimator animMove = ObjectAnimator.ofFloat(view, "translationY", 
                new float[]{-view.getHeight(), 0});
        
        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(view, "alpha", 
                new float[]{0.6f, 1f});

        if (animate) {
            set.playTogether(animMove, animAlpha);
        } else {
            set.playTogether(animAlpha);
        }

        set.setInterpolator(new DecelerateInterpolator(1f));
        set.setDuration(400);
        set.start();

        view.setVisibility(View.VISIBLE);

        AnalyticsEvent.logWithActionAndLabel("UpdatePopUp" , "Show", getLabel());
        
    }

    public void hideCard(final View view, boolean animate) {
        AnimatorSet set = new AnimatorSet();

        // Ends one card height above; with animate false, only the fade from 1 to 0.1 runs over
        // the 300 ms.
        ObjectAnimator animMove = ObjectAnimator.ofFloat(view, "translationY",
                new float[]{view.getY(), -view.getHeight()});
        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(view, "alpha", new float[]{1f, 0.1f});

        if (animate) {
            set.playTogether(animMove, animAlpha);
        } else {
            set.playTogether(animAlpha);
        }

        set.setInterpolator(new AccelerateInterpolator(1f));
        set.setDuration(300);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility changes only when the animation ends, so during the fade
                // isCardShowing still reports the card as showing.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();

        AnalyticsEvent.logWithActionAndLabel("UpdatePopUp" , "Close", getLabel());
    }


    /**
     * Compared with UpdateEvent.label in onUpdateAvailable; overriding it routes a different set
     * of events to a subclass.
     */
    protected String getLabel() {
        return InAppKeys.inApp;
    }

    protected View.OnClickListener getHideClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This version hides with both the slide and the fade.
                hideCard(cardContainer, true);
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            BusUtils.getBus().unregister(this);
        } catch (Exception e) {

        }
    }

    @Subscribe
    public void onUpdateAvailable(UpdateEvent event) {
        // Events with other labels are ignored, so each card reacts only to events carrying its
        // own label.
        if (getLabel().equals(event.label)) {
            callback = event.callback;
            showCard(cardContainer, true);
        }
    }

    public UpdateCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UpdateCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
}
