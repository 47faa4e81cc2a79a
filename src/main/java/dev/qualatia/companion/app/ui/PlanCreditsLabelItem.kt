/*
 * Renders only the plan-and-credits group header, passing a Chinese and an English label to l.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.qualatia.companion.app.ui.theme.l

@Composable
fun LazyItemScope.PlanCreditsLabelItem() {
        GroupLabel(l("订阅与额度", "Plan & credits"))
}
