/*
 * Declares one package-level string constant, commonResUp, whose value matches its own name.
 */
package app.resource2

val commonResUp: String = "CommonResUp"
