package ObnoTec.loader;

import ObnoTec.ExcelDocument;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Util.html.HtmlLexer;
import java.io.OutputStreamWriter;

/**
 * Loads the tables of an HTML page as worksheets, and writes a worksheet as an HTML page.
 */
public class HtmlConverter {
    public void importHtml(HtmlLexer lexer, ExcelDocument document, String folder, String separator) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public void exportHtml(OutputStreamWriter out, ExcelDocument document, String folder, String separator, ExcelWorksheet sheet, String[] notice) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getErrorLog() {
        throw new UnsupportedOperationException("not written yet");
    }
}
