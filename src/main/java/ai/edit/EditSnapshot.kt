package ai.edit

/**
 * State of a channel, compared by [label].
 */
internal interface EditSnapshot {
    /**
     * Equal labels mean the state is unchanged since the snapshot was taken; edits are refused
     * otherwise.
     */
    val label: String
}
