/*
 * Runs PairingClient against a DesktopHostStub named "Studio" under Robolectric, started on the
 * port of the QUALATIA_RELAY_URL environment setting. The first test redeems invitations by token
 * and by short code. The second follows a connect request through the host's approval and
 * rejection. The third checks discovery, health probing and code rendezvous. Each test builds its
 * own stub through the field initializers, and stop shuts it down afterwards, so devices paired in
 * one test are not seen by the next.
 */
package dev.qualatia.companion

import dev.qualatia.stubs.DesktopHostStub
import dev.qualatia.stubs.start
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingClientTest {
    private val host = DesktopHostStub(name = "Studio").start(java.net.URI(System.getenv("QUALATIA_RELAY_URL")).port)
    private val client = PairingClient()
    private val origin = HostOrigin.parse(host.origin)

    @After
    fun stop() = host.shutdown()

    @Test
    fun redeemGivesACredentialAndASecondPhoneMustReplaceTheFirst() {
        val session = client.redeem(origin, host.createInvitation().pairingToken, "Pixel", replaceExistingMobile = false)
        // Only the major part of protocol_version is compared: "1.3" gives "1" and passes, while
        // "2.0" fails.
        assertEquals("1", session.capabilities.protocol_version.substringBefore('.'))
        assertEquals(listOf("Pixel"), host.devices().map { it.name })
        val conflict = assertThrows(MobileDeviceConflictException::class.java) {
            // The second invitation's short code is sent in lower case, and the expected failure
            // is the conflict with the phone already paired, not a refused code.
            client.redeem(origin, host.createInvitation().code.lowercase(), "Galaxy", replaceExistingMobile = false)
        }
        assertEquals("Pixel", conflict.existingDeviceName)
        assertThrows(PairingException::class.java) { client.redeem(origin, "NOPE", "Galaxy", replaceExistingMobile = true) }
    }

    @Test
    fun aConnectRequestWaitsForTheDesktopsAnswer() = runBlocking {
        val pending = client.requestConnect(origin, "Pixel", replaceExistingMobile = false, accountToken = null)
        assertEquals("pending", pending.status)
        // The code the phone shows must equal the one the host lists for its only pending request.
        assertEquals(host.pendingConnectRequests().single().sasCode, pending.sasCode)
        host.approve(pending.requestId)
        val approved = client.pollConnect(origin, pending.requestId)
        assertEquals("approved" to pending.sasCode, approved.status to approved.sasCode)
        assertEquals(host.devices().single().id, approved.credential!!.device_id)

        val second = client.requestConnect(origin, "Tablet", replaceExistingMobile = true, accountToken = null)
        host.reject(second.requestId)
        assertEquals("rejected", client.pollConnect(origin, second.requestId).status)
        assertEquals(null, client.pollConnect(origin, second.requestId).credential)
    }

    @Test
    fun discoveryProbesTheConfiguredHostsAndFindsTheRunningDesktop() = runBlocking {
        val found = PairingClient.discoverLanHosts(emulator = false)
        assertEquals(listOf(DiscoveredLanHost(host.origin, host.hostId, "Studio")), found)
        assertEquals(null, PairingClient.probeHostHealth(host.origin, 800, expectedHostId = "other"))
        val code = host.createInvitation().code
        assertEquals(listOf(host.origin), PairingClient.resolvePairingCodeRendezvous(code, emptyList()))
    }
}
