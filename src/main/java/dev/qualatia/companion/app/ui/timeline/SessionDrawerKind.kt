/*
 * Names the two kinds of session drawer content: Info and AgentOptions.
 */
package dev.qualatia.companion.app.ui.timeline

enum class SessionDrawerKind { Info, AgentOptions }
