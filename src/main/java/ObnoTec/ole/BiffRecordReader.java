package ObnoTec.ole;

import ObnoTec.ExcelDocument;
import ObnoTec.FileProperties.writer.DocumentSummaryInformationWriter;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.crypto.KeyDerivation;
import ObnoTec.Util.io.CompoundFileWriter;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.loader.WorkbookLoader;
import ObnoTec.ole.encryption.DocumentCipher;
import ObnoTec.ole.encryption.EncryptionInfo;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Reads the directory of a compound file and the records of its streams, and lays out and writes compound files.
 */
public class BiffRecordReader {

    /**
     * Messages of what went wrong, each ending in "\n\r".
     */
    private String errors = "";
    /**
     * Messages of what was skipped or adjusted, each ending in "\n\r".
     */
    private String warnings = "";

    public BiffRecordReader() {
    }

    /**
     * The root entry of the directory that readDirectory read.
     */
    private StorageEntry directoryRoot;

    /**
     * Reads the directory into {name, StorageEntry, flag} entries, the root first and each
     * storage before its children; the flag is "true" for a stream. headerValues gets the sector
     * size [0], the mini sector size [1], the mini FAT start [2] and count [3] and the mini stream
     * cutoff [4]. False, with the reason in the errors, when the file is no compound file.
     */
    public boolean readDirectory(OleStreamReader reader, List directory, Object[] headerValues) {
        try {
            directoryRoot = reader.readDirectory();
        } catch (IOException ex) {
            errors += ex.getMessage() + "\n\r";
            return false;
        }
        headerValues[0] = reader.getSectorSize();
        headerValues[1] = reader.getMiniSectorSize();
        headerValues[2] = reader.getMiniFatStart();
        headerValues[3] = reader.getMiniFatCount();
        headerValues[4] = reader.getMiniStreamCutoff();
        addEntry(directory, directoryRoot);
        return true;
    }

    private static void addEntry(List directory, StorageEntry entry) {
        directory.addElement(new Object[]{entry.getName(), entry, String.valueOf(entry.getType() == DirectoryEntry.STREAM)});
        for (int i = 0; i < entry.getChildren().size(); i++) {
            addEntry(directory, (StorageEntry) entry.getChildren().elementAt(i));
        }
    }

    /**
     * Returns the first count bytes of the entry's stream; zeros, with the reason in the errors,
     * when there is no such stream or it cannot be read.
     */
    public byte[] readRecordType(OleStreamReader reader, Object[] headerValues, StorageEntry entry, boolean readingXLS, StorageEntry root, int count) {
        if (entry == null || !readingXLS) {
            errors += "No workbook stream found!\n\r";
            return new byte[count];
        }
        try {
            return java.util.Arrays.copyOf(reader.readStream(entry, count), count);
        } catch (IOException ex) {
            errors += ex.getMessage() + "\n\r";
            return new byte[count];
        }
    }

    /**
     * What loading the workbook stream needs from the directory read: the directory tree, as its
     * root entry.
     */
    public Object getContext() {
        return directoryRoot;
    }

    /**
     * Reads an encrypted container's directory into info as readDirectory does;
     * packageEntryIndexes get the positions in info of the EncryptionInfo [0] and
     * EncryptedPackage [1] streams. False, with the reason in the errors, when the file is no
     * compound file or lacks one of them.
     */
    public boolean readContainerDirectory(OleStreamReader reader, List info, int[] packageEntryIndexes) {
        if (!readDirectory(reader, info, new Object[5])) {
            return false;
        }
        packageEntryIndexes[0] = -1;
        packageEntryIndexes[1] = -1;
        for (int i = 0; i < info.size(); i++) {
            Object name = ((Object[]) info.elementAt(i))[0];
            if (name.equals("EncryptionInfo")) {
                packageEntryIndexes[0] = i;
            } else if (name.equals("EncryptedPackage")) {
                packageEntryIndexes[1] = i;
            }
        }
        if (packageEntryIndexes[0] < 0 || packageEntryIndexes[1] < 0) {
            errors += "Invalid file format: no encrypted package!\n\r";
            return false;
        }
        return true;
    }

