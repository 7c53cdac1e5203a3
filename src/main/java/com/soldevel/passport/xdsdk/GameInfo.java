/*
 * Maps server error messages, which arrive as fixed Chinese strings, to localized string resources
 * looked up by name at runtime.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;

public class GameInfo {

	/**
	 * Any message without a match, including every database and registration failure listed,
	 * resolves to ERROR_NETWORD_FAILED.
	 */
	public static String getXdLanguage(Activity ctx, String info) {
		// The comparison is exact string equality and the first match wins; a null info throws
		// NullPointerException here.
		if (info.equals("验证码错误"))
			return ctx.getString(getIdentifier(ctx, "XD_SDK_MSG_CODE_FAILS",
					"string"));
		else if (info.equals("密码错误"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_PASSWORD_FAILS", "string"));
		else if (info.equals("用户名不合法"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_USERNAME_FAILS", "string"));
		else if (info.equals("用户名不存在"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_USERNAME_NOT_FOUND", "string"));
		else if (info.equals("账号处于锁定中，请通过邮件重置密码！"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_USERNAME_FAILS_LOCK", "string"));
		else if (info.equals("账号被冻结，请联系客服"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_USERNAME_FAILS_FREEZE", "string"));
		else if (info.equals("账号处于申诉中，请通过邮件重置密码！"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_USERNAME_FAILS_APPEAL", "string"));
		else if (info.equals("数据库错误"))
			return ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED",
					"string"));
		else if (info.equals("VeryCD登录暂不可用，请稍后重试"))
			return ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED",
					"string"));
		else if (info.equals("参数不够"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_INVALID_PARAMS", "string"));
		else if (info.equals("请输入图片验证码"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_PICTURE_CODE_FAILS", "string"));
		else if (info.equals("图片验证码错误"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_PICTURE_CODE_FAILS", "string"));
		else if (info.equals("密码不一致"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_PASSWORD_NOT_MATCH", "string"));
		else if (info.equals("2-20个中英文数字"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_REGISTER_FAILS", "string"));
		else if (info.equals("用户名已存在，请更换"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_USERNAME_EXISTED", "string"));
		else if (info.equals("用户名无效"))
			return ctx.getString(getIdentifier(ctx,
					"XD_SDK_MSG_INVALID_USERNAME", "string"));
		else if (info.equals("注册Ucenter失败"))
			return ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED",
					"string"));
		else if (info.equals("数据库错误：保存用户"))
			return ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED",
					"string"));
		else if (info.equals("数据库错误：保存email"))
			return ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED",
					"string"));
		else if (info.equals("数据库错误：保存用户实名"))
			return ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED",
					"string"));
		else if (info.equals("数据库错误：保存用户来源"))
			return ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED",
					"string"));
		else
			return ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED",
					"string"));
	}

	/**
	 * Looks the name up in the app's own package through the application context; an unknown name
	 * yields 0, and getString(0) would then throw Resources.NotFoundException.
	 */
	private static int getIdentifier(Activity ctx, String name, String defType) {
		return ctx.getApplicationContext().getResources()
				.getIdentifier(name, defType, ctx.getPackageName());
	}
}
