/*
 * Shows the empty-sessions card in a lazy list, marking it filtered while a search is active.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class EmptySessionsItem(
  private val isSearching: Boolean,
) {
  @Composable
  fun LazyItemScope.Content() {
    EmptySessionsCard(filtered = isSearching)
  }
}
