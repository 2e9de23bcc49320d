package ObnoTec.Util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Derives encryption keys from passwords ([MS-OFFCRYPTO]).
 */
public class KeyDerivation {

    /**
     * The password that stands for an empty password to open: a document encrypted with it opens
     * without asking for one.
     */
    public static final String DEFAULT_PASSWORD = "VelvetSweatshop";

    /**
     * The ECMA-376 Standard encryption key ([MS-OFFCRYPTO] 2.3.4.7) of keySize bits: the password
     * hash of block 0, stretched with the 0x36 and 0x5C pads.
     */
    public static byte[] deriveKey(String hashAlgorithm, String password, byte[] salt, int keySize, int spinCount) throws GeneralSecurityException {
        MessageDigest md = digest(hashAlgorithm);
        md.update(hashPassword(hashAlgorithm, password, salt, spinCount));
        byte[] hash = md.digest(new byte[4]);
        byte[] x1 = md.digest(pad(hash, 0x36));
        byte[] x2 = md.digest(pad(hash, 0x5C));
        byte[] x3 = Arrays.copyOf(x1, x1.length + x2.length);
        System.arraycopy(x2, 0, x3, x1.length, x2.length);
        return Arrays.copyOf(x3, keySize / 8);
    }

    /**
     * The iterated password hash: H(salt + password as UTF-16LE), then spinCount times
     * H(iteration as 4 bytes little-endian + previous hash). An empty password is the default one.
     */
    public static byte[] hashPassword(String hashAlgorithm, String password, byte[] salt, int spinCount) throws NoSuchAlgorithmException {
        MessageDigest md = digest(hashAlgorithm);
        md.update(salt);
        byte[] hash = md.digest(passwordBytes(password));
        for (int i = 0; i < spinCount; i++) {
            md.update(intBytes(i));
            hash = md.digest(hash);
        }
        return hash;
    }

    /**
     * The password as UTF-16LE; an empty or null password is the default one.
     */
    public static byte[] passwordBytes(String password) {
        return (password == null || password.isEmpty() ? DEFAULT_PASSWORD : password).getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * The four bytes of value, least significant first.
     */
    public static byte[] intBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * The JDK digest for a name such as "SHA1", "SHA512", "SHA-256" or "MD5".
     */
    public static MessageDigest digest(String hashAlgorithm) throws NoSuchAlgorithmException {
        String name = hashAlgorithm.toUpperCase();
        if (name.startsWith("SHA") && !name.startsWith("SHA-")) {
            name = "SHA-" + name.substring(3);
        }
        return MessageDigest.getInstance(name);
    }

    private static byte[] pad(byte[] hash, int value) {
        byte[] buffer = new byte[64];
        Arrays.fill(buffer, (byte) value);
        for (int i = 0; i < hash.length; i++) {
            buffer[i] ^= hash[i];
        }
        return buffer;
    }
}
