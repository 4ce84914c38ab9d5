/*
 * Plain data with no checks; any field the config leaves out stays null.
 */
package com.privolor.data;

/**
 * One of the publisher's own apps promoted in native ad slots ("waveNatives" of the config).
 */
public class WaveNativeAd {
    public String packageName;
    public String app_type;
    public String path;
    public String title;
    public String icon;
    public String preview;
    public String preview_por;
    public String cover;
    public String cta;
}
