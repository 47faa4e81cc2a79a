/*
 * Gives the status screen a named reload entry point that passes every state holder, in the same
 * order, to reloadStatistics and returns its result.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.ProjectUsageStatistics
import dev.qualatia.companion.UsageDateRange
import dev.qualatia.companion.app.CompanionModel

internal suspend fun statusScreenReload(
  isLoading: MutableState<Boolean>,
  selectedTarget: MutableState<String>,
  model: CompanionModel,
  dateRange: MutableState<UsageDateRange>,
  statistics: MutableState<ProjectUsageStatistics>,
  errorMessage: MutableState<String>,
) = reloadStatistics(isLoading, selectedTarget, model, dateRange, statistics, errorMessage)
