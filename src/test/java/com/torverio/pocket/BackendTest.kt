/*
 * Tests of app start, of the server-given app mode and of the JSON request helpers, run against
 * the local backend that AppTest provides. Mode and addresses are steered through
 * BackendServer.appModel and the pocket.config and pocket.api system properties. withSetting
 * changes those properties for a single block only. Each check waits for the asynchronous work
 * with idleUntil before asserting.
 */
package com.torverio.pocket

import android.os.Looper
import backend.BackendServer
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.sun.net.httpserver.HttpServer
import com.torverio.pocket.utils.ServerConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress

class BackendTest : AppTest() {
    /**
     * Reads the mode that the last config fetch stored as JSON in the ServerConfig preferences.
     * The !! fails the test if nothing was cached yet.
     */
    private fun cachedAppModel() = JSONObject(prefs("ServerConfig").getString("ServerConfigKey", null)!!).getInt("appModel")

    /**
     * Sets a system property for the duration of block and restores the earlier value in finally,
     * so a throwing block leaves no change behind.
     */
    private fun <T> withSetting(name: String, value: String, block: () -> T): T {
        val old = System.getProperty(name)
        System.setProperty(name, value)
        try {
            return block()
        } finally {
            System.setProperty(name, old)
        }
    }

    @Test
    fun appStartMakesTheEngineGroupStartsTheSdksAndCachesTheConfig() {
        assertNotNull(app.engines)
        assertTrue(DPSdk.isStartSuccess())
        assertNotNull(TTAdSdk.getAdManager())
        assertEquals(0, cachedAppModel())
    }

    @Test
    fun serverConfigTakesTheServersModeAndAppliesTheCachedOneAtOnce() {
        BackendServer.appModel = 1
        ServerConfig.init(app)
        idleUntil { ServerConfig.isAdMode() && cachedAppModel() == 1 }

        // The mode is forced to COIN and the config address is pointed at port 1, where nothing
        // answers. The fetch cannot succeed, so only the cached appModel 1 from the step above can
        // turn AD mode back on, and it must do so before init returns.
        ServerConfig.mode = "COIN"
        withSetting("pocket.config", "http://127.0.0.1:1") { ServerConfig.init(app) }
        assertTrue(ServerConfig.isAdMode())

        BackendServer.appModel = 0
        ServerConfig.init(app)
        idleUntil { !ServerConfig.isAdMode() && cachedAppModel() == 0 }
    }

    @Test
    fun requestsReachSuccessWithTheJsonObjectOnTheUiThread() {
        var vip: JSONObject? = null
        var recorded: JSONObject? = null
        NetworkUtil.requestGet("/vip/get/centerInfo", {
            // The success callback itself asserts that it runs on the main looper.
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            vip = it
        }, {})
        NetworkUtil.requestPost("/weChat/playInfo/recordPlay", mapOf("playId" to 101, "playVideoId" to 10102), { recorded = it }, {})
        idleUntil { vip != null && recorded != null }
        assertFalse(vip!!.getJSONObject("data").getBoolean("isVip"))
        assertEquals(0, recorded!!.getInt("code"))
    }

    @Test
    fun requestsFailOnNon2xxOnABodyThatIsNotAnObjectAndOnARefusedConnection() {
        var failures = 0
        NetworkUtil.requestGet("/no/such/path", { }, { failures++ })
        idleUntil { failures == 1 }

        // A server on a free port that answers 200 with the two-byte body "[]". A JSON array is
        // not an object, so this counts as the second failure.
        val array = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        array.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { body -> body.write("[]".toByteArray()) } }
        array.start()
        val url = "http://127.0.0.1:${array.address.port}"
        withSetting("pocket.api", url) { NetworkUtil.requestPost("/x", mapOf(), { }, { failures++ }) }
        idleUntil { failures == 2 }

        // The server is stopped first, so the same address now refuses the connection, which gives
        // the third failure.
        array.stop(0)
        withSetting("pocket.api", url) { NetworkUtil.requestGet("/x", { }, { failures++ }) }
        idleUntil { failures == 3 }
    }
}
