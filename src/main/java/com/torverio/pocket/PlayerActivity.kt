/*
 * Hosts the drama player. onCreate reads the drama ids and token from the intent and asks the
 * server for VIP status. It then loads the service detail into xDrama and, if the DP SDK has
 * started, fetches the SDK drama and embeds its detail widget fragment. dramaListener decides
 * whether an episode is locked, shows the pay or ad unlock overlay, records the episode played and
 * counts plays toward interstitial ads. Locked episodes are unlocked by a paid purchase, which may
 * detour through the VIP screen and retry in onResume, or by a rewarded ad. Both hand control back
 * through the saved IDPDramaListener.Callback, and list lookups subtract one from the 1-based
 * episode index.
 */
package com.torverio.pocket

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.dp.DPDrama
import com.bytedance.sdk.dp.DPDramaDetailConfig
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.DPWidgetDramaDetailParams
import com.bytedance.sdk.dp.IDPDramaListener
import com.bytedance.sdk.dp.IDPWidget
import com.bytedance.sdk.dp.IDPWidgetFactory
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.torverio.pocket.ad.MediationInterstitialManager
import com.torverio.pocket.ad.MediationRewardManager
import com.torverio.pocket.utils.EventLog
import com.torverio.pocket.utils.ServerConfig
import es.dmoral.toasty.Toasty
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {



    /**
     * SDK-side drama id from the intent; loadDrama passes it to requestDrama as a Long.
     */
    private var csjDramaId = "0"

    /**
     * Kept in whole seconds, so the watch time computed in onDestroy is in seconds as well.
     */
    private var entryTimestamp: Long = 0L // 进入时间

    /**
     * Service-side drama id from the intent, sent as playId in the detail, pay, like, follow and
     * play-record requests.
     */
    private var selfDramaId: String = "0"
    /**
     * Sent unchanged as the authorization header by this class's own requestGet and requestPost.
     */
    private var token: String = ""

    /**
     * Pay-mode unlock overlay. Server code 40 in showAdIfNeeded shows it, and isNeedBlock and
     * resumeToPlay hide it.
     */
    lateinit var unlockLayer: RelativeLayout
    /**
     * Ad-mode unlock overlay. showAdIfNeeded shows it, and its watchADVideo button starts
     * showRewardAd.
     */
    private lateinit var adUnlockLayer: RelativeLayout

    private lateinit var likeText: TextView
    private lateinit var likeButton: ImageButton
    private lateinit var favoriteText: TextView
    private lateinit var favoriteButton: ImageButton

    /**
     * Receives playback and lock events from the SDK detail widget. The index read from data, or
     * passed as a parameter, is treated as 1-based.
     */
    private var dramaListener: IDPDramaListener = object : IDPDramaListener() {
        override fun onDPVideoPlay(data: Map<String, Any>?) {
            super.onDPVideoPlay(data)
            val drama = xDrama ?: return
            val activity = this@PlayerActivity

            // A missing or non-Int index falls back to 0, which becomes -1 below and is rejected
            // by the range check with a toast.
            val index = (data?.get("index") as? Int) ?: 0

            val adjustedIndex = index - 1

            if (adjustedIndex !in drama.playVideoInfoList.indices) {
                Toast.makeText(activity, "Index参数错误", Toast.LENGTH_SHORT).show()
                return
            }

            // Episode 3, for example, maps to playVideoInfoList[2]. Its service id is logged as
            // the video opened, and the drama id as the play opened.
            val videoId = drama.playVideoInfoList[adjustedIndex].id
            EventLog.onEventVideoOpen(activity, videoId.toString())
            EventLog.onEventPlayOpen(activity, drama.id.toString())
        }

        override fun onDPVideoCompletion(data: Map<String, Any>?) {
            super.onDPVideoCompletion(data)
            Log.d(TAG, "onDPVideoCompletion = $data")

            val drama = xDrama
            if (drama != null) {
                val activity = this@PlayerActivity

                val index = (data?.get("index") as? Int) ?: 0

                // x集index从0开始
                val adjustedIndex = index - 1

                // A rejected index returns from the whole method, so that completion is also left
                // out of the ad count below.
                if (adjustedIndex !in drama.playVideoInfoList.indices) {
                    Toast.makeText(activity, "Index参数错误", Toast.LENGTH_SHORT).show()
                    return
                }

                val videoId = drama.playVideoInfoList[adjustedIndex].id
                EventLog.onEventVideoFinish(activity, videoId.toString())
            }

            // adCount is shared with onDPPageChange, so completions and page changes together
            // trigger one interstitial on every fourth event. The counter then restarts at zero.
            if(ServerConfig.isAdMode()){
                adCount++
                if(adCount==4) {
                    showInterstitialAd()
                    adCount = 0
                }
            }
        }

        override fun onDPVideoOver(data: Map<String, Any>?) {
            super.onDPVideoOver(data)
            Log.d(TAG, "onDPVideoOver = $data")
        }

        override fun onDPPageChange(position: Int, data: Map<String, Any>?) {
            super.onDPPageChange(position, data)

            if(ServerConfig.isAdMode()){
                adCount++
                if(adCount==4) {
                    showInterstitialAd()
                    adCount = 0
                }
            }

            Log.d(TAG, "onDPPageChange = $position")

            // When data carries no index, index keeps its previous value, yet the play record and
            // bottom text are still refreshed.
            val i = data?.get("index")
            if (i != null) {
                index = i as Int
            }

            // recordPlayIndex reads playVideoInfoList[index - 1], so index has to be updated
            // before this call.
            recordPlayIndex()
            updateBottomInfo()
        }

        // Returns true to block the episode and false to let it play. Free episodes (typeId 0) and
        // episodes the user has paid for are not blocked, while a missing xDrama blocks.
        override fun isNeedBlock(
            drama: DPDrama?,
            index: Int,
            data: Map<String, Any>?
        ): Boolean {

            // 激励视频
            if(ServerConfig.isAdMode()){
                // In ad mode VIP status plays no part. Only the episode's type and paid flag
                // decide, and only the ad overlay is hidden.
                val drama = xDrama ?: return true
                val activity = this@PlayerActivity

                val adjustedIndex = index - 1 // x集 index 从 0 开始
                val type = drama.playVideoInfoList[adjustedIndex].typeId

                if (type == 0L) {
                    // 如果是免费的
                    activity.adUnlockLayer.visibility = View.INVISIBLE
                    return false
                } else {
                    if(drama.playVideoInfoList[adjustedIndex].currentUserPaid) {
                        activity.adUnlockLayer.visibility = View.INVISIBLE
                        return false
                    }
                    return true // 其他情况返回默认值
                }
            }else {
                // Outside ad mode a VIP user is let through before xDrama is checked, so this
                // holds even before the detail has loaded.
                if (isVip) {
                    unlockLayer.visibility = View.INVISIBLE
                    return false
                }

                val drama = xDrama ?: return true
                val activity = this@PlayerActivity

                // index参数从1开始
                val adjustedIndex = index - 1
                // With index 5, typeId and the paid flag come from playVideoInfoList[4].
                val type = drama.playVideoInfoList[adjustedIndex].typeId

                if (type == 0L) {
                    // 如果是免费的
                    activity.unlockLayer.visibility = View.INVISIBLE
                    return false
                } else {
                    // 如果当前用户已经支付过了
                    if (drama.playVideoInfoList[adjustedIndex].currentUserPaid) {
                        activity.unlockLayer.visibility = View.INVISIBLE
                        return false
                    }
                    return true // 其他情况返回默认值
                }
            }
        }

        // Handles a blocked episode. The callback is either invoked with onDramaRewardArrived once
        // the episode is unlocked, or stored in the activity's callback field for resumeToPlay to
        // invoke later.
        override fun showAdIfNeeded(
            drama: DPDrama?,
            callback: IDPDramaListener.Callback?,
            data: Map<String, Any>?
        ) {
            super.showAdIfNeeded(drama, callback, data)

            // 激励视频
            if(ServerConfig.isAdMode()){
                // 展示激励
                adUnlockLayer.visibility = View.VISIBLE
                // Stored so that the reward path in showRewardAd can release it through
                // resumeToPlay; it replaces any callback saved earlier.
                this@PlayerActivity.callback = callback

            }else {
                // 付费解锁
                val drama = xDrama ?: return
                val activity = this@PlayerActivity

                // 兼容处理index
                var adjustedIndex = data?.get("index") as? Int ?: 0
                adjustedIndex -= 1
                if (adjustedIndex < 0) {
                    Toast.makeText(activity, "Index参数错误", Toast.LENGTH_SHORT).show()
                    return
                }

                val video = drama.playVideoInfoList[adjustedIndex]

                // 执行后续操作
                activity.payForDrama(video.id) { code ->
                    activity.runOnUiThread {
                        // Code 0 marks the episode paid and releases playback. Code 40 shows the
                        // pay overlay, opens the VIP screen and saves the callback so onResume can
                        // retry on return. Code 50 releases playback without marking the episode
                        // paid. -1 is payForDrama's own marker for a failed request, and any other
                        // code does nothing.
                        when (code) {
                            0 -> {
                                video.currentUserPaid = true
                                callback?.onDramaRewardArrived()
                            }

                            40 -> {
                                activity.unlockLayer.visibility = View.VISIBLE
                                val intent = Intent(activity, VipFlutterActivity::class.java)
                                activity.startActivity(intent)
                                activity.callback = callback
                            }

                            50 -> {
                                callback?.onDramaRewardArrived()
                            }

                            -1 -> {
                                Toast.makeText(activity, "购买失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Created by initWidget and null until the SDK drama arrives, so episode picks and
     * payForCurrentVideo do nothing before then.
     */
    private var dpWidget: IDPWidget? = null
    /**
     * Drama returned by the SDK. Its id, not the service id, is what initWidget gives the widget.
     */
    private var drama: DPDrama? = null
    /**
     * Service-side detail parsed by parseXDramaFromJson. Its playVideoInfoList drives locking,
     * unlocking and play records, and most handlers return early while it is null.
     */
    var xDrama: XDrama? = null
    /**
     * Current 1-based episode number. It is set from the server's last-played sortId, then from
     * page changes and grid picks, and is the widget's starting episode.
     */
    var index = 1
    /**
     * Guards init, so the widget is built and attached at most once even if loadDrama succeeds
     * again.
     */
    private var isInited = false


    /**
     * Runs the one delayed task scheduled in onCreate. shutdownNow in onDestroy cancels it if it
     * has not run yet.
     */
    private lateinit var executor303: ScheduledExecutorService

    /**
     * Only one interstitial manager is kept at a time; showInterstitialAd destroys the previous
     * one before creating the next.
     */
    private var adManager: MediationInterstitialManager? = null
    private var rewardManager: MediationRewardManager? = null

    /**
     * The delayed task and the interstitial are stopped first. The playerClose broadcast then lets
     * TaskReceiver notify the Flutter side, and watch time is logged before the base class is torn
     * down.
     */
    override fun onDestroy() {
        executor303.shutdownNow()
        adManager?.destroy()

        // 通知播放页关闭
        val playerCloseIntent = Intent("com.torverio.pocket.TASK_ACTION").apply {
            putExtra("ad_scene", "playerClose")
        }
        sendBroadcast(playerCloseIntent)


        val drama = xDrama
        if(drama != null) {
            // 记录用户观看时长
            val watchDuration = (System.currentTimeMillis()/1000) - entryTimestamp
            EventLog.onWatchTime(this@PlayerActivity,drama.id.toString(),drama.title,watchDuration)
        }

        super.onDestroy()
    }

    /**
     * Shared counter for completions and page changes in ad mode; it is reset to 0 as soon as it
     * reaches 4.
     */
    private var adCount = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun showInterstitialAd() {
        // 销毁之前的广告
        adManager?.destroy()
        // 新建管理器
        adManager = MediationInterstitialManager(this)

        adManager?.showFullInterstitial()
    }

    /**
     * The reward callback acts only on a valid reward. It asks the server to unlock the current
     * episode by its encrypted id, then marks as paid every video whose id is in the returned
     * list.
     */
    fun showRewardAd() {
        rewardManager = MediationRewardManager(this) { isRewardValid ->
            if (isRewardValid) {
                // 奖励有效，发请求解锁视频
                val drama = xDrama ?: return@MediationRewardManager
                val activity = this@PlayerActivity


                // 兼容处理index
                var adjustedIndex = index
                adjustedIndex -= 1

                // 执行后续操作
                activity.payADForDrama(drama.playVideoInfoList[adjustedIndex].id) { ids ->
                    for (video in drama.playVideoInfoList) {
                        if (ids.contains(video.id)) {
                            video.currentUserPaid = true
                        }
                    }
                    // payADForDrama returns an empty array on a non-zero code or a failed request.
                    // In that case the overlay stays up and the saved callback is kept.
                    if (ids.isNotEmpty()) {
                        resumeToPlay()
                    }
                }
            }
        }

        rewardManager?.show()
    }

    /**
     * Wires the views and overlays, schedules the three-minute broadcast and reads the intent
     * extras. The VIP query starts last, and the drama detail is requested only when it answers,
     * so isVip is set before the widget can call isNeedBlock.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty)

        // Seconds since the epoch, matching the subtraction in onDestroy.
        entryTimestamp = System.currentTimeMillis()/1000

        unlockLayer = findViewById(R.id.needLock)
        findViewById<ImageButton>(R.id.coinButton).setOnClickListener{
            val intent = Intent(this@PlayerActivity, SecondFlutterActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.vipButton).setOnClickListener{
            val intent = Intent(this@PlayerActivity, VipFlutterActivity::class.java)
            startActivity(intent)
        }

        adUnlockLayer = findViewById(R.id.adNeedLock)
        findViewById<LinearLayout>(R.id.watchADVideo).setOnClickListener{
            showRewardAd()
        }



        // 定时任务，3分钟后执行一次
        executor303 = Executors.newSingleThreadScheduledExecutor()
        // Fires once, 180 seconds after creation. If the detail has not loaded by then, nothing is
        // sent and there is no retry.
        val task = Runnable {
            val drama = xDrama ?: return@Runnable

            val intent = Intent("com.torverio.pocket.TASK_ACTION").apply {
                putExtra("taskName", "recordTask303")
                putExtra("dramaId", drama.id.toString())
            }
            sendBroadcast(intent)
        }
        executor303.schedule(task, 180, TimeUnit.SECONDS)


        // A missing extra yields the text "null" here, because toString is called on the nullable
        // result.
        csjDramaId = intent.getStringExtra("csjId").toString()
        selfDramaId = intent.getStringExtra("id").toString()
        token = intent.getStringExtra("token").toString()


        likeText = findViewById(R.id.like_text)
        likeButton = findViewById(R.id.like_button)
        // Sends the opposite of the current like state. The button and count change only after the
        // server confirms, in requestLike.
        likeButton.setOnClickListener{
            val xDrama = xDrama ?: return@setOnClickListener
            val isLiked = xDrama.currentUserLike // 当前状态
            val newLiked = !isLiked

            requestLike(newLiked)

        }

        favoriteText = findViewById(R.id.favorite_text)
        favoriteButton = findViewById(R.id.favorite_button)
        // Same as the like button: it sends the opposite follow state, and requestFavorite changes
        // the view on success.
        favoriteButton.setOnClickListener {
            val xDrama = xDrama ?: return@setOnClickListener
            val isFav = xDrama.currentUserSub

            val newFav = !isFav

            requestFavorite(newFav)

        }


        val bottomView: RelativeLayout = findViewById(R.id.bottom_view)
        // Builds a fresh episode sheet on every tap. The grid has five cells per row, one per
        // entry in playVideoInfoList, and the adapter is given the current episode.
        bottomView.setOnClickListener {
            // 创建BottomSheetDialog对象
            val bottomSheetDialog = BottomSheetDialog(this@PlayerActivity, R.style.bottom_sheet_dialog)

            // 加载bottom_sheet_layout.xml作为对话框的内容
            bottomSheetDialog.setContentView(R.layout.bottom_sheet_layout)

            val closeButton = bottomSheetDialog.findViewById<Button>(R.id.close)
            closeButton?.setOnClickListener {
                bottomSheetDialog.dismiss()
            }

            // 设置内容
            val title = bottomSheetDialog.findViewById<TextView>(R.id.bottom_title)
            val count = bottomSheetDialog.findViewById<TextView>(R.id.bottom_count)
            if(xDrama != null){
                // Both labels use the service's episode count, so a 60-episode drama shows "1 -
                // 60".
                title?.text = "《" + xDrama!!.title + "》* " + xDrama!!.playVideoInfoCount + "集"
                count?.text = "1 - " + xDrama!!.playVideoInfoCount
            }



            // 初始化一个RecyclerView
            val recyclerView = bottomSheetDialog.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView?.layoutManager = GridLayoutManager(this,5)

            // 数据源
            val data = xDrama?.playVideoInfoList ?: emptyList()

            val adapter = DramaAdapter(data, this.index.toLong())
            adapter.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    // 在这里处理item click事件
                    Log.d(TAG,"onItemClick $position")
                    // Picking grid position 4 moves the widget to episode 5. Without a widget, the
                    // pick only closes the sheet.
                    dpWidget?.let {
                        // 执行跳转
                        // position+1作为index参数  index从1开始
                        it.currentDramaIndex = position+1
                        index = position+1
                        recordPlayIndex()
                        updateBottomInfo()
                    }


                    bottomSheetDialog.dismiss() // 选择完视频后关闭对话框
                }
            })
            recyclerView?.adapter = adapter
            recyclerView?.scrollToPosition(index)

            bottomSheetDialog.show()
        }

        // requestSelfDrama runs whatever the answer, because updateVipState reports false on any
        // failure.
        updateVipState { vip ->
            isVip = vip
            requestSelfDrama()
        }
    }

    /**
     * Releases the saved SDK callback at most once, since the field is cleared right after, and
     * hides both overlays.
     */
    fun resumeToPlay() {
        callback?.onDramaRewardArrived()
        callback = null
        unlockLayer.visibility = View.INVISIBLE
        adUnlockLayer.visibility = View.INVISIBLE
    }

    /**
     * Only outside ad mode, and only while a callback is waiting, the VIP state is checked again
     * on return. A VIP user gets playback released, and anyone else has the current episode bought
     * through payForCurrentVideo.
     */
    override fun onResume() {
        super.onResume()
        // Keeps the screen on only while the player is in the foreground; onPause clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if(!ServerConfig.isAdMode()) {
            if (callback != null) {
                updateVipState { vip ->
                    if (vip) {
                        isVip = vip
                        resumeToPlay()
                    } else {
                        payForCurrentVideo()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Pending SDK unlock callback, set in showAdIfNeeded and cleared by resumeToPlay.
     */
    private var callback: IDPDramaListener.Callback? = null

    /**
     * Set from the VIP query in onCreate, and to true when onResume finds VIP. Read by isNeedBlock
     * outside ad mode.
     */
    private var isVip: Boolean = false

    /**
     * Reports true only when the body has code 0 and data.isVip is true. Any other code, a missing
     * field, a network error or bad JSON reports false.
     */
    private fun updateVipState(callback: (Boolean) -> Unit) {
        requestGet("/vip/get/centerInfo", { json ->
            if (json.getInt("code") == 0) {
                val vip = json.getJSONObject("data").getBoolean("isVip")
                callback(vip)
            } else {
                callback(false)
            }
        }, {
            callback(false)
        })
    }

    /**
     * Buys the episode the widget is showing now, not index. Codes 0 and 50 both mark it paid and
     * release through resumeToPlay, while code 40 and other codes do nothing.
     */
    fun payForCurrentVideo() {
        val drama = xDrama ?: return
        val activity = this@PlayerActivity
        val adjustedIndex = (dpWidget?.currentDramaIndex ?: return) - 1

        if (adjustedIndex < 0) {
            Toast.makeText(activity, "Index参数错误", Toast.LENGTH_SHORT).show()
            return
        }

        val video = drama.playVideoInfoList[adjustedIndex]

        // 执行后续操作
        activity.payForDrama(video.id) { code ->
            activity.runOnUiThread {
                when (code) {
                    0 -> {
                        video.currentUserPaid = true
                        resumeToPlay()
                    }

                    50 -> {
                        video.currentUserPaid = true
                        resumeToPlay()
                    }

                    -1 -> {
                        Toast.makeText(this, "购买失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Loads the service detail and fills the like and follow views and the starting episode. The
     * SDK drama is loaded only if the DP SDK has already started.
     */
    private fun requestSelfDrama() {
        requestGet("/weChat/playInfo/getPlayDetail?playId=$selfDramaId", { json ->
            xDrama = parseXDramaFromJson(json)

            // A parse failure shows a toast and stops here, so neither the views nor the widget
            // are loaded.
            if(xDrama == null){
                runOnUiThread {
                    Toast.makeText(this, "数据错误", Toast.LENGTH_SHORT).show()
                }
            }

            val drama = xDrama ?: return@requestGet

            likeText.text = "" + drama.likeCount

            // The server's last-played sortId becomes the widget's opening episode, so sortId is
            // read as a 1-based episode number.
            index = drama.currentUserPlayVideoInfo.sortId.toInt()
            Log.d(TAG,"自有平台index = $index")

            // Only the selected states are applied; otherwise the views keep what the layout gives
            // them.
            if (drama.currentUserLike) likeButton.setImageResource(R.mipmap.like_sel)
            if (drama.currentUserSub) {
                favoriteText.text = "已追"
                favoriteButton.setImageResource(R.mipmap.follow_sel)
            }

            if (DPSdk.isStartSuccess()){
                loadDrama()

                // 【数据上报】看剧统计
                EventLog.onWatchCount(this@PlayerActivity, drama.id.toString(),drama.title)
            }

        }, {
            runOnUiThread {
                Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Returns null for a non-zero code or any exception while parsing. Missing scalar fields get
     * defaults: 0 for ids and counts, an empty title and false flags. sortId and typeId default to
     * 1, so an episode without typeId counts as locked unless paid. A missing data object,
     * current-episode object or episode list throws, and so also yields null.
     */
    fun parseXDramaFromJson(jsonObject: JSONObject): XDrama? {
        return try {
            if (jsonObject.getInt("code") == 0) {
                // 解析data部分
                val dataObj = jsonObject.getJSONObject("data")
                val id = dataObj.optLong("id", 0L)
                val title = dataObj.optString("title", "")
                val playVideoInfoCount = dataObj.optLong("playVideoInfoCount", 0L)
                val likeNum = dataObj.optLong("likeCount", 0L)
                val followNum = dataObj.optLong("subCount", 0L)
                val followStatus = dataObj.optBoolean("currentUserSub", false)
                val likeStatus = dataObj.optBoolean("currentUserLike", false)

                // 解析currentUserPlayVideoInfo部分
                val currentVideoInfoObj = dataObj.optJSONObject("currentUserPlayVideoInfo")
                val currentVideoId = currentVideoInfoObj.optLong("id", 0L)
                val currentUserPaid = currentVideoInfoObj.optBoolean("currentUserPaid", false)
                val currentSortId = currentVideoInfoObj.optLong("sortId", 1L)
                val currentTypeId = currentVideoInfoObj.optLong("typeId", 1L)
                val currentUserPlayVideoInfo = Video(currentVideoId, currentUserPaid, currentSortId, currentTypeId)

                // 解析playVideoInfoList部分
                val videoInfoListArray = dataObj.optJSONArray("playVideoInfoList")
                val playVideoInfoList = mutableListOf<Video>()
                for (i in 0 until videoInfoListArray.length()) {
                    val videoObj = videoInfoListArray.getJSONObject(i)
                    val videoId = videoObj.optLong("id", 0L)
                    val videoUserPaid = videoObj.optBoolean("currentUserPaid", false)
                    val sortId = videoObj.optLong("sortId", 1L)
                    val typeId = videoObj.optLong("typeId", 1L)
                    playVideoInfoList.add(Video(videoId, videoUserPaid, sortId, typeId))
                }

                // 创建XDrama对象并返回
                XDrama(id, title, likeNum, followNum, playVideoInfoCount, followStatus, likeStatus, playVideoInfoList, currentUserPlayVideoInfo)
            } else {
                null
            }
        } catch (e: Exception) {
            println("JSON parsing error: ${e.message}")
            null
        }
    }

    /**
     * Asks the SDK for the single drama with csjDramaId. An empty result shows a toast, and
     * otherwise the first drama is stored and init attaches the widget.
     */
    private fun loadDrama() {
        DPSdk.factory()
            .requestDrama(
                listOf(csjDramaId.toLong()),
                object : IDPWidgetFactory.DramaCallback {

                    override fun onError(code: Int, msg: String?) {
                        runOnUiThread {
                            Toast.makeText(
                                this@PlayerActivity, "$code - $msg", Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onSuccess(dataList: List<DPDrama>?, info: Map<String, Any>?) {

                        // A null list is neither reported nor used.
                        if (dataList != null && dataList.isEmpty()) runOnUiThread {
                            Toasty.error(
                                this@PlayerActivity, "短剧不存在", Toasty.LENGTH_LONG, true
                            ).show()
                        }
                        if (dataList != null && dataList.isNotEmpty()) {
                            dataList.firstOrNull()?.let {
                                drama = it
                                Log.d(TAG, "穿山甲 index = ${it.index}")
                                init()
                            }
                        }
                    }

                })
    }

    /**
     * Reached only through loadDrama, which runs after xDrama is set. The widget therefore starts
     * at the server's last-played episode, and the bottom text can be filled.
     */
    private fun init() {
        if (isInited) return
        initWidget()
        updateBottomInfo()
        // 展示组件（获取到组件的 fragment 然后展示）
        dpWidget?.let {
            // replace rather than add, so the container holds only the widget's fragment.
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, it.fragment)
                .commit()
        }

        isInited = true
    }

    /**
     * Builds the detail widget for the SDK drama. It starts at index with zero progress and sends
     * every event to dramaListener, and with no SDK drama dpWidget stays null.
     */
    private fun initWidget() {
        drama?.let {
            dpWidget =
                DPSdk.factory().createDramaDetail(
                    DPWidgetDramaDetailParams.obtain()
                        .detailConfig(
                            DPDramaDetailConfig.obtain("specific")
                                .bottomOffset(20)
                                .infiniteScrollEnabled(false) // 是否无限滑动
                                .scriptTipsTopMargin(-1)
                                .hideLeftTopTips(false, null)
                                .showCellularToast(true)
                                .hideMore(false)
                                .freeSet(-1)
                                .lockSet(-1)
                                .listener(dramaListener) // 详情页 Drama 监听
                        ) // 业务特殊设置
                        .id(it.id) // 短剧 id，业务 id
                        .index(index) // 短剧首次打开时的播放 index，播放到哪一集
                        .currentDuration(0)
                        .from(DPWidgetDramaDetailParams.DPDramaEnterFrom.DEFAULT) // 短剧入口类型
                )
        }
    }

    /**
     * With title T, 60 episodes and index 7, the labels read 《T》 60 集全 and 第7集.
     */
    fun updateBottomInfo() {
        val data = xDrama ?: return
        Log.d(TAG,"update view index = $index")
        findViewById<TextView>(R.id.drama_name).text = "《" + data.title + "》 ${data.playVideoInfoCount} 集全"
        findViewById<TextView>(R.id.drama_index).text = "第"+index+"集"
    }



    /**
     * Posts a purchase of one episode with payType 1 and passes the server's code on. A network
     * error, bad JSON or a body without code reports -1.
     */
    private fun payForDrama(playVideoId: Long, callback: (Int) -> Unit) {
        requestPost("/autoconfirm", mapOf(
            "payType" to 1L,
            "playId" to selfDramaId.toLong(),
            "playVideoId" to playVideoId
        ), { json ->
            val code = json.getInt("code")
            callback(code)

        }, {
            callback(-1)
        })
    }

    /**
     * Encrypts the episode id with the key and IV below and returns the video ids the server
     * unlocked. A non-zero code, a failed request or a body without data.videoIdList gives an
     * empty array.
     */
    private fun payADForDrama(playVideoId: Long, callback: (LongArray) -> Unit) {
        val key = "YOUR_AES_KEY_HEX"
        val iv = "YOUR_AES_IV_HERE"
        val encryptedPayVideoId = encrypt(playVideoId.toString(), key, iv)

        requestPost("/advertising/unlock", mapOf(
            "advertisingSource" to 2,
            "encryptVideoId" to encryptedPayVideoId
        ), { json ->
            val code = json.getInt("code")
            val videos = json.getJSONObject("data").getJSONArray("videoIdList")
            if (code == 0) {

                // Copies the JSON ids into a LongArray so the caller can match them against
                // Video.id.
                val result = LongArray(videos.length()) { i -> videos.getLong(i) }

                callback(result)
            } else {
                callback(LongArray(0))
            }
        }, {
            callback(LongArray(0))
        })
    }

    /**
     * playVideoId is the constant 1 here. On code 0 it flips currentUserLike, moves likeCount by
     * one and redraws the button and count, and failures change nothing.
     */
    private fun requestLike(like: Boolean) {
        val url = if (like) "/weChat/playInfo/likePlay" else "/weChat/playInfo/cancelLikePlay"
        requestPost(url, mapOf("playId" to selfDramaId, "playVideoId" to 1), { json ->
            if (json.getInt("code") == 0) {
                if (like) {
                    val drama = xDrama ?: return@requestPost
                    drama.currentUserLike = true
                    drama.likeCount += 1
                    likeButton.setImageResource(R.mipmap.like_sel)
                    likeText.text = "" + drama.likeCount
                } else {
                    val drama = xDrama ?: return@requestPost
                    drama.currentUserLike = false
                    drama.likeCount -=1
                    likeButton.setImageResource(R.mipmap.like)
                    likeText.text = "" + drama.likeCount
                }

            }
        }, {
        })
    }

    /**
     * Same pattern as requestLike, but only the follow flag, image and label change; subCount is
     * not updated.
     */
    private fun requestFavorite(favorite: Boolean) {
        val url = if (favorite) "/weChat/playInfo/subPlay" else "/weChat/playInfo/cancelSubPlay"
        requestPost(url, mapOf("playId" to selfDramaId, "playVideoId" to 1), { json ->
            if (json.getInt("code") == 0) {
                if (favorite) {
                    xDrama?.currentUserSub = true
                    favoriteButton.setImageResource(R.mipmap.follow_sel)
                    favoriteText.text = "已追"
                } else {
                    xDrama?.currentUserSub = false
                    favoriteButton.setImageResource(R.mipmap.follow)
                    favoriteText.text = "追剧"
                }
            }
        }, {
        })
    }

    /**
     * Reports the episode at index as the user's last played, ignoring both outcomes. Index 1
     * records playVideoInfoList[0].
     */
    fun recordPlayIndex(){
        val data = xDrama ?: return

        requestPost("/weChat/playInfo/recordPlay", mapOf("playId" to selfDramaId.toLong(), "playVideoId" to data.playVideoInfoList[index-1].id), {}, {})
    }

    /**
     * Same flow as NetworkUtil.requestGet with the authorization header added. Results are
     * delivered through the activity's runOnUiThread instead of DPThread.
     */
    private fun requestGet(path: String, success: (JSONObject) -> Unit, failure: () -> Unit) {
        val client = OkHttpClient()
        val url = NetworkUtil.baseUrl + path
        val request = Request.Builder()
            .url(url)
            .addHeader("authorization", token)
            .addHeader("appId", "YOUR_APP_ID")
            .addHeader("fromSystem", "2")
            .addHeader("version", "1.1.5")
            .addHeader("channel", "official")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { failure() }
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyString = NetworkUtil.readBody(response)
                runOnUiThread {
                    if (!response.isSuccessful) {
                        failure()
                        return@runOnUiThread
                    }
                    try {
                        val json = bodyString?.let { JSONObject(it) }
                        if (json != null) {
                            success(json)
                        } else {
                            failure()
                        }
                    } catch (e: Exception) {
                        failure()
                    }
                }
            }
        })
    }
    /**
     * Same flow as NetworkUtil.requestPost with the authorization header added, delivering results
     * through the activity's runOnUiThread.
     */
    private fun requestPost(
        path: String,
        body: Map<String, Any>,
        success: (JSONObject) -> Unit,
        failure: () -> Unit
    ) {
        val url = NetworkUtil.baseUrl + path
        val json = JSONObject(body).toString()
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = json.toRequestBody(mediaType)

        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .addHeader("authorization", token)
            .addHeader("appId", "YOUR_APP_ID")
            .addHeader("fromSystem", "2")
            .addHeader("version", "1.1.5")
            .addHeader("channel", "official")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { failure() }
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyString = NetworkUtil.readBody(response)
                runOnUiThread {
                    if (!response.isSuccessful) {
                        failure()
                        return@runOnUiThread
                    }
                    try {
                        val json = bodyString?.let { JSONObject(it) }
                        if (json != null) {
                            success(json)
                        } else {
                            failure()
                        }
                    } catch (e: Exception) {
                        failure()
                    }
                }
            }
        })
    }

    /**
     * AES in CBC mode with PKCS5 padding, using the UTF-8 bytes of key and iv. The key must come
     * to 16, 24 or 32 bytes and the IV to 16, or init throws. The ciphertext is returned as Base64
     * without line breaks.
     */
    private fun encrypt(text: String, key: String, iv: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        val ivSpec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)

        val encryptedBytes = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    }

    companion object {
        private const val REQUEST_CODE = 100
        private const val TAG = "DramaApiActivity"
    }
}

/**
 * Requests the SDK's drama list and logs the id of each returned drama as one JSON array; errors
 * are ignored.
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
