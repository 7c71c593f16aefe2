package app.dialog3

import app.callback.ActionCallback

/**
 * Suggestions may arrive on any thread; SearchFragment posts them back to the main thread.
 */
interface Prefetcher {
    /**
     * Passes suggestions for [prefix] to [onFinish]
     */
    fun prefetch(selectedResTypes: List<String>, prefix: String,
                 onFinish: ActionCallback<List<String>>)
}
