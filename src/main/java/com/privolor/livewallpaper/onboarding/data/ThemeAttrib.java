/*
 * Plain data holder whose public fields are filled from the onboarding config and read directly.
 */
package com.privolor.livewallpaper.onboarding.data;

/**
 * A keyboard theme suggested by the onboarding config ("you_may_like", "recommended").
 */
public class ThemeAttrib {
    public String shortname;
    public String title;
    public String icon;
    public String preview;
}
