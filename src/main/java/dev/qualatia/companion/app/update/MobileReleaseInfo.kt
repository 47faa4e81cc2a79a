/*
 * Describes one published mobile release with its changelog, APK location, size and SHA-256
 * digest.
 */
package dev.qualatia.companion.app.update

data class MobileReleaseInfo(
    val id: String,
    val version: String,
    val buildNumber: Int,
    val changelog: String,
    val forceUpdate: Boolean,
    val publishedAt: String,
    val apkUrl: String,
    val apkSize: Long,
    val apkSha256: String,
) {

    /**
     * Joins version and build number with an underscore, so version 1.2 build 7 gives 1.2_7.
     */
    val releaseKey: String get() = "${version}_$buildNumber"
}
