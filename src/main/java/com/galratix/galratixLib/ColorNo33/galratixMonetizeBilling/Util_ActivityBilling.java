/*
 * Shows whether the user holds the no-ads option, and lets them buy it or read a hint about it.
 * The option views are blanked in onCreate, and then a BillingHelper is started. When its onReady
 * callback runs, the view update is posted through handler and shows either the free state with
 * the no-ads price, or the no-ads state together with a hint. The activity's pause, resume and
 * destroy calls are forwarded to the helper.
 */
package com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.explain.ExplainHint;

public class Util_ActivityBilling extends Activity {

	private Activity activity;
	private Handler handler;
	BillingHelper billing;
	private TextView yourOptionText;
	
	private TextView priceNoAdsText;
	private TextView optionNoAdsText;
	private LinearLayout optionLayout;
	
	/**
	 * Shows the purchase row together with the no-ads price reported by the helper.
	 */
	private void showFreeOption(){

		yourOptionText.setText(getString(R.string.view_billing_yourOption_free));
		optionNoAdsText.setVisibility(View.VISIBLE);
		optionLayout.setVisibility(View.VISIBLE);
		priceNoAdsText.setText(billing.getPriceNoAds());
	}
	
	/**
	 * Called before billing is ready, so no option text or price appears until the purchase state
	 * is known.
	 */
	private void clearOptions(){
		yourOptionText.setText("");
		priceNoAdsText.setText(""); 
		optionNoAdsText.setVisibility(View.INVISIBLE);
		optionLayout.setVisibility(View.INVISIBLE); 
	}
	
	/**
	 * Used when isNoAds returns true, so the purchase row is hidden.
	 */
	private void showNoAdsOption(){

		yourOptionText.setText(getString(R.string.view_billing_yourOption_noAds));
		optionNoAdsText.setVisibility(View.INVISIBLE);
		optionLayout.setVisibility(View.INVISIBLE); 
	}
	
	public void btnClick_buyNoAds(View v) {
		billing.purchase(billing.getNoAdsSku());	
	}

	public void btnClick_detailNoAds(View v) {
		ExplainHint explainHint = new ExplainHint(this);
		explainHint.showHint(
				"4m",
				"left", getString(R.string.view_billing_detail_noAds), R.id.rlRoot,
				R.id.rlRoot, 20, true,
				100);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);
		activity = this;
		// The handler is created on the main thread, so runnables posted to it from onReady run
		// there and can update views.
		handler = new Handler();

		yourOptionText = (TextView)findViewById(R.id.txYourOptionList);
		
		priceNoAdsText = (TextView)findViewById(R.id.txPriceNoAds);
		optionNoAdsText = (TextView) findViewById(R.id.txOptionNoAds);
		optionLayout = (LinearLayout) findViewById(R.id.ll1);

		clearOptions();
		
		billing = new BillingHelper(this) {

			@Override
			public void onReady() {
				// Posting keeps the view changes on the main thread, whichever thread onReady runs
				// on.
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						// Picks between the two option states; the same check then decides whether
						// the no-ads hint is shown.
						if(isNoAds()){
							showNoAdsOption();
						}else{
							showFreeOption();
						}
						
						if (isNoAds()) {
							ExplainHint explainHint01 = new ExplainHint(activity) {
								@Override
								public void onDismissed() {
								}
							};
							explainHint01.showHint(
									"4m",
									"left", getString(R.string.view_billing_youAreNoAds), R.id.rlRoot,
									R.id.rlRoot, 20, true,
									100);
							WebView webView = new WebView(activity);
							webView.clearCache(true);
						}
					}
				});

			}
		};

		billing.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billing != null)
			billing.release();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The helper is paused and resumed together with the activity.
		if (billing != null)
			billing.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (billing != null)
			billing.resume();
	}

}
