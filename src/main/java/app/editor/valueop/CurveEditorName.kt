/*
 * Exposes the constant text CurveEditor through a static getter for Java callers.
 */
package app.editor.valueop

object CurveEditorName {
    @JvmStatic
    public val name = "CurveEditor"
}
