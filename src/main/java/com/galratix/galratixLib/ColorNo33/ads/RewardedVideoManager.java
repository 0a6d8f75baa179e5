/*
 * Keeps one rewarded video ad loaded by polling once a second while resumed, and forwards the
 * SDK's callbacks to public hooks that subclasses can override. init must run before resume, since
 * resume and the poll act only on the ad created there; resume starts the poll and pause stops it.
 * The poll and the load callbacks share the loading flag so that at most one load is requested at
 * a time. loadFailed records whether the last load failed in a way callers should see.
 */
package com.galratix.galratixLib.ColorNo33.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

public class RewardedVideoManager implements RewardedVideoAdListener {
	private Context context;
	private RewardedVideoAd rewardedVideoAd;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds this
	 * object.
	 */
	private Handler handler = new Handler();
	/**
	 * Each tick calls onTick. When the device is online and no load is pending or finished, it
	 * marks loading and requests an ad. It then reposts itself after 1000 ms until pause removes
	 * it.
	 */
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			onTick();

			if (AppUtils.isOnline(context)) {
				if (null != rewardedVideoAd) {
					if (!loading) {
						if (!rewardedVideoAd.isLoaded()) {
							loading = true;
							loadAd();
						}
					}
				}
			}
			handler.postDelayed(this, 1000);
		}
	};
	private boolean personalized;
	private boolean loading;
	private boolean loadFailed = false;

	public RewardedVideoManager(Context context) {
		this.context = context;
	}

	private void startPolling() {
		// Removing the task first keeps a single pending copy, so repeated resume calls do not
		// speed up the ticks.
		handler.removeCallbacks(pollTask);
		handler.postDelayed(pollTask, 0);
	}

	private void loadAd() {
		if (rewardedVideoAd.isLoaded()) return;
		Bundle extras = new Bundle();
		extras.putString("max_ad_content_rating", "G");
		// npa set to 1 requests non-personalized ads; the personalized flag comes from init.
		if (!personalized) {
			extras.putString("npa", "1");
		}
		AdRequest adRequest = new AdRequest
				.Builder()
				.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				.build();
		rewardedVideoAd.loadAd(context.getString(R.string.ad_unit_id_video), adRequest);
	}

	public void init() {
		ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();
		// UNKNOWN is treated as consent, the same as PERSONALIZED.
		switch (status) {
			case PERSONALIZED:
			case UNKNOWN:
				// データ収集の同意済み
				// パーソナライズ広告表示
				personalized = true;
				break;
			case NON_PERSONALIZED:
				// 広告のパーソナライズなし
			default:
				personalized = false;
				break;
		}
		MobileAds.initialize(context, context.getString(R.string.ad_app_id));
		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
		rewardedVideoAd.setRewardedVideoAdListener(this);
		loading = false;
	}

	public void destroy() {
		if (null != rewardedVideoAd) {
			rewardedVideoAd.destroy(context);
		}
	}

	public void pause() {
		handler.removeCallbacks(pollTask);
		if (null != rewardedVideoAd) {
			rewardedVideoAd.pause(context);
		}
	}

	public void resume() {
		if (null != rewardedVideoAd) {
			rewardedVideoAd.resume(context);
			startPolling();
		}
	}

	public void show() {
		if (null != rewardedVideoAd) {
			if (rewardedVideoAd.isLoaded()) {
				rewardedVideoAd.show();
			}
		}
	}

	// ==================================================
	// RewardedVideoAdListener
	// ==================================================
	@Override
	public void onRewarded(RewardItem item) {
		onRewardGranted();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {

	}

	@Override
	public void onRewardedVideoAdClosed() {
		onAdClosedHandler();
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		// Internal error, invalid request and no fill mark the load as failed. Network error and
		// missing app ID leave loadFailed as it was, and a later successful load clears it.
		switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				loadFailed = true;
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				loadFailed = true;
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				loadFailed = true;
				break;
			case AdRequest.ERROR_CODE_APP_ID_MISSING:
				break;
		}
		// Clearing loading lets the next poll tick retry the load.
		loading = false;
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		loadFailed = false;
		loading = false;
	}

	@Override
	public void onRewardedVideoAdOpened() {

	}

	@Override
	public void onRewardedVideoCompleted() {

	}

	@Override
	public void onRewardedVideoStarted() {

	}

	public boolean isLoaded() {
		return rewardedVideoAd.isLoaded();
	}

	public boolean hasLoadFailed() {
		return loadFailed;
	}

	public void onAdClosedHandler() {

	}

	public void onRewardGranted() {
		throw null;
	}

	public void onTick() {
		throw null;
	}
}
