package com.game;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.internal.LocalGraph;
import com.game.apphelper.SNSGameHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.GameServer;
import standin.ShadowSNSGameHelperBase;

/**
 * Base of the job tests: the stand-in server and native library, GameActivity as the host starts it,
 * and the main looper run in step with real time so the server's replies arrive before the code's timers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class GameTestCase {
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void resetStandIns() {
        ShadowSNSGameHelperBase.reset();
        LocalGraph.reset();
        AccessToken.setCurrentAccessToken(null);
        GameServer.start();
    }

    @After
    public void destroyActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Creates, starts and resumes GameActivity with the given intent (null: the launcher's). */
    protected GameActivity launch(Intent intent) {
        controller = intent == null ? Robolectric.buildActivity(GameActivity.class)
                : Robolectric.buildActivity(GameActivity.class, intent);
        activity = controller.setup().get();
        return activity;
    }

    /** Launches and runs the startup sync with the stand-in server until the game scene has started. */
    protected GameActivity launchAndSync() {
        launch(null);
        if (!runUntil(() -> logged("startGameScene"), 8000)) {
            throw new AssertionError("the startup sync did not reach startGameScene");
        }
        return activity;
    }

    /** Clears the game's extra info, as a new game's save does. */
    protected static void newGameData() throws Exception {
        SNSGameHelper.getHelper().saveGameData("{\"extInfo\":{}}");
    }

    /** Runs the main looper in step with real time until cond holds or maxMillis pass. */
    protected static boolean runUntil(BooleanSupplier cond, long maxMillis) {
        for (long t = 0; t <= maxMillis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Runs the main looper in step with real time for millis. */
    protected static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** The result of check, run on a thread of its own; fails when it does not end within millis. */
    protected static <T> T within(long millis, Callable<T> check) throws Exception {
        FutureTask<T> task = new FutureTask<T>(check);
        Thread thread = new Thread(task);
        thread.setDaemon(true); // a hung check does not keep the JVM alive
        thread.start();
        return task.get(millis, TimeUnit.MILLISECONDS);
    }

    /** The calls the game's native side received, as NAME(args). */
    protected static List<String> natives() {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native")) {
            out.add(item.msg);
        }
        return out;
    }

    /** The first native call starting with prefix, or null. */
    protected static String nativeCall(String prefix) {
        for (String call : natives()) {
            if (call.startsWith(prefix)) {
                return call;
            }
        }
        return null;
    }

    /** Whether any log line (any tag) contains text. */
    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
