/*
 * VideoAdapter calls it after toggleSelectAll changes the selection.
 */
package app.media

interface ActionModeMenuListener {
  fun onSelectionChanged()
}
