/*
 * Tests the Alarms scheduler: one-shot alarms that reach the watch and a notification, and daily
 * care reminders with a check deadline and two nudges. It also covers SMS to the family on answers
 * and missed deadlines, daily times kept across a clock change, and the Boot receiver putting
 * everything back. Each alarm is a JSON entry in the "alarms" preferences, keyed by id. Each is
 * scheduled with AlarmManager under an action such as zenith.alarm.<id>, zenith.chk.<id>,
 * zenith.nag1.<id> or zenith.nag2.<id>. fire finds a scheduled alarm by its action, fires it and
 * drains the main looper so the receiver runs. Family numbers and language come from Fam.set.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import com.brirolor.blelib.bledata.Rig;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * One day and one minute in milliseconds.
     */
    static final long DAY = 86400000L, MIN = 60_000;
    // no clock changes unless a test sets another zone
    @Before public void utc() { TimeZone.setDefault(TimeZone.getTimeZone("UTC")); }
    final Application c = RuntimeEnvironment.getApplication();
    /**
     * now is read once per test instance, so spec times and expected trigger times all refer to
     * the same moment.
     */
    final long now = System.currentTimeMillis();

    ShadowAlarmManager am() { return shadowOf(c.getSystemService(AlarmManager.class)); }
    SharedPreferences prefs() { return c.getSharedPreferences("alarms", 0); }
    ShadowSmsManager sms() { return shadowOf(SmsManager.getDefault()); }
    /**
     * Returns the last SMS as "destination text" and clears it, so each call sees only what was
     * sent since the call before, or null if nothing was sent.
     */
    String sent() { var p = sms().getLastSentTextMessageParams(); sms().clearLastSentTextMessageParams(); return p == null ? null : p.getDestinationAddress() + " " + p.getText(); }
    /**
     * Looks a notification up by id.hashCode(), the notification id Alarms posts under.
     */
    Notification note(String id) { return shadowOf(c.getSystemService(NotificationManager.class)).getNotification(id.hashCode()); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A message frame with this title and text reached the watch. */
    static boolean onWatch(Rig.Watch w, String title, String text) {
        // Builds the payload the watch should get: a title-length byte, the title, a big-endian
        // two-byte text length, then the text. "Ann" and "hi there" give 03 41 6E 6E 00 08
        // followed by the text bytes. The hex is then searched for in each type-10 frame.
        byte[] t = title.getBytes(), x = text.getBytes();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(t.length);
        o.write(t, 0, t.length);
        o.write(x.length >> 8);
        o.write(x.length);
        o.write(x, 0, x.length);
        String want = Rig.hex(o.toByteArray());
        for (byte[] f : w.frames) if (f[4] == 10 && Rig.hex(f).contains(want)) return true;
        return false;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries this action, or null once it
     * is cancelled or never set.
     */
    ShadowAlarmManager.ScheduledAlarm alarm(String act) {
        for (var a : am().getScheduledAlarms())
            if (act.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }
    void fire(String act) { am().fireAlarm(alarm(act)); idle(); }
    /**
     * Care entries get generated keys, so this finds the first stored key that contains part, such
     * as "-med-".
     */
    String id(String part) { for (String k : prefs().getAll().keySet()) if (k.contains(part)) return k; return null; }
    JSONObject entry(String id) throws Exception { return new JSONObject(prefs().getString(id, "")); }
    // A daily spec ringing at the start of the minute two minutes from now: between 1 and 2 minutes ahead.
    String spec(String id, String kind, String title) {
        // Minutes are cut off, so the gap depends on the seconds. If now is 10:15:40, the spec
        // says "10:17", which rings 80 s ahead. At 10:15:00 exactly it would be 120 s ahead.
        return "{\"id\":\"" + id + "\",\"kind\":\"" + kind + "\",\"time\":\""
                + new SimpleDateFormat("HH:mm").format(new Date(now + 2 * MIN)) + "\",\"title\":\"" + title + "\"}";
    }

    @Test public void oneShotFiresAndClears() throws Exception {
        // A one-shot time already past is neither stored nor scheduled.
        Alarms.set(c, "past", now - 1000, "x", "y");
        assertFalse(prefs().contains("past"));
        assertTrue(am().getScheduledAlarms().isEmpty());
        Alarms.set(c, "a", now + MIN, "Dentist", "At three");
        // The one-shot is scheduled at exactly the time given.
        assertEquals(now + MIN, alarm("zenith.alarm.a").triggerAtTime);
        Rig.init();
        Rig.Watch w = new Rig.Watch(false);
        w.connect();
        // Firing sends the title and text to the connected watch, posts a notification and deletes
        // the stored entry.
        fire("zenith.alarm.a");
        Rig.run(500);
        assertTrue(onWatch(w, "Dentist", "At three"));
        assertEquals("Dentist", note("a").extras.getString(Notification.EXTRA_TITLE));
        assertFalse(prefs().contains("a"));
        Alarms.set(c, "b", now + MIN, "B", "");
        Alarms.care(c, "[" + spec("1", "med", "") + "]", "en", false);
        // clearAll drops the one-shot "b" but keeps the care entry, which stays stored and
        // scheduled.
        Alarms.clearAll(c);
        assertEquals(1, prefs().getAll().size());
        assertNull(alarm("zenith.alarm.b"));
        assertNotNull(alarm("zenith.alarm." + id("care-")));
    }

    @Test public void careArmsDailyWithDeadlinesAndNudges() throws Exception {
        // Turns the family feature on with no phone numbers, so the deadlines here are armed but
        // send no SMS.
        Fam.set(c, true, "en", "[]");
        String med = spec("1", "med", "Pill"), well = spec("2", "well", "");
        Alarms.care(c, "[" + med + "," + well + "]", "en", true);
        String m = id("-med-"), w = id("-well-");
        long at = entry(m).getLong("at");
        assertTrue(at > now && at <= now + 2 * MIN);
        // Each kind has its own check deadline after ringing: 30 minutes for med and 120 minutes
        // for well.
        assertEquals(at + 30 * MIN, entry(m).getLong("k"));
        assertEquals(at + 120 * MIN, entry(w).getLong("k"));
        assertEquals(at + 30 * MIN, alarm("zenith.chk." + m).triggerAtTime);
        assertTrue(Alarms.careOn(c));
        // Firing a daily alarm moves its time a full day on and schedules it again. It also arms
        // two nudges 10 and 20 minutes after the ring.
        fire("zenith.alarm." + m);
        assertEquals(at + DAY, entry(m).getLong("at"));
        assertEquals(at + DAY, alarm("zenith.alarm." + m).triggerAtTime);
        assertEquals(at + 10 * MIN, alarm("zenith.nag1." + m).triggerAtTime);
        assertEquals(at + 20 * MIN, alarm("zenith.nag2." + m).triggerAtTime);
        // A new list without the well spec removes the well entry along with its ring and check
        // alarms.
        Alarms.care(c, "[" + med + "]", "en", true);
        assertFalse(prefs().contains(w));
        assertNull(alarm("zenith.alarm." + w));
        assertNull(alarm("zenith.chk." + w));
        // Calling care with false turns care off and removes the care entries, leaving one stored
        // key.
        Alarms.care(c, "[" + med + "]", "en", false);
        assertFalse(Alarms.careOn(c));
        assertEquals(1, prefs().getAll().size());
    }

    @Test public void answersAndDeadlinesTellTheFamily() throws Exception {
        Fam.set(c, true, "en", "[\"5550001\"]");
        Alarms.care(c, "[" + spec("1", "med", "Pill") + "," + spec("2", "well", "") + "]", "en", true);
        String m = id("-med-"), w = id("-well-");
        fire("zenith.alarm." + m);
        Notification n = note(m);
        assertEquals("Taken", n.actions[0].title.toString());
        // Sending the action's PendingIntent stands in for tapping Taken. It texts the family and
        // removes the notification.
        n.actions[0].actionIntent.send();
        idle();
        assertTrue(sent().startsWith("5550001 [ZENITH] Medicine taken"));
        assertNull(note(m));
        fire("zenith.chk." + m);                        // answered: nobody is told
        assertNull(sent());
        assertNull(note(m));
        fire("zenith.alarm." + w);
        fire("zenith.chk." + w);                        // unanswered: SMS and the urgent notice
        assertTrue(sent().startsWith("5550001 [ZENITH] No answer to the check-in"));
        n = note(w);
        assertEquals("Your family has been told", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ask for help", n.actions[1].title.toString());
        // The second action of the urgent notice sends a help SMS.
        n.actions[1].actionIntent.send();
        idle();
        assertTrue(sent().startsWith("5550001 [ZENITH] Asked for help"));
    }

    @Test public void dailyKeepsItsTimeAcrossClockChange() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        long at = 1804942800000L;                       // 2027-03-13 08:00 EST; clocks go forward that night
        // The final true makes the entry daily, as the moved time below shows.
        Alarms.set(c, "d", at, "D", "", "", "", 0, true);
        fire("zenith.alarm.d");
        // The next 08:00 local time falls after the clocks go forward, so it is 23 hours on: at +
        // 86,400,000 - 3,600,000 ms.
        assertEquals(at + DAY - 60 * MIN, entry("d").getLong("at"));
        assertEquals(at + DAY - 60 * MIN, alarm("zenith.alarm.d").triggerAtTime);
    }

    @Test public void bootPutsAlarmsBackAndResumesFamily() throws Exception {
        // Two days and ten minutes back, so the entry's ring and deadline have been missed twice.
        long old = now - 2 * DAY - 10 * MIN;
        // Three hand-written entries: one-shot "one" an hour ahead, one-shot "gone" an hour past,
        // and daily "care-x" with a stale ring and deadline.
        prefs().edit().putString("one", "{\"at\":" + (now + 60 * MIN) + ",\"t\":\"T\",\"k\":0,\"d\":false}")
                .putString("gone", "{\"at\":" + (now - 60 * MIN) + ",\"k\":0,\"d\":false}")
                .putString("care-x", "{\"at\":" + old + ",\"k\":" + (old + 30 * MIN) + ",\"w\":\"med\",\"d\":true}").commit();
        Fam.set(c, true, "en", "[\"5550001\"]");
        Fam.answerPi(c, "help", 5).send();              // the SMS is never reported sent: it stays in the outbox
        idle();
        // Keeps the first send so it can be compared with the resend at boot.
        String help = sent();
        c.sendBroadcast(new Intent(c, Alarms.Boot.class));
        idle();
        assertEquals(now + 60 * MIN, alarm("zenith.alarm.one").triggerAtTime);
        assertFalse(prefs().contains("gone"));
        // A daily time rolls on by whole days to the first future time. old + 2 days was ten
        // minutes ago, so old + 3 days.
        assertEquals(old + 3 * DAY, entry("care-x").getLong("at"));
        assertEquals(old + 3 * DAY, alarm("zenith.alarm.care-x").triggerAtTime);
        // The deadline rolls to the same day as the most recent ring, old + 2 days + 30 min, which
        // is twenty minutes from now, so it is armed again.
        assertEquals(old + 2 * DAY + 30 * MIN, alarm("zenith.chk.care-x").triggerAtTime);
        assertNull(alarm("zenith.nag1.care-x"));         // already past
        // Nudge 2 at old + 2 days + 20 min is ten minutes ahead, so it is armed again.
        assertEquals(old + 2 * DAY + 20 * MIN, alarm("zenith.nag2.care-x").triggerAtTime);
        // Kept so the sent result can be reported after sent() clears the record.
        var p = sms().getLastSentTextMessageParams();
        // The boot resent the help SMS because its sending was never confirmed.
        assertEquals(help, sent());
        p.getSentIntent().send(Activity.RESULT_OK);     // reported sent: out of the outbox
        idle();
        c.sendBroadcast(new Intent(c, Alarms.Boot.class));
        idle();
        // Once the SMS is reported sent it leaves the outbox, and a second boot sends nothing.
        assertNull(sent());
    }
}
