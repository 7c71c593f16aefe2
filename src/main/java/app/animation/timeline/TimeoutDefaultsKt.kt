/*
 * Declares one shared timeout value of 2000 milliseconds.
 */
package app.animation.timeline

val timeoutMs = 2000
