/*
 * Contract that receives the current query string when it changes.
 */
package app.catalog

interface ListRefreshable {
    fun onQueryChanged(curquer: String)

}
