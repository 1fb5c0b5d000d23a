// Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that is not rebuilt:
// ads load at once and show as plain full-screen views that report their events; what was shown is
// kept in TTAdSdk.shown; a test may set TTAdSdk.splashFill false to have splash loads fail.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object TTAdSdk {
    private var appId: String? = null

    /** What was shown, as "kind codeId". */
    @JvmField
    val shown = mutableListOf<String>()

    /** False: splash loads end in no fill, as when there is no network. Only tests set it. */
    @JvmField
    var splashFill = true

    @JvmStatic
    fun init(context: Context, appId: String) {
        this.appId = appId
    }

    @JvmStatic
    fun getAdManager(): TTAdManager = checkNotNull(appId?.let { TTAdManager }) { "TTAdSdk is not initialized" }
}

object TTAdManager {
    fun createAdNative(context: Context) = TTAdNative(context)
}

class AdSlot private constructor(val codeId: String?) {
    class Builder {
        private var codeId: String? = null

        fun setCodeId(codeId: String) = apply { this.codeId = codeId }

        /**
         * Orientation and image size are ignored in this stub; the SDK uses them to choose and
         * size the ad.
         */
        fun setOrientation(orientation: Int) = this

        fun setImageAcceptedSize(width: Int, height: Int) = this

        fun build() = AdSlot(codeId)
    }
}

class CSJAdError

fun interface MediationManager {
    fun destroy()
}

/** An ad that shows as one plain view; a click on it closes it. */
open class PlainAd internal constructor(private val kind: String, private val codeId: String?) {
    private var view: View? = null

    fun getMediationManager() = MediationManager { remove() }

    internal fun makeView(context: Context, onClose: () -> Unit): View {
        TTAdSdk.shown += "$kind $codeId"
        return TextView(context).apply {
            text = "广告 $kind"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F))
            setOnClickListener { remove(); onClose() }
            view = this
        }
    }

    internal fun showOver(activity: Activity, onClose: () -> Unit) =
        activity.addContentView(makeView(activity, onClose), ViewGroup.LayoutParams(-1, -1))

    internal fun remove() {
        (view?.parent as? ViewGroup)?.removeView(view)
        view = null
    }
}

private fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

class TTAdNative(private val context: Context) {
    interface RewardVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd)
        fun onRewardVideoCached()
        fun onRewardVideoCached(ad: TTRewardVideoAd)
    }

    interface FullScreenVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd)
    }

    interface CSJSplashAdListener {
        fun onSplashLoadSuccess()
        fun onSplashLoadFail(error: CSJAdError)
        fun onSplashRenderSuccess(ad: CSJSplashAd)
        fun onSplashRenderFail(ad: CSJSplashAd, error: CSJAdError)
    }

    fun loadRewardVideoAd(slot: AdSlot, listener: RewardVideoAdListener) {
        // Reward and full-screen loads never reach onError in this stub; the SDK reports failed
        // loads there.
        post {
            val ad = TTRewardVideoAd(slot.codeId)
            listener.onRewardVideoAdLoad(ad)
            listener.onRewardVideoCached()
            listener.onRewardVideoCached(ad)
        }
    }

    fun loadFullScreenVideoAd(slot: AdSlot, listener: FullScreenVideoAdListener) {
        post { listener.onFullScreenVideoAdLoad(TTFullScreenVideoAd(slot.codeId)) }
    }

    fun loadSplashAd(slot: AdSlot, listener: CSJSplashAdListener, timeout: Int) {
        post {
            // The timeout is ignored in this stub; the SDK fails a splash load that outlasts it.
            if (!TTAdSdk.splashFill) return@post listener.onSplashLoadFail(CSJAdError())
            listener.onSplashLoadSuccess()
            listener.onSplashRenderSuccess(CSJSplashAd(context, slot.codeId))
        }
    }
}

class TTRewardVideoAd internal constructor(codeId: String?) : PlainAd("reward", codeId) {
    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onVideoError()
        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?)
        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?)
        fun onSkippedVideo()
    }

    private var listener: RewardAdInteractionListener? = null

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener) {
        this.listener = listener
    }

    /** Shows the video, which at once plays to its end, grants the reward and closes. */
    fun showRewardVideoAd(activity: Activity) {
        showOver(activity) {}
        listener?.onAdShow()
        post {
            listener?.onVideoComplete()
            listener?.onRewardArrived(true, 0, Bundle())
            remove()
            listener?.onAdClose()
        }
    }
}

class TTFullScreenVideoAd internal constructor(codeId: String?) : PlainAd("interstitial", codeId) {
    interface FullScreenVideoAdInteractionListener {
        fun onAdShow()
        fun onAdClose()
    }

    private var listener: FullScreenVideoAdInteractionListener? = null

    fun setFullScreenVideoAdInteractionListener(listener: FullScreenVideoAdInteractionListener) {
        this.listener = listener
    }

    fun showFullScreenVideoAd(activity: Activity) {
        showOver(activity) { listener?.onAdClose() }
        listener?.onAdShow()
    }
}

class CSJSplashAd internal constructor(context: Context, codeId: String?) : PlainAd("splash", codeId) {
    interface SplashAdListener {
        fun onSplashAdShow(ad: CSJSplashAd)
        fun onSplashAdClick(ad: CSJSplashAd)
        fun onSplashAdClose(ad: CSJSplashAd, closeType: Int)
    }

    private var listener: SplashAdListener? = null
    private val splashView = makeView(context) { listener?.onSplashAdClose(this, 1) }

    fun setSplashAdListener(listener: SplashAdListener) {
        this.listener = listener
    }

    fun getSplashView() = splashView
}
