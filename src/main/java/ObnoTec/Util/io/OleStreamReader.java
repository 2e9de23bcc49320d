package ObnoTec.Util.io;

import ObnoTec.Parser.TreeNode;
import ObnoTec.ole.StorageEntry;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an OLE compound file ([MS-CFB]) from a stream and hands out the bytes of its streams.
 * The file is read whole into memory by readDirectory.
 */
public class OleStreamReader {

    private static final int END_OF_CHAIN = -2;

    private final InputStream in;
    private byte[] file;
    private int sectorSize;
    private int miniSectorSize;
    private int miniFatStart;
    private int miniFatCount;
    private long miniStreamCutoff;
    /**
     * The next sector of each sector, and of each mini sector.
     */
    private int[] fat;
    private int[] miniFat;
    private byte[] miniStream;

    public OleStreamReader(InputStream in) {
        this.in = in;
    }

    /**
     * Reads the file: its header, the FAT (through the DIFAT past 109 FAT sectors), the mini FAT,
     * the mini stream and the directory. Returns the root entry, each storage holding its child
     * entries.
     */
    public StorageEntry readDirectory() throws IOException {
        file = in.readAllBytes();
        if (file.length < 512 || readInt(0) != 0xE011CFD0 || readInt(4) != 0xE11AB1A1) {
            throw new IOException("Invalid file format: not an OLE compound file!");
        }
        sectorSize = 1 << readShort(30);
        miniSectorSize = 1 << readShort(32);
        miniStreamCutoff = readInt(56) & 0xFFFFFFFFL;
        miniFatStart = readInt(60);
        miniFatCount = readInt(64);
        if (sectorSize != 512 && sectorSize != 4096) {
            throw new IOException("Invalid file format: sector size " + sectorSize + "!");
        }
        int fatCount = readInt(44);
        int perSector = sectorSize / 4;
        if (fatCount < 0 || fatCount > file.length / sectorSize) {
            throw new IOException("Invalid file format: " + fatCount + " FAT sectors!");
        }
        fat = new int[fatCount * perSector];
        int difatSector = readInt(68);
        for (int i = 0, entry = 76, end = 512; i < fatCount; i++, entry += 4) {
            if (entry == end) {
                // The header holds the first 109 FAT sector numbers; each DIFAT sector holds
                // more and, in its last slot, the next DIFAT sector.
                entry = offset(difatSector);
                end = entry + sectorSize - 4;
                difatSector = readInt(end);
            }
            int fatOffset = offset(readInt(entry));
            for (int j = 0; j < perSector; j++) {
                fat[i * perSector + j] = readInt(fatOffset + 4 * j);
            }
        }
        miniFat = toInts(readChain(fat, miniFatStart, -1, false));
        byte[] directory = readChain(fat, readInt(48), -1, false);
        StorageEntry[] entries = new StorageEntry[directory.length / 128];
        int[] links = new int[entries.length * 3];
        for (int i = 0; i < entries.length; i++) {
            int at = i * 128;
            int type = directory[at + 66];
            int nameLength = Math.min(Math.max(readShort(directory, at + 64) / 2 - 1, 0), 31);
            long size = readInt(directory, at + 120) & 0xFFFFFFFFL;
            if (sectorSize == 4096) {
                size |= (long) readInt(directory, at + 124) << 32;
            }
            entries[i] = new StorageEntry(new String(directory, at, nameLength * 2, StandardCharsets.UTF_16LE), type, readInt(directory, at + 116), size);
            for (int k = 0; k < 3; k++) {
                links[i * 3 + k] = readInt(directory, at + 68 + 4 * k);
            }
        }
        if (entries.length == 0 || entries[0].getType() != 5) {
            throw new IOException("Invalid file format: no root entry!");
        }
        miniStream = readChain(fat, entries[0].getStartSector(), entries[0].getSize(), false);
        addChildren(entries[0], links[2], entries, links, new boolean[entries.length]);
        return entries[0];
    }

    /**
     * Adds the entries of the sibling tree below id to the storage, in order, and their children
     * to them.
     */
    private void addChildren(StorageEntry storage, int id, StorageEntry[] entries, int[] links, boolean[] seen) throws IOException {
        if (id < 0) {
            return;
        }
        if (id >= entries.length || seen[id]) {
            throw new IOException("Invalid file format: bad directory tree!");
        }
        seen[id] = true;
        addChildren(storage, links[id * 3], entries, links, seen);
        if (entries[id].getType() != 0) {
            storage.getChildren().addElement(entries[id]);
            addChildren(entries[id], links[id * 3 + 2], entries, links, seen);
        }
        addChildren(storage, links[id * 3 + 1], entries, links, seen);
    }

