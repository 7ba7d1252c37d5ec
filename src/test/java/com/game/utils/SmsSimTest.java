/*
 * Tests two device helpers under Robolectric. One is a receiver for the SMS-sent broadcast, whose
 * toast depends on the phone number and the result code. The other is SIMCardInfo, whose provider
 * type comes from the subscriber id set on the shadow TelephonyManager while System.out is
 * captured.
 */
package com.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.game.GameTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class SmsSimTest extends GameTestCase {

    @Test
    public void smsResultToastsByNumber() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered on the application, so the broadcasts below reach it with no activity
        // involved.
        app.registerReceiver(new SMSSendResultReceiver(), new IntentFilter("MAXIS_SENT_SMS_ACTION"));
        send(app, "23110", Activity.RESULT_OK);
        assertEquals("send msg success.", ShadowToast.getTextOfLatestToast());
        send(app, "23111", Activity.RESULT_OK);
        assertEquals("address error.", ShadowToast.getTextOfLatestToast());
        send(app, "23110", Activity.RESULT_CANCELED); // not sent: no toast
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private static void send(Application app, String number, int resultCode) {
        Intent sent = new Intent("MAXIS_SENT_SMS_ACTION").putExtra("KEY_PHONENUM", number);
        // An ordered broadcast carries an initial result code for the receiver to read. Idling the
        // main looper delivers it before the toast checks.
        app.sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void providerTypeByImsiPrefix() {
        Application app = RuntimeEnvironment.getApplication();
        SIMCardInfo sim = new SIMCardInfo(app);
        // Each pair is a subscriber id and the expected type; both null and an unlisted prefix
        // give 0.
        String[][] cases = {{null, "0"}, {"460001234567890", "1"}, {"460071234567890", "1"},
                {"460011234567890", "2"}, {"460031234567890", "3"}, {"502171234567890", "4"},
                {"310260123456789", "0"}};
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures anything printed; finally restores System.out even when an assertion fails.
        System.setOut(new PrintStream(printed));
        try {
            for (String[] c : cases) {
                shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(c[0]);
                assertEquals(String.valueOf(c[0]), Integer.parseInt(c[1]), sim.getProviderType());
            }
        } finally {
            System.setOut(out);
        }
        assertFalse("the IMSI stays out of the log", printed.toString().contains("1234567"));
    }
}
