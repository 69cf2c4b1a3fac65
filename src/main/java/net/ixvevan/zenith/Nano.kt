/*
 * Wraps an on-device ML Kit generative model in a string status (new, wait, get, getting, ready,
 * no, err), so Java callers poll JSON instead of handling coroutines. state() and check() start an
 * async probe, which creates the client, reads availability and warms the model. fetch() needs
 * that client, streams download progress, then probes again. ask() runs only once status is ready
 * and reports each turn through a JSON callback.
 */
package net.ixvevan.zenith

import android.os.SystemClock
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.genai.prompt.SystemInstruction
import com.google.mlkit.genai.prompt.TextPart
import com.google.mlkit.genai.prompt.generateContentRequest
import java.util.concurrent.CancellationException
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

@Suppress("unused")
object Nano {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope and the jobs launched after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var model: GenerativeModel? = null
    @Volatile private var systemPromptOk = false
    @Volatile private var status = "new" // new wait ready get getting no err
    @Volatile private var downloadedMb = 0L
    /**
     * Holds the active download so a second fetch() returns instead of collecting again.
     */
    private var downloadJob: Job? = null
    /**
     * Holds the in-flight turn so the next ask() can cancel it.
     */
    private var run: Job? = null

    /** Instant, JSON `{st,mb}`. Cold call starts the async check. */
    @JvmStatic
    fun state(): String {
        // Retrying on "err" lets a timed-out probe run again on the next poll, while "no" is not
        // retried here.
        if (status == "new" || status == "err") check()
        return JSONObject().put("st", status).put("mb", downloadedMb).toString()
    }

    /** Async detect + warmup; if a download is already in progress, follows it. No-op if already known. */
    @JvmStatic
    fun check() {
        synchronized(this) {
            // The check-and-set under the lock lets at most one probe start while another is
            // waiting, ready or downloading.
            if (status == "wait" || status == "ready" || status == "getting") return
            status = "wait"
        }
        scope.launch {
            status = probe()
            // Passing null means progress only updates status and downloadedMb, which state()
            // reads.
            if (status == "getting") fetch(null) // already downloading -> track the download
        }
    }

    /**
     * A 30 s timeout yields "err", so state() retries; a thrown exception yields "no", which it
     * does not.
     */
    private suspend fun probe(): String = runCatching {
        // The client is created once and cached, and fetch() depends on it.
        val m = model ?: Generation.getClient().also { model = it }
        // checkStatus(): 1 downloadable, 2 downloading, 3 available, anything else unavailable
        when (withTimeoutOrNull(30_000) { m.checkStatus() } ?: return@runCatching "err") {
            1 -> "get"
            2 -> "getting"
            3 -> {
                // Decides in ask() whether sys is sent as a SystemInstruction or prepended to the
                // prompt.
                systemPromptOk = try { m.isSystemPromptAvailable() } catch (e: Exception) { false }
                try { m.warmup() } catch (e: Exception) { } // a failed warmup still counts as ready
                "ready"
            }
            else -> "no"
        }
    }.getOrDefault("no")

    /** Download the model. Progress (JSON `{st,mb}`) streams to [out]; completion re-probes. */
    @JvmStatic
    fun fetch(out: Consumer<String>?) {
        // Without a client from an earlier probe the call does nothing and out is never called.
        val m = model ?: return
        synchronized(this) {
            if (status == "ready") return
            if (downloadJob?.isActive == true) return
            status = "getting"
        }
        downloadJob = scope.launch {
            var done = false
            try {
                m.download().collect { s ->
                    when (s) {
                        is DownloadStatus.DownloadProgress -> {
                            // Integer division floors to whole MiB, so 5,000,000 bytes gives 4.
                            downloadedMb = s.totalBytesDownloaded / (1024 * 1024)
                            out?.accept(JSONObject().put("st", status).put("mb", downloadedMb).toString())
                        }
                        is DownloadStatus.DownloadCompleted -> done = true
                        is DownloadStatus.DownloadFailed -> done = false
                        else -> Unit
                    }
                }
            } catch (e: Exception) { } // an interrupted download is reported as "err" below
            // Probing again after completion, rather than setting "ready", runs warmup and the
            // system-prompt check first.
            status = if (done) probe() else "err"
            out?.accept(JSONObject().put("st", status).put("mb", downloadedMb).toString())
        }
    }

    /** Stream a block reply. One final JSON: ok,why,text,first/all ms. Cancels the in-flight turn. */
    @JvmStatic
    fun ask(sys: String, text: String, out: Consumer<String>) {
        val m = model
        if (status != "ready" || m == null) {
            out.accept(JSONObject().put("ok", false).put("why", status).toString()); return
        }
        // The cancelled turn still calls its own out, with why "cancel".
        run?.cancel()
        run = scope.launch {
            val t0 = SystemClock.elapsedRealtime(); var first = -1L
            val acc = StringBuilder(); var why = "" // cancel | slow | fail | "" (= ok)
            // TimeoutCancellationException is a CancellationException, so it must be caught first
            // to tell "slow" from "cancel".
            try {
                val req = if (systemPromptOk)
                    generateContentRequest(SystemInstruction(sys), TextPart(text)) { temperature = 0.3f; maxOutputTokens = 200 }
                else // fallback if system instructions aren't supported: inline them
                    generateContentRequest(TextPart("$sys\n\n$text")) { temperature = 0.3f; maxOutputTokens = 200 }
                // The limit covers the whole stream, and text received before it runs out is still
                // returned with why "slow".
                withTimeout(9_000) {
                    m.generateContentStream(req).collect { r ->
                        if (first < 0) first = SystemClock.elapsedRealtime() - t0
                        acc.append(r.candidates.firstOrNull()?.text ?: "")
                    }
                }
            } catch (e: TimeoutCancellationException) { why = "slow" }
            catch (e: CancellationException) { why = "cancel" }
            catch (e: Exception) { why = "fail" }
            val s = acc.toString().trim()
            // ok needs no error and non-empty trimmed text; first stays -1 if no chunk arrived.
            out.accept(JSONObject().put("ok", why.isEmpty() && s.isNotEmpty()).put("why", why).put("text", s)
                .put("first", first).put("all", SystemClock.elapsedRealtime() - t0).toString())
        }
    }
}
