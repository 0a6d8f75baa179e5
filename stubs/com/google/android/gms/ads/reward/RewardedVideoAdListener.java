// Stand-in for Google Mobile Ads' RewardedVideoAdListener (com.google.android.gms.ads.reward), which no registry here serves.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
	void onRewarded(RewardItem item);

	void onRewardedVideoAdLeftApplication();

	void onRewardedVideoAdClosed();

	void onRewardedVideoAdFailedToLoad(int errorCode);

	void onRewardedVideoAdLoaded();

	void onRewardedVideoAdOpened();

	void onRewardedVideoCompleted();

	void onRewardedVideoStarted();
}
