/** Stand-in for the Kakao SDK's KakaoSDK (outside code not available here): keeps the app's adapter. */
package com.kakao.auth;

import android.util.Log;

public class KakaoSDK {
    private static KakaoAdapter adapter;

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
        Log.d("KakaoSDK", "init " + adapter.getApplicationContext().getPackageName());
    }
}