    /**
     * Decrypts the package (ECMA-376 Standard or Agile encryption) with the password, an empty
     * one being the default password, into folder + separator + "EncryptedPackage.zip". The two
     * ints are the positions readContainerDirectory found. False, with the reason in the errors,
     * when the password is wrong or the encryption is not supported.
     */
    public boolean decryptPackage(String password, OleStreamReader reader, List info, int encryptionInfo, int encryptedPackage, String folder, String separator) {
        try {
            byte[] zip = DocumentCipher.decryptPackage(reader.readStream((StorageEntry) ((Object[]) info.elementAt(encryptionInfo))[1], -1),
                    reader.readStream((StorageEntry) ((Object[]) info.elementAt(encryptedPackage))[1], -1), password);
            try (FileOutputStream out = new FileOutputStream(folder + separator + "EncryptedPackage.zip")) {
                out.write(zip);
            }
            return true;
        } catch (Exception ex) {
            errors += ex.getMessage() + "\n\r";
            return false;
        }
    }

    /**
     * The entries an XLS file is written with, {DirectoryEntry, content}, in the order their
     * sectors are written: the Root Entry, the Workbook stream ("Workbook stream"), the two
     * summary streams ("SummaryInformation stream", "DocumentSummaryInformation stream", each
     * DocumentSummaryInformationWriter.STREAM_SIZE long), with a VBA project the
     * _VBA_PROJECT_CUR storage holding vba's children (streams as short[], storages null) and
     * with a pivot cache the _SX_DB_CUR storage holding cache's children. A negative
     * workbookLength leaves out the Workbook and summary streams and puts vba's children in the
     * root, as in a VBA project part. A stream below the cutoff goes into the mini stream: its
     * content stands in the Root Entry's List, in directory order, and its own is null. The
     * root's content is null when the mini stream is empty.
     */
    public List collectStorageEntries(long workbookLength, long miniStreamCutoff, int miniSectorSize, TreeNode vba, TreeNode cache, List passwordVector) {
        List entries = new List();
        List miniStream = new List();
        entries.addElement(new Object[]{new DirectoryEntry("Root Entry", DirectoryEntry.ROOT, 0, -1), miniStream});
        if (workbookLength >= 0) {
            addStream(entries, miniStream, "Workbook", 0, workbookLength, "Workbook stream", miniStreamCutoff);
            addStream(entries, miniStream, "\u0005SummaryInformation", 0, DocumentSummaryInformationWriter.STREAM_SIZE, "SummaryInformation stream", miniStreamCutoff);
            addStream(entries, miniStream, "\u0005DocumentSummaryInformation", 0, DocumentSummaryInformationWriter.STREAM_SIZE, "DocumentSummaryInformation stream", miniStreamCutoff);
        }
        if (vba != null) {
            addChildren(entries, miniStream, vba, workbookLength < 0 ? 0 : addStorage(entries, "_VBA_PROJECT_CUR", 0), miniStreamCutoff);
        }
        if (cache != null) {
            addChildren(entries, miniStream, cache, addStorage(entries, "_SX_DB_CUR", 0), miniStreamCutoff);
        }
        if (miniStream.isEmpty()) {
            ((Object[]) entries.elementAt(0))[1] = null;
        }
        return entries;
    }

    private static void addStream(List entries, List miniStream, String name, int parent, long size, Object content, long miniStreamCutoff) {
        if (size < miniStreamCutoff && size > 0) {
            miniStream.addElement(content);
        }
        entries.addElement(new Object[]{new DirectoryEntry(name, DirectoryEntry.STREAM, size, parent), size < miniStreamCutoff ? null : content});
    }

