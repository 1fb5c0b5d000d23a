package com.torverio.pocket

import android.app.Application

import com.umeng.commonsdk.UMConfigure
import com.torverio.pocket.utils.ServerConfig

import io.flutter.embedding.engine.FlutterEngineGroup

/**
 * Creates the engine group first, because EngineBindings casts applicationContext to App and reads
 * engines from it.
 */
class App : Application() {
    lateinit var engines: FlutterEngineGroup
    var androidId = ""
    var oaid = ""
    var imei = ""
    var userId = ""
    override fun onCreate() {
        super.onCreate()
        engines = FlutterEngineGroup(this)
        UMConfigure.preInit(this,"YOUR_UMENG_APP_KEY","official");
        UMConfigure.setLogEnabled(true);
        registerActivityLifecycleCallbacks(AppLifecycleTracker())
        ServerConfig.init(this)
    }
}
