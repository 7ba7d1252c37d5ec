/*
 * Drives GameActivity through GameTestCase's launch helpers. It checks that the system bars stay
 * hidden with the screen kept on in landscape, that going to background writes a hashed save and
 * the user id, that a return after 31 s reloads the status while 5 s does not, that startup
 * proceeds when getStatus3 is held up, and that one back press reaches the game once without
 * finishing the activity. Assertions read recorded native calls, log messages and GameServer's
 * request records.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.game.utils.SNSConfigManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.GameServer;

/** Jobs 1, 3, 4: start (also without a status reply), background/foreground, back key. */
// The config manager's clock (System.currentTimeMillis) follows Robolectric's clock here, so time away can pass.
@Config(instrumentedPackages = "com.game.utils.SNSConfigManager")
public class ActivityJobsTest extends GameTestCase {
    /**
     * The three flags the activity must keep set; uiFlags masks the visibility with them so other
     * bits are ignored.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private int uiFlags() {
        return activity.getWindow().getDecorView().getSystemUiVisibility() & HIDDEN;
    }

    @Test
    public void startsFullScreenLandscapeKeptOnWithHelpers() {
        launch(null);
        assertEquals(HIDDEN, uiFlags());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Once launched, both helpers hold the live activity.
        assertSame(activity, TPHelper.m_MainActivity);
        assertSame(activity, SNSConfigManager.getConfigManager().getContext());
        // the system shows the bars again: they are hidden once more
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(HIDDEN, uiFlags());
        // and again when coming back from another screen
        controller.pause();
        decor.setSystemUiVisibility(0);
        controller.resume();
        assertEquals(HIDDEN, uiFlags());
    }

    @Test
    public void backgroundSavesAndLongAbsenceReloadsStatus() {
        launchAndSync();
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        GameServer server = GameServer.start();
        // Baseline count, so later checks see only new status requests.
        int statusCalls = server.requests("/getStatus3.php").size();
        String saveFile = mgr.getSaveFileName();
        // No save exists before the activity goes to background.
        assertFalse(mgr.isUserFileExists(saveFile));
        activity.getSharedPreferences("SNSConfig", 0).edit().clear().commit(); // no config on disk yet

        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        String save = mgr.readHashedSaveData(activity.getFileStreamPath(saveFile).getPath());
        assertNotNull("the local save is written with a valid hash", save);
        assertTrue(save, save.contains("level"));
        // The prefs were cleared above, so the userID found here was written during the stop.
        assertEquals(mgr.getCurrentUserID(), activity.getSharedPreferences("SNSConfig", 0).getString("userID", null));

        // back after a few seconds: no new status, the game is told it resumed
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // Baseline of resume notifications before coming back.
        int resumed = count("onResumeFromBackgroundNative");
        controller.restart().resume();
        run(300);
        assertEquals(statusCalls, server.requests("/getStatus3.php").size());
        assertTrue(count("onResumeFromBackgroundNative") > resumed);

        // away for 31 s: the status is loaded again for the same user
        controller.pause().stop();
        // Only the looper clock moves; no real waiting happens.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        controller.restart().resume();
        assertTrue(runUntil(() -> server.requests("/getStatus3.php").size() > statusCalls, 4000));
        assertEquals(mgr.getCurrentUserID(), last(server, "/getStatus3.php").get("userID"));
        assertTrue(runUntil(() -> logged("loadFinished:status=6"), 4000));
    }

    @Test
    public void startsEvenWhenStatusDoesNotAnswerIn4s() throws Exception {
        // Host and port of GameServer for a raw socket.
        URI base = URI.create(GameServer.start().baseUrl());
        // another client keeps the stand-in (one request at a time) busy: getStatus3 waits behind it
        try (Socket slow = new Socket(base.getHost(), base.getPort())) {
            OutputStream out = slow.getOutputStream();
            // The headers promise a 2-byte body that is not sent yet, so the server stays inside
            // this request.
            out.write("POST /slow HTTP/1.1\r\nHost: x\r\nContent-Length: 2\r\n\r\n".getBytes("UTF-8"));
            out.flush();
            run(200); // the stand-in takes it up first
            launch(null);
            assertTrue(runUntil(() -> logged("startGameScene"), 6000));
            assertTrue(logged("getStatus timeout, continue"));
            // With no status reply, no user id has been set when the scene starts.
            assertEquals("", SNSConfigManager.getConfigManager().getCurrentUserID());
            assertNotNull(nativeCall("setGameData"));
            // The two bytes "ok" complete the body announced by Content-Length: 2, which frees the
            // server for getStatus3.
            out.write("ok".getBytes("UTF-8"));
            out.flush();
            // Blocks until the server answers, so the socket is not closed before the slow request
            // ends.
            slow.getInputStream().read();
        }
        // the late reply is stored, the scene is not started again
        assertTrue(runUntil(() -> !SNSConfigManager.getConfigManager().getCurrentUserID().isEmpty(), 3000));
        run(300);
        // Exactly one startGameScene log, even though the status reply arrived after the timeout
        // path had started the scene.
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> "startGameScene".equals(l.msg)).count());
    }

    @Test
    public void backKeyReachesTheGameAndDoesNotFinish() {
        launch(null);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 0, 1)); // held: not sent again
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals("onCallLuaEventNative(back)", nativeCall("onCallLuaEventNative"));
        // The down event was dispatched twice but counted once, and the up event adds no call.
        assertEquals(1, count("onCallLuaEventNative"));
        assertFalse(activity.isFinishing());
    }

    /**
     * Counts recorded native calls that start with the prefix, for example
     * onResumeFromBackgroundNative.
     */
    private static int count(String prefix) {
        int n = 0;
        for (String call : natives()) {
            n += call.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /**
     * Parameters of the newest request to the path; throws IndexOutOfBoundsException when there is
     * none.
     */
    private static Map<String, String> last(GameServer server, String path) {
        List<Map<String, String>> list = server.requests(path);
        return list.get(list.size() - 1);
    }
}
