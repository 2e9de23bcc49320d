package ObnoTec.loader;

import ObnoTec.ExcelCell;
import ObnoTec.ExcelDocument;
import ObnoTec.ExcelSheet;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Util.Objects.Internal.ResultSet;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes delimited text (TXT and CSV) with RFC 4180 quoting: a field that holds a
 * delimiter, a quote or a line break stands in quotes, its quotes doubled. The delimiters are
 * taken as given, e.g. "\r\n" and ",".
 */
public class TextFileReader {

    private String errorLog = "";

    /**
     * Fills the document with one worksheet, "Sheet1", holding the text's rows and cells.
     */
    public boolean read(InputStreamReader in, ExcelDocument document, String rowSeparator, String columnSeparator) {
        ArrayList<ArrayList<String>> rows = parse(in, rowSeparator, columnSeparator);
        if (rows == null) {
            return false;
        }
        ExcelWorksheet sheet = new ExcelWorksheet("Sheet1");
        sheet.setSheetSelected(true);
        ExcelTable table = sheet.easy_getExcelTable();
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).size(); c++) {
                table.easy_getCell(r, c).setValue(rows.get(r).get(c));
            }
        }
        document.easy_addWorksheet(sheet);
        document.setCurrentSheet(0);
        return true;
    }

    /**
     * Fills the result set with the text's rows, as wide as the widest row; the fields missing
     * from a shorter row are null.
     */
    public boolean read(InputStreamReader in, ResultSet rs, String rowSeparator, String columnSeparator) throws SQLException {
        ArrayList<ArrayList<String>> rows = parse(in, rowSeparator, columnSeparator);
        if (rows == null) {
            return false;
        }
        int columns = 0;
        for (ArrayList<String> row : rows) {
            columns = Math.max(columns, row.size());
        }
        for (int c = 0; c < columns; c++) {
            rs.insertColumn();
        }
        for (ArrayList<String> row : rows) {
            rs.insertRow();
            for (int c = 0; c < row.size(); c++) {
                rs.updateString(c + 1, row.get(c));
            }
        }
        return true;
    }

    /**
     * Writes the cell values of the sheet at sheetIndex, every row as wide as the table, then the
     * notice (title and text) as a last row when it is not null, and flushes the writer.
     */
    public void write(OutputStreamWriter out, ExcelDocument document, int sheetIndex, String rowDelimiter, String columnDelimiter, String[] notice) {
        try {
            ExcelSheet sheet = document.easy_getSheetAt(sheetIndex);
            if (sheet instanceof ExcelWorksheet) {
                ExcelTable table = ((ExcelWorksheet) sheet).easy_getExcelTable();
                for (int r = 0; r < table.RowCount(); r++) {
                    for (int c = 0; c < table.ColumnCount(); c++) {
                        ExcelCell cell = table.easy_getCellAt(r, c);
                        if (c > 0) {
                            out.write(columnDelimiter);
                        }
                        out.write(quote(cell == null ? "" : cell.getValue(), rowDelimiter, columnDelimiter));
                    }
                    out.write(rowDelimiter);
                }
            }
            if (notice != null) {
                out.write(quote(notice[0], rowDelimiter, columnDelimiter) + columnDelimiter
                        + quote(notice[1], rowDelimiter, columnDelimiter) + rowDelimiter);
            }
            out.flush();
        } catch (IOException ex) {
            errorLog += ex.getMessage() + "\n\r";
        }
    }

    public String getErrorLog() {
        return errorLog;
    }

    /**
     * The field as written: in quotes, its quotes doubled, when it holds a delimiter, a quote or
     * a line break.
     */
    private static String quote(String field, String rowDelimiter, String columnDelimiter) {
        if (field.contains(rowDelimiter) || field.contains(columnDelimiter) || field.contains("\"")
                || field.contains("\r") || field.contains("\n")) {
            return "\"" + field.replace("\"", "\"\"") + "\"";
        }
        return field;
    }

    /**
     * Splits the text into rows of fields; null (with the reason in the error log) when the input
     * cannot be read or a separator is empty. A row separator at the end adds no empty row.
     */
    private ArrayList<ArrayList<String>> parse(Reader in, String rowSeparator, String columnSeparator) {
        if (rowSeparator.isEmpty() || columnSeparator.isEmpty()) {
            errorLog += "The delimiters can not be empty!\n\r";
            return null;
        }
        StringBuilder all = new StringBuilder();
        try {
            char[] buffer = new char[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                all.append(buffer, 0, n);
            }
        } catch (IOException ex) {
            errorLog += ex.getMessage() + "\n\r";
            return null;
        }
        // A byte order mark is no part of the first field
        String text = all.length() > 0 && all.charAt(0) == '\uFEFF' ? all.substring(1) : all.toString();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        ArrayList<String> row = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (n > 0) {
            StringBuilder field = new StringBuilder();
            if (i < n && text.charAt(i) == '"') {
                int start = i + 1;
                while (true) {
                    int q = text.indexOf('"', start);
                    if (q < 0) {
                        errorLog += "A quoted field is not closed!\n\r";
                        field.append(text, start, n);
                        i = n;
                        break;
                    }
                    field.append(text, start, q);
                    if (q + 1 < n && text.charAt(q + 1) == '"') {
                        field.append('"');
                        start = q + 2;
                    } else {
                        i = q + 1;
                        break;
                    }
                }
            }
            while (i < n && !text.startsWith(columnSeparator, i) && !text.startsWith(rowSeparator, i)) {
                field.append(text.charAt(i++));
            }
            row.add(field.toString());
            if (text.startsWith(columnSeparator, i)) {
                i += columnSeparator.length();
                continue;
            }
            rows.add(row);
            i += rowSeparator.length();
            if (i >= n) {
                break;
            }
            row = new ArrayList<>();
        }
        return rows;
    }
}
