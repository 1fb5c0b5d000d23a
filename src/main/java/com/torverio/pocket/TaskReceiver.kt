/*
 * Handles the player's TASK_ACTION broadcasts and forwards them to Flutter over the method
 * channel. recordTask303 passes the drama id along, and playerClose calls nativePlayerClose and
 * may show a non-full interstitial on the main activity in ad mode. One intent can match both
 * checks.
 */
package com.torverio.pocket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torverio.pocket.utils.ServerConfig
import io.flutter.plugin.common.MethodChannel
import java.util.Random

class TaskReceiver(val methodChannel: MethodChannel, val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if ("com.torverio.pocket.TASK_ACTION" == intent?.action) {
            if (intent?.getStringExtra("taskName") == "recordTask303") {
                val dramaId = intent?.getStringExtra("dramaId")
                methodChannel.invokeMethod("recordTask303", dramaId)
            }
            if (intent?.getStringExtra("ad_scene") == "playerClose") {
                methodChannel.invokeMethod("nativePlayerClose", null)
                // Show an interstitial ad about half of the time when ads are enabled
                if (ServerConfig.isAdMode() && Random(System.currentTimeMillis()).nextInt(2) == 0) {
                    activity.showInterstitialAd(isFull = false)
                }
            }
        }
    }
}
