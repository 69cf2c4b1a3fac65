// Stand-in for ML Kit GenAI (not served by a registry): the download events Nano reads.
package com.google.mlkit.genai.common

sealed class DownloadStatus {
    class DownloadProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed : DownloadStatus()
}
