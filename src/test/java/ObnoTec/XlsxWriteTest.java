/*
 * Builds ExcelDocument contents, writes them to an in-memory stream with Jobs.writeXlsx or
 * Jobs.writeXlsxFrom, and checks the bytes in two ways. First it reopens them as an XSSFWorkbook
 * and reads cells, styles, sheet state and properties. Then it loads them back through
 * Jobs.loadXlsx and compares them with the source. An empty string from a write means nothing was
 * logged, and null from a load means it succeeded. Each write gets base(), a path inside the JUnit
 * temporary directory, and several tests require that directory to be empty afterwards, so the
 * writer must remove any working files it puts there.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.Util.List;
import ObnoTec.biff.BoundSheetRecord;
import ObnoTec.biff.PasswordRecord;
import ObnoTec.io.biff.NumberFormulaResult;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.GregorianCalendar;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes XLSX files through the sequence behind the licence check (Jobs, "XLSX writing") and
 * opens them with Apache POI and with ObnoTec's own loader.
 */
class XlsxWriteTest {

    /**
     * JUnit creates a new directory for each test, so an empty listing after a write reflects only
     * that test's own writes.
     */
    @TempDir
    File dir;

    /**
     * The test itself never creates a file at this path; it is only handed to Jobs as the base for
     * any working files.
     */
    private String base() {
        return new File(dir, "out").getPath();
    }

    /**
     * Parses the whole written buffer, so a malformed package throws here and fails the test
     * before any cell assertion; callers close the workbook with try-with-resources.
     */
    private static XSSFWorkbook poi(ByteArrayOutputStream out) throws Exception {
        return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    void writesSheetsValuesAndTitleThatPoiAndTheLoaderRead() throws Exception {
        // The loaded copy below has an ExcelChartSheet at index 2, while only sheets 0 and 1
        // receive cells, so the written file carries a third sheet beyond the two worksheets.
        ExcelDocument doc = new ExcelDocument(2, 1);
        doc.easy_getSheetAt(0).setSheetName("Übersicht");
        // The value holds the XML specials <, &, > and ", plus non-ASCII letters and the euro
        // sign, so escaping and character encoding must both survive the write.
        Jobs.set(doc, 0, 0, 0, "Straße <€> & \"1\"", "string");
        Jobs.set(doc, 0, 0, 1, "3.25", "numeric");
        // Jobs.set returns the cell, so the custom format is attached to the same cell that was
        // just filled.
        Jobs.set(doc, 0, 0, 2, "2024-03-01", "date").setFormat("dd.mm.yyyy");
        Jobs.set(doc, 0, 0, 3, "true", "boolean");
        // A formula cell needs both the formula text and a cached result; POI reads 6.5 back as
        // the numeric value without recalculating B1*2 = 3.25*2.
        ExcelCell formula = Jobs.set(doc, 0, 1, 1, "6.5", "numeric");
        formula.setFormula("B1*2");
        formula.setFormulaResult(new NumberFormulaResult(6.5));
        Jobs.set(doc, 1, 2, 0, "Zweite Seite", "string");
        // Selecting sheet 1 and making it current are separate settings, and POI reports them
        // separately as isSelected and getActiveSheetIndex.
        doc.easy_getSheetAt(1).setSheetSelected(true);
        doc.setCurrentSheet(1);
        doc.getSummaryInformation().setTitle("Bericht");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXlsx(doc, out, base()));
        try (XSSFWorkbook wb = poi(out)) {
            assertEquals("Übersicht", wb.getSheetName(0));
            XSSFRow row = wb.getSheetAt(0).getRow(0);
            assertEquals("Straße <€> & \"1\"", row.getCell(0).getStringCellValue());
            assertEquals(3.25, row.getCell(1).getNumericCellValue());
            // GregorianCalendar months count from zero, so 2 is March and matches the written
            // 2024-03-01.
            assertEquals(new GregorianCalendar(2024, 2, 1).getTime(), row.getCell(2).getDateCellValue());
            assertEquals("dd.mm.yyyy", row.getCell(2).getCellStyle().getDataFormatString());
            assertTrue(row.getCell(3).getBooleanCellValue());
            assertEquals("B1*2", wb.getSheetAt(0).getRow(1).getCell(1).getCellFormula());
            assertEquals(6.5, wb.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue());
            assertEquals("Zweite Seite", wb.getSheetAt(1).getRow(2).getCell(0).getStringCellValue());
            assertEquals(1, wb.getActiveSheetIndex());
            assertTrue(wb.getSheetAt(1).isSelected());
            assertEquals("Bericht", wb.getProperties().getCoreProperties().getTitle());
        }

        // The loader fills an empty document, so every sheet, protection flag and title in it
        // comes from the file.
        ExcelDocument back = new ExcelDocument();
        assertNull(Jobs.loadXlsx(back, new ByteArrayInputStream(out.toByteArray()), base()));
        assertEquals(1, back.getCurrentSheet());
        assertEquals("Bericht", back.getSummaryInformation().getTitle());
        assertInstanceOf(ExcelChartSheet.class, back.easy_getSheetAt(2));
        // Bounds come from the source document, and each position compares value, type, format and
        // formula together; a cell present on one side and null on the other fails.
        for (int s = 0; s < 2; s++) {
            for (int r = 0; r < Jobs.table(doc, s).RowCount(); r++) {
                for (int c = 0; c < Jobs.table(doc, s).ColumnCount(); c++) {
                    ExcelCell a = Jobs.table(doc, s).easy_getCellAt(r, c);
                    ExcelCell b = Jobs.table(back, s).easy_getCellAt(r, c);
                    assertEquals(a == null ? null : Arrays.asList(a.getValue(), a.getDataType(), a.getFormat(), a.getFormula()),
                            b == null ? null : Arrays.asList(b.getValue(), b.getDataType(), b.getFormat(), b.getFormula()));
                }
            }
        }
        // The writes and the load both received base(), so any working file they left would show
        // up in this listing.
        assertArrayEquals(new String[0], dir.list());
    }

