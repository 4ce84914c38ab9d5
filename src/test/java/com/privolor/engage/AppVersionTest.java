/*
 * Plain JUnit checks of UpdateHelper.AppVersion.isBehindStore, made through the behind helper with
 * no Android runtime. The cases fix the rule: the install is behind when the store is a major
 * version ahead or at least three minor versions ahead. It is never behind when the install is
 * newer, or when either string fails to parse.
 */
package com.privolor.engage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privolor.update.UpdateHelper.AppVersion;

import org.junit.Test;

/** The rule behind the update prompt: is the installed version far enough behind the store? */
public class AppVersionTest {

    private static boolean behind(String installed, String store) {
        return new AppVersion(installed).isBehindStore(new AppVersion(store));
    }

    @Test
    public void behindByOneMajorOrThreeMinors() {
        assertTrue(behind("1.2", "2.0"));
        assertTrue(behind("1.2", "1.5"));
        // A suffix after the patch number still parses; minor 2 against minor 5 is a difference of
        // 3.
        assertTrue(behind("1.2.7-debug", "1.5.0"));
        // A difference of 2 minor versions (2 to 4) is not enough.
        assertFalse(behind("1.2", "1.4"));
        assertFalse(behind("1.2", "1.2"));
    }

    @Test
    public void aNewerInstallIsNeverBehind() {
        assertFalse(behind("2.0", "1.9"));
        assertFalse(behind("3.1", "2.8"));
    }

    @Test
    public void unreadableVersionsNeverPrompt() {
        assertFalse(behind("1.2", ""));
        assertFalse(behind("", "9.0"));
        assertFalse(behind("1.2", "2"));
        assertFalse(behind("1.2", "2.0.beta"));
        assertFalse(behind("1.2", "2.0.0.1"));
    }
}
