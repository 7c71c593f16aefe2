/*
 * A marker interface that extends ResourceSource without adding any members.
 */
package app.render

interface ExtendedResourceSource : ResourceSource
