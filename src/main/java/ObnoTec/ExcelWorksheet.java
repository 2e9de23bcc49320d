package ObnoTec;

import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.List;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.loader.RangeParser;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;

/**
 * A worksheet: a sheet whose cells stand in an ExcelTable.
 */
public class ExcelWorksheet extends ExcelSheet {

    private ExcelTable table = new ExcelTable();

    public ExcelWorksheet() {
        boundSheet.setSheetType(0);
    }

    public ExcelWorksheet(String sheetName) {
        this();
        setSheetName(sheetName);
    }

    public ExcelTable easy_getExcelTable() {
        return table;
    }

    /**
     * Computes every formula of this worksheet (with all, of every worksheet of the document) on
     * the current cell values, as FormulaEvaluator describes: each formula cell gets its result
     * and that result's text as its value. Returns the rows whose formula could not be parsed,
     * one line each, or "" when there are none.
     */
    public String easy_computeFormulas(ExcelDocument document, boolean all) {
        FormulaEvaluator evaluator = new FormulaEvaluator(document);
        String errors = evaluator.compute(this);
        for (int i = 0; all && i < document.SheetCount(); i++) {
            if (document.easy_getSheetAt(i) instanceof ExcelWorksheet && document.easy_getSheetAt(i) != this) {
                errors = evaluator.compute((ExcelWorksheet) document.easy_getSheetAt(i));
            }
        }
        return errors;
    }

    /**
     * Fills the sheet from A1 with the result set's rows; columnNames puts the column names in a
     * first row.
     */
    public void easy_insertResultSet(ResultSet rs, ExcelAutoFormat format, boolean columnNames) throws SQLException {
        easy_insertResultSet(rs, 0, 0, format, columnNames);
    }

    /**
     * Fills the sheet from the start cell, given in A1 notation ("A21").
     */
    public void easy_insertResultSet(ResultSet rs, String startCell, ExcelAutoFormat format, boolean columnNames) throws SQLException {
        int[] start = startCell(startCell);
        easy_insertResultSet(rs, start[0], start[1], format, columnNames);
    }

    /**
     * Fills the sheet from the 0-based start row and column with the rows from the cursor on.
     * The JDBC column type gives each cell's type: numeric types "numeric", DATE, TIME and
     * TIMESTAMP "date" under a date format, BOOLEAN and BIT "boolean", others "string"; SQL NULL
     * gives an empty cell. The start cell must lie within BufferLimits; rows and columns past
     * them are left out. The format applies nothing (ExcelAutoFormat holds no settings).
     */
    public void easy_insertResultSet(ResultSet rs, int startRow, int startColumn, ExcelAutoFormat format, boolean columnNames) throws SQLException {
        BufferLimits.checkRowColumn(startRow, startColumn);
        ResultSetMetaData meta = rs.getMetaData();
        int columns = Math.min(meta.getColumnCount(), BufferLimits.maxColumns - startColumn);
        int row = startRow;
        if (columnNames) {
            for (int c = 1; c <= columns; c++) {
                setCell(row, startColumn + c - 1, meta.getColumnLabel(c));
            }
            row++;
        }
        for (; row < BufferLimits.maxRows && rs.next(); row++) {
            for (int c = 1; c <= columns; c++) {
                Object value = switch (meta.getColumnType(c)) {
                    case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT,
                         Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> rs.getDouble(c);
                    case Types.DATE -> rs.getDate(c);
                    case Types.TIME -> rs.getTime(c);
                    case Types.TIMESTAMP -> rs.getTimestamp(c);
                    case Types.BOOLEAN, Types.BIT -> rs.getBoolean(c);
                    default -> rs.getString(c);
                };
                setCell(row, startColumn + c - 1, rs.wasNull() ? null : value);
            }
        }
    }

    /**
     * Fills the sheet from A1 with a List of rows, each a List of values.
     */
    public void easy_insertList(List rows, ExcelAutoFormat format) {
        easy_insertList(rows, 0, 0, format);
    }

    /**
     * Fills the sheet from the start cell, given in A1 notation ("A21").
     */
    public void easy_insertList(List rows, String startCell, ExcelAutoFormat format) {
        int[] start = startCell(startCell);
        easy_insertList(rows, start[0], start[1], format);
    }

    /**
     * Fills the sheet from the 0-based start row and column with a List of rows, each a List of
     * values (an element that is no List fills a row of one cell). A Number gives a "numeric"
     * cell, a Date a "date" cell under a date format, a Boolean a "boolean" cell, null an empty
     * cell, anything else its toString() as "string". The start cell must lie within
     * BufferLimits; rows and columns past them are left out. The format applies nothing.
     */
    public void easy_insertList(List rows, int startRow, int startColumn, ExcelAutoFormat format) {
        BufferLimits.checkRowColumn(startRow, startColumn);
        for (int i = 0; i < rows.size() && startRow + i < BufferLimits.maxRows; i++) {
            Object row = rows.get(i);
            java.util.List<?> values = row instanceof java.util.List ? (java.util.List<?>) row : Collections.singletonList(row);
            for (int j = 0; j < values.size() && startColumn + j < BufferLimits.maxColumns; j++) {
                setCell(startRow + i, startColumn + j, values.get(j));
            }
        }
    }

    /**
     * The 0-based row and column of a single cell in A1 notation.
     */
    private static int[] startCell(String cell) {
        List ranges = RangeParser.parse(cell);
        int[] range = ranges == null || ranges.size() != 1 ? null : (int[]) ranges.get(0);
        if (range == null || range[0] != range[2] || range[1] != range[3]) {
            throw new IllegalArgumentException("Invalid start cell: " + cell);
        }
        return range;
    }

    /**
     * Replaces the cell's content with the value, typed as the insert methods describe.
     */
    private void setCell(int row, int column, Object value) {
        ExcelCell cell = table.easy_getCell(row, column);
        String text = "";
        String type = null;
        String format = "";
        if (value instanceof Number) {
            text = NumberConversion.format(((Number) value).doubleValue());
            type = "numeric";
        } else if (value instanceof Date) {
            // a plain Date: java.sql.Date and Time have no toInstant()
            text = DateConversion.format(new Date(((Date) value).getTime()));
            type = "date";
            format = text.length() > 10 ? "yyyy-mm-dd hh:mm:ss" : "yyyy-mm-dd";
        } else if (value instanceof Boolean) {
            text = value.toString();
            type = "boolean";
        } else if (value != null) {
            text = value.toString();
            type = "string";
        }
        cell.setValue(text);
        cell.setDataType(type);
        cell.setFormat(format);
        cell.setFormula(null);
        cell.setFormulaResult(null);
    }

    public ExcelSheet Clone() {
        ExcelWorksheet copy = (ExcelWorksheet) copyTo(new ExcelWorksheet());
        copy.table = table.Clone();
        return copy;
    }

    public void Dispose() {
        super.Dispose();
        table = new ExcelTable();
    }
}