    /**
     * Adds the node's children below the storage at index parent, each storage with its own.
     */
    private static void addChildren(List entries, List miniStream, TreeNode node, int parent, long miniStreamCutoff) {
        for (TreeNode child : node.getChildren()) {
            byte[] data = child.getData();
            if (data == null) {
                addChildren(entries, miniStream, child, addStorage(entries, child.getName(), parent), miniStreamCutoff);
            } else {
                short[] content = new short[data.length];
                for (int i = 0; i < data.length; i++) {
                    content[i] = (short) (data[i] & 0xFF);
                }
                addStream(entries, miniStream, child.getName(), parent, data.length, content, miniStreamCutoff);
            }
        }
    }

    /**
     * Lays out every sector of the entries, the Root Entry first, before anything is written,
     * since the output cannot seek: after the header, the streams in list order (the mini stream where the Root Entry stands, each stream
     * of at least the cutoff where it stands), then the FAT, the mini FAT, the DIFAT and the
     * directory. Sets each entry's index (its list position), start sector and tree links (each
     * storage's children as a balanced tree, ordered by name length, then upper-case name) and
     * the root's size. Returns the header with the layout [0], then the DIFAT [1], the mini FAT
     * [2] and the FAT [3].
     */
    public Object[] createStorageEntries(List entries, CompoundFileHeader header, TreeNode vba) {
        int sectorSize = header.getSectorSize();
        int perSector = sectorSize / 4;
        int count = entries.size();
        DirectoryEntry[] directory = new DirectoryEntry[count];
        for (int i = 0; i < count; i++) {
            directory[i] = (DirectoryEntry) ((Object[]) entries.elementAt(i))[0];
            directory[i].index = i;
        }
        for (DirectoryEntry storage : directory) {
            if (storage.type != DirectoryEntry.STREAM) {
                java.util.List<DirectoryEntry> children = new ArrayList<>();
                for (DirectoryEntry entry : directory) {
                    if (entry.parent == storage.index) {
                        children.add(entry);
                    }
                }
                children.sort(Comparator.comparingInt((DirectoryEntry entry) -> entry.name.length()).thenComparing(entry -> entry.name.toUpperCase()));
                storage.child = linkSiblings(children, 0, children.size() - 1);
            }
        }
        java.util.List<int[]> miniChains = new ArrayList<>();
        int miniSectors = 0;
        for (DirectoryEntry entry : directory) {
            if (entry.type == DirectoryEntry.STREAM && entry.size < header.getMiniStreamCutoff()) {
                miniSectors = allocate(entry, miniSectors, header.getMiniSectorSize(), miniChains);
            }
        }
        directory[0].size = (long) miniSectors * header.getMiniSectorSize();
        java.util.List<int[]> chains = new ArrayList<>();
        int sectors = 0;
        for (DirectoryEntry entry : directory) {
            if (entry.type == DirectoryEntry.ROOT || entry.type == DirectoryEntry.STREAM && entry.size >= header.getMiniStreamCutoff()) {
                sectors = allocate(entry, sectors, sectorSize, chains);
            }
        }
        int miniFatSectors = (miniSectors + perSector - 1) / perSector;
        int directorySectors = (count * 128 + sectorSize - 1) / sectorSize;
        int fatSectors = 0;
        int difatSectors = 0;
        while (true) {
            int fat = (sectors + miniFatSectors + directorySectors + fatSectors + difatSectors + perSector - 1) / perSector;
            int difat = fat > 109 ? (fat - 109 + perSector - 2) / (perSector - 1) : 0;
            if (fat == fatSectors && difat == difatSectors) {
                break;
            }
            fatSectors = fat;
            difatSectors = difat;
        }
        header.fatSectors = new int[fatSectors];
        for (int i = 0; i < fatSectors; i++) {
            header.fatSectors[i] = sectors + i;
        }
        int miniFatStart = sectors + fatSectors;
        int difatStart = miniFatStart + miniFatSectors;
        header.firstMiniFatSector = miniFatSectors == 0 ? CompoundFileHeader.END_OF_CHAIN : miniFatStart;
        header.miniFatSectorCount = miniFatSectors;
        header.firstDifatSector = difatSectors == 0 ? CompoundFileHeader.END_OF_CHAIN : difatStart;
        header.difatSectorCount = difatSectors;
        header.firstDirectorySector = difatStart + difatSectors;
        chains.add(new int[]{miniFatStart, miniFatSectors});
        chains.add(new int[]{header.firstDirectorySector, directorySectors});
        int[] fat = sectorTable(fatSectors * perSector, chains);
        for (int i = 0; i < fatSectors; i++) {
            fat[sectors + i] = 0xFFFFFFFD;
        }
        int[] difat = sectorTable(difatSectors * perSector, new ArrayList<>());
        for (int i = 0; i < difatSectors; i++) {
            fat[difatStart + i] = 0xFFFFFFFC;
            difat[i * perSector + perSector - 1] = i + 1 < difatSectors ? difatStart + i + 1 : CompoundFileHeader.END_OF_CHAIN;
        }
        for (int i = 109; i < fatSectors; i++) {
            difat[(i - 109) / (perSector - 1) * perSector + (i - 109) % (perSector - 1)] = sectors + i;
        }
        return new Object[]{header, tableEntry("DIFAT", difatStart, difat), tableEntry("MiniFAT", miniFatStart, sectorTable(miniFatSectors * perSector, miniChains)), tableEntry("FAT", sectors, fat)};
    }

