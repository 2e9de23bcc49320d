package ObnoTec.loader;

import ObnoTec.ExcelDocument;
import java.io.OutputStream;
import java.sql.ResultSet;
import org.w3c.dom.Document;

/**
 * Reads and writes XML Spreadsheet 2003 documents.
 */
public class XmlSpreadsheetImporter {
    /**
     * One worksheet per ss:Worksheet.
     */
    public boolean importDocument(Document doc, ExcelDocument document) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The named sheet's rows into the result set.
     */
    public boolean importSheet(Document doc, ResultSet rs, String sheetName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void write(OutputStream out, ExcelDocument document) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getErrorLog() {
        throw new UnsupportedOperationException("not written yet");
    }
}
