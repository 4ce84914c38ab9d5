// Stand-in for an AndroidX port of libGDX's AndroidFragmentApplication (the served
// gdx-backend-android 1.9.10 one extends the old support-library Fragment, which is not on the
// class path; libGDX 1.9.14 and later ship the AndroidX version under the old name). The real one
// hosts the ApplicationListener on a GL surface and loads libGDX's native library; neither exists
// on the JVM, and the served headless backend's natives (gdx-platform 1.9.10) have no Linux Arm
// build. So this is a plain androidx Fragment: initializeForView keeps the listener and returns an
// empty view laid out as the real GL view is (filling its parent); the listener is never created
// or rendered here.
package com.badlogic.gdx.backends.android;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.badlogic.gdx.ApplicationListener;

public class AndroidXFragmentApplication extends Fragment {

    /** What the hosting activity or parent fragment does when the libGDX application exits. */
    public interface Callbacks {
        void exit();
    }

    protected ApplicationListener listener;

    public View initializeForView(ApplicationListener listener) {
        this.listener = listener;
        View view = new View(requireContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    public ApplicationListener getApplicationListener() {
        return listener;
    }
}
