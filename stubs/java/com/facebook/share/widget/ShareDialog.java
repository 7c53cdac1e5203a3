/**
 * Stand-in for the Facebook SDK's ShareDialog (outside code not available here): sharing goes
 * through the Facebook app, started with startActivityForResult(ACTION_SEND intent, package
 * "com.facebook.katana", type "image/*", the first photo's Bitmap as Parcelable extra "photo",
 * REQUEST_CODE).
 * A run plays the Facebook app by handing back, for REQUEST_CODE: RESULT_OK (+ extra "post_id")
 * -> onSuccess; RESULT_OK + extra "error" -> onError; any other result code -> onCancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public static final int REQUEST_CODE = 0xFB01;
    public static final String EXTRA_PHOTO = "photo";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";

    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
                }
            }
        });
    }

    /**
     * The mode is ignored in this stub; the Facebook SDK uses it to choose the native app, web or
     * feed dialog.
     */
    public void show(SharePhotoContent content, Mode mode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.facebook.katana");
        intent.setType("image/*");
        intent.putExtra(EXTRA_PHOTO, content.getPhotos().get(0).getBitmap());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
