/*
 * Checks that a PIN is exactly four ASCII digits and derives PBKDF2-HMAC-SHA256 hashes from a PIN
 * and a random salt. A caller stores newSalt() together with hash(pin, salt), and later hands the
 * same pair to matches, which recomputes the hash and compares the bytes.
 */
package io.github.norbetor.registermod;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Salted PBKDF2 hashes of PINs, as Base64 text: malformed text gives IllegalArgumentException. */
final class PinCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 256 bits give a 32-byte hash, 44 Base64 characters; changing either constant makes stored
     * hashes stop matching.
     */
    private static final int ITERATIONS = 100_000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    private PinCrypto() {
    }

    static boolean valid(String pin) {
        // matches needs the whole string to fit, so "12345" fails, and [0-9] leaves out other
        // Unicode digits such as fullwidth ones.
        return pin != null && pin.matches("[0-9]{4}");
    }

    static String newSalt() {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    static String hash(String pin, String salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), Base64.getDecoder().decode(salt),
                ITERATIONS, HASH_BITS);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(hash);
    }

    /** Compares in constant time. */
    static boolean matches(String pin, String salt, String hash) throws GeneralSecurityException {
        return MessageDigest.isEqual(Base64.getDecoder().decode(hash),
                Base64.getDecoder().decode(hash(pin, salt)));
    }
}
