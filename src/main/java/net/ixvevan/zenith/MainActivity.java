/*
 * Hosts the whole app in one WebView loaded from the assets. The page calls modules through the
 * Bridge registered as Z, and every result comes back through on(), which builds a JavaScript
 * call. on() runs that call on the UI thread, or holds it in early until the first onPageFinished.
 * Blocking work goes through bg on a cached thread pool. onDestroy sets gone first, so events that
 * arrive afterwards are dropped, and then shuts down the pool and each module.
 */
package net.ixvevan.zenith;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// 앱의 시작 — WebView 한 장에 페이지를 띄우고, 모듈 작업을 잇는 다리(Z)를 건넨다.
// 모든 이벤트는 페이지의 on(k, json) 한 곳으로 간다.
public class MainActivity extends Activity {

    WebView web;
    /**
     * Both are set and read only on the UI thread: ready by onPageFinished, and gone by onDestroy
     * and the runnables posted by on().
     */
    private boolean ready, gone;
    private final ArrayList<String> early = new ArrayList<>();   // 페이지가 뜨기 전 이벤트
    /**
     * Threads are created as jobs need them; shutdownNow in onDestroy interrupts any job still
     * running.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();

    private static final String[] PERMS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS};
    /**
     * Built once when the class loads: the fixed list followed by whatever Ble.need() returns.
     */
    private static final String[] PERMS_ALL = join(PERMS, Ble.need());

