/*
 * Loads filtered pages from a paged source, fetching repeatedly until one page of matches is
 * gathered and keeping any extra matches for the next call. Each load takes a token from
 * generation, and all of its steps run through dispatch. A reset or a newer load bumps generation,
 * so the callbacks of an older load stop early. Between calls the state is loadedCount, a raw
 * source offset, plus items, the leftover matches, and hasMore.
 */
package app.select

class PagedLoader<T>(private val dispatch: (() -> Unit) -> Unit) {
    private var generation = 0L
    private var loadedCount = 0
    private var hasMore = false
    private var items = emptyList<T>()

    fun reset() {
        // Bumping generation makes any load still in flight drop its results and errors.
        generation++
        loadedCount = 0
        items = emptyList()
        hasMore = false
    }

    fun <E> load(
        reset: Boolean,
        count: Int,
        fetch: (offset: Int, limit: Int, onSuccess: (List<T>) -> Unit, onError: (E) -> Unit) -> Unit,
        matches: (T) -> Boolean,
        onCommit: (reset: Boolean, fetched: List<T>) -> Unit,
        onLoad: (MutableList<T>) -> Unit,
        onError: (E) -> Unit,
    ) {
        val token = ++generation
        dispatch {
            // The offset counts every fetched item, including those filtered out.
            var fetchOffset = if (reset) 0 else loadedCount
            var remoteHasMore = !reset && hasMore
            // A non-reset load starts from the leftover matches of the previous commit.
            val loadedItems = if (reset) arrayListOf<T>() else ArrayList(items)
            val fetchedForCommit = arrayListOf<T>()
            // Clamped to at least 1, so that a count of 0 or below still has a reachable target.
            val pageSize = count.coerceAtLeast(1)
            // This placeholder lets the local functions refer to continueLoading before its real
            // body is assigned below.
            var continueLoading = {}

            fun commit() {
                if (token != generation) return
                // Example: with pageSize 10, fetches of 10 yielding 6 and then 7 matches give 13
                // loaded items. The first 10 are shown, 3 become items, and loadedCount is 20.
                val visible = loadedItems.take(pageSize).toMutableList()
                loadedCount = fetchOffset
                items = loadedItems.drop(visible.size)
                hasMore = remoteHasMore
                // onCommit receives every fetched item unfiltered, while onLoad receives at most
                // pageSize matches.
                onCommit(reset, fetchedForCommit)
                onLoad(visible)
            }

            fun processFetched(fetched: List<T>) {
                if (token != generation) return
                fetchOffset += fetched.size
                remoteHasMore = fetched.isEmpty()
                fetchedForCommit.addAll(fetched)
                loadedItems.addAll(fetched.filter(matches))
                continueLoading()
            }

            continueLoading = {
                if (token != generation) {
                } else if (remoteHasMore || loadedItems.size >= pageSize) {
                    commit()
                } else {
                    // The limit is capped at 20, so pageSize 50 fetches 20 at a time. Results are
                    // re-dispatched before processing.
                    fetch(fetchOffset, minOf(pageSize, 20), { fetched ->
                        dispatch { processFetched(fetched) }
                    }, { message ->
                        dispatch { if (token == generation) onError(message) }
                    })
                }
            }

            continueLoading()
        }
    }
}
