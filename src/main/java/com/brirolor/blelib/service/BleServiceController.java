/*
 * A process-wide singleton that holds the application context. start() launches MsgPushService as
 * a foreground service and schedules AliveJobService as a persisted periodic job under JOB_ID.
 * Scheduling is skipped while a job with that id is already pending, so repeated start() calls
 * keep a single schedule.
 */
package com.brirolor.blelib.service;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Keeps the saved watch connected: MsgPushService now, AliveJobService every 15 minutes. */
public class BleServiceController {
    static final int JOB_ID = 0x5a1e;
    @SuppressLint("StaticFieldLeak")
    private static BleServiceController instance;
    private final Context ctx;

    /**
     * Keeps only the application context, so the static instance holds no Activity.
     */
    private BleServiceController(Context c) { ctx = c.getApplicationContext(); }

    public static synchronized BleServiceController getInstance(Context c) {
        if (instance == null) instance = new BleServiceController(c);
        return instance;
    }

    public void start() {
        ctx.startForegroundService(new Intent(ctx, MsgPushService.class));
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null && js.getPendingJob(JOB_ID) == null) {
            // 15 minutes is the shortest period JobScheduler allows for a periodic job.
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, AliveJobService.class))
                    .setPeriodic(15 * 60 * 1000L).setPersisted(true).build());
        }
    }
}
