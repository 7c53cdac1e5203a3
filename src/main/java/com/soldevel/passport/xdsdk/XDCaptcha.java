/*
 * Shows a dialog with a single text field and, on confirm, sends a registration or sign-in again.
 * The user name and password come from values saved earlier in SP under the "xd_temp_uname" and
 * "xd_temp_password" keys. The type given to show picks the path: "register" calls registSubmit
 * with the saved "xd_temp_confirm" value, and any other type calls signIn with the code the player
 * typed. getInstance builds a new object on each call, bound to the given activity.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.soldevel.passport.xdsdk.utils.SP;

/**
 * Asks the player for the verification code, then sends the stored sign-in or registration again.
 */
public class XDCaptcha {
    private final Activity mActivity;

    private XDCaptcha(Activity activity) {
        mActivity = activity;
    }

    public static XDCaptcha getInstance(Activity activity) {
        return new XDCaptcha(activity);
    }

    public void show(final String type) {
        final EditText code = new EditText(mActivity);
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(XDHelper.getIdentifier(mActivity, "MSG_CAPTCHA", "string")))
                .setView(code)
                .setPositiveButton(mActivity.getString(XDHelper.getIdentifier(mActivity, "ERROR_CONFIRM", "string")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Values that were never saved fall back to "", and the request is
                                // still sent with those empty fields.
                                String uname = SP.getString(mActivity, "xd_temp_uname", "");
                                String password = SP.getString(mActivity, "xd_temp_password", "");
                                // Only the exact lowercase "register" takes the registration path.
                                // A null type throws NullPointerException when the button is
                                // pressed.
                                if (type.equals("register")) {
                                    CometPassport.model().registSubmit(mActivity, uname, password,
                                            SP.getString(mActivity, "xd_temp_confirm", ""));
                                } else {
                                    CometPassport.model().signIn(mActivity, uname, password,
                                            code.getText().toString(), 0);
                                }
                            }
                        })
                .show();
    }
}
