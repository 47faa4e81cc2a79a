/*
 * Closed set of three constants; adding one breaks exhaustive when-expressions that omit it.
 */
package dev.qualatia.companion.app

enum class CloudNodePreference {
    Auto,
    OfficialCloud,
    CustomNode,
}
