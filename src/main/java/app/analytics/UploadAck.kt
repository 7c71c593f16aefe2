package app.analytics

/** Per-event upload acknowledgement. */
data class UploadAck(
    val accepted: List<String>,
    val duplicates: List<String>,
    val rejected: Map<String, String>,
)
