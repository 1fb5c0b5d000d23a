// Stand-in for UMeng's UMConfigure (com.umeng.commonsdk): only logs its start.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    fun preInit(context: Context, appKey: String, channel: String) {
        Log.d("UMConfigure", "preInit $appKey $channel")
    }

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String) {
        Log.d("UMConfigure", "init $appKey $channel")
    }

    /**
     * This call does nothing in this stub; UMeng uses it to turn its SDK log output on or off.
     */
    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
    }
}
