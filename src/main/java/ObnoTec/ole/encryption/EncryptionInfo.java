package ObnoTec.ole.encryption;

/**
 * ECMA-376 Standard encryption settings of a package that is written: salt, key size, spin count.
 */
public class EncryptionInfo {
    public EncryptionInfo(boolean defaults) {
    }

    public byte[] getSalt() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getKeySize() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getSpinCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void finish() {
        throw new UnsupportedOperationException("not written yet");
    }
}
