/*
 * Abstraction for sending one HTTP request and returning its response.
 */
package dev.qualatia.companion

interface HttpTransport {
    fun execute(method: String, url: String, headers: Map<String, String>, body: String?): HttpExchange
}
