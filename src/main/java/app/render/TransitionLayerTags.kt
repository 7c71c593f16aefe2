/*
 * Holds the log tag used by transition texture logging.
 */
package app.render

val TAG = "TransitionLayerTN"
