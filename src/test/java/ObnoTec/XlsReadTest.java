/*
 * Builds XLS files with Apache POI, sometimes edits their compound file or raw BIFF records, and
 * checks what ObnoTec reads back through `Jobs` and `ExcelDocument`. The load tests call
 * `Jobs.loadXls`, which returns null on success and an error text otherwise. They then check
 * sheets, typed cell values, formula results, summary properties, the VBA storage and the global
 * record list. The other tests cover detecting XLS input, listing sheet names, and reading one
 * sheet as rows, a ResultSet or XML without loading it. They also cover shared strings split over
 * continue records and refusing an encrypted file.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.biff.BiffList;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BoundSheetRecord;
import ObnoTec.biff.CalcModeRecord;
import ObnoTec.io.biff.ErrorFormulaResult;
import ObnoTec.io.biff.NumberFormulaResult;
import ObnoTec.io.biff.StringFormulaResult;
import ObnoTec.loader.RangeParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import org.apache.poi.hssf.record.DateWindow1904Record;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellStyle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading XLS files that Apache POI makes: telling them, loading them, and reading a sheet without
 * loading it.
 */
class XlsReadTest {

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so the file test at
     * the end starts empty.
     */
    @TempDir
    Path dir;

    /**
     * Writes the workbook to memory and closes it, so the workbook must not be used after this
     * call.
     */
    private static byte[] bytes(HSSFWorkbook wb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        wb.close();
        return out.toByteArray();
    }

    /**
     * Returns the raw BIFF record stream that a compound file keeps under the name "Workbook".
     */
    private static byte[] workbookStream(POIFSFileSystem fs) throws IOException {
        try (InputStream in = fs.createDocumentInputStream("Workbook")) {
            return in.readAllBytes();
        }
    }

    /**
     * BIFF records store their type, length and fields little-endian, so every offset read below
     * relies on this byte order.
     */
    private static ByteBuffer records(byte[] stream) {
        return ByteBuffer.wrap(stream).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Makes the NUMBER record of the value an RK record, followed by an empty record so that no
     * offset moves.
     */
    private static byte[] numberToRk(byte[] stream, double value, int rk) {
        ByteBuffer b = records(stream);
        // Each record is a 4-byte header (type, then data length) followed by its data, so the
        // next record starts 4 + length bytes on.
        for (int at = 0; at + 4 <= stream.length; at += 4 + b.getShort(at + 2)) {
            // A NUMBER record's data holds row, column and format index (2 bytes each) before the
            // double, so the value sits at header 4 + 6 = offset 10.
            if (b.getShort(at) == 0x203 && b.getDouble(at + 10) == value) {
                // The 14-byte NUMBER data shrinks to 10 bytes of RK data, with the RK value at the
                // same offset 10. Zeroing the next 4 bytes writes a record header of type 0 and
                // length 0. The old 4 + 14 = 18 bytes become 4 + 10 + 4 = 18, so every later
                // record keeps its offset.
                b.putShort(at, (short) 0x27E).putShort(at + 2, (short) 10).putInt(at + 10, rk).putInt(at + 14, 0);
                return stream;
            }
        }
        throw new AssertionError("no NUMBER record of " + value);
    }

    /**
     * Throws if no child has the name, so a missing VBA stream fails the test at once.
     */
    private static TreeNode child(TreeNode node, String name) {
        return node.getChildren().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    private static ExcelTable table(ExcelDocument doc, int sheet) {
        return ((ExcelWorksheet) doc.easy_getSheetAt(sheet)).easy_getExcelTable();
    }

    @Test
    void loadsSheetsCellsPropertiesAndVbaStorage() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        CellStyle dateStyle = wb.createCellStyle();
        dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
        HSSFRow row = wb.createSheet("Daten").createRow(0);
        // The Cyrillic letter cannot be stored in 8-bit form, so this string checks reading 16-bit
        // text.
        row.createCell(0).setCellValue("Grüße ж");
        row.createCell(1).setCellValue(3.25);
        row.createCell(2).setCellValue(1234.5);
        row.createCell(3).setCellValue(LocalDate.of(2024, 2, 29));
        row.getCell(3).setCellStyle(dateStyle);
        // 1234.5 * 2 gives the cached result 2469 that is expected for column 4.
        row.createCell(4).setCellFormula("C1*2");
        row.createCell(5).setCellValue(true);
        // A cell with only a style and no value is expected back as an empty value with a null
        // type.
        row.createCell(6).setCellStyle(dateStyle);
        row.createCell(7).setCellFormula("A1&\"!\"");
        row.createCell(8).setCellFormula("1/0");
        // a STRING record shorter than a cell record
        row.createCell(9).setCellFormula("LEFT(A1,2)");
        wb.createSheet("Second").createRow(0).createCell(0).setCellValue("active");
        wb.createSheet("Hidden");
        wb.setSheetHidden(2, true);
        wb.setActiveSheet(1);
        wb.setSelectedTab(1);
        // Evaluating now stores results in the formula records. The loader reads these cached
        // values, including the error from 1/0 and the string results.
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        wb.createInformationProperties();
        wb.getSummaryInformation().setTitle("Tïtle");
        wb.getSummaryInformation().setAuthor("Author");
        wb.getDocumentSummaryInformation().setCompany("Firma");
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(bytes(wb)))) {
            // RK bit 1 marks an integer and bit 0 divides by 100. So 325 << 2 | 3 is the integer
            // 325 divided by 100, giving 3.25, the same value the replaced NUMBER record held.
            fs.createOrUpdateDocument(new ByteArrayInputStream(numberToRk(workbookStream(fs), 3.25, 325 << 2 | 3)), "Workbook");
            DirectoryEntry vba = fs.getRoot().createDirectory("_VBA_PROJECT_CUR");
            vba.createDocument("PROJECT", new ByteArrayInputStream(new byte[]{1, 2, 3}));
            // At 5000 bytes this stream passes the 4096-byte mini stream cutoff and sits in
            // regular sectors, while the 3-byte PROJECT stream stays in the mini stream.
            vba.createDirectory("VBA").createDocument("dir", new ByteArrayInputStream(new byte[5000]));
            fs.writeFilesystem(xls);
        }

