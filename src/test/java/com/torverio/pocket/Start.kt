/*
 * Interactive harness that runs the app under Robolectric and lets a person act as both the Dart
 * side and the user by typing commands. main picks coin or AD mode from the arguments and runs
 * Start through JUnit. Start's @BeforeClass starts the local backend and points pocket.api and
 * pocket.config at it before the app starts. run reads standard input line by line, executes each
 * command against the top activity or a running engine, and then calls settle. settle keeps its
 * own activity stack in step with what the app starts and finishes, and prints new toasts, events,
 * ads and calls to Dart, using printed and messengers to remember what was already shown.
 */
package com.torverio.pocket

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.bytedance.applog.AppLog
import com.bytedance.sdk.dp.DPDramaDetailWidget
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.umeng.analytics.MobclickAgent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: runs the app here under Robolectric against the backend stand-in, and plays the Dart
 * side and the user from commands on standard input (see the README).
 */
fun main(args: Array<String>) {
    // Only the exact text "--mode ad" in the joined arguments selects AD mode. The property must
    // be set before runClasses, because @BeforeClass reads it.
    System.setProperty("pocket.start.mode", if (args.joinToString(" ").contains("--mode ad")) "ad" else "coin")
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Controllers of the live activities, bottom first. last() is the top activity that commands
     * act on.
     */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    /**
     * Each engine's messenger with the number of its toDart calls already printed. Insertion order
     * keeps the output in engine start order.
     */
    private val messengers = LinkedHashMap<BinaryMessenger, Int>()
    /**
     * Counts already printed, by slot: 0 toasts, 1 UMeng events, 2 AppLog events, 3 shown ads.
     */
    private val printed = IntArray(4)

    @Test
    fun run() {
        // Waits until the first config fetch is cached, so MainActivity starts in the server's
        // mode.
        idleUntil { app.getSharedPreferences("ServerConfig", 0).contains("ServerConfigKey") }
        launch(Robolectric.buildActivity(MainActivity::class.java))
        settle()
        generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            println("> $line")
            try {
                // Split into at most four words, so the fourth, the JSON arguments of a dart
                // command, may itself contain spaces, as in: dart video_channel updateToken
                // {"token": "t", "userId": "u"}.
                command(line.split(" ", limit = 4))
            } catch (e: Exception) {
                // A failing command is reported, and reading goes on with the next line.
                println("  failed: $e")
            }
            settle()
        }
    }

    private fun command(words: List<String>) {
        val top = stack.last().get()
        when (words[0]) {
            "dart" -> {
                // The JSON arguments are turned into plain maps, lists and values, with JSON null
                // becoming null, as a Dart call delivers them.
                val arguments = words.getOrNull(3)?.let { plain(JSONTokener(it).nextValue()) }
                // The last engine in FlutterEngine.running with a handler on the channel gets the
                // call. When several engines listen, that is the most recently listed one.
                val engine = FlutterEngine.running.lastOrNull { words[1] in it.dartExecutor.binaryMessenger.handlers }
                    ?: return println("  nothing listens on ${words[1]}")
                val reply = Reply()
                engine.dartExecutor.binaryMessenger.callFromDart(words[1], words[2], arguments, reply)
                idleUntil { true }
                println("  reply: " + if (reply.answered) reply.value else "none")
            }
            "tap" -> {
                val id = app.resources.getIdentifier(words[1], "id", app.packageName)
                val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
                // An open dialog is searched first, so taps reach the episode sheet while it
                // shows. If the id is found in neither, !! throws and the command fails.
                val view = (dialog?.findViewById(id) ?: top.findViewById<View>(id))!!
                // A container without a listener passes the tap to what covers it, as a finger would.
                (if (!view.hasOnClickListeners() && view is ViewGroup && view.childCount > 0) view.getChildAt(0) else view).performClick()
            }
            "pick" -> {
                val grid = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
                // Episodes are typed from 1, while adapter positions start at 0, so "pick 2" taps
                // position 1.
                grid.findViewHolderForAdapterPosition(words[1].toInt() - 1)!!.itemView.performClick()
            }
            "end" -> DPDramaDetailWidget.current!!.end()
            "wait" -> repeat(words[1].toInt() * 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            "back" -> top.finish()
            else -> println("  commands: dart, tap, pick, end, wait, back")
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /** Starts an activity over the top one, in Android's order. */
    private fun launch(controller: ActivityController<out Activity>) {
        // The lower activity pauses before the new one is set up and stops after it, the order
        // Android uses.
        val below = stack.lastOrNull()
        below?.pause()
        stack += controller.setup()
        below?.stop()
        println("  started ${controller.get().javaClass.simpleName}")
    }

    /** Runs the app until it is idle: starts what it asked to start, closes what finished, prints what happened. */
    private fun settle() {
        // settle returns only after eight passes in a row with nothing new, about 400 ms of quiet,
        // because background requests can post work later.
        var quiet = 0
        while (quiet < 8) {
            shadowOf(Looper.getMainLooper()).idle()
            val before = stack.size
            // An activity the app asked to start is built from the recorded intent and pushed as
            // the new top.
            shadowOf(app).nextStartedActivity?.let { intent ->
                launch(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent))
            }
            // The finishing activity is taken off the stack. If it was the top, the one below is
            // restarted and resumed before the finished one stops and is destroyed, again in
            // Android's order.
            stack.lastOrNull { it.get().isFinishing }?.let { finished ->
                val top = finished === stack.last()
                finished.pause()
                stack -= finished
                if (top) stack.lastOrNull()?.restart()?.resume()
                finished.stop().destroy()
                println("  finished ${finished.get().javaClass.simpleName}")
            }
            // Any printed line, or a change in stack size, starts the quiet count again from zero.
            quiet = if (report() == 0 && stack.size == before) quiet + 1 else 0
            Thread.sleep(50)
        }
    }

    private var lines = 0

    /**
     * Prints the entries of one record list beyond the count already printed for that slot, stores
     * the new size, and adds the printed lines to lines for report.
     */
    private fun <T> news(slot: Int, all: List<T>, show: (T) -> String) {
        all.drop(printed[slot]).forEach { println("  " + show(it)); lines++ }
        printed[slot] = all.size
    }

    /** Prints what happened since the last report; answers how many lines that took. */
    private fun report(): Int {
        lines = 0
        // Only the latest toast text can be read, so several toasts within one pass print as a
        // single line.
        if (ShadowToast.shownToastCount() > printed[0]) {
            printed[0] = ShadowToast.shownToastCount()
            println("  toast: " + ShadowToast.getTextOfLatestToast())
            lines++
        }
        news(1, MobclickAgent.events) { "umeng: ${it.first} ${it.second}" }
        news(2, AppLog.events) { "applog: ${it.first} ${it.second}" }
        news(3, TTAdSdk.shown) { "ad shown: $it" }
        // Engines new since the last report are added with nothing printed yet. Entries stay after
        // an engine ends, so its remaining calls still print.
        FlutterEngine.running.forEach { messengers.putIfAbsent(it.dartExecutor.binaryMessenger, 0) }
        messengers.entries.forEach { entry ->
            val calls = entry.key.toDart
            calls.drop(entry.value).forEach { println("  to dart: ${it.first} ${it.second} ${it.third}"); lines++ }
            entry.setValue(calls.size)
        }
        return lines
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Set before the backend starts, so its first config answer already carries AD mode.
            if (System.getProperty("pocket.start.mode") == "ad") BackendServer.appModel = 1
            val url = BackendServer.start()
            // API and config requests both go to the same local server.
            System.setProperty("pocket.api", url)
            System.setProperty("pocket.config", url)
            println("backend stand-in at $url")
        }
    }
}
