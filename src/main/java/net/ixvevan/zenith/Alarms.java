/*
 * Stores reminders in a private SharedPreferences file, one JSON object per id, and drives them
 * with AlarmManager broadcasts that come back to this receiver. A stored reminder can own up to
 * four alarms: the reminder itself, a confirmation deadline, and two follow-up nudges between
 * them. onReceive tells these apart by the "nag", "chk" and "id" extras. Daily reminders move
 * their stored times one day ahead as each alarm fires, and Boot rebuilds the alarms from the same
 * store after a restart. care() turns a spec list into daily medicine and check-in reminders whose
 * ids start with "care-", the prefix that clear() and care() use to tell them from one-off
 * reminders.
 */
package net.ixvevan.zenith;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * pi, chkPi and nagPi all target this class, so every alarm set here is delivered to onReceive
 * below.
 */
public class Alarms extends BroadcastReceiver {
    /**
     * Channel id shared by channel() and the Notification.Builder in ring().
     */
    static final String CH = "zenith_remind";
    /**
     * Name of the store; each key is a reminder id, and each value is the JSON text written by
     * set() with keys at, t, b, w, ti, k and d.
     */
    private static final String PREF = "alarms";

    /** t moved by n calendar days in the device's zone, so a daily reminder keeps its clock time
     *  across a daylight-saving change. */
    private static long days(long t, int n) {
        // Calendar adds a calendar day rather than 86 400 000 ms. On a 23-hour spring-forward day,
        // 08:00 plus one stays 08:00, where adding raw milliseconds would give 09:00. A negative n
        // steps back the same way.
        Calendar k = Calendar.getInstance();
        k.setTimeInMillis(t);
        k.add(Calendar.DAY_OF_MONTH, n);
        return k.getTimeInMillis();
    }

    /** Schedule a one-shot reminder. id identifies it (use a unique, stable string). */
    static void set(Context c, String id, long at, String title, String body) {
        set(c, id, at, title, body, "", "", 0, false);
    }

    /** Full form: also stores the caregiver-confirmation fields. */
    static void set(Context c, String id, long at, String title, String body,
                    String kind, String tit, long alertAt, boolean daily) {
        // A time that is now or already past is dropped without storing anything, so nothing is
        // scheduled for it.
        if (at <= System.currentTimeMillis()) return;
        try {
            JSONObject o = new JSONObject().put("at", at).put("t", title)
                    .put("b", body).put("w", kind).put("ti", tit)
                    .put("k", alertAt).put("d", daily);
            // The entry is written before the alarms are set, so load() finds it when they fire.
            // Reusing an id overwrites the entry, and the equal PendingIntent replaces the earlier
            // alarm.
            prefs(c).edit().putString(id, o.toString()).apply();
        } catch (Exception e) { return; }
        exact(c, at, pi(c, id));
        // The deadline alarm is set only when it falls after the reminder, so the short form's
        // alertAt of 0 gives a reminder with no confirmation step.
        if (alertAt > at) exact(c, alertAt, chkPi(c, id));
    }

    /** Cancel every reminder except the care reminders. */
    static void clearAll(Context c) {
        clear(c, false);
    }

