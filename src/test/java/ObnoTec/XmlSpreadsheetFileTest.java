/*
 * Tests the XML Spreadsheet 2003 path of Jobs. A document built in memory is written by writeXml
 * and loaded back by loadXml, and the two are compared through describe. A hand-written workbook
 * is read per sheet as a ResultSet, and through Jobs.rows as nested lists. A DateTime with a zone
 * suffix is loaded. loadXml returns null on success while logged problems collect in
 * easy_getError, and readXmlAsResultSet returns null for a sheet it cannot find.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

/**
 * XML Spreadsheet 2003: load, read as List or ResultSet, write.
 */
class XmlSpreadsheetFileTest {

    /**
     * Sets value, type and format together, so each fixture cell states all three fields that
     * describe compares.
     */
    private static void set(ExcelTable table, int row, int col, String value, String type, String format) {
        ExcelCell cell = table.easy_getCell(row, col);
        cell.setValue(value);
        cell.setDataType(type);
        cell.setFormat(format);
    }

    /**
     * Each sheet's name and its cells: position, value, type and format.
     */
    private static String describe(ExcelDocument doc) {
        // For a cell at row 2, column 1 with value 007, type string and an empty format, the line
        // is "2,1 007 string " with a trailing space.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < doc.SheetCount(); i++) {
            text.append(doc.easy_getSheetAt(i).getSheetName()).append(":\n");
            // The cast means every sheet of the compared documents must be a worksheet; any other
            // sheet kind throws ClassCastException here.
            ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(i)).easy_getExcelTable();
            for (int r = 0; r < table.RowCount(); r++) {
                for (int c = 0; c < table.ColumnCount(); c++) {
                    ExcelCell cell = table.easy_getCellAt(r, c);
                    // Absent cells add nothing, so two documents match only if they leave the same
                    // positions empty.
                    if (cell != null) {
                        text.append(r).append(',').append(c).append(' ').append(cell.getValue()).append(' ')
                                .append(cell.getDataType()).append(' ').append(cell.getFormat()).append('\n');
                    }
                }
            }
        }
        return text.toString();
    }

    private static InputStream input(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void writtenDocumentLoadsBackEqual() throws Exception {
        ExcelDocument doc = new ExcelDocument(2);
        ExcelTable first = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();
        set(first, 0, 0, "a <&> \"q\"\nnext", "string", "");
        set(first, 0, 1, "3.5", "numeric", "0.00");
        set(first, 0, 3, "2024-02-29", "date", "yyyy-mm-dd");
        set(first, 2, 0, "true", "boolean", "");
        set(first, 2, 1, "007", "string", "");
        set(first, 2, 2, "2024-02-29 13:45:00", "date", "dd/mm/yyyy hh:mm");
        // The second sheet's cell gets a value but no type or format.
        ExcelTable second = ((ExcelWorksheet) doc.easy_getSheetAt(1)).easy_getExcelTable();
        second.easy_getCell(1, 1).setValue("-12.25");

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXml(doc, xml));
        String text = xml.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""));
        // A date without a time is written with a zero time and milliseconds.
        assertTrue(text.contains("<Data ss:Type=\"DateTime\">2024-02-29T00:00:00.000</Data>"));

        // Created with three sheets, yet describe matches the two written ones, so the load
        // replaces the existing sheets rather than adding to them.
        ExcelDocument back = new ExcelDocument(3);
        assertNull(Jobs.loadXml(back, new ByteArrayInputStream(xml.toByteArray())));
        assertEquals("", back.easy_getError());
        // The automatic cell of the second sheet is written as a Number and loads as one
        second.easy_getCell(1, 1).setDataType("numeric");
        assertEquals(describe(doc), describe(back));
        assertEquals(0, back.getCurrentSheet());
    }

    @Test
    void sheetReadsByNameAsListAndResultSet() throws Exception {
        String xml = "<?xml version=\"1.0\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">"
                + "<Styles><Style ss:ID=\"d\"><NumberFormat ss:Format=\"Short Date\"/></Style></Styles>"
                + "<Worksheet ss:Name=\"One\"><Table><Row><Cell><Data ss:Type=\"String\">x</Data></Cell></Row></Table></Worksheet>"
                + "<Worksheet ss:Name=\"Two\"><Table>"
                + "<Row><Cell ss:MergeAcross=\"1\"><Data ss:Type=\"String\">wide</Data></Cell><Cell><Data ss:Type=\"Boolean\">1</Data></Cell></Row>"
                + "<Row ss:Index=\"3\"><Cell ss:Index=\"2\" ss:StyleID=\"d\"><Data ss:Type=\"DateTime\">2023-12-31T00:00:00.000</Data></Cell>"
                + "<Cell><Data ss:Type=\"Number\">1.50</Data></Cell><Cell><Data ss:Type=\"Number\">oops</Data></Cell></Row>"
                + "</Table></Worksheet></Workbook>";

        // Trace: MergeAcross=1 makes "wide" cover columns 0 and 1, so the Boolean lands at column
        // 2. Row Index 3 skips row 2, which stays all null. Cell Index 2 puts the date at column
        // 1, followed by 1.50 read as 1.5 and oops kept as text. The widest row sets four columns,
        // and the name "two" finds the sheet named Two regardless of case.
        assertEquals("[[wide, null, true, null], [null, null, null, null], [null, 2023-12-31, 1.5, oops]]",
                Jobs.rows(Jobs.readXmlAsResultSet(input(xml), "two")).toString());
        // A fresh stream is needed because the previous read consumed the first one.
        ResultSet rs = Jobs.readXmlAsResultSet(input(xml), "One");
        assertTrue(rs.next());
        assertEquals("x", rs.getString(1));

        // An unknown name gives no result set, and the List read null
        ExcelDocument reader = new ExcelDocument();
        // This overload logs into the given document, so the missing-sheet message can be read
        // there.
        assertNull(Jobs.readXmlAsResultSet(reader, input(xml), "Three"));
        assertTrue(reader.easy_getError().startsWith("Sheet not found!\n\r"));
        // Jobs.rows passes the null result set on as null instead of throwing.
        assertNull(Jobs.rows(Jobs.readXmlAsResultSet(input(xml), "Three")));

        // A named format becomes its code; a Number that does not parse stays text and is logged,
        // and the load still succeeds
        ExcelDocument doc = new ExcelDocument();
        assertNull(Jobs.loadXml(doc, input(xml)));
        assertTrue(doc.easy_getError().contains("Invalid Number value: oops"));
        ExcelCell date = ((ExcelWorksheet) doc.easy_getSheetAt(1)).easy_getExcelTable().easy_getCellAt(2, 1);
        // The style's named format Short Date is turned into the code yyyy-mm-dd, and the cell is
        // typed as a date.
        assertEquals("date yyyy-mm-dd", date.getDataType() + " " + date.getFormat());
    }

    @Test
    void dateTimeWithAZoneLoadsAsADate() throws Exception {
        ExcelDocument doc = new ExcelDocument();
        assertNull(Jobs.loadXml(doc, input("<?xml version=\"1.0\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"Z\"><Table><Row>"
                + "<Cell><Data ss:Type=\"DateTime\">2024-02-29T00:00:00.000Z</Data></Cell></Row></Table></Worksheet></Workbook>")));
        assertEquals("", doc.easy_getError());
        ExcelCell cell = Jobs.table(doc, 0).easy_getCellAt(0, 0);
        // The Z suffix is accepted without an error, and only the date part is kept as the value.
        assertEquals("2024-02-29 date", cell.getValue() + " " + cell.getDataType());
    }
}
