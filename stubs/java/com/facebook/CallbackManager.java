/**
 * Stand-in for the Facebook SDK's CallbackManager (outside code not available here): hands
 * activity results to the login/share handlers registered on it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Returns false when no handler is registered for requestCode. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
