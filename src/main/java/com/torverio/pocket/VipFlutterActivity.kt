/*
 * Shows the Flutter "main" entry at the "/vip" route through a lazily created EngineBindings
 * helper, attached in onCreate and detached in onDestroy. PlayerActivity opens it from the VIP
 * button and when the server requires VIP.
 */
package com.torverio.pocket

import android.content.Context
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class VipFlutterActivity : FlutterActivity(), EngineBindingsDelegate {

    private val engineBindings: EngineBindings by lazy {
        EngineBindings(this, this, "main", "/vip")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engineBindings.attach()
    }

    override fun onDestroy() {
        super.onDestroy()
        engineBindings.detach()
    }

    override fun provideFlutterEngine(context: Context): FlutterEngine? = engineBindings.engine

    override fun onNext() {
    }
}
