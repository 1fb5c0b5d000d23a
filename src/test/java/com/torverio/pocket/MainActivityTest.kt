/*
 * Robolectric tests of the main Flutter screen. Its method channels are driven as Dart would drive
 * them, through engine.dart, and results are read from the started intents, the preferences and
 * the recording lists TTAdSdk.shown, AppLog.events and MobclickAgent.events. The activity and its
 * engine are built lazily on first use, so each test gets a fresh one. Broadcasts to the task
 * receiver go through broadcast, which waits until the receiver has handled them.
 */
package com.torverio.pocket

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import com.bytedance.applog.AppLog
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.torverio.pocket.plugin.UMengPlugin
import com.torverio.pocket.utils.EventLog
import com.umeng.analytics.MobclickAgent
import io.flutter.embedding.engine.FlutterEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Random

class MainActivityTest : AppTest() {
    /**
     * Built on first use, so a test can change device settings first, as the ANDROID_ID test does.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val engine by lazy { activity.flutterEngine!! }

    private fun broadcast(vararg extras: Pair<String, String>) {
        val intent = Intent("com.torverio.pocket.TASK_ACTION").setPackage(app.packageName)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        // The always-true condition only lets the queued broadcast be delivered before the caller
        // checks its results.
        idleUntil { true }
    }

    @Test
    fun startsOnTheMainEngineWithItsChannelsPluginAndTransparentBars() {
        assertTrue(engine in FlutterEngine.running)
        assertEquals("main", engine.entrypoint.dartEntrypointFunctionName)
        // The handler map is keyed by channel name, so this equality also rules out any extra
        // channel on the main engine.
        assertEquals(setOf("multiple-flutters", "video_channel", "umeng"), engine.dartExecutor.binaryMessenger.handlers.keys)
        assertTrue(engine.plugins.attached.single() is UMengPlugin)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
    }

    @Test
    fun openNativeActivityStartsThePlayerWithTheTokenFromUpdateToken() {
        engine.dart("video_channel", "openNativeActivity", mapOf("id" to "101"))
        // No token has been stored yet, and without one openNativeActivity starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        engine.dart("video_channel", "updateToken", mapOf("token" to "t-1", "userId" to "u-1"))
        assertEquals("t-1", app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("request_token", null))
        assertEquals("u-1", app.userId)
        assertEquals("u-1", EventLog.userId)

        // These arguments carry no token; the player intent gets "t-1" from the token that
        // updateToken stored in preferences.
        engine.dart("video_channel", "openNativeActivity", mapOf("csjId" to "7001", "id" to "101", "isVip" to "0"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(listOf("101", "7001", "t-1", "0"), listOf("id", "csjId", "token", "isVip").map { started.getStringExtra(it) })
    }

    @Test
    fun showFullAdAndShowHalfAdShowAnInterstitial() {
        TTAdSdk.shown.clear()
        engine.dart("video_channel", "showFullAd")
        engine.dart("video_channel", "showHalfAd")
        assertEquals(listOf("interstitial YOUR_FULL_INTERSTITIAL_CODE_ID", "interstitial YOUR_HALF_INTERSTITIAL_CODE_ID"), TTAdSdk.shown)
    }

    @Test
    fun getDeviceIdsAnswersAppsIdsAsJson() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // The app is created again so that it reads the ANDROID_ID set just above.
        app.onCreate()
        val ids = JSONObject(engine.dart("video_channel", "getDeviceIds").value as String)
        assertEquals("a1b2c3", ids.getString("androidId"))
        // The joined string is empty only if imei and oaid are both empty.
        assertEquals("", ids.getString("imei") + ids.getString("oaid"))
    }

    @Test
    fun purchaseSuccessSendsTheArgumentsWithNamePurchaseAsTwoEvents() {
        AppLog.events.clear()
        engine.dart("video_channel", "purchaseSuccess", mapOf("amount" to 6))
        // One purchaseSuccess call produces two AppLog events in this order. Each carries the Dart
        // arguments plus name "purchase".
        assertEquals(listOf("grown_attribution_event_key_behavior", "grown_attribution_event_purchase"), AppLog.events.map { it.first })
        AppLog.events.forEach { assertEquals("purchase", it.second!!.getString("name")); assertEquals(6, it.second!!.getInt("amount")) }
    }

    @Test
    fun otherMethodsAreNotImplementedOnEitherChannel() {
        assertEquals("notImplemented", engine.dart("video_channel", "nothing").value)
        assertEquals("notImplemented", engine.dart("multiple-flutters", "nothing").value)
    }

    @Test
    fun incrementCountSucceedsAndNextOpensTheSecondFlutterScreen() {
        // answered only checks that a reply came, whatever its value.
        assertTrue(engine.dart("multiple-flutters", "incrementCount").answered)
        assertTrue(engine.dart("multiple-flutters", "next").answered)
        assertEquals(SecondFlutterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun rechargeAndVipScreensRunTheirOwnEnginesAndEndThemOnClose() {
        val recharge = Robolectric.buildActivity(SecondFlutterActivity::class.java).setup()
        val vip = Robolectric.buildActivity(VipFlutterActivity::class.java).setup()
        val engines = listOf(recharge, vip).map { it.get().flutterEngine!! }
        // Each secondary screen runs its own engine, opened at its own route, and registers the
        // same multiple-flutters channel.
        assertEquals(listOf("/recharge", "/vip"), engines.map { it.initialRoute })
        assertTrue(engines.all { "multiple-flutters" in it.dartExecutor.binaryMessenger.handlers })
        recharge.destroy()
        vip.destroy()
        // The engines are not shared, so destroying the activities must also destroy both engines.
        assertTrue(engines.all { it.isDestroyed })
    }

    @Test
    fun umengPluginForwardsDartEventsToMobclickAgent() {
        MobclickAgent.events.clear()
        assertTrue(engine.dart("umeng", "onEvent", mapOf("eventId" to "tab", "params" to mapOf("name" to "vip"))).answered)
        assertEquals("tab" to mapOf("name" to "vip"), MobclickAgent.events.single())
        assertEquals("notImplemented", engine.dart("umeng", "other").value)
    }

    @Test
    fun taskReceiverTellsDartOfTask303AndOfThePlayerClosing() {
        val toDart = engine.dartExecutor.binaryMessenger.toDart
        TTAdSdk.shown.clear()
        broadcast("taskName" to "recordTask303", "dramaId" to "101")
        broadcast("ad_scene" to "playerClose")
        assertEquals(listOf(Triple("video_channel", "recordTask303", "101"), Triple("video_channel", "nativePlayerClose", null)), toDart)
        // In the default COIN mode, closing the player never shows an interstitial.
        assertTrue(TTAdSdk.shown.isEmpty())

        adMode()
        // The receiver tosses Random(System.currentTimeMillis()); broadcast where that toss is steady.
        var now = System.currentTimeMillis()
        // Compares the coin for two seeds 300 ms apart and sleeps until they agree. The broadcast
        // then follows quickly enough that the receiver's own seed is expected to fall in that
        // window and give the same coin.
        while (Random(now).nextInt(2) != Random(now + 300).nextInt(2)) {
            Thread.sleep(300)
            now = System.currentTimeMillis()
        }
        broadcast("ad_scene" to "playerClose")
        // Coin 0 means the half interstitial is shown; coin 1 means nothing is shown.
        assertEquals(if (Random(now).nextInt(2) == 0) listOf("interstitial YOUR_HALF_INTERSTITIAL_CODE_ID") else listOf(), TTAdSdk.shown)
    }
}
