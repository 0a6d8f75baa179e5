// Stand-in for Google Mobile Ads' RewardedVideoAd (com.google.android.gms.ads.reward), which no registry here serves.
// loadAd reports "loaded" on the main thread; show() plays the listener's callbacks in order
// (opened, started, completed, rewarded, closed) on the main thread and leaves the ad unloaded.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private final Handler main = new Handler(Looper.getMainLooper());
	private RewardedVideoAdListener listener;
	private boolean loaded;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		main.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) listener.onRewardedVideoAdLoaded();
			}
		});
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		main.post(new Runnable() {
			@Override
			public void run() {
				RewardedVideoAdListener l = listener;
				if (l == null) return;
				l.onRewardedVideoAdOpened();
				l.onRewardedVideoStarted();
				l.onRewardedVideoCompleted();
				l.onRewarded(new RewardItem() {
				});
				l.onRewardedVideoAdClosed();
			}
		});
	}

	public void pause(Context context) {
	}

	public void resume(Context context) {
	}

	public void destroy(Context context) {
		loaded = false;
		listener = null;
	}
}
