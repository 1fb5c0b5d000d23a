/*
 * Flutter plugin that turns one Dart call, onEvent on the "umeng" channel, into a UMeng custom
 * event with an id and a parameter map. Any other method name is answered as not implemented. The
 * application context is captured on attach and used for every event.
 */
package com.torverio.pocket.plugin

import android.content.Context
import com.umeng.analytics.MobclickAgent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * The Dart side reports UMeng events on the "umeng" channel: onEvent {eventId, params}.
 */
class UMengPlugin : FlutterPlugin {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "umeng")
        channel.setMethodCallHandler { call, result ->
            if (call.method == "onEvent") {
                // A missing eventId ends the call with an error whose code is "eventId", and
                // nothing is recorded.
                val eventId = call.argument<String>("eventId") ?: return@setMethodCallHandler result.error("eventId", null, null)
                // When params are absent, an empty map is used, so the event is still sent with
                // only its id.
                MobclickAgent.onEventObject(context, eventId, call.argument<Map<String, Any?>>("params") ?: emptyMap())
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared. A later attach builds a new channel.
        channel.setMethodCallHandler(null)
    }
}
