package com.soldevel.passport.xdsdk.pull;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.soldevel.passport.xdsdk.utils.LogUtil;

/**
 * Its runs only wake the app; each one ends at once.
 */
public class WakeUpJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtil.d("SDK WakeUpJobService", "onStartJob");
        // false means no work keeps running, so the job ends now and jobFinished is not needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means nothing is rescheduled when the system stops the job.
        return false;
    }
}
