/*
 * Stand-in for the Facebook Android SDK 4.x AccessTokenTracker: tracks from construction until
 * stopTracking(), told of every change of the current AccessToken. Needs no SDK initialisation.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> tracking = new ArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        synchronized (tracking) {
            tracking.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    static void report(AccessToken oldToken, AccessToken newToken) {
        List<AccessTokenTracker> trackers;
        synchronized (tracking) {
            trackers = new ArrayList<AccessTokenTracker>(tracking);
        }
        for (AccessTokenTracker t : trackers) {
            t.onCurrentAccessTokenChanged(oldToken, newToken);
        }
    }
}
