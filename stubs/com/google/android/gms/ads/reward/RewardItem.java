// Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.reward), which no registry here serves.
package com.google.android.gms.ads.reward;

/**
 * No getType() or getAmount() here, unlike the SDK's RewardItem.
 */
public interface RewardItem {
}
