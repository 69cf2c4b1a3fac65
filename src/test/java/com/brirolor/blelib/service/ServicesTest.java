/*
 * Runs the library's three Android services under Robolectric. MsgPushService should reconnect a
 * saved watch only when auto-reconnect is on, then save it again on connect. AliveJobService
 * should start MsgPushService and keep itself scheduled. NPNotificationService should turn a
 * posted notification into one message frame for the connected watch. Connection state is shared
 * through the BleManager singleton and Rig's simulated watch, so each test calls Rig.init first.
 */
package com.brirolor.blelib.service;

import static com.brirolor.blelib.bledata.Rig.MAC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.brirolor.blelib.BleManager;
import com.brirolor.blelib.bean.DeviceBean;
import com.brirolor.blelib.bledata.Rig;
import com.brirolor.blelib.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /** MsgPushService reconnects the saved watch only with auto-reconnect on, and saves it again once bound. */
    @Test public void msgPushServiceReconnects() throws Exception {
        Application a = Rig.init();
        Rig.Watch w = new Rig.Watch(false);
        DeviceBean d = new DeviceBean("W7", MAC);
        d.setBandle(true);
        // The saved device is stored under DEVICE_INFO, the key the service reads when it decides
        // what to reconnect.
        PrefsUtil.put(a, "DEVICE_INFO", d);
        var sc = Robolectric.buildService(MsgPushService.class).create();
        MsgPushService s = sc.get();
        // Auto-reconnect is still off here, so three seconds pass and no GATT connection is
        // opened.
        Rig.run(3000);
        assertNull(w.gatt);

        BleManager.getInstance().setAutoReconnect(true);
        // onStartCommand must put the service in the foreground before the reconnect goes ahead.
        s.onStartCommand(null, 0, 1);
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        Rig.run(2000);
        assertNotNull(w.gatt);
        // The saved device is removed before the link, so the saved check below can only pass if
        // the service stores it again on connect.
        PrefsUtil.remove(a, "DEVICE_INFO");
        w.link();
        assertTrue(BleManager.getInstance().isConnect());
        assertTrue(Rig.Watch.saved(a));
        // a destroyed service no longer hears connection events
        sc.destroy();
        // Destroying the service must remove it from the connect-state listener set. Otherwise the
        // singleton would keep calling a dead service.
        assertFalse(BleManager.getInstance().getConnectStateListenerSet().contains(s));
    }

    /** The job starts MsgPushService and keeps itself scheduled. */
    @Test public void aliveJobStartsMsgPushService() throws Exception {
        Application a = Rig.init();
        AliveJobService j = Robolectric.buildService(AliveJobService.class).create().get();
        // A null JobParameters is enough, because the job only starts the service and reschedules.
        j.onStartJob(null);
        assertEquals(MsgPushService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        // The job must leave a pending periodic job under BleServiceController.JOB_ID that points
        // back at itself, so it keeps running.
        JobInfo ji = a.getSystemService(JobScheduler.class).getPendingJob(BleServiceController.JOB_ID);
        assertEquals(AliveJobService.class.getName(), ji.getService().getClassName());
        assertTrue(ji.isPeriodic());
    }

    /** A posted notification is read (sender, text) and sent to the connected watch once; one without text is not. */
    @Test public void notificationIsReadAndSent() throws Exception {
        Application a = Rig.init();
        Rig.Watch w = new Rig.Watch(false);
        w.connect();
        w.frames.clear();
        NPNotificationService n = Robolectric.buildService(NPNotificationService.class).create().get();
        // A notification with both a title and text, posted with a time of 5000 ms, which is sent
        // as 5 seconds in the frame.
        Notification no = new Notification.Builder(a, "c").setContentTitle("Ann").setContentText("hi there").build();
        n.onNotificationPosted(new StatusBarNotification("com.chat", "com.chat", 1, null, 0, 0, 0, no, Process.myUserHandle(), 5000L));
        // Has a title but no content text, so no frame is expected for it.
        Notification bare = new Notification.Builder(a, "c").setContentTitle("Bob").build();
        n.onNotificationPosted(new StatusBarNotification("com.chat", "com.chat", 2, null, 0, 0, 0, bare, Process.myUserHandle(), 6000L));
        Rig.run(1000);
        // The first notification again with a later post time. Only one type-10 frame is expected
        // in all, so this repeat is not sent.
        n.onNotificationPosted(new StatusBarNotification("com.chat", "com.chat", 1, null, 0, 0, 0, no, Process.myUserHandle(), 7000L));
        Rig.run(1000);
        assertTrue(NPNotificationService.NPNotificationServiceCanReceive);
        String log = "";
        // Three postings are expected to leave exactly two log lines, and each line names only the
        // package.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("blelib")) if (i.msg.startsWith("NPNotificationService")) log += i.msg + "\n";
        // the sender and the text stay out of the log
        assertEquals("NPNotificationService - onNotificationPosted msg: com.chat\n".repeat(2), log);
        String sent = "";
        // Byte 4 of a protocol frame is 10 for message pushes. The expected payload holds app,
        // title and content, each behind its length: one byte for app and title, two bytes for
        // content.
        for (byte[] f : w.frames) if (f[4] == 10) sent += Rig.hex(f) + "\n";
        // push type 0, time 5 s, app, title, content
        assertEquals(Rig.hex(Rig.packet(10, 0, Rig.b(0, 0, 0, 0, 0, 5, 8, 'c', 'o', 'm', '.', 'c', 'h', 'a', 't', 3, 'A', 'n', 'n',
                0, 8, 'h', 'i', ' ', 't', 'h', 'e', 'r', 'e'))) + "\n", sent);
    }
}
