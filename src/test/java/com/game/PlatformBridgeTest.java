/*
 * Checks the game's bridges to Android services through Robolectric shadows: events sent to native
 * code through TPHelper, the location poller, local notifications scheduled with AlarmManager, and
 * the build variant read from manifest meta-data. Each test launches GameActivity, calls the
 * static bridge methods, and reads the results from shadow services or the native-call log.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.game.utils.PackageType;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 8, 9, 10, 29: TPHelper bridge, location event, local notifications, build variant. */
public class PlatformBridgeTest extends GameTestCase {

    @Test
    public void tpHelperBridge() {
        launch(null);
        // The event is expected to reach native code as 1001, with its name and argument joined by
        // a comma; idling the main looper runs the call before the check.
        TPHelper.java2lua("onPay", "ok");
        ShadowLooper.idleMainLooper();
        assertEquals("java2cppEventSend(1001, onPay,ok)", nativeCall("java2cppEventSend"));
        assertEquals("casinoslots", TPHelper.getMetaDataValue("APP_KEYWORD"));
        // PACKAGE_TYPE exists in the meta-data, so its value 1 is returned instead of the default
        // x.
        assertEquals("1", TPHelper.getMetaDataValue("PACKAGE_TYPE", "x"));
        assertEquals("fallback", TPHelper.getMetaDataValue("NO_SUCH_KEY", "fallback"));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The MAC address comes back with its colons removed.
        assertEquals("aabbccddeeff", TPHelper.getMacAddress());
    }

    @Test
    public void locationFixSentAsEvent1002() {
        launch(null);
        TPLocationMgr.getLocation();
        run(300);
        // The first request finds no last-known fix, so no 1002 event is sent yet.
        assertNull("no fix yet", nativeCall("java2cppEventSend(1002"));
        setFix(48.85, 2.35); // a fix appears: the next poll (5 s apart) sends it
        assertTrue(runUntil(() -> nativeCall("java2cppEventSend(1002") != null, 6000));
        // The coordinates follow the event code as lat,lon.
        assertEquals("java2cppEventSend(1002, 48.85,2.35)", nativeCall("java2cppEventSend(1002"));
        setFix(31.23, 121.47); // a known fix is sent at once
        TPLocationMgr.getLocation();
        ShadowLooper.idleMainLooper();
        assertTrue(natives().contains("java2cppEventSend(1002, 31.23,121.47)"));

        // Clearing every provider's last-known fix makes the next request poll without success.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (String p : lm.getAllProviders()) {
            shadowOf(lm).setLastKnownLocation(p, null);
        }
        TPLocationMgr.getLocation(); // no fix in four checks: it gives up and stops the updates
        ShadowLooper.idleMainLooper();
        // A single update listener is active while the poller runs; 17 s leaves room for all its
        // checks before the listener is removed.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        assertTrue(runUntil(() -> shadowOf(lm).getLocationUpdateListeners().isEmpty(), 17000));
    }

    /**
     * Sets the same fix on every provider, so whichever provider the code asks returns it.
     */
    private void setFix(double lat, double lon) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        for (String p : lm.getAllProviders()) {
            shadowOf(lm).setLastKnownLocation(p, fix);
        }
    }

    @Test
    public void localNotificationScheduledFiredTappedCancelled() throws Exception {
        launch(null);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalNotificationManager.alarmNotify(activity, "not json"); // ignored
        long now = System.currentTimeMillis();
        // triggerOffset is in seconds: 60 gives a trigger about 60000 ms after now, checked with 5
        // s of slack.
        LocalNotificationManager.alarmNotify(activity, "{\"id\":7,\"title\":\"Free coins\",\"body\":\"Your bonus is ready\",\"triggerOffset\":60}");
        // intervalAtMillis 3600 is expected to become a repeat interval of 3600 * 1000 ms, so the
        // value is treated as seconds.
        LocalNotificationManager.alarmNotify(activity, "{\"id\":8,\"title\":\"Daily\",\"body\":\"Spin\",\"tag\":\"once\",\"triggerOffset\":10,\"intervalAtMillis\":3600}");
        ShadowAlarmManager.ScheduledAlarm alarm = null, repeating = null;
        // Alarms are matched by the id extra of their saved intents, so the test does not depend
        // on their order.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            int id = shadowOf(a.operation).getSavedIntent().getIntExtra("id", 0);
            alarm = id == 7 ? a : alarm;
            repeating = id == 8 ? a : repeating;
        }
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);
        assertEquals(3600 * 1000L, repeating.getIntervalMs());

        // the alarm goes off: the receiver posts the notification
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(nm).getNotification(7);
        assertNotNull(n);
        assertNotNull(n.getSmallIcon());
        assertEquals("Free coins", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Your bonus is ready", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // tapping it opens the game (no className was given)
        n.contentIntent.send();
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        // CLEAR_TOP brings the game's activity to the front, clearing any activities above it.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // After both cancel calls no alarm is left; id 9 was never scheduled and is simply
        // included in the list.
        LocalNotificationManager.cancelNotify(activity, 7);
        assertNull(shadowOf(nm).getNotification(7));
        LocalNotificationManager.cancelNotifyArray(activity, "{\"nids\":[8,9]}");
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void packageTypeFromManifest() {
        launch(null);
        // initSession reads the manifest values, so the getters are only checked after it.
        PackageType.instance().initSession(activity);
        assertEquals(PackageType.PT_GOOGLE_EN_FACEBOOK, PackageType.instance().getPackageType());
        assertEquals("casinoslots", PackageType.instance().getPackageAppKeyword());
        assertEquals(0, PackageType.SNS_DISABLE_GAME_LOADSAVE);
    }
}