    /**
     * Cancels and removes the entries whose "care-" prefix test equals onlyCare: false selects the
     * one-off reminders and true the care ones.
     */
    private static void clear(Context c, boolean onlyCare) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor ed = p.edit();
        AlarmManager am = alarms(c);
        for (String id : p.getAll().keySet()) {
            if (id.startsWith("care-") == onlyCare) {
                cancel(c, am, id);
                ed.remove(id);
            }
        }
        ed.apply();
    }

    /**
     * PendingIntent matching ignores extras, so the nudge intents built here with from = 0 still
     * cancel nudges that were set with a real reminder time.
     */
    private static void cancel(Context c, AlarmManager am, String id) {
        am.cancel(pi(c, id));
        am.cancel(chkPi(c, id));
        am.cancel(nagPi(c, id, 1, 0));
        am.cancel(nagPi(c, id, 2, 0));
    }

    /** True while any stored reminder still has a confirmation deadline ahead. */
    static boolean careOn(Context c) {
        long now = System.currentTimeMillis();
        for (Object v : prefs(c).getAll().values()) {
            try {
                // A value that is not JSON is skipped rather than ending the check, and an entry
                // with no "k" reads as 0, so it never counts.
                if (new JSONObject(String.valueOf(v)).optLong("k") > now) return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /** Schedule the daily medicine ("med") / check-in ("well") reminders listed in
     *  specs (a JSON array of id, kind, time "HH:MM" and title) and drop the care
     *  reminders no longer listed. tit is the user's own label for the reminder.
     *  When on, each reminder also gets a confirmation deadline. */
    static void care(Context c, String specs, String lang, boolean on) {
        // Collects every id the current specs map to; after the loop, any stored care id missing
        // from it is cancelled.
        ArrayList<String> seen = new ArrayList<>();
        try {
            // A null or empty spec string is read as an empty list, which leaves seen empty, so
            // the cleanup below cancels every care reminder.
            JSONArray specsArr = new JSONArray(specs == null || specs.isEmpty() ? "[]" : specs);
            SharedPreferences p = prefs(c);
            for (int i = 0; i < specsArr.length(); i++) {
                JSONObject o = specsArr.getJSONObject(i);
                // Any kind other than "well", a missing one included, is treated as "med".
                String kind = "well".equals(o.optString("kind")) ? "well" : "med";
                String hm = o.optString("time");
                String tit = o.optString("title");
                // Only a two-digit "HH:MM" form passes; a spec with "8:00" or no time is skipped,
                // and since its id never enters seen, any reminder stored for it is removed below.
                if (!hm.matches("\\d{2}:\\d{2}")) continue;
                // The id folds in spec id, kind, time, the on flag, language and a hash of the
                // label, so editing any of them yields a new id. The old id then drops out of seen
                // and is cancelled. For example, spec "a", medicine at 08:00, confirmation on,
                // language "en" gives "care-a-med-0800-1-en-" followed by the label hash.
                String id = "care-" + o.optString("id") + "-" + kind + "-" + hm.replace(":", "")
                        + "-" + (on ? "1" : "0") + "-" + lang + "-" + Integer.toHexString(tit.hashCode());
                seen.add(id);
                // A stored id keeps its running alarms and its rolled-forward times instead of
                // being reset to today.
                if (p.contains(id)) continue;   // already scheduled
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm.substring(0, 2)));
                cal.set(Calendar.MINUTE, Integer.parseInt(hm.substring(3)));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long at = cal.getTimeInMillis();
                // For example, with a 08:00 spec read at 09:00, today's 08:00 has passed, so the
                // first reminder is tomorrow at 08:00 and its deadline is tomorrow at 08:30.
                if (at <= System.currentTimeMillis()) at = days(at, 1);   // too late today → tomorrow
                String title, body;
                if ("med".equals(kind)) {
                    title = Fam.pick(lang, "약 드실 시간이에요", "Time for your medicine", "该吃药了");
                    body = (tit.isEmpty() ? "" : tit + " · ") + hm
                            + (on ? Fam.pick(lang, " · 드시고 「먹었어요」를 눌러 주세요",
                                " · Tap “Taken” after you take it", " · 吃药后请点“吃过了”") : "");
                } else {
                    title = Fam.pick(lang, "잘 지내고 계세요?", "How are you doing?", "最近还好吗？");
                    body = on ? Fam.pick(lang, "「잘 있어요」를 누르면 가족에게 알려 드려요.",
                            "Tap “I’m OK” to let your family know.", "点“我很好”，就会通知家人。")
                            : Fam.pick(lang, "오늘도 좋은 하루 보내세요.",
                            "Have a good day.", "祝您今天愉快。");
                }
                // Confirmation deadline: 30 minutes after a medicine reminder, 2 hours after a check-in.
                long alertAt = on ? at + ("med".equals(kind) ? 30 : 120) * 60_000L : 0;
                set(c, id, at, title, body, kind, tit, alertAt, true);   // re-arms itself daily from here on
            }
        } catch (Exception ignored) { return; }
        // Drop care reminders no longer in the specs, including their follow-up alarms.
        SharedPreferences p = prefs(c);
        // Reached only when the whole spec list was read without an exception; a malformed list
        // returns above and leaves every stored care reminder as it was.
        SharedPreferences.Editor ed = p.edit();
        AlarmManager am = alarms(c);
        for (String id : p.getAll().keySet()) {
            if (id.startsWith("care-") && !seen.contains(id)) {
                cancel(c, am, id);
                ed.remove(id);
            }
        }
        ed.apply();
    }

    static void exact(Context c, long at, PendingIntent intent) {
        AlarmManager am = alarms(c);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. On Android 12+ without
        // the exact-alarm permission, the window lets the alarm fire up to a minute after at, so
        // deadlines and nudges may come late by that much.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            am.setWindow(AlarmManager.RTC_WAKEUP, at, 60_000, intent);   // no SCHEDULE_EXACT_ALARM grant → best effort
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        }
    }

    /**
     * The action carries the id, so two ids with colliding hash codes still give distinct
     * PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras when one is rebuilt.
     */
    private static PendingIntent pi(Context c, String id) {
        Intent i = new Intent(c, Alarms.class).setAction("zenith.alarm." + id).putExtra("id", id);
        return PendingIntent.getBroadcast(c, id.hashCode(), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The "chk" prefix in both the action and the hash input keeps the deadline alarm apart from
     * the reminder alarm of the same id, so setting or cancelling one leaves the other alone.
     */
    private static PendingIntent chkPi(Context c, String id) {
        Intent i = new Intent(c, Alarms.class).setAction("zenith.chk." + id).putExtra("chk", id);
        return PendingIntent.getBroadcast(c, ("chk" + id).hashCode(), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Follow-up nudge n (1 or 2) for the reminder that rang at `at`. */
    private static PendingIntent nagPi(Context c, String id, int n, long at) {
        Intent i = new Intent(c, Alarms.class).setAction("zenith.nag" + n + "." + id)
            .putExtra("nag", id).putExtra("step", n).putExtra("from", at);
        // Each step has its own action and request code, so nudge 1 and nudge 2 are separate
        // alarms.
        return PendingIntent.getBroadcast(c, ("nag" + n + id).hashCode(),
            i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Splits the time from the reminder to its deadline into thirds and schedules a nudge at each
     * inner mark, skipping any mark already past. A medicine reminder at 08:00 with a 08:30
     * deadline gets nudges at 08:10 and 08:20; a check-in at 08:00 with a 10:00 deadline gets them
     * at 08:40 and 09:20.
     */
    private static void nags(Context c, String id, long at, long alertAt, long now) {
        long span = alertAt - at;
        long first = at + span / 3, second = at + span * 2 / 3;
        if (first > now) exact(c, first, nagPi(c, id, 1, at));
        if (second > now) exact(c, second, nagPi(c, id, 2, at));
    }

    private static AlarmManager alarms(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * A missing id reads as "", which org.json rejects, so a missing entry and an unparseable one
     * both come back as null.
     */
    private static JSONObject load(Context c, String id) {
        try { return new JSONObject(prefs(c).getString(id, "")); } catch (Exception e) { return null; }
    }

    /**
     * Called from ring() before each notification; channels exist only from Android 8 (API 26), so
     * older systems skip this.
     */
    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel ch = new NotificationChannel(CH,
            Updater.t3("일정·약·안부 알림", "Schedule, medicine & check-in reminders",
                    "日程·吃药·问候提醒"),
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(Updater.t3("ZENITH 에 넣은 일정과 약·안부 시간을 알려 드립니다.",
                "Reminds you of the schedule, medicine and check-in times you set in ZENITH.",
                "按时提醒您在 ZENITH 中设置的日程、吃药和问候时间。"));
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /**
     * The branches are checked in order: "nag" for a follow-up nudge, "chk" for a confirmation
     * deadline, otherwise "id" for the reminder itself. Each branch returns, so a broadcast is
     * handled by one branch only.
     */
    @Override public void onReceive(Context c, Intent intent) {
        Updater.ui(c);
        long now = System.currentTimeMillis();
        final String nagId = intent.getStringExtra("nag");
        if (nagId != null) {
            // Follow-up nudge: skipped when the reminder has already been answered.
            JSONObject o = load(c, nagId);
            // The nudge is dropped when its entry is gone, when the stored deadline is no longer
            // ahead, or when Fam.on is false.
            if (o == null || o.optLong("k") <= now || !Fam.on(c)) return;
            final int step = intent.getIntExtra("step", 1);
            // The answer window opens five minutes before the reminder time, the same margin the
            // "chk" branch passes to Fam.check. A missing "from" falls back to five minutes before
            // now.
            final long from = intent.getLongExtra("from", now) - 300_000;
            final String nw = o.optString("w", "med"), nt = o.optString("ti");
            final Context ac = c.getApplicationContext();
            // goAsync keeps the broadcast alive after onReceive returns while Fam.answered runs on
            // its own thread; the finally block finishes it even when the thread returns early or
            // throws.
            final BroadcastReceiver.PendingResult pr = goAsync();
            new Thread(() -> {
                try {
                    if (Fam.answered(ac, from, nw)) return;
                    nag(ac, nagId, nw, nt, step);
                } finally {
                    pr.finish();
                }
            }).start();
            return;
        }
        String confirmId = intent.getStringExtra("chk");
        if (confirmId != null) {
            // Confirmation deadline reached: Fam.check decides whether the reminder was answered.
            JSONObject cj = load(c, confirmId);
            if (cj == null) return;
            long at = cj.optLong("at");
            // For example, take a daily 08:00 medicine reminder with a 08:30 deadline. The 08:00
            // alarm already stored tomorrow's 08:00, so at steps back to today's 08:00 and the
            // window passed on opens at 07:55, while k becomes tomorrow's 08:30.
            long ka = cj.optLong("k");
            // A daily entry gets its deadline moved one day on and its alarm set again here, so
            // each day's check re-arms the next.
            if (cj.optBoolean("d")) {
                try { prefs(c).edit().putString(confirmId,
                        cj.put("k", days(ka, 1)).toString()).apply(); } catch (Exception e) { }
                exact(c, days(ka, 1), chkPi(c, confirmId));
                at = days(at, -1);          // the stored time is already tomorrow's; this window began a day earlier
            } else {
                // A one-off entry is finished once its deadline has fired, so its stored text is
                // removed.
                prefs(c).edit().remove(confirmId).apply();
            }
            // The PendingResult from goAsync is handed to Fam.check together with the window
            // start, kind and label.
            Fam.check(c, confirmId, at - 300_000, cj.optString("w", "med"),
                cj.optString("ti"), goAsync());
            return;
        }
        String id = intent.getStringExtra("id");
        JSONObject o = id == null ? null : load(c, id);
        if (o == null) return;
        String kind = o.optString("w");
        String title = o.optString("t"), body = o.optString("b");
        long at = o.optLong("at");
        long ka = o.optLong("k");
        // Daily reminders re-arm themselves for tomorrow.
        if (o.optBoolean("d")) {
            // The next day's time is stored before re-arming, so a reboot in between finds
            // tomorrow's time for Boot to schedule.
            try { prefs(c).edit().putString(id, o.put("at", days(at, 1)).toString()).apply(); } catch (Exception e) { }
            exact(c, days(at, 1), pi(c, id));
        } else if (ka <= now) {
            // A one-off entry is removed at once only when it has no deadline ahead; otherwise it
            // stays so that the deadline and nudge broadcasts can still load it.
            prefs(c).edit().remove(id).apply();
        }
        ring(c, id, kind, title, body, false);
        // Mirror the reminder to the watch.
        Watch.ping(c, title, body);
        // Nudges are spaced between the reminder time and the confirmation deadline.
        if (ka > now && Fam.on(c) && ("med".equals(kind) || "well".equals(kind))) {
            // at is still the time that just fired, not the rolled-forward value, so the nudges
            // fall inside today's window.
            nags(c, id, at, ka, now);
        }
    }

    /**
     * Posts under notification id id.hashCode(), so a later nudge or told notice for the same
     * reminder replaces the earlier notification instead of stacking. help chooses the urgent
     * colour and adds the help action.
     */
    static void ring(Context c, String id, String kind, String title, String body, boolean help) {
        channel(c);
        // Every notification uses request code 0 for its tap intent, so all of them resolve to the
        // same PendingIntent for MainActivity.
        PendingIntent tap = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int notificationColor = help ? 0xFF9C2A22 : 0xFF2E2C2A;
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CH) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(tap).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER)
                .setColor(notificationColor);
        // Answer buttons appear only for the med and well kinds while Fam.on is true, and they get
        // id.hashCode() as their request code.
        if (Fam.on(c) && ("med".equals(kind) || "well".equals(kind))) {
            // Answer action, plus a help action on the urgent notice.
            String l = Fam.lang(c);
            String taken = "med".equals(kind)
                ? Fam.pick(l, "먹었어요", "Taken", "吃过了")
                : Fam.pick(l, "잘 있어요", "I’m OK", "我很好");
            b.addAction(new Notification.Action.Builder(null, taken,
                Fam.answerPi(c, kind, id.hashCode())).build());
            if (help) b.addAction(new Notification.Action.Builder(null,
                Fam.pick(l, "도움 요청", "Ask for help", "求助"),
                Fam.answerPi(c, "help", id.hashCode())).build());
        }
        // Before Android 8 there are no channels, so priority and defaults go on the notification.
        if (Build.VERSION.SDK_INT < 26) {
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }
        try {
            c.getSystemService(NotificationManager.class).notify(id.hashCode(), b.build());
        } catch (SecurityException ignored) { }   // POST_NOTIFICATIONS not granted yet
    }

    /** Follow-up nudge for an unanswered reminder; the second step warns that
     *  the family will be told. */
    private static void nag(Context c, String id, String kind, String tit, int i) {
        String l = Fam.lang(c);
        boolean med = "med".equals(kind);
        // Any step of 2 or more counts as last and prefixes the family warning; the medicine text
        // shows the user's label only on earlier steps.
        boolean last = i >= 2;
        String title = med
            ? Fam.pick(l, "약 드셨어요?", "Did you take your medicine?", "药吃了吗？")
            : Fam.pick(l, "괜찮으세요?", "Are you OK?", "您还好吗？");
        String warn = last ? Fam.pick(l, "조금 뒤에도 답이 없으면 가족에게 알려 드려요. ", "If there’s still no answer soon, your family will be told. ", "再过一会儿还没有回复，就会通知家人。") : "";
        String body = med
            ? warn
                + ((!last && tit != null && !tit.isEmpty()) ? tit + " · " : "")
                + Fam.pick(l, "드셨으면 「먹었어요」를 눌러 주세요.", "Tap “Taken” once you have.", "吃过了请点“吃过了”。")
            : warn + (last
                ? Fam.pick(l, "괜찮으시면 「잘 있어요」를 눌러 주세요.",
                    "Tap “I’m OK” if you’re fine.", "您没事的话请点“我很好”。")
                : Fam.pick(l, "「잘 있어요」를 눌러 주시면 가족이 안심해요.",
                    "Tap “I’m OK” so your family knows you’re fine.",
                    "点“我很好”，家人就放心了。"));
        ring(c, id, kind, title, body, false);
        Watch.ping(c, title, body);
    }

    /** Tells the user the family was notified about an unanswered reminder;
     *  shown as the urgent notice with a help action. */
    static void told(Context c, String id, String kind, String tit) {
        String l = Fam.lang(c);
        // The label is wrapped in each language's quote marks and is used only in the medicine
        // text; the check-in text has no label.
        String q = (tit == null || tit.isEmpty()) ? "" : Fam.pick(l, "「" + tit + "」 ", "“" + tit + "” ", "“" + tit + "”");
        String title = Fam.pick(l, "가족에게 알렸어요", "Your family has been told", "已通知家人");
        String body;
        if ("med".equals(kind))
            body = Fam.pick(l,
                q + "약 알림에 답이 없어서 가족에게 알렸어요. 드셨으면 「먹었어요」를 눌러 주세요.",
                "No answer to the " + q + "medicine reminder, so your family was told. Tap “Taken” if you took it.",
                q + "吃药提醒没有回复，已通知家人。吃过了请点“吃过了”。");
        else
            body = Fam.pick(l,
                "안부 알림에 답이 없어서 가족에게 알렸어요. 괜찮으시면 「잘 있어요」를 눌러 주세요.",
                "No answer to the check-in, so your family was told. Tap “I’m OK” if you’re fine.",
                "问候提醒没有回复，已通知家人。您没事的话请点“我很好”。");
        // help = true gives the urgent colour and, when Fam.on holds, a help action beside the
        // answer button.
        ring(c, id, kind, title, body, true);
        Watch.ping(c, title, body);
    }

    /** After a reboot, alarms are gone — put upcoming ones back. */
    public static class Boot extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            Updater.ui(c);
            SharedPreferences p = prefs(c);
            long now = System.currentTimeMillis();
            SharedPreferences.Editor ed = p.edit();
            for (String id : p.getAll().keySet()) {
                try {
                    // An entry that is not valid JSON is removed by the catch below.
                    JSONObject o = new JSONObject(p.getString(id, "{}"));
                    long at = o.optLong("at");
                    long ka = o.optLong("k");
                    boolean daily = o.optBoolean("d");
                    if (daily) {
                        // Phone was off across one or more days — roll forward to the next occurrence.
                        while (at <= now) at = days(at, 1);
                        while (ka > 0 && ka <= now) ka = days(ka, 1);
                        o.put("at", at).put("k", ka);
                        ed.putString(id, o.toString());
                    }
                    // catchAt keeps the rolled reminder time for the removal test at the end,
                    // since at may be stepped back a day first. A daily entry's rolled time is
                    // always ahead, so only one-off entries can be removed there.
                    long catchAt = at;
                    if (at > now) exact(c, at, pi(c, id));
                    if (ka > now) exact(c, ka, chkPi(c, id));
                    // A pending deadline before the next daily reminder belongs to
                    // the previous day's reminder; its nudges are put back too.
                    if (daily && at > ka) at = days(at, -1);
                    String kind = o.optString("w");
                    // For example, take a daily 08:00 medicine reminder with a 08:30 deadline,
                    // booted at 08:15 after two days off. at rolls to tomorrow 08:00 and ka to
                    // today 08:30. Because at is after ka, at steps back to today 08:00, and nags
                    // sets only the 08:20 nudge, since 08:10 has passed.
                    if (ka > now && at <= now && Fam.on(c) && ("med".equals(kind) || "well".equals(kind)))
                        nags(c, id, at, ka, now);
                    if (catchAt <= now && ka <= now) ed.remove(id);   // non-daily, long fired
                } catch (Exception e) { ed.remove(id); }
            }
            ed.apply();
            // Called after the store has been written.
            Fam.resume(c);
        }
    }
}
