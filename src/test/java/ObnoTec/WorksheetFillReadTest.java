/*
 * Fills worksheets from an in-memory H2 query and from project Lists, then reads them back through
 * ExcelDocument as a List, a ResultSet and worksheet XML. The same fixed row of six values is used
 * throughout. HEADER and VALUES hold the text each of its cells should read back as, and the rows
 * and xmlRows helpers flatten results into java.util lists so they compare directly with
 * Arrays.asList. Other tests cover start cells, A1-style ranges and unions, the error paths, and
 * the static BufferLimits. The limits test changes that shared state and restores it afterwards,
 * so other tests keep the full grid.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.Util.List;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.loader.RangeParser;
import ObnoTec.xlsx.ResultSetXmlWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fills worksheets from a JDBC ResultSet and from Lists, and reads them back as List, ResultSet
 * and XML through ExcelDocument's public methods (no licence check on this path).
 */
class WorksheetFillReadTest {

    /**
     * The column names as the header row reads them back.
     */
    private static final java.util.List<String> HEADER = Arrays.asList("N", "D", "T", "S", "B", "E");
    /**
     * A DECIMAL 3.50 reads as 3.5, the date and timestamp use their cell formats, and the SQL NULL
     * reads as null in a List.
     */
    private static final java.util.List<String> VALUES =
            Arrays.asList("3.5", "2024-03-01", "2024-03-01 10:30:00", "a<b & c", "true", null);

    /** One H2 row: a number, a date, a timestamp, a string with markup characters, a boolean, NULL. */
    private static ResultSet query(Connection con) throws Exception {
        Statement st = con.createStatement();
        // One column per kind of value the fill maps to a cell type, with E left NULL.
        st.execute("CREATE TABLE X(N DECIMAL(10,2), D DATE, T TIMESTAMP, S VARCHAR(20), B BOOLEAN, E INTEGER)");
        st.execute("INSERT INTO X VALUES (3.50, DATE '2024-03-01', TIMESTAMP '2024-03-01 10:30:00', 'a<b & c', TRUE, NULL)");
        return st.executeQuery("SELECT * FROM X");
    }

    /**
     * Wraps varargs into the project's List so it can be nested as a row.
     */
    private static List list(Object... values) {
        List row = new List();
        row.addAll(Arrays.asList(values));
        return row;
    }

    /** The rows of a List of Lists as plain lists. */
    private static java.util.List<java.util.List<Object>> rows(List rows) {
        // Each row is cast to List, so a List holding a non-List row would throw
        // ClassCastException here.
        java.util.List<java.util.List<Object>> out = new ArrayList<>();
        for (Object row : rows) {
            out.add(new ArrayList<>((List) row));
        }
        return out;
    }

    /** The text of each Data of each Row of worksheet XML. */
    private static java.util.List<java.util.List<String>> xmlRows(byte[] xml) throws Exception {
        // Worksheet XML must have Table as its root element. getElementsByTagName searches all
        // descendants, so Data elements are found at any depth under a Row.
        Element table = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        assertEquals("Table", table.getTagName());
        java.util.List<java.util.List<String>> out = new ArrayList<>();
        NodeList rows = table.getElementsByTagName("Row");
        for (int i = 0; i < rows.getLength(); i++) {
            java.util.List<String> row = new ArrayList<>();
            NodeList data = ((Element) rows.item(i)).getElementsByTagName("Data");
            for (int j = 0; j < data.getLength(); j++) {
                row.add(data.item(j).getTextContent());
            }
            out.add(row);
        }
        return out;
    }

