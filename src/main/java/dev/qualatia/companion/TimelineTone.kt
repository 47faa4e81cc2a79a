/*
 * Four display tones for timeline rows; optimistic user rows use Quiet.
 */
package dev.qualatia.companion

enum class TimelineTone { Live, Hold, Quiet, Stop }
