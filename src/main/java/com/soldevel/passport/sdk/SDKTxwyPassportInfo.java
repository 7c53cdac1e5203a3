package com.soldevel.passport.sdk;

/**
 * The signed-in player, as SDKTxwyPassport.getPassportInfo returns it.
 */
public class SDKTxwyPassportInfo {
    /**
     * These are plain public fields with no checks; the example reads uid, uname, isGuest and sid.
     */
    public String sid;
    public int uid;
    public String uname;
    public boolean isGuest;
    public boolean isBindPhoneNum;
    public String platform_uid;
}