    @Test
    void resultSetFillsTypedCellsThatReadBackAsListResultSetAndXml() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        ExcelWorksheet ws = (ExcelWorksheet) doc.easy_getSheetAt(0);
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:fill")) {
            // With true the column names are written as row 0, which pushes the values down to row
            // 1.
            ws.easy_insertResultSet(query(con), null, true);
        }
        ExcelTable table = ws.easy_getExcelTable();
        // Pairs of data type and format expected for each value cell, in column order; the NULL
        // column gets no type and an empty format.
        String[][] expected = {{"numeric", ""}, {"date", "yyyy-mm-dd"}, {"date", "yyyy-mm-dd hh:mm:ss"},
                {"string", ""}, {"boolean", ""}, {null, ""}};
        for (int c = 0; c < 6; c++) {
            assertEquals("string", table.easy_getCellAt(0, c).getDataType());
            ExcelCell cell = table.easy_getCellAt(1, c);
            assertArrayEquals(expected[c], new String[]{cell.getDataType(), cell.getFormat()});
        }
        // The NULL value is stored as an empty string, which the List read turns into null.
        assertEquals("", table.easy_getCellAt(1, 5).getValue());

        // List: an empty cell reads as null
        assertEquals(Arrays.asList(HEADER, VALUES), rows(doc.easy_ReadExcelWorksheet_AsList("Sheet1")));
        // A2:F2 selects only the value row, leaving out the header.
        assertEquals(Arrays.asList(VALUES), rows(doc.easy_ReadExcelWorksheet_AsList(ws, "A2:F2")));

        ResultSet rs = doc.easy_ReadExcelWorksheet_AsResultSet("Sheet1");
        assertEquals(6, rs.getMetaData().getColumnCount());
        // The header is also returned as data, so the ResultSet holds two rows.
        assertTrue(rs.next() && rs.next());
        assertEquals("a<b & c", rs.getString(4));
        assertNull(rs.getString(6));
        assertFalse(rs.next());

        // XML: escaped markup, empty Data for the empty cell; the ResultSet writer gives the same text
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        assertTrue(doc.easy_ReadExcelWorksheet_AsXML(xml, "Sheet1"));
        String text = xml.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("<Data>a&lt;b &amp; c</Data>") && text.contains("<!--Generated by ObnoTec-->"), text);
        // The XML writes an empty Data element where the List gives null, so the sixth expected
        // value becomes an empty string.
        java.util.List<String> values = new ArrayList<>(VALUES);
        values.set(5, "");
        assertEquals(Arrays.asList(HEADER, values), xmlRows(xml.toByteArray()));
        ByteArrayOutputStream fromRs = new ByteArrayOutputStream();
        // Writing the document's ResultSet through ResultSetXmlWriter must yield byte-for-byte the
        // same text, including the generated comment.
        assertTrue(new ResultSetXmlWriter(null).write(fromRs, doc.easy_ReadExcelWorksheet_AsResultSet(ws)));
        assertEquals(text, fromRs.toString(StandardCharsets.UTF_8));
    }

    @Test
    void listObjectsGiveTypedCells() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        ExcelWorksheet ws = (ExcelWorksheet) doc.easy_getSheetAt(0);
        // Calendar months are zero-based, so 2 is March; this value carries a time of day.
        java.util.Date time = new GregorianCalendar(2024, 2, 1, 10, 30, 0).getTime();
        java.sql.Date day = java.sql.Date.valueOf("2024-03-01");
        List data = new List();
        // An Integer gives a numeric cell. A java.util.Date is read back with its time, a
        // java.sql.Date as a date only, and false as the text false.
        data.add(list(42, time, day, "x & <y>", false, null));
        // A non-List element becomes a one-cell row; reading pads it with null to the six columns
        // of the wider row.
        data.add("lone");
        ws.easy_insertList(data, null);

        assertEquals("numeric", ws.easy_getExcelTable().easy_getCellAt(0, 0).getDataType());
        assertEquals("yyyy-mm-dd", ws.easy_getExcelTable().easy_getCellAt(0, 2).getFormat());
        assertEquals(Arrays.asList(Arrays.asList("42", "2024-03-01 10:30:00", "2024-03-01", "x & <y>", "false", null),
                        Arrays.asList("lone", null, null, null, null, null)),
                rows(doc.easy_ReadExcelWorksheet_AsList(ws)));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        assertTrue(doc.easy_ReadExcelWorksheet_AsXML(xml, ws, "A1:F1"));
        assertEquals(Arrays.asList(Arrays.asList("42", "2024-03-01 10:30:00", "2024-03-01", "x & <y>", "false", "")),
                xmlRows(xml.toByteArray()));
        // a cell and a column of no type read as text
        ws.easy_getExcelTable().easy_getCell(1, 0).setDataType(null);
        ws.easy_getExcelTable().easy_getColumnAt(0).setDataType(null);
        assertEquals("[[lone]]", doc.easy_ReadExcelWorksheet_AsList(ws, "A2").toString());
    }

    @Test
    void startCellsAndRangesLandWhereTheySay() throws Exception {
        ExcelDocument doc = new ExcelDocument(3);
        ExcelWorksheet a = (ExcelWorksheet) doc.easy_getSheetAt(0);
        ExcelWorksheet b = (ExcelWorksheet) doc.easy_getSheetAt(1);
        List block = new List();
        block.add(list("r0c0", "r0c1"));
        block.add(list("r1c0", "r1c1"));
        // C5 is row index 4, column index 2, so both sheets get the block at the same place.
        a.easy_insertList(block, "C5", null);
        b.easy_insertList(block, 4, 2, null);
        for (ExcelWorksheet ws : new ExcelWorksheet[]{a, b}) {
            assertEquals("r0c0", ws.easy_getExcelTable().easy_getCellAt(4, 2).getValue());
            assertEquals("r1c1", ws.easy_getExcelTable().easy_getCellAt(5, 3).getValue());
            // easy_getCellAt gives null where no cell was created, here just above the block.
            assertNull(ws.easy_getExcelTable().easy_getCellAt(3, 2));
        }
        assertEquals(rows(block), rows(doc.easy_ReadExcelWorksheet_AsList("Sheet2", "C5:D6")));
        // B2:C3 gives rows 2-3, columns B-C; a union stacks its areas, each left-aligned
        assertEquals(Arrays.asList(Arrays.asList(null, null), Arrays.asList(null, null)),
                rows(doc.easy_ReadExcelWorksheet_AsList("Sheet1", "B2:C3")));
        // The union's areas are D5 and C6; each becomes its own row starting at column 0, whatever
        // its sheet column.
        assertEquals(Arrays.asList(Arrays.asList("r0c1"), Arrays.asList("r1c0")),
                rows(doc.easy_ReadExcelWorksheet_AsList(a, "$D$5;C6")));

        ExcelWorksheet c = (ExcelWorksheet) doc.easy_getSheetAt(2);
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:start")) {
            // With false no header row is written, so the first value lands exactly on C5.
            c.easy_insertResultSet(query(con), "C5", null, false);
        }
        assertEquals("3.5", c.easy_getExcelTable().easy_getCellAt(4, 2).getValue());
        // B5 is empty and reads as null, and C5 holds the number; only that one row comes back.
        ResultSet rs = doc.easy_ReadExcelWorksheet_AsResultSet("Sheet3", "B5:C6");
        assertTrue(rs.next());
        assertNull(rs.getString(1));
        assertEquals("3.5", rs.getString(2));
        assertFalse(rs.next());
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // The arguments are first row, first column, last row, last column, all zero-based: row 4,
        // columns 3 to 4, which is D5:E5, the date and the timestamp.
        assertTrue(doc.easy_ReadExcelWorksheet_AsXML(xml, "Sheet3", 4, 3, 4, 4));
        assertEquals(Arrays.asList(Arrays.asList("2024-03-01", "2024-03-01 10:30:00")), xmlRows(xml.toByteArray()));
    }

    @Test
    void rangeTextsParseOrGiveNull() {
        // Each area is an array of first row, first column, last row, last column; B2 is row 1,
        // column 1.
        assertArrayEquals(new int[]{1, 1, 1, 1}, (int[]) RangeParser.parse("B2").get(0));
        // Dollar signs and lower case are accepted, areas are separated by commas, and E5:D4 is
        // reordered to rows 3 to 4, columns 3 to 4.
        List union = RangeParser.parse("$a$1:C3, E5:D4");
        assertArrayEquals(new int[]{0, 0, 2, 2}, (int[]) union.get(0));
        assertArrayEquals(new int[]{3, 3, 4, 4}, (int[]) union.get(1));
        // AA is column index 26, the first one after Z.
        assertArrayEquals(new int[]{0, 26, 0, 26}, (int[]) RangeParser.parse("AA1").get(0));
        // Null, empty text, row 0, a dangling colon, an empty area, a sheet prefix and a row
        // before the column all give null.
        for (String bad : new String[]{null, "", "A0", "A1:", "A1,,B2", "Sheet1!A1", "1A"}) {
            assertNull(RangeParser.parse(bad), bad);
        }
    }

    @Test
    void badRangesUnknownSheetsAndBadStartsTakeTheErrorPaths() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        ExcelWorksheet ws = (ExcelWorksheet) doc.easy_getSheetAt(0);
        ws.easy_insertList(block(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // A malformed range throws rather than returning null.
        assertThrows(RuntimeException.class, () -> doc.easy_ReadExcelWorksheet_AsList(ws, "A1:B"));
        assertThrows(RuntimeException.class, () -> doc.easy_ReadExcelWorksheet_AsResultSet("Sheet1", "bad"));
        assertThrows(RuntimeException.class, () -> doc.easy_ReadExcelWorksheet_AsXML(out, "Sheet1", "A1;"));

        // An unknown sheet gives null and records its message in easy_getError.
        assertNull(doc.easy_ReadExcelWorksheet_AsList("Nope"));
        assertTrue(doc.easy_getError().contains("Sheet not found!"));
        // The sheet lookup fails first, so a bad range on an unknown sheet still gives null
        // instead of throwing.
        assertNull(doc.easy_ReadExcelWorksheet_AsList("Nope", "bad"));
        assertNull(doc.easy_ReadExcelWorksheet_AsResultSet("Nope"));
        // The XML read reports false and writes nothing for an unknown sheet.
        assertFalse(doc.easy_ReadExcelWorksheet_AsXML(out, "Nope"));
        assertEquals(0, out.size());
        // a range past the grid's limits fails validation
        assertThrows(Exception.class, () -> doc.easy_ReadExcelWorksheet_AsList("Sheet1", 0, 0, 0, BufferLimits.maxColumns));

        // The start cell must be one cell, not a range, and a negative row index is refused.
        assertThrows(IllegalArgumentException.class, () -> ws.easy_insertList(block(), "A1:B2", null));
        assertThrows(IllegalArgumentException.class, () -> ws.easy_insertList(block(), -1, 0, null));
    }

    private static List block() {
        List block = new List();
        block.add(list(1, 2, 3));
        block.add(list(4, 5, 6));
        return block;
    }

    @Test
    void insertsStopAtTheBufferLimits() {
        // The limits are static and shared, so the old values are saved here and restored in
        // finally.
        int rows = BufferLimits.maxRows;
        int columns = BufferLimits.maxColumns;
        ExcelWorksheet ws = new ExcelWorksheet("Limited");
        try {
            // The 2x3 block starts at row 1, column 2. A limit of 2 rows keeps only row 1, and a
            // limit of 4 columns keeps only columns 2 and 3, so 1 and 2 are stored, with 2 at (1,
            // 3).
            BufferLimits.setLimits(2, 4);
            ws.easy_insertList(block(), 1, 2, null);
        } finally {
            BufferLimits.setLimits(rows, columns);
        }
        assertEquals(2, ws.easy_getExcelTable().RowCount());
        assertEquals(4, ws.easy_getExcelTable().ColumnCount());
        assertEquals("2", ws.easy_getExcelTable().easy_getCellAt(1, 3).getValue());
    }

    @Test
    void emptyWorksheetReadsNoRows() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        ExcelWorksheet ws = (ExcelWorksheet) doc.easy_getSheetAt(0);
        // An empty worksheet gives zero rows in every form, yet the XML still parses with a Table
        // root.
        assertEquals(0, doc.easy_ReadExcelWorksheet_AsList(ws).size());
        assertFalse(doc.easy_ReadExcelWorksheet_AsResultSet("Sheet1").next());
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        assertTrue(doc.easy_ReadExcelWorksheet_AsXML(xml, ws));
        assertEquals(0, xmlRows(xml.toByteArray()).size());
    }
}
