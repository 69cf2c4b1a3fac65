/*
 * Tests the notification listener Notif. It posts notifications into Notif and checks two things.
 * The first is which of them reach a connected test watch from Rig. The second is which of them
 * Notif.list returns. sbn() builds a StatusBarNotification for a given package, id, title, text
 * and flags.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import com.brirolor.blelib.bledata.Rig;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifTest {
    final Application c = RuntimeEnvironment.getApplication();

    StatusBarNotification sbn(String pk, int id, String title, String text, int flags) {
        Notification n = new Notification.Builder(c, "x").setContentTitle(title).setContentText(text).build();
        // The flags are added to those the builder set, so FLAG_ONGOING_EVENT marks the
        // notification as ongoing.
        n.flags |= flags;
        return new StatusBarNotification(pk, pk, id, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test public void postedIsListedAndForwarded() throws Exception {
        Rig.init();
        Rig.Watch w = new Rig.Watch(false);
        w.connect();
        // Frames from the connection are cleared, so only frames caused by the posts below are
        // counted.
        w.frames.clear();
        Notif s = Robolectric.setupService(Notif.class);
        s.onNotificationPosted(sbn("com.chat", 1, "Ann", "Hi there", 0));
        // The same package, id, title and text a second time must not reach the watch again.
        s.onNotificationPosted(sbn("com.chat", 1, "Ann", "Hi there", 0));   // the same again: not re-sent
        // A notification from this app's own package is neither forwarded nor listed.
        s.onNotificationPosted(sbn(c.getPackageName(), 2, "Own", "x", 0));
        // An ongoing notification is neither forwarded nor listed.
        s.onNotificationPosted(sbn("com.music", 3, "Song", "Playing", Notification.FLAG_ONGOING_EVENT));
        Rig.run(500);
        assertTrue(AlarmsTest.onWatch(w, "Ann", "Hi there"));
        // Exactly one frame has byte 4 equal to 10, so only Ann's message went out, and only once.
        assertEquals(1, w.frames.stream().filter(f -> f[4] == 10).count());
        // Only Ann's notification is listed, with its title and text.
        JSONArray a = new JSONArray(Notif.list(1));
        assertEquals(1, a.length());
        assertEquals("Ann", a.getJSONObject(0).getString("title"));
        assertEquals("Hi there", a.getJSONObject(0).getString("text"));
    }
}
