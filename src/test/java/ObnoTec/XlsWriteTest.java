/*
 * Builds `ExcelDocument`s in memory, writes them with `Jobs.writeXls` or the List and ResultSet
 * writers, and reads each result back with Apache POI and with `Jobs.loadXls`. The `write` helper
 * requires an empty error text and a file whose length is a whole number of 512-byte sectors. The
 * cases cover typed values and formats, properties and protection, and how a cell's type is
 * chosen. They also cover the mini stream and long shared strings, temporary sheets, keeping the
 * VBA and cache storages, and a file large enough to need a DIFAT sector.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.biff.ProtectRecord;
import ObnoTec.biff.WindowProtectRecord;
import ObnoTec.io.biff.ErrorFormulaResult;
import ObnoTec.io.biff.NumberFormulaResult;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Random;
import org.apache.poi.hssf.record.PasswordRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.FormulaError;
import org.junit.jupiter.api.Test;

/**
 * XLS writing: the workbook stream, the compound file around it, the summary streams, the VBA
 * storage, and the ResultSet and List writers; each file read back by ObnoTec and Apache POI.
 */
class XlsWriteTest {

    /**
     * An empty string from `writeXls` means no message. Compound files are built from 512-byte
     * sectors, so any other length means a broken container.
     */
    private static byte[] write(ExcelDocument doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXls(doc, out));
        byte[] file = out.toByteArray();
        assertEquals(0, file.length % 512);
        return file;
    }

    private static ExcelDocument load(byte[] file) throws Exception {
        ExcelDocument doc = new ExcelDocument();
        assertNull(Jobs.loadXls(doc, new ByteArrayInputStream(file)));
        return doc;
    }

    /**
     * Returns the first global POI record of the given class, or null if the workbook has none.
     */
    private static Record record(HSSFWorkbook wb, Class<? extends Record> type) {
        return wb.getInternalWorkbook().getRecords().stream().filter(type::isInstance).findFirst().orElse(null);
    }

    @Test
    void writesSheetsValuesPropertiesAndProtection() throws Exception {
        // The two sheets get the default names Sheet1 and Sheet2, which the POI checks below rely
        // on.
        ExcelDocument doc = new ExcelDocument(2);
        Jobs.set(doc, 0, 0, 0, "Grüße 日本", "string");
        Jobs.set(doc, 0, 0, 1, "3.5", "numeric");
        Jobs.set(doc, 0, 1, 0, "2024-02-29", "date").setFormat("yyyy-mm-dd");
        Jobs.set(doc, 0, 1, 1, "true", "boolean");
        // The stored value and the cached result 7 equal B1*2 with B1 = 3.5, so POI and the loader
        // see the same number.
        ExcelCell formula = Jobs.set(doc, 0, 2, 0, "7", "numeric");
        formula.setFormula("B1*2");
        formula.setFormulaResult(new NumberFormulaResult(7));
        Jobs.set(doc, 1, 0, 0, "second", null);
        doc.easy_getSheetAt(1).setSheetSelected(true);
        doc.setCurrentSheet(1);
        doc.getSummaryInformation().setTitle("Titel ä");
        doc.getSummaryInformation().setAuthor("Ana Ωmega");
        doc.getDocumentSummaryInformation().setCompany("ObnoTec");
        // Turns on both structure and window protection with a password. POI must then find
        // PROTECT, WINDOWPROTECT and PASSWORD records.
        doc.setWorkbookProtection(true, true, "pw");
        byte[] file = write(doc);

        HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(file));
        HSSFSheet first = wb.getSheetAt(0);
        assertEquals("Sheet1", first.getSheetName());
        assertEquals("Grüße 日本", first.getRow(0).getCell(0).getStringCellValue());
        assertEquals(3.5, first.getRow(0).getCell(1).getNumericCellValue());
        assertEquals("2024-02-29", new SimpleDateFormat("yyyy-MM-dd").format(first.getRow(1).getCell(0).getDateCellValue()));
        assertEquals("yyyy-mm-dd", first.getRow(1).getCell(0).getCellStyle().getDataFormatString());
        assertTrue(first.getRow(1).getCell(1).getBooleanCellValue());
        assertEquals(7, first.getRow(2).getCell(0).getNumericCellValue());
        assertEquals("second", wb.getSheet("Sheet2").getRow(0).getCell(0).getStringCellValue());
        assertEquals(1, wb.getActiveSheetIndex());
        assertTrue(wb.getSheetAt(1).isSelected());
        assertFalse(first.isSelected());
        assertEquals("Titel ä", wb.getSummaryInformation().getTitle());
        assertEquals("Ana Ωmega", wb.getSummaryInformation().getAuthor());
        assertEquals("ObnoTec", wb.getDocumentSummaryInformation().getCompany());
        assertTrue(((org.apache.poi.hssf.record.ProtectRecord) record(wb, org.apache.poi.hssf.record.ProtectRecord.class)).getProtect());
        assertTrue(((org.apache.poi.hssf.record.WindowProtectRecord) record(wb, org.apache.poi.hssf.record.WindowProtectRecord.class)).getProtect());
        // POI returns the password hash as a signed short, so masking to 16 bits makes it
        // comparable with the unsigned constant.
        assertEquals(0xCF75, ((PasswordRecord) record(wb, PasswordRecord.class)).getPassword() & 0xFFFF);

        ExcelDocument back = load(file);
        assertEquals(2, back.SheetCount());
        assertEquals("Grüße 日本", Jobs.table(back, 0).easy_getCellAt(0, 0).getValue());
        assertEquals("3.5", Jobs.table(back, 0).easy_getCellAt(0, 1).getValue());
        assertEquals("2024-02-29", Jobs.table(back, 0).easy_getCellAt(1, 0).getValue());
        assertEquals("true", Jobs.table(back, 0).easy_getCellAt(1, 1).getValue());
        assertEquals("second", Jobs.table(back, 1).easy_getCellAt(0, 0).getValue());
        assertEquals(1, back.getCurrentSheet());
        assertTrue(back.easy_getSheetAt(1).IsSheetSelected());
        assertEquals("Titel ä", back.getSummaryInformation().getTitle());
        assertEquals("Ana Ωmega", back.getSummaryInformation().getAuthor());
        assertTrue(((ProtectRecord) back.workbook.biffList().findRecord(18)).isProtected());
        assertTrue(((WindowProtectRecord) back.workbook.biffList().findRecord(25)).isProtected());

        // the protection outlasts the reset after a write, so a second file has it too
        wb = new HSSFWorkbook(new ByteArrayInputStream(write(doc)));
        assertTrue(((org.apache.poi.hssf.record.ProtectRecord) record(wb, org.apache.poi.hssf.record.ProtectRecord.class)).getProtect());
        assertEquals("Grüße 日本", wb.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
    }

    @Test
    void cellsTakeTheirColumnsTypeOrTheirTextsAndKeepTheirFonts() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        // With no type given, "42" becomes the number 42. "00123" with "automatic" stays text so
        // its leading zeros survive.
        Jobs.set(doc, 0, 0, 0, "42", null);
        Jobs.set(doc, 0, 0, 1, "00123", "automatic");
        // "abc" cannot be a number. Writing still produces a file with the cell stored as text,
        // but it returns the message checked below.
        Jobs.set(doc, 0, 0, 2, "abc", "numeric");
        ExcelCell error = Jobs.set(doc, 0, 0, 3, "#N/A", "string");
        error.setFormula("NA()");
        error.setFormulaResult(new ErrorFormulaResult("#N/A"));
        // Cell (0, 4) has no type of its own, so it takes the column's "date" type. It is written
        // as serial 45000 with a yyyy-mm-dd format.
        Jobs.table(doc, 0).easy_getColumnAt(4).setDataType("date");
        Jobs.set(doc, 0, 0, 4, "45000", null);
        ExcelCell styled = Jobs.set(doc, 0, 1, 0, "big", "string");
        styled.setBold(true);
        styled.setFontSize(14);
        styled.setWrap(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A non-empty message does not stop the write; the bytes in `out` are still read back
        // below.
        assertTrue(Jobs.writeXls(doc, out).contains("\"abc\" is not of type numeric"));

        HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
        HSSFRow row = wb.getSheetAt(0).getRow(0);
        assertEquals(42, row.getCell(0).getNumericCellValue());
        assertEquals("00123", row.getCell(1).getStringCellValue());
        assertEquals("abc", row.getCell(2).getStringCellValue());
        assertEquals(FormulaError.NA.getCode(), row.getCell(3).getErrorCellValue());
        assertEquals(45000, row.getCell(4).getNumericCellValue());
        assertEquals("yyyy-mm-dd", row.getCell(4).getCellStyle().getDataFormatString());
        HSSFCellStyle style = wb.getSheetAt(0).getRow(1).getCell(0).getCellStyle();
        assertTrue(style.getFont(wb).getBold());
        assertEquals(14, style.getFont(wb).getFontHeightInPoints());
        assertTrue(style.getWrapText());
    }

    @Test
    void smallStreamsGoToTheMiniStreamAndLongStringsIntoContinueRecords() throws Exception {
        ExcelDocument small = new ExcelDocument(1);
        Jobs.set(small, 0, 0, 0, "tiny", "string");
        byte[] file = write(small);
        POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(file));
        // A "Workbook" stream under 4096 bytes is placed in the mini stream.
        assertTrue(((DocumentEntry) fs.getRoot().getEntry("Workbook")).getSize() < 4096);
        assertEquals("tiny", new HSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        assertEquals("tiny", Jobs.table(load(file), 0).easy_getCellAt(0, 0).getValue());

        ExcelDocument big = new ExcelDocument(1);
        // There are 1500 distinct short strings plus 9000 ASCII characters and 5000 Ω (10000 bytes
        // as UTF-16). This fills the shared string table well past one record, so it must be split
        // into continue records that both readers can rejoin.
        String[] texts = new String[1502];
        for (int i = 0; i < 1500; i++) {
            texts[i] = "Zeile " + i + (i % 3 == 0 ? " Ω" : " ü");
        }
        texts[1500] = "a".repeat(9000);
        texts[1501] = "Ω".repeat(5000);
        for (int i = 0; i < texts.length; i++) {
            Jobs.set(big, 0, i, 0, texts[i], "string");
        }
        file = write(big);
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0);
        ExcelTable back = Jobs.table(load(file), 0);
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], sheet.getRow(i).getCell(0).getStringCellValue());
            assertEquals(texts[i], back.easy_getCellAt(i, 0).getValue());
        }
    }

    @Test
    void listAndResultSetGoToATemporarySheet() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        List rows = new List();
        for (Object[] values : new Object[][]{{"a", 1}, {"b", 2}}) {
            List row = new List();
            row.addAll(Arrays.asList(values));
            rows.add(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Rows start at B3, so the first value lands at row index 2, column 1, and row 0 stays
        // empty. The sheet count staying at 1 shows that the "Data" sheet lives only for this
        // write.
        assertEquals("", Jobs.writeXlsFromList(doc, out, rows, "B3", null, "Data"));
        assertEquals(1, doc.SheetCount());
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("Data");
        assertEquals("a", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals(2, sheet.getRow(3).getCell(2).getNumericCellValue());
        assertNull(sheet.getRow(0));

        // H2 stores unquoted column names in upper case, which is why the header row below reads
        // "NAME".
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:xlswrite");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE t(name VARCHAR(20), amount INT)");
            statement.execute("INSERT INTO t VALUES ('x', 5)");
            out.reset();
            assertEquals("", Jobs.writeXlsFromResultSet(doc, out, statement.executeQuery("SELECT * FROM t"), null, "Query"));
        }
        assertEquals(1, doc.SheetCount());
        sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("Query");
        assertEquals("NAME", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("x", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals(5, sheet.getRow(1).getCell(1).getNumericCellValue());
    }

    /**
     * Follows every path element but the last as a directory, then reads the last one as a
     * document.
     */
    private static byte[] stream(POIFSFileSystem fs, String... path) throws Exception {
        DirectoryNode dir = fs.getRoot();
        for (int i = 0; i < path.length - 1; i++) {
            dir = (DirectoryNode) dir.getEntry(path[i]);
        }
        try (InputStream in = dir.createDocumentInputStream(path[path.length - 1])) {
            return in.readAllBytes();
        }
    }

    @Test
    void vbaAndCacheStoragesAreWrittenBackAndRemovingMacrosKeepsTheCache() throws Exception {
        HSSFWorkbook source = new HSSFWorkbook();
        source.createSheet("S").createRow(0).createCell(0).setCellValue("v");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.write(out);
        POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(out.toByteArray()));
        DirectoryEntry vba = fs.getRoot().createDirectory("_VBA_PROJECT_CUR");
        byte[] module = new byte[5000];
        // A fixed seed gives the same 5000 bytes on each run, large enough to sit outside the mini
        // stream.
        new Random(7).nextBytes(module);
        vba.createDocument("PROJECT", new ByteArrayInputStream("ID=\"{1}\"".getBytes()));
        DirectoryEntry inner = vba.createDirectory("VBA");
        inner.createDocument("dir", new ByteArrayInputStream(new byte[]{1, 2, 3}));
        inner.createDocument("Module1", new ByteArrayInputStream(module));
        // A second top-level storage beside the VBA one, which must survive both writes unchanged.
        fs.getRoot().createDirectory("_SX_DB_CUR").createDocument("0001", new ByteArrayInputStream(new byte[]{9, 8, 7}));
        out.reset();
        fs.writeFilesystem(out);

        ExcelDocument doc = load(out.toByteArray());
        assertNotNull(doc.VB);
        byte[] file = write(doc);
        fs = new POIFSFileSystem(new ByteArrayInputStream(file));
        assertArrayEquals(module, stream(fs, "_VBA_PROJECT_CUR", "VBA", "Module1"));
        assertArrayEquals(new byte[]{1, 2, 3}, stream(fs, "_VBA_PROJECT_CUR", "VBA", "dir"));
        assertArrayEquals("ID=\"{1}\"".getBytes(), stream(fs, "_VBA_PROJECT_CUR", "PROJECT"));
        assertArrayEquals(new byte[]{9, 8, 7}, stream(fs, "_SX_DB_CUR", "0001"));
        // The record with id 211 is present while the document carries a VBA tree.
        assertNotNull(load(file).workbook.biffList().findRecord(211));
        assertEquals("v", new HSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0).getRow(0).getCell(0).getStringCellValue());

        // Removing macros must drop the VBA storage and the record with id 211 but keep the
        // _SX_DB_CUR storage.
        doc.easy_removeVBMacros();
        file = write(doc);
        fs = new POIFSFileSystem(new ByteArrayInputStream(file));
        assertFalse(fs.getRoot().hasEntry("_VBA_PROJECT_CUR"));
        assertArrayEquals(new byte[]{9, 8, 7}, stream(fs, "_SX_DB_CUR", "0001"));
        assertNull(load(file).workbook.biffList().findRecord(211));
    }

    @Test
    void moreThan109FatSectorsGoThroughTheDifat() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        // 7.5 MB needs 14649 sectors of 512 bytes, and so about 115 FAT sectors of 128 entries
        // each. The header lists only 109 FAT sectors, so the writer must add exactly one DIFAT
        // sector, read at header offset 72.
        byte[] data = new byte[7_500_000];
        new Random(3).nextBytes(data);
        // Setting the VBA tree directly makes `writeXls` write it as a storage with one large
        // stream.
        doc.VB = new TreeNode("_VBA_PROJECT_CUR", null);
        doc.VB.addChild(new TreeNode("big", data));
        byte[] file = write(doc);
        assertEquals(1, ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(72));
        assertArrayEquals(data, stream(new POIFSFileSystem(new ByteArrayInputStream(file)), "_VBA_PROJECT_CUR", "big"));
    }
}
