/*
 * Stand-in for the Facebook Android SDK 4.x GraphRequest: answers from the local graph
 * (com.facebook.internal.LocalGraph) the Graph API calls the game makes, with the JSON the Graph
 * API gives ({"data":[...]} for lists, no paging links):
 *   GET me (fields), GET me/<edge> (friends, invitable_friends, apprequests, feed; fields, limit),
 *   POST me/feed (adds a post, answers {"id":...}), DELETE <app request id> (answers {"success":true}).
 * A request without the current access token, or any other call, answers an error. The answer is
 * delivered on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.LocalGraph;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(GraphResponse response) {
                JSONObject object = null;
                if (response.getError() == null) {
                    try {
                        object = new JSONObject(response.getRawResponse());
                    } catch (JSONException e) {
                        // stays null
                    }
                }
                callback.onCompleted(object, response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                GraphResponse response;
                try {
                    response = answer();
                } catch (JSONException e) {
                    response = error(1, "GraphMethodException", e.getMessage());
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() throws JSONException {
        // Only the presence of tokens is checked: any non-null request token passes while some
        // current token exists, and its value is never compared with the current one, unlike the
        // Graph API, which rejects an invalid or expired token.
        if (accessToken == null || AccessToken.getCurrentAccessToken() == null) {
            return error(2500, "OAuthException", "An active access token must be used to query information about the current user.");
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        JSONObject graph = LocalGraph.get();
        String fields = parameters.getString("fields");
        JSONArray edge = path.startsWith("me/") ? graph.optJSONArray(path.substring(3)) : null;

        if (httpMethod == HttpMethod.GET && path.equals("me")) {
            return ok(select(LocalGraph.me(), fields));
        }
        if (httpMethod == HttpMethod.GET && edge != null) {
            // Parameters are read with getString, so a limit or fields value stored as an int or
            // another non-String type reads as null here and is ignored, whereas the real SDK
            // sends numbers and booleans as parameters.
            String limit = parameters.getString("limit");
            int n = limit == null ? edge.length() : Math.min(edge.length(), Integer.parseInt(limit));
            JSONArray data = new JSONArray();
            for (int i = 0; i < n; i++) {
                data.put(select(edge.getJSONObject(i), fields));
            }
            return ok(new JSONObject().put("data", data));
        }
        if (httpMethod == HttpMethod.POST && path.equals("me/feed")) {
            JSONObject post = new JSONObject();
            for (String key : parameters.keySet()) {
                post.put(key, String.valueOf(parameters.get(key)));
            }
            // The stub checks no permission before adding the post, unlike the real Graph API,
            // which refuses me/feed posts without a publish permission.
            return ok(new JSONObject().put("id", LocalGraph.addPost(post)));
        }
        if (httpMethod == HttpMethod.DELETE && !path.contains("/")) {
            JSONArray requests = graph.getJSONArray("apprequests");
            for (int i = 0; i < requests.length(); i++) {
                if (requests.getJSONObject(i).optString("id").equals(path)) {
                    requests.remove(i);
                    return ok(new JSONObject().put("success", true));
                }
            }
            return error(100, "GraphMethodException", "Unsupported delete request. Object with ID '" + path + "' does not exist");
        }
        return error(2500, "OAuthException", "Unknown path components: /" + path + " (" + httpMethod + ")");
    }

    // A copy of obj with only the comma-separated fields (all when fields is null).
    private static JSONObject select(JSONObject obj, String fields) throws JSONException {
        if (fields == null) {
            return new JSONObject(obj.toString());
        }
        JSONObject out = new JSONObject();
        for (String f : fields.split(",")) {
            if (obj.has(f.trim())) {
                out.put(f.trim(), obj.get(f.trim()));
            }
        }
        return new JSONObject(out.toString());
    }

    private static GraphResponse ok(JSONObject body) {
        return new GraphResponse(body.toString(), null);
    }

    private static GraphResponse error(int code, String type, String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new GraphResponse(body.toString(), new FacebookRequestError(code, type, message));
    }
}
