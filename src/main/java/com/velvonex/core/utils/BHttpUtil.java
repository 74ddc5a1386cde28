/*
 * Posts form-encoded requests through one shared OkHttp client and hands each answer back on the
 * Android main thread. post reuses postForImage and decodes its bytes as UTF-8, so both share
 * request building and failure handling. serverUrl lets the sdk.server system property replace a
 * request's scheme, host and port while keeping its path and query.
 */
package com.velvonex.core.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BHttpUtil {
    /**
     * Read again on every request, so changing it redirects later calls.
     */
    public static final String SERVER_PROPERTY = "sdk.server";
    private static final BHttpUtil INSTANCE = new BHttpUtil();
    private final OkHttpClient client = new OkHttpClient();

    public static BHttpUtil getInstance() {
        return INSTANCE;
    }

    public void post(String url, Map<String, Object> params, final BCallback callback) {
        postForImage(url, params, new PicCallback() {
            @Override
            public void onResponse(byte[] content) {
                callback.onResponse(new String(content, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(IOException e) {
                callback.onFailure(e);
            }
        });
    }

    public void postForImage(String url, Map<String, Object> params, final PicCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // String.valueOf turns a null value into the text null.
            form.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Request request = new Request.Builder().url(serverUrl(url)).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any HTTP status reaches onResponse, and the body is closed after reading.
                try (ResponseBody body = response.body()) {
                    byte[] content = body.bytes();
                    runOnMain(() -> callback.onResponse(content));
                } catch (IOException e) {
                    // Read errors take the same main-thread failure path.
                    onFailure(call, e);
                }
            }
        });
    }

    private static HttpUrl serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY, "");
        if (server.isEmpty()) {
            return HttpUrl.get(url);
        }
        HttpUrl to = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
    }

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
