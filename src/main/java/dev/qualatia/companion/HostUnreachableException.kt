/*
 * Unchecked exception whose message embeds the status, e.g. "host unreachable (503)".
 */
package dev.qualatia.companion

class HostUnreachableException(status: Int) :
    RuntimeException("host unreachable ($status)")
