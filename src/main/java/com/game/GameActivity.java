/*
 * Sets up the game's main activity. On creation it starts crash reporting, hides the status and
 * navigation bars, keeps the screen on, locks to sensor landscape, and hands the activity to the
 * static helpers and SDK wrappers. The bar hiding is applied again from a system UI visibility
 * listener and on every resume, because a touch or focus change can bring the bars back. A
 * separate private routine logs a Base64 SHA digest of each signing certificate of a named
 * package.
 */
package com.game;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.game.apphelperbase.SlotsCasinoBase;
import com.game.utils.AdHelperAdMob;
import com.game.utils.FirebaseHelper;
import com.game.utils.FlurryAnalyticsHelper;
import com.game.utils.NovasmobiHelper;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GameActivity extends SlotsCasinoBase {
    private static native boolean nativeIsDebug();

    private static native boolean nativeIsLandScape();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform requires super.onCreate to run before the activity's window and services
        // are used.
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // When the system shows the bars again, for example after a swipe from the screen edge,
        // this callback reapplies the full-screen flags.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setHideVirtualKey(getWindow());
            }
        });
        setHideVirtualKey(getWindow());
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // TPHelper keeps this activity in a static field that its other methods read, so this call
        // must come before any of them run.
        TPHelper.initDDHelper(this);
        // This only stores the activity; no location is requested until TPLocationMgr.getLocation
        // is called.
        TPLocationMgr.getInstance().init(this);
        AdHelperAdMob.getHelper().initialize(this);
        FlurryAnalyticsHelper.getHelper().initialize(this);
        FirebaseHelper.getHelper().initialize(this);
        NovasmobiHelper.getHelper().init(this);
    }

    private void setHideVirtualKey(Window window)
    //    set hiding virtual key button
    {
        // On API 21 and up the bars are hidden in sticky immersive mode and the layout extends
        // under them. The status bar is transparent, and the navigation bar, when shown, is black
        // at alpha 0x50 of 0xFF. API 19 and 20 only make both bars translucent, and older versions
        // are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window windows = getWindow();
            windows.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            windows.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            windows.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            windows.setStatusBarColor(Color.TRANSPARENT);
            windows.setNavigationBarColor(Color.parseColor("#50000000"));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window windows = getWindow();
            windows.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            windows.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flags are reapplied on resume because they can be cleared while the activity is in
        // the background.
        setHideVirtualKey(getWindow());
    }

    private void printFacebookKeyHash() {
        try {
            PackageInfo info;
            info = getPackageManager().getPackageInfo("com.joybean.VegasOfFun", PackageManager.GET_SIGNATURES);
            // Each signing certificate gets its own digest, so a package signed with several
            // certificates logs several lines.
            for (Signature signature : info.signatures) {
                MessageDigest md;
                // The name "SHA" selects SHA-1, and the 20-byte digest is Base64 encoded with
                // Base64.DEFAULT, which appends a line break to the output.
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("facebook KeyHash:", "KeyHash:" + keyhash);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not installed nothing is digested, but the closing log line below
            // still runs.
            Log.d("facebook KeyHash:", "NameNotFoundException");

        } catch (NoSuchAlgorithmException e) {
            Log.d("facebook KeyHash:", "NoSuchAlgorithmException");
        }
        Log.d("facebook KeyHash:", "slots oncreate()");
    }
}
