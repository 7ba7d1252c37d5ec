/*
 * Stand-in for loopj android-async-http 1.4.x: the response callbacks that AsyncHttpClient
 * delivers on the main looper (headers first, then success or failure). Subclasses override them.
 */
package com.loopj.android.http;

import org.apache.http.Header;

public class AsyncHttpResponseHandler {

    public AsyncHttpResponseHandler() {
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error) {
    }

    // As loopj 1.4.4: the two-argument form falls back to the one-argument form.
    public void onFailure(Throwable error, String content) {
        onFailure(error);
    }

    public void onReceiveHeaders(Header[] headers) {
    }
}
