/*
 * Unchecked exception carrying the message of a failed pairing step.
 */
package dev.qualatia.companion

class PairingException(message: String) : RuntimeException(message)
