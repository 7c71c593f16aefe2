package selector

/**
 * Log tag for this package.
 */
val TAG:String="ResourceSelector"
