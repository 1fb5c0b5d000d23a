// Stand-in for Flutter's engine (io.flutter.embedding.engine): no Dart VM runs; an engine holds its
// entrypoint, route, channels and plugins in memory, and the Dart side (tests, the start) reaches it
// through its BinaryMessenger.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterEngine(context: Context, val entrypoint: DartExecutor.DartEntrypoint, val initialRoute: String?) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry()
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)
    var isDestroyed = false
        private set

    inner class PluginRegistry {
        val attached = mutableListOf<FlutterPlugin>()

        /**
         * Adding a plugin twice attaches it twice in this stub; Flutter skips a plugin class that
         * is already registered.
         */
        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }
    }

    init {
        running += this
    }

    fun destroy() {
        plugins.attached.forEach { it.onDetachedFromEngine(binding) }
        plugins.attached.clear()
        isDestroyed = true
        running -= this
    }

    companion object {
        /** The engines made and not yet destroyed, oldest first. */
        @JvmField
        val running = mutableListOf<FlutterEngine>()
    }
}

class FlutterEngineGroup(context: Context) {
    fun createAndRunEngine(context: Context, entrypoint: DartExecutor.DartEntrypoint, initialRoute: String?) =
        FlutterEngine(context, entrypoint, initialRoute)
}
