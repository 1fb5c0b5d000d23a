// Stand-in for the drama SDK (com.bytedance.sdk.dp), a player and content service that is not
// rebuilt: its dramas are the backend stand-in's catalogue (backend/catalog.json, by csjId), and its
// detail widget shows the playing episode as a plain view while it drives the listener as a player
// does. Answers come on the main thread.
package com.bytedance.sdk.dp

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.json.JSONArray

object DPSdk {
    private var started = false

    @JvmStatic
    fun start(context: Context, appId: String) {
        // The context and appId are ignored, and start always succeeds in this stub; the SDK's own
        // start can fail and report it.
        started = true
    }

    @JvmStatic
    fun isStartSuccess() = started

    @JvmStatic
    fun factory(): IDPWidgetFactory = Factory

    internal fun catalogue(): List<DPDrama> {
        val text = DPSdk::class.java.classLoader!!.getResourceAsStream("backend/catalog.json")!!.reader().readText()
        val array = JSONArray(text)
        return (0 until array.length()).map { array.getJSONObject(it) }
            .map { DPDrama(it.getLong("csjId"), it.getJSONArray("episodes").length()) }
    }

    private object Factory : IDPWidgetFactory {
        private fun answer(callback: IDPWidgetFactory.DramaCallback, dramas: List<DPDrama>) {
            // onError is never called and the params map is always empty in this stub; the SDK's
            // drama requests can end in onError.
            Handler(Looper.getMainLooper()).post { callback.onSuccess(dramas, HashMap()) }
        }

        override fun requestDrama(ids: List<Long>, callback: IDPWidgetFactory.DramaCallback) =
            answer(callback, catalogue().filter { it.id in ids })

        override fun requestAllDrama(page: Int, count: Int, isDesc: Boolean, callback: IDPWidgetFactory.DramaCallback) =
            answer(callback, catalogue().drop((page - 1) * count).take(count))

        override fun createDramaDetail(params: DPWidgetDramaDetailParams): IDPWidget = DPDramaDetailWidget(params)
    }
}

class DPDrama(val id: Long, val total: Int) {
    var index = 1
}

abstract class IDPDramaListener {
    interface Callback {
        fun onDramaRewardArrived()
    }

    open fun onDPVideoPlay(data: Map<String, Any>?) {}
    open fun onDPVideoCompletion(data: Map<String, Any>?) {}
    open fun onDPVideoOver(data: Map<String, Any>?) {}
    open fun onDPPageChange(position: Int, data: Map<String, Any>?) {}
    open fun isNeedBlock(drama: DPDrama?, index: Int, data: Map<String, Any>?) = false
    open fun showAdIfNeeded(drama: DPDrama?, callback: Callback?, data: Map<String, Any>?) {}
}

interface IDPWidget {
    val fragment: Fragment
    var currentDramaIndex: Int
}

class DPDramaDetailConfig private constructor() {
    var listener: IDPDramaListener? = null
        private set

    /**
     * These settings are taken and ignored in this stub; the SDK applies them to its detail page.
     */
    fun bottomOffset(offset: Int) = this
    fun infiniteScrollEnabled(enabled: Boolean) = this
    fun scriptTipsTopMargin(margin: Int) = this
    fun hideLeftTopTips(hide: Boolean, view: View?) = this
    fun showCellularToast(show: Boolean) = this
    fun hideMore(hide: Boolean) = this
    fun freeSet(count: Int) = this
    fun lockSet(count: Int) = this
    fun listener(listener: IDPDramaListener) = apply { this.listener = listener }

    companion object {
        @JvmStatic
        fun obtain(mode: String) = DPDramaDetailConfig()
    }
}

class DPWidgetDramaDetailParams private constructor() {
    enum class DPDramaEnterFrom { DEFAULT }

    var config: DPDramaDetailConfig? = null
        private set
    var id = 0L
        private set
    var index = 1
        private set

    fun detailConfig(config: DPDramaDetailConfig) = apply { this.config = config }
    fun id(id: Long) = apply { this.id = id }
    fun index(index: Int) = apply { this.index = index }
    fun currentDuration(duration: Int) = this
    fun from(from: DPDramaEnterFrom) = this

    companion object {
        @JvmStatic
        fun obtain() = DPWidgetDramaDetailParams()
    }
}

/**
 * The detail widget: plays from the given index when shown; an episode the listener blocks waits for
 * onDramaRewardArrived. [end] plays the current episode to its end and moves on to the next.
 */
class DPDramaDetailWidget(params: DPWidgetDramaDetailParams) : Fragment(), IDPWidget {
    private val listener = params.config?.listener ?: object : IDPDramaListener() {}
    private val drama = DPSdk.catalogue().firstOrNull { it.id == params.id } ?: DPDrama(params.id, 0)
    private var index = params.index
    private var label: TextView? = null
    private var begun = false

    override val fragment: Fragment get() = this

    override var currentDramaIndex: Int
        get() = index
        set(value) = go(value)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            label = this
        }

    override fun onStart() {
        super.onStart()
        current = this
        if (!begun) {
            begun = true
            play()
        }
    }

    private fun data() = mapOf<String, Any>("index" to index)

    private fun play() {
        drama.index = index
        if (listener.isNeedBlock(drama, index, data())) {
            label?.text = "第${index}集 待解锁"
            val waitingFor = index
            listener.showAdIfNeeded(drama, object : IDPDramaListener.Callback {
                override fun onDramaRewardArrived() {
                    if (waitingFor == index) playing()
                }
            }, data())
        } else {
            playing()
        }
    }

    private fun playing() {
        label?.text = "第${index}集 播放中"
        listener.onDPVideoPlay(data())
    }

    private fun go(to: Int) {
        index = to
        listener.onDPPageChange(to - 1, data())
        play()
    }

    /** The current episode plays to its end; the next one, if any, follows. */
    fun end() {
        listener.onDPVideoCompletion(data())
        listener.onDPVideoOver(data())
        if (index < drama.total) go(index + 1)
    }

    companion object {
        /** The widget shown last: the start and tests play its episodes to their end. */
        @JvmStatic
        var current: DPDramaDetailWidget? = null
    }
}
