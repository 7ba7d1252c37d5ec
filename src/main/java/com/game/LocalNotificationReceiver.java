package com.game;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

// 前提条件为合法的json数据, 传入的通知id需不同
//  {
//  "packageName": 包名,
//  "className": 通知点击后启动的Activity,
//  "title": 消息标题,
//  "body": 消息主体,
//  "triggerOffset": 偏移的秒数,
//  "intervalAtMillis": 多少秒循环触发一次 单位：s,
//  "tag": "once" 循环触发, 其他值 单次触发
//  }

public class LocalNotificationReceiver extends BroadcastReceiver {


    public static final String LOCAL_RECEIVER = "local_receiver";
    public static final String TAG = "LocalNotification";

    /**
     * Every broadcast, including each repeat of a repeating alarm, posts a notification under its
     * id and replaces the one already shown with that id.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Only the action built by LocalNotificationManager is handled.
        if (intent.getAction().equals(LOCAL_RECEIVER)) {
            Log.v(TAG, "Cocos2dxPushService onReceive");
            Bundle bundle = intent.getExtras();
            int nid = bundle.getInt("id");
            String packageName = bundle.getString("packageName");
            String className = bundle.getString("className");
            String title = bundle.getString("title");
            String body = bundle.getString("body");
            Log.v(TAG, "Cocos2dxPushService onReceive2  " + packageName);
            // 每次收到事件都要发出一个通知
            addNotification(ctx, packageName, className, nid, title, body);
        }
    }

    /**
     * Tapping the notification opens className in packageName.
     */
    public static void addNotification(Context ctx, String packageName, String className, int nid, String title, String body) {
        long when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setContentTitle(title).setContentText(body).setTicker(body).setWhen(when);
        // A notification without a small icon is refused when posted: the app's icon is used.
        builder.setSmallIcon(ctx.getApplicationInfo().icon);
        Log.v(TAG, "NID " + nid);
        Log.v(TAG, "packageName " + packageName);
        Log.v(TAG, "className " + className);
        Intent msgIntent = new Intent();
        msgIntent.setClassName(packageName, className);
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the activity instead of stacking
        // a new one.
        msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        msgIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT: the tap intent can be sent only once. Keyed by nid, so each notification
        // keeps its own tap intent.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, nid, msgIntent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(contentIntent);
        notificationManager.notify(nid, builder.build());
    }
}
