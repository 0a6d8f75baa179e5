// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which no registry here serves.
// Holds the extras bundles the app adds; the error codes are the ones RewardedVideoManager switches on.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;
	public static final int ERROR_CODE_APP_ID_MISSING = 8;

	private final Map<Class<?>, Bundle> extras;

	private AdRequest(Map<Class<?>, Bundle> extras) {
		this.extras = extras;
	}

	public static class Builder {
		private final Map<Class<?>, Bundle> extras = new HashMap<>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle bundle) {
			extras.put(adapterClass, bundle);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new HashMap<>(extras));
		}
	}
}
