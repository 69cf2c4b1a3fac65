package net.ixvevan.zenith;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Starts the app here: MainActivity built as Android builds it, then the bridge calls of a file of
// `call args` lines (`wait ms` waits longer), printing every event the page receives.
//   mvn -q test -Dtest=Run -Drun=calls.txt
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Run.Web.class)
public class Run {
    @Test public void run() throws Exception {
        String f = System.getProperty("run");
        if (f == null || f.isEmpty()) return;
        loud = true;
        MainActivity a = open(null);
        for (String line : Files.readAllLines(Paths.get(f))) {
            String[] w = line.trim().split("\\s+", 2);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            if (w[0].equals("wait")) { pump(a, Long.parseLong(w[1]), null); continue; }
            Object r = call(a, w[0], w.length > 1 ? w[1] : "");
            System.out.println("> " + line.trim() + (r == null ? "" : " = " + r));
            pump(a, 300, null);
        }
        a.finish();
    }

    /** Every script the page is given, in order. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static final List<String> JS = new CopyOnWriteArrayList<>();
        @Implementation protected void evaluateJavascript(String s, ValueCallback<String> cb) {
            JS.add(s);
            super.evaluateJavascript(s, cb);
        }
    }

    static boolean loud;
    static int seen;

    static MainActivity open(Intent i) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, shadowOf(a.web).getLastLoadedUrl());
        return a;
    }

    /** Calls the bridge as the page does; the last argument takes the rest of the line. */
    static Object call(MainActivity a, String m, String args) throws Exception {
        Object z = shadowOf(a.web).getJavascriptInterface("Z");
        for (Method x : z.getClass().getMethods()) if (x.getName().equals(m)) {
            Class<?>[] t = x.getParameterTypes();
            String[] s = args.trim().split("\\s+", Math.max(1, t.length));
            Object[] v = new Object[t.length];
            for (int i = 0; i < t.length; i++) {
                String p = i < s.length ? s[i] : "";
                v[i] = t[i] == int.class ? Integer.valueOf(p) : t[i] == long.class ? Long.valueOf(p)
                        : t[i] == boolean.class ? Boolean.valueOf(p) : p;
            }
            return x.invoke(z, v);
        }
        throw new IllegalArgumentException("no call " + m);
    }

    /** Runs the main looper for up to ms; with k, returns the JSON of the next on(k, ...) the page gets. */
    static String pump(MainActivity a, long ms, String k) throws Exception {
        String pre = k == null ? null : "on(\"" + k + "\",";
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            while (seen < Web.JS.size()) {
                String js = Web.JS.get(seen++);
                if (loud) System.out.println("< " + js);
                if (pre != null && js.startsWith(pre)) return js.substring(pre.length(), js.length() - 1);
            }
        }
        return null;
    }
}
