/*
 * Loads a full-screen video ad for one of two slot ids and shows it over the held activity as soon
 * as it has loaded; there is no separate show call. Each request builds a fresh slot and a fresh
 * ad loader. The loaded ad is kept in a field only so that destroy can release its mediation
 * resources later. Each successful load overwrites that field, so destroy releases only the most
 * recent ad.
 */
package com.torverio.pocket.ad;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.torverio.pocket.utils.Const;

/**
 * 说明： 插屏广告
 */
public class MediationInterstitialManager {

    private final Activity activity;

    /**
     * Null until a load succeeds and again after destroy. Each new load replaces it.
     */
    private TTFullScreenVideoAd mInterstitialAd;

    public MediationInterstitialManager(Activity activity) {
        this.activity = activity;
    }

    public void showFullInterstitial() {
        loadAndShow("YOUR_FULL_INTERSTITIAL_CODE_ID");
    }

    public void showHalfInterstitial() {
        loadAndShow("YOUR_HALF_INTERSTITIAL_CODE_ID");
    }

    /**
     * 加载插屏广告，加载完成后展示
     */
    private void loadAndShow(String codeId) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(1)//设置竖屏
                .build();

        // A new loader is made for every request, bound to the activity given at construction.
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failed load only logs, so nothing is shown and the field keeps any earlier ad.
                Log.i(Const.TAG, "interstitial load fail: errCode: " + code + ", errMsg: " + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Stored before showing, so destroy can reach the ad even while it is on screen.
                mInterstitialAd = ad;
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.i(Const.TAG, "interstitial show");
                    }

                    @Override
                    public void onAdClose() {
                        Log.i(Const.TAG, "interstitial close");
                    }
                });
                // Shown straight from the load callback, over the same activity the loader was
                // made for.
                ad.showFullScreenVideoAd(activity);
            }
        });
    }

    /**
     * 释放已加载的广告
     */
    public void destroy() {
        // The null check makes a second destroy, or a destroy before any load, do nothing.
        if (mInterstitialAd != null) {
            mInterstitialAd.getMediationManager().destroy();
            mInterstitialAd = null;
        }
    }
}
