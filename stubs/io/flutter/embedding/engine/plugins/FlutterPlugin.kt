// Stand-in for Flutter's plugin interface (io.flutter.embedding.engine.plugins).
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    /**
     * Unlike Flutter's own binding, this one carries only the application context and messenger,
     * with no engine, texture registry or assets.
     */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)

    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}
