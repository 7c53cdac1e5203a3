package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SetupTest extends SdkTestCase {
    @Test
    public void setAppInfoInitsAndSavesTheServerSettings() throws Exception {
        server.setAppSetting("update_code", 1);
        server.setAppSetting("update_msg", "Version 2 is out");
        server.setAppSetting("pubkey", "PUBLIC-KEY");
        server.setAppSetting("thirdpay", 2);

        setAppInfo();

        Map<String, String> init = server.requests("/api2/init").get(0);
        assertEquals(APP_ID, init.get("appid"));
        assertEquals("fuid-1", init.get("fuid"));
        assertEquals(SP.getString(game, Constants.DEVICEID, ""), init.get("device_id"));
        assertEquals("PUBLIC-KEY", SP.getString(game, Constants.PUBKEY, ""));
        assertEquals(2, SP.getInt(game, Constants.THIRD_PAY, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertTrue(SP.getString(game, Constants.ADVERTISING_ID, "").length() > 0);
    }

    @Test
    public void guestSignIn() throws Exception {
        signInAsGuest();
        SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(game);
        assertTrue(info.isGuest);
    }
}
