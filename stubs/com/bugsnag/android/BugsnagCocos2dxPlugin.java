/*
 * Plain stand-in for Bugsnag's Cocos2d-x plugin, which no registry here serves. The plugin
 * reports the engine's native crashes; without the engine there is nothing to register.
 */
package com.bugsnag.android;

import android.util.Log;

public class BugsnagCocos2dxPlugin {

    public static void register() {
        Log.i("Bugsnag", "Cocos2d-x plugin: no engine here, nothing registered");
    }
}
