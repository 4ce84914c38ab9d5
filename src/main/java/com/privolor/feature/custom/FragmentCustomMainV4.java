/*
 * Four-button creator menu for video, image, parallax and slideshow, and the base of
 * FragmentCustomMainScreen. Each tap calls the matching open method on the activity-scoped
 * CustomMainViewModel and then logs a click event. Becoming visible logs a screen event.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.helper.UiEvents;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;

public class FragmentCustomMainV4 extends BaseFragment implements TitleProvider, MainPageFragment.IVisible {

    private View videoButton;
    private View imageButton;
    private View parallaxButton;
    private View slideshowButton;
    private CustomMainViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws when the fragment is detached instead of passing null to the
        // provider. The view model is shared with the other fragments of the activity.
        viewModel = ViewModelProviders.of(requireActivity()).get(CustomMainViewModel.class);
        viewModel.init();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        videoButton = view.findViewById(R.id.createCustomVideoButton);
        imageButton = view.findViewById(R.id.createCustomImageButton);
        parallaxButton = view.findViewById(R.id.createCustomParallaxButton);
        slideshowButton = view.findViewById(R.id.createCustomSlideshowButton);

        videoButton.setOnClickListener(v -> {
            viewModel.openVideoAdd();
            UiEvents.logFlurryEvent(UiEvents.btnClickClwVideo);
        });
        imageButton.setOnClickListener(v -> {
            viewModel.openImagePicker();
            UiEvents.logFlurryEvent(UiEvents.btnClickClwImage);
        });
        parallaxButton.setOnClickListener(v -> {
            viewModel.openParallaxAdd();
            UiEvents.logFlurryEvent(UiEvents.btnClickClwParallax);
        });
        slideshowButton.setOnClickListener(v -> {
            viewModel.openSlideshowAdd();
            UiEvents.logFlurryEvent(UiEvents.btnClickClwSlideshow);
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_custom_main_v4;
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }

    /**
     * Logs the screen event each time the main page reports this fragment visible.
     */
    @Override
    public void onVisible() {
        UiEvents.logFlurryEvent(UiEvents.screenClw);
    }
}
