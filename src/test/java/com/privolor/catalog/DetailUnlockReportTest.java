/*
 * Covers two flows around theme detail. The first opens the Forest detail as the New tab would,
 * taps Unlock and checks that the rewarded-video dialog's message fits. It then accepts the
 * dialog, pauses and resumes the activity as the ad would, and expects the download dialog for the
 * theme's full shortname. The second drives ReportContentActivity directly: with no reason nothing
 * is sent, and over-long details are refused with no dialog. A valid report asks for confirmation,
 * shows a success toast, finishes and records the report time that starts the cooldown.
 */
package com.privolor.catalog;

import com.privolor.AppHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.privolor.backendstub.BackendStub;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.detail.ReportContentActivity;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.BaseDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A gem-priced theme's detail, unlocked by a rewarded video, starts its download; a report is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DetailUnlockReportTest {
    @Before
    public void startBackend() throws Exception {
        // Each test gets a fresh backend, and the app is pointed at it before anything launches.
        BackendStub.pointAppAt(BackendStub.start());
    }

    @After
    public void stopBackend() {
        BackendStub.stop();
        // The address is reset after the server stops, so nothing later reaches a dead backend.
        BackendStub.pointAppAt(null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as Android measures them
    public void unlockWithRewardedVideoStartsTheDownload() throws Exception {
        MainActivity activity = CatalogApp.launchToMainTabs();
        View mainLayer = activity.findViewById(ScreenLayer.MAIN.getContainerId());
        assertTrue(CatalogApp.waitFor(() -> CatalogApp.shownTexts(mainLayer).contains("Forest")));

        // As the New tab's card click does.
        ThemeActions.openThemeDetailScreen(activity, "forest", BaseDetailFragment.DetailSource.NEW, 1, "new", false);
        // The fragment is added before its view is created, so the wait checks both before the
        // view is searched.
        assertTrue(CatalogApp.waitFor(() -> top(activity) != null && top(activity).getView() != null));
        Fragment detail = top(activity);
        TextView unlock = detail.getView().findViewById(R.id.wallpaper_download);
        // The label can change after the view appears; this wait is not asserted, so if the text
        // never becomes Unlock, the next line fails and shows the actual text.
        CatalogApp.waitFor(() -> "Unlock".contentEquals(unlock.getText()));
        assertEquals("Unlock", unlock.getText().toString());
        unlock.performClick();
        // The unlock dialog belongs to the detail fragment's child fragment manager, not the
        // activity's, so it is looked up there by tag.
        assertTrue(CatalogApp.waitFor(() -> detail.getChildFragmentManager().findFragmentByTag("UnlockWithVideoDialog") != null));
        View dialog = ((DialogFragment) detail.getChildFragmentManager().findFragmentByTag("UnlockWithVideoDialog")).getDialog().getWindow().getDecorView();
        TextView message = dialog.findViewById(R.id.txtMessage);
        assertTrue(CatalogApp.waitFor(() -> message.getText().toString().contains("Forest")));
        // The dialog's window wraps its content: it is as wide as the message needs.
        assertTrue(AppHost.shownWhole(message));

        // Watch the video: the stand-in's rewarded ad rewards at once; the download dialog follows.
        dialog.findViewById(R.id.btnPositive).performClick();
        // The ad is an activity of its own: the app pauses while it plays and resumes after it.
        CatalogApp.controller.pause().resume();
        // Unlike the unlock dialog, the download dialog is added to the activity's own fragment
        // manager under the tag DetailVideoCarousel.
        assertTrue(CatalogApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DetailVideoCarousel") != null));
        Fragment download = activity.getSupportFragmentManager().findFragmentByTag("DetailVideoCarousel");
        // The detail was opened with the id forest, but the download receives the longer shortname
        // checked here.
        assertEquals("com.privolor.livewallpaper.forest", download.getArguments().getString("shortname"));
        TextView downloading = ((DialogFragment) download).getDialog().findViewById(R.id.downloadingTheme);
        assertTrue(CatalogApp.waitFor(() -> AppHost.shownWhole(downloading)));
    }

    @Test
    public void reportIsSentAndStartsTheCooldown() throws Exception {
        AppHost.start();
        // The intent DetailFragment.onReportContent starts.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ReportContentActivity.class)
                .putExtra("extra_key_shortname", "ocean");
        // setup() creates, starts and resumes the activity, so its views exist before the clicks.
        ReportContentActivity report = Robolectric.buildActivity(ReportContentActivity.class, intent).setup().get();

        // Without a reason nothing is sent.
        report.findViewById(R.id.btn_report).performClick();
        // A stored last-report time of 0 is the sign that no report went out.
        CatalogApp.waitFor(() -> true, 0);
        assertEquals(0L, AppPreferences.getLastReportedContentMillis(report));

        ((RadioButton) report.findViewById(R.id.opt2_check)).setChecked(true);
        // Details are limited to 500 characters: 501 are refused, 500 go out.
        EditText details = report.findViewById(R.id.details_edittext);
        // new char[501] holds 501 '\0' characters; replacing them with 'x' gives a 501-character
        // text, one over the limit.
        details.setText(new String(new char[501]).replace('\0', 'x'));
        report.findViewById(R.id.btn_report).performClick();
        // There is no dialog at all: the over-long text is refused before any confirmation is
        // shown.
        assertNull(ShadowDialog.getLatestDialog());
        details.setText(new String(new char[500]).replace('\0', 'x'));
        report.findViewById(R.id.btn_report).performClick();
        // The confirmation is the first dialog in this test, so the latest dialog is it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CatalogApp.waitFor(report::isFinishing);

        assertEquals(report.getString(R.string.doorbell_report_content_success), ShadowToast.getTextOfLatestToast());
        // The stored time must fall within the last 60000 ms, one minute, which shows this send
        // set it.
        assertTrue(System.currentTimeMillis() - AppPreferences.getLastReportedContentMillis(report) < 60000);
        assertTrue(report.isFinishing());
    }

    /**
     * Returns the fragment in the content layer, which is the top screen, or null while none is
     * there. It is read again each time because the fragment changes as screens open.
     */
    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(ScreenLayer.CONTENT.getContainerId());
    }
}
