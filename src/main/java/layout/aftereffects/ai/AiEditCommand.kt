/*
 * Data record of one edit command: id, sequence number, context token and payload.
 */
package layout.aftereffects.ai

data class AiEditCommand(val id: String, val sequence: Long, val contextToken: String, val payload: String)
