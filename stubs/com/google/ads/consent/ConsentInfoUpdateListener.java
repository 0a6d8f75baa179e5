// Stand-in for the Google consent SDK's ConsentInfoUpdateListener (com.google.ads.consent), which no registry here serves.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
	void onConsentInfoUpdated(ConsentStatus consentStatus);

	void onFailedToUpdateConsentInfo(String errorDescription);
}
