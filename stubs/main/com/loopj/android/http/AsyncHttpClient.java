/*
 * Stand-in for loopj android-async-http 1.4.x: sends GET/POST requests over HttpURLConnection on a
 * background thread and delivers the response to the handler on the main looper, in order:
 * onReceiveHeaders, then onSuccess(body) for 2xx or onFailure(error, body) otherwise.
 */
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AsyncHttpClient {

    private int timeout = 10 * 1000;

    public AsyncHttpClient() {
    }

    // Applies to both connecting and reading, in milliseconds.
    public void setTimeout(int millis) {
        timeout = millis;
    }

    public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        String query = params == null ? "" : params.toString();
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        send(url, "GET", null, handler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        send(url, "POST", params == null ? "" : params.toString(), handler);
    }

    // The body is taken on the caller's thread, so the params may be changed after the call.
    private void send(final String url, final String method, final String body,
                      final AsyncHttpResponseHandler handler) {
        final int timeoutMs = timeout;
        // Each call starts a new daemon thread of its own in this stub, whereas loopj runs its
        // requests on a shared thread pool.
        Thread t = new Thread(new Runnable() {
            public void run() {
                exchange(url, method, body, timeoutMs, handler);
            }
        }, "AsyncHttpClient");
        t.setDaemon(true);
        t.start();
    }

    private static void exchange(String url, String method, String body, int timeoutMs,
                                 final AsyncHttpResponseHandler handler) {
        // This stub always delivers the callbacks on the main looper, whereas loopj posts them to
        // the looper of the thread that created the response handler.
        Handler main = new Handler(Looper.getMainLooper());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(method);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.close();
            }
            final int status = conn.getResponseCode();
            final String reason = conn.getResponseMessage();
            final Header[] headers = headersOf(conn.getHeaderFields());
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            final String text = in == null ? null : readAll(in);
            main.post(new Runnable() {
                public void run() {
                    handler.onReceiveHeaders(headers);
                    if (status >= 200 && status < 300) {
                        handler.onSuccess(text);
                    } else {
                        handler.onFailure(new IOException("HTTP " + status + " " + reason), text);
                    }
                }
            });
        } catch (final IOException e) {
            main.post(new Runnable() {
                public void run() {
                    handler.onFailure(e, null);
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static Header[] headersOf(Map<String, List<String>> fields) {
        List<Header> list = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            if (e.getKey() == null) {
                continue; // the status line
            }
            for (String v : e.getValue()) {
                list.add(new BasicHeader(e.getKey(), v));
            }
        }
        return list.toArray(new Header[0]);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
