/*
 * Builds an ACTION_SEND intent aimed at one app package and starts it. The text goes in
 * EXTRA_TEXT. When a bitmap is given, the image is saved to MediaStore and attached as
 * EXTRA_STREAM. Both public methods only choose the package and the text, then call send.
 */
package com.soldevel.passport.xdsdk.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.net.URL;

/**
 * Sends a text and an image to an installed app with ACTION_SEND.
 */
public class ShareHelper {
    public static void shareToTwitter(Activity act, String msg, URL url, Bitmap bitmap) {
        send(act, "com.twitter.android", url == null ? msg : msg + " " + url, bitmap);
    }

    public static void shareToKakao(Activity act, Bitmap bitmap, String content) {
        send(act, "com.kakao.story", content, bitmap);
    }

    private static void send(Activity act, String packageName, String text, Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (bitmap != null) {
            // Saves the bitmap to the shared image store with the title "share" and the text as
            // its description. It returns the new content URI as a string, or null when saving
            // fails.
            String image = MediaStore.Images.Media.insertImage(act.getContentResolver(), bitmap, "share", text);
            // If saving fails, the intent stays text/plain and only the text is shared.
            if (image != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
            }
        }
        // Because setPackage limits matching to that one package, this throws
        // ActivityNotFoundException when the package is not installed.
        act.startActivity(intent);
    }
}
