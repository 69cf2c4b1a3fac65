/*
 * Tests the two on-device language-model lanes. LiteLm, run without its native library, is driven
 * to its "lib" gate. The test checks which installed packs it lists, how it judges a pack
 * description, and that each ask gets exactly one refusal. Nano is checked, fetched and asked in
 * that order. Its events arrive on other threads, so until() polls for them.
 */
package net.ixvevan.zenith;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LmTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Writes the ".ok" marker holding a pack's JSON description, which is how the lane finds
     * installed packs under no-backup/stt.
     */
    private static void ok(File dir, String json) throws Exception {
        dir.mkdirs();
        Files.writeString(new File(dir, ".ok").toPath(), json);
    }

    // without liblitertlm_jni.so the lane says no (why lib), lists lm packs, fits says lib, ask says no.
    @Test public void liteLmEndsAtItsLibGate() throws Exception {
        File st = new File(c.getNoBackupFilesDir(), "stt");
        ok(new File(st, "gem-1"), "{\"id\":\"gem-1\",\"kind\":\"lm\"}");
        ok(new File(st, "asr"), "{\"id\":\"asr\",\"kind\":\"asr\"}");
        // "bad" holds broken JSON and "asr" is of another kind, so "have" lists only gem-1.
        ok(new File(st, "bad"), "{");
        JSONObject s = new JSONObject(LiteLm.state(c));
        assertEquals("no", s.getString("st"));
        assertEquals("lib", s.getString("why"));
        assertEquals("[\"gem-1\"]", s.getJSONArray("have").toString());
        assertFalse(s.getBoolean("hot"));

        // A well-formed lm pack still gets "lib", because the missing native library is checked
        // after the pack passes.
        assertEquals("lib", LiteLm.fits(c, "{\"id\":\"gem-1\",\"files\":[{\"n\":\"m.litertlm\",\"s\":100}],\"ram\":1}"));
        // Each of these is refused as "pack": an uppercase id, a file name with "../", a file
        // named ".ok", a pack without files, and text that is not JSON. The bad string is the
        // assertion message.
        for (String bad : new String[]{"{\"id\":\"Gem\",\"files\":[]}", "{\"id\":\"g\",\"files\":[{\"n\":\"../x\",\"s\":1}]}",
                "{\"id\":\"g\",\"files\":[{\"n\":\".ok\",\"s\":1}]}", "{\"id\":\"g\"}", "x"})
            assertEquals(bad, "pack", LiteLm.fits(c, bad));

        List<String> got = new CopyOnWriteArrayList<>();
        // The first ask is well formed, so it gets "no" because the lane is not ready. Blank text
        // and non-JSON input both get "req".
        LiteLm.ask(c, "{\"text\":\"hello\",\"pack\":\"gem-1\"}", got::add);
        LiteLm.ask(c, "{\"text\":\"  \"}", got::add);
        LiteLm.ask(c, "not json", got::add);
        // The size is checked right away, so each refusal is delivered before ask returns.
        assertEquals(3, got.size());
        String[] why = {"no", "req", "req"};
        for (int i = 0; i < 3; i++) {
            JSONObject a = new JSONObject(got.get(i));
            assertFalse(a.getBoolean("ok"));
            assertEquals(why[i], a.getString("why"));
        }
    }

    private static void until(java.util.function.BooleanSupplier b) throws Exception {
        // Polls every 20 ms for at most 1500 rounds, about 30 seconds, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 1500 && !b.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(b.getAsBoolean());
    }

    private static String st() throws Exception { return new JSONObject(Nano.state()).getString("st"); }

    // Nano check finds the model downloadable, fetch streams progress to ready, ask streams an answer.
    @Test public void nanoCheckFetchAsk() throws Exception {
        Nano.check();
        // State is parsed from JSON here, and any parse error counts as not yet.
        until(() -> { try { return st().equals("get"); } catch (Exception e) { return false; } });
        List<String> got = new CopyOnWriteArrayList<>();
        Nano.ask("sys", "hi", got::add);
        // Before fetch, ask answers straight away with why "get", the same value check reported.
        assertEquals("{\"ok\":false,\"why\":\"get\"}", got.get(0));

        List<String> ev = new CopyOnWriteArrayList<>();
        Nano.fetch(ev::add);
        // Nine progress events are expected in total. The last one reports "ready" at 8 MB, and
        // the state stays "ready" afterwards.
        until(() -> ev.size() == 9);
        assertEquals("{\"st\":\"getting\",\"mb\":1}", ev.get(0));
        assertEquals("{\"st\":\"getting\",\"mb\":7}", ev.get(6));
        assertEquals("{\"st\":\"ready\",\"mb\":8}", ev.get(8));
        assertEquals("ready", st());

        got.clear();
        Nano.ask("Be brief.", "one two  three", got::add);
        until(() -> got.size() == 1);
        JSONObject a = new JSONObject(got.get(0));
        assertTrue(a.getBoolean("ok"));
        assertEquals("", a.getString("why"));
        // The expected answer has the words in reverse order, with the double space between "two"
        // and "three" collapsed.
        assertEquals("three two one", a.getString("text"));
        // "first" is a non-negative time, the delay to the first part of the answer.
        assertTrue(a.getLong("first") >= 0);
    }
}
