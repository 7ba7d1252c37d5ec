/*
 * A singleton analytics facade in which init stores the activity once and most tracking methods
 * have empty bodies. The methods with bodies turn event attributes into a string map and add the
 * duration under the __ct__ key. attrEvent with a duration does this only after init has stored an
 * activity.
 */
package com.game.utils;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSUMengHelper extends SNSPluginBase {
    static SNSUMengHelper helper = null;
    private boolean m_bInitialized = false;
    Activity activity = null;

    /**
     * Created lazily on the first call with no synchronisation; the null check and the assignment
     * are not atomic.
     */
    public static SNSUMengHelper getHelper() {
        if (helper == null) {
            helper = new SNSUMengHelper();
        }
        return helper;
    }

    /**
     * Later calls are ignored, so the first activity passed stays in use.
     */
    public void init(Activity a) {
        if (m_bInitialized)
            return;
        activity = a;
        m_bInitialized = true;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void event(String id) {
    }

    public void event(String eventId, String label) {
    }

    public void event(String eventId, String label, int count) {
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> m, long duration) {
        // Mutates the caller's map in place, and a null map throws NullPointerException.
        m.put("__ct__", String.valueOf(duration));
    }

    public void beginEvent(String eventId) {
    }

    public void endEvent(String eventId) {
    }

    public void beginEvent(String eventId, String label) {
    }

    public void endEvent(String eventId, String label) {
    }

    public void buy(String item, int amount, double price) {
    }

    public void use(String item, int amount, double price) {
    }

    public void failLevel(String level) {
    }

    public void finishLevel(String level) {
    }

    public void startLevel(String level) {
    }

    public void setUserLevel(int level) {
    }

    public void trackRevenue(double price) {
    }

    public void trackRevenue(double price, String item, int amount,
                             double coin, int type) {
    }

    public void eventAttributes(String id, String json, double duration) {
        try {
            HashMap<String, String> m = new HashMap<String, String>();
            // Malformed JSON throws JSONException here, which is printed and ends the method.
            JSONObject jsonOb = new JSONObject(json);
            JSONArray array = jsonOb.names();
            String key = "";
            // names() returns null for an empty object, and the loop condition then makes the loop
            // run zero times.
            for (int i = 0; array != null && i < array.length(); i++) {
                key = array.getString(i);
                m.put(key, jsonOb.getString(key));
            }
            m.put("__ct__", String.valueOf(duration));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void attrEvent(String id, HashMap<String, String> m) {
    }

    public void attrEvent(String eventId, HashMap<String, String> m, int duration) {
        // Before init, or with a null activity, the map is left untouched.
        if (!m_bInitialized || activity == null)
            return;
        onEvent(activity,eventId, m, duration);

    }
}