        ExcelDocument doc = new ExcelDocument();
        // A null return means loading succeeded.
        assertNull(Jobs.loadXls(doc, new ByteArrayInputStream(xls.toByteArray())));
        assertEquals(3, doc.SheetCount());
        assertEquals("Second", doc.easy_getSheetAt(1).getSheetName());
        assertFalse(doc.easy_getSheetAt(0).IsSheetSelected());
        assertTrue(doc.easy_getSheetAt(1).IsSheetSelected());
        assertEquals(1, doc.getCurrentSheet());
        // Visibility 1 is the hidden state set on the third sheet above.
        assertEquals(1, ((BoundSheetRecord) doc.easy_getSheetAt(2).getBOUNDSHEET()).getVisibility());
        // A formula error such as 1/0 is expected as the text "#DIV/0!" with the data type
        // "string". Its typed result is checked separately below.
        String[][] expected = {{"Grüße ж", "string"}, {"3.25", "numeric"}, {"1234.5", "numeric"}, {"2024-02-29", "date"},
            {"2469", "numeric"}, {"true", "boolean"}, {"", null}, {"Grüße ж!", "string"}, {"#DIV/0!", "string"}, {"Gr", "string"}};
        ExcelTable table = table(doc, 0);
        for (int c = 0; c < expected.length; c++) {
            assertEquals(expected[c][0], table.easy_getCellAt(0, c).getValue(), "column " + c);
            assertEquals(expected[c][1], table.easy_getCellAt(0, c).getDataType(), "column " + c);
        }
        assertEquals("yyyy-mm-dd", table.easy_getCellAt(0, 3).getFormat());
        assertEquals(2469, ((NumberFormulaResult) table.easy_getCellAt(0, 4).getFormulaResult()).getNumericValue());
        assertEquals("Grüße ж!", ((StringFormulaResult) table.easy_getCellAt(0, 7).getFormulaResult()).toString());
        assertTrue(table.easy_getCellAt(0, 8).getFormulaResult() instanceof ErrorFormulaResult);
        assertEquals("Tïtle", doc.getSummaryInformation().getTitle());
        assertEquals("Author", doc.getSummaryInformation().getAuthor());
        assertEquals("Firma", doc.getDocumentSummaryInformation().getCompany());
        assertArrayEquals(new byte[]{1, 2, 3}, child(doc.VB, "PROJECT").getData());
        assertEquals(5000, child(child(doc.VB, "VBA"), "dir").getData().length);

        // The loaded global records serve the sheet operations: the sheets' own BOUNDSHEETs and
        // a typed TABID.
        assertSame(doc.easy_getSheetAt(0).getBOUNDSHEET(), doc.workbook.biffList().findRecord(133));
        doc.easy_addWorksheet("Fourth");
        // Three loaded sheets plus "Fourth" must bring the count in the record with id 317 to 4.
        assertEquals(4, ((CalcModeRecord) doc.workbook.biffList().findRecord(317)).getCount());

