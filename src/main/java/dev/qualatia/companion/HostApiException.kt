package dev.qualatia.companion

/** Error from a host call, with its status code. */
class HostApiException(val status: Int, message: String) : RuntimeException(message)
