/*
 * Holds one top-level constant with the item name Char3DItem.
 */
package app.animation.timeline

val itemName: String =
    "Char3DItem"
