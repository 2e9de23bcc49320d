package ObnoTec.loader;

import ObnoTec.ExcelDocument;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;

/**
 * Reads and writes delimited text (TXT and CSV, RFC 4180 quoting).
 */
public class TextFileReader {
    /**
     * Fills the document with a worksheet of the text's rows and cells.
     */
    public boolean read(InputStreamReader in, ExcelDocument document, String rowSeparator, String columnSeparator) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Fills the result set with the text's rows.
     */
    public boolean read(InputStreamReader in, ResultSet rs, String rowSeparator, String columnSeparator) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Writes one sheet's cell values and flushes the writer.
     */
    public void write(OutputStreamWriter out, ExcelDocument document, int sheetIndex, String rowDelimiter, String columnDelimiter, String[] notice) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getErrorLog() {
        throw new UnsupportedOperationException("not written yet");
    }
}
