/*
 * Tests the invite-friends rewards against the backend stub. The first test shares an invite and
 * replays the friend's install broadcast with the referrer taken from the shared link. It waits
 * until the backend counts the invite, runs the notification job, and follows the posted
 * notification to claim 500 gems and see 1/5. The second test confirms five invites straight at
 * the backend; the claim then unlocks premium, credits no gems and shows 5/5. The third test
 * checks that a premium user's invite screen hides the rewards explanation and the button icon.
 * The reward dialog is looked up as a child of the invite screen, found by tag.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.invite.InviteFriendsFragment;
import com.privolor.feature.invite.InviteHelper;
import com.privolor.feature.wavenotifications.WaveNotificationsJobService;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.network.RetrofitFactory;
import com.privolor.utils.AppHelper;
import com.privolor.utils.AppInstallUtils;
import com.privolor.ui.activity.MainActivity;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The user shares an invite, a friend installs from the link (activation.php), the
 * notification job finds the reward (redeem.php) and tapping its notification lets the user claim
 * 500 gems on the invite screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts its own stub, which tearDown stops even after a failure.
        MoneyApp.startBackend();
    }

    @After
    public void tearDown() {
        MoneyApp.stopBackend();
    }

    @Test
    public void friendsInstallFromTheSharedLinkEarnsGems() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A notification payload of type app_screen with action app_invite; the wait below shows
        // MainActivity opening the invite screen from it.
        WaveNotification invite = new WaveNotification();
        invite.type = "app_screen";
        invite.action = "app_invite";
        com.privolor.AppHost.start();
        MainActivity activity = MoneyApp.launch(new Intent(app, MainActivity.class).putExtra("extra_notification_data", invite));
        assertTrue(MoneyApp.waitFor(() -> inviteScreen(activity) != null && inviteScreen(activity).getView() != null));
        // The invite button starts a system chooser wrapping the share intent.
        inviteScreen(activity).getView().findViewById(R.id.invite_btn).performClick();
        MoneyApp.idle();
        String link = null;
        // Drains every started activity; the shared text is taken from the inner intent of the
        // chooser.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                link = ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        assertNotNull(link);
        String referrer = Uri.decode(Uri.parse(link.substring(link.indexOf("https://"))).getQueryParameter("referrer"));

        // The friend's install: Play hands the referrer to the app's receiver.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        // The app confirms the install to the backend in the background; the job then finds it there.
        RetrofitFactory.ShareApi backend = RetrofitFactory.createService(RetrofitFactory.ShareApi.class,
                ServerUrls.resolve("https://invite-api.example/"));
        // The referral code is encoded before it is sent to the backend.
        String code = AppInstallUtils.encode(AppPreferences.getReferralCode(app));
        // Polls the backend with blocking calls while the main looper idles. The result is not
        // asserted here; the notification wait below fails instead if the install was never
        // counted.
        MoneyApp.waitFor(() -> backend.checkInvites(code).blockingFirst().total > 0);
        // The job runs directly rather than waiting for a scheduler.
        runNotificationJob();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(MoneyApp.waitFor(() -> shadowOf(notifications).size() > 0));
        // The most recently posted notification is the reward one.
        Notification notification = shadowOf(notifications).getAllNotifications().get(shadowOf(notifications).size() - 1);

        int before = GemManager.getInstance(app).getBalance();
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent. Launching
        // it starts a new MainActivity, as a tap would.
        MainActivity tapped = MoneyApp.launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(MoneyApp.waitFor(() -> rewardDialog(tapped) != null && rewardDialog(tapped).getView() != null));
        View dialog = rewardDialog(tapped).getView();
        TextView message = dialog.findViewById(R.id.reward_invite_message);
        // The expected message is the resource formatted with 500.
        String expected = tapped.getString(R.string.appinv_receive_gems, 500);
        // The message is filled in after the dialog appears, so both its text and its visibility
        // are polled.
        assertTrue(MoneyApp.waitFor(() -> expected.contentEquals(message.getText()) && message.getVisibility() == View.VISIBLE));
        dialog.findViewById(R.id.reward_invite_ok).performClick();
        // The wait's result is not checked; the assertEquals below reports the real balance.
        MoneyApp.waitFor(() -> GemManager.getInstance(app).getBalance() == before + 500);

        assertEquals(before + 500, GemManager.getInstance(app).getBalance());
        TextView count = inviteScreen(tapped).getView().findViewById(R.id.invite_btn_install_count);
        // One counted install out of the five the counter shows.
        assertEquals("1/5", count.getText().toString());
    }

    /**
     * Five friends install from the link (their apps confirm the invite); the sixth reward is
     * never reached: at the fifth redeemed install the claim unlocks the pro version instead of
     * crediting gems.
     */
    @Test
    public void fifthInstallUnlocksProInsteadOfGems() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        com.privolor.AppHost.start();
        // The invite code is encoded as the backend expects it.
        String ref = AppInstallUtils.encode(InviteHelper.inviteCodeProvider(app).apply(this));
        RetrofitFactory.InviteService friends = RetrofitFactory.createService(RetrofitFactory.InviteService.class,
                ServerUrls.resolve("https://invite.example/"));
        // Five distinct friend ids, so the backend counts five separate installs; every
        // confirmation must succeed.
        for (int i = 0; i < 5; i++) {
            assertTrue(friends.confirmInvite(ref, AppInstallUtils.encode("friend-" + i)).blockingFirst().isSuccessful());
        }
        runNotificationJob();
        // The job has stored five pending rewards locally before the screen opens.
        MoneyApp.waitFor(() -> AppPreferences.getPendingInviteRewards(app) == 5);
        // No premium before the claim, so the later access comes from the claim itself.
        assertFalse(AppHelper.hasPremiumAccess(app));
        int before = GemManager.getInstance(app).getBalance();

        WaveNotification invite = new WaveNotification();
        invite.type = "app_screen";
        invite.action = "app_invite";
        MainActivity activity = MoneyApp.launch(new Intent(app, MainActivity.class).putExtra("extra_notification_data", invite));
        assertTrue(MoneyApp.waitFor(() -> rewardDialog(activity) != null && rewardDialog(activity).getView() != null));
        View dialog = rewardDialog(activity).getView();
        TextView message = dialog.findViewById(R.id.reward_invite_message);
        String unlocked = activity.getString(R.string.reward_premium_unlock_message);
        // At five rewards the dialog shows the premium unlock text instead of a gem amount.
        assertTrue(MoneyApp.waitFor(() -> unlocked.contentEquals(message.getText()) && message.getVisibility() == View.VISIBLE));
        dialog.findViewById(R.id.reward_invite_ok).performClick();
        MoneyApp.waitFor(() -> AppHelper.hasPremiumAccess(app));

        assertTrue(AppHelper.hasPremiumAccess(app));
        // The balance is unchanged: this claim credits no gems.
        assertEquals(before, GemManager.getInstance(app).getBalance());
        assertEquals("5/5", ((TextView) inviteScreen(activity).getView().findViewById(R.id.invite_btn_install_count)).getText().toString());
    }

    /**
     * A subscriber (the premium user that billing records) opens the invite screen from the
     * header's Invite: no rewards to explain, the invite button shows its text alone.
     */
    @Test
    public void premiumUserOpensTheInviteScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = MoneyApp.launch();
        // Premium is set after startup, so only screens opened from here on see the user as
        // premium.
        SubscriptionPrefs.setPremiumUser(app, true);

        // A touch dispatched on the header's Invite group, as a finger would make it.
        MoneyApp.tap(activity.findViewById(R.id.gem_bar_invite_group));

        assertTrue(MoneyApp.waitFor(() -> inviteScreen(activity) != null && inviteScreen(activity).getView() != null));
        View screen = inviteScreen(activity).getView();
        // GONE rather than INVISIBLE, so the hidden views take no space either.
        assertEquals(View.GONE, screen.findViewById(R.id.invite_group_explain_rewards).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.invite_btn_icon).getVisibility());
    }

    /** The server-notification job as JobScheduler runs it; it also syncs the invite rewards. */
    private static void runNotificationJob() {
        // setupService creates the service and calls onCreate. onStartJob then receives a
        // hand-made JobParameters carrying only its tag and service name; the job's return value
        // is ignored.
        WaveNotificationsJobService job = Robolectric.setupService(WaveNotificationsJobService.class);
        job.onStartJob(new com.firebase.jobdispatcher.JobParameters() {
            @Override public String getTag() { return "wave_notifications"; }
            @Override public String getService() { return WaveNotificationsJobService.class.getName(); }
        });
    }

    private static Fragment inviteScreen(MainActivity activity) {
        // May return a fragment that is not added; rewardDialog checks this.
        return activity.getSupportFragmentManager().findFragmentByTag("InviteFriendsFragment");
    }

    private static Fragment rewardDialog(MainActivity activity) {
        Fragment screen = inviteScreen(activity);
        // Null while the invite screen is missing or detached, which waitFor treats as "not yet".
        return screen == null || !screen.isAdded() ? null : screen.getChildFragmentManager().findFragmentByTag("RewardInviteDialog");
    }
}
