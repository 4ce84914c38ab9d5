// Stand-in for AdMob's mediation adapter class (play-services-ads, not served): only a key for
// network extras in ad requests.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
