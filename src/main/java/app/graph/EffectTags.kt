/*
 * Supplies the log tag that FilterNode uses for its parameter-change messages.
 */
package app.graph

object EffectTags {
    val tag = "EffectNode";
 }
