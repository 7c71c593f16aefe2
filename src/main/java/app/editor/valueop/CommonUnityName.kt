/*
 * Exposes the constant text CommonUnity through a static getter for Java callers.
 */
package app.editor.valueop

object CommonUnityName {
    @JvmStatic
    public val name = "CommonUnity"
}
