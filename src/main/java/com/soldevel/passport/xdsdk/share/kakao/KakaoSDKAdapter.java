/*
 * Supplies the Kakao SDK with an application context. Only the application context of the activity
 * passed in is kept, so the adapter does not hold on to the activity itself.
 */
package com.soldevel.passport.xdsdk.share.kakao;

import android.app.Activity;
import android.content.Context;

import com.kakao.auth.KakaoAdapter;

public class KakaoSDKAdapter extends KakaoAdapter {
    private final Context mContext;

    public KakaoSDKAdapter(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    @Override
    public Context getApplicationContext() {
        return mContext;
    }
}
