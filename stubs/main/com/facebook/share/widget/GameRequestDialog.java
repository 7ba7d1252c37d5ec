/*
 * Stand-in for the Facebook Android SDK 4.x GameRequestDialog: showing a request sends it, from
 * the signed-in account, to the ids in its "to" (or, when empty, to every friend of the local
 * graph, as if the user picked them all), records it in the graph's "sent_requests" and reports
 * the new request id and recipients to the registered callback on the main looper (onError when
 * nobody is signed in).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.LocalGraph;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRequestDialog {

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        private Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        @Override
        public String toString() {
            return "GameRequestDialog.Result{request=" + requestId + ", to=" + recipients + "}";
        }
    }

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public static void show(Activity activity, GameRequestContent content) {
        new GameRequestDialog(activity).show(content);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final GameRequestContent content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (AccessToken.getCurrentAccessToken() == null) {
                    Log.i("GameRequestDialog", "show: not signed in");
                    if (callback != null) {
                        callback.onError(new FacebookException("No signed-in user to send the request"));
                    }
                    return;
                }
                Result result;
                try {
                    result = send(content);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Log.i("GameRequestDialog", "show: sent " + result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    private static Result send(GameRequestContent content) throws JSONException {
        List<String> to = new ArrayList<String>();
        if (content.getTo() != null && content.getTo().length() > 0) {
            to.addAll(Arrays.asList(content.getTo().split(",")));
        } else {
            JSONArray friends = LocalGraph.get().getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                to.add(friends.getJSONObject(i).getString("id"));
            }
        }
        String id = LocalGraph.newId();
        LocalGraph.get().getJSONArray("sent_requests").put(new JSONObject().put("id", id)
                .put("to", new JSONArray(to)).put("message", content.getMessage()).put("data", content.getData()));
        return new Result(id, to);
    }
}
