package dev.qualatia.remote.v1

/** A notification outcome as its wire text, e.g. "sent". */
@JvmInline
value class NotificationOutcome(val value: String)
