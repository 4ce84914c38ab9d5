/*
 * Checks how MainActivity stacks screens: a main layer holding the tabs and a content layer above
 * it. The layers are driven by NavigationRequest events posted on the bus, by Back, by intent
 * extras and by drawer taps. onLayer reads which fragment sits in a layer's container, while row
 * and tap find a drawer row by its label and send it a finger tap; GdprConsentTest reuses them
 * too. Each test gets a fresh backend, and tearDown finishes the activity before stopping it.
 */
package com.privolor.shell;

import com.privolor.AppHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.backendstub.BackendStub;
import com.privolor.caller.CallerThemesGalleryScreen;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.BusUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two-layer screen stack, Back and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class NavigationShellTest {

    @Before
    public void setUp() throws Exception {
        BackendStub.pointAppAt(BackendStub.start());
        AppHost.start();
    }

    @After
    public void tearDown() {
        Shell.finish();
        BackendStub.stop();
        BackendStub.pointAppAt(null);
    }

    static Fragment onLayer(MainActivity activity, ScreenLayer layer) {
        // A layer with nothing shown gives null, which the tests use to see that a screen has
        // closed.
        return activity.getSupportFragmentManager().findFragmentById(layer.getContainerId());
    }

    @Test
    public void navigationRequestOpensItsScreenOnTheTopLayerAndBackReturns() throws Exception {
        MainActivity activity = Shell.launchToMainTabs();
        assertTrue(onLayer(activity, ScreenLayer.MAIN) instanceof MainPageFragment);
        assertNull(onLayer(activity, ScreenLayer.CONTENT));

        BusUtils.getBus().post(new NavigationRequest(Screen.CallerThemesGallery));
        // post returns before the fragment transaction runs, so the test idles until the content
        // layer holds the gallery.
        assertTrue(Shell.idleUntil(() -> onLayer(activity, ScreenLayer.CONTENT) instanceof CallerThemesGalleryScreen));
        assertTrue(onLayer(activity, ScreenLayer.MAIN) instanceof MainPageFragment);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // While a content screen is up the drawer stays locked closed; after Back it must be
        // unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // The same screen asked for again is not stacked twice.
        BusUtils.getBus().post(new NavigationRequest(Screen.CallerThemesGallery));
        Shell.idleUntil(() -> false, 300);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        assertTrue(Shell.idleUntil(() -> onLayer(activity, ScreenLayer.CONTENT) == null));
        assertTrue(onLayer(activity, ScreenLayer.MAIN) instanceof MainPageFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // Back from the content layer must not finish the activity while the tabs are still under
        // it.
        assertFalse(activity.isFinishing());

        // Asking for the main screen shown already closes what is above it and keeps it.
        Fragment tabs = onLayer(activity, ScreenLayer.MAIN);
        BusUtils.getBus().post(new NavigationRequest(Screen.CallerThemesGallery));
        assertTrue(Shell.idleUntil(() -> onLayer(activity, ScreenLayer.CONTENT) != null));
        // Asking for MainPager with the gallery on top pops the gallery, and assertSame shows the
        // tabs fragment was kept, not rebuilt.
        BusUtils.getBus().post(new NavigationRequest(Screen.MainPager));
        assertTrue(Shell.idleUntil(() -> onLayer(activity, ScreenLayer.CONTENT) == null));
        assertSame(tabs, onLayer(activity, ScreenLayer.MAIN));
    }

    @Test
    public void notificationExtrasWaitForTheMainTabs() throws Exception {
        // The extra asks for the caller gallery; it must not act until the startup offer is
        // skipped and the tabs are up.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("go_to_caller_themes", true);
        MainActivity activity = Shell.launch(intent);
        Shell.idleUntil(() -> activity.findViewById(R.id.subscription_offer_skip) != null);
        assertNull(onLayer(activity, ScreenLayer.CONTENT));
        Shell.skipOffers(activity);
        assertTrue(Shell.idleUntil(() -> onLayer(activity, ScreenLayer.CONTENT) instanceof CallerThemesGalleryScreen));
        assertTrue(onLayer(activity, ScreenLayer.MAIN) instanceof MainPageFragment);

        // Once the tabs are up, a new intent (CLEAR_TOP | SINGLE_TOP) acts at once.
        activity.onBackPressed();
        Shell.idleUntil(() -> onLayer(activity, ScreenLayer.CONTENT) == null);
        // A copy of the first intent is sent, so the same extra now opens the gallery at once.
        Shell.newIntent(new Intent(intent));
        assertTrue(Shell.idleUntil(() -> onLayer(activity, ScreenLayer.CONTENT) instanceof CallerThemesGalleryScreen));
    }

    @Test
    public void drawerCallScreenItemOpensTheCallerGallery() throws Exception {
        MainActivity activity = Shell.launchToMainTabs();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // The drawer opens with an animation, so the looper is idled before the list's rows are
        // read.
        Shell.idleUntil(() -> false, 500);
        RecyclerView list = activity.findViewById(R.id.drawerList);
        // My data, the last row, is offered only where consent is required (here en-US): the
        // end of the list is About.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Shell.idleUntil(() -> false, 300);
        assertNotNull(row(list, activity.getString(R.string.About)));
        assertNull(row(list, activity.getString(R.string.my_data)));
        // The list goes back to the top, since row sees only the rows attached at the current
        // scroll.
        list.scrollToPosition(0);
        Shell.idleUntil(() -> false, 300);

        tap(list, row(list, activity.getString(R.string.call_screen)));
        assertTrue(Shell.idleUntil(() -> onLayer(activity, ScreenLayer.CONTENT) instanceof CallerThemesGalleryScreen));
        // The tap must close the drawer as well as open the screen.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** The visible row of the drawer list whose label is the text, or null. */
    static View row(RecyclerView list, String label) {
        // Rows scrolled out of view are not attached children, so they are not found; callers
        // scroll first.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && hasText(child, label)) return child;
        }
        return null;
    }

    private static boolean hasText(View view, String label) {
        // contentEquals takes any CharSequence, so styled text still matches on its characters
        // alone.
        if (view instanceof TextView) return label.contentEquals(((TextView) view).getText());
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // The search goes depth-first through nested groups and stops at the first match.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** A finger tap in the middle of the row, as the drawer's touch listener sees it. */
    static void tap(RecyclerView list, View row) {
        // getLeft and getTop are relative to the list, the same space that dispatchTouchEvent on
        // the list uses, so this point is the row's centre.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share one down time, so they form a single gesture; the up comes 50 ms
        // later, well short of a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
