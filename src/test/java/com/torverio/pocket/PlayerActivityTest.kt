/*
 * Robolectric tests of the native drama player, opened the way the Dart side opens it. A main
 * activity receives updateToken and then openNativeActivity, and the intent it asks to start is
 * used to build PlayerActivity. Results are read from the player's views, from toasts and from the
 * MobclickAgent, AppLog and TTAdSdk records, which clearRecords empties before each test. The
 * drama widget in DPDramaDetailWidget.current is driven directly, by setting currentDramaIndex or
 * calling end, to reach locked episodes and completions. Billing state is set in BackendServer per
 * token, and each test instance has its own random token.
 */
package com.torverio.pocket

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.bytedance.applog.AppLog
import com.bytedance.sdk.dp.DPDramaDetailWidget
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PlayerActivityTest : AppTest() {
    /**
     * A fresh token per test instance. setBilling uses the same token as its key, so one test's
     * billing cannot affect another's.
     */
    private val token = UUID.randomUUID().toString()
    private lateinit var player: ActivityController<PlayerActivity>
    private val activity get() = player.get()
    /**
     * Throws until the player has built its widget; openAndPlay waits for that.
     */
    private val widget get() = DPDramaDetailWidget.current!!

    @Before
    fun clearRecords() {
        MobclickAgent.events.clear()
        AppLog.events.clear()
        TTAdSdk.shown.clear()
        // Cleared so that a widget left over from an earlier test cannot satisfy openAndPlay's
        // wait.
        DPDramaDetailWidget.current = null
    }

    /** Opens the player as the Dart side's openNativeActivity does, after updateToken. */
    private fun open(id: String = "101", csjId: String = "7001"): PlayerActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The token has to be stored first, because openNativeActivity starts nothing without one.
        main.flutterEngine!!.dart("video_channel", "updateToken", mapOf("token" to token, "userId" to "u1"))
        main.flutterEngine!!.dart("video_channel", "openNativeActivity", mapOf("csjId" to csjId, "id" to id))
        // The player is built from the very intent the main activity recorded, so it sees the real
        // extras.
        player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        return activity
    }

    /**
     * Ready once the widget exists and at least one openVideo event has been recorded, meaning an
     * episode has started.
     */
    private fun openAndPlay() = open().also { idleUntil { DPDramaDetailWidget.current != null && opened().isNotEmpty() } }

    /**
     * The playVideoId of each openVideo event, in order. In these tests the values read as the
     * drama id followed by two digits of episode number, so 10104 is episode 4 of drama 101.
     */
    private fun opened() = events("openVideo").map { it["playVideoId"] }

    private fun events(name: String) = MobclickAgent.events.filter { it.first == name }.map { it.second }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The resource id the button's drawable was created from, which tells the selected icon from
     * the plain one.
     */
    private fun icon(id: Int) = shadowOf(activity.findViewById<ImageButton>(id).drawable).createdFromResId

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun opensTheDramaWithItsDetailAndPlaysItsFirstEpisode() {
        openAndPlay()
        // The backend's detail for drama 101: 120 likes, not liked, not followed, six episodes,
        // with the first episode showing.
        assertEquals("120", text(R.id.like_text))
        assertEquals(R.mipmap.like, icon(R.id.like_button))
        assertEquals("追剧", text(R.id.favorite_text))
        assertEquals("《逆袭人生》 6 集全", text(R.id.drama_name))
        assertEquals("第1集", text(R.id.drama_index))
        // The widget must be the fragment placed in fragment_container.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) === widget)
        assertEquals(listOf("10101"), opened())
    }

    @Test
    fun openErrorsAreToldToTheUser() {
        // Three opening failures, each with its own toast: an id the backend rejects, a csjId with
        // no drama, and an address where nothing listens.
        open(id = "999")
        idleUntil { ShadowToast.getTextOfLatestToast() == "数据错误" }
        open(csjId = "1")
        idleUntil { ShadowToast.getTextOfLatestToast() == "短剧不存在" }
        val api = System.getProperty("pocket.api")
        // Port 1 on loopback refuses connections, so the request fails without any reply.
        System.setProperty("pocket.api", "http://127.0.0.1:1")
        try {
            open()
            idleUntil { ShadowToast.getTextOfLatestToast() == "加载失败" }
        } finally {
            System.setProperty("pocket.api", api)
        }
    }

    @Test
    fun likeAndUnlikeReachTheBackendAndChangeCountAndIcon() {
        openAndPlay()
        click(R.id.like_button)
        // Each click toggles the like. Liking raises 120 to 121 and shows like_sel; the second
        // click returns both to where they were.
        idleUntil { text(R.id.like_text) == "121" }
        assertEquals(R.mipmap.like_sel, icon(R.id.like_button))
        click(R.id.like_button)
        idleUntil { text(R.id.like_text) == "120" }
        assertEquals(R.mipmap.like, icon(R.id.like_button))
    }

    @Test
    fun followAndUnfollowReachTheBackendAndChangeTextAndIcon() {
        openAndPlay()
        click(R.id.favorite_button)
        idleUntil { text(R.id.favorite_text) == "已追" }
        assertEquals(R.mipmap.follow_sel, icon(R.id.favorite_button))
        click(R.id.favorite_button)
        idleUntil { text(R.id.favorite_text) == "追剧" }
        assertEquals(R.mipmap.follow, icon(R.id.favorite_button))
    }

    @Test
    fun theEpisodeSheetJumpsToThePickAndTheNextOpeningStartsThere() {
        openAndPlay()
        click(R.id.bottom_view)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // Lets the sheet's grid lay out, so that its view holders exist.
        idleUntil { true }
        assertEquals("《逆袭人生》* 6集", sheet.findViewById<TextView>(R.id.bottom_title)!!.text.toString())
        assertEquals("1 - 6", sheet.findViewById<TextView>(R.id.bottom_count)!!.text.toString())
        val grid = sheet.findViewById<RecyclerView>(R.id.recyclerView)!!
        assertEquals(5, (grid.layoutManager as GridLayoutManager).spanCount)
        val rows = (0 until 6).map { grid.findViewHolderForAdapterPosition(it) as DramaAdapter.ViewHolder }
        // Episodes 4 to 6 carry a lock drawable. These are the locked indexes the coin and AD mode
        // tests then play.
        assertEquals(listOf(false, false, false, true, true, true), rows.map { it.lock.drawable != null })
        // Only the current episode, the first, gets the highlighted background.
        assertEquals(R.drawable.item_layout_corner_current, shadowOf(rows[0].itemView.background).createdFromResId)
        assertEquals(R.drawable.item_layout_corner, shadowOf(rows[1].itemView.background).createdFromResId)

        rows[1].itemView.performClick()
        // Position 1 is episode 2. Picking it plays 10102 and closes the sheet.
        idleUntil { opened() == listOf("10101", "10102") }
        assertEquals("第2集", text(R.id.drama_index))
        assertFalse(sheet.isShowing)

        // A new player for the same drama starts at episode 2, so the episode last reached is
        // remembered beyond the previous activity.
        open()
        idleUntil { text(R.id.drama_index) == "第2集" }
        click(R.id.bottom_view)
        val again = ShadowDialog.getLatestDialog()
        again.findViewById<View>(R.id.close).performClick()
        assertFalse(again.isShowing)
    }

    @Test
    fun coinAndVipButtonsOpenTheRechargeAndVipScreens() {
        open()
        click(R.id.coinButton)
        assertEquals(SecondFlutterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(R.id.vipButton)
        assertEquals(VipFlutterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun coinModePaysALockedEpisodeFromTheBalanceOrFailsToBuy() {
        // With a balance of 10 and no VIP, the locked episode 4 is paid from the balance and
        // plays.
        BackendServer.setBilling(token, 10, false)
        openAndPlay()
        widget.currentDramaIndex = 4
        idleUntil { opened().last() == "10104" }

        // With no balance but VIP, episode 5 plays without a purchase.
        BackendServer.setBilling(token, 0, true)
        widget.currentDramaIndex = 5
        idleUntil { opened().last() == "10105" }

        val api = System.getProperty("pocket.api")
        System.setProperty("pocket.api", "http://127.0.0.1:1")
        try {
            // With the backend unreachable, buying episode 6 fails with a toast and no openVideo
            // follows.
            widget.currentDramaIndex = 6
            idleUntil { ShadowToast.getTextOfLatestToast() == "购买失败" }
        } finally {
            System.setProperty("pocket.api", api)
        }
        // Only the episodes that played appear; episode 6 is missing.
        assertEquals(listOf("10101", "10104", "10105"), opened())
    }

    @Test
    fun coinModeWithoutCoinsShowsTheUnlockLayerAndVipScreenThenPlaysOnceVip() {
        openAndPlay()
        widget.currentDramaIndex = 4
        // With no billing set for this token, the coin-mode lock layer appears and the VIP screen
        // is started.
        idleUntil { visible(R.id.needLock) }
        assertEquals(VipFlutterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        BackendServer.setBilling(token, 0, true)
        // Pausing and resuming makes the player check billing again, now with VIP, and the held
        // episode plays and the layer hides.
        player.pause().resume()
        idleUntil { opened().last() == "10104" }
        assertFalse(visible(R.id.needLock))
    }

    @Test
    fun adModeUnlocksALockedEpisodeWithARewardedAd() {
        adMode()
        openAndPlay()
        widget.currentDramaIndex = 4
        // AD mode shows a separate lock layer. Its watch button plays a rewarded ad, and the ad
        // unlocks the episode.
        idleUntil { visible(R.id.adNeedLock) }
        click(R.id.watchADVideo)
        idleUntil { opened().last() == "10104" }
        assertFalse(visible(R.id.adNeedLock))
        assertTrue("reward YOUR_REWARD_CODE_ID" in TTAdSdk.shown)
    }

    @Test
    fun playsCompletionsAndPageChangesAreTracked() {
        openAndPlay()
        // end completes the current episode. The player moves to episode 2 and records one
        // openPlay, a finishVideo for episode 1 and one AppLog video_finish event.
        widget.end()
        idleUntil { opened() == listOf("10101", "10102") }
        assertEquals(listOf("101"), events("openPlay").map { it["playId"] })
        assertEquals(listOf("10101"), events("finishVideo").map { it["playVideoId"] })
        assertEquals("video_finish", AppLog.events.single().second!!.getString("name"))
        assertEquals("第2集", text(R.id.drama_index))
        // No interstitial in COIN mode.
        assertTrue(TTAdSdk.shown.isEmpty())
    }

    @Test
    fun adModeShowsAnInterstitialEveryFourthCompletionOrPageChange() {
        adMode()
        openAndPlay()
        // The first end shows nothing and the second shows the full interstitial. That fits a
        // count of four if each end is both a completion and a page change.
        widget.end()
        idleUntil { true }
        assertTrue(TTAdSdk.shown.isEmpty())
        widget.end()
        idleUntil { TTAdSdk.shown == listOf("interstitial YOUR_FULL_INTERSTITIAL_CODE_ID") }
    }

    @Test
    fun threeMinutesAfterOpeningTask303IsBroadcast() {
        openAndPlay()
        // The task waits 180 s on the executor's own clock: take it from the queue and run it now.
        val executor = PlayerActivity::class.java.getDeclaredField("executor303").apply { isAccessible = true }.get(activity)
        val pool = executor.javaClass.getDeclaredField("e").apply { isAccessible = true }.get(executor) as ScheduledThreadPoolExecutor
        val task = pool.queue.single() as ScheduledFuture<*>
        // A 180 s delay read a moment after scheduling truncates to 179 or less. The range allows
        // for time spent opening the player.
        assertTrue(task.getDelay(TimeUnit.SECONDS) in 170..179)
        // Removed before it is run by hand, so the pool cannot run it a second time.
        pool.remove(task as Runnable)
        task.run()
        // Run on the test thread, the task must already have sent one broadcast with taskName
        // recordTask303 and the drama id.
        val sent = shadowOf(app).broadcastIntents.single { it.hasExtra("taskName") }
        assertEquals("com.torverio.pocket.TASK_ACTION", sent.action)
        assertEquals(listOf("recordTask303", "101"), listOf(sent.getStringExtra("taskName"), sent.getStringExtra("dramaId")))
    }

    @Test
    fun closingBroadcastsPlayerCloseAndReportsWholeMinutesWatched() {
        openAndPlay()
        val field = PlayerActivity::class.java.getDeclaredField("entryTimestamp").apply { isAccessible = true }
        // The timestamp is moved back 150, which the asserted duration shows to be seconds: 150 s
        // is 2 whole minutes, and the 30 s left over are dropped.
        field.set(activity, field.get(activity) as Long - 150)
        // The whole close sequence is run, so the check does not depend on which step sends the
        // broadcast or the watchTime event.
        player.pause().stop().destroy()
        assertEquals("playerClose", shadowOf(app).broadcastIntents.single { it.hasExtra("ad_scene") }.getStringExtra("ad_scene"))
        assertEquals(2L, events("watchTime").single()["duration"])
    }

    @Test
    fun allLogsTheIdsOfEveryDrama() {
        // Only the log output of all() is checked: one message under tag AAa listing csj ids 7001,
        // 7002 and 7003 as a JSON array.
        all()
        idleUntil { ShadowLog.getLogsForTag("AAa").isNotEmpty() }
        assertEquals("[7001,7002,7003]", ShadowLog.getLogsForTag("AAa").single().msg)
    }
}
