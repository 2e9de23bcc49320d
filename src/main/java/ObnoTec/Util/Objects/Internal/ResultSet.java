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

    private Vector<String> columnNames = new Vector<>();
    private Vector<String[]> rows = new Vector<>();
    private int current = -1;
    private boolean lastNull = false;
    private boolean closed = false;

    /**
     * Adds an empty column to every row.
     */
    public void insertColumn() {
        columnNames.add("Column" + (columnNames.size() + 1));
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            String[] wider = new String[columnNames.size()];
            System.arraycopy(row, 0, wider, 0, row.length);
            rows.set(i, wider);
        }
    }

    /**
     * Appends an empty row and makes it the current one.
     */
    public void insertRow() {
        rows.add(new String[columnNames.size()]);
        current = rows.size() - 1;
    }

    /**
     * Sets the value of a column of the current row.
     */
    public void updateString(int column, String value) throws SQLException {
        row()[checkColumn(column) - 1] = value;
    }

    public boolean next() throws SQLException {
        if (current < rows.size()) {
            current++;
        }
        return current < rows.size();
    }

    public void beforeFirst() {
        current = -1;
    }

    public boolean absolute(int row) throws SQLException {
        current = row > 0 ? row - 1 : rows.size() + row;
        return current >= 0 && current < rows.size();
    }

    public int getRow() {
        return current >= 0 && current < rows.size() ? current + 1 : 0;
    }

    public String getString(int column) throws SQLException {
        String value = row()[checkColumn(column) - 1];
        lastNull = value == null;
        return value;
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public Object getObject(int column) throws SQLException {
        return getString(column);
    }

    public Object getObject(String columnName) throws SQLException {
        return getString(columnName);
    }

    public boolean wasNull() {
        return lastNull;
    }

    public int findColumn(String columnName) throws SQLException {
        for (int i = 0; i < columnNames.size(); i++) {
            if (columnNames.get(i).equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        throw new SQLException("Unknown column: " + columnName);
    }

    public ResultSetMetaData getMetaData() {
        return new MetaData();
    }

    public void close() {
        closed = true;
        rows.clear();
    }

    public boolean isClosed() {
        return closed;
    }

    private String[] row() throws SQLException {
        if (current < 0 || current >= rows.size()) {
            throw new SQLException("No current row");
        }
        return rows.get(current);
    }

    private int checkColumn(int column) throws SQLException {
        if (column < 1 || column > columnNames.size()) {
            throw new SQLException("Invalid column index: " + column);
        }
        return column;
    }

    /**
     * The column count and names of the result set; every column holds text.
     */
    private class MetaData implements ResultSetMetaData {

        public int getColumnCount() {
            return columnNames.size();
        }

        public String getColumnName(int column) throws SQLException {
            return columnNames.get(checkColumn(column) - 1);
        }

        public String getColumnLabel(int column) throws SQLException {
            return getColumnName(column);
        }

        public int getColumnType(int column) {
            return Types.VARCHAR;
        }

        public String getColumnTypeName(int column) {
            return "VARCHAR";
        }

        public String getColumnClassName(int column) {
            return String.class.getName();
        }

        public <T> T unwrap(Class<T> p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("unwrap");
        }

        public String getCatalogName(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("getCatalogName");
        }

        public String getSchemaName(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("getSchemaName");
        }

        public String getTableName(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("getTableName");
        }

        public boolean isAutoIncrement(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isAutoIncrement");
        }

        public boolean isCaseSensitive(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isCaseSensitive");
        }

        public boolean isCurrency(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isCurrency");
        }

        public boolean isDefinitelyWritable(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isDefinitelyWritable");
        }

        public boolean isReadOnly(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isReadOnly");
        }

        public boolean isSearchable(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isSearchable");
        }

        public boolean isSigned(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isSigned");
        }

        public boolean isWrapperFor(Class<?> p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isWrapperFor");
        }

        public boolean isWritable(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isWritable");
        }

        public int getColumnDisplaySize(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("getColumnDisplaySize");
        }

        public int getPrecision(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("getPrecision");
        }

        public int getScale(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("getScale");
        }

        public int isNullable(int p0) throws SQLException {
            throw new SQLFeatureNotSupportedException("isNullable");
        }

    }

    public <T> T getObject(String p0, Class<T> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    public <T> T getObject(int p0, Class<T> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    public <T> T unwrap(Class<T> p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("unwrap");
    }

    public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException("getCursorName");
    }

    public String getNString(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNString");
    }

    public String getNString(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNString");
    }

    public boolean first() throws SQLException {
        throw new SQLFeatureNotSupportedException("first");
    }

    public boolean getBoolean(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBoolean");
    }

    public boolean getBoolean(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBoolean");
    }

    public boolean isAfterLast() throws SQLException {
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

    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isWrapperFor");
    }

    public boolean last() throws SQLException {
        throw new SQLFeatureNotSupportedException("last");
    }

    public boolean previous() throws SQLException {
        throw new SQLFeatureNotSupportedException("previous");
    }

    public boolean relative(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("relative");
    }

    public boolean rowDeleted() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowDeleted");
    }

    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowInserted");
    }

    public boolean rowUpdated() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowUpdated");
    }

    public byte getByte(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getByte");
    }

    public byte getByte(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getByte");
    }

    public byte[] getBytes(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBytes");
    }

    public byte[] getBytes(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBytes");
    }

    public double getDouble(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDouble");
    }

    public double getDouble(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDouble");
    }

    public float getFloat(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFloat");
    }

    public float getFloat(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFloat");
    }

    public int getConcurrency() throws SQLException {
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

    public int getInt(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getInt");
    }

    public int getInt(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getInt");
    }

    public int getType() throws SQLException {
        throw new SQLFeatureNotSupportedException("getType");
    }

    public InputStream getAsciiStream(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }

    public InputStream getAsciiStream(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }

    public InputStream getBinaryStream(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }

    public InputStream getBinaryStream(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }

    public InputStream getUnicodeStream(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }

    public InputStream getUnicodeStream(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }

    public Reader getCharacterStream(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    public Reader getCharacterStream(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    public Reader getNCharacterStream(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    public Reader getNCharacterStream(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    public BigDecimal getBigDecimal(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public BigDecimal getBigDecimal(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public URL getURL(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    public URL getURL(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    public Array getArray(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    public Array getArray(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    public Blob getBlob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    public Blob getBlob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    public Clob getClob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    public Clob getClob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    public Date getDate(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public Date getDate(String p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public Date getDate(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public Date getDate(int p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public NClob getNClob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    public NClob getNClob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    public Ref getRef(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    public Ref getRef(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    public RowId getRowId(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    public RowId getRowId(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    public SQLWarning getWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException("getWarnings");
    }

    public SQLXML getSQLXML(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    public SQLXML getSQLXML(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    public Statement getStatement() throws SQLException {
        throw new SQLFeatureNotSupportedException("getStatement");
    }

    public Time getTime(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public Time getTime(String p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public Time getTime(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public Time getTime(int p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public Timestamp getTimestamp(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public Timestamp getTimestamp(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public long getLong(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getLong");
    }

    public long getLong(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getLong");
    }

    public short getShort(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getShort");
    }

    public short getShort(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getShort");
    }

    public void afterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("afterLast");
    }

    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException("cancelRowUpdates");
    }

    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException("clearWarnings");
    }

    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("deleteRow");
    }

    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("moveToCurrentRow");
    }

    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("moveToInsertRow");
    }

    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("refreshRow");
    }

    public void setFetchDirection(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFetchDirection");
    }

    public void setFetchSize(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFetchSize");
    }

    public void updateArray(String p0, Array p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateArray");
    }

    public void updateArray(int p0, Array p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateArray");
    }

    public void updateAsciiStream(String p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(int p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }

    public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }

    public void updateBinaryStream(String p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(int p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBlob(String p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(String p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(String p0, Blob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(int p0, InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(int p0, InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(int p0, Blob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBoolean(String p0, boolean p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }

    public void updateBoolean(int p0, boolean p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }

    public void updateByte(String p0, byte p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateByte");
    }

    public void updateByte(int p0, byte p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateByte");
    }

    public void updateBytes(String p0, byte[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }

    public void updateBytes(int p0, byte[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }

    public void updateCharacterStream(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(int p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateClob(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(String p0, Clob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(int p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(int p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(int p0, Clob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateDate(String p0, Date p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDate");
    }

    public void updateDate(int p0, Date p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDate");
    }

    public void updateDouble(String p0, double p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }

    public void updateDouble(int p0, double p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }

    public void updateFloat(String p0, float p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }

    public void updateFloat(int p0, float p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }

    public void updateInt(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateInt");
    }

    public void updateInt(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateInt");
    }

    public void updateLong(String p0, long p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateLong");
    }

    public void updateLong(int p0, long p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateLong");
    }

    public void updateNCharacterStream(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(int p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNClob(String p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(String p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(String p0, NClob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(int p0, Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(int p0, Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(int p0, NClob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNString(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNString");
    }

    public void updateNString(int p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNString");
    }

    public void updateNull(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNull");
    }

    public void updateNull(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNull");
    }

    public void updateObject(String p0, Object p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateObject(String p0, Object p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateObject(int p0, Object p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateObject(int p0, Object p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateRef(String p0, Ref p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRef");
    }

    public void updateRef(int p0, Ref p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRef");
    }

    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRow");
    }

    public void updateRowId(String p0, RowId p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    public void updateRowId(int p0, RowId p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    public void updateShort(String p0, short p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateShort");
    }

    public void updateShort(int p0, short p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateShort");
    }

    public void updateString(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateString");
    }

    public void updateTime(String p0, Time p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTime");
    }

    public void updateTime(int p0, Time p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTime");
    }

    public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }

    public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }

}
