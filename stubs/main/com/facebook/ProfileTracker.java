/*
 * Stand-in for the Facebook Android SDK 4.x ProfileTracker. This stand-in keeps no Profile, so no
 * change is ever reported; it needs no SDK initialisation.
 */
package com.facebook;

public abstract class ProfileTracker {

    public ProfileTracker() {
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
