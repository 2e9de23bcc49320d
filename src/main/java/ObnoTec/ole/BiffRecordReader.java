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
    public BiffRecordReader() {
    }

    /**
     * Reads the directory into {name, StorageEntry, flag} entries; sectorSize slots [2] and [3] get the mini FAT start and count.
     */
    public boolean readDirectory(OleStreamReader reader, List directory, Object[] sectorSize) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Returns the first count bytes of the entry's stream.
     */
    public byte[] readRecordType(OleStreamReader reader, Object[] sectorSize, StorageEntry entry, boolean readingXLS, StorageEntry root, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * What loading the workbook stream needs from the directory read.
     */
    public Object getContext() {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    public String getWarnings() {
        throw new UnsupportedOperationException("not written yet");
    }
}
