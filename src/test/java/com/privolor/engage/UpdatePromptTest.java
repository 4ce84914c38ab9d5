package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.privolor.livewallpaperpro.R;
import com.privolor.update.UpdateCardView;
import com.privolor.update.UpdateHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 36: the update prompt. BaseActivity.onStartupChecks runs UpdateHelper.checkForUpdate(this,
 * true) and an UpdateCardView on the screen answers its event; nothing in this commit calls
 * onStartupChecks or adds the card, so the test does both on an activity, as that code would.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    private Activity activity;
    private UpdateCardView card;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        card = new UpdateCardView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(card);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private void storeHas(String version) {
        activity.getSharedPreferences("store_version", Context.MODE_PRIVATE).edit().putString("version_name", version).commit();
    }

    @Test
    public void cardOffersTheStoreOnlyWhenTheStoreIsFarAhead() throws Exception {
        storeHas("1.2"); // installed 1.0: two minors behind
        UpdateHelper.checkForUpdate(activity, true);
        Host.waitFor(() -> false, 2);
        assertTrue("no card", !UpdateCardView.isCardShowing(activity));

        storeHas("2.0");
        UpdateHelper.checkForUpdate(activity, true);
        assertTrue("card shown", Host.waitFor(() -> UpdateCardView.isCardShowing(activity)));
        card.findViewById(R.id.btnUpdate).performClick();
        Intent store = Host.nextStartedView();
        assertTrue(store.getDataString(), store.getDataString().contains("utm_medium%3Dupdate%26utm_term%3Dupdate_label"));
        assertEquals(activity.getPackageName(), store.getDataString().replaceAll(".*id=([^&]+).*", "$1"));
    }
}
