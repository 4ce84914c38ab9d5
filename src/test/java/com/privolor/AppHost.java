/*
 * Test-side support for running the real app under Robolectric. start sets a VM name property and
 * clears three library statics through reflection. Only after that does it create every content
 * provider in the manifest, so each test's start begins as a fresh process would. The notification
 * helpers inflate a notification's collapsed RemoteViews into a FrameLayout and measure it at
 * 360dp wide. textsWithin then walks the tree recursively and compares each visible text's bounds,
 * in shade coordinates, with the icon's right edge and a 64dp floor.
 */
package com.privolor;

import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.impl.WorkManagerImpl;

import com.privolor.livewallpaperpro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of the Android host that Robolectric leaves out: it installs the content providers that
 * the manifest declares (Facebook's and WorkManager's initializers, the app's preferences and file
 * providers), as Android does when it starts the app's process, and first drops what an earlier
 * test's start left in the libraries' statics, as a new process would. It also reports Android's VM
 * name, as Android's runtime does.
 */
public final class AppHost {
    private AppHost() {
    }

    @SuppressWarnings("unchecked")
    public static Application start() throws Exception {
        // Retrofit tells Android by this name and then hands its callbacks to the main thread, as
        // the app expects; it decides once, when first used.
        System.setProperty("java.vm.name", "Dalvik");
        // A new process has none of the library statics that an earlier test's start set:
        // WorkManager's initializer refuses a second start, and the factory of AndroidViewModels
        // keeps the first Application it got.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS fills the providers array with the manifest's provider entries for this
        // package.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // Each provider class is loaded by its manifest name and created with its own
            // ProviderInfo, so its authority and other settings apply. The created providers are
            // not kept here.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name))
                    .create(provider);
        }
        return app;
    }

    /**
     * Lays out a posted notification's collapsed custom view as the shade does, 360dp wide, and
     * tells whether each text it shows sits beside its icon and within the 64dp that Android keeps
     * of a collapsed view.
     */
    public static boolean collapsedTextsBesideIcon(Notification notification) {
        Application app = RuntimeEnvironment.getApplication();
        // density converts dp to pixels. At xhdpi, density is 2, so the shade is 720px wide and
        // the text floor sits at 128px.
        float dp = app.getResources().getDisplayMetrics().density;
        FrameLayout shade = new FrameLayout(app);
        // apply inflates the RemoteViews into real views, with the shade as their parent for
        // layout params.
        shade.addView(notification.contentView.apply(app, shade));
        // Height is UNSPECIFIED, so the view takes its natural height. The 64dp limit is then
        // checked on the texts rather than imposed by the layout.
        shade.measure(View.MeasureSpec.makeMeasureSpec((int) (360 * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        shade.layout(0, 0, shade.getMeasuredWidth(), shade.getMeasuredHeight());
        // The icon's right edge, in shade coordinates, is the least left edge allowed for any
        // text.
        return textsWithin(shade, shade, bounds(shade.findViewById(R.id.notificationImageIcon), shade).right, 64 * dp);
    }

    /** Whether a text is shown with all its lines within its view's height, as laid out on screen. */
    public static boolean shownWhole(TextView text) {
        // The text's layout height is compared with the view's height less its compound top and
        // bottom padding. A layout that has not been built yet counts as not shown whole.
        return text.isShown() && text.getLayout() != null && text.getLayout().getHeight()
                <= text.getHeight() - text.getCompoundPaddingTop() - text.getCompoundPaddingBottom();
    }

    private static boolean textsWithin(View view, ViewGroup shade, int left, float bottom) {
        // A view that is not VISIBLE, and everything under it, passes, since it shows no text.
        if (view.getVisibility() != View.VISIBLE) return true;
        // A TextView is checked as a whole and its children, if any, are not walked.
        if (view instanceof TextView) {
            Rect text = bounds(view, shade);
            return text.left >= left && text.bottom <= bottom;
        }
        // The instanceof test in the loop condition makes the loop run zero times for plain views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (!textsWithin(((ViewGroup) view).getChildAt(i), shade, left, bottom)) return false;
        }
        return true;
    }

    private static Rect bounds(View view, ViewGroup shade) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        // This converts the view's own rectangle into the shade's coordinates, passing through
        // every parent offset.
        shade.offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }
}
