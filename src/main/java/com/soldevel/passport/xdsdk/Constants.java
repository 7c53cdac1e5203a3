/*
 * Holds the string keys under which the SDK stores and reads values through the SP helper. For
 * example, FacebookHelper writes the Facebook id under FACEBOOK_ID and reads the app id for event
 * logging under FACKBOOK_APP_ID. Most values repeat their field name, so two keys would only clash
 * if their values matched. The fields are public static but not final, so any code can reassign a
 * key, and writer and reader must see the same value for a stored entry to be found.
 */
package com.soldevel.passport.xdsdk;

public class Constants {
	public static String APPID = "APPID";
	public static String APPKEY = "APPKEY";
	/**
	 * Read by every FacebookHelper event method except onChargeSuccess as the Facebook app id
	 * passed to AppEventsLogger, with an empty default when nothing is stored.
	 */
	public static String FACKBOOK_APP_ID = "FACKBOOK_APP_ID";
	public static String FUID = "FUID";
	public static String DEVICEID = "DEVICEID";
	public static String PASSPORT = "PASSPORT";
	public static String SID = "SID";
	public static String XD_UNAME = "XD_UNAME";
	public static String XD_UID = "XD_UID";
	public static String LOGIN_UNAME = "LOGIN_UNAME";
	public static String LOGIN_PASSWORD = "LOGIN_PASSWORD";
	public static String LOGIN_PASSWORD_TEXT = "LOGIN_PASSWORD_TEXT";
	public static String XD_OPENID = "XD_OPENID";
	public static String INVITER_UID = "INVITER_UID";
	public static String GOOGLE_THIRDPAY = "GOOGLE_THIRDPAY";
	public static String WEB_PAYMENT_LEVEL = "WEB_PAYMENT_LEVEL";
	public static String NOTFIRST = "NOTFIRST";
	public static String IS_BINDPHONENUM = "IS_BINDPHONENUM";
	public static String USERNAME = "USERNAME";
	public static String EMAIL = "EMAIL";
	public static String GOOGLE_OPENID = "GOOGLE_OPENID";
	public static String INTYPE = "INTYPE";
	public static String UID = "UID";
	public static String THIRD_PAY = "THIRD_PAY";
	public static String THIRD_PAY_LEVEL = "THIRD_PAY_LEVEL";
	public static String TIMESTAMP = "TIMESTAMP";
	/**
	 * Written both by FacebookHelper.login, from the profile id, and by FacebookHelper.me, from
	 * the access token's user id.
	 */
	public static String FACEBOOK_ID = "FACEBOOK_ID";
	/**
	 * Written only on the wegames login path, after the Graph request returns a token_for_business
	 * field and before login runs.
	 */
	public static String FACEBOOK_TOKEN_FOR_BUSINESS = "FACEBOOK_TOKEN_FOR_BUSINESS";
	/**
	 * FacebookHelper.login stores an empty string here rather than the real access token.
	 */
	public static String ASSCESS_TOKEN = "ASSCESS_TOKEN";
	public static String FB_NAME = "FB_NAME";
	public static String FB_GENDER = "FB_GENDER";
	/**
	 * Stored with putInt, unlike the string entries around it, so it must be read back with the
	 * matching int getter.
	 */
	public static String FB_AGE = "FB_AGE";
	public static String UPDATE_CODE = "UPDATE_CODE";
	public static String UPDATE_URL = "UPDATE_URL";
	public static String UPDATE_MSG = "UPDATE_MSG";
	public static String PUBKEY = "PUBKEY";
	public static String ADVERTISING_ID = "ADVERTISING_ID";
	public static String LANGUAGE = "LANGUAGE";
	public static String SERVER_ID = "SERVER_ID";
	public static String ROLE_LEVEL = "ROLE_LEVEL";
	public static String ROLE_TUTORIAL = "ROLE_TUTORIAL";
	public static String ROLE_ACHIEVEMENT = "ROLE_ACHIEVEMENT";
	public static String ROLE_CREATE = "ROLE_CREATE";
	public static String TERMS_AGREE = "TERMS_AGREE";
	public static String LOGIN_MSG = "LOGIN_MSG";
	public static String IS_GUEST_LOGIN = "IS_GUEST_LOGIN";
	public static String IS_ALERT_GUEST_LOGIN = "IS_ALERT_GUEST_LOGIN";
	public static String IS_GUEST_RECHARGE = "IS_GUEST_RECHARGE";
	public static String GUEST_RECHARGE_ALERT_TIME = "GUEST_RECHARGE_ALERT_TIME";
	public static String STORE_REVIEW = "STORE_REVIEW";
	public static String SHOW_REVIEW_DIALOG_HISTORY_TIME = "SHOW_REVIEW_DIALOG_HISTORY_TIME";
	public static String SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG = "SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG";
	public static String LAST_LOGIN_NAME = "LAST_LOGIN_NAME";
	
	public static String PUSH_CONTENT="PUSH_CONTENT";
	public static String PUSH_HISTORY="PUSH_HISTORY";
	/**
	 * From here on the values are lowercase and differ from their field names, so code that builds
	 * a key from the field name would not match them.
	 */
	public static String WEGAMES_PLATFORM_UID="platform_uid";
	public static String WEGAMES_PLATFORM_USERNAME="platform_uname";
	public static String GLINK_CAN_SHOW="glink_can_show";

	//登录类型
	public static String LOGIN_TYPE = "login_type";
	//是否能游客转正
	public static String CAN_REPAYMENT = "can_repayment";
}
