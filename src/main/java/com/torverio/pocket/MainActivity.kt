/*
 * FlutterActivity that draws its UI on the engine from EngineBindings with the "main" entrypoint
 * and serves a second channel, "video_channel", for calls from Dart. onCreate attaches the
 * bindings, adds the UMeng plugin, makes the system bars transparent, starts analytics, installs
 * the video_channel handler and registers a TaskReceiver that shares that channel. The handler
 * opens PlayerActivity with the current token, stores token and userId, shows interstitial ads,
 * returns device IDs as JSON and logs purchase events. onDestroy releases the bindings, the
 * receiver and the ad manager.
 */
package com.torverio.pocket

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.bytedance.applog.AppLog
import com.umeng.commonsdk.UMConfigure
import com.torverio.pocket.ad.MediationInterstitialManager
import com.torverio.pocket.plugin.UMengPlugin
import com.torverio.pocket.utils.EventLog

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

import org.json.JSONException
import org.json.JSONObject

class MainActivity : FlutterActivity(), EngineBindingsDelegate {
    private lateinit var videoChannel:MethodChannel
    /**
     * Built on first access. provideFlutterEngine and attach use this one instance, so the "main"
     * engine and its channel stay paired.
     */
    private val engineBindings by lazy { EngineBindings(this, this, "main", null) }
    private val REQUEST_CODE_PLAYER = 1
    /**
     * Stays empty until Dart calls updateToken, so a player opened before then gets an empty
     * token.
     */
    private var token:String = ""
    private val TOKEN_KEY = "request_token"
    /**
     * Assigned only in the updateToken branch.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var receiver: TaskReceiver
    /**
     * At most one interstitial manager is kept; showInterstitialAd destroys the old one before it
     * creates the next.
     */
    private var adManager: MediationInterstitialManager? = null
    override fun onNext() {
        startActivity(Intent(this, SecondFlutterActivity::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the engine, the broadcast receiver and any ad manager this Activity created.
        engineBindings.detach()
        unregisterReceiver(receiver)
        adManager?.destroy()
    }

    /**
     * FlutterActivity uses this grouped engine instead of creating its own.
     */
    override fun provideFlutterEngine(context: Context) = engineBindings.engine
    /**
     * isFull picks the full or half interstitial. In either case the previous manager is destroyed
     * and replaced, so only the latest one stays alive.
     */
    fun showInterstitialAd(isFull:Boolean) {
        if (isFull){
            adManager?.destroy()
            adManager = MediationInterstitialManager(this)
            adManager?.showFullInterstitial()
        }else{
            adManager?.destroy()

            adManager = MediationInterstitialManager(this)
            adManager?.showHalfInterstitial()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installs the multiple-flutters handler, so a "next" call from Dart starts
        // SecondFlutterActivity through onNext.
        engineBindings.attach()
        try {
            // Any exception here, including a null engine, is swallowed, and startup goes on
            // without the plugin.
            getFlutterEngine()!!.plugins.add(UMengPlugin())
        }catch (e:Exception){

        }
        transparentStatusBar(this)
        transparentNavBar(this)
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "official", UMConfigure.DEVICE_TYPE_PHONE, "")
        // 打开友盟SDK调试日志
        UMConfigure.setLogEnabled(true);
        // Opened on the same engine as engineBindings, so both channels share one messenger under
        // different names.
        videoChannel = MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "video_channel")
        videoChannel.setMethodCallHandler { call, result ->

            if (call.method == "openNativeActivity") {
                // When csjId or id is missing, nothing is launched; the call is still answered.
                val csjId = call.argument<String>("csjId") ?: return@setMethodCallHandler result.success(null)
                val id = call.argument<String>("id") ?: return@setMethodCallHandler result.success(null)
                // isVip is optional and is passed on as null when absent.
                val isVip = call.argument<String>("isVip")

                val intent = Intent(this, PlayerActivity::class.java)

                intent.putExtra("id",id)
                intent.putExtra("csjId",csjId)
                intent.putExtra("token",token)
                intent.putExtra("isVip",isVip)
                // REQUEST_CODE_PLAYER tags this launch; the reply arrives in onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_PLAYER)
                result.success(null)


            }else if(call.method =="updateToken"){
                // Both token and userId must be present. If either is missing, nothing is stored
                // and the call is still answered.
                val token = call.argument<String>("token")?:return@setMethodCallHandler result.success(null)
                val userId = call.argument<String>("userId")?:return@setMethodCallHandler result.success(null)
                // this.token names the field, because the local token shadows it.
                this.token = token
                (application as App).userId = userId
                EventLog.userId = userId
                // Saves the token in MyPrefs under TOKEN_KEY; apply writes it asynchronously.
                sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putString(TOKEN_KEY, token)
                editor.apply()
                result.success(null)
            }else if(call.method == "showFullAd"){
                showInterstitialAd(true)
                result.success(null)
            }else if(call.method == "showHalfAd"){
                showInterstitialAd(false)
                result.success(null)
            }else if(call.method == "getDeviceIds"){
                val androidId = (application as App).androidId
                val imei = (application as App).imei
                val oaid = (application as App).oaid
                val devices = mapOf("androidId" to androidId,"imei" to imei,"oaid" to oaid)
                // Answers a JSON string with the keys androidId, imei and oaid rather than a map,
                // so Dart must decode it.
                result.success(JSONObject(devices).toString())
            }else if(call.method == "purchaseSuccess"){
                // When no arguments are sent, args stays null and both events are logged without
                // parameters.
                val arguments = call.arguments<Map<*, *>>()
                var args:JSONObject? = null
                try {
                    args = if (arguments != null) {
                        JSONObject(arguments)
                    } else {
                        null
                    };
                    // Adds name=purchase to the one object sent with both event keys. A
                    // JSONException is printed and the call still succeeds.
                    args?.put("name","purchase");
                    AppLog.onEventV3("grown_attribution_event_key_behavior",args)
                    AppLog.onEventV3("grown_attribution_event_purchase",args)
                }catch (e: JSONException) {
                    e.printStackTrace()
                }
                result.success(null)

            }
            else{
                // Unknown methods are answered as not implemented.
                result.notImplemented()
            }

        }
        // Created after videoChannel exists, because TaskReceiver is handed that channel.
        receiver = TaskReceiver(videoChannel, this)
        val filter = IntentFilter("com.torverio.pocket.TASK_ACTION")
        // On Android 13 and later the receiver is registered as not exported, so other apps'
        // broadcasts do not reach it.
        if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }
    fun transparentStatusBar(activity: Activity){
        transparentStatusBar(activity.window)
    }
    /**
     * Below KitKat nothing changes. On Lollipop and later the bar is painted transparent with
     * content laid out beneath it; on KitKat only the translucent flag is set.
     */
    fun transparentStatusBar(window:Window){
        if (VERSION.SDK_INT < VERSION_CODES.KITKAT) {
            return;
        }

        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            var systemUiVisibility = window.decorView.systemUiVisibility;
            // LAYOUT_FULLSCREEN lets content draw under the status bar, and LAYOUT_STABLE keeps
            // insets steady when the bars show or hide.
            systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.decorView.systemUiVisibility = systemUiVisibility;
            window.statusBarColor = Color.TRANSPARENT;
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
    fun transparentNavBar(activity: Activity){
        transparentNavBar(activity.window)
    }
    fun transparentNavBar(window: Window) {
        if (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN) {
            return;
        }

        // Turning off contrast enforcement stops the system adding a scrim, so the transparent
        // colour actually shows.
        if (VERSION.SDK_INT >= VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false;
        }

        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.TRANSPARENT;
        } else if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            // Adds the translucent flag only if it is not already set.
            if ((window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        // Flags are ORed into the current value, so flags set earlier, such as those from
        // transparentStatusBar, stay in place.
        var systemUiVisibility = window.decorView.systemUiVisibility;
        systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.decorView.systemUiVisibility = systemUiVisibility;
    }
}
