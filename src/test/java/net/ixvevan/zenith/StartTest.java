/*
 * Robolectric tests start MainActivity as Android does and drive it through the page bridge as
 * index.html would. Run calls bridge methods by name and reads back the on(...) scripts handed to
 * the WebView. Each bridge answer is checked either as a returned JSON string or as a later event,
 * waited for with ev. Wav supplies shadowed audio and installed packs, and a local stand.Server
 * receives the upload. Further tests cover the assist session, the recognition service and one
 * call per module.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.AttributionSource;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowVoiceInteractionSession;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Run.Web.class, Wav.class})
public class StartTest {
    // Waits up to 30 s for the next on(k, ...) script and parses its JSON. Scripts for other keys
    // read on the way are consumed, because Run keeps one shared read position, so a later ev
    // cannot see them.
    static JSONObject ev(MainActivity a, String k) throws Exception {
        String j = Run.pump(a, 30000, k);
        assertNotNull("no " + k + " event", j);
        return new JSONObject(j);
    }

    // the page loads with one control per bridge call, a state call answers, events reach on(),
    // the runtime permissions are asked (then Health Connect's).
    @Test public void pageLoadsWithBridge() throws Exception {
        MainActivity a = Run.open(null);
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).getLastLoadedUrl());
        String page = new String(a.getAssets().open("index.html").readAllBytes());
        TreeSet<String> onPage = new TreeSet<>(), bridged = new TreeSet<>();
        // Names written as `name: [` between the CALLS marker and the first "};" in the page are
        // taken as its controls.
        Matcher m = Pattern.compile("(\\w+): \\[").matcher(page.substring(page.indexOf("CALLS"), page.indexOf("};")));
        while (m.find()) onPage.add(m.group(1));
        // Only methods marked @JavascriptInterface are reachable from the page, so only they count
        // as bridge calls.
        for (Method x : MainActivity.Bridge.class.getMethods())
            if (x.isAnnotationPresent(JavascriptInterface.class)) bridged.add(x.getName());
        // Set equality checks both ways: no bridge call lacks a control, and no control names a
        // call the bridge does not have.
        assertEquals(bridged, onPage);

        assertTrue(Updater.front());
        // lmState answers by return value, while lmAsk answers later through an lmAsk event.
        assertEquals("no", new JSONObject((String) Run.call(a, "lmState", "")).getString("st"));
        Run.call(a, "lmAsk", "{\"text\":\"hi\"}");
        assertEquals("no", ev(a, "lmAsk").getString("why"));

        // Setup requests RECORD_AUDIO. Answering that request (code 1, here with empty results)
        // makes the activity ask for Health.PERMS next.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertArrayEquals(Health.PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    // an audio file opened with or shared into the app is kept and handed to the page; the page can upload it.
    @Test public void sharedFileReachesPage() throws Exception {
        // A 5-byte file in the app's files dir, opened with ACTION_VIEW, must come back as a file
        // event that names it and points at a 5-byte copy.
        File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "memo.m4a");
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4, 5});
        MainActivity a = Run.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "audio/mp4"));
        JSONObject e = ev(a, "file");
        assertEquals("memo.m4a", e.getString("name"));
        assertEquals(5, new File(Uri.parse(e.getString("uri")).getPath()).length());
        // A second share through ACTION_SEND with EXTRA_STREAM is kept as a new copy, so its uri
        // differs.
        a.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
        assertNotEquals(e.getString("uri"), ev(a, "file").getString("uri"));
        // A long update extra in a new intent becomes an update event carrying the code.
        a.onNewIntent(new Intent().putExtra("update", 7L));   // from the update notice
        assertEquals(7, ev(a, "update").getLong("code"));
        // The upload target is read from the zenith.up property, set to the local server here and
        // cleared afterwards. up is given the kept uri and name, followed by the remaining words.
        System.setProperty("zenith.up", stand.Server.start(new File(f.getParent(), "srv")) + "/up");
        Run.call(a, "up", e.getString("uri") + " memo.m4a u p l");
        JSONObject r = ev(a, "up");
        stand.Server.stop();
        System.clearProperty("zenith.up");
        // The server's reply, under j, reports the 5 bytes it received.
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(5, r.getJSONObject("j").getInt("size"));
    }

    // the assist session opens MainActivity; the recognition service answers with Mic's text.
    @Test public void assistOpensMainAndHears() throws Exception {
        // onShow on a new assist session must launch MainActivity as the assistant activity.
        VoiceInteractionSession s = Robolectric.buildService(Assist.Session.class).create().get().onNewSession(null);
        ShadowVoiceInteractionSession ss = Shadow.extract(s);
        ss.create();
        s.onShow(new Bundle(), 0);
        assertEquals(MainActivity.class.getName(), ss.getLastAssistantActivityIntent().getComponent().getClassName());

        // An installed pack plus 0.5 s of quiet and then 1.5 s of speech from VoiceTest give the
        // recognizer something to hear.
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\"}");
        ShadowAudioRecord.setSource(new VoiceTest.Feed().add(VoiceTest.hush(0.5)).add(VoiceTest.me(1.5)));
        LinkedBlockingQueue<Object> q = new LinkedBlockingQueue<>();
        // A proxy listener queues the first argument of onResults or onError, a Bundle or an error
        // code, so the test can tell success from failure and print either.
        Object l = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IRecognitionListener.class},
                (p, m, a) -> { if (m.getName().matches("onResults|onError")) q.add(a[0]); return null; });
        Assist.Rec r = Robolectric.buildService(Assist.Rec.class).create().get();
        // The Callback is built by reflection, passing the service, the proxy listener and a null
        // AttributionSource.
        r.onStartListening(new Intent().putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US"),
                ReflectionHelpers.callConstructor(RecognitionService.Callback.class, from(RecognitionService.class, r),
                        from(IRecognitionListener.class, l), from(AttributionSource.class, null)));
        Object got = q.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(got), got instanceof Bundle);
        assertFalse(((Bundle) got).getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0).isEmpty());
        // The audio source is static shadow state, so it is cleared for later tests.
        ShadowAudioRecord.clearSource();
    }

    // Each module's answer reaches the page function, blocking ones from off the UI thread.
    @Test public void modulesAnswerThePage() throws Exception {
        MainActivity a = Run.open(null);
        // nanoState is polled every 10 ms, for up to 30 s, until it mentions get; only then is
        // nanoFetch called. Fetch events repeat until one says ready.
        Run.call(a, "nanoCheck", "");
        for (int i = 0; i < 3000 && !Run.call(a, "nanoState", "").toString().contains("get"); i++) Thread.sleep(10);
        Run.call(a, "nanoFetch", "");
        JSONObject n;
        do n = ev(a, "nanoFetch"); while (!"ready".equals(n.getString("st")));
        Run.call(a, "nanoAsk", "terse two words");
        // The answer to "terse two words" comes back with the words reversed.
        assertEquals("words two", ev(a, "nanoAsk").getString("text"));

        Run.call(a, "healthRead", "7");
        assertEquals("err", ev(a, "healthRead").getString("t"));
        Run.call(a, "callFind", "ann");
        // callFind's event carries a JSON array, so its raw text is compared instead of being
        // parsed as an object.
        assertEquals("[]", Run.pump(a, 30000, "callFind"));
        Run.call(a, "micListen", "en mic");
        assertEquals("nopack", ev(a, "micListen").getString("err"));
        Run.call(a, "voiceStart", "mic false");
        assertEquals("pack", ev(a, "voiceStart").getString("e"));
        Run.call(a, "ttsSay", "s1 {}");
        assertEquals("end", ev(a, "ttsSay").getString("k"));
        Run.call(a, "sysLook", "");
        assertEquals("sys", ev(a, "sysLook").getString("k"));
        Run.call(a, "bleScan", "100 true");
        assertEquals("ble", ev(a, "bleScan").getString("k"));
        long at = System.currentTimeMillis() + 60000;
        // The scheduled trigger time must equal the millisecond time passed in.
        Run.call(a, "alarmSet", "r1 " + at + " Tea time");
        assertEquals(at, shadowOf(a.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
        assertTrue(new JSONObject((String) Run.call(a, "famSet", "true en [\"+100\"]")).getBoolean("on"));
        // Fetch.waitMs is lowered before updInstall is pointed at an address that serves no file,
        // which must end in an err event.
        Fetch.waitMs = 1;
        Run.call(a, "updInstall", "http://127.0.0.1:1/x.apk 7 false");
        assertEquals("err", ev(a, "updInstall").getString("k"));
        // With BLE reported present and the adapter on, watchScan returns ok at once and then
        // emits a scan event.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(new JSONObject((String) Run.call(a, "watchScan", "")).getBoolean("ok"));
        assertEquals("scan", ev(a, "watchScan").getString("k"));
        // An id of Bad is refused with err "id".
        Run.call(a, "sttGet", "http://127.0.0.1/ {\"id\":\"Bad\"}");
        assertEquals("id", ev(a, "sttGet").getString("err"));
        Wav.pack("sv24", "{\"model\":\"m.onnx\",\"tokens\":\"tokens.txt\"}");
        // A 2 s, 16 kHz mono file with one burst. sttRun events are read until done or err, and
        // the input file must be gone once the run is done.
        Uri u = Wav.make("in.wav", 16000, 1, 2, 0.5, 0.6, 300);
        Run.call(a, "sttRun", u + " sv24 en j1");
        do n = ev(a, "sttRun"); while (!n.getString("k").matches("done|err"));
        assertEquals("done", n.getString("k"));
        assertFalse(new File(u.getPath()).exists());
    }
}
