/*
 * Decides whether the app runs in ad mode or coin mode. init() first applies the last server
 * config saved in preferences. It then posts an empty JSON body to the config endpoint in the
 * background. A successful reply with code 0 updates mode and saves the data object for the next
 * start. Until that reply arrives, mode holds the cached value, or COIN if nothing was saved.
 */
package com.torverio.pocket.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ServerConfig {
    /**
     * Only an appModel of 1 maps to AD; any other value maps to COIN.
     */
    public static String mode = "COIN";

    /**
     * Objects.equals returns false rather than throwing if mode is set to null.
     */
    public static Boolean isAdMode() {
        return Objects.equals(mode, "AD");
    }

    public static void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE);
        String serverConfig = sp.getString("ServerConfigKey", null);
        if (serverConfig != null ) {
            try {
                JSONObject configVal = new JSONObject(serverConfig);
                // A missing or non-integer appModel throws, and the exception is ignored, leaving
                // mode unchanged.
                int appModel = configVal.getInt("appModel");
                if (appModel == 1) {
                    mode = "AD";
                } else {
                    mode = "COIN";
                }
            } catch (Exception e) {
                // ignore
            }
        }

        Map<String, String> params = new HashMap<>();
        // The params map is empty, so the body is always the JSON object {}.
        String json = (new JSONObject(params)).toString();
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(System.getProperty("pocket.config", "https://config.shortvideo.example") + "/short-video-service/config/getConfigByNacos")
                .addHeader("appId", "YOUR_APP_ID")
                .addHeader("fromSystem", "2")
                .addHeader("version", "1.1.5")
                .addHeader("channel", "official")
                .post(body)
                .build();

        // enqueue returns at once and mode changes later on OkHttp's background thread, so reads
        // made right after init() still see the cached mode.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // ignore
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                try {
                    if (response.body() == null) {
                        return;
                    }
                    String respJson = response.body().string();
                    JSONObject jobj = new JSONObject(respJson);
                    int code = jobj.getInt("code");
                    // Any nonzero code leaves both mode and the saved config unchanged.
                    if (code == 0) {
                        JSONObject data = jobj.getJSONObject("data");
                        int appModel = data.getInt("appModel");
                        if (appModel == 1) {
                            mode = "AD";
                        } else {
                            mode = "COIN";
                        }
                        // Saves only the data object, which has the shape init() reads back from
                        // preferences on its next call.
                        sp.edit().putString("ServerConfigKey", data.toString()).apply();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }
}
