// Stand-in for the ML Kit GenAI prompt API (on-device Gemini Nano), which no registry serves.
// Called members only. The model starts downloadable, download() streams progress and makes it
// available, and generateContentStream streams an answer computed from the prompt, word by word.
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class TextPart(val text: String)
class SystemInstruction(text: String)
class Candidate(val text: String)
class GenerateContentResponse(val candidates: List<Candidate>)

class GenerateContentRequest(val text: String) {
    var temperature = 1f
    var maxOutputTokens = 256
}

fun generateContentRequest(sys: SystemInstruction, part: TextPart, init: GenerateContentRequest.() -> Unit) =
    GenerateContentRequest(part.text).apply(init)

fun generateContentRequest(part: TextPart, init: GenerateContentRequest.() -> Unit) =
    GenerateContentRequest(part.text).apply(init)

object Generation {
    fun getClient() = GenerativeModel()
}

class GenerativeModel {
    companion object {
        const val SIZE = 8L * 1024 * 1024       // bytes the stand-in model "downloads"
        @Volatile var downloaded = false
    }

    /** 1 downloadable, 3 available. */
    suspend fun checkStatus(): Int = if (downloaded) 3 else 1

    suspend fun isSystemPromptAvailable() = true

    suspend fun warmup() {}

    fun download(): Flow<DownloadStatus> = flow {
        var got = 0L
        while (got < SIZE) {
            got += 1024 * 1024
            emit(DownloadStatus.DownloadProgress(got))
        }
        downloaded = true
        emit(DownloadStatus.DownloadCompleted)
    }

    /** Answers with the prompt's words in reverse order, one chunk a word, capped at maxOutputTokens. */
    fun generateContentStream(req: GenerateContentRequest): Flow<GenerateContentResponse> = flow {
        check(downloaded) { "model not downloaded" }
        val words = req.text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.reversed()
        for (w in words.take(req.maxOutputTokens)) emit(GenerateContentResponse(listOf(Candidate("$w "))))
    }
}