    /**
     * Links the children from first to last as a balanced tree and returns its root, -1 for none.
     */
    private static int linkSiblings(java.util.List<DirectoryEntry> children, int first, int last) {
        if (first > last) {
            return -1;
        }
        int middle = (first + last) / 2;
        DirectoryEntry entry = children.get(middle);
        entry.left = linkSiblings(children, first, middle - 1);
        entry.right = linkSiblings(children, middle + 1, last);
        return entry.index;
    }

    /**
     * Gives the entry the units from next on that its size takes, noting the chain; returns the
     * next free unit. An empty stream starts at END_OF_CHAIN.
     */
    private static int allocate(DirectoryEntry entry, int next, int unit, java.util.List<int[]> chains) {
        int length = (int) ((entry.size + unit - 1) / unit);
        entry.startSector = length == 0 ? CompoundFileHeader.END_OF_CHAIN : next;
        chains.add(new int[]{next, length});
        return next + length;
    }

    /**
     * A table of length entries, free but for the chains {start, length}, each entry pointing to
     * the next and the last ending the chain.
     */
    private static int[] sectorTable(int length, java.util.List<int[]> chains) {
        int[] table = new int[length];
        Arrays.fill(table, CompoundFileHeader.FREE_SECTOR);
        for (int[] chain : chains) {
            for (int i = 0; i < chain[1]; i++) {
                table[chain[0] + i] = i + 1 < chain[1] ? chain[0] + i + 1 : CompoundFileHeader.END_OF_CHAIN;
            }
        }
        return table;
    }

    private static StorageEntry tableEntry(String name, int firstSector, int[] table) {
        StorageEntry entry = new StorageEntry(name, 0, firstSector, table.length * 4L);
        entry.table = table;
        return entry;
    }

    /**
     * Writes the 512-byte header that createStorageEntries laid out.
     */
    public void writeHeader(CompoundFileWriter writer, Object[] storagesInfo) throws IOException {
        ((CompoundFileHeader) storagesInfo[0]).write(writer);
    }

    /**
     * Writes the mini stream, the Root Entry's content (index is its directory index): each item
     * of content, the "Workbook stream" marker or a stream's bytes, padded to a mini sector, then
     * the whole padded to a sector. The stream is not encrypted, so encryptionInfo and
     * passwordVector are not read.
     */
    public void writeStorage(ExcelDocument document, BiffWorkbook workbook, TreeNode vba, CompoundFileWriter writer, List content, int index, int sectorSize, long miniStreamCutoff, int miniSectorSize, long workbookLength, Object encryptionInfo, List passwordVector) throws IOException {
        for (Object item : content) {
            if ("Workbook stream".equals(item)) {
                new WorkbookLoader().writeWorkbookStream(document, workbook, vba, writer, sectorSize, miniStreamCutoff, miniSectorSize, workbookLength);
            } else {
                writeStream(writer, (short[]) item, sectorSize, miniStreamCutoff);
            }
        }
        writer.pad(sectorSize);
    }

