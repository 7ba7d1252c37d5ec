/*
 * Launches GameActivity under Robolectric on a landscape screen with native graphics, after
 * starting GameServer, and optionally passes a deep-link URI from the launch.uri property. It
 * advances the main looper in 100 ms steps, each matched by a real sleep, for launch.seconds. It
 * then renders the activity's decor view, and the newest shown dialog that is still showing, into
 * PNG files under target/screens.
 */
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import com.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.GameServer;

/**
 * The program's start (README: mvn -q test -Dtest=GameLauncher [-Dlaunch.uri=casinoslots://...]
 * [-Dlaunch.seconds=N]): brings up GameActivity against the stand-in game server, runs the main
 * looper in step with real time, and writes PNGs of the window and of a showing dialog to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {
    @Test
    public void launch() throws Exception {
        // Sends Android log output to standard output.
        ShadowLog.stream = System.out;
        GameServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        String uri = System.getProperty("launch.uri");
        if (uri != null && !uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        Activity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // 100 ms of looper time per 100 ms of real time, so server replies come before the timeouts
        long steps = Long.getLong("launch.seconds", 8) * 10;
        for (long i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // Runs whatever is already due before the snapshot.
        ShadowLooper.idleMainLooper();
        File dir = new File("target/screens");
        dir.mkdirs();
        snap(activity.getWindow().getDecorView(), new File(dir, "activity.png"));
        File dialogPng = new File(dir, "dialog.png");
        // Deleted first so an old dialog.png does not survive a run with no dialog.
        dialogPng.delete();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog and snaps only the first one still showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                snap(dialogs.get(i).getWindow().getDecorView(), dialogPng);
                break;
            }
        }
    }

    private static void snap(View v, File out) throws IOException {
        if (v.getWidth() == 0 || v.getHeight() == 0) { // not laid out yet: fit it to the screen
            DisplayMetrics dm = v.getResources().getDisplayMetrics();
            v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        // Bitmap.createBitmap rejects a zero size, so a view that still measures 0 gives a 1x1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        // The stream is closed even if writing fails.
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + out.getPath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
