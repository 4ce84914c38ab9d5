/*
 * Plays a reward reveal: a Lottie gift animation that, past a set frame, pops up a card showing
 * the reward image and then loops its tail. onViewCreated starts the image load, and the gift
 * animation begins from the load callback on success or failure. The frame listener triggers the
 * card animation and the loop once each. The card's end listener clears the shared view model
 * flag; until then background taps are ignored, and afterwards a tap dismisses the animation and
 * claims the pending reward.
 */
package com.privolor.livewallpaper.reward;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.livewallpaperpro.R;

public class RewardAnimationFragment extends Fragment {

    private ViewGroup cardView;

    private ImageView imageView;
    private LottieAnimationView animationView;

    private String imageUrl;
    private AnimatorSet cardAnimatorSet;
    /**
     * One-shot guards: the update listener runs on every frame, so without them showCard and the
     * loop setup would run again on each later frame.
     */
    private boolean frame158Reached;
    private boolean frame240Reached;
    private RewardsViewModel viewModel;

    private final Callback imageLoadCallback = new Callback() {
        @Override public void onSuccess() {
            playGiftAnimation();
        }

        // On load failure the gift animation still plays, and the card shows the placeholder.
        @Override public void onError(Exception e) {
            playGiftAnimation();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener frameListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            int frame = 0;
            // The checks are strict, so the card shows on the first update at frame 159 or later,
            // and the loop is set up at frame 241 or later.
            frame = animationView.getFrame();
            if (frame > 158 && !frame158Reached) {
                frame158Reached = true;
                showCard();
            }

            if (frame > 240 && !frame240Reached) {
                frame240Reached = true;
                loopGiftAnimation();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the activity's ViewModel store, so the flag is shared beyond this fragment;
        // setting it true makes parentClickListener ignore taps until the card animation ends.
        viewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);
        viewModel.setFullAccessValue(true);

        imageUrl = loadImageUrl();
    }

    private final AnimatorListenerAdapter animatorEndListener = new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) {
            viewModel.setFullAccessValue(false);
        }
    };

    private final View.OnClickListener parentClickListener = (v) -> {
        if (viewModel.getFullAccessValue()) return;

        viewModel.dismissRewardAnimation();
        viewModel.claimPendingReward();
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reward_animation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup parentView = view.findViewById(R.id.reward_animation_parent);
        parentView.setOnClickListener(parentClickListener);

        cardView = view.findViewById(R.id.reward_animation_card);
        // The card stays GONE until the frame listener calls showCard.
        cardView.setVisibility(View.GONE);
        imageView = view.findViewById(R.id.reward_animation_image);
        animationView = view.findViewById(R.id.reward_animation_gift);
        setupGiftAnimation();
        buildCardAnimation();

        // wallpaper_preview shows until the image arrives, and stays if loading fails.
        Picasso.get().load(imageUrl).placeholder(R.drawable.wallpaper_preview)
                .into(imageView, imageLoadCallback);
    }

    private void showCard() {
        cardView.setVisibility(View.VISIBLE);
        cardAnimatorSet.start();
    }

    private void playGiftAnimation() {
        animationView.playAnimation();
    }

    /**
     * Reads the URL stored by newInstance under the same key; with no arguments an empty string is
     * returned.
     */
    @NonNull
    private String loadImageUrl() {
        String imageUrl = "";
        Bundle arguments = getArguments();
        if (arguments != null) {
            imageUrl = arguments.getString("arg_reward_image_url", "");
        }
        return imageUrl;
    }

    /**
     * Puts the URL in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static RewardAnimationFragment newInstance(String imageUrl) {
        Bundle args = new Bundle();
        args.putString("arg_reward_image_url", imageUrl);

        RewardAnimationFragment fragment = new RewardAnimationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void setupGiftAnimation() {
        animationView.addAnimatorUpdateListener(frameListener);
        // The first pass plays once; loopGiftAnimation later switches to infinite repeats.
        animationView.setRepeatCount(0);
        animationView.setRepeatMode(ValueAnimator.RESTART);
        animationView.setVisibility(View.VISIBLE);
    }

    /**
     * Called during playback: later repeats restart at frame 240 and run to the end, so the frames
     * before 240 play only on the first pass.
     */
    private void loopGiftAnimation() {
        animationView.setMinFrame(240);
        animationView.setMaxProgress(1f);
        animationView.setRepeatCount(ValueAnimator.INFINITE);
        animationView.setRepeatMode(ValueAnimator.RESTART);
    }

    /**
     * Timeline in ms: go_up moves the card from -100 to -200 over 0–70, both scales grow 0→1 over
     * 0–890, and the Y spin runs 630–890. before() chains go_down to the end of go_up, so with its
     * 890 delay it runs 960–1170, moving from the current offset back to 0. The set's end listener
     * therefore fires at about 1170 ms.
     */
    private void buildCardAnimation() {
        ObjectAnimator go_up = ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Y, -100, -200);
        go_up.setInterpolator(new AccelerateInterpolator());
        go_up.setStartDelay(0);
        go_up.setDuration(70);
        go_up.setRepeatMode(ValueAnimator.RESTART);
        go_up.setRepeatCount(0);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat (cardView, View.SCALE_X, 0, 1 );
        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleX.setStartDelay(0);
        scaleX.setDuration(890);
        scaleX.setRepeatMode(ValueAnimator.RESTART);
        scaleX.setRepeatCount(0);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat (cardView, View.SCALE_Y, 0, 1 );
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleY.setStartDelay(0);
        scaleY.setDuration(890);
        scaleY.setRepeatMode(ValueAnimator.RESTART);
        scaleY.setRepeatCount(0);

        ObjectAnimator spinOneTime = ObjectAnimator.ofFloat(cardView, View.ROTATION_Y, 0, -360);
        spinOneTime.setInterpolator(new AccelerateDecelerateInterpolator());
        spinOneTime.setStartDelay(630);
        spinOneTime.setDuration(260);
        spinOneTime.setRepeatMode(ValueAnimator.RESTART);
        spinOneTime.setRepeatCount(0);

        ObjectAnimator go_down = ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Y,  0);
        go_down.setInterpolator(new AccelerateDecelerateInterpolator());
        go_down.setStartDelay(890);
        go_down.setDuration(210);
        go_down.setRepeatMode(ValueAnimator.RESTART);
        go_down.setRepeatCount(0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(go_up).with(scaleX).with(scaleY).with(spinOneTime).before(go_down);
        animatorSet.addListener(animatorEndListener);

        cardAnimatorSet = animatorSet;
    }
}
