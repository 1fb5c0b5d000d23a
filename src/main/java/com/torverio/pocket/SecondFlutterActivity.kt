/*
 * Shows the Flutter "main" entry at the "/recharge" route through an EngineBindings helper that is
 * created lazily. onCreate attaches it after the base setup, and onDestroy detaches it after the
 * base teardown. provideFlutterEngine hands the base class that helper's engine.
 */
package com.torverio.pocket

import android.content.Context
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class SecondFlutterActivity : FlutterActivity(), EngineBindingsDelegate {

    private val engineBindings: EngineBindings by lazy {
        EngineBindings(this, this, "main", "/recharge")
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
