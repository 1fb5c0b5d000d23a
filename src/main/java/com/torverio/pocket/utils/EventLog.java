/*
 * Reports viewing events to MobclickAgent and, for finished videos, also to AppLog, attaching the
 * static userId to most of them. Open and finish events are counted once per day: each day's seen
 * ids are kept in the EventLog preferences under the event name plus the date. Finish events are
 * also counted once over all time, under a separate fixed key. Watch count and watch time are sent
 * on every call, with no de-duplication.
 */
package com.torverio.pocket.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.applog.AppLog;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EventLog {

    /**
     * Sent as userId with every event except watch count.
     */
    public static String userId = "";

    // 统计每个视频打开次数（按天去重）
    public static void onEventVideoOpen(Context context, String playVideoId) {
        onEventCommon(context, "openVideo", null, playVideoId);
    }

    // 统计每个视频完播次数（按天去重）
    public static void onEventVideoFinish(Context context, String playVideoId) {
        onEventCommon(context, "finishVideo", null, playVideoId);
        // A finish is counted twice: once per day for MobclickAgent and once ever for AppLog.
        onEventKeyBehaviorVideoFinish(context, playVideoId);
    }

    // 统计每个剧打开次数（按天去重）
    public static void onEventPlayOpen(Context context, String playId) {
        onEventCommon(context, "openPlay", playId, null);
    }

    // 统计每个剧被观看次数
    // playId: 剧集ID
    // playName: 剧集名称
    public static void onWatchCount(Context context, String playId, String playName) {
        if (playId == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("playId", playId);
        params.put("playName", playName);

        MobclickAgent.onEventObject(context, "watchCount", params);
    }

    // 统计每个剧被观看时长
    // playId: 剧集ID
    // playName: 剧集名称
    // totalTime: 总时长，除以60后上报
    public static void onWatchTime(Context context, String playId, String playName, Long totalTime) {
        if (playId == null) {
            return;
        }
        // Integer division rounds down, so 59 becomes 0 and is dropped, while 150 becomes 2.
        long duration = totalTime / 60;
        if (duration == 0) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("playId", playId);
        params.put("playName", playName);
        params.put("duration", duration);
        params.put("userId", userId);
        MobclickAgent.onEventObject(context, "watchTime", params);
    }

    /**
     * Exactly one of playId and playVideoId is expected; if both are set, only playId is used for
     * de-duplication.
     */
    private static void onEventCommon(Context context, String eventName, String playId, String playVideoId) {
        Calendar calendar = Calendar.getInstance();
        // The key is the event name followed by the yyyy-MM-dd date, so each day starts with an
        // empty set; nothing here removes the keys of earlier days.
        String eventKey = eventName + new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        SharedPreferences sp = context.getSharedPreferences("EventLog", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        Set<String> values = sp.getStringSet(eventKey, new HashSet<>());
        // The set returned by getStringSet must not be modified, so a copy is changed and written
        // back.
        Set<String> eventValues = new HashSet<>(values);
        int count = eventValues.size();

        if (playId != null) {
            eventValues.add(playId);
        } else {
            eventValues.add(playVideoId);
        }
        // The set grows only when the id is new today; a repeated id leaves the size unchanged and
        // nothing is sent. For example, with {a,b}, adding b keeps the size at 2 and is skipped,
        // while adding c makes 3 and is reported with count 3.
        if (eventValues.size() > count) {
            edit.putStringSet(eventKey, eventValues);
            edit.apply();

            Map<String, Object> params = new HashMap<>();
            if (playId != null) {
                params.put("playId", playId);
            }
            if (playVideoId != null) {
                params.put("playVideoId", playVideoId);
            }
            // count is the number of distinct ids seen today, including this one.
            params.put("count", eventValues.size());
            params.put("userId", userId);
            MobclickAgent.onEventObject(context, eventName, params);
        }
    }

    private static void onEventKeyBehaviorVideoFinish(Context context, String playVideoId) {
        // The key holds no date, so each video id is reported to AppLog at most once for as long
        // as the preferences are kept.
        String eventKey = "grown_attribution_event_key_behavior" + "video_finish";
        SharedPreferences sp = context.getSharedPreferences("EventLog", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        Set<String> values = sp.getStringSet(eventKey, new HashSet<>());
        Set<String> eventValues = new HashSet<>(values);
        int count = eventValues.size();

        eventValues.add(playVideoId);
        if (eventValues.size() > count) {
            edit.putStringSet(eventKey, eventValues);
            edit.apply();

            // Errors while building or sending the event are swallowed; the id is already stored,
            // so it is not retried.
            try {
                Map<String, Object> params = new HashMap<>();
                if (playVideoId != null) {
                    params.put("playVideoId", playVideoId);
                }
                params.put("count", eventValues.size());
                params.put("name", "video_finish");
                params.put("userId", userId);

                JSONObject jsonParams = new JSONObject(params);
                AppLog.onEventV3("grown_attribution_event_key_behavior", jsonParams);
            } catch (Exception e) {
                // ignore
            }
        }
    }

}
