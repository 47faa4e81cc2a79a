package dev.qualatia.remote.v1

/** One event of a conversation's stream; sequences rise strictly per conversation. */
data class RemoteEvent(val sequence: Long, val kind: String, val payload: JsonValue)
