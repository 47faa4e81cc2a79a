/*
 * Immutable value pairing a JSON payload with a Long sequence number, compared by both fields.
 */
package dev.qualatia.remote.v1

data class SubscriptionSnapshot(val through_sequence: Long, val payload: JsonValue)
