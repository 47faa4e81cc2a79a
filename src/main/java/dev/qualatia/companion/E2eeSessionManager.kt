/*
 * Keeps one process-wide P-256 key pair and, for each normalized origin, an AES-256-GCM key
 * derived from the relay's handshake values. ingestHandshake decodes the server's raw public
 * point, runs ECDH against the private key and passes the shared secret through hkdfSha256. The
 * result is stored under originKey, so session, isE2eeActive and clearSession all reach the same
 * entry from any URL on that origin. Callers then give the session's aesKey and one of the AAD
 * constants to encrypt or decrypt, which exchange Base64 payloads with the IV in front.
 */
package dev.qualatia.companion

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Per-origin E2EE session: ECDH P-256 with relay handshake keys, AES-256-GCM for
 * authenticated requests/responses/WebSocket.
 */
object E2eeSessionManager {
    const val HEADER_E2EE = "x-dimo-e2ee"
    const val HEADER_SESSION = "x-dimo-e2ee-session"
    const val HEADER_SERVER_PUB = "x-dimo-e2ee-server-pub"
    const val HEADER_CLIENT_PUB = "x-dimo-e2ee-client-pub"
    const val HEADER_AUTH = "x-dimo-e2ee-auth"
    const val VERSION = "v1"

    /**
     * Both values feed the key derivation, so changing either yields a different AES key than the
     * peer computes.
     */
    private val HKDF_SALT = "dimo-e2ee-v1-salt".toByteArray(Charsets.UTF_8)
    private val HKDF_INFO = "dimo-e2ee-v1-aes256gcm".toByteArray(Charsets.UTF_8)

    /**
     * Each message kind has its own AAD, so a payload sealed as a request fails the tag check if
     * it is decrypted as a response or WebSocket frame.
     */
    val AAD_AUTH = "dimo-e2ee-auth-v1".toByteArray(Charsets.UTF_8)
    val AAD_REQ = "dimo-e2ee-req-v1".toByteArray(Charsets.UTF_8)
    val AAD_RESP = "dimo-e2ee-resp-v1".toByteArray(Charsets.UTF_8)
    val AAD_WS = "dimo-e2ee-ws-v1".toByteArray(Charsets.UTF_8)

    // ASN.1 SubjectPublicKeyInfo prefix for secp256r1 (65-byte uncompressed point follows)
    private val P256_SPKI_PREFIX = byteArrayOf(
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x02, 0x01,
        0x06, 0x08, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
    )

    /**
     * One generator serves both key-pair creation and every GCM IV.
     */
    private val secureRandom = SecureRandom()

