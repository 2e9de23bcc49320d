package ObnoTec.ole;

import ObnoTec.Util.io.CompoundFileWriter;
import java.io.IOException;

/**
 * The header of a compound file that is written ([MS-CFB] version 3): 512-byte sectors, 64-byte
 * mini sectors, 4096-byte mini stream cutoff, and the sector layout that
 * BiffRecordReader.createStorageEntries fills in.
 */
public class CompoundFileHeader {

    static final int END_OF_CHAIN = 0xFFFFFFFE;
    static final int FREE_SECTOR = 0xFFFFFFFF;

    /**
     * The sectors of the FAT, in order.
     */
    int[] fatSectors = new int[0];
    int firstDirectorySector;
    int firstMiniFatSector = END_OF_CHAIN;
    int miniFatSectorCount;
    int firstDifatSector = END_OF_CHAIN;
    int difatSectorCount;

    /**
     * A header with the version-3 sizes; the layout is set when the sectors are laid out.
     */
    public CompoundFileHeader(boolean defaults) {
    }

    public long getMiniStreamCutoff() {
        return 4096;
    }

    public int getMiniSectorSize() {
        return 64;
    }

    public int getSectorSize() {
        return 512;
    }

    /**
     * Writes the 512 header bytes: signature, version 3, byte order, sector shifts, the FAT,
     * directory, mini FAT and DIFAT locations, and the first 109 FAT sectors.
     */
    void write(CompoundFileWriter writer) throws IOException {
        writer.writeInt(0xE11AB1A1E011CFD0L, 8);
        writer.write(new byte[16]);
        writer.writeInt(0x3E, 2);
        writer.writeInt(3, 2);
        writer.writeInt(0xFFFE, 2);
        writer.writeInt(9, 2);
        writer.writeInt(6, 2);
        writer.write(new byte[10]);
        writer.writeInt(fatSectors.length, 4);
        writer.writeInt(firstDirectorySector, 4);
        writer.writeInt(0, 4);
        writer.writeInt(getMiniStreamCutoff(), 4);
        writer.writeInt(firstMiniFatSector, 4);
        writer.writeInt(miniFatSectorCount, 4);
        writer.writeInt(firstDifatSector, 4);
        writer.writeInt(difatSectorCount, 4);
        for (int i = 0; i < 109; i++) {
            writer.writeInt(i < fatSectors.length ? fatSectors[i] : FREE_SECTOR, 4);
        }
    }
}
