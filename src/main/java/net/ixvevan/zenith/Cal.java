/*
 * Makes the app's own local calendar match an incoming JSON list of events, and can remove that
 * calendar again. sync finds or creates the calendar through find and make, then reads every
 * existing event row once. It compares those rows with the incoming list by sync id and builds
 * insert, update and delete operations, which it applies in batches. Provider writes use URIs from
 * own, so they are made as the calendar's sync adapter. Each incoming event becomes a one-hour row
 * built by row, stamped with the device's default time zone.
 */
package net.ixvevan.zenith;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// 일정 동기화부 — 앱 전용 로컬 달력의 일정을 들어온 목록에 맞춘다.
final class Cal {

    private Cal() {}

    // 로컬 계정의 sync adapter로서 쓰도록 쿼리 파라미터를 붙인다.
    private static Uri own(Uri uri) {
        // The provider only accepts writes such as creating a calendar, setting _SYNC_ID or
        // clearing DIRTY when the caller marks itself as sync adapter and names the matching
        // account, so every insert, update and delete here goes through this URI.
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build();
    }

    /**
     * Looks the calendar up by account name, account type and calendar name, so a calendar with
     * the same display name from another account is never picked.
     */
    private static long find(ContentResolver cr) {
        Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
                        + CalendarContract.Calendars.ACCOUNT_TYPE + "=? AND "
                        + CalendarContract.Calendars.NAME + "=?",
                new String[]{ACCOUNT_NAME, ACCOUNT_TYPE, CALENDAR_NAME}, null);
        // Takes only the first match and returns -1 when there is none or the cursor is null,
        // which sync treats as "create one".
        try { return (c != null && c.moveToFirst()) ? c.getLong(0) : -1; }
        finally { if (c != null) c.close(); }
    }

    private static long make(ContentResolver cr) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        v.put(CalendarContract.Calendars.NAME, CALENDAR_NAME);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, CALENDAR_COLOR);
        // Read-only access keeps users from editing these events in calendar apps, so the rows
        // only change through sync.
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ);
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        v.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri uri = cr.insert(own(CalendarContract.Calendars.CONTENT_URI), v);
        // -1 signals a failed insert, and sync then returns the "cal" error.
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    // 한 시간짜리 일반(종일 아님) 일정 행을 만든다.
    private static ContentValues row(long calId, String sync, String title, long start, String tz) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calId);
        v.put(CalendarContract.Events._SYNC_ID, sync);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        // Every event lasts exactly one hour: a start of 1,000,000 ms gives an end of 4,600,000
        // ms, and sync checks stored rows against that same rule.
        v.put(CalendarContract.Events.DTEND, start + HOUR_MILLIS);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, tz);
        v.put(CalendarContract.Events.ALL_DAY, 0);
        v.put(CalendarContract.Events.HAS_ALARM, 0);
        // Written as clean and not deleted, so the row does not look like a pending local change.
        v.put(CalendarContract.Events.DIRTY, 0);
        v.put(CalendarContract.Events.DELETED, 0);
        return v;
    }

    // events: [{id, t(title), s(startMillis)}].
    static String sync(Context ctx, String eventsJson) {
        JSONObject out = new JSONObject();
        try {
            ContentResolver cr = ctx.getContentResolver();
            // A null or empty payload becomes an empty list, which makes the later pass delete
            // every existing event in the calendar.
            JSONArray events = new JSONArray(eventsJson == null || eventsJson.isEmpty() ? "[]" : eventsJson);

            long calId = find(cr);
            if (calId < 0) calId = make(cr);
            // Lookup and creation both failed; the caller gets {"ok":false,"e":"cal"} and nothing
            // is touched.
            if (calId < 0) return out.put("ok", false).put("e", "cal").toString();

            // The same zone is written to every row and compared against stored rows, so a change
            // of device zone rewrites every event on the next sync.
            String tz = TimeZone.getDefault().getID();
            Uri eventsUri = own(CalendarContract.Events.CONTENT_URI);
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            // 기존 행을 한 번에 읽어 sync_id 기준으로 대사한다. 같은 일정이 두 번 깔린 중복도
            // 이 한 경로에서 잡는다.
            HashMap<String, Object[]> byId = new HashMap<>(); // sync -> [rowId, title, start, end, tz]
            int removed = 0;
            // No DELETED filter is applied, so rows already flagged deleted come back here and are
            // purged in the loop below.
            Cursor c = cr.query(eventsUri, new String[]{
                            CalendarContract.Events._ID, CalendarContract.Events._SYNC_ID,
                            CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                            CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_TIMEZONE,
                            CalendarContract.Events.DELETED},
                    CalendarContract.Events.CALENDAR_ID + "=?", new String[]{String.valueOf(calId)}, null);
            try {
                while (c != null && c.moveToNext()) {
                    String sid = c.getString(1);
                    boolean deleted = c.getInt(6) != 0;
                    // For repeated sync ids, the first row the cursor returns is kept and each
                    // later copy is deleted; rows without an id or flagged deleted are never
                    // matched to incoming events.
                    if (sid == null || sid.isEmpty() || deleted || byId.containsKey(sid)) {
                        // sync_id 없는/이미 본 행/이전에 지운(deleted) 행은 치운다.
                        ops.add(ContentProviderOperation.newDelete(
                                ContentUris.withAppendedId(eventsUri, c.getLong(0))).build());
                        removed++;
                        continue;
                    }
                    // Layout the update check relies on: index 0 row id, 1 title, 2 start, 3 end,
                    // 4 time zone.
                    byId.put(sid, new Object[]{c.getLong(0), c.getString(2), c.getLong(3), c.getLong(4), c.getString(5)});
                }
            } finally {
                if (c != null) c.close();
            }

            HashSet<String> want = new HashSet<>();
            int added = 0, updated = 0;
            // The cap counts accepted ids, not array entries, so skipped or duplicate entries do
            // not use it up; entries past 2000 accepted ids are ignored.
            for (int i = 0; i < events.length() && want.size() < MAX_EVENTS; i++) {
                JSONObject e = events.optJSONObject(i);
                if (e == null) continue;
                String id = e.optString("id", "");
                String title = e.optString("t", "");
                // Read as a double so numbers sent as floats or numeric strings still work;
                // fractions are truncated, and a missing value becomes 0 and is skipped.
                long start = (long) e.optDouble("s", 0);
                // want.add returns false for a repeated id, so the first occurrence in the list
                // wins and later ones are ignored.
                if (id.isEmpty() || start <= 0 || !want.add(id)) continue; // 비었거나 id 중복

                Object[] ex = byId.get(id);
                if (ex == null) {
                    ops.add(ContentProviderOperation.newInsert(eventsUri)
                            .withValues(row(calId, id, title, start, tz)).build());
                    added++;
                } else if (!title.equals(ex[1]) || start != (long) ex[2]
                        || start + HOUR_MILLIS != (long) ex[3] || !tz.equals(ex[4])) {
                    // 제목·시각·시간대 중 하나라도 어긋난 행은 고친다.
                    ops.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(eventsUri, (long) ex[0]))
                            .withValues(row(calId, id, title, start, tz)).build());
                    // The end is compared with start plus one hour, so a row whose stored end
                    // differs from that rule is rewritten even when the title and start still
                    // match.
                    updated++;
                }
            }

            // 공급자에 있는데 들어온 목록엔 없는 행 — 지운 일정 — 을 치운다.
            for (Map.Entry<String, Object[]> entry : byId.entrySet()) {
                // Any kept row whose id was not accepted is deleted, including ids that appear
                // only after the 2000-event cap.
                if (!want.contains(entry.getKey())) {
                    ops.add(ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(eventsUri, (long) entry.getValue()[0])).build());
                    removed++;
                }
            }

            // 연산을 100개씩 나눠 applyBatch로 보낸다.
            for (int i = 0; i < ops.size(); i += CHUNK_SIZE) {
                // With 250 operations this sends three batches: 0–99, 100–199 and 200–249. Each
                // batch is applied on its own, so if a later batch throws, earlier ones stay
                // applied and the result is "err".
                cr.applyBatch(CalendarContract.AUTHORITY,
                        new ArrayList<>(ops.subList(i, Math.min(ops.size(), i + CHUNK_SIZE))));
            }
            // n is the number of accepted distinct ids; add, upd and del count queued operations,
            // and del includes purged duplicates.
            return out.put("ok", true).put("n", want.size()).put("add", added)
                    .put("upd", updated).put("del", removed).toString();
        } catch (SecurityException e) {
            // A SecurityException, typically missing calendar permission, is reported as "perm";
            // the inner fallback returns a fixed JSON string if building the reply itself throws.
            try { return out.put("ok", false).put("e", "perm").toString(); }
            catch (Exception x) { return "{\"ok\":false,\"e\":\"err\"}"; }
        } catch (Exception e) {
            try { return out.put("ok", false).put("e", "err").toString(); }
            catch (Exception x) { return "{\"ok\":false,\"e\":\"err\"}"; }
        }
    }

    // 앱 달력을 지운다 — 달력을 지우면 그 안의 일정도 함께 지워진다.
    static boolean off(Context ctx) {
        // Returns true both when the calendar was deleted and when none existed; false only when a
        // call throws.
        try {
            ContentResolver cr = ctx.getContentResolver();
            long id = find(cr);
            if (id >= 0) {
                cr.delete(own(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id)), null, null);
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Batch size used when sending operations to applyBatch.
     */
    private static final int CHUNK_SIZE = 100;

    private static final String ACCOUNT_TYPE = "LOCAL";
    private static final String ACCOUNT_NAME = "ZENITH";
    private static final String CALENDAR_NAME = "zenith";
    /**
     * ARGB with a fully opaque alpha byte.
     */
    private static final int CALENDAR_COLOR = 0xFF8A6A4A;

    /**
     * 60 × 60 × 1000 milliseconds.
     */
    private static final long HOUR_MILLIS = 3600000L;

    // 한 번에 동기화할 일정 수 상한.
    private static final int MAX_EVENTS = 2000;
}
