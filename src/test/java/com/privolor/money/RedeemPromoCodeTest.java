/*
 * Redeems the same promo code twice through the redeem dialog against the test backend and checks
 * the gem balance after each try. redeem shows a new RedeemDialogFragment, waits for its view,
 * types the code and taps OK, then hands the view back for the checks. The backend is started in
 * setUp, so it is up before the activity is launched.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privolor.iap.GemManager;
import com.privolor.livewallpaper.redeem.RedeemDialogFragment;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A promo code is redeemed once for gems; the same code is refused the second time. */
@RunWith(RobolectricTestRunner.class)
public class RedeemPromoCodeTest {

    @Before
    public void setUp() throws Exception {
        MoneyApp.startBackend();
    }

    @After
    public void tearDown() {
        MoneyApp.stopBackend();
    }

    @Test
    public void codeCreditsGemsOnceThenIsInvalid() throws Exception {
        MainActivity activity = MoneyApp.launch();
        // Both checks are measured from this starting balance: from 50, the first redeem must
        // reach 250 and the second must leave it at 250.
        int before = GemManager.getInstance(activity).getBalance();

        View dialog = redeem(activity, "WELCOME200");
        assertTrue(MoneyApp.waitFor(() -> dialog.findViewById(R.id.redeem_success_message).getVisibility() == View.VISIBLE));
        dialog.findViewById(R.id.redeem_btn_ok).performClick();
        // The credit can land after the dialog closes, so the wait's result is not asserted; the
        // equality below is the real check.
        MoneyApp.waitFor(() -> GemManager.getInstance(activity).getBalance() == before + 200);
        assertEquals(before + 200, GemManager.getInstance(activity).getBalance());

        View again = redeem(activity, "WELCOME200");
        TextView status = again.findViewById(R.id.redeem_status_text);
        String invalid = activity.getString(R.string.redeem_status_invalid_code);
        assertTrue(MoneyApp.waitFor(() -> invalid.contentEquals(status.getText())));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.redeem_success_message).getVisibility());
        assertEquals(before + 200, GemManager.getInstance(activity).getBalance());
    }

    private static View redeem(MainActivity activity, String code) throws Exception {
        RedeemDialogFragment fragment = new RedeemDialogFragment();
        // The tag adds the current nanosecond, so the second dialog for the same code still gets a
        // tag of its own.
        fragment.show(activity.getSupportFragmentManager(), "redeem" + code.hashCode() + System.nanoTime());
        // show commits its transaction asynchronously, so the view stays null until the main
        // looper has run it.
        MoneyApp.waitFor(() -> fragment.getView() != null);
        View view = fragment.getView();
        ((EditText) view.findViewById(R.id.redeem_input)).setText(code);
        view.findViewById(R.id.redeem_btn_ok).performClick();
        return view;
    }
}
