/*
 * Stand-in for the Facebook Graph behind the SDK stand-in: the small social graph of
 * com/facebook/graph.json (the account "me", friends, invitable friends, app requests, feed),
 * loaded once and then changed in memory by the requests and dialogs. reset() reloads it.
 */
package com.facebook.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalGraph {

    private static JSONObject graph;
    private static int lastId;

    public static synchronized JSONObject get() {
        if (graph == null) {
            try (InputStream in = LocalGraph.class.getResourceAsStream("/com/facebook/graph.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                graph = new JSONObject(out.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("com/facebook/graph.json", e);
            }
        }
        return graph;
    }

    public static synchronized void reset() {
        graph = null;
        lastId = 0;
    }

    public static JSONObject me() {
        return get().optJSONObject("me");
    }

    // A new object id, as "<me id>_<n>" for objects of the account.
    public static synchronized String newId() {
        return me().optString("id") + "_" + (++lastId);
    }

    // Appends a post by "me" to the feed; returns its id.
    public static synchronized String addPost(JSONObject post) {
        try {
            post.put("id", newId());
            post.put("from", new JSONObject(me().toString()));
            get().getJSONArray("feed").put(post);
            return post.getString("id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
