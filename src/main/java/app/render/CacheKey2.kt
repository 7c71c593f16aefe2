package app.render

/**
 * Base of the per-frame cache keys. A key built for one frame equals the key of another frame
 * exactly when the two would render the same, so a node redraws only when its key changes.
 * Subclasses compare their own values in equals and hashCode.
 */
abstract class CacheKey2
