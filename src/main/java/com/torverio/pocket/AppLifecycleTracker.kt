/*
 * Counts started activities so that a start which finds the count at zero marks the app coming to
 * the foreground, either at launch or on return from the background. On that start, in AD mode,
 * the splash ad activity is opened over the activity being started.
 */
package com.torverio.pocket

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.torverio.pocket.ad.MediationSplashActivity
import com.torverio.pocket.utils.ServerConfig

/**
 * Counts started activities; when the app comes to the foreground in AD mode, opens the splash ad
 * over the first one.
 */
class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        // The post-increment compares the old count, so only the first start passes. The splash
        // type check keeps the splash's own start from opening another splash.
        if (started++ == 0 && ServerConfig.isAdMode() && activity !is MediationSplashActivity) {
            activity.startActivity(Intent(activity, MediationSplashActivity::class.java))
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Every stop is paired with a start, so the count is back to zero only when no activity is
        // started.
        started--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
