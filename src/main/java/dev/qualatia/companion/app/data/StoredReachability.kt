/*
 * Holds one host origin and its kind label as saved in a host profile.
 */
package dev.qualatia.companion.app.data

data class StoredReachability(val origin: String, val kind: String)
