/*
 * Shows a full-screen splash ad inside this activity's layout. onCreate inflates the layout, finds
 * the container and starts the load. initListeners() builds both listeners first, because the load
 * listener attaches the interaction listener to the rendered ad before it places the ad view in
 * the container. onDestroy() releases the ad's mediation manager when an ad was rendered.
 */
package com.torverio.pocket.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.torverio.pocket.R;
import com.torverio.pocket.utils.UIUtils;

/**
 * Hosts a splash ad in fl_content and calls finish() when the ad closes or fails to load or render.
 */
public class MediationSplashActivity extends Activity {


    /**
     * Set only when rendering succeeds, so onDestroy has nothing to release after a failed load.
     */
    private CSJSplashAd mCsjSplashAd;

    private TTAdNative.CSJSplashAdListener mCSJSplashAdListener;

    private CSJSplashAd.SplashAdListener mCSJSplashInteractionListener;
    private FrameLayout mSplashContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mediation_activity_splash);
        // Must be found before loading starts, because onSplashRenderSuccess adds the ad view to
        // it.
        mSplashContainer = findViewById(R.id.fl_content);

        loadAndShowSplashAd();
    }



    /**
     * Requests an image sized to the full screen width and height in pixels, as measured for this
     * activity.
     */
    private void loadAndShowSplashAd(){

        //创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_SPLASH_CODE_ID")
                .setImageAcceptedSize(UIUtils.getScreenWidthInPx(MediationSplashActivity.this), UIUtils.getScreenHeightInPx(MediationSplashActivity.this))
                .build();

        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(MediationSplashActivity.this);
        // Builds the listeners before the load, so the load listener passed below is not null.
        initListeners();
        // A load or render failure finishes at once, as a close does.
        ttAdNative.loadSplashAd(adSlot, mCSJSplashAdListener, 3500); //加载超时3500毫秒


    }
    private void initListeners() {
        mCSJSplashAdListener = new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess() {
                Log.d("AAA","splash close");
            }
            @Override
            public void onSplashLoadFail(CSJAdError error) {
                Log.d("AAA","splash close");
                finish();
            }
            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                mCsjSplashAd = ad;
                // The interaction listener is set before the view is added, so the show and close
                // events reach it.
                mCsjSplashAd.setSplashAdListener(mCSJSplashInteractionListener);
                View view = mCsjSplashAd.getSplashView();

                // The view is detached from any earlier parent and the container is cleared,
                // because a view can have only one parent and the container should hold only the
                // ad.
                UIUtils.removeFromParent(view);
                mSplashContainer.removeAllViews();
                mSplashContainer.addView(view);
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                Log.d("AAA","splash close");
                finish();
            }
        };

        mCSJSplashInteractionListener = new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd ad) {
                Log.d("AAA","splash close");
            }
            @Override
            public void onSplashAdClick(CSJSplashAd ad) {
                Log.d("AAA","splash close");
            }
            @Override
            public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                // Closing the ad ends the activity whatever the close type is.
                finish();
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //活动销毁时，销毁开屏广告对象
        if (mCsjSplashAd != null && mCsjSplashAd.getMediationManager() != null){
            mCsjSplashAd.getMediationManager().destroy();
        }
    }

}
