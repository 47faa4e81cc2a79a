/*
 * Persists host profiles and app preferences as one JSON file, host-profiles.json, in app storage.
 * save serializes a whole StoredState, and load rebuilds one, returning a default StoredState when
 * the file is missing or its root is not a JSON object. Both methods are synchronized on the store
 * instance, so through one instance a load never sees a half-written save. Missing or malformed
 * fields fall back to defaults field by field instead of failing the load.
 */
package dev.qualatia.companion.app.data

import android.content.Context
import dev.qualatia.companion.asArray
import dev.qualatia.companion.asNumber
import dev.qualatia.companion.asObject
import dev.qualatia.companion.asText
import dev.qualatia.companion.encodeObject
import dev.qualatia.companion.app.ui.theme.AccentChoice
import dev.qualatia.companion.app.ui.theme.AppLanguage
import dev.qualatia.companion.app.ui.theme.Appearance
import dev.qualatia.remote.v1.JsonValue
import java.io.File

class ProfileStore(context: Context) {
    private val file = File(context.filesDir, "host-profiles.json")

    @Synchronized
    fun load(): StoredState {
        if (!file.exists()) return StoredState()
        val root = JsonValue.parse(file.readText()) as? JsonValue.Object ?: return StoredState()
        val selected = root.value["selected"]?.let { asText(it) }
        val appearance = Appearance.from(root.value["appearance"]?.let { asText(it) })
        val language = AppLanguage.from(root.value["language"]?.let { asText(it) })
        // A missing or non-boolean value counts as true, so high-risk confirmation and muting of
        // foreground notifications (next line) both start on.
        val confirmRisk = (root.value["confirmHighRiskApproval"] as? JsonValue.Bool)?.value ?: true
        val foregroundNotificationsMuted = (root.value["muteForegroundNotifications"] as? JsonValue.Bool)?.value ?: true
        // Trimmed, and an empty string when absent, so callers get a non-null origin.
        val customRelay = root.value["customRelayOrigin"]?.let { asText(it) }?.trim().orEmpty()
        val accent = AccentChoice.from(root.value["accent"]?.let { asText(it) })
        val streamDisplay = StreamDisplayPrefs.from(root.value["streamDisplay"])
        // Profiles without a text hostId are dropped; a missing name becomes "Host" and a missing
        // deviceId an empty string.
        val profiles = (root.value["profiles"]?.let { asArray(it)?.value } ?: emptyList()).mapNotNull { value ->
            val o = asObject(value) ?: return@mapNotNull null
            HostProfile(
                hostId = o.value["hostId"]?.let { asText(it) } ?: return@mapNotNull null,
                name = o.value["name"]?.let { asText(it) } ?: "Host",
                deviceId = o.value["deviceId"]?.let { asText(it) }.orEmpty(),
                reachability = (o.value["reachability"]?.let { asArray(it)?.value } ?: emptyList()).mapNotNull { item ->
                    val ro = asObject(item) ?: return@mapNotNull null
                    // Entries without an origin are skipped, and a missing kind is stored as
                    // "unknown".
                    StoredReachability(
                        origin = ro.value["origin"]?.let { asText(it) } ?: return@mapNotNull null,
                        kind = ro.value["kind"]?.let { asText(it) } ?: "unknown",
                    )
                },
                lastSuccessOrigin = o.value["lastSuccessOrigin"]?.let { asText(it) },
                lastSyncAt = o.value["lastSyncAt"]?.let { asNumber(it)?.toLong() },
                selectedProjectId = o.value["selectedProjectId"]?.let { asText(it) },
            )
        }
        // The arguments are positional, so their order must follow the StoredState constructor.
        return StoredState(selected, profiles, appearance, streamDisplay, accent, language, confirmRisk, foregroundNotificationsMuted, customRelay)
    }

    @Synchronized
    fun save(state: StoredState) {
        // These keys must match the ones load reads, for example "muteForegroundNotifications"
        // feeds foregroundNotificationsMuted, or the value falls back to its default on the next
        // load.
        val root = encodeObject(
            mapOf(
                "selected" to state.selectedHostId,
                "appearance" to state.appearance.id,
                "accent" to state.accent.id,
                "language" to state.language.id,
                "confirmHighRiskApproval" to state.confirmHighRiskApproval,
                "muteForegroundNotifications" to state.muteForegroundNotifications,
                "customRelayOrigin" to state.customRelayOrigin,
                "streamDisplay" to state.streamDisplay.toMap(),
                "profiles" to state.profiles.map { profile ->
                    mapOf(
                        "hostId" to profile.hostId,
                        "name" to profile.name,
                        "deviceId" to profile.deviceId,
                        "lastSuccessOrigin" to profile.lastSuccessOrigin,
                        "lastSyncAt" to profile.lastSyncAt,
                        "selectedProjectId" to profile.selectedProjectId,
                        "reachability" to profile.reachability.map { reachability ->
                            mapOf("origin" to reachability.origin, "kind" to reachability.kind)
                        },
                    )
                },
            ),
        )
        // The whole file is rewritten, so the state passed must be complete.
        file.writeText(root)
    }
}
