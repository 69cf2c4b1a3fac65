/*
 * Keeps an in-memory, capped list of recent notification excerpts from other apps and forwards
 * each newly posted one to Watch. When the system connects the listener, it stores the
 * notifications already showing. After that it stores each new post through keep, which filters
 * the notification and builds the excerpt. list reads the stored excerpts newest first within a
 * time window. LAST is static and shared between the service callbacks and list callers, so each
 * access to it locks it.
 */
package net.ixvevan.zenith;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 알림 발췌(읽기 전용). 최근 알림을 메모리에 보관하고 새 알림은 Watch에 넘김.
 * 알림 접근 권한이 있어야 동작.
 */
public class Notif extends NotificationListenerService {

    /**
     * When the cap is exceeded, the oldest added excerpts are dropped first.
     */
    private static final int MAX = 80;
    /** 최근 알림(메모리만, 최대 MAX개). */
    private static final ArrayDeque<JSONObject> LAST = new ArrayDeque<>();

    /** 이 앱이 알림 접근권을 받았나. */
    static boolean granted(Context c) {
        String on = Settings.Secure.getString(
                c.getContentResolver(), "enabled_notification_listeners");
        // Looks for this component's flattened name as a substring of the setting's value.
        return on != null && on.contains(new ComponentName(c, Notif.class).flattenToString());
    }

    /** 최근 hours시간 발췌(최신순). */
    static String list(int hours) {
        // Values below 1 become 1; 24 hours gives a cutoff 86,400,000 ms before now, compared with
        // each excerpt's post time.
        long cut = System.currentTimeMillis() - Math.max(1, hours) * 3600_000L;
        JSONArray a = new JSONArray();
        synchronized (LAST) {
            // Iterates in reverse insertion order, so an entry replaced by a repost counts as the
            // newest.
            var it = LAST.descendingIterator();
            while (it.hasNext()) {
                JSONObject o = it.next();
                if (o.optLong("at") >= cut) a.put(o);
            }
        }
        return a.toString();
    }

    @Override public void onListenerConnected() {
        try {  // 연결 시 현재 떠 있는 알림을 채움.
            // Notifications already showing are only stored here, not forwarded to Watch.
            for (StatusBarNotification sbn : getActiveNotifications()) keep(sbn);
        } catch (Exception ignored) {}
    }

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        JSONObject e = keep(sbn);
        if (e != null) {
            // Watch receives the short text when present, otherwise the long text.
            Watch.notif(getApplicationContext(), sbn.getPackageName(),
                    e.optString("app"), e.optString("title"),
                    e.optString("short", e.optString("text")), sbn.getKey());
        }
    }

    /** 발췌를 저장하고 short가 붙은 사본을 반환, 건너뛰면 null. */
    private JSONObject keep(StatusBarNotification sbn) {
        try {
            // Notifications posted by this app itself are skipped.
            if (sbn == null || getPackageName().equals(sbn.getPackageName())) return null;
            if (sbn.isOngoing()) return null;  // 지속 알림 제외
            var n = sbn.getNotification();
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return null;  // 그룹 요약 알림 제외
            Bundle b = n.extras;
            String title = trim(b.getCharSequence(Notification.EXTRA_TITLE));
            String text = trim(b.getCharSequence(Notification.EXTRA_BIG_TEXT));
            String shortText = trim(b.getCharSequence(Notification.EXTRA_TEXT));
            // The expanded text is preferred, and the normal text is used when it is empty.
            if (text.isEmpty()) text = shortText;
            if (title.isEmpty() && text.isEmpty()) return null;  // 제목·본문 없음
            String app = sbn.getPackageName();
            try {
                PackageManager pm = getPackageManager();
                app = trim(pm.getApplicationLabel(pm.getApplicationInfo(sbn.getPackageName(), 0)));
            } catch (Exception ignored) {}  // 라벨 실패 — 패키지명으로.
            JSONObject e = new JSONObject()
                .put("key", sbn.getKey()).put("pk", sbn.getPackageName())
                .put("app", app).put("title", cut(title, 80))
                .put("text", cut(text, 300)).put("at", sbn.getPostTime());
            synchronized (LAST) {
                // A repost with the same key removes the old entry, so it moves to the newest end
                // with its new content.
                LAST.removeIf(o -> o.optString("key").equals(sbn.getKey()));  // 같은 키는 교체
                LAST.addLast(e);
                while (LAST.size() > MAX) LAST.removeFirst();
            }
            // 저장본과 별개인 사본에 short 추가.
            return new JSONObject(e.toString())
                .put("short", cut(shortText.isEmpty() ? text : shortText, 300));
        } catch (Exception ignored) { return null; }
    }

    private static String trim(CharSequence cs) {
        return cs == null ? "" : cs.toString().trim();
    }

    private static String cut(String s, int max) {
        // A 350-character text becomes its first 300 characters plus an ellipsis.
        return s.length() > max ? s.substring(0, max) + "…" : s;
    }
}
