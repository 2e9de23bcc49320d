package ObnoTec;

import ObnoTec.Util.List;
import java.sql.ResultSet;
import java.sql.SQLException;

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
     * Formula results are kept as the file that held them gave them; no cell is recomputed, so
     * no row fails and the result is empty.
     */
    public String easy_computeFormulas(ExcelDocument document, boolean all) {
        return "";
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
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Fills the sheet from the 0-based start row and column.
     */
    public void easy_insertResultSet(ResultSet rs, int startRow, int startColumn, ExcelAutoFormat format, boolean columnNames) throws SQLException {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Fills the sheet from the 0-based start row and column.
     */
    public void easy_insertList(List rows, int startRow, int startColumn, ExcelAutoFormat format) {
        throw new UnsupportedOperationException("not written yet");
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
