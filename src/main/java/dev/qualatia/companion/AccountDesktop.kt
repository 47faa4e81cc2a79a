package dev.qualatia.companion

/**
 * One Host the signed-in account can reach, as shown in the desktop list.
 */
data class AccountDesktop(
    val hostId: String,
    val hostName: String,
    val osType: String = "",
    val osArch: String = "",
    val lastSeenAt: String = "",
    /** Whether the control plane reports this host as online. */
    val cloudOnline: Boolean = false,
) {
    /**
     * The desktop's real name with a trailing ".local" dropped, or a generic
     * label chosen by OS when the host name is a generic placeholder.
     */
    val displayName: String
        get() = if (AccountDesktops.isGenericHostName(hostName)) {
            // Trim and lowercase so values like " Darwin " still pick the Mac label.
            when (osType.trim().lowercase()) {
                "darwin", "macos" -> "Dimo 桌面端 (Mac)"
                "windows" -> "Dimo 桌面端 (Windows)"
                "linux" -> "Dimo 桌面端 (Linux)"
                else -> "Dimo 桌面端"
            }
        } else {
            // Six characters is the length of ".local", so "Studio.LOCAL" becomes "Studio".
            hostName.trim().let { if (it.endsWith(".local", ignoreCase = true)) it.dropLast(6) else it }
        }

    /** A short "OS · arch" line, or null when neither is known. */
    val platformBadge: String?
        get() {
            // Unknown OS values keep their trimmed original case; a blank osType yields "", so
            // only the arch is shown.
            val os = osType.trim().lowercase().let {
                when (it) {
                    "darwin", "macos" -> "macOS"
                    "windows" -> "Windows"
                    "linux" -> "Linux"
                    else -> osType.trim()
                }
            }
            val arch = osArch.trim()
            // For example, "darwin" and "arm64" give "macOS · arm64".
            return when {
                os.isNotEmpty() && arch.isNotEmpty() -> "$os · $arch"
                os.isNotEmpty() -> os
                arch.isNotEmpty() -> arch
                else -> null
            }
        }
}
