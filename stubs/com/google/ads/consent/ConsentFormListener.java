// Stand-in for the Google consent SDK's ConsentFormListener (com.google.ads.consent), which no registry here serves.
package com.google.ads.consent;

public abstract class ConsentFormListener {
	public void onConsentFormLoaded() {
	}

	public void onConsentFormError(String errorDescription) {
	}

	public void onConsentFormOpened() {
	}

	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
	}
}
