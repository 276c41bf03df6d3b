/*
 * Sends form-encoded POSTs through one shared OkHttpClient, queued so the call returns at once.
 * The short post only logs the outcome, while the long one takes the caller's Callback.
 */
package com.prinetro.fire233.sdk.okhttp;

import android.content.Context;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求 (okhttp): form POSTs, sent asynchronously
 */
public class HttpRequest {

    /**
     * Shared by every request so that connections and threads are reused.
     */
    public static OkHttpClient client = new OkHttpClient();

    // WebView 的 User-Agent, "" when there is none
    public static String getUserAgent(Context context) {
        // Any exception from the platform gives "" instead of escaping.
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return "";
        }
    }

    public static void post(String url, Map<String, String> headers, Map<String, String> params) {
        post(url, headers, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("sss", "post onFailure " + call.request().url() + ": " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("sss", "post onResponse " + call.request().url() + ": " + response.code());
                // Closing the response releases its connection back to the client.
                response.close();
            }
        });
    }

    /**
     * Both maps must be non-null, though empty is fine. Null parameter values are sent as "", and
     * header() replaces any header of the same name. The callback runs on an OkHttp thread, not
     * the UI thread.
     */
    public static void post(String url, Map<String, String> headers, Map<String, String> params, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        Request.Builder request = new Request.Builder().url(url).post(body.build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        client.newCall(request.build()).enqueue(callback);
    }
}
