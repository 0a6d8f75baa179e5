// Stand-in for the Play Billing library's BillingClient (com.android.billingclient.api), which no registry here serves.
// There is no store on this machine: it connects at once, offers each in-app item asked for with a fixed
// price, and owns nothing. A purchase flow ends unpaid (BILLING_UNAVAILABLE). Only a test's own call to
// setOwnedForTest marks an item owned. Every answer arrives on the main thread, as from the real service.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ITEM_ALREADY_OWNED = 7;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	/** The price the stand-in offers for every in-app item. */
	static final String PRICE = "$1.99";

	private static final Set<String> ownedForTest = new HashSet<>();

	private final Handler main = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.purchasesUpdatedListener = listener;
	}

	/** Test hook: marks (or unmarks) an item as owned. Nothing in the app calls it. */
	public static synchronized void setOwnedForTest(String sku, boolean owned) {
		if (owned) ownedForTest.add(sku);
		else ownedForTest.remove(sku);
	}

	private static synchronized boolean isOwned(String sku) {
		return ownedForTest.contains(sku);
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public boolean isReady() {
		return ready;
	}

	public void startConnection(final BillingClientStateListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				ready = true;
				listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
			}
		});
	}

	public void endConnection() {
		ready = false;
	}

	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
		final List<Purchase> purchases = new ArrayList<>();
		synchronized (BillingClient.class) {
			for (String sku : ownedForTest) purchases.add(new Purchase(sku));
		}
		final BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "")
				: new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesResponse(result, result.getResponseCode() == BillingResponseCode.OK ? purchases : new ArrayList<Purchase>());
			}
		});
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus) details.add(new SkuDetails(sku, PRICE));
		final BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "")
				: new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? details : new ArrayList<SkuDetails>());
			}
		});
	}

	/** No payment can be taken here: the flow ends unpaid, or reports an item a test marked owned as already owned. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final BillingResult result;
		// A client that is not ready gets DEVELOPER_ERROR here; the library answers
		// SERVICE_DISCONNECTED.
		if (!ready || params.skuDetails == null) {
			result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no item");
		} else if (isOwned(params.skuDetails.getSku())) {
			result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "owned");
		} else {
			result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no store on this device (stand-in)");
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				if (purchasesUpdatedListener != null) purchasesUpdatedListener.onPurchasesUpdated(result, null);
			}
		});
		return result;
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		/**
		 * Unlike the library, whose build() throws without a listener or without
		 * enablePendingPurchases(), this one accepts both.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}
}
