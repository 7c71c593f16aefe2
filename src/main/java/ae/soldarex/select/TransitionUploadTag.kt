/*
 * Defines the package-level log tag that the transition upload task logs under.
 */
package ae.soldarex.select

val TAG:String="transition uploader"
