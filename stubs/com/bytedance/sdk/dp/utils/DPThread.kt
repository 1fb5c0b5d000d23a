// Stand-in for the drama SDK's DPThread (com.bytedance.sdk.dp.utils): posts to the main thread.
package com.bytedance.sdk.dp.utils

import android.os.Handler
import android.os.Looper

object DPThread {
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
