/*
 * Tests the phone-data helpers. Calendar sync (Cal), call log, contact search and recordings
 * (Calls), sharing a file in and uploading it (Calls.keep, VoiceUp), and the state of Health
 * Connect (Health) are covered. Db stands in for each system provider, and rows are inserted
 * through cv(). Uploads go to a local Server whose URL is set in the system property zenith.up,
 * which down() clears along with stopping the server. Every test uses the shared application
 * context.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stand.Server;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context c = RuntimeEnvironment.getApplication();
    private static final long DAY = 86400000L;

    @After public void down() { Server.stop(); System.clearProperty("zenith.up"); }

    /**
     * Takes name and value pairs; a String is stored as text and any other Number as a long, so an
     * int such as 30 becomes 30L.
     */
    private static ContentValues cv(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] instanceof String) v.put((String) kv[i], (String) kv[i + 1]);
            else v.put((String) kv[i], ((Number) kv[i + 1]).longValue());
        return v;
    }

    private List<String> titles() {
        List<String> l = new ArrayList<>();
        // The sort by title lets the expected lists be written in alphabetical order.
        try (Cursor k = c.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE}, null, null, CalendarContract.Events.TITLE)) {
            while (k.moveToNext()) l.add(k.getString(0));
        }
        return l;
    }

    // sync adds, updates and removes the app calendar's events; off removes the calendar.
    @Test public void calendarSyncAndRemoval() throws Exception {
        Db.at(CalendarContract.AUTHORITY);
        long t = 1_800_000_000_000L;
        // Five entries go in, but only "a" and "b" are kept. The second "a" (a duplicate), the
        // entry with an empty id and the entry with no start time are all dropped, so n=2 and
        // add=2.
        JSONObject r = new JSONObject(Cal.sync(c, "[{\"id\":\"a\",\"t\":\"Walk\",\"s\":" + t + "},"
                + "{\"id\":\"b\",\"t\":\"Pills\",\"s\":" + t + "},{\"id\":\"a\",\"t\":\"dup\",\"s\":1},"
                + "{\"id\":\"\",\"t\":\"no id\",\"s\":" + t + "},{\"id\":\"c\",\"t\":\"no time\"}]"));
        assertEquals("{\"ok\":true,\"n\":2,\"add\":2,\"upd\":0,\"del\":0}", r.toString());
        assertEquals(List.of("Pills", "Walk"), titles());
        // Only "a" is sent now, so its event is updated with the new title and the event for "b"
        // is deleted.
        r = new JSONObject(Cal.sync(c, "[{\"id\":\"a\",\"t\":\"Walk 2\",\"s\":" + t + "}]"));
        assertEquals("{\"ok\":true,\"n\":1,\"add\":0,\"upd\":1,\"del\":1}", r.toString());
        assertEquals(List.of("Walk 2"), titles());
        // Sending identical data again changes nothing: upd and del are both 0.
        assertEquals("{\"ok\":true,\"n\":1,\"add\":0,\"upd\":0,\"del\":0}", Cal.sync(c, "[{\"id\":\"a\",\"t\":\"Walk 2\",\"s\":" + t + "}]"));
        assertTrue(Cal.off(c));
        // Turning sync off removes the app calendar itself, so no calendars remain.
        try (Cursor k = c.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, k.getCount());
        }
    }

    // call log (window, limit, kinds), contact search (exact first, numbers once), recordings.
    @Test public void callLogContactsRecordings() throws Exception {
        long now = System.currentTimeMillis();
        Db log = Db.at(CallLog.AUTHORITY);
        Uri calls = CallLog.Calls.CONTENT_URI;
        log.insert(calls, cv("number", "111", "name", "Ann", "date", now - 1000, "duration", 30, "type", CallLog.Calls.INCOMING_TYPE));
        log.insert(calls, cv("number", "222", "date", now - 2000, "duration", 0, "type", CallLog.Calls.MISSED_TYPE));
        log.insert(calls, cv("number", "333", "date", now - 3000, "duration", 5, "type", CallLog.Calls.REJECTED_TYPE));
        // Call 444 is 9 days old, so it is outside a 7-day window but inside a 30-day one.
        log.insert(calls, cv("number", "444", "date", now - 9 * DAY, "duration", 5, "type", CallLog.Calls.OUTGOING_TYPE));
        JSONArray a = new JSONArray(Calls.log(c, 7, 10));
        assertEquals(3, a.length());
        // Entries come newest first. An incoming call maps to "in", a missed one to "miss" and a
        // rejected one to "no", and a call with no name has no "name" key.
        assertEquals("{\"n\":\"111\",\"name\":\"Ann\",\"t\":" + (now - 1000) + ",\"d\":30,\"k\":\"in\"}", a.get(0).toString());
        assertEquals("miss", a.getJSONObject(1).getString("k"));
        assertEquals("no", a.getJSONObject(2).getString("k"));
        assertEquals(1, new JSONArray(Calls.log(c, 7, 1)).length());
        assertEquals(4, new JSONArray(Calls.log(c, 30, 10)).length());

        Db ct = Db.at("com.android.contacts");
        ct.insert(Phone.CONTENT_URI, cv(Phone.DISPLAY_NAME, "Mom Kim", Phone.NUMBER, "010-1234", Phone.STARRED, 1, Phone.TYPE, Phone.TYPE_MOBILE));
        ct.insert(Phone.CONTENT_URI, cv(Phone.DISPLAY_NAME, "Mom", Phone.NUMBER, "0105555", Phone.STARRED, 0, Phone.TYPE, Phone.TYPE_HOME));
        ct.insert(Phone.CONTENT_URI, cv(Phone.DISPLAY_NAME, "Mom Kim", Phone.NUMBER, "0101234", Phone.STARRED, 0, Phone.TYPE, Phone.TYPE_HOME));
        ct.insert(Phone.CONTENT_URI, cv(Phone.DISPLAY_NAME, "Tom", Phone.NUMBER, "none", Phone.STARRED, 0, Phone.TYPE, Phone.TYPE_HOME));
        // The query is trimmed. "Mom" is an exact name match and comes first, then "Mom Kim". Tom
        // does not match.
        a = new JSONArray(Calls.find(c, " mom "));
        assertEquals(2, a.length());
        assertEquals("{\"name\":\"Mom\",\"n\":\"0105555\",\"star\":false,\"mobile\":false}", a.get(0).toString());
        // "Mom Kim" has two rows whose numbers are the same digits, 0101234, once the dash is
        // dropped. It is listed once, with the starred mobile number.
        assertEquals("{\"name\":\"Mom Kim\",\"n\":\"010-1234\",\"star\":true,\"mobile\":true}", a.get(1).toString());
        // A blank query gives an empty list.
        assertEquals("[]", Calls.find(c, " "));

        Db md = Db.at(MediaStore.AUTHORITY);
        Uri au = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        long s = now / 1000;
        String p = MediaStore.Audio.Media.RELATIVE_PATH, n = MediaStore.Audio.Media.DISPLAY_NAME;
        // date_added is in seconds, and the listing reports t in milliseconds, e.g. (s - 10) *
        // 1000.
        md.insert(au, cv(n, "Call_Mom.m4a", p, "Music/", "date_added", s - 10, "duration", 60000, "_size", 900));
        md.insert(au, cv(n, "memo.m4a", p, "Recordings/Voice/", "date_added", s - 20, "duration", 1000, "_size", 90));
        md.insert(au, cv(n, "song.mp3", p, "Music/", "date_added", s - 30, "duration", 1, "_size", 1));
        md.insert(au, cv(n, "call_old.m4a", p, "Call/", "date_added", s - 9 * 86400, "duration", 1, "_size", 1));
        // Only two are listed. song.mp3 in Music/ is skipped, and call_old.m4a is 9 days old, past
        // the 7-day window.
        a = new JSONArray(Calls.recs(c, 7));
        assertEquals(2, a.length());
        // The first media row gets id 1, so its URI is au + "/1". The URI is removed so the rest
        // can be compared as one string.
        assertEquals(au + "/1", a.getJSONObject(0).remove("uri"));
        assertEquals("{\"name\":\"Call_Mom.m4a\",\"path\":\"Music\\/\",\"t\":" + (s - 10) * 1000
                + ",\"d\":60000,\"size\":900,\"call\":true}", a.get(0).toString());
        assertFalse(a.getJSONObject(1).getBoolean("call"));
    }

    private static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Writes each digest byte as two lowercase hex digits, matching the form the server
        // reports in "sha256".
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    // a shared file is kept in cache/in, then uploaded to the stand-in server; no key is refused.
    @Test public void keepAndUpload() throws Exception {
        File in = new File(c.getCacheDir(), "in");
        in.mkdirs();
        File stale = new File(in, "1.m4a");
        Files.write(stale.toPath(), new byte[1]);
        // A file in cache/in older than a day, here two days, is deleted when keep runs.
        stale.setLastModified(System.currentTimeMillis() - 2 * DAY);
        byte[] audio = new byte[100_000];
        new java.util.Random(1).nextBytes(audio);
        // The source name has a space, an upper-case extension and a trailing "?". The kept copy
        // still ends in ".M4A".
        File src = tmp.newFile("rec 1.M4A?");
        Files.write(src.toPath(), audio);
        JSONObject k = Calls.keep(c, Uri.fromFile(src));
        assertFalse(stale.exists());
        File kept = new File(Uri.parse(k.getString("uri")).getPath());
        assertEquals(in, kept.getParentFile());
        assertTrue(kept.getName().endsWith(".M4A"));
        assertArrayEquals(audio, Files.readAllBytes(kept.toPath()));
        assertEquals(100_000, k.getLong("size"));

        File root = tmp.newFolder("srv");
        // Points uploads at the local server, which answers with a JSON summary under "j".
        System.setProperty("zenith.up", Server.start(root) + "/api/voice/up");
        JSONObject r = VoiceUp.send(c, k.getString("uri"), "my note.M4A", "ann", "key", "call");
        assertEquals(200, r.getInt("code"));
        assertTrue(r.getBoolean("ok"));
        JSONObject j = r.getJSONObject("j");
        assertEquals(100_000, j.getLong("size"));
        assertEquals(sha(audio), j.getString("sha256"));
        assertEquals("my note.M4A", j.getString("name"));
        // The extension is reported in lower case, "m4a", taken from the display name "my
        // note.M4A".
        assertEquals("m4a", j.getString("ext"));
        assertEquals("call", j.getString("label"));
        // The server saved the upload under root/j.file, and its bytes match the original audio.
        assertArrayEquals(audio, Files.readAllBytes(new File(root, j.getString("file")).toPath()));

        // With a null key the server answers 403 with e "auth", and send reports that as not ok.
        r = VoiceUp.send(c, k.getString("uri"), "x", "ann", null, "");
        assertEquals("{\"code\":403,\"j\":{\"ok\":false,\"e\":\"auth\"},\"ok\":false}", r.toString());
    }

    // refusals before and during the upload: where, big, net.
    @Test public void uploadRefusals() throws Exception {
        File in = new File(c.getCacheDir(), "in");
        new File(in, "sub").mkdirs();
        File outside = new File(c.getCacheDir(), "a.m4a");
        Files.write(outside.toPath(), new byte[3]);
        Files.write(new File(in, "sub/b.m4a").toPath(), new byte[3]);
        // All of these are refused as "where": a file outside cache/in, a path that climbs out
        // with "..", a file in a subfolder, a missing file, a folder, an https URL, a content URI
        // of another authority, and null.
        String[] where = {Uri.fromFile(outside).toString(), "file://" + in + "/../a.m4a",
                Uri.fromFile(new File(in, "sub/b.m4a")).toString(), Uri.fromFile(new File(in, "gone")).toString(),
                Uri.fromFile(new File(in, "sub")).toString(), "https://x/y.m4a", "content://other/1", null};
        for (String u : where)
            assertEquals(u, "{\"ok\":false,\"error\":\"where\"}", VoiceUp.send(c, u, "a", "u", "k", "").toString());

        Db md = Db.at(MediaStore.AUTHORITY);
        Uri au = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The size column says MAX + 1 while the stream holds one byte, so "big" is decided from
        // the reported size.
        Uri big = md.insert(au, cv("_size", VoiceUp.MAX + 1));
        Shadows.shadowOf(c.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[1]));
        assertEquals("{\"ok\":false,\"error\":\"big\"}", VoiceUp.send(c, big.toString(), "a", "u", "k", "").toString());

        Uri ok = md.insert(au, cv("_size", 3));
        Shadows.shadowOf(c.getContentResolver()).registerInputStream(ok, new ByteArrayInputStream(new byte[3]));
        Server.start(tmp.newFolder());
        System.setProperty("zenith.up", Server.base() + "/api/voice/up");
        // The server is stopped straight after its URL is taken, so the upload cannot connect and
        // ends as "net".
        Server.stop();
        assertEquals("{\"ok\":false,\"error\":\"net\"}", VoiceUp.send(c, ok.toString(), "a", "u", "k", "").toString());
    }

    // Health Connect state follows the granted permissions; read answers once.
    @Test public void healthStateAndRead() throws Exception {
        // "some" turns true once any permission in PERMS is granted, and "ok" once all of them
        // are.
        assertEquals("{\"on\":true,\"ok\":false,\"some\":false}", Health.state(c));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Health.PERMS[0]);
        assertEquals("{\"on\":true,\"ok\":false,\"some\":true}", Health.state(c));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Health.PERMS);
        assertEquals("{\"on\":true,\"ok\":true,\"some\":true}", Health.state(c));
        // Robolectric has no Health Connect service: read ends at its "none" gate, once.
        List<JSONObject> got = new ArrayList<>();
        Health.read(c, 7, got::add);
        assertEquals("[{\"t\":\"err\",\"e\":\"none\"}]", got.toString());
    }
}
