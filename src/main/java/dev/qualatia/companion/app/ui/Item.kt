package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** One entry of a settings list, drawn inside a LazyColumn item. */
interface Item {
    @Composable
    fun LazyItemScope.Content()
}
