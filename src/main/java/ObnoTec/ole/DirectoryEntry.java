package ObnoTec.ole;

/**
 * A directory entry of a compound file that is written.
 */
public class DirectoryEntry {
    public int getIndex() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getStartSector() {
        throw new UnsupportedOperationException("not written yet");
    }
}
