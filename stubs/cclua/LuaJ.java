/*
 * Plain stand-in for the engine's Lua bridge (cclua.LuaJ). The Lua scripts are not here, so what
 * Lua would receive is written to the log under the tag "LuaJ": events as "event NAME: DATA",
 * results for a Lua function as "function ID: VALUE".
 */
package cclua;

import android.util.Log;

public class LuaJ {
    public static final String TAG = "LuaJ";

    public static void dispatchEvent(String name, String data) {
        Log.i(TAG, "event " + name + ": " + data);
    }

    public static void callLuaFunctionWithString(int functionId, String value) {
        Log.i(TAG, "function " + functionId + ": " + value);
    }
}
