/*
 * Declares a generic interface with no members, so implementing it adds no methods.
 */
package app.calsario

interface TypedMarker<T> {
}
