/** Stand-in for the Kakao SDK's ISessionCallback (outside code not available here). */
package com.kakao.auth;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(Exception exception);
}
