/*
 * Holds endpoint URLs as string constants. Constants with one %s expect a host passed through
 * String.format, and those ending in ? or & are prefixes to which a query string is appended
 * directly.
 */
package com.soldevel.passport.xdsdk;

public class API {
    public static final String Init = "https://%s/api2/init";
    /**
     * SignIn, GetPushContent, Register, both Privacy constants and WegamesApi are complete URLs
     * with no placeholder, so they need no host argument.
     */
    public static final String SignIn = "https://api.partner.example/users/loginService?";
    public static final String SignDevice = "https://%s/api2/device";
    public static final String SignGuest = "https://%s/api2/guest";
    public static final String SignXD = "https://%s/api2/zenlelix?";
    public static final String SignFB = "https://%s/api2/fb";
    public static final String SignWegames = "https://%s/api2/wegames?";
    public static final String SignGoogle = "https://%s/api2/google?";
    public static final String BindFB = "https://%s/api2/guestbinding";
    public static final String BindGG = "https://%s/api2/guestbindgoogle";
    public static final String UserCenter = "https://%s?";
    public static final String GetPushContent = "https://lpush.vendor.example/opts/data.php";
    public static final String Register = "https://api.partner.example/users/registerService?";
    public static final String Privacy = "https://p.g.partner.example/mobile/services/";
    public static final String Privacy_Wegames = "https://www.vendor.example/portal/";
    public static final String WegamesApi = "https://api.gameportal.example/api/";
    public static final String SignXDSEC = "https://%s/api2/device?";

    public static final String getOrder = "http://%s/srv/getorder.ashx?";
    /**
     * Already ends in format=json& so parameters follow directly; the sandbox variant below ends
     * at format=json, so a query appended to it needs its own leading &.
     */
    public static final String submitOrder = "http://%s/pay/googleplay/callback.ashx?format=json&";

    public static final String getSandboxOrder = "http://%s/pay/sandbox/getorder.ashx?";
    public static final String submitSandboxOrder = "http://%s/pay/sandbox/callback.ashx?format=json";
}
