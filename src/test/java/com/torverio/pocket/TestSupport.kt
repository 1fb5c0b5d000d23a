/*
 * Lets Robolectric tests act as the Dart side of the app's method channels and wait for work that
 * finishes later. FlutterEngine.dart sends one call, records the answer in a Reply and drains the
 * main looper once, while idleUntil keeps draining until a condition holds. AppTest starts the
 * backend server once per class and sets both the API and config properties to its address. It
 * waits before each test for ServerConfigKey in the ServerConfig preferences, and resets server
 * and app to COIN after each test.
 */
package com.torverio.pocket

import android.content.Context
import android.os.Looper
import backend.BackendServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import com.torverio.pocket.utils.ServerConfig
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the Dart side got back from a call. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        // Errors and notImplemented also end up as strings in value, so a test checks a single
        // field: error("E1", …) leaves "error E1".
        value = "error $errorCode"
    }

    override fun notImplemented() {
        answered = true
        value = "notImplemented"
    }
}

/** The Dart side calls [method] on [channel] of this engine. */
fun FlutterEngine.dart(channel: String, method: String, arguments: Any? = null) = Reply().also {
    // check throws IllegalStateException when no handler is registered on the channel; the single
    // idle pass runs only work already posted to the main looper.
    check(dartExecutor.binaryMessenger.callFromDart(channel, method, arguments, it)) { "nothing listens on $channel" }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until [done] holds, waiting for replies from other threads. */
fun idleUntil(done: () -> Boolean) {
    // The deadline is five seconds, polled every 10 ms; on timeout, fail throws AssertionError.
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * Runs with App pointed at the backend stand-in, once App's own config fetch has answered (COIN).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Before
    fun configAnswered() = idleUntil { prefs("ServerConfig").contains("ServerConfigKey") }

    /** The config server and the app in AD mode. */
    fun adMode() {
        BackendServer.appModel = 1
        ServerConfig.mode = "AD"
    }

    @After
    fun coinMode() {
        // appModel and mode outlive a single test, so the AD mode set by adMode must not reach the
        // next test.
        BackendServer.appModel = 0
        ServerConfig.mode = "COIN"
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointAtBackend() {
            // start hands back the same address on every call, so each test class reuses the one
            // server for both the API and the config property.
            val url = BackendServer.start()
            System.setProperty("pocket.api", url)
            System.setProperty("pocket.config", url)
        }
    }
}
