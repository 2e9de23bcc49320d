/*
 * Keeps a table of strings in memory and serves it through the JDBC cursor calls. Writing and
 * reading share one cursor: insertRow moves it onto the appended row, updateString writes there,
 * and reading from the top needs beforeFirst or absolute first, because next from the last row
 * returns false. insertColumn widens rows already present with a null slot, so columns may be
 * added before or after rows. The metadata view reads the live column list, and close empties the
 * rows but keeps the column names.
 */
package ObnoTec.Util.Objects.Internal;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * A result set over rows of text that the readers fill: insertColumn adds a column named
 * "Column" + its number, insertRow appends a row and makes it the current one, updateString sets
 * a value of the current row. Reading works as with any forward result set, columns counted from
 * 1. The JDBC members that nothing here uses throw SQLFeatureNotSupportedException.
 */
public class ResultSet implements java.sql.ResultSet {

    /**
     * Names in insertion order; its size is the length every row array gets and the upper bound of
     * valid 1-based column numbers.
     */
    private Vector<String> columnNames = new Vector<>();
    /**
     * One array per row, each as long as columnNames once insertColumn has widened it; a slot
     * never written holds null.
     */
    private Vector<String[]> rows = new Vector<>();
    /**
     * Zero-based index of the current row: -1 before the first row, rows.size() after the last,
     * and row() accepts only 0 through rows.size() - 1.
     */
    private int current = -1;
    /**
     * Whether the value of the latest successful getString was null; wasNull reports it, and a
     * read that throws leaves it unchanged.
     */
    private boolean lastNull = false;
    /**
     * Set only by close and read only by isClosed; no other method here consults it.
     */
    private boolean closed = false;

