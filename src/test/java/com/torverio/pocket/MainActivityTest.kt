package com.torverio.pocket

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchesOnAnEngineFromAppsGroupAndAnswersDart() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine!!
        assertTrue(engine in FlutterEngine.running)
        assertEquals("main", engine.entrypoint.dartEntrypointFunctionName)
        assertEquals("notImplemented", engine.dart("video_channel", "nothing").value)
    }
}
