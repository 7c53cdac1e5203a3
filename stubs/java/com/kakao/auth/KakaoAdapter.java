/** Stand-in for the Kakao SDK's KakaoAdapter (outside code not available here): gives the SDK the app context. */
package com.kakao.auth;

import android.content.Context;

public abstract class KakaoAdapter {
    public abstract Context getApplicationContext();
}
