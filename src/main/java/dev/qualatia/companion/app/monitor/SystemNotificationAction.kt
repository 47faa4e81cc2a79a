/*
 * Describes one alert button: its label and the kind and ids that SystemNotifier copies into the
 * button's launch intent.
 */
package dev.qualatia.companion.app.monitor

data class SystemNotificationAction(
  val label: String,
  val actionKind: String,
  val conversationId: String,
  val targetId: String = "",
  val optionId: String = "",
)
