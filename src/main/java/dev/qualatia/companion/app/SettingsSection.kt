/*
 * Sections that a Settings route can point to.
 */
package dev.qualatia.companion.app

enum class SettingsSection {
    Profile,
    Account,
    Connection,
    Extensions,
    Font,
    Notification,
    About,
}
