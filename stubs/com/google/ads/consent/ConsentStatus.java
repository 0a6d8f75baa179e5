// Stand-in for the Google consent SDK's ConsentStatus (com.google.ads.consent), which no registry here serves.
package com.google.ads.consent;

public enum ConsentStatus {
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
