/*
 * Tests PairingCoordinator.redeemInvitation over a fake HttpTransport that answers each request
 * from a map keyed by origin and throws IOException for any origin not in it. Each coordinator
 * records the origins it asks in asked, so a test sees the exact probe order. The cases fix three
 * rules: origins are tried one by one until one redeems, a conflict stops the search, and a set
 * order decides which failure is thrown when none redeem.
 */
package dev.qualatia.companion

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairingCoordinatorTest {
    private val asked = mutableListOf<String>()

    /** A coordinator whose host answers each origin with [answers] (null: unreachable). */
    private fun coordinator(answers: Map<String, HttpExchange?>) = PairingCoordinator(
        PairingClient(
            object : HttpTransport {
                override fun execute(method: String, url: String, headers: Map<String, String>, body: String?): HttpExchange {
                    val origin = url.substringBefore("/api/")
                    asked += origin
                    return answers[origin] ?: throw IOException("unreachable $origin")
                }
            },
        ),
    )

    private fun invitation(vararg origins: String) =
        PairingInvitation("h1", null, null, null, "tok", origins.map { ReachabilityTarget(HostOrigin.parse(it), "lan") })

    private val redeemed = HttpExchange(200, """{"credential":{"device_id":"d1","access_token":"secret"}}""")

    @Test
    fun originsAreTriedInProbeOrderUntilOneRedeemsAndAConflictStopsAtOnce() {
        val result = coordinator(mapOf("https://relay.example/t/h1" to redeemed))
            .redeemInvitation(invitation("http://192.168.1.5:4100", "https://relay.example/t/h1"), "Phone")
        assertEquals("h1", result.hostId)
        assertEquals("secret", result.session.credential.access_token)
        // A loopback origin on port 4100, taken from the first listed origin, is tried first
        // although the invitation does not list it. The LAN address fails as well, and the relay
        // redeems.
        assertEquals(listOf("http://127.0.0.1:4100", "http://192.168.1.5:4100", "https://relay.example/t/h1"), result.tried)

        asked.clear()
        val conflict = HttpExchange(409, """{"error":"mobile_device_conflict","existing_device_name":"Old phone"}""")
        val error = assertThrows(MobileDeviceConflictException::class.java) {
            coordinator(mapOf("http://127.0.0.1:4100" to conflict, "http://192.168.1.5:4100" to redeemed))
                .redeemInvitation(invitation("http://192.168.1.5:4100"), "Phone")
        }
        assertEquals("Old phone", error.existingDeviceName)
        // The 409 conflict from loopback ends the search, so the LAN origin, which would have
        // redeemed, is never asked.
        assertEquals(listOf("http://127.0.0.1:4100"), asked)
    }

    @Test
    fun theFirstRemoteFailureIsToldBeforeLoopbackOnesAndAnUnreachableLanIsNamed() {
        val gone = HttpExchange(410, """{"message":"pairing token used or expired"}""")
        val remote = assertThrows(IOException::class.java) {
            coordinator(mapOf("http://127.0.0.1:4100" to gone))
                .redeemInvitation(invitation("http://192.168.1.5:4100", "https://relay.example/t/h1"), "Phone")
        }
        // Loopback answered 410 and both listed origins were unreachable, yet the LAN origin's
        // IOException is thrown, since it is the first failure that is not loopback.
        assertEquals("unreachable http://192.168.1.5:4100", remote.message)
        // With no remote origin the last failure is told.
        val used = assertThrows(PairingException::class.java) {
            coordinator(mapOf("http://[fd00::5]:4100" to gone)).redeemInvitation(invitation("http://[fd00::5]:4100"), "Phone")
        }
        assertEquals("pairing token used or expired", used.message)
        assertThrows(LocalNetworkUnreachableException::class.java) {
            // No origin answers and both listed ones are private LAN addresses, so the failure is
            // reported as an unreachable local network.
            coordinator(emptyMap()).redeemInvitation(invitation("http://192.168.1.5:4100", "http://10.0.0.2:4100"), "Phone")
        }
    }
}
