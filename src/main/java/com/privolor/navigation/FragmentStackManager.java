/*
 * Decides which screens are shown in a two-layer fragment layout and keeps the action bar, drawer
 * and title in step with them. A MAIN fragment is replaced without a back stack entry. CONTENT
 * fragments are added on top and pushed on the back stack under their screen name, so back and up
 * presses pop them. getTopScreen finds the current screen by scanning the containers from CONTENT
 * down. The manager registers on the event bus when constructed, and reacts to fragment attach and
 * detach events and to back stack changes by posting action bar, title and ScreenChangeEvent
 * events.
 */
package com.privolor.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.events.ActionBarEvent;
import com.privolor.navigation.events.BackButtonEvent;
import com.privolor.navigation.events.DrawerLockEvent;
import com.privolor.navigation.events.DrawerLockStateEvent;
import com.privolor.navigation.events.FragmentAttachEvent;
import com.privolor.navigation.events.FragmentDetachEvent;
import com.privolor.navigation.events.TitleChangedEvent;
import com.privolor.ui.fragment.BaseDetailFragment;
import com.privolor.ui.ThemeActions;
import com.privolor.utils.AppHelper;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;

import com.squareup.otto.Subscribe;

public class FragmentStackManager implements FragmentManager.OnBackStackChangedListener {

    /**
     * Back stack name of the last non-Detail CONTENT screen opened, which onNavigateUp pops back
     * to. It is cleared when MAIN is replaced, or when a detach leaves a different screen on top.
     */
    String lastMiddleFragment;
    FragmentManager fragmentManager;
    private Context context;

    /**
     * This constructor registers on the bus but leaves fragmentManager null; every method that
     * touches it needs the two-argument constructor.
     */
    public FragmentStackManager() {
        BusUtils.getBus().register(this);
    }

    public FragmentStackManager(Context context, FragmentManager fragmentManager) {
        this();
        this.fragmentManager = fragmentManager;
        this.context = context;
        // Lets onBackStackChanged announce the new top screen after every push or pop.
        fragmentManager.addOnBackStackChangedListener(this);
    }

    public boolean displayScreen(Screen screen, boolean bFinishing) {
        return displayScreen(screen, null, bFinishing);
    }