    /**
     * Writes the mini stream of an encrypted package container, the Root Entry's content from
     * buildDirectory: the EncryptionInfo stream, with a verifier for the document's password to
     * open, and the DataSpaces streams, each padded to a mini sector, then the whole padded to a
     * sector.
     */
    public void writeStreams(ExcelDocument document, BiffWorkbook workbook, TreeNode vba, CompoundFileWriter writer, List content, int startSector, int sectorSize, long miniStreamCutoff, int miniSectorSize, long packageSize, EncryptionInfo encryptionInfo, List passwordVector) throws IOException {
        for (Object item : content) {
            if (item instanceof short[]) {
                writeStream(writer, (short[]) item, sectorSize, miniStreamCutoff);
            } else {
                try {
                    writer.write(encryptionInfo.toByteArray(KeyDerivation.deriveKey("SHA1", document.easy_getOptions().getPasswordToOpen(),
                            encryptionInfo.getSalt(), encryptionInfo.getKeySize(), encryptionInfo.getSpinCount())));
                } catch (GeneralSecurityException ex) {
                    throw new IOException(ex);
                }
                writer.pad(miniSectorSize);
            }
        }
        writer.pad(sectorSize);
    }

    /**
     * Writes a stream's bytes (one per short), padded to a 64-byte mini sector below the cutoff,
     * else to a sector.
     */
    public void writeStream(CompoundFileWriter writer, short[] content, int sectorSize, long miniStreamCutoff) throws IOException {
        for (short b : content) {
            writer.write(b);
        }
        writer.pad(content.length < miniStreamCutoff ? 64 : sectorSize);
    }

    /**
     * Writes the FAT sectors; IOException when the streams written before them did not fill
     * exactly the sectors laid out for them.
     */
    public void writeFat(CompoundFileWriter writer, StorageEntry fat, int sectorSize) throws IOException {
        writeTable(writer, fat, sectorSize);
    }

    public void writeMiniFat(CompoundFileWriter writer, StorageEntry miniFat, int sectorSize) throws IOException {
        writeTable(writer, miniFat, sectorSize);
    }

    public void writeDifat(CompoundFileWriter writer, StorageEntry difat, int sectorSize) throws IOException {
        writeTable(writer, difat, sectorSize);
    }

    private static void writeTable(CompoundFileWriter writer, StorageEntry table, int sectorSize) throws IOException {
        if (table.table.length > 0 && writer.getPosition() != (table.getStartSector() + 1L) * sectorSize) {
            throw new IOException("The streams written do not fill the sectors laid out for them!");
        }
        for (int value : table.table) {
            writer.writeInt(value, 4);
        }
    }

    /**
     * Writes the directory entries, then unused entries up to the end of the sector.
     */
    public void writeDirectory(CompoundFileWriter writer, List entries, int sectorSize) throws IOException {
        for (int i = 0; i < entries.size(); i++) {
            ((DirectoryEntry) ((Object[]) entries.elementAt(i))[0]).write(writer);
        }
        while (writer.getPosition() % sectorSize != 0) {
            writer.write(new byte[68]);
            writer.writeInt(-1, 4);
            writer.writeInt(-1, 4);
            writer.writeInt(-1, 4);
            writer.write(new byte[48]);
        }
    }

