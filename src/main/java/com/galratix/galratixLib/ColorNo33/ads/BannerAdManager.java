/*
 * Loads and controls one banner view found in the hosting activity's layout, choosing the ad
 * request extras from the stored consent status. loadAd must run first because it looks up the
 * view, and hide, show, pause and destroy do nothing until that lookup has found a view. resume
 * repeats the lookup, so it can also set the view before loadAd has run.
 */
package com.galratix.galratixLib.ColorNo33.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galratix.ColorNo33_poupelle.R;

public class BannerAdManager {
	private AdView adView;
	private Context context;

	public BannerAdManager(Context context) {
		this.context = context;
	}

	public void hide() {
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}

	public void loadAd() {
		FirebaseAnalytics.getInstance(context);
		MobileAds.initialize(context, context.getString(R.string.ad_app_id));
		// The context given to the constructor must be an Activity, because the view is found
		// through it.
		adView = ((Activity) context).findViewById(R.id.adView);
		Bundle extras;
		AdRequest adRequest;
		ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();
		// PERSONALIZED and UNKNOWN send only the G content rating; any other status also adds npa
		// set to 1.
		switch (status) {
			case PERSONALIZED:
			case UNKNOWN:
				extras = new Bundle();
				extras.putString("max_ad_content_rating", "G");
				// データ収集の同意済み
				adRequest = new AdRequest
						.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				break;

			// 広告のパーソナライズなし
			default:
				extras = new Bundle();
				extras.putString("max_ad_content_rating", "G");
				extras.putString("npa", "1");

				//Set the extras on the ad request.
				adRequest = new AdRequest
						.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				break;
		}


		adView.loadAd(adRequest);
	}

	public void destroy() {
		if (adView != null) {
			adView.destroy();
		}
	}

	public void pause() {
		if (adView != null) {
			adView.pause();
		}
	}

	public void resume() {
		adView = ((Activity) context).findViewById(R.id.adView);
		if (adView != null) {
			adView.resume();
		}
	}

	public void show() {
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
		}
	}
}
