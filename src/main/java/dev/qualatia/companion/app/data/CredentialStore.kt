/*
 * Keeps one token per host id in encrypted shared preferences. Keys are encrypted
 * deterministically with AES-SIV so lookups by host id still work, and values are encrypted with
 * AES-GCM under a master key.
 */
package dev.qualatia.companion.app.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class CredentialStore(context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "qualatia.device.credentials",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * A put for an existing host id overwrites its token, and apply() writes to disk
     * asynchronously.
     */
    fun put(hostId: String, token: String) { prefs.edit().putString(hostId, token).apply() }
    /**
     * Returns null when no token is stored for the host.
     */
    fun get(hostId: String): String? = prefs.getString(hostId, null)
    fun remove(hostId: String) { prefs.edit().remove(hostId).apply() }
}
