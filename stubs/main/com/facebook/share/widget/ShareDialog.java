/*
 * Stand-in for the Facebook Android SDK 4.x ShareDialog: showing link content posts it, as the
 * signed-in account, to the local graph's feed and reports the post id to the registered callback
 * on the main looper (onError when nobody is signed in).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.LocalGraph;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialog {

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(final ShareContent content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The real ShareDialog needs no login in the app, because the Facebook app or web
                // dialog signs the user in; this stub fails with onError when no current token is
                // set, and it never calls onCancel.
                if (AccessToken.getCurrentAccessToken() == null) {
                    Log.i("ShareDialog", "show: not signed in");
                    if (callback != null) {
                        callback.onError(new FacebookException("No signed-in user to share as"));
                    }
                    return;
                }
                ShareLinkContent link = (ShareLinkContent) content;
                JSONObject post = new JSONObject();
                try {
                    post.put("name", link.getContentTitle());
                    post.put("description", link.getContentDescription());
                    post.put("link", text(link.getContentUrl()));
                    post.put("picture", text(link.getImageUrl()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                String id = LocalGraph.addPost(post);
                Log.i("ShareDialog", "show: posted " + id);
                if (callback != null) {
                    callback.onSuccess(new Sharer.Result(id));
                }
            }
        });
    }

    private static String text(Uri uri) {
        return uri == null ? null : uri.toString();
    }
}
