package ObnoTec.ole;

/**
 * The header of a compound file that is written: 512-byte sectors, 64-byte mini sectors, 4096-byte mini stream cutoff.
 */
public class CompoundFileHeader {
    public CompoundFileHeader(boolean defaults) {
    }

    public long getMiniStreamCutoff() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getMiniSectorSize() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getSectorSize() {
        throw new UnsupportedOperationException("not written yet");
    }
}
