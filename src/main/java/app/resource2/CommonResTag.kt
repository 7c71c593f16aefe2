/*
 * Log tag that CommonResItem uses when an upload attempt fails.
 */
package app.resource2

val commonResTag = "CommonRes"
