package ObnoTec.ole.encryption;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * ECMA-376 Standard encryption settings of a package that is written: AES-128 keys from SHA-1
 * password hashes with 50000 iterations, and a random salt chosen at construction.
 */
public class EncryptionInfo {

    /**
     * The length of the EncryptionInfo stream that {@link #toByteArray} writes.
     */
    public static final int STREAM_LENGTH = 224;

    private final byte[] salt = new byte[16];

    /**
     * Chooses the salt; the settings are the Standard ones whatever defaults holds.
     */
    public EncryptionInfo(boolean defaults) {
        new SecureRandom().nextBytes(salt);
    }

    public byte[] getSalt() {
        return salt;
    }

    /**
     * The key size in bits.
     */
    public int getKeySize() {
        return 128;
    }

    public int getSpinCount() {
        return 50000;
    }

    /**
     * The EncryptionInfo stream ([MS-OFFCRYPTO] 2.3.4.5): version 4.2, the AES-128 and SHA-1
     * header, and a new password verifier encrypted with key, the key derived from the salt.
     */
    public byte[] toByteArray(byte[] key) throws GeneralSecurityException {
        byte[] verifier = new byte[16];
        new SecureRandom().nextBytes(verifier);
        byte[] hash = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(verifier), 32);
        return DocumentCipher.cryptoApiInfo(4, 0x24, 0x660E, 128, 0x18, "Microsoft Enhanced RSA and AES Cryptographic Provider", salt,
                DocumentCipher.aesEcb(true, key, verifier), DocumentCipher.aesEcb(true, key, hash));
    }

    /**
     * Clears the salt once the streams are written.
     */
    public void finish() {
        Arrays.fill(salt, (byte) 0);
    }
}
