package dev.qualatia.companion

/** One way to reach a host; kind is e.g. lan, published, tunnel, manual. */
data class ReachabilityTarget(val origin: HostOrigin, val kind: String)
