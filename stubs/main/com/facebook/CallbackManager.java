/*
 * Stand-in for the Facebook Android SDK 4.x CallbackManager. The stand-in's login and dialogs
 * answer their registered callbacks on the main looper themselves, so no result comes back through
 * onActivityResult (it returns false).
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
