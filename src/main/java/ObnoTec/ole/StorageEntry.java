package ObnoTec.ole;

import ObnoTec.Util.List;

/**
 * A directory entry of a compound file: name, type, start sector, size and children.
 */
public class StorageEntry {

    private final String name;
    /**
     * 1 storage, 2 stream, 5 root storage ([MS-CFB] object type).
     */
    private final int type;
    private final int startSector;
    private final long size;
    /**
     * The child entries of a storage, StorageEntry objects in directory order.
     */
    private final List children = new List();
    /**
     * In a file being written, the entries of the FAT, mini FAT or DIFAT that this entry stands
     * for (BiffRecordReader.createStorageEntries).
     */
    int[] table;

    public StorageEntry(String name, int type, int startSector, long size) {
        this.name = name;
        this.type = type;
        this.startSector = startSector;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getStartSector() {
        return startSector;
    }

    public long getSize() {
        return size;
    }

    public List getChildren() {
        return children;
    }

    /**
     * Drops the entry's children.
     */
    public void release() {
        children.clear();
    }
}
