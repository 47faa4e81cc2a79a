/*
 * Tests PairingInvitationParser on a prefixed JSON invitation, a bare JSON invitation, and a
 * manually typed origin and code. It also tests OriginOrder.probeOrder on the parsed reachability.
 * Parsing filters and normalises the listed origins; probe ordering then puts the last successful
 * origin and a loopback candidate in front of them.
 */
package dev.qualatia.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairingInvitationParserTest {
    @Test
    fun anInvitationKeepsItsRemoteOriginsAndProbesLoopbackAndLanFirst() {
        val invitation = PairingInvitationParser.parse(
            """dimo-pairing:{"pairing_token":"vbx_pair_1","host_id":"h1","reachability":[
               {"origin":"https://relay.example/t/h1","kind":"published"},
               {"origin":"http://127.0.0.1:4100","kind":"lan"},
               {"origin":"http://192.168.1.5:4100/","kind":"lan"},
               {"origin":"not a url"}],"host_urls":["http://10.1.1.1:4100"]}""",
        )
        assertEquals("h1", invitation.hostId)
        // Of the four entries two remain. The loopback entry and the one with no valid origin are
        // dropped, the trailing slash is trimmed, and host_urls add nothing while any entry
        // survives.
        assertEquals(listOf("https://relay.example/t/h1", "http://192.168.1.5:4100"), invitation.reachability.map { it.origin.value })
        // The loopback candidate takes the first origin's port only when it has one.
        val order = OriginOrder.probeOrder(invitation.reachability, lastSuccess = null).map { it.value }
        // The first origin is the portless relay, so no loopback candidate appears, and the LAN
        // origin is placed before the relay.
        assertEquals(listOf("http://192.168.1.5:4100", "https://relay.example/t/h1"), order)
        // Reversed, the first origin is the LAN one on port 4100, which gives a loopback candidate
        // on that port, placed behind the last successful origin.
        val withPort = OriginOrder.probeOrder(invitation.reachability.reversed(), lastSuccess = "http://10.9.9.9:1")
        assertEquals(
            listOf("http://10.9.9.9:1", "http://127.0.0.1:4100", "http://192.168.1.5:4100", "https://relay.example/t/h1"),
            withPort.map { it.value },
        )
    }

    @Test
    fun hostUrlsStandInOnlyWhenNoReachabilitySurvives() {
        val invitation = PairingInvitationParser.parse(
            """{"pairing_token":"t","reachability":[{"origin":"http://localhost:1"}],"host_urls":["http://10.1.1.1:4100"]}""",
        )
        // localhost counts as loopback and is dropped, so the host_urls entry stands in with kind
        // "lan".
        assertEquals(listOf(ReachabilityTarget(HostOrigin("http://10.1.1.1:4100"), "lan")), invitation.reachability)
    }

    @Test
    fun manualCodesAreUppercasedAndBadInputIsRefused() {
        val manual = PairingInvitationParser.parseManual("http://192.168.1.5:4100", " ab12cd ")
        assertEquals("AB12CD", manual.pairingToken)
        assertEquals("manual", manual.reachability.single().kind)
        assertThrows(PairingException::class.java) { PairingInvitationParser.parseManual("http://h:1", "vbx_device_x") }
        assertThrows(PairingException::class.java) { PairingInvitationParser.parse("qualatia-pairing:{\"host_id\":\"h\"}") }
        assertThrows(PairingException::class.java) { PairingInvitationParser.parse("qualatia-pairing:{oops") }
        assertThrows(PairingException::class.java) { PairingInvitationParser.parse("hello") }
    }
}
