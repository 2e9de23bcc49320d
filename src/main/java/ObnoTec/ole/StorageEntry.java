package ObnoTec.ole;

/**
 * A directory entry of a compound file: name, type, start sector, size and children.
 */
public class StorageEntry {
    /**
     * Drops the entry's children and data.
     */
    public void release() {
        throw new UnsupportedOperationException("not written yet");
    }
}
