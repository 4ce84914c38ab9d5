/*
 * Checks that the update card shows when the stored store version is far ahead of the installed
 * one. The test writes version 2.0 to the store_version preferences before startMain, waits for
 * the card, and checks that its visible area does not overlap the tab bar. It then empties the
 * queued VIEW intents and checks that Update opens a store link with the update tracking
 * parameters and the app's package id.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The update prompt. Once the main tabs first show, MainActivity runs BaseActivity's
 * startup checks: the store version that the version check stored is compared with the installed
 * one (1.0), and the update card of the main screen slides in; Update opens the store.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void cardOnTheMainTabsOffersTheStoreWhenTheStoreIsFarAhead() throws Exception {
        Application app = Host.start();
        // commit() writes synchronously, so the value is in place before MainActivity runs its
        // startup checks.
        app.getSharedPreferences("store_version", Context.MODE_PRIVATE).edit().putString("version_name", "2.0").commit();
        MainActivity main = Host.startMain();

        assertTrue("card shown", Host.waitFor(main::isUpdateCardShown));
        Rect card = new Rect();
        Rect tabs = new Rect();
        // Global visible rects are in window coordinates, so the two views can be compared
        // directly.
        main.findViewById(R.id.cardViewContainer).getGlobalVisibleRect(card);
        main.findViewById(R.id.tab_layout).getGlobalVisibleRect(tabs);
        assertFalse("the tabs stay visible", Rect.intersects(card, tabs));
        while (Host.nextStartedView() != null) ;
        // The loop above consumed earlier VIEW intents, so the next one comes from this click.
        main.findViewById(R.id.btnUpdate).performClick();
        Intent store = Host.nextStartedView();
        // The tracking parameters appear URL-encoded in the link; the data string is the failure
        // message.
        assertTrue(store.getDataString(), store.getDataString().contains("utm_medium%3Dupdate%26utm_term%3Dupdate_label"));
        // The regex keeps what follows "id=" up to the next "&": "...?id=com.x&..." gives "com.x".
        // With no match, replaceAll returns the whole string, and the check fails.
        assertEquals(app.getPackageName(), store.getDataString().replaceAll(".*id=([^&]+).*", "$1"));
    }
}
