/*
 * Declares one public top-level read-only string value named typeName.
 */
package app.render

val typeName = "3DImage"
