/*
 * Encrypts and decrypts one-to-one chat text and media with HPKE in auth mode over X25519 and
 * ChaCha20-Poly1305. newSecret and publicKey make a raw private key and its Base64 public key.
 * Text calls go through sealBytes/openBytes and Base64-wrap the wire bytes, while media calls pass
 * raw bytes. Sealing takes the sender's secret and the recipient's public key; opening takes the
 * recipient's secret and the sender's public key. Both sides must use the same conversation id and
 * purpose, because these are bound into the HPKE info.
 */
package pro.lorvemex.user;

import com.google.crypto.tink.subtle.X25519;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.hpke.HPKE;
import org.bouncycastle.crypto.hpke.HPKEContextWithEncapsulation;

/** HPKE (auth mode) encryption for one-to-one conversations. */
final class DirectChatCrypto {
    /**
     * Label for this scheme, as a chat key names its algorithm.
     */
    static final String ALGORITHM = "curve25519-chachapoly-v1";
    /**
     * An X25519 encapsulated key is 32 bytes.
     */
    private static final int HPKE_ENCAPSULATION_LENGTH = 32;
    private static final int HPKE_TAG_LENGTH = 16;
    private static final byte[] EMPTY = new byte[0];
    /**
     * The 8 ASCII characters encode to 8 bytes, so the ciphertext starts at 8 + 32 = 40.
     */
    private static final byte[] HPKE_MARKER = utf8("MYGHPKE2");
    private static final int HPKE_CIPHERTEXT_OFFSET = HPKE_MARKER.length + HPKE_ENCAPSULATION_LENGTH;

    static byte[] newSecret() {
        return X25519.generatePrivateKey();
    }

    static String publicKey(byte[] secret) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(X25519.publicFromPrivate(secret));
    }

    static String seal(byte[] secret, String peerPublicKey, UUID conversationId, String body)
            throws GeneralSecurityException {
        return seal(secret, peerPublicKey, conversationId, body, true);
    }

    /** The flag is ignored; it is kept for existing callers. */
    static String seal(byte[] secret, String peerPublicKey, UUID conversationId, String body,
            boolean rotateSenderPrekey) throws GeneralSecurityException {
        // The "payload" purpose differs from "media", so a text ciphertext will not open through
        // openMedia.
        byte[] encrypted = sealBytes(secret, peerPublicKey, conversationId, "payload", utf8(body));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    static String open(byte[] secret, String peerPublicKey, UUID conversationId, String encoded)
            throws GeneralSecurityException {
        // Malformed Base64 throws IllegalArgumentException here, outside openBytes, so it reaches
        // the caller unwrapped.
        byte[] bytes = Base64.getDecoder().decode(encoded);
        return new String(openBytes(secret, peerPublicKey, conversationId, "payload", bytes), StandardCharsets.UTF_8);
    }

    static byte[] sealMedia(byte[] secret, String peerPublicKey, UUID conversationId, byte[] body)
            throws GeneralSecurityException {
        return sealMedia(secret, peerPublicKey, conversationId, body, true);
    }

    /** The flag is ignored; it is kept for existing callers. */
    static byte[] sealMedia(byte[] secret, String peerPublicKey, UUID conversationId, byte[] body,
            boolean rotateSenderPrekey) throws GeneralSecurityException {
        return sealBytes(secret, peerPublicKey, conversationId, "media", body);
    }

    static byte[] openMedia(byte[] secret, String peerPublicKey, UUID conversationId, byte[] encrypted)
            throws GeneralSecurityException {
        return openBytes(secret, peerPublicKey, conversationId, "media", encrypted);
    }

    /** Wire format: marker | encapsulated key | ciphertext with tag. */
    private static byte[] sealBytes(byte[] secret, String peerPublicKey, UUID conversationId,
            String purpose, byte[] plaintext) throws GeneralSecurityException {
        try {
            HPKE hpke = authenticatedHpke();
            // Each setup creates a new ephemeral key, so sealing the same body twice gives
            // different output.
            HPKEContextWithEncapsulation context = hpke.setupAuthS(
                    hpke.deserializePublicKey(Base64.getDecoder().decode(peerPublicKey)),
                    hpkeInfo(conversationId, purpose),
                    hpke.deserializePrivateKey(secret, null));
            byte[] encapsulation = context.getEncapsulation();
            byte[] ciphertext = context.seal(EMPTY, plaintext);
            // Arrays.copyOf puts the marker first and sizes the array as 40 + ciphertext length.
            // For example, a 5-byte body gives 21 ciphertext bytes and 61 wire bytes.
            byte[] output = Arrays.copyOf(HPKE_MARKER, HPKE_CIPHERTEXT_OFFSET + ciphertext.length);
            System.arraycopy(encapsulation, 0, output, HPKE_MARKER.length, HPKE_ENCAPSULATION_LENGTH);
            System.arraycopy(ciphertext, 0, output, HPKE_CIPHERTEXT_OFFSET, ciphertext.length);
            return output;
        } catch (InvalidCipherTextException | IllegalArgumentException | IllegalStateException ex) {
            throw new GeneralSecurityException("无法加密消息", ex);
        }
    }

    private static byte[] openBytes(byte[] secret, String peerPublicKey, UUID conversationId,
            String purpose, byte[] wire) throws GeneralSecurityException {
        // The minimum is 40 + 16 = 56 bytes, so truncated input is rejected before any key work.
        // The marker check also rejects arrays shorter than 8 bytes.
        if (!hasHpkeMarker(wire) || wire.length < HPKE_CIPHERTEXT_OFFSET + HPKE_TAG_LENGTH) {
            throw new GeneralSecurityException("加密消息格式无效");
        }
        try {
            HPKE hpke = authenticatedHpke();
            // Bytes 8–40 are the encapsulated key. A wrong key, info or tampered bytes fail tag
            // verification and are rethrown as GeneralSecurityException.
            return hpke.setupAuthR(
                    Arrays.copyOfRange(wire, HPKE_MARKER.length, HPKE_CIPHERTEXT_OFFSET),
                    hpke.deserializePrivateKey(secret, null),
                    hpkeInfo(conversationId, purpose),
                    hpke.deserializePublicKey(Base64.getDecoder().decode(peerPublicKey)))
                    .open(EMPTY, wire, HPKE_CIPHERTEXT_OFFSET, wire.length - HPKE_CIPHERTEXT_OFFSET);
        } catch (InvalidCipherTextException | IllegalArgumentException | IllegalStateException ex) {
            throw new GeneralSecurityException("无法验证加密消息", ex);
        }
    }

    private static boolean hasHpkeMarker(byte[] wire) {
        if (wire.length < HPKE_MARKER.length) {
            return false;
        }
        for (int i = 0; i < HPKE_MARKER.length; i++) {
            if (wire[i] != HPKE_MARKER[i]) {
                return false;
            }
        }
        return true;
    }

    /** Mode auth (2), KEM X25519/HKDF-SHA256 (0x20), KDF HKDF-SHA256 (1), AEAD ChaCha20-Poly1305 (3). */
    private static HPKE authenticatedHpke() {
        return new HPKE(
                HPKE.mode_auth,
                HPKE.kem_X25519_SHA256,
                HPKE.kdf_HKDF_SHA256,
                HPKE.aead_CHACHA20_POLY1305);
    }

    /**
     * Changing this string format, the UUID text or the purpose makes older ciphertexts impossible
     * to open.
     */
    private static byte[] hpkeInfo(UUID conversationId, String purpose) {
        return utf8("maoyugou-chat-hpke-v2/" + conversationId + "/" + purpose);
    }

    static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

}
