// Stand-in for the Play Billing library's SkuDetailsResponseListener (com.android.billingclient.api), which no registry here serves.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
