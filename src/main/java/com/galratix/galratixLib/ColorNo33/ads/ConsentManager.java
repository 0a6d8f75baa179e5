/*
 * Asks the consent SDK for the user's consent status and acts only when the request comes from the
 * EEA or an unknown location and the status is not yet decided. In that case it builds a consent
 * form and loads it, and the form shows itself once loaded. requestConsent is the entry point, and
 * buildConsentForm supplies the form with a listener that reads the consentForm field, so that
 * field is set before load is called. Nothing runs when the stored isNoAds preference is true.
 */
package com.galratix.galratixLib.ColorNo33.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.ColorNo33_poupelle.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
	private ConsentForm consentForm;
	private Context context;

	public ConsentManager(Context context) {
		this.context = context;
	}

	private ConsentForm buildConsentForm(Context context) {
		URL privacyUrl = null;
		try {
			// A malformed policy URL string is swallowed and leaves privacyUrl null for the
			// builder.
			privacyUrl = new URL(context.getString(R.string.privacy_policy_url));
		} catch (MalformedURLException e) {
		}
		// The form offers both personalized and non-personalized choices; its error, open and
		// close events are ignored, so the status the user picks is not handled here.
		ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
				.withListener(new ConsentFormListener() {
					@Override
					public void onConsentFormLoaded() {
						// ConsentFormが取得できたら、フォームを表示する
						consentForm.show();
					}
					@Override
					public void onConsentFormError(String errorDescription) {}
					@Override
					public void onConsentFormOpened() {}
					@Override
					public void onConsentFormClosed(
							ConsentStatus consentStatus, Boolean userPrefersAdFree) {
					}
				})
				.withPersonalizedAdsOption()
				.withNonPersonalizedAdsOption()
				.build();
		return form;
	}

	// EEA諸国からのアクセスかどうかを判定
	public void requestConsent() {
		ConsentInformation consentInformation = ConsentInformation.getInstance(context);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String keyIsNoAds = "isNoAds";
		boolean isNoAds = sharedPreferences.getBoolean(keyIsNoAds, false);
		if (isNoAds) return;

		String[] publisherIds = {context.getString(R.string.publisherIds)};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				// ユーザーの同意状態が取得できた
				ConsentInformation information = ConsentInformation.getInstance(context.getApplicationContext());
				if (information.isRequestLocationInEeaOrUnknown()) {
					//EEA諸国,EU関連からのアクセスの場合
					switch (consentStatus) {
						// A status already decided as PERSONALIZED or NON_PERSONALIZED needs no
						// form; UNKNOWN and any other value fall through to building one.
						case PERSONALIZED:
						case NON_PERSONALIZED:
							break;
						case UNKNOWN:
						default:
							// ConsentFormの作成処理を実行する
							consentForm = buildConsentForm(context);
							consentForm.load();
							break;
					}
				}
			}
			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				// ユーザーの同意状態が取得できなかった
			}
		});
	}
}