    /**
     * Created once when the object is first used, so every origin shares this key pair for the
     * life of the process.
     */
    private val keyPair: KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"), secureRandom)
    }.generateKeyPair()

    /** Base64 uncompressed 65-byte public key for `X-DiMo-E2EE-Client-Pub`. */
    val clientPublicKeyBase64: String = run {
        val encoded = keyPair.public.encoded
        // The encoded form is the SubjectPublicKeyInfo, so its trailing 65 bytes are the raw
        // point; ingestHandshake does the reverse by prepending P256_SPKI_PREFIX.
        val point = encoded.copyOfRange(encoded.size - 65, encoded.size)
        Base64.getEncoder().encodeToString(point)
    }

    /**
     * aesKey is the 32-byte HKDF output for this sessionId and server key.
     */
    data class SessionState(
        val sessionId: String,
        val serverPubBase64: String,
        val aesKey: ByteArray,
    )

    private val sessionsByOrigin = ConcurrentHashMap<String, SessionState>()

    fun originKey(urlOrOrigin: String): String {
        var u = urlOrOrigin.trim()
        val marker = "/api/v1"
        val idx = u.indexOf(marker)
        if (idx >= 0) u = u.substring(0, idx)
        else {
            val health = "/health"
            val hi = u.indexOf(health)
            if (hi >= 0) u = u.substring(0, hi)
        }
        return u.trimEnd('/').lowercase()
    }

    fun session(urlOrOrigin: String): SessionState? = sessionsByOrigin[originKey(urlOrOrigin)]

    fun isE2eeActive(urlOrOrigin: String): Boolean = session(urlOrOrigin) != null

    fun clearSession(urlOrOrigin: String) {
        sessionsByOrigin.remove(originKey(urlOrOrigin))
    }

    /**
     * Apply relay handshake values.
     * Returns the active session if present and valid.
     */
    fun ingestHandshake(
        urlOrOrigin: String,
        sessionId: String?,
        serverPubBase64: String?,
    ): SessionState? {
        // A null or blank value returns null and leaves any stored session for the origin
        // untouched.
        val sid = sessionId?.trim().orEmpty()
        val serverPub = serverPubBase64?.trim().orEmpty()
        if (sid.isEmpty() || serverPub.isEmpty()) return null

        val key = originKey(urlOrOrigin)
        val existing = sessionsByOrigin[key]
        // An identical handshake reuses the stored key instead of running ECDH again.
        if (existing != null && existing.sessionId == sid && existing.serverPubBase64 == serverPub) {
            return existing
        }

        // A decode, point or key-agreement failure becomes null, and the previous session stays in
        // place.
        val aesKey = runCatching {
            val pointBytes = Base64.getDecoder().decode(serverPub)
            require(pointBytes.size == 65 && pointBytes[0] == 0x04.toByte()) { "Invalid P-256 uncompressed point" }
            val spki = P256_SPKI_PREFIX + pointBytes
            val keyFactory = KeyFactory.getInstance("EC")
            val serverPubKey = keyFactory.generatePublic(X509EncodedKeySpec(spki))
            val agreement = KeyAgreement.getInstance("ECDH").apply {
                init(keyPair.private)
                doPhase(serverPubKey, true)
            }
            val shared = agreement.generateSecret()
            hkdfSha256(shared)
        }.getOrNull() ?: return null

        val state = SessionState(sid, serverPub, aesKey)
        // Replaces whatever session the origin had, so a new sessionId or server key takes effect
        // at once.
        sessionsByOrigin[key] = state
        return state
    }

    /**
     * One expand block is enough because HMAC-SHA256 gives exactly 32 bytes: OKM = HMAC(PRK, info
     * || 0x01).
     */
    fun hkdfSha256(sharedSecret: ByteArray): ByteArray {
        // HKDF-SHA256: extract + a single expand block (32 bytes OKM for AES-256)
        val prk = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(HKDF_SALT, "HmacSHA256"))
        }.doFinal(sharedSecret)
        val okm = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(prk, "HmacSHA256"))
            update(HKDF_INFO)
            update(0x01.toByte())
        }.doFinal()
        return okm
    }

    fun encrypt(aesKey: ByteArray, aad: ByteArray, plaintext: ByteArray): String {
        // A fresh random 12-byte IV per call keeps the same key from reusing a nonce.
        val iv = ByteArray(12).also { secureRandom.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(aesKey, "AES"),
                GCMParameterSpec(128, iv),
            )
            updateAAD(aad)
        }
        val ciphertext = cipher.doFinal(plaintext)
        // The layout is IV (12) followed by ciphertext with its 16-byte tag appended; a 5-byte
        // plaintext gives 33 bytes before Base64.
        val out = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, out, 0, iv.size)
        System.arraycopy(ciphertext, 0, out, iv.size, ciphertext.size)
        return Base64.getEncoder().encodeToString(out)
    }

    fun decrypt(aesKey: ByteArray, aad: ByteArray, encodedBase64: String): ByteArray {
        val payload = Base64.getDecoder().decode(encodedBase64.trim())
        // 28 bytes is the smallest valid payload, the size produced by an empty plaintext.
        require(payload.size >= 12 + 16) { "E2EE payload too short" }
        val iv = payload.copyOfRange(0, 12)
        val ciphertext = payload.copyOfRange(12, payload.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(aesKey, "AES"),
                GCMParameterSpec(128, iv),
            )
            // The AAD must equal the one used in encrypt, or doFinal throws on the tag check.
            updateAAD(aad)
        }
        return cipher.doFinal(ciphertext)
    }

    fun encryptString(aesKey: ByteArray, aad: ByteArray, text: String): String =
        encrypt(aesKey, aad, text.toByteArray(Charsets.UTF_8))

    fun decryptString(aesKey: ByteArray, aad: ByteArray, encodedBase64: String): String =
        String(decrypt(aesKey, aad, encodedBase64), Charsets.UTF_8)
}
