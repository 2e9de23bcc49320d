/*
 * Builds a macro-enabled XLSX with Apache POI and checks how the library's jobs load it and read
 * from it. The loads check sheet count, selection, visibility, cell values and types, formulas and
 * cached results, document properties and the VBA storage tree. The reads check sheet names,
 * ranges, the active sheet, XML output and lookup by name or tab index. Edited copies of the
 * package test absolute relationship targets, shared formulas, the 1904 date system, empty cached
 * values, zoned dates and packages that are refused. Each case checks that no working folder stays
 * in the temp directory, and that file forms close their files.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.biff.BoundSheetRecord;
import ObnoTec.io.biff.ErrorFormulaResult;
import ObnoTec.io.biff.NumberFormulaResult;
import ObnoTec.io.biff.StringFormulaResult;
import ObnoTec.loader.RangeParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCellType;

/**
 * Loads and reads XLSX files that Apache POI makes, through the sequences behind the licence
 * check (Jobs, "XLSX reading").
 */
class XlsxReadTest {

    /**
     * Several cases assert this folder is empty at the end, so any working folder the jobs create
     * under prefix() has to be removed again.
     */
    @TempDir
    File dir;

    /**
     * Sheet "Erste": a shared string, an inline string, a number, a date, a formula, a boolean,
     * an empty cell, an error formula; "Zweite" active with B2; "Versteckt" hidden; title,
     * author; a VBA project with VBA/dir and PROJECT.
     */
    static byte[] workbook() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A small compound file stands in as the VBA project: a VBA storage holding a three-byte
        // dir stream, and a PROJECT stream. Its bytes stay in out until they are copied into the
        // package part.
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.getRoot().createDirectory("VBA").createDocument("dir", new ByteArrayInputStream(new byte[]{1, 2, 3}));
            fs.createDocument(new ByteArrayInputStream("Name=\"M\"".getBytes(StandardCharsets.US_ASCII)), "PROJECT");
            fs.writeFilesystem(out);
        }
        // The XLSM type is used because the package has to carry the VBA project part.
        try (XSSFWorkbook wb = new XSSFWorkbook(XSSFWorkbookType.XLSM)) {
            PackagePartName name = PackagingURIHelper.createPartName("/xl/vbaProject.bin");
            try (OutputStream part = wb.getPackage().createPart(name, "application/vnd.ms-office.vbaProject").getOutputStream()) {
                part.write(out.toByteArray());
            }
            // The relationship from the workbook part to /xl/vbaProject.bin is what the loader
            // follows to reach the VBA bytes.
            wb.getPackagePart().addRelationship(name, TargetMode.INTERNAL, "http://schemas.microsoft.com/office/2006/relationships/vbaProject");
            XSSFRow row = wb.createSheet("Erste").createRow(0);
            row.createCell(0).setCellValue("Grüße, 日本");
            // The inline string is set through the low-level cell bean, because setCellValue would
            // store the text in the shared string table.
            row.createCell(1).getCTCell().setT(STCellType.INLINE_STR);
            row.getCell(1).getCTCell().addNewIs().setT("inline");
            row.createCell(2).setCellValue(42.5);
            XSSFCell date = row.createCell(3);
            date.setCellValue(new GregorianCalendar(2024, 2, 1).getTime());
            XSSFCellStyle style = wb.createCellStyle();
            style.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
            date.setCellStyle(style);
            // C1*2 evaluates to 85 from C1's 42.5 once evaluateAll runs, and 1/0 caches a #DIV/0!
            // error.
            row.createCell(4).setCellFormula("C1*2");
            row.createCell(5).setCellValue(true);
            // G1 is created with no value, so the loader should give no cell there.
            row.createCell(6);
            row.createCell(7).setCellFormula("1/0");
            // evaluateAll stores cached results, so the loader finds values for both formula
            // cells.
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
            wb.createSheet("Zweite").createRow(1).createCell(1).setCellValue("B2");
            wb.createSheet("Versteckt");
            wb.setSheetHidden(2, true);
            // Setting both the active sheet and the selected tab makes Zweite the current and
            // first selected sheet after loading.
            wb.setActiveSheet(1);
            wb.setSelectedTab(1);
            wb.getProperties().getCoreProperties().setTitle("Titel");
            wb.getProperties().getCoreProperties().setCreator("Autor");
            // out still holds the VBA bytes, which were already written into the part, so it is
            // reset before the workbook is written.
            out.reset();
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * The package with one part's text changed.
     */
    private static byte[] edit(byte[] xlsx, String part, UnaryOperator<String> change) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(xlsx)); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Every entry is copied under its own name, and only the named part is changed.
            // Entries are written with default zip settings rather than their original ones.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals(part)) {
                    data = change.apply(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(data);
            }
        }
        return out.toByteArray();
    }

    private String prefix() {
        // The jobs derive their working folders from this path under the temp directory.
        return new File(dir, "book").getPath();
    }

    private static ExcelTable table(ExcelDocument doc, int sheet) {
        return ((ExcelWorksheet) doc.easy_getSheetAt(sheet)).easy_getExcelTable();
    }

    @Test
    void loadsSheetsCellsPropertiesAndVba() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        // loadXlsx returns null on success. The document starts with one sheet but ends with
        // three, so that starting sheet does not stay alongside the loaded ones.
        assertNull(Jobs.loadXlsx(doc, new ByteArrayInputStream(workbook()), prefix()));
        assertEquals(3, doc.SheetCount());
        assertEquals("Zweite", doc.easy_getSheetAt(1).getSheetName());
        assertEquals(1, doc.getCurrentSheet());
        assertEquals(1, doc.getFirstSelectedSheet());
        assertEquals(1, ((BoundSheetRecord) doc.easy_getSheetAt(2).getBOUNDSHEET()).getVisibility());
        // Values are paired with their data types column by column. The null for G1 expects no
        // cell at all, and the error formula comes back as string text.
        String[] expected = {"Grüße, 日本 string", "inline string", "42.5 numeric", "2024-03-01 date", "85 numeric", "true boolean", null, "#DIV/0! string"};
        for (int c = 0; c < expected.length; c++) {
            ExcelCell cell = table(doc, 0).easy_getCellAt(0, c);
            assertEquals(expected[c], cell == null ? null : cell.getValue() + " " + cell.getDataType());
        }
        ExcelTable t = table(doc, 0);
        assertEquals("yyyy-mm-dd", t.easy_getCellAt(0, 3).getFormat());
        assertEquals("C1*2", t.easy_getCellAt(0, 4).getFormula());
        assertInstanceOf(NumberFormulaResult.class, t.easy_getCellAt(0, 4).getFormulaResult());
        assertInstanceOf(ErrorFormulaResult.class, t.easy_getCellAt(0, 7).getFormulaResult());
        assertEquals("B2", table(doc, 1).easy_getCellAt(1, 1).getValue());
        assertEquals("Titel", doc.getSummaryInformation().getTitle());
        assertEquals("Autor", doc.getSummaryInformation().getAuthor());
        // The order of the VB tree's children is not fixed, so the child named VBA is picked. Its
        // first child is the dir stream holding bytes 1, 2, 3.
        TreeNode vba = doc.VB.getChildren().get(0).getName().equals("VBA") ? doc.VB.getChildren().get(0) : doc.VB.getChildren().get(1);
        assertArrayEquals(new byte[]{1, 2, 3}, vba.getChildren().get(0).getData());
        // Loading left nothing in the temp directory.
        assertArrayEquals(new String[0], dir.list());

        // a path without an extension reaches the licence check, its folder named after it whole
        File book = new File(dir, "book");
        // The file is named just "book", with no extension.
        Files.write(book.toPath(), workbook());
        ExcelDocument refused = new ExcelDocument();
        // The refused load throws and also leaves an error text on the document.
        assertThrows(Exception.class, () -> refused.easy_LoadXLSXFile(book.getPath()));
        assertFalse(refused.easy_getError().isEmpty());
    }

    @Test
    void readsNamesRangesAndSheetsWithoutLoading() throws Exception {
        ExcelDocument doc = new ExcelDocument();
        byte[] xlsx = workbook();
        assertArrayEquals(new String[]{"Erste", "Zweite", "Versteckt"}, Jobs.packageSheetNames(doc, new ByteArrayInputStream(xlsx), prefix(), false));
        // Each range is {first row, first column, last row, last column}, zero-based. {0,0,0,1} is
        // A1:B1, giving the shared and inline strings, and {0,4,0,5} is E1:F1, giving 85 and true.
        // Each range becomes one result row.
        List ranges = new List();
        ranges.addElement(new int[]{0, 0, 0, 1});
        ranges.addElement(new int[]{0, 4, 0, 5});
        // The lower-case name "erste" finds Erste, and the inline string reads back as its text.
        assertEquals("[[Grüße, 日本, inline], [85, true]]", Jobs.rows(Jobs.readPackage(doc, new ByteArrayInputStream(xlsx), "erste", ranges, false, prefix(), false)).toString());
        // the active sheet, whole, from A1: empty cells read as null
        assertEquals("[[null, null], [null, B2]]", Jobs.rows(Jobs.readPackage(doc, new ByteArrayInputStream(xlsx), null, new List(), true, prefix(), false)).toString());
        // Null name and range export the whole active sheet. A1 comes out as an empty Data element
        // before B2's.
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        assertTrue(Jobs.packageSheetXml(doc, new ByteArrayInputStream(xlsx), xml, null, null, prefix(), false));
        assertTrue(xml.toString(StandardCharsets.UTF_8).matches("(?s).*<Row>\\s*<Data>\\s*</Data>\\s*<Data>B2</Data>\\s*</Row>.*"));
        xml.reset();
        // setSize(1) keeps only the A1:B1 range.
        ranges.setSize(1);
        assertTrue(Jobs.packageSheetXml(doc, new ByteArrayInputStream(xlsx), xml, "Erste", ranges, prefix(), false));
        assertTrue(xml.toString(StandardCharsets.UTF_8).contains("<Data>Grüße, 日本</Data>"));
        // A sheet name that matches nothing gives null rather than an empty result.
        assertNull(Jobs.readPackage(doc, new ByteArrayInputStream(xlsx), "Nirgends", ranges, false, prefix(), false));
        assertArrayEquals(new String[0], dir.list());

        // the file form closes both files, also when the call is refused
        File book = new File(dir, "book.xlsx");
        File sheet = new File(dir, "sheet.xml");
        Files.write(book.toPath(), xlsx);
        assertThrows(Exception.class, () -> doc.easy_ReadXLSXSheet_AsXML(sheet.getPath(), book.getPath(), "Erste", 0, 0, 1, 1));
        // isOpen checks both the workbook and the output file, so the refused call still released
        // them.
        assertFalse(Jobs.isOpen(book) || Jobs.isOpen(sheet));
    }

    @Test
    void readsASheetByNameOrTabIndex() throws Exception {
        // Renaming Erste to "2" gives a name that could also be read as a tab index. A matching
        // name wins: "2" finds the renamed first sheet. "1" matches no name and reads tab 1,
        // Zweite. "3" matches no name, and there is no tab 3 among tabs 0 to 2, so it gives null.
        byte[] xlsx = edit(workbook(), "xl/workbook.xml", text -> text.replace("name=\"Erste\"", "name=\"2\""));
        ExcelDocument doc = new ExcelDocument();
        assertEquals("[[null, null], [null, B2]]", Jobs.rows(Jobs.readPackage(doc, new ByteArrayInputStream(xlsx), "1", RangeParser.parse("A1:B2"), false, prefix(), false)).toString());
        assertEquals("[[Grüße, 日本, inline]]", Jobs.rows(Jobs.readPackage(doc, new ByteArrayInputStream(xlsx), "2", RangeParser.parse("A1:B1"), false, prefix(), false)).toString());
        assertNull(Jobs.readPackage(doc, new ByteArrayInputStream(xlsx), "3", RangeParser.parse("A1:B1"), false, prefix(), false));
    }

    @Test
    void followsRelationshipsSharedFormulasAnd1904Dates() throws Exception {
        // Worksheet targets become absolute package paths, so the loader has to resolve both
        // relative and absolute targets.
        byte[] xlsx = edit(workbook(), "xl/_rels/workbook.xml.rels", text -> text.replace("Target=\"worksheets/", "Target=\"/xl/worksheets/"));
        // date1904 switches the workbook to the 1904 date system, while D1 keeps its 1900 serial.
        xlsx = edit(xlsx, "xl/workbook.xml", text -> text.replaceAll("<workbookPr[^>]*>", "<workbookPr date1904=\"1\"/>"));
        // E1 starts a formula shared down to E2
        xlsx = edit(xlsx, "xl/worksheets/sheet1.xml", text -> text.replace("<f>C1*2</f>", "<f t=\"shared\" ref=\"E1:E2\" si=\"0\">C1*2+$C$1</f>")
                .replace("</row>", "</row><row r=\"2\"><c r=\"E2\"><f t=\"shared\" si=\"0\"/><v>1</v></c></row>"));
        ExcelDocument doc = new ExcelDocument();
        assertNull(Jobs.loadXlsx(doc, new ByteArrayInputStream(xlsx), prefix()));
        // E2 shares E1's formula shifted down one row, so the relative C1 becomes C2 while the
        // absolute $C$1 stays.
        assertEquals("C2*2+$C$1", table(doc, 0).easy_getCellAt(1, 4).getFormula());
        // POI wrote the 1900 serial of 2024-03-01; in the 1904 system it is 1462 days later
        assertEquals("2028-03-02", table(doc, 0).easy_getCellAt(0, 3).getValue());
        // B2 on the second sheet still loads through the absolute target.
        assertEquals("B2", table(doc, 1).easy_getCellAt(1, 1).getValue());
    }

    @Test
    void emptyCachedValuesAndDatesWithAZoneLoad() throws Exception {
        // E1's cached value is emptied, G1 becomes a t="d" cell with an ISO time and UTC offset,
        // and H1 becomes a string formula whose cached text is empty.
        byte[] xlsx = edit(workbook(), "xl/worksheets/sheet1.xml", text -> text.replaceAll("<f>C1\\*2</f><v>[^<]*</v>", "<f>C1*2</f><v></v>")
                .replaceAll("<c r=\"G1\"[^>]*/>", "<c r=\"G1\" t=\"d\"><v>2024-02-29T13:45:00+01:00</v></c>")
                .replaceAll("<c r=\"H1\"[^>]*>.*?</c>", "<c r=\"H1\" t=\"str\"><f>\"\"</f><v></v></c>"));
        ExcelDocument doc = new ExcelDocument();
        assertNull(Jobs.loadXlsx(doc, new ByteArrayInputStream(xlsx), prefix()));
        // None of the edits leaves an error text.
        assertEquals("", doc.easy_getError());
        ExcelTable t = table(doc, 0);
        assertEquals("C1*2", t.easy_getCellAt(0, 4).getFormula());
        // An empty cached value on a numeric formula keeps the formula but gives no result.
        assertNull(t.easy_getCellAt(0, 4).getFormulaResult());
        // The clock time comes back as written, 13:45, with the offset not applied.
        assertEquals("2024-02-29 13:45:00 date", t.easy_getCellAt(0, 6).getValue() + " " + t.easy_getCellAt(0, 6).getDataType());
        // the empty text of a string formula is a cached value
        assertInstanceOf(StringFormulaResult.class, t.easy_getCellAt(0, 7).getFormulaResult());
    }

    @Test
    void refusesWhatIsNoPackageAndLeavesNoFolder() throws Exception {
        ExcelDocument doc = new ExcelDocument();
        // 300 repeats give plain text of a few kilobytes with no zip structure.
        byte[] text = "no spreadsheet ".repeat(300).getBytes(StandardCharsets.UTF_8);
        assertEquals("Invalid file format!\n\r", Jobs.loadXlsx(doc, new ByteArrayInputStream(text), prefix()));
        // A valid zip whose root relationship no longer names an officeDocument is refused with
        // the same text as plain text.
        byte[] zip = edit(workbook(), "_rels/.rels", t -> t.replace("officeDocument\"", "other\""));
        assertEquals("Invalid file format!\n\r", Jobs.loadXlsx(doc, new ByteArrayInputStream(zip), prefix()));
        // Neither refused load added sheets.
        assertEquals(0, doc.SheetCount());
        // the reads give null or false with the same text, and leave no folder either
        assertNull(Jobs.packageSheetNames(doc, new ByteArrayInputStream(text), prefix(), false));
        assertEquals("Invalid file format!\n\r", doc.easy_getError());
        assertFalse(Jobs.packageSheetXml(doc, new ByteArrayInputStream(text), new ByteArrayOutputStream(), null, null, prefix(), false));
        assertEquals("Invalid file format!\n\r", doc.easy_getError());
        // The refused reads and loads left no folder behind.
        assertArrayEquals(new String[0], dir.list());
    }
}
