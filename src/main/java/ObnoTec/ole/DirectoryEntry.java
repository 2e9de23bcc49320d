package ObnoTec.ole;

import ObnoTec.Util.io.CompoundFileWriter;
import java.io.IOException;

/**
 * A directory entry of a compound file that is written: its name, type (1 storage, 2 stream,
 * 5 root), stream size and parent; its position, start sector and tree links are set when the
 * sectors are laid out.
 */
public class DirectoryEntry {

    static final int STORAGE = 1;
    static final int STREAM = 2;
    static final int ROOT = 5;

    final String name;
    final int type;
    long size;
    /**
     * The index of the parent storage, -1 for the root.
     */
    final int parent;
    int index;
    int startSector;
    int left = -1;
    int right = -1;
    int child = -1;

    DirectoryEntry(String name, int type, long size, int parent) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.parent = parent;
    }

    /**
     * The entry's position in the directory.
     */
    public int getIndex() {
        return index;
    }

    /**
     * The first sector of the stream: a mini sector below the cutoff, else a sector.
     */
    public int getStartSector() {
        return startSector;
    }

    /**
     * Writes the 128-byte entry: the name in UTF-16LE, type, black colour, the tree links, start
     * sector and size.
     */
    void write(CompoundFileWriter writer) throws IOException {
        for (int i = 0; i < 32; i++) {
            writer.writeInt(i < name.length() ? name.charAt(i) : 0, 2);
        }
        writer.writeInt((name.length() + 1) * 2, 2);
        writer.write(type);
        writer.write(1);
        writer.writeInt(left, 4);
        writer.writeInt(right, 4);
        writer.writeInt(child, 4);
        writer.write(new byte[36]);
        writer.writeInt(startSector, 4);
        writer.writeInt(size, 8);
    }
}
