package com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * The no-ads purchase on Play Billing. start connects, then reads the item's price and whether it is
 * owned, stores that in the "isNoAds" preference and calls onReady (on the main thread). resume and
 * every purchase attempt read the state again. Screens override onReady.
 */
public class BillingHelper {
	private static final String TAG = "BillingHelper";
	private static final String NO_ADS_SKU = "no_ads";

	// Names kept apart from the screens' own fields, since the screens subclass this anonymously.
	private final Activity billingHost;
	private final BillingClient billingClient;
	private SkuDetails noAdsDetails;
	private boolean noAdsOwned;
	private boolean released;

	public BillingHelper(Activity activity) {
		billingHost = activity;
		billingClient = BillingClient.newBuilder(activity)
				.setListener(new PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
						Log.i(TAG, "purchase result " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
						// Whatever the flow reports, the owned state is read again from the store.
						checkPurchases();
					}
				})
				.enablePendingPurchases()
				.build();
	}

	/** Hook: the price and the purchase state are known. */
	public void onReady() {
	}

	public void start() {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Only a successful setup reads the state; otherwise onReady is not called from
				// here.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					checkPurchases();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	public void pause() {
	}

	/** Reads the state again when connected (a purchase may have changed meanwhile). */
	public void resume() {
		if (!released && billingClient.isReady()) {
			checkPurchases();
		}
	}

	public void release() {
		released = true;
		billingClient.endConnection();
	}

	public boolean isNoAds() {
		return noAdsOwned;
	}

	/** The store's price text of the no-ads item, or "" while unknown. */
	public String getPriceNoAds() {
		return noAdsDetails != null ? noAdsDetails.getPrice() : "";
	}

	public String getNoAdsSku() {
		return NO_ADS_SKU;
	}

	public void purchase(String sku) {
		// Ignored until the item's details have been read, and for any other sku.
		if (released || noAdsDetails == null || !noAdsDetails.getSku().equals(sku)) return;
		billingClient.launchBillingFlow(billingHost, BillingFlowParams.newBuilder().setSkuDetails(noAdsDetails).build());
	}

	private void checkPurchases() {
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(NO_ADS_SKU))
				.setType(BillingClient.SkuType.INAPP)
				.build();
		billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (skuDetailsList != null) {
					for (SkuDetails details : skuDetailsList) {
						// A failed or empty query keeps the details found earlier.
						if (NO_ADS_SKU.equals(details.getSku())) noAdsDetails = details;
					}
				}
				// Purchases are queried even when the item query failed, so ownership can be known
				// while the price is still "".
				billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
						// A result that arrives after release is dropped and onReady is not
						// called.
						if (released) return;
						if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
						boolean owned = false;
						for (Purchase purchase : purchases) {
							// Pending purchases do not count as owned.
							if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
									&& purchase.getSkus().contains(NO_ADS_SKU)) {
								owned = true;
							}
						}
						// Replaced on every successful query, so a purchase no longer reported
						// turns no-ads off.
						noAdsOwned = owned;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(billingHost);
						// commit writes before onReady runs, so the hook reads the new value.
						prefs.edit().putBoolean("isNoAds", owned).commit();
						onReady();
					}
				});
			}
		});
	}
}