    /**
     * Returns true only when a new fragment was committed or queued. It returns false while
     * finishing, when the requested screen is already showing, or when the fragment can't be
     * instantiated.
     */
    public boolean displayScreen(Screen screen, Bundle args, boolean bFinishing) {
        ScreenLayer screenLayer = screen.getLayer();

        String debugMessage = "displayScreen " + screen
                + " layer " + screenLayer
                + " isFinishing " + bFinishing + " " + screen.getActionBarConfig()
                + " " + AppHelper.bundleToString(args);
        CrashReporter.log("FragmentStackManager", debugMessage);

        // While finishing nothing is shown, though the request has already been logged.
        if (bFinishing) {
            return false;
        }

        if (ScreenLayer.MAIN.equals(screenLayer)) {
            // An empty MAIN container means there is no base screen, so every layer is cleared
            // before the new one goes in. A different MAIN screen just goes on to the replace
            // below.
            Fragment existingMainFragment = fragmentManager.findFragmentById(ScreenLayer.MAIN.getContainerId());

            if (existingMainFragment != null) {
                Screen existingScreen = Screen.fromFragment(existingMainFragment);
                //if the same main fragment is already shown, close everything above it and stop.
                if (screen.equals(existingScreen)) {
                    closeAllFragmentsToLayer(ScreenLayer.MAIN);
                    return false;
                }
            } else {
                // Null never matches a layer, so closeAllFragmentsToLayer clears every layer,
                // including the whole back stack.
                closeAllFragmentsToLayer((ScreenLayer) null);
            }
        }

        // Reached for every CONTENT screen and for MAIN screens not already shown.
        Screen topScreen = getTopScreen();

        //closing all screens above
        if (Screen.Detail.equals(topScreen)) {
            // getTopScreen has just stored the found fragment on the screen, so this is the Detail
            // instance on display.
            Fragment topFragment = topScreen.getFragment();

            //double check we are trying to open same detail screen and return if so.
            if (topFragment != null && AppHelper.bundlesEqual(topFragment.getArguments(), args)) {
                String logMessage = "trying to open same Detail Screen " + AppHelper.bundleToString(args);
                CrashReporter.log("FragmentStackManager", logMessage);
                return false;
            } else {
                //close all screens above MAIN
                closeAllFragmentsToLayer(ScreenLayer.MAIN);
            }
        } else if (topScreen != null && topScreen.equals(screen)) {
            String log = "trying to open a screen that is already on top "
                    + screen + " with args " + AppHelper.bundleToString(args);
            CrashReporter.log("FragmentStackManager", log);
            return false;
        }
        // The drawer is locked for every screen whose action bar config is not DRAWER.
        BusUtils.getBus().post(new DrawerLockStateEvent(screen.getActionBarConfig() != ActionBarConfig.DRAWER));

        Fragment toDisplayAsFragment = null;

        //instantiate new fragment
        try {
            // newInstance needs an accessible no-argument constructor; on failure the error is
            // reported and false returned before any transaction starts.
            toDisplayAsFragment = (Fragment) screen.getFragmentClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            return false;
        }

        if (args != null) {
            toDisplayAsFragment.setArguments(args);
        }

        switch (screenLayer) {
            case MAIN:
                // A new base screen drops the remembered middle screen.
                lastMiddleFragment = null;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // replace removes the old MAIN fragment, and committing with allowed state loss
                // lets this run even after the state is saved.
                fragmentTransaction.replace(screen.getLayer().getContainerId(),
                        toDisplayAsFragment,
                        screen.name());
                fragmentTransaction.commitAllowingStateLoss();
                break;

            case CONTENT:
                if (!screen.equals(Screen.Detail)) {
                    //the detail screen is not remembered as the last middle fragment
                    lastMiddleFragment = screen.name();
                }

                fragmentTransaction = fragmentManager.beginTransaction();
                // Custom animations apply only to operations added after them, so this must come
                // before add.
                applyTransitionAnimations(fragmentTransaction, args);

                fragmentTransaction.add(screen.getLayer().getContainerId(),
                        toDisplayAsFragment,
                        screen.name());

                try {
                    // The entry name equals the screen name, which is what onNavigateUp pops to by
                    // name.
                    fragmentTransaction.addToBackStack(screen.name());
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    CrashReporter.logException(e);

                }
                break;

            default:
                throw new RuntimeException(" what layer is this? " + screen.getLayer());

        }

        return true;

    }

    private Context getContext() {
        return context;
    }

