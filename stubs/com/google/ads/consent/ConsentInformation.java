// Stand-in for the Google consent SDK's ConsentInformation (com.google.ads.consent), which no registry here serves.
// The status is kept in the app's preferences (file "consent_stand_in"); there is no network, so the
// request location stays unknown (counted as EEA-or-unknown) and an update reports the stored status.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
	private static final String PREFS = "consent_stand_in";
	private static final String KEY_STATUS = "consentStatus";
	private final Context context;

	private ConsentInformation(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static ConsentInformation getInstance(Context context) {
		return new ConsentInformation(context);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public ConsentStatus getConsentStatus() {
		try {
			return ConsentStatus.valueOf(prefs().getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
		} catch (IllegalArgumentException e) {
			return ConsentStatus.UNKNOWN;
		}
	}

	public void setConsentStatus(ConsentStatus status) {
		prefs().edit().putString(KEY_STATUS, status.name()).commit();
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return true;
	}

	/** Reports the stored status on the main thread. */
	public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
		// Publisher ids are ignored and onFailedToUpdateConsentInfo never comes; the SDK asks a
		// server.
		final ConsentStatus status = getConsentStatus();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsentInfoUpdated(status);
			}
		});
	}
}
