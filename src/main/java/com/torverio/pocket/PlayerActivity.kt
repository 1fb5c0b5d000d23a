package com.torverio.pocket

import android.util.Log
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.IDPWidgetFactory
import com.bytedance.sdk.dp.DPDrama
import org.json.JSONArray

/**
 * Logs the ids of all returned dramas as one JSON array; a null list or an error logs nothing.
 */
fun all() {
    DPSdk.factory().requestAllDrama(1, 2000, true, object : IDPWidgetFactory.DramaCallback {
        override fun onSuccess(dramas: List<DPDrama>?, params: MutableMap<String, Any>?) {
            dramas?.let {
                val jsonArray = JSONArray()
                for (item in it) {
                    jsonArray.put(item.id)
                }
                Log.d("AAa", jsonArray.toString())
            }
        }

        override fun onError(code: Int, msg: String?) {
        }
    })
}
