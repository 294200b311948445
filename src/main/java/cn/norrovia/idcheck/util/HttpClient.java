/*
 * Sends GET and POST requests asynchronously through one static OkHttpClient, so every call shares
 * its connection pool and dispatcher. The tests read this same field to wait until no call is
 * still running.
 */
package cn.norrovia.idcheck.util;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Every request is enqueued on one shared client; the callback runs on OkHttp's threads.
 */
public class HttpClient {
    private static final OkHttpClient client = new OkHttpClient();

    public static void get(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public static void post(String url, Map<String, String> headers, RequestBody body,
            Callback callback) {
        Request request = new Request.Builder().url(url).headers(Headers.of(headers)).post(body).build();
        client.newCall(request).enqueue(callback);
    }
}
