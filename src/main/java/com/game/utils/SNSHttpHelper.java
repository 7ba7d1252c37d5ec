/*
 * Routes GET and POST calls to lazily created AsyncHttpClient instances. Calls without a timeout
 * share one client, while each distinct timeout in seconds gets its own client, which is cached
 * for the life of the process and reused on later calls.
 */
package com.game.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/*
 * Sends requests through the async HTTP client: one shared client for the default timeout, one
 * client per explicit timeout.
 */
public class SNSHttpHelper {
    private static AsyncHttpClient client = null;
    /**
     * Keyed by timeout in seconds; entries are never removed.
     */
    private static final HashMap<Integer, AsyncHttpClient> timeoutClients = new HashMap<Integer, AsyncHttpClient>();

    private static synchronized AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        return client;
    }

    /**
     * Synchronized so two threads asking for the same timeout do not each create and store a
     * client.
     */
    private static synchronized AsyncHttpClient getClient(int timeoutSeconds) {
        AsyncHttpClient c = timeoutClients.get(timeoutSeconds);
        if (c == null) {
            c = new AsyncHttpClient();
            // setTimeout takes milliseconds, so 15 seconds becomes 15000.
            c.setTimeout(timeoutSeconds * 1000);
            timeoutClients.put(timeoutSeconds, c);
        }
        return c;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        getClient().get(url, params, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        getClient().post(url, params, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler, int timeoutSeconds) {
        getClient(timeoutSeconds).post(url, params, handler);
    }
}
