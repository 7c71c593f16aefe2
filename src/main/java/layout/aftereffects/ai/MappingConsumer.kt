package layout.aftereffects.ai

/**
 * Consumer that applies a mapping function before passing to the original consumer.
 */
class MappingConsumer(
    private val original: (Any) -> Unit,
    private val mapping: (Any) -> Any
) : (Any) -> Unit {
    /**
     * Every value passes through mapping before original receives it.
     */
    override fun invoke(it: Any) {
        original(mapping(it))
    }
}
