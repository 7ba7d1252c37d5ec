/*
 * Stand-in for Fabric (Crashlytics' host SDK): takes the kits and logs them (tag "Fabric").
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        for (Kit kit : kits) {
            names.append(' ').append(kit.getClass().getSimpleName());
        }
        Log.i("Fabric", "with" + names);
        return new Fabric();
    }
}
