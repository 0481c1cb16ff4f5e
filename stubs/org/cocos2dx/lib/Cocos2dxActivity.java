/*
 * Plain stand-in for the game engine's activity (org.cocos2dx.lib.Cocos2dxActivity). The engine
 * is not part of this project: there is no GL surface and no GL thread, so tasks meant for the GL
 * thread run on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
