/*
 * Holds one top-level constant with the part name PurePart.
 */
package app.animation.timeline

val partName: String =
    "PurePart"
