/*
 * Bridges a `SearchView` listener into a `MutableStateFlow` that starts at null and follows the
 * query text. Each call replaces any listener already set on the view. The second variant also
 * runs caller callbacks before updating.
 */
package app.search

import androidx.appcompat.widget.SearchView
import kotlinx.coroutines.flow.MutableStateFlow

object SearchViews {
    fun queryFlow(searchView: SearchView): MutableStateFlow<String?> {
        val result = MutableStateFlow<String?>(null)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                result.value = newText
                return true
            }

            // A submit both publishes the query and drops focus from the view.
            override fun onQueryTextSubmit(query: String?): Boolean {
                result.value = query
                searchView.clearFocus()
                return true
            }
        })

        return result
    }

    fun queryFlowWithCallbacks(searchView: SearchView, textChanged: () -> Unit, querySubmit: () -> Unit): MutableStateFlow<String?> {
        val result = MutableStateFlow<String?>(null)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                textChanged()
                result.value = newText
                return true
            }

            // Unlike `queryFlow`, submitting here leaves the flow unchanged; only text changes
            // write to it.
            override fun onQueryTextSubmit(query: String?): Boolean {
                querySubmit()
                searchView.clearFocus()
                return true
            }
        })

        return result
    }
}