    @Test
    void writesEachTypeByItsRules() throws Exception {
        // Two worksheets; the second exists only so that it can be hidden.
        ExcelDocument doc = new ExcelDocument(2);
        // With no data type, the numeric-looking text 12 is written as a number, as the assertion
        // on cell 0 shows.
        Jobs.set(doc, 0, 0, 0, "12", null);
        // The type says numeric, but the text does not parse, so POI reads the cell back as a
        // string.
        Jobs.set(doc, 0, 0, 1, "twelve", "numeric");
        // No format is set here; the writer supplies yyyy-mm-dd hh:mm:ss because the value has a
        // time part.
        Jobs.set(doc, 0, 0, 2, "2024-03-01 06:00:00", "date");
        // An empty value becomes a BLANK cell, yet its style still carries the bold font.
        Jobs.set(doc, 0, 0, 3, "", "string").setBold(true);
        ((BoundSheetRecord) doc.easy_getSheetAt(1).getBOUNDSHEET()).setVisibility(1);
        // Per the comment below, this switches the DATEMODE record to the 1904 system; the date
        // still reads back as 2024-03-01 06:00, so the writer converts date serials against that
        // epoch.
        doc.workbook.biffList().findRecord(34).setData(new short[]{1, 0});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXlsx(doc, out, base()));
        try (XSSFWorkbook wb = poi(out)) {
            XSSFRow row = wb.getSheetAt(0).getRow(0);
            assertEquals(12, row.getCell(0).getNumericCellValue());
            assertEquals("twelve", row.getCell(1).getStringCellValue());
            // the 1904 date system of the DATEMODE record, and a date format the date did not have
            assertTrue(wb.isDate1904());
            assertEquals(new GregorianCalendar(2024, 2, 1, 6, 0).getTime(), row.getCell(2).getDateCellValue());
            assertEquals("yyyy-mm-dd hh:mm:ss", row.getCell(2).getCellStyle().getDataFormatString());
            assertEquals(CellType.BLANK, row.getCell(3).getCellType());
            assertTrue(wb.getFontAt(row.getCell(3).getCellStyle().getFontIndex()).getBold());
            assertTrue(wb.isSheetHidden(1));
        }
    }

    @Test
    void workbookProtectionReachesPoiAndComesBack() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        // Locks both structure and windows, the two flags POI checks below.
        doc.setWorkbookProtection(true, true, "");
        doc.setWorkbookPassword("pw");
        // the password also chose the default encryption; written here without it
        doc.easy_getOptions().setEncryptionOptions(0, "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXlsx(doc, out, base()));
        try (XSSFWorkbook wb = poi(out)) {
            // POI validates the password against the hash stored in the written file, so the plain
            // text is not needed to reopen it.
            assertTrue(wb.isStructureLocked() && wb.isWindowsLocked() && wb.validateWorkbookPassword("pw"));
        }
        ExcelDocument back = new ExcelDocument();
        assertNull(Jobs.loadXlsx(back, new ByteArrayInputStream(out.toByteArray()), base()));
        assertTrue(back.IsStructureProtected() && back.IsWindowsProtected());
        // After the load, the workbook's password record holds this hash for the password pw.
        assertEquals(0xCF75, ((PasswordRecord) back.workbook.biffList().findRecord(19)).getPasswordHash());

        // POI's own: the structure locked, the windows not
        out.reset();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.createSheet();
            wb.lockStructure();
            wb.write(out);
        }
        // The second load goes into the same document; windows protection reads false afterwards,
        // so a load replaces the flags of the earlier one rather than adding to them.
        assertNull(Jobs.loadXlsx(back, new ByteArrayInputStream(out.toByteArray()), base()));
        assertTrue(back.IsStructureProtected());
        assertFalse(back.IsWindowsProtected());
    }

    @Test
    void fillsFromListAndResultSetAtTheirPlaceAndDropsTheTemporarySheet() throws Exception {
        // One sheet; both writes below add a temporary sheet, and the counts afterwards show it
        // has been removed again.
        ExcelDocument doc = new ExcelDocument(1);
        // A List of row Lists; each inner list fills one row, with Java types mapped to cell
        // types: String to text, Double to number, Boolean to boolean.
        List rows = new List();
        rows.addElement(new List());
        rows.addElement(new List());
        ((List) rows.get(0)).addAll(Arrays.asList("a", 1.5));
        ((List) rows.get(1)).addAll(Arrays.asList("ö", true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes starting at row 4, column 2 on a sheet named Liste, so the first element lands in
        // cell C5.
        assertEquals("", Jobs.writeXlsxFrom(doc, out, rows, 4, 2, "Liste", base()));
        assertEquals(1, doc.SheetCount());
        try (XSSFWorkbook wb = poi(out)) {
            XSSFSheet sheet = wb.getSheet("Liste");
            assertEquals("a", sheet.getRow(4).getCell(2).getStringCellValue());
            assertEquals(1.5, sheet.getRow(4).getCell(3).getNumericCellValue());
            assertEquals("ö", sheet.getRow(5).getCell(2).getStringCellValue());
            assertTrue(sheet.getRow(5).getCell(3).getBooleanCellValue());
        }
        // An in-memory H2 database gives a real ResultSet without any file or server.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:xlsxwrite")) {
            Statement st = con.createStatement();
            st.execute("CREATE TABLE T(NAME VARCHAR(10), N INT)");
            st.execute("INSERT INTO T VALUES ('x', 7)");
            out.reset();
            // Written starting at row 0, column 0; the first row holds the column labels, so the
            // data row is row 1.
            assertEquals("", Jobs.writeXlsxFrom(doc, out, st.executeQuery("SELECT * FROM T"), 0, 0, "Daten", base()));
        }
        assertEquals(1, doc.SheetCount());
        try (XSSFWorkbook wb = poi(out)) {
            XSSFSheet sheet = wb.getSheet("Daten");
            assertEquals("NAME", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("x", sheet.getRow(1).getCell(0).getStringCellValue());
            // The SQL INT column arrives as a numeric cell, not as text.
            assertEquals(7, sheet.getRow(1).getCell(1).getNumericCellValue());
        }
        assertArrayEquals(new String[0], dir.list());
    }

    @Test
    void writesBackTheVbaProjectOfALoadedFile() throws Exception {
        ExcelDocument doc = new ExcelDocument();
        // Loads the workbook bytes provided by XlsxReadTest; the assertions below need its VBA
        // project to hold a dir stream of 1, 2, 3 and a PROJECT stream reading Name="M".
        assertNull(Jobs.loadXlsx(doc, new ByteArrayInputStream(XlsxReadTest.workbook()), base()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXlsx(doc, out, base()));
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(out.toByteArray()))) {
            // The package's officeDocument relationship points at the workbook part, and its
            // content type marks the file as macro-enabled.
            assertEquals("application/vnd.ms-excel.sheet.macroEnabled.main+xml", pkg.getPart(pkg.getRelationshipsByType(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").getRelationship(0)).getContentType());
            // The vbaProject part is an OLE2 compound file, so POIFS opens it to reach the VBA
            // storage and the PROJECT stream at its root.
            PackagePart vba = pkg.getPartsByContentType("application/vnd.ms-office.vbaProject").get(0);
            try (POIFSFileSystem fs = new POIFSFileSystem(vba.getInputStream())) {
                DirectoryNode storage = (DirectoryNode) fs.getRoot().getEntry("VBA");
                assertArrayEquals(new byte[]{1, 2, 3}, storage.createDocumentInputStream("dir").readAllBytes());
                assertArrayEquals("Name=\"M\"".getBytes(), fs.getRoot().createDocumentInputStream("PROJECT").readAllBytes());
            }
        }
    }

    @Test
    void aRepeatedSheetNameIsLoggedAndNothingWritten() throws Exception {
        ExcelDocument doc = new ExcelDocument(2);
        // The error text below names Sheet1, so the first sheet already carries that name and
        // renaming the second produces the duplicate.
        doc.easy_getSheetAt(1).setSheetName("Sheet1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // checkDuplicateSheetNames logs the name, and the write's catch block logs it again
        assertEquals("Duplicate sheet name:Sheet1\n\rDuplicate sheet name:Sheet1\n\r", Jobs.writeXlsx(doc, out, base()));
        // The check fails before any byte reaches the stream, and the directory check below shows
        // no working file is left either.
        assertEquals(0, out.size());
        assertArrayEquals(new String[0], dir.list());
        // the XML write makes the check outside its try, so the exception reaches the caller
        assertThrows(RuntimeException.class, () -> Jobs.writeXml(doc, out));
    }
}
