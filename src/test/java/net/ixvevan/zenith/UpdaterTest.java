/*
 * Robolectric tests for how the app handles the installer's answer about an update. status() sends
 * the broadcast the package installer would send to UpdateReceiver, carrying a quiet flag, code 7
 * and a confirm-install intent. What the receiver does depends on the quiet flag and on the
 * foreground flag set by Updater.front, so the test sets that flag back to false. A second test
 * runs Updater.install against a local test server and checks the receiver's log line.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Application c = RuntimeEnvironment.getApplication();

    /**
     * The broadcast targets UpdateReceiver by name. The idle runs onReceive before any assertion.
     */
    private void status(int st, boolean quiet) {
        c.sendBroadcast(new Intent(c, UpdateReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, st)
                .putExtra("quiet", quiet).putExtra("code", 7L)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void installResults() {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, false);   // ask path: confirmation opens
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(c).getNextStartedActivity().getAction());
        assertEquals(0, nm.getActiveNotifications().length);
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, true);    // quiet, in the background: notice only
        assertNull(shadowOf(c).getNextStartedActivity());
        // Tapping the notice opens MainActivity with the broadcast's code 7 passed as "update".
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("net.ixvevan.zenith.MainActivity", tap.getComponent().getClassName());
        assertEquals(7L, tap.getLongExtra("update", 0));
        Updater.front(true);                                           // quiet, in front: confirmation too
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, true);
        assertNotNull(shadowOf(c).getNextStartedActivity());
        Updater.front(false);
        status(PackageInstaller.STATUS_FAILURE_ABORTED, true);        // quiet abort is not kept
        assertEquals("{}", Updater.later(c));
        // Seeds the updater preferences with code 7, matching the broadcast, before the ask abort.
        c.getSharedPreferences("updater", 0).edit().putLong("code", 7).apply();
        status(PackageInstaller.STATUS_FAILURE_ABORTED, false);       // ask abort is kept for later
        assertTrue(Updater.later(c).contains("\"code\":7"));
    }

    @Test public void installSessionReportsToReceiver() throws Exception {
        File root = Files.createTempDirectory("srv").toFile();
        // The APK is 100 000 zero bytes served from a temp folder.
        Files.write(new File(root, "z.apk").toPath(), new byte[100_000]);
        String base = stand.Server.start(root);
        try {
            // Capacity 1: the test reads only the first message, the "sent" report carrying the
            // session id.
            ArrayBlockingQueue<String> q = new ArrayBlockingQueue<>(1);
            Updater.install(c, base + "/z.apk", 9, true, q::add);
            JSONObject o = new JSONObject(q.poll(20, TimeUnit.SECONDS));
            assertEquals("sent", o.getString("k"));
            // The shadow installer is told that this session succeeded, and the idle delivers its
            // status to the receiver.
            shadowOf(c.getPackageManager().getPackageInstaller()).setSessionSucceeds(o.getInt("id"));
            shadowOf(Looper.getMainLooper()).idle();
            String log = new String(Files.readAllBytes(new File(c.getFilesDir(), "update.log").toPath()));
            // The log line shows that 9 and true arrived as the code and the quiet flag.
            assertTrue(log, log.contains("install 9 quiet status"));
        } finally { stand.Server.stop(); }
    }
}
