/*
 * Shared base for the app's fragments. It announces attach and detach on the event bus and picks
 * up the input method manager, current app and preferences in onCreate. It inflates the layout a
 * subclass names in getLayoutId. It also offers a hook for being made current and helpers that log
 * analytics events.
 */
package com.privolor.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.app.WallpaperStore;
import com.privolor.data.App;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.events.FragmentAttachEvent;
import com.privolor.navigation.events.FragmentDetachEvent;
import com.privolor.utils.BusUtils;
import com.privolor.utils.EventsConstants;

public abstract class BaseFragment extends Fragment {
    /**
     * Package prefix for the fragment classes in this package.
     */
    public final static String CLASS_PATH = "com.privolor.ui.fragment.";
    private static final String TAG = "BaseFragment";
    protected SharedPreferences prefs;
    protected App currentApp;
    protected InputMethodManager inputMethodManager;


    //-----------------------------------------------------------------
    // abstract methods
    //-----------------------------------------------------------------
    public abstract int getLayoutId();


    //-----------------------------------------------------------------
    // methods
    //-----------------------------------------------------------------
    protected String getLogTag() {
        // Defaults to the concrete subclass's simple name, so logs name the actual fragment.
        return this.getClass().getSimpleName();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Paired with the detach event posted in onDetach.
        BusUtils.getBus().post(new FragmentAttachEvent(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an attached activity; the current app and prefs come from the WallpaperStore
        // instance obtained with it.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        currentApp = WallpaperStore.getInstance(getActivity()).getCurrentApp();
        prefs = WallpaperStore.getInstance(getActivity()).getPrefs();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // A layout id of zero or less, or any exception while inflating, falls back to the
            // default Fragment view.
            if (getLayoutId() > 0) {
                return inflater.inflate(getLayoutId(), container, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusUtils.getBus().post(new FragmentDetachEvent(this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setCurrent(boolean isCurrent) {
        // pass, children may optionally override this callback.
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends a gallery-open event tagged with the screen and the footer-menu location; any failure
     * is reported to CrashReporter instead of being thrown to the caller.
     */
    protected void sendFBEventCallerThemesClicked(String screenName){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("Screen", screenName);
            bundle.putString("action", "open");
            bundle.putString("location", EventsConstants.OpenLocation.APP_FOOTER_MENU.getValue());

            AnalyticsEvent.logWithParams("Caller_Animations_Gallery", bundle);
        }catch (Exception e){
            CrashReporter.logException(e);
        }
    }

    /**
     * Logs the custom-theme button click with only the screen name; failures go to CrashReporter
     * the same way.
     */
    protected void sendFBEventCustomThemeClicked(String screenName){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("Screen", screenName);
            AnalyticsEvent.logWithParams("CLICK_CT_BUTTON", bundle);
        }catch (Exception e){
            CrashReporter.logException(e);
        }
    }
}
