/*
 * Loads a rewarded video ad and shows it as soon as the video is cached, passing only the reward
 * result on to the caller. show() sets the code id and starts a load. initListeners() builds both
 * listeners again before each load. The load listener stores the ad and calls showRewardVideoAd(),
 * which attaches the interaction listener and shows the ad when the context is an Activity. Of all
 * the ad callbacks, only onRewardArrived reaches the caller; every other callback only logs.
 */
package com.torverio.pocket.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.torverio.pocket.utils.Const;

/**
 * 说明： 激励广告
 */
public class MediationRewardManager {
    /**
     * Receives only the validity flag from onRewardArrived; load failures, skips and closes never
     * reach it.
     */
    private final RewardArrivedCallback callback;

    /**
     * Used both to create the ad loader and as the host for showing; the ad is shown only when
     * this is an Activity.
     */
    private final Context context;

    public MediationRewardManager(Context context, RewardArrivedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    //CSJAD
    public String mMediaId;

    private TTAdNative.RewardVideoAdListener mRewardVideoListener;

    /**
     * Set by onRewardVideoAdLoad and again by the cached callback; it stays null until a load
     * succeeds, and showRewardVideoAd() returns early while it is null.
     */
    private TTRewardVideoAd mTTRewardVideoAd;

    private TTRewardVideoAd.RewardAdInteractionListener mRewardVideoAdInteractionListener;

    /**
     * Each call overwrites the code id and starts a new load; the ad appears later, from the cache
     * callback, not during this call.
     */
    public void show() {
        mMediaId = "YOUR_REWARD_CODE_ID";
        loadRewardVideoAd();
    }

    /**
     * 加载激励广告
     */
    private void loadRewardVideoAd() {
        //创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mMediaId)
                .setOrientation(1)//设置竖屏
                .build();

        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(context);
        // The listeners must exist before the load call, because the load listener field is passed
        // as an argument on the next line; each load creates new listener objects.
        initListeners();
        ttAdNative.loadRewardVideoAd(adSlot, mRewardVideoListener);

    }

    /**
     * 展示激励广告
     */
    private void showRewardVideoAd() {
        //展示激励视频广告
        if (mTTRewardVideoAd == null) {
            // Reached only if no ad has been stored yet; it logs and shows nothing.
            Log.i(Const.TAG, "请先加载广告或等待广告加载完毕后再调用show方法");
            return;
        }
        // The interaction listener is attached before showing, so the show, close and reward
        // events all reach it.
        mTTRewardVideoAd.setRewardAdInteractionListener(mRewardVideoAdInteractionListener);
        // With a context that is not an Activity, nothing is shown and nothing is logged.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            mTTRewardVideoAd.showRewardVideoAd(activity);
        }
    }

    /**
     * 监听加载和交互回调
     */
    private void initListeners() {
        //初始化广告加载回调监听器，缓存完成后展示广告
        mRewardVideoListener = new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failed load only logs, so the caller gets no result at all.
                Log.i(Const.TAG, "reward load fail: errCode: " + code + ", errMsg: " + message);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                Log.i(Const.TAG, "reward load success");
                mTTRewardVideoAd = ttRewardVideoAd;
            }

            @Override
            public void onRewardVideoCached() {
                Log.i(Const.TAG, "reward cached success");
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                Log.i(Const.TAG, "reward cached success 2");
                // Replaces the ad stored at load time with the cached one before showing it.
                mTTRewardVideoAd = ttRewardVideoAd;

                // Showing starts here, once the video is cached, rather than in
                // onRewardVideoAdLoad.
                showRewardVideoAd();
            }
        };

        //监听广告交互动作回调
        mRewardVideoAdInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.i(Const.TAG, "reward show");
            }

            @Override
            public void onAdVideoBarClick() {
                Log.i(Const.TAG, "reward click");
            }

            @Override
            public void onAdClose() {
                Log.i(Const.TAG, "reward close");
            }

            @Override
            public void onVideoComplete() {
                Log.i(Const.TAG, "reward onVideoComplete");
            }

            @Override
            public void onVideoError() {
                Log.i(Const.TAG, "reward onVideoError");
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                       int errorCode, String errorMsg) {
                // The reward details are only logged here; the caller learns the outcome through
                // onRewardArrived instead.
                Log.i(Const.TAG, "reward onRewardVerify");
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                Log.i(Const.TAG, "reward onRewardArrived");
                // The one event forwarded to the caller; the reward type and the extra info bundle
                // are dropped.
                callback.onRewardArrived(isRewardValid);
            }

            @Override
            public void onSkippedVideo() {
                Log.i(Const.TAG, "reward onSkippedVideo");
            }
        };
    }
}
