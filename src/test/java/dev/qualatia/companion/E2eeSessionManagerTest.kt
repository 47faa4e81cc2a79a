/*
 * Checks the end-to-end encryption handshake against a host side built entirely from the JDK.
 * hostKey plays the host: it makes a P-256 pair, agrees a secret with the app's public key by ECDH
 * and runs it through the app's own HKDF, so both sides should hold the same AES key. Sessions are
 * looked up by origin in the shared E2eeSessionManager, and each test uses its own origin.
 */
package dev.qualatia.companion

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.KeyAgreement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2eeSessionManagerTest {
    /** The host's side of the handshake: its own P-256 pair and the key both sides derive. */
    private fun hostKey(): Pair<String, ByteArray> {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val point = Base64.getDecoder().decode(E2eeSessionManager.clientPublicKeyBase64)
        // The client key arrives as a raw point, so the host key's own encoding header is placed
        // in front of it; KeyFactory can then read it as an X.509 key on the same curve.
        val spki = pair.public.encoded.copyOfRange(0, 26) + point
        val client = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
        val secret = KeyAgreement.getInstance("ECDH").apply { init(pair.private); doPhase(client, true) }.generateSecret()
        val encoded = pair.public.encoded
        // What the host sends is its raw public point, taken from the tail of its encoding.
        return Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 65, encoded.size)) to
            E2eeSessionManager.hkdfSha256(secret)
    }

    @Test
    fun handshakeGivesTheHostsKeyAndMessagesRoundTripOnlyOnTheirChannel() {
        val (serverPub, hostAesKey) = hostKey()
        val session = E2eeSessionManager.ingestHandshake("http://127.0.0.1:9/api/v1/ws", "s1", serverPub)!!
        // The session is found by origin alone, whatever the case of the scheme and whatever the
        // path.
        assertEquals(session, E2eeSessionManager.session("HTTP://127.0.0.1:9/"))

        val fromHost = E2eeSessionManager.encryptString(hostAesKey, E2eeSessionManager.AAD_RESP, "{\"ok\":true}")
        assertEquals("{\"ok\":true}", E2eeSessionManager.decryptString(session.aesKey, E2eeSessionManager.AAD_RESP, fromHost))
        // The same key under the WebSocket associated data fails its tag check, so a response
        // ciphertext does not decrypt as a WebSocket message.
        assertThrows(AEADBadTagException::class.java) {
            E2eeSessionManager.decrypt(session.aesKey, E2eeSessionManager.AAD_WS, fromHost)
        }
    }

    @Test
    fun aBadServerKeyKeepsTheSessionThatWasThere() {
        val (serverPub, _) = hostKey()
        val origin = "http://127.0.0.1:10"
        val session = E2eeSessionManager.ingestHandshake(origin, "s1", serverPub)
        // An unusable server key returns null and leaves the earlier session in place.
        assertNull(E2eeSessionManager.ingestHandshake(origin, "s2", "AAAA"))
        assertEquals(session, E2eeSessionManager.session(origin))
    }
}
