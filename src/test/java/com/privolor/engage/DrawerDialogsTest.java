/*
 * Opens MainActivity and drives items of its drawer by posting the event a row tap posts. It then
 * checks what follows: the rate-us and feedback dialogs, About, credits and the pageFacebook link.
 * Intents that open pages are read back through Host.nextStartedView. The last test binds drawer
 * rows directly through the list's adapter, to check that a reused holder has its visibility set
 * again.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.navigation.events.DrawerItemSelectedEvent;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.DrawerItem;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.dialogs.AboutDialog;
import com.privolor.ui.dialogs.CreditsDialog;
import com.privolor.utils.BusUtils;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 32 (rate us and feedback) and 33 (about, credits and social), from the main drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerDialogsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // setup() creates, starts and resumes the activity. The wait after it has a condition that
        // never holds, so it lasts its whole limit of 3 while startup work runs.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> false, 3);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** What the drawer posts when its row for the item is tapped. */
    private static void tapDrawer(DrawerItem item) throws InterruptedException {
        // The event carries the item's index in DrawerItem.visibleItems; indexOf gives -1 if the
        // item is not among the visible ones.
        BusUtils.getBus().post(new DrawerItemSelectedEvent(Arrays.asList(DrawerItem.visibleItems).indexOf(item)));
        // The condition never holds, so this waits its whole limit of 1 for the posted event to be
        // handled.
        Host.waitFor(() -> false, 1);
    }

    @Test
    public void lowRatingLeadsToFeedbackAndHighRatingToTheStore() throws Exception {
        tapDrawer(DrawerItem.rateUsItem);
        DialogFragment rate = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RateUsDialog");
        assertNotNull("rate-us dialog shown", rate);

        // No star: nothing happens but a hint.
        rate.getView().findViewById(R.id.dialog_rate_us_button).performClick();
        // The dialog is still there: pressing rate with no stars does not close it.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("RateUsDialog"));

        ((RatingBar) rate.getView().findViewById(R.id.imgFiveStars)).setRating(2);
        // Two stars count as a low rating: the dialog closes, showRateUs becomes 1 and the
        // feedback form opens instead of the store.
        rate.getView().findViewById(R.id.dialog_rate_us_button).performClick();
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("RateUsDialog") == null);
        assertNull("rate dialog closed", main.getSupportFragmentManager().findFragmentByTag("RateUsDialog"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("showRateUs", 0));
        // The feedback form is a plain AlertDialog, so it is read as the latest one the shadow has
        // seen.
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("feedback form shown", feedback);
        assertTrue(feedback.isShowing());
        assertEquals(main.getString(R.string.feedback_doorbell_title), shadowOf(feedback).getTitle().toString());
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !feedback.isShowing());
        assertFalse("feedback sent and closed", feedback.isShowing());

        // A second tap on the same drawer item shows a fresh rate-us dialog under the same tag.
        tapDrawer(DrawerItem.rateUsItem);
        rate = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RateUsDialog");
        ((RatingBar) rate.getView().findViewById(R.id.imgFiveStars)).setRating(5);
        // Five stars lead to the store page for this app's own package instead of the feedback
        // form.
        rate.getView().findViewById(R.id.dialog_rate_us_button).performClick();
        Intent store = Host.nextStartedView();
        assertNotNull(store);
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    @Test
    public void aboutCreditsAndFacebookOpenTheirPages() throws Exception {
        tapDrawer(DrawerItem.aboutItem);
        Dialog about = ShadowDialog.getLatestDialog();
        // About is a plain Dialog subclass, not a fragment, so it is read from ShadowDialog.
        assertTrue(about instanceof AboutDialog && about.isShowing());
        about.findViewById(R.id.WaveLink).performClick();
        // Tapping the link starts a view intent to the vendor's site.
        assertEquals("http://www.app-vendor.example", Host.nextStartedView().getDataString());
        // Dismissed so that the next latest dialog is the credits one.
        about.dismiss();

        tapDrawer(DrawerItem.creditsItem);
        Dialog credits = ShadowDialog.getLatestDialog();
        assertTrue(credits instanceof CreditsDialog && credits.isShowing());
        WebView licences = credits.findViewById(R.id.webView);
        // The credits WebView loads the third-party licence page from the vendor's site.
        assertEquals("http://www.app-vendor.example/3rd_party_licenses.html", shadowOf(licences).getLastLoadedUrl());
        credits.dismiss();

        tapDrawer(DrawerItem.facebookItem);
        // The Facebook row opens the page held in the pageFacebook string.
        assertEquals(main.getString(R.string.pageFacebook), Host.nextStartedView().getDataString());
    }

    @Test
    public void aDrawerRowBoundWhereHiddenMyDataWasIsShown() throws Exception {
        RecyclerView list = main.findViewById(R.id.drawerList);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Adapter positions run one ahead of the indexes in visibleItems, hence the +1.
        int myData = Arrays.asList(DrawerItem.visibleItems).indexOf(DrawerItem.myDataItem) + 1;
        int about = Arrays.asList(DrawerItem.visibleItems).indexOf(DrawerItem.aboutItem) + 1;
        // One holder, created for the My Data row's view type, is bound to two rows in turn.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(myData));

        adapter.onBindViewHolder(holder, myData);
        assertEquals("My Data hidden without consent", View.GONE, holder.itemView.getVisibility());
        // The same holder reused for the About row, as the list recycles it.
        adapter.onBindViewHolder(holder, about);
        // Binding must set the row back to VISIBLE, together with its text and image; otherwise
        // the About row would stay hidden after the holder is reused.
        assertEquals("About row shown", View.VISIBLE, holder.itemView.getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.textView).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.drawerItemImage).getVisibility());
    }
}