    /**
     * The entries of an encrypted package container ([MS-OFFCRYPTO] 2.1, 2.3.4), {DirectoryEntry,
     * content} as collectStorageEntries gives them: the Root Entry with the mini stream's List
     * (the "EncryptionInfo stream" marker and the DataSpaces streams as short[]), EncryptionInfo,
     * EncryptedPackage ("EncryptedPackage stream", at least the cutoff long, so that it never
     * goes into the mini stream) and the \u0006DataSpaces storage.
     */
    public List buildDirectory(long packageSize, long miniStreamCutoff, int miniSectorSize) {
        List entries = new List();
        List miniStream = new List();
        entries.addElement(new Object[]{new DirectoryEntry("Root Entry", DirectoryEntry.ROOT, 0, -1), miniStream});
        addStream(entries, miniStream, "EncryptionInfo", 0, EncryptionInfo.STREAM_LENGTH, "EncryptionInfo stream", miniStreamCutoff);
        addStream(entries, miniStream, "EncryptedPackage", 0, packageStreamSize(packageSize, miniStreamCutoff), "EncryptedPackage stream", miniStreamCutoff);
        int dataSpaces = addStorage(entries, "\u0006DataSpaces", 0);
        addDataSpaceStream(entries, miniStream, "Version", dataSpaces, miniStreamCutoff, "Microsoft.Container.DataSpaces", 1, 1, 1);
        addDataSpaceStream(entries, miniStream, "DataSpaceMap", dataSpaces, miniStreamCutoff, 8, 1, 104, 1, 0, "EncryptedPackage", "StrongEncryptionDataSpace");
        addDataSpaceStream(entries, miniStream, "StrongEncryptionDataSpace", addStorage(entries, "DataSpaceInfo", dataSpaces), miniStreamCutoff, 8, 1, "StrongEncryptionTransform");
        int transform = addStorage(entries, "StrongEncryptionTransform", addStorage(entries, "TransformInfo", dataSpaces));
        addDataSpaceStream(entries, miniStream, "\u0006Primary", transform, miniStreamCutoff, 88, 1, "{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}",
                "Microsoft.Container.EncryptionTransform", 1, 1, 1, 0, 0, 0, 4);
        return entries;
    }

    /**
     * Adds a storage entry and returns its index.
     */
    private static int addStorage(List entries, String name, int parent) {
        entries.addElement(new Object[]{new DirectoryEntry(name, DirectoryEntry.STORAGE, 0, parent), null});
        return entries.size() - 1;
    }

    /**
     * Adds a DataSpaces stream made of the parts: an Integer as 4 bytes, a String as a length in
     * bytes and UTF-16LE characters padded to 4 bytes ([MS-OFFCRYPTO] 2.1.2).
     */
    private static void addDataSpaceStream(List entries, List miniStream, String name, int parent, long miniStreamCutoff, Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            byte[] text = part instanceof String ? ((String) part).getBytes(StandardCharsets.UTF_16LE) : null;
            out.writeBytes(KeyDerivation.intBytes(text == null ? (Integer) part : text.length));
            if (text != null) {
                out.writeBytes(Arrays.copyOf(text, (text.length + 3) / 4 * 4));
            }
        }
        byte[] bytes = out.toByteArray();
        short[] data = new short[bytes.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) (bytes[i] & 0xFF);
        }
        addStream(entries, miniStream, name, parent, data.length, data, miniStreamCutoff);
    }

    /**
     * The size of the EncryptedPackage stream: the package size, raised to the first size of
     * 8 + 16n bytes that reaches the cutoff.
     */
    private static long packageStreamSize(long packageSize, long miniStreamCutoff) {
        return Math.max(packageSize, 8 + (miniStreamCutoff - 8 + 15) / 16 * 16);
    }

    /**
     * Writes the EncryptedPackage stream of ECMA-376 Standard encryption: the size of the zip,
     * then the zip encrypted with AES-ECB under key, as long as buildDirectory laid it out, padded
     * to a sector.
     */
    public void writeEncryptedPackage(CompoundFileWriter writer, int sectorSize, long miniStreamCutoff, int miniSectorSize, byte[] zip, byte[] key, int keySize) throws IOException {
        try {
            writer.write(DocumentCipher.encryptPackage(zip, key, (int) packageStreamSize(8 + (zip.length + 15) / 16 * 16, miniStreamCutoff)));
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
        writer.pad(sectorSize);
    }

    public String getErrors() {
        return errors;
    }

    public String getWarnings() {
        return warnings;
    }
}
