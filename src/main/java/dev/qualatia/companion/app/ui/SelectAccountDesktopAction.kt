/*
 * Function value that forwards each desktop id it receives to model.selectAccountDesktop.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.app.CompanionModel

private class SelectAccountDesktopAction(
  private val model: CompanionModel,
) : (String) -> Unit {
  override fun invoke(desktopId: String) {
    model.selectAccountDesktop(desktopId)
  }
}
