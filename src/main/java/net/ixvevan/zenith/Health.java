/*
 * Reads step, heart-rate and sleep records from Health Connect for a recent window and returns
 * them as one JSON message grouped by local date. state reports platform support and how many of
 * the three permissions are granted, and ask requests them. read checks the version, the service
 * and each grant, then runs three asynchronous reads in a fixed order: steps, heart rate, sleep.
 * Each stage starts the next from its finish callback, so the shared JSON maps are filled one
 * stage after another. A failed read just ends its stage, and the final "ok" message goes to Out.
 */
package net.ixvevan.zenith;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthPermissions;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.os.Build;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Health Connect에서 걸음·수면·심박을 읽음.
 *  Android 14+ 전용, 사용자가 허용한 권한(READ_STEPS/HEART_RATE/SLEEP)만 사용. */
final class Health {
    /**
     * Order matters: read indexes PERMS[0], [1] and [2] as steps, heart rate and sleep.
     */
    static final String[] PERMS = {
        HealthPermissions.READ_STEPS,
        HealthPermissions.READ_HEART_RATE,
        HealthPermissions.READ_SLEEP,
    };

    /**
     * Callbacks from every readRecords call are delivered on this one thread, so they run one at a
     * time.
     */
    private static final Executor EX = Executors.newSingleThreadExecutor();

