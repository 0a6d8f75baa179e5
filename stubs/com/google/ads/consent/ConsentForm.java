// Stand-in for the Google consent SDK's ConsentForm (com.google.ads.consent), which no registry here serves.
// The form is a plain dialog offering the options the builder enabled; the chosen status is stored and
// handed to onConsentFormClosed.
package com.google.ads.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a plain list dialog of the enabled choices in place of the consent SDK's web-page form. A
 * picked choice is saved through ConsentInformation and passed to onConsentFormClosed. Cancelling
 * reports UNKNOWN and saves nothing.
 */
public class ConsentForm {
	private final Context context;
	private final URL privacyUrl;
	private final ConsentFormListener listener;
	private final boolean personalizedOption;
	private final boolean nonPersonalizedOption;
	private boolean loaded;
	private AlertDialog dialog;

	private ConsentForm(Builder b) {
		context = b.context;
		privacyUrl = b.privacyUrl;
		listener = b.listener != null ? b.listener : new ConsentFormListener() {
		};
		personalizedOption = b.personalizedOption;
		nonPersonalizedOption = b.nonPersonalizedOption;
	}

	/** Loads on the main thread: onConsentFormLoaded, or onConsentFormError when there is no screen to show it on. */
	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
					listener.onConsentFormError("no activity to show the form");
					return;
				}
				loaded = true;
				listener.onConsentFormLoaded();
			}
		});
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void show() {
		if (!loaded || isShowing()) return;
		final List<ConsentStatus> statuses = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		if (personalizedOption) {
			statuses.add(ConsentStatus.PERSONALIZED);
			labels.add("Yes, show me relevant ads");
		}
		if (nonPersonalizedOption) {
			statuses.add(ConsentStatus.NON_PERSONALIZED);
			labels.add("No, show me ads that are less relevant");
		}
		String message = "We use your data to show ads." + (privacyUrl != null ? "\n" + privacyUrl : "");
		dialog = new AlertDialog.Builder(context)
				.setTitle("Consent (stand-in)")
				.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						ConsentStatus chosen = statuses.get(which);
						ConsentInformation.getInstance(context).setConsentStatus(chosen);
						// Always passes false for ad-free, and this stub's builder has no ad-free
						// option to offer.
						listener.onConsentFormClosed(chosen, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						listener.onConsentFormClosed(ConsentStatus.UNKNOWN, false);
					}
				})
				.create();
		dialog.show();
		listener.onConsentFormOpened();
	}

	public static class Builder {
		private final Context context;
		private final URL privacyUrl;
		private ConsentFormListener listener;
		private boolean personalizedOption;
		private boolean nonPersonalizedOption;

		public Builder(Context context, URL privacyUrl) {
			this.context = context;
			this.privacyUrl = privacyUrl;
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			personalizedOption = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			nonPersonalizedOption = true;
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
