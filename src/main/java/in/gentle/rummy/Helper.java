package in.gentle.rummy;

import android.content.Context;

import cclua.LuaJ;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Hands results to Lua. Lua runs on the engine's GL thread, so each result is delivered there. A
 * Lua function id is kept by the engine and may receive any number of results.
 */
public class Helper {
    private static Cocos2dxActivity context;

    public static void setContext(Context c) {
        context = (Cocos2dxActivity) c;
    }

    public static void luaJ(final int callback, final String result) {
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaJ.callLuaFunctionWithString(callback, result);
            }
        });
    }
}