    /**
     * Adds an empty column to every row.
     */
    public void insertColumn() {
        // The name comes from the count after adding, so the third column is named Column3; adding
        // it before the loop makes columnNames.size() already give the new row length.
        columnNames.add("Column" + (columnNames.size() + 1));
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            // Example: with two columns, the row {"a","b"} becomes {"a","b",null}; the copy keeps
            // the old values and leaves the new last slot null.
            String[] wider = new String[columnNames.size()];
            System.arraycopy(row, 0, wider, 0, row.length);
            // Replacing each row at its own index keeps row order, so the current index still
            // points at the same row.
            rows.set(i, wider);
        }
    }

    /**
     * Appends an empty row and makes it the current one.
     */
    public void insertRow() {
        // The row is as long as the column count at this moment; with no columns yet it has length
        // zero, and updateString on it fails the column check until insertColumn widens it.
        rows.add(new String[columnNames.size()]);
        // Moving the cursor here is what lets updateString target the new row; after the last
        // insertRow it sits on the final row, so a reading loop must start with beforeFirst.
        current = rows.size() - 1;
    }

    /**
     * Sets the value of a column of the current row.
     */
    public void updateString(int column, String value) throws SQLException {
        // The array operand is evaluated before the index, so with no current row the No current
        // row error comes before any column check; column n is stored at index n - 1.
        row()[checkColumn(column) - 1] = value;
    }

    /**
     * Advances at most to rows.size(), one past the last row, and stays there: with two rows,
     * calls starting from -1 return true, true, then false on every further call.
     */
    public boolean next() throws SQLException {
        if (current < rows.size()) {
            current++;
        }
        // True exactly when the new position is a stored row.
        return current < rows.size();
    }

    /**
     * Needed before a reading loop after filling, because insertRow leaves the cursor on the last
     * row.
     */
    public void beforeFirst() {
        current = -1;
    }

    public boolean absolute(int row) throws SQLException {
        // Positive numbers count from 1 at the top, zero and negative ones from the end: with
        // three rows, 2 gives index 1, -1 gives index 2 (the last row), and 0 gives index 3, just
        // past the last.
        current = row > 0 ? row - 1 : rows.size() + row;
        // The cursor moves even when the result is false, so after a false result getString finds
        // no current row.
        return current >= 0 && current < rows.size();
    }

    public int getRow() {
        // The 1-based number of the current row, or 0 when the cursor is before the first or after
        // the last row, so 0 alone does not tell which end.
        return current >= 0 && current < rows.size() ? current + 1 : 0;
    }

    public String getString(int column) throws SQLException {
        // Reads slot column - 1 of the current row; an unset slot yields null rather than an empty
        // string.
        String value = row()[checkColumn(column) - 1];
        // Recorded only after both checks pass, so a read that throws does not change what wasNull
        // reports.
        lastNull = value == null;
        return value;
    }

    public String getString(String columnName) throws SQLException {
        // The name is resolved by findColumn first, so an unknown name throws before the cursor is
        // checked.
        return getString(findColumn(columnName));
    }

    public Object getObject(int column) throws SQLException {
        // Every value is text, so the object form is the same String that getString returns, and
        // it updates wasNull too.
        return getString(column);
    }

    public Object getObject(String columnName) throws SQLException {
        // Name lookup, then the same read as getString(String).
        return getString(columnName);
    }

    public boolean wasNull() {
        // Reflects only the last getString or getObject call, so it must be asked right after the
        // read it refers to.
        return lastNull;
    }

    public int findColumn(String columnName) throws SQLException {
        // Linear search ignoring case that returns the first match as a 1-based number; with the
        // generated names, "column2" resolves to 2.
        for (int i = 0; i < columnNames.size(); i++) {
            if (columnNames.get(i).equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        // A null name matches nothing, since equalsIgnoreCase(null) is false, and ends here as
        // well.
        throw new SQLException("Unknown column: " + columnName);
    }

    public ResultSetMetaData getMetaData() {
        // A new view on each call; it reads columnNames directly, so columns added later show up
        // in metadata fetched earlier.
        return new MetaData();
    }

    public void close() {
        closed = true;
        // Only the rows are dropped: column names stay, so getColumnCount keeps its value, the
        // cursor index is not reset, and later cell reads fail with No current row; insertRow
        // still works afterwards, since nothing checks closed.
        rows.clear();
    }

    public boolean isClosed() {
        return closed;
    }

    private String[] row() throws SQLException {
        // Shared guard for every cell access; it turns a cursor before the first or after the last
        // row into an SQLException instead of an array index error.
        if (current < 0 || current >= rows.size()) {
            throw new SQLException("No current row");
        }
        return rows.get(current);
    }

    private int checkColumn(int column) throws SQLException {
        if (column < 1 || column > columnNames.size()) {
            throw new SQLException("Invalid column index: " + column);
        }
        // The column comes back unchanged so callers can use the check inline in an index
        // expression; 0 and anything above the column count were rejected above.
        return column;
    }

    /**
     * The column count and names of the result set; every column holds text.
     */
    private class MetaData implements ResultSetMetaData {

        public int getColumnCount() {
            // Read live from the enclosing result set.
            return columnNames.size();
        }

        public String getColumnName(int column) throws SQLException {
            // Checked with the outer checkColumn, so an invalid index gives the same SQLException
            // as a cell read.
            return columnNames.get(checkColumn(column) - 1);
        }

        public String getColumnLabel(int column) throws SQLException {
            // The label is the generated name itself.
            return getColumnName(column);
        }

        public int getColumnType(int column) {
            // Answers VARCHAR for any index, without the range check getColumnName does, since
            // every cell is stored as a String.
            return Types.VARCHAR;
        }

        public String getColumnTypeName(int column) {
            return "VARCHAR";
        }

        public String getColumnClassName(int column) {
            // Matches the String objects that getObject returns.
            return String.class.getName();
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            // Metadata answers count, names and types; every call from here to the end of this
            // class throws, so tools that query them get SQLFeatureNotSupportedException.
            throw new SQLFeatureNotSupportedException("unwrap");
        }

        public String getCatalogName(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("getCatalogName");
        }

        public String getSchemaName(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("getSchemaName");
        }

        public String getTableName(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("getTableName");
        }

        public boolean isAutoIncrement(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("isAutoIncrement");
        }

        public boolean isCaseSensitive(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("isCaseSensitive");
        }

        public boolean isCurrency(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("isCurrency");
        }

        public boolean isDefinitelyWritable(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("isDefinitelyWritable");
        }

        public boolean isReadOnly(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("isReadOnly");
        }

        public boolean isSearchable(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("isSearchable");
        }

        public boolean isSigned(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("isSigned");
        }

        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            throw new SQLFeatureNotSupportedException("isWrapperFor");
        }

        public boolean isWritable(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("isWritable");
        }

        public int getColumnDisplaySize(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("getColumnDisplaySize");
        }

        public int getPrecision(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("getPrecision");
        }

        public int getScale(int column) throws SQLException {
            throw new SQLFeatureNotSupportedException("getScale");
        }

        public int isNullable(int column) throws SQLException {
            // Unset cells read as null; callers learn that through wasNull, since this call
            // throws.
            throw new SQLFeatureNotSupportedException("isNullable");
        }

    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
        // The typed getObject forms throw; only the plain getObject and getString return values.
        throw new SQLFeatureNotSupportedException("getObject");
    }

    public <T> T getObject(int column, Class<T> type) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap and isWrapperFor both throw, so this object cannot be asked for other interfaces.
        throw new SQLFeatureNotSupportedException("unwrap");
    }

    public Object getObject(String columnName, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException("getCursorName");
    }

    public String getNString(String columnName) throws SQLException {
        // getNString throws; getString serves the same text.
        throw new SQLFeatureNotSupportedException("getNString");
    }

    public String getNString(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNString");
    }

    public boolean first() throws SQLException {
        // first throws; absolute(1) moves to the first row and reports whether one exists.
        throw new SQLFeatureNotSupportedException("first");
    }

    public boolean getBoolean(String columnName) throws SQLException {
        // Every typed getter throws; values come only as text, so numeric or boolean cells must be
        // parsed by the caller from getString.
        throw new SQLFeatureNotSupportedException("getBoolean");
    }

    public boolean getBoolean(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBoolean");
    }

    public boolean isAfterLast() throws SQLException {
        // The position tests throw; getRow returning 0 is the only signal here that no row is
        // current.
        throw new SQLFeatureNotSupportedException("isAfterLast");
    }

    public boolean isBeforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException("isBeforeFirst");
    }

    public boolean isFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException("isFirst");
    }

    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("isLast");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException("isWrapperFor");
    }

    public boolean last() throws SQLException {
        // last throws; absolute(-1) reaches the last row.
        throw new SQLFeatureNotSupportedException("last");
    }

    public boolean previous() throws SQLException {
        // Movement is forward only, apart from beforeFirst and absolute.
        throw new SQLFeatureNotSupportedException("previous");
    }

    public boolean relative(int rowCount) throws SQLException {
        throw new SQLFeatureNotSupportedException("relative");
    }

    public boolean rowDeleted() throws SQLException {
        // Row-state queries throw; rows change only through insertRow, updateString, insertColumn
        // and close.
        throw new SQLFeatureNotSupportedException("rowDeleted");
    }

    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowInserted");
    }

    public boolean rowUpdated() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowUpdated");
    }

    public byte getByte(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getByte");
    }

    public byte getByte(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getByte");
    }

    public byte[] getBytes(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBytes");
    }

    public byte[] getBytes(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBytes");
    }

    public double getDouble(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDouble");
    }

    public double getDouble(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDouble");
    }

    public float getFloat(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFloat");
    }

    public float getFloat(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFloat");
    }

    public int getConcurrency() throws SQLException {
        // Cursor properties such as concurrency, fetch settings, holdability and type are not
        // reported; asking for them throws.
        throw new SQLFeatureNotSupportedException("getConcurrency");
    }

    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException("getFetchDirection");
    }

    public int getFetchSize() throws SQLException {
        throw new SQLFeatureNotSupportedException("getFetchSize");
    }

    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException("getHoldability");
    }

    public int getInt(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getInt");
    }

    public int getInt(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getInt");
    }

    public int getType() throws SQLException {
        throw new SQLFeatureNotSupportedException("getType");
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }

    public InputStream getAsciiStream(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }

    public InputStream getBinaryStream(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }

    public InputStream getUnicodeStream(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    public Reader getCharacterStream(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    public Reader getNCharacterStream(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    public Reader getNCharacterStream(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public URL getURL(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    public URL getURL(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    public Array getArray(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    public Array getArray(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    public Blob getBlob(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    public Blob getBlob(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    public Clob getClob(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    public Clob getClob(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    public Date getDate(String columnName) throws SQLException {
        // Date, time and timestamp getters throw, so date cells must be parsed from their string
        // form.
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public Date getDate(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public Date getDate(int column, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public NClob getNClob(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    public NClob getNClob(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    public Ref getRef(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    public Ref getRef(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    public RowId getRowId(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    public RowId getRowId(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    public SQLWarning getWarnings() throws SQLException {
        // getWarnings throws instead of returning null, so a caller that polls warnings must catch
        // SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException("getWarnings");
    }

    public SQLXML getSQLXML(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    public SQLXML getSQLXML(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    public Statement getStatement() throws SQLException {
        // No Statement is linked to these rows; this throws.
        throw new SQLFeatureNotSupportedException("getStatement");
    }

    public Time getTime(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public Time getTime(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public Time getTime(int column, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public long getLong(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getLong");
    }

    public long getLong(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getLong");
    }

    public short getShort(String columnName) throws SQLException {
        throw new SQLFeatureNotSupportedException("getShort");
    }

    public short getShort(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getShort");
    }

    public void afterLast() throws SQLException {
        // afterLast throws; absolute(0) leaves the cursor just past the last row.
        throw new SQLFeatureNotSupportedException("afterLast");
    }

    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException("cancelRowUpdates");
    }

    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException("clearWarnings");
    }

    public void deleteRow() throws SQLException {
        // deleteRow throws; rows are removed only all at once, by close.
        throw new SQLFeatureNotSupportedException("deleteRow");
    }

    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("moveToCurrentRow");
    }

    public void moveToInsertRow() throws SQLException {
        // moveToInsertRow throws; insertRow appends a row and positions on it in one step.
        throw new SQLFeatureNotSupportedException("moveToInsertRow");
    }

    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("refreshRow");
    }

    public void setFetchDirection(int direction) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFetchDirection");
    }

    public void setFetchSize(int fetchSize) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFetchSize");
    }

    public void updateArray(String columnName, Array value) throws SQLException {
        // Every update method from here on throws; the only writer is updateString(int, String)
        // together with insertRow and insertColumn.
        throw new SQLFeatureNotSupportedException("updateArray");
    }

    public void updateArray(int column, Array value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateArray");
    }

    public void updateAsciiStream(String columnName, InputStream value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(String columnName, InputStream value, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(String columnName, InputStream value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(int column, InputStream value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(int column, InputStream value, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(int column, InputStream value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateBigDecimal(String columnName, BigDecimal value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }

    public void updateBigDecimal(int column, BigDecimal value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }

    public void updateBinaryStream(String columnName, InputStream value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(String columnName, InputStream value, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(String columnName, InputStream value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(int column, InputStream value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(int column, InputStream value, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(int column, InputStream value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBlob(String columnName, InputStream value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(String columnName, InputStream value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(String columnName, Blob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(int column, InputStream value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(int column, InputStream value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(int column, Blob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBoolean(String columnName, boolean value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }

    public void updateBoolean(int column, boolean value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }

    public void updateByte(String columnName, byte value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateByte");
    }

    public void updateByte(int column, byte value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateByte");
    }

    public void updateBytes(String columnName, byte[] value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }

    public void updateBytes(int column, byte[] value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }

    public void updateCharacterStream(String columnName, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(String columnName, Reader value, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(String columnName, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(int column, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(int column, Reader value, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(int column, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateClob(String columnName, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(String columnName, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(String columnName, Clob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(int column, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(int column, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(int column, Clob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateDate(String columnName, Date value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDate");
    }

    public void updateDate(int column, Date value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDate");
    }

    public void updateDouble(String columnName, double value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }

    public void updateDouble(int column, double value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }

    public void updateFloat(String columnName, float value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }

    public void updateFloat(int column, float value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }

    public void updateInt(String columnName, int value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateInt");
    }

    public void updateInt(int column, int value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateInt");
    }

    public void updateLong(String columnName, long value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateLong");
    }

    public void updateLong(int column, long value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateLong");
    }

    public void updateNCharacterStream(String columnName, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(String columnName, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(int column, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(int column, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNClob(String columnName, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(String columnName, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(String columnName, NClob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(int column, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(int column, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(int column, NClob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNString(String columnName, String value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNString");
    }

    public void updateNString(int column, String value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNString");
    }

    public void updateNull(String columnName) throws SQLException {
        // updateNull throws; a slot never written already reads as null.
        throw new SQLFeatureNotSupportedException("updateNull");
    }

    public void updateNull(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNull");
    }

    public void updateObject(String columnName, Object value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateObject(String columnName, Object value, int scaleOrLength) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateObject(int column, Object value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateObject(int column, Object value, int scaleOrLength) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateRef(String columnName, Ref value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRef");
    }

    public void updateRef(int column, Ref value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRef");
    }

    public void updateRow() throws SQLException {
        // updateRow throws; updateString writes straight into the row array, so there is nothing
        // to commit.
        throw new SQLFeatureNotSupportedException("updateRow");
    }

    public void updateRowId(String columnName, RowId value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    public void updateRowId(int column, RowId value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    public void updateSQLXML(String columnName, SQLXML value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    public void updateSQLXML(int column, SQLXML value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    public void updateShort(String columnName, short value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateShort");
    }

    public void updateShort(int column, short value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateShort");
    }

    public void updateString(String columnName, String value) throws SQLException {
        // The name form throws even though the index form works; resolve the name with findColumn
        // and call updateString(int, String).
        throw new SQLFeatureNotSupportedException("updateString");
    }

    public void updateTime(String columnName, Time value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTime");
    }

    public void updateTime(int column, Time value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTime");
    }

    public void updateTimestamp(String columnName, Timestamp value) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }

    public void updateTimestamp(int column, Timestamp value) throws SQLException {
        // Like the other typed updates, timestamps cannot be stored directly; they must be turned
        // into text and written with updateString(int, String).
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }

}