    /**
     * Returns the first count bytes of the entry's stream, or all of them when count is negative;
     * a stream below the cutoff is read from the mini stream.
     */
    public byte[] readStream(StorageEntry entry, long count) throws IOException {
        long size = count < 0 ? entry.getSize() : Math.min(count, entry.getSize());
        if (entry.getSize() < miniStreamCutoff) {
            return readChain(miniFat, entry.getStartSector(), size, true);
        }
        return readChain(fat, entry.getStartSector(), size, false);
    }

    /**
     * The entry as a tree under the given name: a stream as a node with its bytes, a storage as a
     * node with a child per entry.
     */
    public TreeNode readTree(StorageEntry entry, String name) throws IOException {
        if (entry.getType() == 2) {
            return new TreeNode(name, readStream(entry, -1));
        }
        TreeNode node = new TreeNode(name, null);
        for (int i = 0; i < entry.getChildren().size(); i++) {
            StorageEntry child = (StorageEntry) entry.getChildren().elementAt(i);
            node.addChild(readTree(child, child.getName()));
        }
        return node;
    }

    /**
     * Follows a chain of sectors or mini sectors from start and returns size bytes, or the whole
     * chain when size is negative.
     */
    private byte[] readChain(int[] table, int start, long size, boolean mini) throws IOException {
        int unit = mini ? miniSectorSize : sectorSize;
        byte[] source = mini ? miniStream : file;
        long length = size;
        if (size < 0) {
            length = 0;
            for (int s = start; s != END_OF_CHAIN; s = next(table, s)) {
                length += unit;
                if (length > (long) unit * table.length) {
                    throw new IOException("Invalid file format: endless sector chain!");
                }
            }
        }
        if (length > Integer.MAX_VALUE - 8) {
            throw new IOException("Stream too large: " + length + " bytes!");
        }
        byte[] result = new byte[(int) length];
        int sector = start;
        for (int done = 0; done < result.length; done += unit) {
            int from = mini ? sector * unit : offset(sector);
            if (sector < 0 || from < 0 || from + Math.min(unit, result.length - done) > source.length) {
                throw new IOException("Invalid file format: sector " + sector + " out of the file!");
            }
            System.arraycopy(source, from, result, done, Math.min(unit, result.length - done));
            sector = next(table, sector);
        }
        return result;
    }

    private static int next(int[] table, int sector) throws IOException {
        if (sector < 0 || sector >= table.length) {
            throw new IOException("Invalid file format: broken sector chain!");
        }
        return table[sector];
    }

    private int offset(int sector) {
        return (sector + 1) * sectorSize;
    }

    private static int[] toInts(byte[] bytes) {
        int[] result = new int[bytes.length / 4];
        for (int i = 0; i < result.length; i++) {
            result[i] = readInt(bytes, 4 * i);
        }
        return result;
    }

    private int readShort(int at) {
        return readShort(file, at);
    }

    private int readInt(int at) throws IOException {
        if (at < 0 || at + 4 > file.length) {
            throw new IOException("Invalid file format: the file ends early!");
        }
        return readInt(file, at);
    }

    private static int readShort(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8;
    }

    private static int readInt(byte[] bytes, int at) {
        return readShort(bytes, at) | readShort(bytes, at + 2) << 16;
    }

    public int getSectorSize() {
        return sectorSize;
    }

    public int getMiniSectorSize() {
        return miniSectorSize;
    }

    public int getMiniFatStart() {
        return miniFatStart;
    }

    public int getMiniFatCount() {
        return miniFatCount;
    }

    public long getMiniStreamCutoff() {
        return miniStreamCutoff;
    }

    /**
     * Drops the sectors read so far.
     */
    public void releaseBuffers() {
        file = null;
        fat = null;
        miniFat = null;
        miniStream = null;
    }

    /**
     * Closes the underlying stream.
     */
    public void close() {
        try {
            in.close();
        } catch (IOException ex) {
            // nothing is left to read from it
        }
    }
}
