/*
 * Asks the host to revoke the given profile's device, after parsing the raw origin string into a
 * HostOrigin.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.app.data.HostProfile

internal suspend fun revokeSelected(
    model: CompanionModel,
    origin: String,
    token: String,
    profile: HostProfile,
) {
    model.api.revoke(HostOrigin.parse(origin), token, profile.deviceId)
}
