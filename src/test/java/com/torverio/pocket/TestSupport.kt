package com.torverio.pocket

import android.os.Looper
import backend.BackendServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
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
        value = "error $errorCode"
    }

    override fun notImplemented() {
        answered = true
        value = "notImplemented"
    }
}

/** The Dart side calls [method] on [channel] of this engine. */
fun FlutterEngine.dart(channel: String, method: String, arguments: Any? = null) = Reply().also {
    check(dartExecutor.binaryMessenger.callFromDart(channel, method, arguments, it)) { "nothing listens on $channel" }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until [done] holds, waiting for replies from other threads. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/** Points the app at the backend stand-in; set before the application is created. */
object Backend {
    init {
        val url = BackendServer.start()
        System.setProperty("pocket.api", url)
        System.setProperty("pocket.config", url)
    }

    fun url() = System.getProperty("pocket.api")!!
}
