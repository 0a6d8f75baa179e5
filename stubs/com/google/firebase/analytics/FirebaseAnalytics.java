// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which no registry here serves.
// logEvent writes the event to the log (tag "FirebaseAnalytics").
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		// Returns a new object on every call, unlike Firebase's single shared instance.
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FirebaseAnalytics", "event " + name + " " + params);
	}

}
