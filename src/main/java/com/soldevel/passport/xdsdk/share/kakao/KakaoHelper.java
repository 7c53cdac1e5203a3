/*
 * Routes activity results to the current Kakao session. It also supplies a session callback whose
 * only effect is to log whether the session opened.
 */
package com.soldevel.passport.xdsdk.share.kakao;

import android.app.Activity;
import android.content.Intent;

import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.soldevel.passport.xdsdk.utils.LogUtil;

public class KakaoHelper {
    private static final String TAG = "SDK KakaoHelper";

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns whether the current session recognised and handled the result. The Kakao session
        // must already be initialised when this is called.
        return Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both outcomes are only logged under the "SDK KakaoHelper" tag. PassportTest looks for "kakao
     * session opened" in that log.
     */
    public static class MySessionStatusCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            LogUtil.d(TAG, "kakao session opened");
        }

        @Override
        public void onSessionOpenFailed(Exception exception) {
            LogUtil.d(TAG, "kakao session open failed: " + exception);
        }
    }
}
