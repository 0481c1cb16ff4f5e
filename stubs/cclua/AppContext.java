/*
 * Plain stand-in for the engine's Lua application activity (cclua.AppContext), which the game's
 * main activity extends. It adds nothing to the engine activity here.
 */
package cclua;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppContext extends Cocos2dxActivity {
}
