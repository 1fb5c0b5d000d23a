// Stand-in for AppLog (com.bytedance.applog): keeps and logs the events it gets.
package com.bytedance.applog

import android.util.Log
import org.json.JSONObject

object AppLog {
    @JvmField
    val events = mutableListOf<Pair<String, JSONObject?>>()

    @JvmStatic
    fun onEventV3(event: String, params: JSONObject?) {
        events += event to params
        Log.d("AppLog", "$event $params")
    }
}
