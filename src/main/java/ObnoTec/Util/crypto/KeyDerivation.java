package ObnoTec.Util.crypto;

/**
 * Derives encryption keys from passwords ([MS-OFFCRYPTO]).
 */
public class KeyDerivation {
    public static byte[] deriveKey(String hashAlgorithm, String password, byte[] salt, int keySize, int spinCount) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
