/*
 * Runs a scheduled job that starts MsgPushService, as a foreground service from Android O on, and
 * then starts BleServiceController. The job is reported finished from inside onStartJob without a
 * reschedule, so each run is one-shot. A static instance reference is set when the job starts and
 * cleared in onDestroy, and isRunning() reads it.
 */
package com.brirolor.blelib.service;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brirolor.blelib.util.Logger;

public class AliveJobService extends JobService {

    @SuppressLint("StaticFieldLeak")
    private static volatile AliveJobService instance = null;

    /**
     * Below Android P the check is skipped and this returns true; from P on it reflects whether
     * FOREGROUND_SERVICE is granted.
     */
    private boolean hasForegroundPermission() {
        boolean ok = true;
        // 检查前台服务权限（Android 9.0或更高版本）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (checkSelfPermission(android.Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                ok = false;
            }
        }
        return ok;
    }

    public static boolean isRunning() {
        return (instance!=null);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.info("onStartJob =============== onStartJob");
        // Cleared in onDestroy, so isRunning() is true while a started job's service is alive.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A missing permission only logs a warning, and startForegroundService is still
            // called; MsgPushService calls startForeground itself in onStartCommand.
            if (!hasForegroundPermission()) {
                Logger.warn("android.permission.FOREGROUND_SERVICE not granted");
            }
            startForegroundService(new Intent(getApplicationContext(), MsgPushService.class));
        } else {
            startService(new Intent(getApplicationContext(), MsgPushService.class));
        }
        BleServiceController.getInstance(this).start();
        // The false argument asks for no reschedule, so even though onStartJob returns true the
        // job is already complete here.
        jobFinished(jobParameters, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

}
