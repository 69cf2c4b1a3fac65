package net.ixvevan.zenith;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

// 업데이트부 — UI 언어, 설치 세션, 설치 기록과 알림.
final class Updater {

    private Updater() {}

    static final String CH = "zenith_update";
    private static final String PREF = "updater";
    private static final int NOTE_ID = 0x5a0;
    private static volatile String lang;
    private static volatile boolean fg;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Loads the saved UI language (a cold process starts here); the device's when none is saved. */
    static String ui(Context c) {
        return lang = prefs(c).getString("ui", Locale.getDefault().getLanguage());
    }

    /** The page sets the UI language. */
    static void ui(Context c, String l) {
        prefs(c).edit().putString("ui", l).apply();
        lang = l;
    }

    /** The text in the UI language: Korean, English or Chinese. */
    static String t3(String ko, String en, String zh) {
        String l = lang == null ? Locale.getDefault().getLanguage() : lang;
        return l.startsWith("ko") ? ko : l.startsWith("zh") ? zh : en;
    }

    /** MainActivity tells when it comes to the front and leaves it. */
    static void front(boolean on) { fg = on; }

    static boolean front() { return fg; }

    /** Appends a line to the update log (files/update.log, the last 64 KB kept). */
    static synchronized void note(Context c, String s) {
        File f = new File(c.getFilesDir(), "update.log");
        try {
            if (f.length() > 65536) {
                byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
                java.nio.file.Files.write(f.toPath(), java.util.Arrays.copyOfRange(b, b.length - 32768, b.length));
            }
            try (FileWriter w = new FileWriter(f, true)) {
                w.write(new java.util.Date() + " " + s + "\n");
            }
        } catch (Exception ignored) { }
    }

    /** Notice that the update waits for the user: a tap opens the app. */
    static void loud(Context c, long code) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH,
                t3("앱 업데이트", "App updates", "应用更新"), NotificationManager.IMPORTANCE_HIGH));
        Intent i = new Intent(c, MainActivity.class)
                .putExtra("update", code)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification n = new Notification.Builder(c, CH).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(t3("업데이트가 준비됐어요", "An update is ready", "更新已准备好"))
                .setContentText(t3("눌러서 ZENITH 를 열고 설치해 주세요.", "Tap to open ZENITH and install it.",
                        "点按打开 ZENITH 并安装。"))
                .setContentIntent(PendingIntent.getActivity(c, NOTE_ID, i,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true).build();
        try { nm.notify(NOTE_ID, n); } catch (SecurityException ignored) { }   // POST_NOTIFICATIONS not granted
    }

    /** The user backed out of the install: keep it for later. */
    static void putLater(Context c) {
        SharedPreferences p = prefs(c);
        p.edit().putLong("later", p.getLong("code", 0)).apply();
        note(c, "later " + p.getLong("code", 0));
    }

    /** The update put off: {code, url}, or {} when none. */
    static String later(Context c) {
        SharedPreferences p = prefs(c);
        try {
            return p.contains("later") ? new JSONObject().put("code", p.getLong("later", 0))
                    .put("url", p.getString("url", "")).toString() : "{}";
        } catch (Exception e) { return "{}"; }
    }

    /** Downloads the APK at url and commits it in a PackageInstaller session whose status comes to
     *  UpdateReceiver with quiet and code. out gets {"k":"sent","id"} or {"k":"err","e"}. */
    static void install(Context c, String url, long code, boolean quiet, Consumer<String> out) {
        Context ac = c.getApplicationContext();
        prefs(ac).edit().putString("url", url).putLong("code", code).remove("later").apply();
        new Thread(() -> {
            File f = new File(ac.getCacheDir(), "update.apk");
            try {
                Fetch.to(url, f, "ZENITH");
                PackageInstaller pi = ac.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sp =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                sp.setSize(f.length());
                // Quiet: no confirmation when the system allows it (the app updates itself).
                if (quiet) sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                int id = pi.createSession(sp);
                try (PackageInstaller.Session s = pi.openSession(id)) {
                    try (InputStream in = new FileInputStream(f); OutputStream o = s.openWrite("base.apk", 0, f.length())) {
                        byte[] b = new byte[65536]; int n;
                        while ((n = in.read(b)) > 0) o.write(b, 0, n);
                        s.fsync(o);
                    }
                    Intent i = new Intent(ac, UpdateReceiver.class).putExtra("quiet", quiet).putExtra("code", code);
                    // Mutable: the installer adds the status extras.
                    s.commit(PendingIntent.getBroadcast(ac, id, i,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                }
                note(ac, "commit " + code + (quiet ? " quiet" : " ask") + " session " + id);
                out.accept(new JSONObject().put("k", "sent").put("id", id).toString());
            } catch (Exception e) {
                note(ac, "install " + code + " failed " + e);
                out.accept("{\"k\":\"err\",\"e\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            } finally { f.delete(); }
        }).start();
    }
}
