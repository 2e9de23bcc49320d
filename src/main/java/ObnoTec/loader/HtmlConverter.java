package ObnoTec.loader;

import ObnoTec.ExcelCell;
import ObnoTec.ExcelDocument;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Util.html.HtmlLexer;
import ObnoTec.Util.html.HtmlLexer.Token;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Loads the tables of an HTML page as worksheets, and writes a worksheet as an HTML page.
 */
public class HtmlConverter {

    private String errorLog = "";

    /**
     * A table being read: its sheet's cells, the current row and column, the cell whose text is
     * being collected, and the positions that row and column spans cover.
     */
    private static class Table {
        ExcelTable cells;
        int row = -1;
        int col;
        int textRow;
        int textCol;
        StringBuilder text;
        ArrayList<BitSet> taken = new ArrayList<>();

        void startCell(int colspan, int rowspan) {
            endCell();
            if (row < 0) {
                row = 0;
            }
            while (row < taken.size() && taken.get(row).get(col)) {
                col++;
            }
            for (int r = row; r < row + rowspan; r++) {
                while (taken.size() <= r) {
                    taken.add(new BitSet());
                }
                taken.get(r).set(col, col + colspan);
            }
            textRow = row;
            textCol = col;
            col += colspan;
            text = new StringBuilder();
        }

        /**
         * Stores the collected text as a browser shows it: white space runs as one space, "br"
         * as a line break, nothing at either end.
         */
        void endCell() {
            if (text != null) {
                String value = text.toString().replaceAll(" {2,}", " ").replaceAll(" ?\n ?", "\n").trim();
                cells.easy_getCell(textRow, textCol).setValue(value);
                text = null;
            }
        }
    }

    /**
     * Adds a worksheet ("Sheet1", "Sheet2", ...) for each table of the page, in the order the
     * tables open, with the text of its td and th cells placed as the row and column spans
     * place them on screen. A nested table is a sheet of its own.
     */
    public void importHtml(HtmlLexer lexer, ExcelDocument document, String folder, String separator) throws Exception {
        ArrayDeque<Table> tables = new ArrayDeque<>();
        for (Token token : lexer.tokenize()) {
            Table table = tables.peek();
            String name = token.getName();
            if (token.getType() == Token.TEXT) {
                if (table != null && table.text != null) {
                    table.text.append(token.getText().replaceAll("[ \t\r\n\f]+", " "));
                }
            } else if (token.getType() == Token.START && name.equals("table")) {
                ExcelWorksheet sheet = new ExcelWorksheet("Sheet" + (document.SheetCount() + 1));
                document.easy_addWorksheet(sheet);
                Table added = new Table();
                added.cells = sheet.easy_getExcelTable();
                tables.push(added);
            } else if (table == null) {
                continue;
            } else if (token.getType() == Token.START && name.equals("tr")) {
                table.endCell();
                table.row++;
                table.col = 0;
            } else if (token.getType() == Token.START && (name.equals("td") || name.equals("th"))) {
                table.startCell(span(token.getAttribute("colspan")), span(token.getAttribute("rowspan")));
            } else if (token.getType() == Token.START && name.equals("br") && table.text != null) {
                table.text.append('\n');
            } else if (token.getType() == Token.END && (name.equals("td") || name.equals("th") || name.equals("tr"))) {
                table.endCell();
            } else if (token.getType() == Token.END && name.equals("table")) {
                table.endCell();
                tables.pop();
            }
        }
        if (document.SheetCount() == 0) {
            errorLog += "No table found!\n\r";
        } else {
            document.easy_getSheetAt(0).setSheetSelected(true);
            document.setCurrentSheet(0);
        }
    }

    /**
     * A colspan or rowspan value: 1 when absent or not a positive number, at most 1000.
     */
    private static int span(String value) {
        try {
            return Math.min(Math.max(Integer.parseInt(value.trim()), 1), 1000);
        } catch (RuntimeException ex) {
            return 1;
        }
    }

    /**
     * Writes an HTML page holding the sheet as a table, the notice's title and text above it
     * when notice is not null, and flushes the writer. Characters the writer's charset cannot
     * hold are written as character references.
     */
    public void exportHtml(OutputStreamWriter out, ExcelDocument document, String folder, String separator, ExcelWorksheet sheet, String[] notice) throws Exception {
        CharsetEncoder encoder = Charset.forName(out.getEncoding()).newEncoder();
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\r\n<html>\r\n<head>\r\n<meta charset=\"");
        html.append(encoder.charset().name()).append("\">\r\n<title>").append(escape(sheet.getSheetName(), encoder));
        html.append("</title>\r\n</head>\r\n<body>\r\n");
        if (notice != null) {
            html.append("<h1>").append(escape(notice[0], encoder)).append("</h1>\r\n<p>");
            html.append(escape(notice[1], encoder)).append("</p>\r\n");
        }
        html.append("<table border=\"1\">\r\n");
        ExcelTable table = sheet.easy_getExcelTable();
        for (int r = 0; r < table.RowCount(); r++) {
            html.append("<tr>");
            for (int c = 0; c < table.ColumnCount(); c++) {
                ExcelCell cell = table.easy_getCellAt(r, c);
                html.append("<td>").append(cell == null ? "" : escape(cell.getValue(), encoder)).append("</td>");
            }
            html.append("</tr>\r\n");
        }
        html.append("</table>\r\n</body>\r\n</html>\r\n");
        out.write(html.toString());
        out.flush();
    }

    /**
     * The text with its markup characters as references and its line breaks as "br".
     */
    private static String escape(String text, CharsetEncoder encoder) {
        StringBuilder out = new StringBuilder();
        text.replace("\r\n", "\n").codePoints().forEach(c -> {
            if (c == '&') {
                out.append("&amp;");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '"') {
                out.append("&quot;");
            } else if (c == '\n' || c == '\r') {
                out.append("<br>");
            } else if (encoder.canEncode(new String(Character.toChars(c)))) {
                out.appendCodePoint(c);
            } else {
                out.append("&#").append(c).append(';');
            }
        });
        return out.toString();
    }

    public String getErrorLog() {
        return errorLog;
    }
}
