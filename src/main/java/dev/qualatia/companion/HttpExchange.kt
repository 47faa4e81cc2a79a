/*
 * Holds one HTTP response: its numeric status and body text.
 */
package dev.qualatia.companion

data class HttpExchange(val status: Int, val body: String)
