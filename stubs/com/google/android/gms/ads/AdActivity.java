// Stand-in for Google Mobile Ads' AdActivity (com.google.android.gms.ads), the full-screen activity a rewarded
// video plays in; no registry here serves the SDK. RewardedVideoAd.show() starts it. It shows a plain "Ad" screen,
// reports opened and started, then (posted) completed and rewarded, finishes and reports closed, so the
// activity underneath is paused and resumed as with a real ad.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdActivity extends Activity {
	private static RewardedVideoAdListener pending;

	/** Set by RewardedVideoAd.show() right before it starts this screen. */
	public static void setPendingListener(RewardedVideoAdListener listener) {
		pending = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText("Ad");
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.BLACK);
		view.setTextColor(Color.WHITE);
		setContentView(view);
		final RewardedVideoAdListener l = pending;
		pending = null;
		if (l == null) {
			finish();
			return;
		}
		l.onRewardedVideoAdOpened();
		l.onRewardedVideoStarted();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onRewardedVideoCompleted();
				l.onRewarded(new RewardItem() {
				});
				finish();
				l.onRewardedVideoAdClosed();
			}
		});
	}
}
