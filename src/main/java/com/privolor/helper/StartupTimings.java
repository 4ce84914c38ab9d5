/*
 * Plain holder of startup phase timings; EventLogger.logStartupTimings reads five of these fields.
 */
package com.privolor.helper;

public class StartupTimings {
    public long waitFSNative;
    public long initRemoteConfig;
    public long initServerConfig;
    public long setupBilling;
    public long waitFSInterstitial;
    public long total;
}