    private static String[] join(String[] a, String[] b) {
        // The result has the combined length, with b's entries after a's; for example, 8 plus 3
        // entries give 11, with b starting at index 8.
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Updater.ui(this);
        Watch.init(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Queued events are replayed in the order they arrived, then the list is cleared
                // so none is sent twice.
                ready = true;
                for (String js : early) v.evaluateJavascript(js, null);
                early.clear();
            }
        });
        // The page reaches these methods through the global name Z.
        web.addJavascriptInterface(new Bridge(), "Z");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        ask();
        if (b == null) take(getIntent());   // 다시 만들어질 때 같은 파일을 또 받지 않게
    }

    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); take(i); }

    // 권한은 한 번에 한 요청만 — 보통 권한 다음에 Health Connect.
    private void ask() {
        ArrayList<String> want = new ArrayList<>();
        // Only permissions not yet granted are requested; when all are granted the request is
        // skipped and Health.ask runs at once with code 2.
        for (String p : PERMS_ALL) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) want.add(p);
        if (want.isEmpty()) Health.ask(this, 2);
        else requestPermissions(want.toArray(new String[0]), 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        // Runs whether or not anything was granted, so Health.ask always follows the permission
        // dialog.
        if (code == 1) Health.ask(this, 2);
    }

    @Override protected void onResume() { super.onResume(); Updater.front(true); }
    /**
     * The foreground flag is cleared before the base pause runs.
     */
    @Override protected void onPause() { Updater.front(false); super.onPause(); }

    // 공유되거나 열린 오디오 파일을 cache/in에 복사해 그 항목을 페이지로. 업데이트 알림에서 왔으면 그 코드를.
    private void take(Intent i) {
        if (i == null) return;
        // The update code is read as a long, defaulting to 0, and sent as the event {"code":n}.
        if (i.hasExtra("update")) on("update", "{\"code\":" + i.getLongExtra("update", 0) + "}");
        // SEND carries the file in EXTRA_STREAM and VIEW in its data; any other action brings no
        // file.
        Uri u = Intent.ACTION_SEND.equals(i.getAction()) ? (Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)
                : Intent.ACTION_VIEW.equals(i.getAction()) ? i.getData() : null;
        // When Calls.keep gives null, the page gets {"e":"read"} under the "file" event.
        if (u != null) bg("file", () -> { JSONObject e = Calls.keep(this, u); return e == null ? "{\"e\":\"read\"}" : e.toString(); });
    }

    @Override public void onTrimMemory(int level) { super.onTrimMemory(level); LiteLm.trim(level); }

    @Override protected void onDestroy() {
        // Set first, so that on() and bg drop anything that arrives while the modules are shutting
        // down.
        gone = true;
        io.shutdownNow();
        // Clearing the level listener stops it from calling on() for a destroyed activity.
        Mic.lvl = null;
        Stt.cancel();
        Voice.stop();
        Tts.close();
        Ble.stopScan(this); Ble.stopFind(this); Ble.stopPair(this); Ble.close(this);
        Watch.stop(this);
        LiteLm.close();
        // The WebView is destroyed last, after every module that could still send to it has
        // stopped.
        web.destroy();
        super.onDestroy();
    }

    // 한 페이지 함수로: on("호출", json).
    void on(String k, Object json) {
        // The event name is quoted as a JSON string, but json is inserted as it stands, so it must
        // already be valid JSON text; for example k "update" with {"code":5} gives
        // on("update",{"code":5}).
        String js = "on(" + JSONObject.quote(k) + "," + json + ")";
        // The WebView is only used on the UI thread, and callers can reach this method from any
        // thread.
        runOnUiThread(() -> {
            if (gone) return;
            if (ready) web.evaluateJavascript(js, null); else early.add(js);
        });
    }

    // 막히는 호출(네트워크·공급자)은 UI 스레드 밖에서, 답은 이벤트로.
    private void bg(String k, Callable<Object> job) {
        // After gone, jobs are not started at all.
        if (!gone) io.execute(() -> {
            Object r;
            // A thrown exception reaches the page as a quoted string instead of the usual object.
            try { r = job.call(); } catch (Exception e) { r = JSONObject.quote(String.valueOf(e)); }
            on(k, r);
        });
    }

    // Stt.Out의 이벤트를 한 이벤트 이름으로.
    private Stt.Out out(String k) { return o -> on(k, o); }

    // 페이지에 건네는 다리 — 모듈 호출을 얇게 옮긴다.
    public final class Bridge {
        /**
         * The activity that every module call below receives as its context.
         */
        final MainActivity a = MainActivity.this;

        // Stt: 상태, 팩 설치·삭제, 전사, 취소. 전사가 끝나면 넘겨받은 cache 사본은 호출자가 지운다.
        @JavascriptInterface public String sttState() { return Stt.state(a); }
        /**
         * Bridge methods are called off the UI thread; long work reports back through the named
         * event, not through the return value.
         */
        @JavascriptInterface public void sttGet(String base, String pack) { Stt.get(a, base, pack, out("sttGet")); }
        @JavascriptInterface public String sttDrop(String id) { return Stt.drop(a, id); }
        @JavascriptInterface public void sttRun(String uri, String pack, String lang, String job) {
            Uri u = Uri.parse(uri);
            Stt.run(a, u, pack, lang, job, o -> {
                // After a done or err event, a file URI under the cache directory is deleted;
                // content URIs and files elsewhere are left alone.
                if (o.optString("k").matches("done|err") && "file".equals(u.getScheme())
                        && u.getPath().startsWith(getCacheDir().getPath() + "/")) new java.io.File(u.getPath()).delete();
                on("sttRun", o);
            });
        }
        @JavascriptInterface public void sttCancel() { Stt.cancel(); }

        // Sys
        @JavascriptInterface public boolean sysOn() { return Sys.on(a); }
        @JavascriptInterface public void sysLook() { Sys.look(a, out("sysLook")); }
        @JavascriptInterface public void sysGet(String tag) { Sys.get(a, tag, out("sysGet")); }
        @JavascriptInterface public void sysRun(String uri, String tag, String job, int speed) {
            Sys.run(a, Uri.parse(uri), tag, job, speed, out("sysRun"));
        }

        // Mic, with its level listener
        @JavascriptInterface public void micListen(String lang, String kind) {
            Mic.listen(a, lang, kind, (t, e) -> {
                try { on("micListen", new JSONObject().put("text", t).put("err", e)); } catch (Exception ignored) {}
            });
        }
        @JavascriptInterface public void micLevel(boolean b) {
            // True installs a listener that sends each level v as {"v":v}; false removes it.
            Mic.lvl = b ? v -> on("micLevel", "{\"v\":" + v + "}") : null;
        }

        // Voice
        @JavascriptInterface public String voiceState() { return Voice.state(a); }
        @JavascriptInterface public void voiceStart(String route, boolean enroll) { Voice.start(a, route, enroll, out("voiceStart")); }
        @JavascriptInterface public void voiceHold(boolean h) { Voice.hold(h); }
        @JavascriptInterface public void voiceStop() { Voice.stop(); }
        @JavascriptInterface public void voiceForget() { Voice.forget(a); }
        @JavascriptInterface public void voiceText(String id, String lang) { Voice.text(a, id, lang, out("voiceText")); }
        @JavascriptInterface public void voiceSideload(String spec) { Voice.sideload(a, spec, out("voiceSideload")); }
        @JavascriptInterface public void voiceProbe(String name, String job) { Voice.probe(a, name, job, out("voiceProbe")); }
        @JavascriptInterface public void voiceProbeEnroll(String list) { Voice.probeEnroll(a, list, out("voiceProbeEnroll")); }

        // Tts
        @JavascriptInterface public String ttsState() { return Tts.state(a); }
        @JavascriptInterface public void ttsWarm() { Tts.warm(a, o -> on("ttsWarm", o)); }
        @JavascriptInterface public void ttsSay(String id, String body) { Tts.say(a, id, body, o -> on("ttsSay", o)); }
        @JavascriptInterface public void ttsStop() { Tts.stop(); }
        @JavascriptInterface public void ttsClose() { Tts.close(); }

        // Ble
        @JavascriptInterface public String bleState() { return Ble.state(a); }
        @JavascriptInterface public void bleScan(int ms, boolean all) { Ble.scan(a, ms, all, out("bleScan")); }
        @JavascriptInterface public void bleStopScan() { Ble.stopScan(a); }
        @JavascriptInterface public void bleConnect(String mac, String mode) { Ble.connect(a, mac, mode, out("bleConnect")); }
        @JavascriptInterface public void bleClose() { Ble.close(a); }
        @JavascriptInterface public void bleFind(int ms) { Ble.find(a, ms, out("bleFind")); }
        @JavascriptInterface public void bleStopFind() { Ble.stopFind(a); }
        @JavascriptInterface public void blePair(String mac) { Ble.pair(a, mac, out("blePair")); }
        @JavascriptInterface public void bleStopPair() { Ble.stopPair(a); }
        @JavascriptInterface public String bleBonded() { return Ble.bonded(a); }

        // LiteLm
        @JavascriptInterface public String lmState() { return LiteLm.state(a); }
        @JavascriptInterface public String lmFits(String pack) { return LiteLm.fits(a, pack); }
        @JavascriptInterface public void lmWarm(String req) { LiteLm.warm(a, req); }
        @JavascriptInterface public void lmAsk(String req) { LiteLm.ask(a, req, s -> on("lmAsk", s)); }
        @JavascriptInterface public void lmClose() { LiteLm.close(); }
        @JavascriptInterface public void lmDrop(String id) { LiteLm.drop(a, id); }

        // Nano
        @JavascriptInterface public String nanoState() { return Nano.state(); }
        @JavascriptInterface public void nanoCheck() { Nano.check(); }
        @JavascriptInterface public void nanoFetch() { Nano.fetch(s -> on("nanoFetch", s)); }
        @JavascriptInterface public void nanoAsk(String sys, String text) { Nano.ask(sys, text, s -> on("nanoAsk", s)); }

        // Health
        @JavascriptInterface public String healthState() { return Health.state(a); }
        /**
         * Moved to the UI thread, because bridge calls arrive on another thread.
         */
        @JavascriptInterface public void healthAsk() { runOnUiThread(() -> Health.ask(a, 2)); }
        @JavascriptInterface public void healthRead(int days) { Health.read(a, days, o -> on("healthRead", o)); }

        // Alarms, Fam, Updater
        @JavascriptInterface public void alarmSet(String id, long at, String title, String body) { Alarms.set(a, id, at, title, body); }
        @JavascriptInterface public void alarmClear() { Alarms.clearAll(a); }
        @JavascriptInterface public void alarmCare(String specs, String lang, boolean on) { Alarms.care(a, specs, lang, on); }
        @JavascriptInterface public boolean alarmCareOn() { return Alarms.careOn(a); }
        @JavascriptInterface public String famSet(boolean on, String lang, String nums) { return Fam.set(a, on, lang, nums); }
        @JavascriptInterface public String uiGet() { return Updater.ui(a); }
        @JavascriptInterface public void uiSet(String l) { Updater.ui(a, l); }
        @JavascriptInterface public String updLater() { return Updater.later(a); }
        @JavascriptInterface public void updInstall(String url, long code, boolean quiet) {
            Updater.install(a, url, code, quiet, s -> on("updInstall", s));
        }

        // Watch, Notif
        @JavascriptInterface public String watchState() { return Watch.state(a); }
        /**
         * Returns Watch's immediate answer, while further results arrive as watchScan events.
         */
        @JavascriptInterface public String watchScan() { return Watch.scan(a, s -> on("watchScan", s)); }
        @JavascriptInterface public void watchStop() { Watch.stop(a); }
        @JavascriptInterface public String watchConnect(String addr) { return Watch.connect(a, addr, s -> on("watchConnect", s)); }
        @JavascriptInterface public void watchDisconnect() { Watch.disconnect(a); }
        @JavascriptInterface public void watchAuto(boolean on) { Watch.auto(a, on); }
        @JavascriptInterface public boolean notifGranted() { return Notif.granted(a); }
        @JavascriptInterface public String notifList(int hours) { return Notif.list(hours); }

        // Cal, Calls, VoiceUp
        @JavascriptInterface public void calSync(String events) { bg("calSync", () -> Cal.sync(a, events)); }
        /**
         * The boolean from Cal.off is wrapped as {"ok":...} before it is sent.
         */
        @JavascriptInterface public void calOff() { bg("calOff", () -> new JSONObject().put("ok", Cal.off(a))); }
        @JavascriptInterface public void callLog(int days, int limit) { bg("callLog", () -> Calls.log(a, days, limit)); }
        @JavascriptInterface public void callFind(String q) { bg("callFind", () -> Calls.find(a, q)); }
        @JavascriptInterface public void callRecs(int days) { bg("callRecs", () -> Calls.recs(a, days)); }
        @JavascriptInterface public void up(String uri, String name, String user, String pass, String label) {
            // The upload runs on the pool, and its result or error arrives as the "up" event.
            bg("up", () -> VoiceUp.send(a, uri, name, user, pass, label));
        }
    }
}
