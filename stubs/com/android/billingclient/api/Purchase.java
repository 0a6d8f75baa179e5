// Stand-in for the Play Billing library's Purchase (com.android.billingclient.api), which no registry here serves.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		skus.add(sku);
		return skus;
	}

	/**
	 * Always PURCHASED here; the library can also report PENDING.
	 */
	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}
}
