/*
 * Holds the fixed subdirectory names used for each kind of resource.
 */
package app.apprentice

/** 资源目录名。 */
object ResourceDirectories {

	val imageDir = "image"

	val videoDir = "video"

	val svgDir = "svg"

	val effectDir = "effect"

	val fontDir = "font"

	val aeProjectDir = "aeproject"
}
