// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads), which no registry here serves.
// Only its class is used, as the key of an ad request's extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
