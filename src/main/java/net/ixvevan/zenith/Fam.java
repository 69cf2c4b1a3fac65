package net.ixvevan.zenith;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// 가족 안부부 — 답(먹었어요·잘 있어요·도움 요청)을 시각과 함께 적고, 가족에게 문자로 알린다.
final class Fam {

    private Fam() {}

    private static final String PREF = "fam";
    private static final String SENT = "zenith.fam.sent";
    private static final long DAY = 86400000L;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** The text for lang: Korean, Chinese, else English. */
    static String pick(String lang, String ko, String en, String zh) {
        return lang != null && lang.startsWith("ko") ? ko : lang != null && lang.startsWith("zh") ? zh : en;
    }

    /** Language of the family feature: its own setting, else the UI language. */
    static String lang(Context c) {
        return prefs(c).getString("lang", Updater.ui(c));
    }

    static boolean on(Context c) {
        return prefs(c).getBoolean("on", false);
    }

    /** The page sets: on, language, family numbers (a JSON array of strings). Answers the settings. */
    static String set(Context c, boolean on, String lang, String nums) {
        try {
            JSONArray a = new JSONArray(nums == null || nums.isEmpty() ? "[]" : nums);
            prefs(c).edit().putBoolean("on", on).putString("lang", lang).putString("nums", a.toString()).apply();
            return new JSONObject().put("ok", true).put("on", on).put("lang", lang).put("nums", a).toString();
        } catch (Exception e) { return "{\"ok\":false}"; }
    }

    /** True when an answer of kind was recorded at or after from. */
    static synchronized boolean answered(Context c, long from, String kind) {
        JSONArray a = arr(prefs(c).getString("ans", "[]"));
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && kind.equals(o.optString("k")) && o.optLong("at") >= from) return true;
        }
        return false;
    }

    private static synchronized void record(Context c, String kind, long at) {
        JSONArray a = arr(prefs(c).getString("ans", "[]")), b = new JSONArray();
        // A week and a day is kept: enough for every reply window.
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optLong("at") > at - 8 * DAY) b.put(o);
        }
        try { b.put(new JSONObject().put("k", kind).put("at", at)); } catch (Exception ignored) { }
        prefs(c).edit().putString("ans", b.toString()).apply();
    }

    /** Deadline of reminder id: unanswered since from, the family is told and the urgent notice shows.
     *  Finishes pr on every path. */
    static void check(Context c, String id, long from, String kind, String tit, BroadcastReceiver.PendingResult pr) {
        try {
            if (!on(c) || answered(c, from, kind)) return;
            String l = lang(c), q = tit == null || tit.isEmpty() ? "" : "“" + tit + "” ";
            String hm = hm(from + 300_000);
            tell(c, "med".equals(kind)
                    ? pick(l, "[ZENITH] " + q + "약 알림(" + hm + ")에 답이 없어요.",
                        "[ZENITH] No answer to the " + q + "medicine reminder (" + hm + ").",
                        "[ZENITH] " + q + "吃药提醒（" + hm + "）没有回复。")
                    : pick(l, "[ZENITH] 안부 알림(" + hm + ")에 답이 없어요.",
                        "[ZENITH] No answer to the check-in (" + hm + ").",
                        "[ZENITH] 问候提醒（" + hm + "）没有回复。"));
            Alarms.told(c, id, kind, tit);
        } finally {
            if (pr != null) pr.finish();
        }
    }

    /** The answer action of notification req: kind med (Taken), well (I'm OK) or help. The kinds
     *  share req, so the action tells them apart. */
    static PendingIntent answerPi(Context c, String kind, int req) {
        Intent i = new Intent(c, Answer.class).setAction("zenith.fam." + kind)
                .putExtra("k", kind).putExtra("n", req);
        return PendingIntent.getBroadcast(c, req, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** After a reboot: messages to the family not yet sent go out (those under a day old). */
    static synchronized void resume(Context c) {
        JSONObject box = obj(prefs(c).getString("out", "{}"));
        long now = System.currentTimeMillis();
        for (Iterator<String> it = box.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject m = box.optJSONObject(key);
            if (m == null || m.optLong("at") < now - DAY) it.remove();
            else send(c, key, m.optString("to"), m.optString("x"));
        }
        prefs(c).edit().putString("out", box.toString()).apply();
    }

    /** Texts every saved family number; each message stays in the outbox until the SMS is sent. */
    private static synchronized void tell(Context c, String text) {
        JSONArray nums = arr(prefs(c).getString("nums", "[]"));
        JSONObject box = obj(prefs(c).getString("out", "{}"));
        for (int i = 0; i < nums.length(); i++) {
            String to = nums.optString(i).trim(), key = UUID.randomUUID().toString();
            if (to.isEmpty()) continue;
            try { box.put(key, new JSONObject().put("to", to).put("x", text).put("at", System.currentTimeMillis())); }
            catch (Exception ignored) { }
            prefs(c).edit().putString("out", box.toString()).apply();
            send(c, key, to, text);
        }
    }

    private static void send(Context c, String key, String to, String text) {
        PendingIntent sent = PendingIntent.getBroadcast(c, key.hashCode(),
                new Intent(c, Answer.class).setAction(SENT).setData(Uri.fromParts("fam", key, null)),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            SmsManager sm = SmsManager.getDefault();
            if (SmsMessage.calculateLength(text, false)[0] <= 1) sm.sendTextMessage(to, null, text, sent, null);
            else {
                ArrayList<String> parts = sm.divideMessage(text);
                ArrayList<PendingIntent> s = new ArrayList<>();
                for (int i = 0; i < parts.size(); i++) s.add(sent);
                sm.sendMultipartTextMessage(to, null, parts, s, null);
            }
        } catch (Exception ignored) { }   // no SEND_SMS grant or no SMS: stays in the outbox
    }

    private static synchronized void unsent(Context c, String key) {
        JSONObject box = obj(prefs(c).getString("out", "{}"));
        box.remove(key);
        prefs(c).edit().putString("out", box.toString()).apply();
    }

    private static String hm(long t) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(t));
    }

    private static JSONArray arr(String s) {
        try { return new JSONArray(s); } catch (Exception e) { return new JSONArray(); }
    }

    private static JSONObject obj(String s) {
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    /** Answer actions (recorded with their time, the notification cleared, the family told) and the
     *  SMS sent reports. */
    public static class Answer extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent in) {
            if (SENT.equals(in.getAction())) {
                if (getResultCode() == Activity.RESULT_OK && in.getData() != null)
                    unsent(c, in.getData().getSchemeSpecificPart());
                return;
            }
            String k = in.getStringExtra("k");
            if (k == null) return;
            long now = System.currentTimeMillis();
            record(c, k, now);
            c.getSystemService(NotificationManager.class).cancel(in.getIntExtra("n", 0));
            String l = lang(c), hm = hm(now);
            tell(c, "med".equals(k)
                    ? pick(l, "[ZENITH] 약을 먹었어요 (" + hm + ").", "[ZENITH] Medicine taken (" + hm + ").",
                        "[ZENITH] 已吃药（" + hm + "）。")
                    : "well".equals(k)
                    ? pick(l, "[ZENITH] 잘 있어요 (" + hm + ").", "[ZENITH] I’m OK (" + hm + ").",
                        "[ZENITH] 我很好（" + hm + "）。")
                    : pick(l, "[ZENITH] 도움을 요청했어요 (" + hm + "). 연락해 주세요.",
                        "[ZENITH] Asked for help (" + hm + "). Please get in touch.",
                        "[ZENITH] 请求帮助（" + hm + "）。请尽快联系。"));
        }
    }
}
