/** Stand-in for Unity's game activity (outside code not available here): a plain Activity. */
package com.game.framework.unity;

import android.app.Activity;

public class GameActivity extends Activity {
}
