/*
 * Enum registry mapping each navigable screen to its fragment class, its ScreenLayer and its
 * ActionBarConfig. fromFragment walks values() in declaration order and returns the first constant
 * whose class equals the fragment's runtime class, storing the fragment on that constant as it
 * goes. The layer and fragment class are fixed at declaration, while the action bar config,
 * fragment and callback are mutable fields that stay as set until something overwrites them.
 */
package com.privolor.navigation;

import androidx.fragment.app.Fragment;

import com.privolor.caller.CallerActivationFragment;
import com.privolor.caller.CallerThemeDetail;
import com.privolor.caller.CallerThemesGalleryScreen;
import com.privolor.feature.custom.FragmentCustomImageAdd;
import com.privolor.feature.custom.FragmentCustomImageEdit;
import com.privolor.feature.custom.FragmentCustomImageFilters;
import com.privolor.feature.custom.FragmentCustomMainScreen;
import com.privolor.feature.custom.FragmentCustomParallaxAddBackground;
import com.privolor.feature.custom.FragmentCustomParallaxEditor;
import com.privolor.feature.custom.FragmentCustomParallaxGallery;
import com.privolor.feature.custom.FragmentCustomParallaxProcessing;
import com.privolor.feature.custom.FragmentCustomSlideshowAddImages;
import com.privolor.feature.custom.FragmentCustomSlideshowEditor;
import com.privolor.feature.custom.FragmentCustomSlideshowProcessing;
import com.privolor.feature.custom.FragmentCustomVideoAddFile;
import com.privolor.feature.custom.FragmentCustomVideoEditor;
import com.privolor.feature.custom.FragmentCustomVideoProcessing;
import com.privolor.feature.custom.wizard.CustomWizardOnboardingFragment;
import com.privolor.feature.custom.wizard.CustomWizardStartFragment;
import com.privolor.feature.custom.wizard.CustomWizardStartTab;
import com.privolor.feature.home.HomeApplyFragment;
import com.privolor.feature.shop.ShopRevampedFragment;
import com.privolor.feature.shop.variants.ShopVariant1Fragment;
import com.privolor.feature.shop.variants.ShopVariant2Fragment;
import com.privolor.feature.shop.variants.ShopVariant3Fragment;
import com.privolor.feature.themes.ThemesFilteredFragment;
import com.privolor.feature.themes_carousel.DetailVideoCarouselFragment;
import com.privolor.ui.fragment.DetailFragment;
import com.privolor.ui.fragment.FragmentCategory;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.FinishCallback;

/**
 * Every screen FragmentStackManager can show: its fragment class, the layer it goes into and its
 * action bar. Each screen has its own fragment class, so fromFragment can tell them apart. The
 * constants are shared, so the fragment, callback and action bar set on one are seen by all users.
 */
