/*
 * Checks the delimited-text path end to end. Jobs.loadTxt fills an ExcelDocument from a reader.
 * Jobs.readTxtAsResultSet parses text into a ResultSet, which Jobs.rows turns into a List.
 * Jobs.writeTxt writes a sheet out as text. All input is built in memory through reader, and one
 * test loads its own written output again to check that the text survives the round trip.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.Util.List;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

/**
 * TXT and CSV files: load, read as List or ResultSet, write.
 */
class TextFileTest {

    /**
     * Encodes and decodes as UTF-8 on both sides, so characters such as the byte-order mark reach
     * the loader unchanged.
     */
    private static InputStreamReader reader(String text) {
        return new InputStreamReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    @Test
    void csvLoadsQuotedFieldsIntoOneWorksheet() throws Exception {
        ExcelDocument doc = new ExcelDocument(2);
        // Starts with a byte-order mark, quotes a field that holds the column delimiter, doubles
        // quotes inside a quoted field and puts a row delimiter inside quotes, so one field spans
        // two lines.
        String csv = "\uFEFFname,note\r\n\"Smith, J\",\"said \"\"hi\"\"\r\nbye\"\r\nx,\r\n";
        assertTrue(Jobs.loadTxt(doc, reader(csv), "\r\n", ","));

        // The whole text lands in one sheet, named Sheet1 and made current.
        assertEquals(1, doc.SheetCount());
        assertEquals("Sheet1", doc.easy_getSheetAt(0).getSheetName());
        assertEquals(0, doc.getCurrentSheet());
        ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();
        // In the expected text each cell ends with | and each row with /. The mark is absent from
        // the first cell, doubled quotes collapse to one, and the trailing comma of x, yields an
        // empty second cell.
        assertEquals("name|note|/Smith, J|said \"hi\"\r\nbye|/x||/", Jobs.cells(table));
    }

    @Test
    void txtReadsAsListAndAsResultSet() throws Exception {
        String txt = "a;b|c;;\"d|e\"|";
        // Rows split on | and fields on ;. The quoted d|e stays one field, the trailing | opens no
        // third row, and the first row is padded up to the widest row's three columns.
        List rows = Jobs.rows(Jobs.readTxtAsResultSet(reader(txt), "|", ";"));
        assertEquals("[[a, b, null], [c, , d|e]]", rows.toString());

        ResultSet rs = Jobs.readTxtAsResultSet(reader(txt), "|", ";");
        assertEquals(3, rs.getMetaData().getColumnCount());
        assertTrue(rs.next());
        assertEquals("b", rs.getString(2));
        // A padded cell reads as null, while the empty field between ;; reads as an empty string.
        assertNull(rs.getString(3));
        assertTrue(rs.next());
        assertEquals("d|e", rs.getString(3));
        assertTrue(!rs.next());
    }

    @Test
    void badInputTakesTheErrorPaths() throws Exception {
        // An empty separator fails the read, and the List read gives null
        assertNull(Jobs.rows(Jobs.readTxtAsResultSet(reader("a"), "\n", "")));
        // An unclosed quote keeps the rest of the text as the field and is logged
        ObnoTec.loader.TextFileReader tfr = new ObnoTec.loader.TextFileReader();
        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        // The read still reports success; the unclosed quote only adds to the error log.
        assertTrue(tfr.read(reader("x,\"open\nend"), rs, "\n", ","));
        // Row and column positions are 1-based, so this is the first row and getString(2) its
        // second field.
        rs.absolute(1);
        assertEquals("open\nend", rs.getString(2));
        assertTrue(tfr.getErrorLog().contains("not closed"));
    }

    @Test
    void writtenSheetReadsBackEqual() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();
        table.easy_getCell(0, 0).setValue("a,b");
        table.easy_getCell(0, 2).setValue("say \"x\"");
        table.easy_getCell(1, 1).setValue("two\r\nlines");
        table.easy_getCell(2, 0).setValue("3.5");

        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        // The sheet name is matched regardless of case, and an empty string is returned on
        // success.
        assertEquals("", Jobs.writeTxt(doc, new OutputStreamWriter(csv, StandardCharsets.UTF_8), "SHEET1", "\r\n", ","));
        // Fields holding the column delimiter, a quote or a line break are quoted with inner
        // quotes doubled; 3.5 stays bare, and every row is padded to three fields.
        assertEquals("\"a,b\",,\"say \"\"x\"\"\"\r\n,\"two\r\nlines\",\r\n3.5,,\r\n", csv.toString(StandardCharsets.UTF_8));
        ExcelDocument back = new ExcelDocument();
        Jobs.loadTxt(back, reader(csv.toString(StandardCharsets.UTF_8)), "\r\n", ",");
        assertEquals(Jobs.cells(table), Jobs.cells(((ExcelWorksheet) back.easy_getSheetAt(0)).easy_getExcelTable()));

        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        Jobs.writeTxt(doc, new OutputStreamWriter(txt, StandardCharsets.UTF_8), "Sheet1", "|", "\t");
        List rows = Jobs.rows(Jobs.readTxtAsResultSet(reader(txt.toString(StandardCharsets.UTF_8)), "|", "\t"));
        // With | and tab as delimiters nothing needs quoting, so a,b and the line break are
        // written bare. Empty cells read back as empty strings, not null, because every written
        // row holds all three fields.
        assertEquals("[[a,b, , say \"x\"], [, two\r\nlines, ], [3.5, , ]]", rows.toString());

        // Equal delimiters are refused before anything is written
        ByteArrayOutputStream none = new ByteArrayOutputStream();
        Exception ex = assertThrows(Exception.class,
                () -> Jobs.writeTxt(doc, new OutputStreamWriter(none), "Sheet1", ";", ";"));
        assertEquals("The row delimiter can not be equal to the column delimiter!", ex.getMessage());
        // The delimiter check runs before any output, so the stream stays empty.
        assertEquals(0, none.size());
    }
}
