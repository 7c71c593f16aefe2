package layout.ae.ai.motion

/** Reference to a target by id and kind. */
data class TargetRef(val id: String, val kind: TargetKind)
