/*
 * Navigation destinations. The objects are plain screens, Timeline carries the conversation to
 * show, and Settings may carry a section, where null means no section was chosen.
 */
package dev.qualatia.companion.app

sealed class Route {
    data object Conversations : Route()

    data object Folders : Route()

    data object Status : Route()

    data object Collaboration : Route()

    data object NewThread : Route()

    data class Timeline(val conversationId: String) : Route()

    data class Settings(val section: SettingsSection? = null) : Route()

    data object ManualPair : Route()
}
