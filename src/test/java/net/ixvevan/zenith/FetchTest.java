/*
 * Tests Fetch, which downloads a URL into a destination file through a ".part" file that it
 * resumes with HTTP ranges. Each test serves the same 300,000 seeded random bytes from a local
 * Server. The waits inside Fetch are cut to 1 ms while a test runs and set back to 2000
 * afterwards. got() checks that the .part file is gone and returns what landed in dest.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stand.Server;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final byte[] body = new byte[300_000];
    private String url;
    private File dest;

    @Before public void up() throws Exception {
        // A fixed seed gives the same body on every run, so failures can be reproduced.
        new Random(7).nextBytes(body);
        File root = tmp.newFolder("srv");
        new File(root, "pack").mkdir();
        Files.write(new File(root, "pack/m.bin").toPath(), body);
        // Server.start returns the base URL, and the file is served at /pack/m.bin under it.
        url = Server.start(root) + "/pack/m.bin";
        dest = new File(tmp.newFolder("stt"), "m.bin");
        Fetch.waitMs = 1;
    }

    @After public void down() { Server.stop(); Fetch.waitMs = 2000; }

    private byte[] got() throws IOException {
        // After a finished fetch, the .part file must no longer exist next to dest.
        assertFalse(Fetch.part(dest).exists());
        return Files.readAllBytes(dest.toPath());
    }

    // Fetch.to: a .part is resumed from its length (bytes held are kept) and replaces dest.
    @Test public void resumesPart() throws Exception {
        // A stale one-byte dest shows that the finished download replaces whatever was there.
        Files.write(dest.toPath(), new byte[]{1});
        Files.write(Fetch.part(dest).toPath(), new byte[100_000]);
        Fetch.to(url, dest, "ZenithApp");
        byte[] want = body.clone();
        // The first 100,000 bytes stay zero because the .part file is resumed from its length
        // rather than downloaded again; the rest comes from the server.
        Arrays.fill(want, 0, 100_000, (byte) 0);
        assertArrayEquals(want, got());
    }

    // Range rules: Content-Range parsing; 416 on a complete .part; 416 on an overlong .part restarts; http errors.
    @Test public void rangeRules() throws Exception {
        // A Content-Range header maps to {start, total}: "1000-4999/5000" gives {1000, 5000}, and
        // an unknown total "*" gives -1.
        assertArrayEquals(new long[]{1000, 5000}, Fetch.range("bytes 1000-4999/5000"));
        assertArrayEquals(new long[]{0, -1}, Fetch.range("bytes 0-1/*"));
        for (String bad : new String[]{null, "items 0-1/2", "bytes x-1/2", "bytes 0-1/y"}) assertNull(Fetch.range(bad));
        // whole() reads the total from the form used with a 416 reply, and gives -1 for "*" or
        // null.
        assertEquals(5000, Fetch.whole("bytes */5000"));
        assertEquals(-1, Fetch.whole("bytes */*"));
        assertEquals(-1, Fetch.whole(null));

        byte[] done = body.clone();
        // One flipped bit proves that a complete .part is kept as it is, not downloaded again.
        done[0] ^= 1;
        Files.write(Fetch.part(dest).toPath(), done);
        Fetch.to(url, dest, "ZenithApp");
        assertArrayEquals(done, got());

        // A .part ten bytes longer than the body triggers a fresh download, so dest ends up equal
        // to the served body.
        byte[] longer = Arrays.copyOf(body, body.length + 10);
        Files.write(Fetch.part(dest).toPath(), longer);
        Fetch.to(url, dest, "ZenithApp");
        assertArrayEquals(body, got());

        try { Fetch.to(url + "x", dest, "ZenithApp"); fail(); }
        catch (IOException e) { assertEquals("http 404", e.getMessage()); }
        Server.stop();
        // With the server stopped, the fetch throws and leaves no file at the new destination.
        try { Fetch.to(url, new File(dest.getParent(), "n"), "ZenithApp"); fail(); }
        catch (IOException e) { assertFalse(new File(dest.getParent(), "n").exists()); }
    }
}
