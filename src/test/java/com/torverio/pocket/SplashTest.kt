/*
 * Tests of the splash ad path. In AD mode, starting MainActivity starts MediationSplashActivity
 * over it, and the splash puts the ad in fl_content and finishes when the ad closes. A splash
 * whose ad fails to load also finishes, and in COIN mode no splash starts.
 */
package com.torverio.pocket

import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.torverio.pocket.ad.MediationSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplashTest : AppTest() {
    @Test
    fun inAdModeTheSplashOpensOverMainShowsTheAdAndFinishesWhenItCloses() {
        // AD mode is set before MainActivity starts, because the lifecycle tracker checks the mode
        // on the app's first activity start.
        adMode()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MediationSplashActivity::class.java.name, intent.component!!.className)

        val splash = Robolectric.buildActivity(MediationSplashActivity::class.java, intent).setup().get()
        idleUntil { true }
        val content = splash.findViewById<FrameLayout>(R.id.fl_content)
        assertEquals(1, content.childCount)
        // Clicking the one child added to fl_content closes the ad, and the splash must then be
        // finishing.
        content.getChildAt(0).performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aSplashThatFailsToLoadFinishes() {
        // With splashFill off the splash load fails. finally turns it back on, so later tests get
        // ads again.
        TTAdSdk.splashFill = false
        try {
            val splash = Robolectric.buildActivity(MediationSplashActivity::class.java).setup().get()
            idleUntil { true }
            assertTrue(splash.isFinishing)
        } finally {
            TTAdSdk.splashFill = true
        }
    }

    @Test
    fun inCoinModeNoSplashOpens() {
        // In the default COIN mode, starting MainActivity starts nothing.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
