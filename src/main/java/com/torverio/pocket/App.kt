/*
 * Builds one FlutterEngineGroup at process start, reads the Android ID, starts the ad, content and
 * analytics SDKs, registers an activity lifecycle tracker and initializes ServerConfig. Activities
 * reach the engine group and the device and user fields by casting their application to App.
 */
package com.torverio.pocket

import android.app.Application
import android.provider.Settings

import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.openadsdk.TTAdSdk

import com.umeng.commonsdk.UMConfigure
import com.torverio.pocket.utils.ServerConfig

import io.flutter.embedding.engine.FlutterEngineGroup

class App : Application() {
    lateinit var engines: FlutterEngineGroup
    var androidId = ""
    var oaid = ""
    var imei = ""
    var userId = ""
    override fun onCreate() {
        super.onCreate()
        engines = FlutterEngineGroup(this)
        // Falls back to an empty string when the setting returns null, so androidId is never null.
        androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        TTAdSdk.init(this, "YOUR_CSJ_APP_ID")
        DPSdk.start(this, "YOUR_DP_APP_ID")
        UMConfigure.preInit(this,"YOUR_UMENG_APP_KEY","official");
        UMConfigure.setLogEnabled(true);
        registerActivityLifecycleCallbacks(AppLifecycleTracker())
        ServerConfig.init(this)
    }
}
