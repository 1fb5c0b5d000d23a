package com.torverio.pocket

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    @Test
    fun launchesOnAnEngineFromAppsGroupAndAnswersDart() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine!!
        assertTrue(engine in FlutterEngine.running)
        assertEquals("main", engine.entrypoint.dartEntrypointFunctionName)
        assertEquals("notImplemented", engine.dart("video_channel", "nothing").value)
    }
}