    /** 지원 여부(on)·전체 권한(ok)·일부 권한(some)을 JSON으로. */
    static String state(Context c) {
        JSONObject o = new JSONObject();
        try {
            // The android.health.connect APIs exist only from API 34, so below it all flags stay
            // false; with two of three granted, ok is false and some is true.
            boolean on = Build.VERSION.SDK_INT >= 34;
            int g = 0;
            if (on) {
                for (String p : PERMS) if (c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) g++;
            }
            o.put("on", on).put("ok", on && g == PERMS.length).put("some", on && g > 0);
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** Android 14+에서 Health Connect 읽기 권한 요청. */
    static void ask(Activity act, int code) {
        if (Build.VERSION.SDK_INT >= 34)
            act.requestPermissions(PERMS, code);
    }

    /** 최근 days일(1~30)의 걸음·수면·심박을 날짜별로 모아 보냄. */
    static void read(Context c, int days, Out to) {
        // Each early exit sends one error message and no data: "old" below API 34, "none" without
        // the service, "perm" when none of the three grants exists.
        if (Build.VERSION.SDK_INT < 34) { send(to, err("old")); return; }
        HealthConnectManager hc = c.getSystemService(HealthConnectManager.class);
        if (hc == null) { send(to, err("none")); return; }

        ZoneId zone = ZoneId.systemDefault();
        Instant until = Instant.now();
        // days is clamped to 1..30, so 0 becomes 1 and 45 becomes 30; the window ends at the
        // current instant, not at midnight.
        Instant from = until.minus(Math.max(1, Math.min(days, 30)), ChronoUnit.DAYS);
        JSONObject steps = new JSONObject(), sleep = new JSONObject(), hr = new JSONObject();

        // A kind is read only when its own permission is granted; a skipped kind still appears in
        // the result as an empty map.
        boolean pS = c.checkSelfPermission(PERMS[0]) == PackageManager.PERMISSION_GRANTED;
        boolean pH = c.checkSelfPermission(PERMS[1]) == PackageManager.PERMISSION_GRANTED;
        boolean pSl = c.checkSelfPermission(PERMS[2]) == PackageManager.PERMISSION_GRANTED;
        if (!pS && !pH && !pSl) { send(to, err("perm")); return; }

        // 체인: steps → hr → sleep → done
        Runnable end = () -> {
            try {
                send(to, new JSONObject().put("t", "ok").put("steps", steps).put("sleep", sleep).put("hr", hr));
            } catch (Exception ignored) {}
        };
        Runnable sl = () -> { if (!pSl) { end.run(); return; }
            get(hc, SleepSessionRecord.class, from, until, recs -> {
                for (SleepSessionRecord r : recs) {
                    LocalDateTime st = LocalDateTime.ofInstant(r.getStartTime(), zone);
                    LocalDateTime en = LocalDateTime.ofInstant(r.getEndTime(), zone);
                    // Minutes are counted between instants, independent of zone; sessions of zero
                    // or negative length, or a full day or more, are dropped.
                    long mn = ChronoUnit.MINUTES.between(r.getStartTime(), r.getEndTime());
                    if (mn <= 0 || mn >= 24 * 60) continue;
                    String d = en.toLocalDate().toString();   // 수면은 기상일로 귀속
                    JSONObject cur = sleep.optJSONObject(d);
                    // For example, a 420-minute session replaces an earlier 90-minute one that
                    // ended on the same date.
                    if (cur == null || cur.optLong("min") < mn) {  // 하루에 가장 긴 세션만
                        try { sleep.put(d, new JSONObject().put("a", hm(st)).put("b", hm(en)).put("min", mn)); }
                        catch (Exception ignored) {}
                    }
                }
            }, end);
        };
        Runnable hstep = () -> { if (!pH) { sl.run(); return; }
            // Keying by epoch milliseconds collapses samples at the same millisecond to the last
            // one read and makes iteration chronological.
            TreeMap<Long, Long> byTime = new TreeMap<>();   // dedupe·정렬된 HR
            get(hc, HeartRateRecord.class, from, until, recs -> {
                for (HeartRateRecord r : recs) for (HeartRateRecord.HeartRateSample s : r.getSamples()) {
                    // Once 20000 timestamps are stored, all later samples are ignored, so a dense
                    // window loses its newest readings.
                    if (byTime.size() < 20000) byTime.put(s.getTime().toEpochMilli(), s.getBeatsPerMinute());
                }
            }, () -> {
                // 시간순 → 날짜별 심박 배열
                for (Map.Entry<Long, Long> e : byTime.entrySet()) {
                    String d = LocalDateTime.ofInstant(Instant.ofEpochMilli(e.getKey()), zone).toLocalDate().toString();
                    JSONArray a = hr.optJSONArray(d);
                    if (a == null) { a = new JSONArray(); try { hr.put(d, a); } catch (Exception ignored) { continue; } }
                    a.put(e.getValue());
                    // Values arrive in time order, so removing index 0 drops the earliest and each
                    // date keeps its latest 2000 readings.
                    if (a.length() > 2000) a.remove(0);   // 과밀 방지
                }
                // Sleep is read only after the heart-rate samples have been grouped.
                sl.run();
            });
        };
        // Steps are summed under the local date of each record's start, so a record crossing
        // midnight counts wholly toward its start date.
        if (pS) {
            get(hc, StepsRecord.class, from, until, recs -> {
                for (StepsRecord r : recs) {
                    String d = LocalDateTime.ofInstant(r.getStartTime(), zone).toLocalDate().toString();
                    try { steps.put(d, steps.optLong(d) + r.getCount()); } catch (Exception ignored) {}
                }
            }, hstep);
        } else hstep.run();
    }

    /**
     * Receives one page of records at a time.
     */
    private interface Consumer<T> { void take(List<T> recs); }

    /** 1000건씩 페이지로 읽음(최대 21페이지). 끝나거나 실패하면 fin 실행. */
    private static <T extends Record> void get(HealthConnectManager hc, Class<T> cls, Instant from, Instant to,
                                               Consumer<T> done, Runnable fin) {
        // -1 means no page token, so the first request starts at the beginning; the page counter
        // starts at 0.
        page(hc, cls, from, to, done, fin, -1L, 0);
    }

    private static <T extends Record> void page(HealthConnectManager hc, Class<T> cls, Instant from, Instant to,
                                                Consumer<T> done, Runnable fin, long token, int pages) {
        ReadRecordsRequestUsingFilters.Builder<T> b = new ReadRecordsRequestUsingFilters.Builder<>(cls)
            .setTimeRangeFilter(new TimeInstantRangeFilter.Builder().setStartTime(from).setEndTime(to).build())
            .setPageSize(1000);
        if (token != -1L) b.setPageToken(token);
        try {
            hc.readRecords(b.build(), EX, new OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>() {
                @Override public void onResult(ReadRecordsResponse<T> r) {
                    // A failure while handling one page skips only that page; paging continues.
                    try { done.take(r.getRecords()); } catch (Exception ignored) {}
                    long next = r.getNextPageToken();
                    // Paging stops at the last page or after the request numbered 20, so at most
                    // 21 pages of 1000 records per type are read before fin runs.
                    if (next != -1L && pages < 20) page(hc, cls, from, to, done, fin, next, pages + 1);
                    else fin.run();
                }
                // On error the stage ends with whatever earlier pages produced.
                @Override public void onError(HealthConnectException e) { fin.run(); }
            });
        } catch (Exception e) { fin.run(); }
    }

    /**
     * Zero-pads hour and minute, so 7:05 gives the date followed by "T07:05".
     */
    private static String hm(LocalDateTime t) { return t.toLocalDate() + "T" + String.format("%02d:%02d", t.getHour(), t.getMinute()); }
    private static JSONObject err(String code) { try { return new JSONObject().put("t", "err").put("e", code); } catch (Exception e) { return new JSONObject(); } }
    /**
     * Exceptions from the receiver are swallowed so they cannot break the read chain.
     */
    private static void send(Out s, JSONObject o) { try { s.send(o); } catch (Exception ignored) {} }

    interface Out { void send(JSONObject json); }
}
