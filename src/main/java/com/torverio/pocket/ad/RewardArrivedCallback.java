/*
 * Carries a rewarded ad's validity flag back to its caller.
 */
package com.torverio.pocket.ad;

public interface RewardArrivedCallback {
    void onRewardArrived(Boolean isRewardValid);
}
