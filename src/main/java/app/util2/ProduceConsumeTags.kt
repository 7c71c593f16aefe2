/*
 * Holds one shared name string for produce-and-consume code to use.
 */
package app.util2

object ProduceConsumeTags {
    val name = "ProduceAndConsume"
}
