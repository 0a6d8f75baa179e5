// Stand-in for Google Mobile Ads' MobileAds entry point (com.google.android.gms.ads), which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	/**
	 * Only logs; nothing is set up.
	 */
	public static void initialize(Context context, String appId) {
		Log.i("MobileAds", "initialize (stand-in) " + appId);
	}

	/** A rewarded video ad for the caller; each caller (one per screen here) gets its own. */
	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new RewardedVideoAd(context);
	}
}
