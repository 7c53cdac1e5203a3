/*
 * Builds a JobInfo for WakeUpJobService and passes it to the system JobScheduler through the
 * application context. getInstance makes a new manager on each call. Every job uses the same fixed
 * id, so scheduling again replaces the pending job instead of adding a second one.
 */
package com.soldevel.passport.xdsdk.pull;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.soldevel.passport.xdsdk.utils.LogUtil;

/**
 * Schedules the periodic job that wakes the app in the background.
 */
public class JobSchedulerManager {
    private static final int JOB_ID = 1;
    /**
     * 15 * 60 * 1000 = 900000 ms. This is the smallest period JobInfo accepts for periodic jobs
     * from API 24 on.
     */
    private static final long PERIOD = 15 * 60 * 1000;
    private final Context mContext;

    private JobSchedulerManager(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    public static JobSchedulerManager getInstance(Context ctx) {
        return new JobSchedulerManager(ctx);
    }

    public void buildJob() {
        JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(mContext, WakeUpJobService.class))
                .setPeriodic(PERIOD)
                .build();
        // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), and the value is only logged.
        int result = scheduler.schedule(job);
        LogUtil.d("SDK JobSchedulerManager", "buildJob: " + result);
    }
}
