package layout.aftereffects.ai

/** Binding to a single piece of state. */
class StateBinding(
    val read: () -> Any?,
    val write: (Any) -> Unit,
    val capture: () -> String,
    val restore: (String) -> Unit
)
