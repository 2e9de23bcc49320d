package ObnoTec;

import java.util.Vector;

/**
 * A row of a worksheet's table.
 */
public class ExcelRow {

    private Vector<ExcelCell> cells = new Vector<>();

    /**
     * Returns the cell, or null when it was never made.
     */
    public ExcelCell easy_getCellAt(int column) {
        return column < cells.size() ? cells.get(column) : null;
    }

    /**
     * Returns the cell, creating it when it is missing.
     */
    ExcelCell easy_getCell(int column) {
        while (cells.size() <= column) {
            cells.add(null);
        }
        if (cells.get(column) == null) {
            cells.set(column, new ExcelCell());
        }
        return cells.get(column);
    }

    ExcelRow Clone() {
        ExcelRow copy = new ExcelRow();
        for (ExcelCell cell : cells) {
            copy.cells.add(cell == null ? null : cell.Clone());
        }
        return copy;
    }
}
