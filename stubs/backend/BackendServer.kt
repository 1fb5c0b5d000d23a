// Stand-in for the app's backend and config server: an HTTP server on 127.0.0.1 over the catalogue in
// backend/catalog.json, with state per user (the authorization header). Billing answers unpaid:
// every user has 0 coins and no VIP unless a test calls setBilling.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object BackendServer {
    /** The config server's appModel: 1 is the ad mode. */
    @JvmStatic
    @Volatile
    var appModel = 0

    private class User {
        val paid = HashSet<Long>()
        val likes = HashSet<Long>()
        val follows = HashSet<Long>()
        val last = HashMap<Long, Long>()
        var coins = 0
        var vip = false
    }

    private val dramas = JSONArray(BackendServer::class.java.classLoader!!.getResourceAsStream("backend/catalog.json")!!.reader().readText())
    private val users = HashMap<String, User>()
    private val likeCounts = HashMap<Long, Long>()
    private val subCounts = HashMap<Long, Long>()
    private var url: String? = null

    /** Starts the server once, on a free port; returns its address. */
    @JvmStatic
    @Synchronized
    fun start(): String = url ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).let { server ->
        server.createContext("/short-video-service/") { exchange -> answer(exchange) }
        server.start()
        "http://127.0.0.1:${server.address.port}".also { url = it }
    }

    /** Only a test's own call gives a user coins or VIP. */
    @JvmStatic
    @Synchronized
    fun setBilling(token: String, coins: Int, vip: Boolean) {
        user(token).apply { this.coins = coins; this.vip = vip }
    }

    private fun user(token: String) = users.getOrPut(token) { User() }

    private fun drama(id: Long) = (0 until dramas.length()).map { dramas.getJSONObject(it) }.firstOrNull { it.getLong("id") == id }

    private fun episode(videoId: Long) = (0 until dramas.length()).flatMap { d ->
        val eps = dramas.getJSONObject(d).getJSONArray("episodes")
        (0 until eps.length()).map { eps.getJSONObject(it) }
    }.firstOrNull { it.getLong("id") == videoId }

    private fun ok(data: Any?) = JSONObject().put("code", 0).put("data", data ?: JSONObject.NULL)

    private fun fail(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg)

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/short-video-service")
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val text = exchange.requestBody.reader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val user = user(exchange.requestHeaders.getFirst("authorization").orEmpty())
        val playId = body.optLong("playId")
        val reply = when (path) {
            "/config/getConfigByNacos" -> ok(JSONObject().put("appModel", appModel))
            "/vip/get/centerInfo" -> ok(JSONObject().put("isVip", user.vip))
            "/weChat/playInfo/getPlayDetail" -> detail(user, query["playId"]?.toLongOrNull() ?: 0)
            "/autoconfirm" -> ok(null).put("code", confirm(user, body.optLong("playVideoId")))
            "/advertising/unlock" -> unlock(user, body.optString("encryptVideoId"))
            "/weChat/playInfo/likePlay" -> ok(null).also { if (user.likes.add(playId)) count(likeCounts, playId, "likeCount", 1) }
            "/weChat/playInfo/cancelLikePlay" -> ok(null).also { if (user.likes.remove(playId)) count(likeCounts, playId, "likeCount", -1) }
            "/weChat/playInfo/subPlay" -> ok(null).also { if (user.follows.add(playId)) count(subCounts, playId, "subCount", 1) }
            "/weChat/playInfo/cancelSubPlay" -> ok(null).also { if (user.follows.remove(playId)) count(subCounts, playId, "subCount", -1) }
            "/weChat/playInfo/recordPlay" -> ok(null).also { user.last[playId] = body.optLong("playVideoId") }
            else -> null
        }
        val bytes = (reply ?: fail(404, "not found")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun count(counts: HashMap<Long, Long>, playId: Long, key: String, by: Long) {
        val base = drama(playId)?.optLong(key) ?: 0
        counts[playId] = (counts[playId] ?: base) + by
    }

    private fun detail(user: User, playId: Long): JSONObject {
        val drama = drama(playId) ?: return fail(404, "play not found")
        val eps = drama.getJSONArray("episodes")
        val list = JSONArray()
        for (i in 0 until eps.length()) {
            val ep = eps.getJSONObject(i)
            list.put(JSONObject().put("id", ep.getLong("id")).put("sortId", ep.getLong("sortId"))
                .put("typeId", ep.getLong("typeId")).put("currentUserPaid", ep.getLong("id") in user.paid))
        }
        val lastId = user.last[playId]
        val current = (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getLong("id") == lastId } ?: list.getJSONObject(0)
        return ok(JSONObject().put("id", playId).put("title", drama.getString("title"))
            .put("playVideoInfoCount", list.length())
            .put("likeCount", likeCounts[playId] ?: drama.getLong("likeCount"))
            .put("subCount", subCounts[playId] ?: drama.getLong("subCount"))
            .put("currentUserLike", playId in user.likes).put("currentUserSub", playId in user.follows)
            .put("playVideoInfoList", list).put("currentUserPlayVideoInfo", current))
    }

    /** 50: free, paid or VIP; 0: paid now from the balance; 40: the balance does not cover it. */
    private fun confirm(user: User, videoId: Long): Int {
        val ep = episode(videoId) ?: return 404
        val price = ep.getInt("price")
        return when {
            ep.getInt("typeId") == 0 || videoId in user.paid || user.vip -> 50
            user.coins >= price -> { user.coins -= price; user.paid += videoId; 0 }
            else -> 40
        }
    }

    /** The id comes AES/CBC encrypted with the app's key and IV. */
    private fun unlock(user: User, encrypted: String): JSONObject = try {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec("YOUR_AES_KEY_HEX".toByteArray(), "AES"), IvParameterSpec("YOUR_AES_IV_HERE".toByteArray()))
        val videoId = String(cipher.doFinal(Base64.getDecoder().decode(encrypted))).toLong()
        user.paid += videoId
        ok(JSONObject().put("videoIdList", JSONArray().put(videoId)))
    } catch (e: Exception) {
        fail(400, "bad encryptVideoId")
    }
}
