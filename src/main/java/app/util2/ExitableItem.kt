/*
 * Base pipeline item; exit set to true marks the end-of-stream item.
 */
package app.util2

open class ExitableItem(
    val exit:Boolean = false
)
