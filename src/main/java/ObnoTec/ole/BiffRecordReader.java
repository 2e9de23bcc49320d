package ObnoTec.ole;

import ObnoTec.ExcelDocument;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.io.CompoundFileWriter;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.ole.encryption.EncryptionInfo;
import java.io.IOException;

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
    private StorageEntry root;

    /**
     * Reads the directory into {name, StorageEntry, flag} entries, the root first and each
     * storage before its children; the flag is "true" for a stream. sectorSize gets the sector
     * size [0], the mini sector size [1], the mini FAT start [2] and count [3] and the mini stream
     * cutoff [4]. False, with the reason in the errors, when the file is no compound file.
     */
    public boolean readDirectory(OleStreamReader reader, List directory, Object[] sectorSize) {
        try {
            root = reader.readDirectory();
        } catch (IOException ex) {
            errors += ex.getMessage() + "\n\r";
            return false;
        }
        sectorSize[0] = reader.getSectorSize();
        sectorSize[1] = reader.getMiniSectorSize();
        sectorSize[2] = reader.getMiniFatStart();
        sectorSize[3] = reader.getMiniFatCount();
        sectorSize[4] = reader.getMiniStreamCutoff();
        addEntry(directory, root);
        return true;
    }

    private static void addEntry(List directory, StorageEntry entry) {
        directory.addElement(new Object[]{entry.getName(), entry, String.valueOf(entry.getType() == 2)});
        for (int i = 0; i < entry.getChildren().size(); i++) {
            addEntry(directory, (StorageEntry) entry.getChildren().elementAt(i));
        }
    }

    /**
     * Returns the first count bytes of the entry's stream; zeros, with the reason in the errors,
     * when there is no such stream or it cannot be read.
     */
    public byte[] readRecordType(OleStreamReader reader, Object[] sectorSize, StorageEntry entry, boolean readingXLS, StorageEntry root, int count) {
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
        return root;
    }

    /**
     * Reads an encrypted container's directory: secIds get the EncryptionInfo and EncryptedPackage entries.
     */
    public boolean readContainerDirectory(OleStreamReader reader, List info, int[] secIds) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Decrypts the package into folder + separator + "EncryptedPackage.zip".
     */
    public boolean decryptPackage(String password, OleStreamReader reader, List info, int encryptionInfo, int encryptedPackage, String folder, String separator) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The entries an XLS file is written with: {DirectoryEntry, content}.
     */
    public List collectStorageEntries(long workbookLength, long miniStreamCutoff, int miniSectorSize, TreeNode vba, List passwordVector) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Lays out the sectors of the entries; slots [1], [2] and [3] hold the DIFAT, mini FAT and FAT.
     */
    public Object[] createStorageEntries(List entries, CompoundFileHeader header, TreeNode vba) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeHeader(CompoundFileWriter writer, Object[] storagesInfo) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeStorage(ExcelDocument document, BiffWorkbook workbook, TreeNode vba, CompoundFileWriter writer, List content, int index, int sectorSize, long miniStreamCutoff, int miniSectorSize, long workbookLength, Object encryptionInfo, List passwordVector) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeStreams(ExcelDocument document, BiffWorkbook workbook, TreeNode vba, CompoundFileWriter writer, List content, int startSector, int sectorSize, long miniStreamCutoff, int miniSectorSize, long packageSize, EncryptionInfo encryptionInfo, List passwordVector) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeStream(CompoundFileWriter writer, short[] content, int sectorSize, long miniStreamCutoff) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeFat(CompoundFileWriter writer, StorageEntry fat, int sectorSize) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeMiniFat(CompoundFileWriter writer, StorageEntry miniFat, int sectorSize) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeDifat(CompoundFileWriter writer, StorageEntry difat, int sectorSize) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeDirectory(CompoundFileWriter writer, List entries, int sectorSize) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The entries of an encrypted package container.
     */
    public List buildDirectory(long packageSize, long miniStreamCutoff, int miniSectorSize) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeEncryptedPackage(CompoundFileWriter writer, int sectorSize, long miniStreamCutoff, int miniSectorSize, byte[] zip, byte[] key, int keySize) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getErrors() {
        return errors;
    }

    public String getWarnings() {
        return warnings;
    }
}
