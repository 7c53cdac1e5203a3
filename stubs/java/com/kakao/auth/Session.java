/**
 * Stand-in for the Kakao SDK's Session (outside code not available here): the Kakao login session.
 * A run plays the Kakao login screen by handing back a result for REQUEST_CODE to
 * handleActivityResult: RESULT_OK opens the session, any other code fails it; the callbacks are told.
 */
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public static final int REQUEST_CODE = 0x6B61;

    private static final Session CURRENT = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
    private boolean opened;

    public static Session getCurrentSession() {
        return CURRENT;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        opened = resultCode == Activity.RESULT_OK;
        for (ISessionCallback callback : new ArrayList<ISessionCallback>(callbacks)) {
            if (opened) {
                callback.onSessionOpened();
            } else {
                callback.onSessionOpenFailed(new Exception("Kakao login not completed, result code " + resultCode));
            }
        }
        return true;
    }

    public boolean isOpened() {
        return opened;
    }
}
