// Stand-in for Google Mobile Ads' RewardedVideoAd (com.google.android.gms.ads.reward), which no registry here serves.
// loadAd reports "loaded" on the main thread; show() opens a stand-in ad screen (AdActivity), which plays the
// listener's callbacks in order (opened, started, completed, rewarded, closed), and leaves the ad unloaded.
package com.google.android.gms.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private RewardedVideoAdListener listener;
	private boolean loaded;

	public RewardedVideoAd(Context context) {
		this.context = context;
	}

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		// Ignores unit id and request; onRewardedVideoAdFailedToLoad never comes, unlike the SDK.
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
		AdActivity.setPendingListener(listener);
		Intent intent = new Intent(context, AdActivity.class);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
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
