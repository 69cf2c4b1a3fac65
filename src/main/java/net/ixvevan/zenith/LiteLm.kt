package net.ixvevan.zenith

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.SystemClock
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ThinkingConfig
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

// The local model language lane. It drives the bundled LiteRT-LM runtime. The one
// public prompt path is [ask], which serializes on one worker thread. A slow answer
// returns `slow` from a watchdog while the worker may still be busy; new asks queue
// for the worker, so the shared [Conversation] state stays single-threaded.
//
// JSON in/out:
//   state(ctx)            → {"st","why","pack","hot","have","ram"}
//   fits(ctx, packJson)   → "" | "space" | "ram" | "pack" | "lib"
//   ask(ctx, reqJson, cb) → {"ok","why","text","first","all","load","pre","pack"}
//   after(gen, answered)  → re-seat the conversation after a reply
//   close() → unload
//
// answered is the reply text (null if the model didn't form one). When it comes back
// null the conversation is rebuilt instead of reused.
object LiteLm {
    // Engine + the LIVE Conversation, used by the one serialized ask path only.
    private var eng: Engine? = null
    private var cur: Conversation? = null
    private var curKey = ""
    private var curReq: JSONObject? = null
    @Volatile private var engPack = ""
    private var samp0 = JSONObject()
    private var ctx = 1024

    private var tpl: String? = null
    // Rebuild the context after this many turns.
    private const val TURNS = 6
    private var turns = 0
    // The unload-when-idle timer (keeps a built engine+conversation warm ~10 min).
    private var idle: java.util.concurrent.ScheduledFuture<*>? = null
    private const val IDLE_MIN = 10L

    /**
     * Engine, conversation and turn state are only touched on this single thread.
     */
    private val LM = Executors.newSingleThreadScheduledExecutor()
    // Runs the ask watchdog.
    private val WATCHDOG = Executors.newSingleThreadScheduledExecutor()

    @Volatile private var st = "new" // new | off | get | wait | ready | no | err
    @Volatile private var why = ""
    @Volatile private var seq = 0

    // In-flight run state. [pending] is the request whose conversation was dropped,
    // rebuilt by [rest] once nothing is running. [run] is the conversation with a
    // generation in flight; [gen] numbers runs and [runGen] is the current run's number.
    private var pending: JSONObject? = null
    private var gen = 0
    @Volatile private var runGen = 0
    @Volatile private var run: Conversation? = null
    // Model packs live in the no-backup store; "lm-load" is the crash canary written
    // while an engine loads.
    private fun root(c: Context): File = File(c.noBackupFilesDir, "stt")
    private fun mark(c: Context): File = File(c.noBackupFilesDir, "lm-load")

    // Why this device can't run the lane regardless of the pack:
    //   ""   → usable (the bundled liblitertlm_jni.so is present)
    //   "lib" → no native lane library on this device/ABI
    private var gate: String? = null
    private fun gate(c: Context): String {
        gate?.let { return it }
        // Checked once and cached for the life of the process.
        val g = if (File(c.applicationInfo.nativeLibraryDir, "liblitertlm_jni.so").isFile) "" else "lib"
        gate = g
        return g
    }

    private fun stamp(c: Context): String =
        try { c.packageManager.getPackageInfo(c.packageName, 0).lastUpdateTime.toString() } catch (_: Exception) { "0" }
    // The crash canary belongs to the installed build: a mark from an older update
    // does not block the lane.
    private fun crashed(c: Context): Boolean = try {
        val m = mark(c)
        m.isFile && m.readText().startsWith(stamp(c) + "|")
    } catch (_: Exception) { false }

