// Stand-in for the Google Mobile Ads SDK (not available here): the ad load listener; no ad
// server, so nothing is ever reported to it.
package com.google.android.gms.ads;

public abstract class AdListener {
}
