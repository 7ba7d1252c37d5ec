/*
 * Schedules and cancels local notifications through the AlarmManager. alarmNotify parses a JSON
 * description and registers a broadcast PendingIntent keyed by the notification id. When the alarm
 * fires, LocalNotificationReceiver reads that intent's extras and posts the notification. The
 * cancel methods rebuild an intent with the same action and request code, so the platform matches
 * the PendingIntent that was scheduled.
 */
package com.game;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationManager {

    public static void alarmNotify(Context ctx, String jsonParam) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        long currTime = System.currentTimeMillis();
        // This stays 0 if the JSON has no "id", so all such requests share one PendingIntent and
        // each replaces the last.
        int nid = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonParam);
            String packageName = jsonObject.optString("packageName", ctx.getPackageName());
            String className = jsonObject.optString("className", ctx.getClass().getName());
            String title = jsonObject.optString("title", "null");
            String body = jsonObject.optString("body", "null");
            String tag = jsonObject.optString("tag", "noonce");//once 轮询 noonce 单次
            // Both values are given in seconds. A triggerOffset of 30 moves the trigger to now +
            // 30000 ms, and an intervalAtMillis of 60 becomes a 60000 ms repeat period. A zero or
            // negative offset keeps the current time, so the alarm fires at once.
            long triggerOffset = jsonObject.optLong("triggerOffset", 0);
            long intervalAtMillis = jsonObject.optLong("intervalAtMillis", 0) * 1000;
            nid = jsonObject.optInt("id", 0);
            if (triggerOffset > 0) {
                currTime += triggerOffset * 1000;
            }
            Intent mainIntent = new Intent(LocalNotificationReceiver.LOCAL_RECEIVER);
            Bundle bundle = new Bundle();
            bundle.putInt("id", nid);
            bundle.putString("packageName", packageName);
            bundle.putString("className", className);
            bundle.putString("title", title);
            bundle.putString("body", body);
            mainIntent.putExtras(bundle);
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this id and replaces its
            // extras, so rescheduling the same id overwrites the earlier alarm instead of adding a
            // second one.
            PendingIntent mainPendingIntent = PendingIntent.getBroadcast(ctx, nid, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Only the tag "once" takes the repeating branch; any other value, including the
            // default, schedules a single alarm. RTC uses wall-clock time and does not wake a
            // sleeping device.
            if (!tag.equals("once")) {
                alarmManager.set(AlarmManager.RTC, currTime, mainPendingIntent);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC, currTime, intervalAtMillis, mainPendingIntent);
            }
            // This logs the current time minus the trigger time, so a future trigger shows as
            // negative, for example about -30000 for a 30 s offset.
            Log.v(LocalNotificationReceiver.TAG, "Cocos2dxAlarmManager " + (System.currentTimeMillis() - currTime));

        } catch (JSONException e) {
        }
    }

    public static void cancelNotify(Context ctx, int nid) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // This first removes a notification already shown with this id, then the pending alarm, if
        // there is one.
        mNotificationManager.cancel(nid);
        AlarmManager tmpAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent tmpIntent = new Intent(LocalNotificationReceiver.LOCAL_RECEIVER);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no alarm was
        // scheduled for this id.
        PendingIntent mainPendingIntent = PendingIntent.getBroadcast(ctx, nid, tmpIntent, PendingIntent.FLAG_NO_CREATE);
        if (mainPendingIntent == null) return;
        tmpAlarmManager.cancel(mainPendingIntent);
    }

    public static void cancelNotifyArray(Context ctx, String jsonParam) {
        AlarmManager tmpAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        try {
            JSONObject jsonObject = new JSONObject(jsonParam);
            // Expects input such as {"nids":[1,2,3]}. Only alarms are cancelled here, so
            // notifications already shown stay visible. A non-integer entry throws and ends the
            // loop, leaving the earlier ids cancelled.
            JSONArray jsonArray = jsonObject.optJSONArray("nids");
            for (int i = 0; i < jsonArray.length(); i++) {
                int nid = jsonArray.getInt(i);
                Intent tmpIntent = new Intent(LocalNotificationReceiver.LOCAL_RECEIVER);
                PendingIntent mainPendingIntent = PendingIntent.getBroadcast(ctx, nid, tmpIntent, PendingIntent.FLAG_NO_CREATE);
                if (mainPendingIntent == null) continue;
                tmpAlarmManager.cancel(mainPendingIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
