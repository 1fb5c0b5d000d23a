// Stand-in for UMeng's MobclickAgent (com.umeng.analytics): keeps and logs the events it gets.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    @JvmField
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    @JvmStatic
    fun onEventObject(context: Context, eventId: String, params: Map<String, Any?>) {
        events += eventId to HashMap(params)
        Log.d("MobclickAgent", "$eventId $params")
    }
}
