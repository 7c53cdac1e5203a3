/*
 * Runs the SDK's own activity, which the host starts through SDKTxwyPassport. It passes each
 * player action to the CometPassport singleton, the Facebook and Google helpers, or a browser. The
 * three input fields exist only once showSignIn has run; onClick reads them, and the click
 * listeners are set in that same method. A payment listener stays in the static
 * CometOptions.m_payment_delegete between thirdPay and onBackPressed, so this screen and the SDK
 * share it.
 */
package com.soldevel.passport.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.GoogleHelper;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

/**
 * The SDK's screen: the sign-in form (extra "autologin"), or a web page in fl_content (extra
 * "type": thirdPay, bugReport, userCenter).
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Assigned only in showSignIn. For the web-page types they stay null, but no click listener is
     * set then either, so onClick is never reached.
     */
    private EditText mAccount;
    private EditText mPassword;
    private EditText mConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Returning here skips the txwy_main layout, because showSignIn sets its own txwy_signin
        // layout.
        if (intent.hasExtra("autologin")) {
            showSignIn();
            return;
        }
        setContentView(XDHelper.getIdentifier(this, "txwy_main", "layout"));
        String type = intent.getStringExtra("type");
        String svrId = intent.getStringExtra("svrId");
        // When "type" is missing or unknown, the screen shows the txwy_main layout with nothing
        // loaded into it.
        if ("thirdPay".equals(type)) {
            // Passes 0 and 0.0 for the two numeric arguments, the level extra (0 when absent), and
            // the shared static payment listener.
            CometPassport.model().thirdPay(this, svrId, 0, 0.0, intent.getStringExtra("mark"),
                    intent.getIntExtra("level", 0), CometOptions.m_payment_delegete);
        } else if ("bugReport".equals(type)) {
            CometPassport.model().bugReport(this, svrId, intent.getStringExtra("nickname"),
                    intent.getStringExtra("version"));
        } else if ("userCenter".equals(type)) {
            CometPassport.model().userCenter(this, svrId, intent.getStringExtra("nickname"),
                    intent.getStringExtra("version"));
        }
    }

    /**
     * The form; while the last sign-in is still saved, it signs in again on this device at once.
     */
    private void showSignIn() {
        setContentView(XDHelper.getIdentifier(this, "txwy_signin", "layout"));
        mAccount = (EditText) findViewById(XDHelper.getIdentifier(this, "et_account", "id"));
        mPassword = (EditText) findViewById(XDHelper.getIdentifier(this, "et_password", "id"));
        mConfirm = (EditText) findViewById(XDHelper.getIdentifier(this, "et_confirm", "id"));
        // Prefills the account with the last saved login name, or leaves it empty when none is
        // saved.
        mAccount.setText(SP.getString(this, Constants.LAST_LOGIN_NAME, ""));
        // Each of these ids must exist in txwy_signin. Otherwise findViewById returns null and
        // setOnClickListener throws before any automatic sign-in runs.
        String[] buttons = {"btn_signin", "btn_register", "btn_guest", "btn_facebook", "btn_google", "btn_forget"};
        for (String name : buttons) {
            findViewById(XDHelper.getIdentifier(this, name, "id")).setOnClickListener(this);
        }

        // Sign-in starts at once only if a sign-in type was saved. "zenlelix" goes to
        // signWithXDTwice. Any other non-empty type goes to signWithDevice, and only when
        // CometUtility.verifyPassword passes. An empty type leaves the form waiting for the
        // player.
        String inType = SP.getString(this, Constants.INTYPE, "");
        if (inType.equals("zenlelix")) {
            CometPassport.model().signWithXDTwice(this);
        } else if (inType.length() > 0 && CometUtility.verifyPassword(this)) {
            CometPassport.model().signWithDevice(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Both text fields are read on every click, even for buttons that don't use them.
        int id = v.getId();
        String account = mAccount.getText().toString();
        String password = mPassword.getText().toString();
        if (id == XDHelper.getIdentifier(this, "btn_signin", "id")) {
            // Password sign-in passes an empty string and 0 as the last two arguments.
            CometPassport.model().signIn(this, account, password, "", 0);
        } else if (id == XDHelper.getIdentifier(this, "btn_register", "id")) {
            // Registration also sends the confirm field; this method does not compare it with the
            // password.
            CometPassport.model().registSubmit(this, account, password, mConfirm.getText().toString());
        } else if (id == XDHelper.getIdentifier(this, "btn_guest", "id")) {
            CometPassport.model().signWithGuest(this);
        } else if (id == XDHelper.getIdentifier(this, "btn_facebook", "id")) {
            FacebookHelper.model().doLogin(this);
        } else if (id == XDHelper.getIdentifier(this, "btn_google", "id")) {
            GoogleHelper.geteEmail(this);
        } else if (id == XDHelper.getIdentifier(this, "btn_forget", "id")) {
            CometUtility.startBrower(this, Uri.parse("http://" + CometOptions.getForgetPasswordHost(this)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the SDK after the framework's handling, whatever its request code.
        // This includes the store purchase screen's answer.
        SDKTxwyPassport.handleActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Leaving with back ends the screen; a web payment waiting for it is told that it was
     * cancelled.
     */
    @Override
    public void onBackPressed() {
        // The listener is taken and cleared before onCancel runs. So the shared static field no
        // longer holds it, and a later back press cannot report the same payment twice.
        SDKTxwyPassport.PaymentListener listener = CometOptions.m_payment_delegete;
        CometOptions.m_payment_delegete = null;
        if (listener != null) {
            listener.onCancel();
        }
        finish();
    }
}
