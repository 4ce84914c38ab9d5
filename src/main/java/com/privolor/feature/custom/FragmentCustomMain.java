/*
 * Shows three creator cards (video, slideshow, parallax), each with a locked or unlocked look read
 * from stored preferences, and routes taps to the activity-scoped CustomMainViewModel. The view
 * model answers through its action LiveData. Unlock prompts open a purchase dialog priced at 30, a
 * confirmed purchase goes back to the view model, a completed unlock refreshes the cards, and a
 * not-enough-gems result opens the shop. The slideshow and parallax price labels are set to the
 * same 30 the dialogs charge.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;

public class FragmentCustomMain extends BaseFragment implements TitleProvider, MainPageFragment.IVisible {

    private View videoLockedGroup;
    private View slideshowLockedGroup;
    private View parallaxLockedGroup;
    private CardView videoCard;
    private CardView slideshowCard;
    private CardView parallaxCard;
    private CustomMainViewModel viewModel;

    /**
     * Actions not listed here are ignored. The observer is registered in onCreate with the
     * fragment as owner, so LiveData delivers to it only while the fragment is at least started.
     */
    private final Observer<CustomMainViewModel.UserAction> userActionObserver = userAction -> {
        switch (userAction) {
            case ASK_SLIDESHOW_UNLOCK:
                askForPurchase(getString(R.string.custom_unlock_slideshow_text), 30);
                break;
            case ASK_PARALLAX_UNLOCK:
                askForPurchase(getString(R.string.custom_unlock_parallax_text), 30);
                break;
            case RESULT_CREATOR_UNLOCKED:
                updateLockStates();
                break;
            case RESULT_NOT_ENOUGH_GEMS:
                ThemeActions.openShop(getChildFragmentManager());
                break;
        }
    };

    private void showVideoLocked() {
        videoLockedGroup.setVisibility(View.VISIBLE);
        videoCard.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.custom_video_card_locked));
    }

    /**
     * Reads each unlock flag fresh from preferences, so it also reflects unlocks made elsewhere.
     * Each card gets both its overlay visibility and its background colour.
     */
    private void updateLockStates() {
        final Context context = getContext();
        if (AppPreferences.isCreateVideoUnlocked(context)) showVideoUnlocked();
        else showVideoLocked();
        if (AppPreferences.isCreateSlideshowUnlocked(context)) showSlideshowUnlocked();
        else showSlideshowLocked();
        if (AppPreferences.isCreateParallaxUnlocked(context)) showParallaxUnlocked();
        else showParallaxLocked();
    }

    private void showParallaxUnlocked() {
        parallaxLockedGroup.setVisibility(View.GONE);
        parallaxCard.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.custom_parallax_card));
    }

    private void showSlideshowUnlocked() {
        slideshowLockedGroup.setVisibility(View.GONE);
        slideshowCard.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.custom_slideshow_card));
    }

    private void showVideoUnlocked() {
        videoLockedGroup.setVisibility(View.GONE);
        videoCard.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.custom_video_card));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so every fragment of that activity gets the same view model
        // instance.
        viewModel = ViewModelProviders.of(getActivity()).get(CustomMainViewModel.class);
        viewModel.init();
        viewModel.getActionLiveData().observe(this, userActionObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        videoLockedGroup = view.findViewById(R.id.custom_main_video_locked_group);
        slideshowLockedGroup = view.findViewById(R.id.custom_main_slideshow_locked_group);
        parallaxLockedGroup = view.findViewById(R.id.custom_main_parallax_locked_group);
        videoCard = view.findViewById(R.id.createCustomVideoButton);
        slideshowCard = view.findViewById(R.id.createCustomSlideshowButton);
        parallaxCard = view.findViewById(R.id.createCustomParallaxButton);

        ((TextView) view.findViewById(R.id.custom_main_slideshow_price)).setText(String.valueOf(30));
        ((TextView) view.findViewById(R.id.custom_main_parallax_price)).setText(String.valueOf(30));

        videoCard.setOnClickListener(view1 -> viewModel.requestVideo());
        slideshowCard.setOnClickListener(view1 -> viewModel.requestSlideshow());
        parallaxCard.setOnClickListener(view1 -> viewModel.requestParallax());

        // Sets the initial look; later changes come through RESULT_CREATOR_UNLOCKED.
        updateLockStates();
    }

    private void showParallaxLocked() {
        parallaxLockedGroup.setVisibility(View.VISIBLE);
        parallaxCard.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.custom_parallax_card_locked));
    }

    private void showSlideshowLocked() {
        slideshowLockedGroup.setVisibility(View.VISIBLE);
        slideshowCard.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.custom_slideshow_card_locked));
    }

    /**
     * Shows the dialog under the tag PurchaseDialog and listens for its result. Only -1 confirms
     * the unlock; other values and errors are dropped.
     */
    private void askForPurchase(String description, int cost) {
        final PurchaseDialog purchaseDialog = PurchaseDialog.newInstance(description, cost);
        purchaseDialog.show(getChildFragmentManager(), "PurchaseDialog");
        purchaseDialog.resultObservable().subscribe(integer -> {
            if (-1 == integer) {
                viewModel.onUnlockConfirmed();
            }
        }, e -> {
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_custom_main;
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }

    @Override
    public void onVisible() { }
}
