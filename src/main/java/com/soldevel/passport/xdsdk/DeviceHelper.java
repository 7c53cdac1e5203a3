package com.soldevel.passport.xdsdk;

import android.app.Activity;

import com.soldevel.passport.xdsdk.utils.SP;

import java.util.UUID;

public class DeviceHelper {
    /**
     * An id of this install: made once, then read back from the settings.
     */
    public static String getDeviceID(Activity ctx) {
        // "" means no id is stored yet. The new random UUID is saved, so later calls return the
        // same id until the settings are cleared.
        String id = SP.getString(ctx, Constants.DEVICEID, "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            SP.putString(ctx, Constants.DEVICEID, id);
        }
        return id;
    }
}
