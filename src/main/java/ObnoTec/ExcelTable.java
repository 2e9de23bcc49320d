package ObnoTec;

import java.util.Vector;

/**
 * The cells of a worksheet, by 0-based row and column.
 */
public class ExcelTable {

    private Vector<ExcelRow> rows = new Vector<>();
    private Vector<ExcelColumn> columns = new Vector<>();

    /**
     * Returns the cell, creating it and the rows and columns before it when they are missing.
     */
    public ExcelCell easy_getCell(int row, int column) {
        while (rows.size() <= row) {
            rows.add(new ExcelRow());
        }
        while (columns.size() <= column) {
            columns.add(new ExcelColumn());
        }
        return rows.get(row).easy_getCell(column);
    }

    /**
     * Returns the cell, or null when it was never made.
     */
    public ExcelCell easy_getCellAt(int row, int column) {
        return row < rows.size() ? rows.get(row).easy_getCellAt(column) : null;
    }

    /**
     * Returns the row, creating it when it is missing.
     */
    public ExcelRow easy_getRowAt(int row) {
        while (rows.size() <= row) {
            rows.add(new ExcelRow());
        }
        return rows.get(row);
    }

    /**
     * Returns the column, creating it when it is missing.
     */
    public ExcelColumn easy_getColumnAt(int column) {
        while (columns.size() <= column) {
            columns.add(new ExcelColumn());
        }
        return columns.get(column);
    }

    public int RowCount() {
        return rows.size();
    }

    public int ColumnCount() {
        return columns.size();
    }

    /**
     * Returns an independent copy of the table.
     */
    public ExcelTable Clone() {
        ExcelTable copy = new ExcelTable();
        for (ExcelRow row : rows) {
            copy.rows.add(row.Clone());
        }
        for (ExcelColumn column : columns) {
            ExcelColumn c = new ExcelColumn();
            c.setDataType(column.getDataType());
            copy.columns.add(c);
        }
        return copy;
    }
}
