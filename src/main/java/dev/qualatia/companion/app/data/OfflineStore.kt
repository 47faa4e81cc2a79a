/*
 * Caches remote events per conversation, one JSON file per conversation in an "offline" folder
 * under app storage. save writes a resume sequence with the event list, and load reads both back.
 * load returns 0 and an empty list when the file is missing or its root is not a JSON object.
 * clear empties the folder.
 */
package dev.qualatia.companion.app.data

import android.content.Context
import dev.qualatia.companion.asArray
import dev.qualatia.companion.asNumber
import dev.qualatia.companion.asObject
import dev.qualatia.companion.asText
import dev.qualatia.companion.encodeObject
import dev.qualatia.remote.v1.JsonValue
import dev.qualatia.remote.v1.RemoteEvent
import java.io.File

class OfflineStore(context: Context) {
    /**
     * The folder is created up front so that save can write into it; the result of mkdirs is
     * ignored.
     */
    private val dir = File(context.filesDir, "offline").also { it.mkdirs() }

    /** Returns the local cache: highest persisted sequence plus cached events. */
    fun load(conversationId: String): Pair<Long, List<RemoteEvent>> {
        val f = File(dir, "$conversationId.json")
        if (!f.exists()) return 0L to emptyList()
        val root = JsonValue.parse(f.readText()) as? JsonValue.Object ?: return 0L to emptyList()
        val through = root.value["through"]?.let { asNumber(it)?.toLong() } ?: 0L
        // Entries that are not objects or lack a numeric sequence or a text kind are skipped
        // rather than failing the load, so {"kind":"x"} yields no event; a missing payload becomes
        // JsonValue.Null.
        val events = (root.value["events"]?.let { asArray(it)?.value } ?: emptyList()).mapNotNull { e ->
            val o = asObject(e) ?: return@mapNotNull null
            RemoteEvent(
                sequence = o.value["sequence"]?.let { asNumber(it)?.toLong() } ?: return@mapNotNull null,
                kind = o.value["kind"]?.let { asText(it) } ?: return@mapNotNull null,
                payload = o.value["payload"] ?: JsonValue.Null,
            )
        }
        return through to events
    }

    /** Updates the local event cache and its resume sequence for a conversation. */
    fun save(conversationId: String, through: Long, events: List<RemoteEvent>) {
        val f = File(dir, "$conversationId.json")
        val root = encodeObject(
            mapOf(
                "through" to through,
                "events" to events.map { event ->
                    mapOf(
                        "sequence" to event.sequence,
                        "kind" to event.kind,
                        "payload" to event.payload,
                    )
                },
            ),
        )
        // The file is replaced whole, so the list passed is the full cache rather than an addition
        // to it.
        f.writeText(root)
    }

    /** Removes all cached conversation files. */
    fun clear() {
        // Only the folder's entries are deleted, not the folder itself; failed deletes are
        // ignored.
        dir.listFiles()?.forEach { it.delete() }
    }
}
