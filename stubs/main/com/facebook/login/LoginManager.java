/*
 * Stand-in for the Facebook Android SDK 4.x LoginManager: a login signs in, on the main looper, as
 * the account "me" of the local graph (token "local-token-<me id>", user id = me id), granting the
 * read permissions asked for; it sets the current AccessToken and reports onSuccess to the
 * callback registered last (the real SDK answers through the CallbackManager the activity
 * forwards its result to: the app registers on its current one before each login).
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.LocalGraph;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String id = LocalGraph.me().optString("id");
                AccessToken token = new AccessToken("local-token-" + id, id);
                Log.i("LoginManager", "logInWithReadPermissions " + permissions + " -> " + id);
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token, new HashSet<String>(permissions)));
                }
            }
        });
    }
}