        // A file without a VBA storage, loaded next, leaves none behind
        HSSFWorkbook plain = new HSSFWorkbook();
        plain.createSheet("Plain");
        // The same document is reused, so this checks that loading replaces the earlier VBA tree
        // rather than keeping it.
        assertNull(Jobs.loadXls(doc, new ByteArrayInputStream(bytes(plain))));
        assertNull(doc.VB);
    }

    @Test
    void loadsFromTheMiniStreamAndPastTheDifat() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        ((DateWindow1904Record) wb.getInternalWorkbook().findFirstRecordBySid(DateWindow1904Record.sid)).setWindowing((short) 1);
        HSSFCell cell = wb.createSheet("Dates").createRow(2).createCell(1);
        cell.setCellValue(43889);
        CellStyle style = wb.createCellStyle();
        // Built-in format 14 is a date format, so the loader is expected to render the cell as a
        // date.
        style.setDataFormat((short) 14);
        cell.setCellStyle(style);
        byte[] small = bytes(wb);
        ByteArrayOutputStream large = new ByteArrayOutputStream();
        try (POIFSFileSystem fs = new POIFSFileSystem(); POIFSFileSystem source = new POIFSFileSystem(new ByteArrayInputStream(small))) {
            byte[] stream = workbookStream(source);
            // Streams under 4096 bytes live in the mini stream, so the small file covers that read
            // path.
            assertTrue(stream.length < 4096, "a workbook stream in the mini stream");
            // The 7.5 MB document needs more than 109 × 128 sectors × 512 bytes, about 7.14 MB.
            // That is more sectors than the header's 109 FAT entries can map, so extra DIFAT
            // sectors are needed.
            fs.createDocument(new ByteArrayInputStream(new byte[7_500_000]), "Padding");
            // padded, as older writers do, into sectors that only the DIFAT reaches
            fs.createDocument(new ByteArrayInputStream(Arrays.copyOf(stream, 8192)), "Workbook");
            fs.writeFilesystem(large);
        }
        // Offset 72 of the compound file header holds the count of DIFAT sectors.
        assertTrue(records(large.toByteArray()).getInt(72) > 0, "DIFAT sectors");
        // A root entry under another name: the workbook stream outside the mini stream still loads
        byte[] renamed = large.toByteArray();
        // ISO-8859-1 maps each byte to one char, so the index of the UTF-16LE name is also its
        // byte offset. Changing the first letter renames the root entry in place.
        renamed[new String(renamed, StandardCharsets.ISO_8859_1).indexOf("R\0o\0o\0t\0 \0E\0n\0t\0r\0y\0")] = 'S';

        for (byte[] file : new byte[][]{small, large.toByteArray(), renamed}) {
            ExcelDocument doc = new ExcelDocument();
            assertNull(Jobs.loadXls(doc, new ByteArrayInputStream(file)));
            // serial 43889 of the 1904 date system
            assertEquals("2024-02-29", table(doc, 0).easy_getCellAt(2, 1).getValue());
        }
    }

    @Test
    void tellsXlsFilesAndReadsTheActiveSheetWithoutLoading() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("First");
        HSSFSheet sheet = wb.createSheet("Data");
        String[][] values = {{"name", "value"}, {"alpha", "2"}, {"beta", "3.5"}};
        for (int r = 0; r < values.length; r++) {
            HSSFRow row = sheet.createRow(r);
            row.createCell(0).setCellValue(values[r][0]);
            if (r == 0) {
                row.createCell(1).setCellValue(values[r][1]);
            } else {
                row.createCell(1).setCellValue(Double.parseDouble(values[r][1]));
            }
        }
        wb.setActiveSheet(1);
        byte[] xls = bytes(wb);
        ByteArrayOutputStream noWorkbook = new ByteArrayOutputStream();
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.writeFilesystem(noWorkbook);
        }

        // A CSV text and a compound file with no Workbook stream must both be rejected.
        assertTrue(Jobs.isExcel(new ByteArrayInputStream(xls)));
        assertFalse(Jobs.isExcel(new ByteArrayInputStream("a;b\r\n1;2\r\n".getBytes())));
        assertFalse(Jobs.isExcel(new ByteArrayInputStream(noWorkbook.toByteArray())));
        ExcelDocument doc = new ExcelDocument();
        assertArrayEquals(new String[]{"First", "Data"}, Jobs.xlsSheetNames(doc, new ByteArrayInputStream(xls)));

        List ranges = RangeParser.parse("A2:B3");
        // A null sheet name selects the active sheet, "Data". A2:B3 skips the header row, and the
        // numeric 2.0 comes back as "2".
        assertEquals("[[alpha, 2], [beta, 3.5]]", Jobs.readXlsRows(doc, new ByteArrayInputStream(xls), null, ranges, false).toString());
        java.sql.ResultSet rs = Jobs.queryXls(doc, new ByteArrayInputStream(xls), null, ranges, false);
        // Rows are 1-based, so row 2 is "beta" and its second column is 3.5.
        assertTrue(rs.absolute(2));
        assertEquals("3.5", rs.getString(2));
        assertNull(Jobs.queryXls(doc, new ByteArrayInputStream(xls), "Missing", ranges, false));
        assertNull(Jobs.readXlsRows(doc, new ByteArrayInputStream(xls), "Missing", ranges, false));
        // The failed sheet lookup leaves this message as the document's error text.
        assertEquals("Sheet not found!\n\r", doc.easy_getError());
        assertNull(Jobs.queryXls(doc, new ByteArrayInputStream(noWorkbook.toByteArray()), null, ranges, false));
        ByteArrayOutputStream range = new ByteArrayOutputStream();
        assertTrue(Jobs.xlsSheetXml(doc, new ByteArrayInputStream(xls), range, null, ranges));
        assertTrue(range.toString("UTF-8").contains("beta") && !range.toString("UTF-8").contains("name"));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        assertTrue(Jobs.xlsSheetXml(doc, new ByteArrayInputStream(xls), whole, null, null));
        assertTrue(whole.toString("UTF-8").contains("name") && whole.toString("UTF-8").contains("beta"));

        // the file form closes both files, also when the call is refused
        Path book = dir.resolve("book.xls");
        Path target = dir.resolve("sheet.xml");
        Files.write(book, xls);
        // The test only requires that the call throws; the check that follows makes sure neither
        // the source nor the target file stays open afterwards.
        assertThrows(Exception.class, () -> new ExcelDocument().easy_ReadXLSSheet_AsXML(target.toString(), book.toString(), "Data", "A1:B2"));
        assertFalse(Jobs.isOpen(book.toFile()) || Jobs.isOpen(target.toFile()));
    }

    @Test
    void readsASheetByNameOrTabIndex() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        for (String name : new String[]{"2", "tab1", "tab2"}) {
            wb.createSheet(name).createRow(0).createCell(0).setCellValue("in " + name);
        }
        byte[] xls = bytes(wb);
        ExcelDocument doc = new ExcelDocument();
        // "1" names no sheet, so it is taken as the tab index and picks "tab1". Column B of the
        // range has no cell and comes back as null.
        assertEquals("[[in tab1, null]]", Jobs.readXlsRows(doc, new ByteArrayInputStream(xls), "1", RangeParser.parse("A1:B2"), false).toString());
        // A sheet named "2" wins over tab index 2, which would be "tab2".
        assertEquals("[[in 2, null]]", Jobs.readXlsRows(doc, new ByteArrayInputStream(xls), "2", RangeParser.parse("A1:B2"), false).toString());
        // No sheet is named "3", and tab index 3 is past the last of three sheets, so the query
        // returns null.
        assertNull(Jobs.queryXls(doc, new ByteArrayInputStream(xls), "3", RangeParser.parse("A1:B2"), false));
    }

    @Test
    void readsSharedStringsAcrossContinueRecords() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFRow row = wb.createSheet("Strings").createRow(0);
        // The texts need 9000 and 10000 bytes, more than the 8224 data bytes a BIFF8 record may
        // hold, so the shared string table continues in further records. The rich text adds
        // formatting runs that must be skipped.
        String[] texts = {"x".repeat(9000), "ж".repeat(5000) + "end", "rich text", "after"};
        for (int i = 0; i < texts.length; i++) {
            HSSFRichTextString text = new HSSFRichTextString(texts[i]);
            if (i == 2) {
                text.applyFont(0, 4, wb.createFont());
            }
            row.createCell(i).setCellValue(text);
        }
        ExcelDocument doc = new ExcelDocument();
        assertNull(Jobs.loadXls(doc, new ByteArrayInputStream(bytes(wb))));
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], table(doc, 0).easy_getCellAt(0, i).getValue());
        }
        BiffList globals = doc.workbook.biffList();
        // The record right after the shared string table (id 252) must be a continue record (id
        // 60), showing the list keeps the split.
        assertEquals(60, ((BiffRecord) globals.elementAt(globals.indexOfRecord(252) + 1)).getRecordType());
    }

    @Test
    void encryptedWorkbookIsNotLoaded() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("Secret").createRow(0).createCell(0).setCellValue("hidden");
        // POI reads this password per thread when writing. The finally block clears it so later
        // writes in the same thread are not encrypted.
        Biff8EncryptionKey.setCurrentUserPassword("pw");
        byte[] xls;
        try {
            xls = bytes(wb);
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
        // Loading an encrypted file returns an error text rather than null.
        assertTrue(Jobs.loadXls(new ExcelDocument(), new ByteArrayInputStream(xls)).contains("could not decrypt"));
    }
}