public enum Screen {
    /**
     * MainPager is the only MAIN-layer screen and the only one using the DRAWER action bar; every
     * other screen sits in CONTENT.
     */
    MainPager(MainPageFragment.class, ScreenLayer.MAIN, ActionBarConfig.DRAWER),
    /**
     * Detail and DetailSingleTheme use different fragment classes, which keeps fromFragment's
     * exact-class match unambiguous between them.
     */
    Detail(DetailVideoCarouselFragment.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    DetailSingleTheme(DetailFragment.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    FilteredThemes(ThemesFilteredFragment.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CategoryThemes(FragmentCategory.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomMain(FragmentCustomMainScreen.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomWizardTab(CustomWizardStartTab.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomWizardStart(CustomWizardStartFragment.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    /**
     * One of the few CONTENT screens configured with ActionBarConfig.NONE instead of BACK_BUTTON.
     */
    CustomWizardOnboarding(CustomWizardOnboardingFragment.class, ScreenLayer.CONTENT, ActionBarConfig.NONE),
    CustomImageAdd(FragmentCustomImageAdd.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomImageEdit(FragmentCustomImageEdit.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomImageFilters(FragmentCustomImageFilters.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomParallaxAddBackground(FragmentCustomParallaxAddBackground.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomParallaxGallery(FragmentCustomParallaxGallery.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomParallaxEditor(FragmentCustomParallaxEditor.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomParallaxProcessing(FragmentCustomParallaxProcessing.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomVideoSlideshowAddImages(FragmentCustomSlideshowAddImages.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomVideoSlideshowEditor(FragmentCustomSlideshowEditor.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomSlideshowProcessing(FragmentCustomSlideshowProcessing.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomVideoAddFile(FragmentCustomVideoAddFile.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomVideoEditor(FragmentCustomVideoEditor.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CustomVideoProcessing(FragmentCustomVideoProcessing.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CallerActivation(CallerActivationFragment.class, ScreenLayer.CONTENT, ActionBarConfig.NONE),
    CallerThemesGallery(CallerThemesGalleryScreen.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    CallerThemeDetail(CallerThemeDetail.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    HomeApplyKeyboard(HomeApplyFragment.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    /**
     * The main shop and its three variants are separate constants, so each variant fragment maps
     * back to its own screen.
     */
    MainShop(ShopRevampedFragment.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    ShopVariant1(ShopVariant1Fragment.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    ShopVariant2(ShopVariant2Fragment.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    ShopVariant3(ShopVariant3Fragment.class, ScreenLayer.CONTENT, ActionBarConfig.BACK_BUTTON),
    /**
     * Only saved (ThemeActions.saveScreen) to remember that a rewarded video was started from the
     * download progress view; it has no fragment and is never displayed.
     */
    DOWNLOAD_PROGRESS(null, ScreenLayer.CONTENT, ActionBarConfig.NONE);

    /**
     * Null only for DOWNLOAD_PROGRESS; fromFragment compares the fragment's class against this
     * null with equals, which is false, so that constant is never returned.
     */
    private final Class<? extends Fragment> fragmentClass;
    private final ScreenLayer layer;
    /**
     * Not final: the constructor's value can be replaced at runtime through setActionBarConfig,
     * and the change lasts for the life of the process.
     */
    private ActionBarConfig actionBarConfig;
    /** The fragment last found showing this screen (set by FragmentStackManager.getTopScreen). */
    private Fragment fragment;
    /**
     * Completion callback attached to the screen; Screen only stores it and never invokes it
     * itself.
     */
    private FinishCallback<Boolean> callback;

    Screen(Class<? extends Fragment> fragmentClass, ScreenLayer layer, ActionBarConfig actionBarConfig) {
        this.fragmentClass = fragmentClass;
        this.layer = layer;
        this.actionBarConfig = actionBarConfig;
    }

    /**
     * The screen whose fragment class is exactly the fragment's class, or null for fragments that
     * are no screen (tabs, dialogs). The fragment is recorded as the screen's fragment, so a
     * ScreenChangeEvent posted on attach already carries the attached fragment.
     */
    public static Screen fromFragment(Fragment fragment) {
        // A null fragment gives null before any lookup.
        if (fragment == null) {
            return null;
        }
        for (Screen screen : values()) {
            // Exact class equality, so a subclass of a listed fragment class finds no screen. The
            // loop stops at the first match, so declaration order decides the result if two
            // constants ever share a class.
            if (fragment.getClass().equals(screen.fragmentClass)) {
                // Side effect on a shared constant: the last fragment passed in wins, even if it
                // is later detached.
                screen.fragment = fragment;
                return screen;
            }
        }
        return null;
    }

    /**
     * Null for DOWNLOAD_PROGRESS, so code that creates a fragment from this class must skip that
     * constant.
     */
    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    /**
     * The layer is fixed at declaration; unlike the action bar config, it has no setter.
     */
    public ScreenLayer getLayer() {
        return layer;
    }

    public ActionBarConfig getActionBarConfig() {
        return actionBarConfig;
    }

    public void setActionBarConfig(ActionBarConfig actionBarConfig) {
        this.actionBarConfig = actionBarConfig;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        // Overwrites whatever fromFragment recorded; passing null clears it.
        this.fragment = fragment;
    }

    public FinishCallback<Boolean> getCallback() {
        return callback;
    }

    public void setCallback(FinishCallback<Boolean> callback) {
        this.callback = callback;
    }
}
