package ObnoTec.loader;

import ObnoTec.ExcelDocument;
import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.io.CompoundFileWriter;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.StorageEntry;
import java.io.OutputStream;
import java.sql.ResultSet;

/**
 * Loads the workbook stream of an XLS file into a document, reads its sheets without loading them, and writes the workbook stream.
 */
public class WorkbookLoader {
    /**
     * Fills the workbook's global records and one sheet per BOUNDSHEET; false when the stream cannot be decrypted.
     */
    public boolean loadWorkbook(ExcelDocument document, BiffWorkbook workbook, List tabs, OleStreamReader reader, Object[] sectorSize, StorageEntry workbookEntry, boolean readingXLS, StorageEntry root, Object context, String folder, String separator) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Reads a sheet, or its ranges, into the result set.
     */
    public boolean load(ExcelDocument document, ResultSet rs, String sheetName, List ranges, boolean allSheet, OleStreamReader reader, Object[] sectorSize, StorageEntry workbookEntry, boolean readingXLS, StorageEntry root, Object context) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Writes a sheet as XML to the stream.
     */
    public boolean load(ExcelDocument document, String sheetName, OutputStream out, OleStreamReader reader, Object[] sectorSize, StorageEntry workbookEntry, boolean readingXLS, StorageEntry root, Object context, String[] notice) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The sheet names in tab order.
     */
    public List readNames(ExcelDocument document, OleStreamReader reader, Object[] sectorSize, StorageEntry workbookEntry, boolean readingXLS, StorageEntry root, Object context) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The _VBA_PROJECT_CUR storage as a tree, or null.
     */
    public TreeNode readVbaProject(OleStreamReader reader, List directory, StorageEntry root, int miniFatStart, int miniFatCount, BiffRecordReader recordReader) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The _SX_DB_CUR storage as a tree, or null.
     */
    public TreeNode readChartCache(OleStreamReader reader, List directory, StorageEntry root, int miniFatStart, int miniFatCount, BiffRecordReader recordReader) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public void readSummaryInformation(SummaryInformation summary, DocumentSummaryInformation documentSummary, OleStreamReader reader, List directory, StorageEntry root, int miniFatStart, int miniFatCount, BiffRecordReader recordReader) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Finishes the record lists of the workbook and its sheets for writing.
     */
    public void prepare(ExcelDocument document, BiffWorkbook workbook, boolean vba, List passwordVector) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeWorkbookStream(ExcelDocument document, BiffWorkbook workbook, TreeNode vba, CompoundFileWriter writer, int sectorSize, long miniStreamCutoff, int miniSectorSize, long workbookLength) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getErrors() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getWarnings() {
        throw new UnsupportedOperationException("not written yet");
    }
}
