/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity: no native library and no GL view; onCreate
 * sets a plain FrameLayout as content (the GL view's place) and records the activity for
 * Cocos2dxHelper.getActivity().
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sActivity = this;
        setContentView(new FrameLayout(this));
    }
}