    /**
     * popBackStack only queues the pop; exceptions such as a pop after state save are logged
     * instead of thrown.
     */
    private void popBackStackSafely() {
        try {
            fragmentManager.popBackStack();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Returns None when nothing is shown or the top is on MAIN. It returns Exit when the top
     * fragment's arguments set exitOnBackPressed, or when the top is CallerActivation. Any other
     * CONTENT top gives Consumed.
     */
    public BackPressedResult onBackPressed() {
        Screen topScreen = getTopScreen();

        if (topScreen == null) {
            return BackPressedResult.None;
        }

        if (shouldExitOnBackPressed(topScreen.getFragment())) {
            return BackPressedResult.Exit;
        }

        String log = "onBackPressed " + topScreen
                + " " + topScreen.getLayer() + " "
                + topScreen.getFragment().getClass().getSimpleName();

        CrashReporter.log("FragmentStackManager", log);
        switch (topScreen.getLayer()) {

            case CONTENT:
                if (topScreen.equals(Screen.CallerActivation))
                    return BackPressedResult.Exit;

                // A BackInterceptor may run its own step and pop later through the callback. When
                // it declines, nothing is popped but the press still counts as Consumed.
                if (topScreen.getFragment() instanceof BackInterceptor) {
                    BackInterceptor backInterceptor = (BackInterceptor) topScreen.getFragment();

                    if (backInterceptor.shouldInterceptBack()) {
                        backInterceptor.interceptBack(new Runnable() {
                            @Override
                            public void run() {
                                popBackStackSafely();
                            }
                        });
                    }

                } else {
                    popBackStackSafely();
                }

                return BackPressedResult.Consumed;

            default:
                return BackPressedResult.None;


        }


    }

    /**
     * Any exception from the bus is swallowed, so a second call does not throw.
     */
    public void unregister() {
        this.context = null;

        try {
            BusUtils.getBus().unregister(this);
        } catch (Exception e) {
        }

    }

    /**
     * With CONTENT entries stacked, this pops back to the remembered middle screen, keeping that
     * entry (flag 0). If that screen is already on top or none is remembered, it navigates to
     * MainPager instead. For example, with stack [A, Detail] and A remembered, up from Detail
     * leaves A on top. An empty back stack behaves like back.
     */
    public void onNavigateUp() {

        Screen topScreen = getTopScreen();
        int backStackCount = fragmentManager.getBackStackEntryCount();

        String log = "onNavigateUp backStackCount " + backStackCount + " mLastMiddleFragment " + lastMiddleFragment;
        CrashReporter.log("FragmentStackManager", log);

        if (backStackCount > 0) {
            if (lastMiddleFragment != null && !topScreen.name().equals(lastMiddleFragment)) {
                fragmentManager.popBackStack(lastMiddleFragment, 0);
                lastMiddleFragment = null;
                // The pop is only queued, so this count can still include the entries being
                // removed.
                log = "after pop inclusive, count is  " + fragmentManager.getBackStackEntryCount();
                CrashReporter.log("FragmentStackManager", log);

            } else {
                //otherwise go back to the main pager
                ThemeActions.navigateTo(Screen.MainPager);
            }

        } else {
            onBackPressed();
        }

    }

    /**
     * Answers synchronously with the current top screen, which may be null.
     */
    @Subscribe
    public void on(ScreenResultEvent event) {
        event.callback.finish(getTopScreen());
    }

    /**
     * Walks the layers from CONTENT down to MAIN and stops before exclusiveStopLayer. CONTENT is
     * cleared by popping the whole back stack, while any other layer has its fragment removed.
     * Passing MAIN clears only CONTENT; passing null clears both.
     */
    public void closeAllFragmentsToLayer(ScreenLayer exclusiveStopLayer) {
        for (int i = ScreenLayer.values().length - 1; i >= 0; i--) {
            ScreenLayer screenLayer = ScreenLayer.values()[i];
            if (screenLayer.equals(exclusiveStopLayer)) {
                break;
            }

            try {
                Fragment fragment = fragmentManager.findFragmentById(screenLayer.getContainerId());

                if (ScreenLayer.CONTENT.equals(screenLayer)) {
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } else if (fragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            } catch (IllegalStateException e) {
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Only the presence of a key matters, not its value. If both keys are present, the later call
     * wins and slide_in_right applies.
     */
    protected void applyTransitionAnimations(FragmentTransaction transaction, Bundle args) {

        if (args != null && args.containsKey("slide_in_left"))
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);

        if (args != null && args.containsKey("slide_in_right"))
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * Uses the attached fragment itself rather than getTopScreen, and ignores fragments that map
     * to no Screen.
     */
    @Subscribe
    public void On(FragmentAttachEvent event) {

        Fragment fragment = event.getFragment();

        Screen topScreen = Screen.fromFragment(fragment);

        if (topScreen == null) {
            CrashReporter.log("FragmentStackManager", "ignore attach event for non screen fragment " + fragment.getClass().getSimpleName());
            return;
        }
        setActionBar(topScreen.getActionBarConfig());
        updateTitle(fragment);

        BusUtils.getBus().post(new ScreenChangeEvent(topScreen));
    }

    @Subscribe
    public void On(FragmentDetachEvent event) {
        Screen topScreen = getTopScreen();

        if (topScreen == null) {
            return;
        }

        // For example, after popping middle screen A back to MAIN, the top screen is no longer A,
        // so the remembered name is dropped.
        if (lastMiddleFragment != null && !topScreen.name().equals(lastMiddleFragment)) {
            lastMiddleFragment = null;
        }

        String log = "detatchFragment " + event.getFragment().getClass().getSimpleName()
                + " topVIsible is " + topScreen
                + " stack count " + fragmentManager.getBackStackEntryCount();

        CrashReporter.log("FragmentStackManager", log);

        setActionBar(topScreen.getActionBarConfig());

        updateTitle(topScreen.getFragment());
    }

    /**
     * A TitleProvider builds its own title from the stored context. Any other fragment gets
     * getDefaultTitle, which is empty unless a subclass overrides it.
     */
    private void updateTitle(Fragment fragment) {
        String debugMessage = "setTitle " + fragment.getClass().getSimpleName();
        boolean isTitleProvider = fragment instanceof TitleProvider;
        debugMessage += " isTitleProvider " + isTitleProvider + " ";
        if (isTitleProvider) {
            TitleProvider attachedFragment = (TitleProvider) fragment;
            BusUtils.getBus().post(new TitleChangedEvent(attachedFragment.provideTitle(getContext())));
        } else {
            BusUtils.getBus().post(new TitleChangedEvent(getDefaultTitle()));
        }

    }

    /**
     * Any non-null intent shows MainPager, and its contents are not read.
     */
    public boolean handleIntent(Intent intent) {
        if (intent == null)
            return false;

        boolean isFinishing = false;

        return displayScreen(Screen.MainPager, isFinishing);
    }

    /**
     * With no arguments or no such key, back does not exit.
     */
    protected boolean shouldExitOnBackPressed(Fragment fragment) {
        Bundle bundle = fragment.getArguments();

        if (bundle != null && bundle.containsKey("exitOnBackPressed"))
            return bundle.getBoolean("exitOnBackPressed");

        return false;
    }

    protected String getDefaultTitle() {
        return "";
    }

    /**
     * Looks only at the fragment currently in each container, so CONTENT screens lower in the back
     * stack are not found. Unlike getTopScreen, it checks CONTENT even with an empty back stack.
     */
    public boolean containsScreen(Screen toFindScreen) {

        for (int i = ScreenLayer.values().length - 1; i >= 0; i--) {
            ScreenLayer screenLayer = ScreenLayer.values()[i];

            Fragment fragment = fragmentManager.findFragmentById(screenLayer.getContainerId());
            if (fragment != null) {
                if (Screen.fromFragment(fragment).equals(toFindScreen))
                    return true;

            }
        }

        return false;
    }

    /**
     * Returns the Screen of the first container, scanning from CONTENT down, whose fragment maps
     * to a Screen, or null if there is none. It stores that fragment on the Screen, so getFragment
     * returns it until the next lookup replaces it.
     */
    public Screen getTopScreen() {

        for (int i = ScreenLayer.values().length - 1; i >= 0; i--) {

            ScreenLayer screenLayer = ScreenLayer.values()[i];

            // the content layer counts only while something is on the back stack
            if (screenLayer.equals(ScreenLayer.CONTENT) && fragmentManager.getBackStackEntryCount() == 0)
                continue;

            Fragment fragment = fragmentManager.findFragmentById(screenLayer.getContainerId());

            if (fragment != null) {
                Screen screen = Screen.fromFragment(fragment);

                if (screen != null) {
                    screen.setFragment(fragment);
                    return screen;
                }
            }
        }

        return null;
    }

    /**
     * Every mode posts an ActionBarEvent. DRAWER also unlocks the drawer, and BACK_BUTTON first
     * enables the back button.
     */
    private void setActionBar(ActionBarConfig actionBarConfig) {
        switch (actionBarConfig.getNavigationMode()) {
            case NONE:
                BusUtils.getBus().post(new ActionBarEvent(actionBarConfig));
                break;

            case DRAWER:
                BusUtils.getBus().post(new ActionBarEvent(actionBarConfig));
                BusUtils.getBus().post(new DrawerLockEvent(false));
                break;

            case BACK_BUTTON:
                BusUtils.getBus().post(new BackButtonEvent(true));
                BusUtils.getBus().post(new ActionBarEvent(actionBarConfig));
                break;

        }

    }

    /**
     * A BaseDetailFragment that is on top again is told through onReturnedToTop before listeners
     * get the ScreenChangeEvent.
     */
    @Override
    public void onBackStackChanged() {

        Screen topScreen = getTopScreen();

        if (topScreen == null) {
            return;
        }

        Fragment fragment = topScreen.getFragment();
        if (fragment instanceof BaseDetailFragment) {
            ((BaseDetailFragment) fragment).onReturnedToTop();
        }
        BusUtils.getBus().post(new ScreenChangeEvent(topScreen));
    }

    public enum BackPressedResult {
        Consumed, Exit, None
    }

    /**
     * Posted with a callback that on(ScreenResultEvent) calls with the current top screen.
     */
    public static class ScreenResultEvent {
        public FinishCallback<Screen> callback;
    }

    /**
     * Posted with the new top screen after an attach or a back stack change. Posted without a
     * screen by a fragment that asks to leave (go up); subscribers tell the two apart by a null
     * screen.
     */
    public static class ScreenChangeEvent {
        public final Screen screen;

        public ScreenChangeEvent() {
            this(null);
        }

        public ScreenChangeEvent(Screen screen) {
            this.screen = screen;
        }
    }
}
