package ObnoTec.xlsx;

import ObnoTec.ExcelDocument;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.writer.SharedFormulaWriter;
import java.io.OutputStream;
import java.sql.ResultSet;

/**
 * Loads the parts of an unpacked XLSX or XLSB package into a document, and writes them.
 */
public class ExtractedPackageLoader {
    public ExtractedPackageLoader() {
    }

    public ExtractedPackageLoader(String documentFolder) {
    }

    /**
     * Fills the document; vba[0] gets the VBA project tree or null.
     */
    public boolean load(String folder, String separator, ExcelDocument document, BiffWorkbook workbook, Object[] vba, boolean binary) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean load(String folder, String separator, ResultSet rs, String sheetName, List ranges, boolean wholeSheet, boolean binary, boolean active) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean load(String folder, String separator, OutputStream out, String sheetName, boolean header, boolean binary, String[] notice) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public List loadSheetNames(String folder, String separator, boolean binary) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public void write(String folder, String separator, ExcelDocument document, BiffWorkbook workbook, SharedFormulaWriter shared, TreeNode vba, boolean binary) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getErrors() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getWarnings() {
        throw new UnsupportedOperationException("not written yet");
    }
}
