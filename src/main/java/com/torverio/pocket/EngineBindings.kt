/*
 * Creates and runs a Flutter engine from the app's shared FlutterEngineGroup at the given Dart
 * entrypoint and route, and opens a "multiple-flutters" method channel on it. attach installs a
 * handler in which "next" calls delegate.onNext, "incrementCount" only acknowledges, and other
 * methods are reported as not implemented. detach destroys the engine and removes the handler.
 */
package com.torverio.pocket

import android.app.Activity

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

class EngineBindings(
    activity: Activity,
    val delegate: EngineBindingsDelegate,
    entrypoint: String,
    initialRoute: String?
) {

    /**
     * Needs the application to be App. The engine starts running as soon as this object is
     * constructed.
     */
    val engine: FlutterEngine = (activity.applicationContext as App).engines.createAndRunEngine(
        activity,
        DartExecutor.DartEntrypoint(
            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
            entrypoint
        ),
        initialRoute
    )
    val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "multiple-flutters")
    fun attach() {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "incrementCount" -> result.success(null)
                "next" -> {
                    delegate.onNext()
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
    }

    fun detach() {
        engine.destroy()
        channel.setMethodCallHandler(null)
    }
}