    private fun ramGb(c: Context): Double {
        val mi = ActivityManager.MemoryInfo()
        (c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        // totalMem is in bytes; dividing by 1024³ gives GiB.
        return mi.totalMem / (1024.0 * 1024.0 * 1024.0)
    }

    // Installed LiteRT-LM packs: directories whose .ok record has kind "lm".
    private fun have(c: Context): List<String> {
        val r = root(c)
        val out = ArrayList<String>()
        // listFiles is null when the store is missing, giving an empty list; an unreadable .ok is
        // skipped.
        r.listFiles()?.forEach { d ->
            val ok = File(d, ".ok")
            if (ok.isFile) try {
                val rec = JSONObject(ok.readText())
                if (rec.optString("kind") == "lm") out.add(d.name)
            } catch (_: Exception) {}
        }
        return out
    }

    // ── state ──────────────────────────────────────────────────────────────
    @JvmStatic
    fun state(c: Context): String {
        val have = have(c)
        val g = gate(c)
        synchronized(this) {
            // While loading ("wait") the canary is on disk by design, so it is not read as a crash
            // then.
            if (g.isNotEmpty()) { st = "no"; why = g }
            else if (st != "wait" && crashed(c)) { st = "no"; why = "crash" }
            else if (st != "wait" && st != "err" && (st != "ready" || engPack !in have)) {
                // A ready state whose pack is no longer installed falls back to "off", or "get"
                // when nothing is installed.
                st = if (have.isEmpty()) "get" else "off"; why = ""
            }
        }
        // [hot]: a conversation is built and the engine is ready.
        return JSONObject().put("st", st).put("why", why).put("pack", engPack)
            .put("hot", hot && st == "ready")
            .put("have", JSONArray(have)).put("ram", Math.round(ramGb(c) * 10) / 10.0).toString()
    }

    // True while a conversation is built and ready to answer the next prompt without a cold build.
    @Volatile private var hot = false

    // ── gate ───────────────────────────────────────────────────────────────
    // "" = safe to load; else: lib | ram | space | pack.
    @JvmStatic
    fun fits(c: Context, packJson: String): String = try {
        val p = JSONObject(packJson)
        val id = p.getString("id")
        require(id.matches(Regex("[a-z0-9-]{1,24}")))
        // A finished file counts as present; a .part file counts for what it already holds.
        val dir = File(root(c), id)
        val fa = p.getJSONArray("files")
        var total = 0L; var missing = 0L
        for (i in 0 until fa.length()) {
            val file = fa.getJSONObject(i)
            val size = file.getLong("s")
            val safe = name(file.getString("n"))
            total += size
            val part = File(dir, "$safe.part")
            val finalFile = File(dir, safe)
            // A file of size 100 with a 40-byte .part counts 40 done and adds 60 to missing.
            val done = if (finalFile.isFile && finalFile.length() == size) size
                       else if (part.isFile) min(part.length(), size) else 0L
            missing += size - done
        }
        // Create the store so its usable space can be read.
        root(c).mkdirs()
        if (gate(c).isNotEmpty()) gate(c)
        else if (ramGb(c) + 0.25 < p.optDouble("ram", 0.0)) "ram"
        else if (root(c).usableSpace < missing + total + 256L * 1024 * 1024) "space" else ""
    } catch (_: Exception) { "pack" }

    // ── warm (pre-load for THIS request) ──────────────────────────────────
    // Loads the engine and builds the conversation for req ahead of the first ask.
    // Failures are recorded in the state, not thrown.
    @JvmStatic
    fun warm(c: Context, req: String) {
        LM.execute {
            try {
                conv(c, JSONObject(req))
                // Starts the idle timer so a warmed engine is unloaded if no ask follows.
                rest()
            } catch (e: Throwable) { fail(e) }
        }
    }

    // ── ask → prompt text ──────────────────────────────────────────────────
    // Answers exactly once through out. This is the only path that sends a prompt to the model.
    @JvmStatic
    fun ask(c: Context, req: String, out: java.util.function.Consumer<String>) {
        val t0 = SystemClock.elapsedRealtime()   // all three timings measured from HERE
        val my = synchronized(this) { seq++; seq }
        val done = AtomicBoolean(false)          // true once out has been called (returned/slow/cancelled)
        // One-element arrays serve as mutable boxes captured by the callbacks and the watchdog.
        val sb = StringBuilder(); val first = LongArray(1) { -1 }; val load = LongArray(1); val pre = LongArray(1)
        val p = try { JSONObject(req) } catch (_: Exception) {
            send(done, sb, out, first, t0, load, pre, "req"); return
        }
        val prompt = p.optString("text").trim()
        if (prompt.isEmpty()) { send(done, sb, out, first, t0, load, pre, "req"); return }
        if (gate(c).isNotEmpty() || (st != "wait" && crashed(c))) { send(done, sb, out, first, t0, load, pre, "no"); return }
        // The watchdog cap defaults to 12 s.
        val wait = p.optLong("wait", 12000L)

        // Watchdog: past the cap, cancel this ask's run if it is still the latest and answer "slow".
        WATCHDOG.schedule({ if (!done.get()) {
            // Only the latest ask may cancel: when a newer ask has taken the number, the running
            // generation may already belong to it.
            if (seq == my) try { run?.cancelProcess() } catch (_: Throwable) {}
            send(done, sb, out, first, t0, load, pre, "slow")
        } }, wait, TimeUnit.MILLISECONDS)

        LM.execute {
            // A newer ask arrived while this one queued, so it answers "old" without touching the
            // model.
            if (my != seq) { send(done, sb, out, first, t0, load, pre, "old"); return@execute }
            if (done.get()) return@execute
            val err = try {
                // Cancel a run still in flight and wait up to 1.5 s for it to end
                // before touching the engine.
                if (run != null) {
                    val rg = runGen
                    try { run?.cancelProcess() } catch (_: Throwable) {}
                    val deadline = SystemClock.elapsedRealtime() + 1500
                    // Polls every 20 ms until the cancelled run's onDone/onError clears run, a
                    // newer run takes runGen, or 1.5 s pass.
                    while (run != null && runGen == rg && SystemClock.elapsedRealtime() < deadline) Thread.sleep(20)
                }
                val tl = SystemClock.elapsedRealtime()
                val was = eng
                val conversation = conv(c, p) // ready — normally built at warm time
                val warm = was != null && eng === was // same engine still resident → this build is CHEAP
                if (warm) pre[0] = SystemClock.elapsedRealtime() - tl
                else      load[0] = SystemClock.elapsedRealtime() - tl
                // Rechecked after the build, which can take long on a cold load, so a superseded
                // ask never sends its prompt.
                if (my != seq || done.get()) { send(done, sb, out, first, t0, load, pre, "old"); rest(); return@execute }
                // The run number lets after() and the callbacks ignore a run that a newer one has
                // replaced.
                val g = ++gen
                runGen = g; run = conversation
                conversation.sendMessageAsync(prompt, object : MessageCallback {
                    override fun onMessage(message: Message) {
                        if (first[0] < 0) first[0] = SystemClock.elapsedRealtime() - t0
                        synchronized(sb) { sb.append(message.toString()) }
                    }
                    override fun onDone() {
                        // Clears run only if no newer run has replaced it.
                        if (runGen == g) run = null
                        val text = synchronized(sb) { sb.toString() }
                        send(done, sb, out, first, t0, load, pre, "")
                        after(g, text)
                    }
                    override fun onError(throwable: Throwable) {
                        if (runGen == g) run = null
                        send(done, sb, out, first, t0, load, pre, "fail")
                        after(g, null)
                    }
                })
                null
            } catch (e: Throwable) { e }
            if (err != null) {
                fail(err)
                // "get" comes from a missing pack, "no" from a blocked lane; other errors report
                // "fail".
                val why = if (err is OutOfMemoryError) "mem"
                    else if (err.message == "get") "get"
                    else if (st != "no") "fail" else "no"
                send(done, sb, out, first, t0, load, pre, why)
            }
        }
    }

    // Send "why" exactly once (terminal), with or without text, including the timings.
    // [ok] truth = success, not text. U+2028/U+2029 are replaced with spaces.
    private fun send(done: AtomicBoolean, sb: StringBuilder, out: java.util.function.Consumer<String>, first: LongArray, t0: Long, load: LongArray, pre: LongArray, why: String) {
        // The compare-and-set makes the watchdog, the worker and the model callbacks race safely:
        // whichever reaches here first answers, and every later call returns without output.
        if (!done.compareAndSet(false, true)) return
        val body = synchronized(sb) { sb.toString() }
        val text = clean(body)
        // An explicit why always wins; with no why, empty text becomes "empty", so ok is true only
        // for a non-empty reply.
        val eff = when { why.isNotEmpty() -> why; text.isNotEmpty() -> ""; else -> "empty" }
        val j = JSONObject().put("ok", eff.isEmpty()).put("why", eff).put("text", text)
            .put("first", first[0]).put("all", SystemClock.elapsedRealtime() - t0)
            .put("load", load[0]).put("pre", pre[0]).put("pack", engPack)
        out.accept(j.toString().replace('\u2028', ' ').replace('\u2029', ' '))
    }

    // ── after the turn ─────────────────────────────────────────────────────
    // Count the turn and drop the conversation when the answer is missing or mentions
    // SERVER, after TURNS turns, or when the context is nearly full; rest() then rebuilds it.
    fun after(g: Int, a: String?) { LM.execute {
        // A reply from a replaced run must not count a turn or drop the newer conversation.
        if (g != gen) return@execute
        turns++
        // Leave room for the next reply plus a margin.
        val need = 80 + (curReq ?: JSONObject()).let { r -> max(r) }
        val tight = try { (cur?.getTokenCount() ?: 0) > ctx - need } catch (_: Throwable) { false }
        if (a == null || clean(a).contains("SERVER") || turns >= TURNS || tight) fresh()
        rest()
    } }

    // ── build-for-request ──────────────────────────────────────────────────
    // Reuse the live conversation when nothing relevant changed; rebuild (engine first)
    // when the model, an instruction, or a few-shot changed. Build failures propagate
    // (ask shapes them).
    private fun conv(c: Context, r: JSONObject): Conversation {
        engine(c, r.optString("pack"))
        cur?.let { if (curKey == key(r)) return it }
        return build(r)
    }
    // Per-turn knobs: the request overrides the pack preset, then the built-in default.
    private fun topK(r: JSONObject): Int {
        return maxOf(1, r.optInt("topk", samp0.optInt("topk", 40)))
    }
    private fun topP(r: JSONObject): Double {
        // Held to 0..1.
        return min(1.0, maxOf(0.0, r.optDouble("topp", samp0.optDouble("topp", .95))))
    }
    private fun temp(r: JSONObject): Double {
        return maxOf(.0, r.optDouble("temp", samp0.optDouble("temp", .3)))
    }
    private fun max(r: JSONObject): Int {
        // Held to 16..512: 1000 gives 512, 4 gives 16.
        return maxOf(16, min(512, r.optInt("max", 120)))
    }
    private fun seed(r: JSONObject): Int {
        return r.optInt("seed", samp0.optInt("seed", 0))
    }
    private fun key(r: JSONObject): String {
        // Fields are joined with NUL so that adjacent values cannot run together into a matching
        // key.
        return listOf(engPack, r.optString("sys"), (r.optJSONArray("few") ?: JSONArray()).toString(), topK(r), topP(r), temp(r), seed(r), max(r)).joinToString("\u0000")
    }
    private fun build(r: JSONObject): Conversation {
        val engine = eng ?: throw IllegalStateException("get")
        // Only one conversation exists at a time; the old one is closed before the new one is
        // created.
        closeConv()
        val few = r.optJSONArray("few") ?: JSONArray()
        val msgs = ArrayList<Message>()
        for (i in 0 until few.length()) {
            val p = few.optJSONArray(i) ?: continue
            msgs.add(Message.user(p.optString(0))); msgs.add(Message.model(p.optString(1)))
        }
        val s = SamplerConfig(topK(r), topP(r), temp(r), seed(r))
        val config = ConversationConfig(Contents.of(r.optString("sys")), msgs, emptyList(), s, false, null, emptyMap(), null, true, max(r), ThinkingConfig(false), false, null, tpl)
        val conversation = engine.createConversation(config)
        // A new conversation starts its turn count from zero.
        cur = conversation; curKey = key(r); curReq = r; turns = 0; hot = true; return conversation
    }

    // ── the one engine instance ────────────────────────────────────────────
    // Loads the named pack (or the first installed one) on the worker, reusing the
    // engine while that pack is already loaded. The crash canary is written before
    // initialize and removed once it returns. Throws "get" when the pack is missing
    // and "crash" when the canary of this build is still present.
    private fun engine(c: Context, want: String): Engine {
        // A different pack replaces the resident engine, so two engines are never loaded at once.
        val haveList = have(c)
        // An empty pack name means the first installed pack; none installed throws "get".
        val pack = want.ifEmpty { haveList.firstOrNull() ?: throw IllegalStateException("get") }
        eng?.let {
            // run is closed before a replacement may allocate.
            if (engPack == pack) return it
        }
        // Runs before validation, so even a rejected pack leaves no engine loaded.
        shut()
        if (pack !in haveList || !pack.matches(Regex("[a-z0-9-]{1,24}"))) throw IllegalStateException("get")
        if (crashed(c)) { st = "no"; why = "crash"; throw IllegalStateException("crash") }
        val dir = File(root(c), pack)
        val ok = JSONObject(File(dir, ".ok").readText()); val use = ok.getJSONObject("use")
        val model = File(dir, name(use.getString("model")))
        val tplTxt = use.optString("tpl").takeIf { it.isNotEmpty() }?.let { File(dir, name(it)).readText() }
        val mk = mark(c)
        // The canary holds "stamp|pack": crashed() matches the stamp prefix, drop() matches the
        // pack suffix.
        try { mk.writeText(stamp(c) + "|" + pack) } catch (_: Exception) {}
        st = "wait"; why = ""
        // Half the cores, held to 2..4: 8 cores give 4, 6 give 3, 2 give 2.
        val threads = maxOf(2, minOf(4, Runtime.getRuntime().availableProcessors() / 2))
        // Held to 512..8192; after() reads the stored value to judge a tight context.
        val ctx = maxOf(512, minOf(8192, ok.optInt("ctx", 1024)))
        val e = Engine(EngineConfig(model.absolutePath, Backend.CPU(threads), null, null, ctx, null, dir.absolutePath, null))
        try { e.initialize() } catch (ex: Throwable) {
            // An exception clears the marker; a native crash leaves it behind.
            mk.delete(); try { e.close() } catch (_: Throwable) {}; throw ex
        }
        mk.delete()
        eng = e; engPack = pack; tpl = tplTxt
        samp0 = use.optJSONObject("samp") ?: JSONObject()
        this.ctx = ctx
        st = "ready"; return e
    }

    // Filename guard: restricts pack data to a bare relative name before any path join.
    private fun name(n: String): String {
        // No slash can pass, and a leading dot is refused, so ".." and hidden records such as .ok
        // cannot be named.
        check(n.matches(Regex("[A-Za-z0-9._-]{1,80}")) && !n.startsWith(".")) { "name" }
        return n
    }

    // Strips a leading "ZENITH:" label from a reply.
    private fun clean(s: String): String {
        // Both label spellings are removed, with whitespace trimmed before and after.
        return s.trim().removePrefix("ZENITH:").removePrefix("ZENITH :").trim()
    }
    private fun fail(t: Throwable) {
        val m = t.message ?: ""
        if (m == "get") { if (st != "no") st = "get" }
        else if (t is OutOfMemoryError) {
            // An out-of-memory error unloads everything so the next turn starts with a cold load.
            shut(); if (st != "no") { st = "err"; why = "mem" }
        } else if (eng == null && st != "no") { st = "err"; why = m.take(80) }
    }

    // Drops the conversation and queues its request for a rebuild.
    private fun fresh() { val r = curReq; closeConv(); pending = r }

    // Rebuilds a pending conversation when nothing is running, then restarts the idle timer.
    private fun rest() {
        // Pending is consumed even when it cannot be rebuilt now; the next ask builds on demand.
        val p = pending; pending = null
        if (p != null && eng != null && cur == null && run == null) {
            val want = p.optString("pack")
            // A request for another pack is left for the next ask, which loads that pack.
            if (want.isEmpty() || want == engPack) try { build(p) } catch (_: Throwable) {}
        }
        // Called after each turn and warm-up, so the unload timer counts from the last activity.
        idle?.cancel(false)
        // Unload after IDLE_MIN minutes unless a run is in flight.
        idle = LM.schedule({ if (run == null) shut() }, IDLE_MIN, TimeUnit.MINUTES)
    }

    // ── lifecycle ──────────────────────────── release JUST the conversation (its next build
    // re-primes a fresh context via the few-shots). Cheap, safe between turns.
    private fun closeConv() { val old = cur; cur = null; curKey = ""; curReq = null; hot = false; try { old?.close() } catch (_: Throwable) {} }
    // Tear everything down — the run, conversation AND engine — for memory pressure / a crash.
    // The next turn cold-loads again. Runs on the worker.
    private fun shut() {
        // The run is cancelled before its conversation and engine are closed under it.
        run?.let { try { it.cancelProcess() } catch (_: Throwable) {} }
        run = null; closeConv(); pending = null
        val old = eng; eng = null; engPack = ""; tpl = null; samp0 = JSONObject()
        try { old?.close() } catch (_: Throwable) {}
        // Only loading or loaded states fall back to "off"; "no", "err" and "get" are kept.
        if (st == "ready" || st == "wait") st = "off"
    }
    @JvmStatic
    fun close() { LM.execute { shut() } }
    // Unloads the pack if it is loaded, clears its crash canary and lifts a crash block.
    @JvmStatic
    fun drop(c: Context, id: String) {
        LM.execute {
            if (engPack == id) shut()
            try { if (mark(c).readText().endsWith("|" + id)) mark(c).delete() } catch (_: Exception) {}
            // Removing a pack lifts a crash block even when the canary named another pack.
            if (st == "no" && why == "crash") { mark(c).delete(); st = "new"; why = "" }
        }
    }

    // ── OS memory notifications ─────────────────────────────────────────────
    // Unload on TRIM_MEMORY_RUNNING_CRITICAL or TRIM_MEMORY_BACKGROUND and above, unless a run
    // is in flight.
    @JvmStatic
    fun trim(level: Int) { if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) LM.execute { if (run == null) shut() } }
}
