/*
 * Stand-in for the Cocos2d-x engine's Java-to-script bridge. There is no script engine here:
 * the script is written to the Android log, so a run shows it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
