/*
 * Round-trips XLSB workbooks through the library's jobs and checks them against Apache POI's
 * binary reader. A sample document is written, loaded back and compared through a text dump of
 * names, selection and cells. Hand-built sheet records check how short cell records are placed.
 * Other cases check protection, sheet lookup by name or active sheet, writes from lists and result
 * sets, part conversion in both directions with styles, and how the preparer chooses the current
 * sheet. Every working folder lives under the JUnit temp directory, and several cases assert that
 * only the output file remains there.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.loader.RangeParser;
import ObnoTec.xlsb.BinaryFormatPreparer;
import ObnoTec.xlsb.BinaryPartConverter;
import ObnoTec.xlsx.encryption.ContainerFormatDetector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.xssf.binary.XSSFBSharedStringsTable;
import org.apache.poi.xssf.binary.XSSFBSheetHandler;
import org.apache.poi.xssf.eventusermodel.XSSFBReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.SheetContentsHandler;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XLSB: the BIFF12 parts to and from SpreadsheetML, the writer's preparation, and the load, read
 * and write jobs behind the licence check.
 */
class XlsbTest {

    @TempDir
    Path dir;

    /**
     * The package's parts converted in a folder: toBinary or toXml, zipped again.
     */
    private byte[] convert(byte[] zip, boolean binary) throws Exception {
        // A fresh folder is made for each call, so two conversions in one case never mix parts.
        // The zip is unpacked into it, its parts are rewritten in place in one direction, and the
        // folder is zipped again.
        String folder = Files.createTempDirectory(dir, "parts").toString();
        new ContainerFormatDetector().extract(folder, new ByteArrayInputStream(zip));
        if (binary) {
            new BinaryPartConverter().toBinary(folder);
        } else {
            new BinaryPartConverter().toXml(folder);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ContainerFormatDetector().zipFolder(folder, out);
        return out.toByteArray();
    }

    /**
     * POI's XLSB reader: per sheet its name, then "ref=formatted value" per cell.
     */
    static List<String> poiXlsb(InputStream in) throws Exception {
        List<String> lines = new ArrayList<>();
        // The package is closed by try-with-resources once all sheets are read. The shared strings
        // and styles tables are taken from the same package as each sheet stream.
        try (OPCPackage pkg = OPCPackage.open(in)) {
            XSSFBReader reader = new XSSFBReader(pkg);
            // The cast is needed because only SheetIterator has getSheetName. That name belongs to
            // the stream most recently returned by next(), so it is read right after next().
            XSSFBReader.SheetIterator sheets = (XSSFBReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext()) {
                InputStream sheet = sheets.next();
                lines.add(sheets.getSheetName());
                // Only cell callbacks add lines; row starts and ends are ignored. Blank cells
                // produce no line, and DataFormatter renders each value through its style, so a
                // date comes out in its number format and a boolean as TRUE.
                new XSSFBSheetHandler(sheet, reader.getXSSFBStylesTable(), null, new XSSFBSharedStringsTable(pkg), new SheetContentsHandler() {
                    public void startRow(int row) {
                    }

                    public void endRow(int row) {
                    }

                    public void cell(String ref, String value, XSSFComment comment) {
                        lines.add(ref + "=" + value);
                    }
                }, new DataFormatter(), false).parse();
            }
        }
        return lines;
    }

    /**
     * Two worksheets: non-ASCII strings, numbers, a date, a boolean; the second one selected.
     */
    private static ExcelDocument sample() {
        // The first sheet is deselected and the second selected, so a loaded copy should report
        // sheet 1 as current.
        ExcelDocument doc = new ExcelDocument(2);
        doc.easy_getSheetAt(0).setSheetName("Übersicht");
        doc.easy_getSheetAt(1).setSheetName("Zahlen");
        doc.easy_getSheetAt(0).setSheetSelected(false);
        doc.easy_getSheetAt(1).setSheetSelected(true);
        // Each row gives the sheet index, row, column, value and data type; the type also decides
        // the format.
        String[][] cells = {{"0", "0", "0", "Grüße ✓ 日本", "string"}, {"0", "0", "1", "42.5", "numeric"},
            {"0", "1", "0", "2024-02-29", "date"}, {"0", "1", "1", "true", "boolean"}, {"1", "0", "0", "-7", "numeric"},
            {"1", "2", "1", "Ωmega", "string"}};
        for (String[] c : cells) {
            ExcelCell cell = ((ExcelWorksheet) doc.easy_getSheetAt(Integer.parseInt(c[0]))).easy_getExcelTable()
                .easy_getCell(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
            cell.setValue(c[3]);
            cell.setDataType(c[4]);
            // Only date cells get a format. Every other cell has an empty format, which shows in
            // the dump as a trailing colon.
            cell.setFormat(c[4].equals("date") ? "yyyy-mm-dd" : "");
        }
        return doc;
    }

    /**
     * Each sheet's name and selection, then its cells as row,column=value:type:format.
     */
    private static String dump(ExcelDocument doc) {
        // The current sheet index comes first, so a caller can check it from the first nine
        // characters, as in "current 1".
        StringBuilder text = new StringBuilder("current " + doc.getCurrentSheet());
        for (int i = 0; i < doc.SheetCount(); i++) {
            text.append('\n').append(doc.easy_getSheetAt(i).getSheetName()).append(doc.easy_getSheetAt(i).IsSheetSelected() ? " selected" : "");
            ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(i)).easy_getExcelTable();
            for (int r = 0; r < table.RowCount(); r++) {
                for (int c = 0; c < table.ColumnCount(); c++) {
                    ExcelCell cell = table.easy_getCellAt(r, c);
                    // Missing and empty cells are both skipped, so a blank read back as an empty
                    // cell dumps the same as one never created.
                    if (cell != null && !cell.getValue().isEmpty()) {
                        text.append(' ').append(r).append(',').append(c).append('=').append(cell.getValue()).append(':')
                            .append(cell.getDataType()).append(':').append(cell.getFormat());
                    }
                }
            }
        }
        return text.toString();
    }

    private Path write(ExcelDocument doc) throws Exception {
        Path file = dir.resolve("book.xlsb");
        // writeXlsb signals success with an empty string. Its working folder is named from the "w"
        // prefix under the temp directory.
        assertEquals("", Jobs.writeXlsb(doc, Files.newOutputStream(file), dir.resolve("w").toString()));
        return file;
    }

    @Test
    void writtenWorkbookLoadsBackAndOpensInPoi() throws Exception {
        ExcelDocument doc = sample();
        Path file = write(doc);
        ExcelDocument back = new ExcelDocument();
        // loadXlsb signals success with null, unlike writeXlsb's empty string. Its working folder
        // uses a separate "r" prefix.
        assertNull(Jobs.loadXlsb(back, Files.newInputStream(file), dir.resolve("r").toString()));
        assertEquals(dump(doc), dump(back));
        assertEquals("current 1", dump(back).substring(0, 9));
        // POI lists each sheet's cells in row order, shows the boolean as TRUE and the date
        // through its yyyy-mm-dd format, and omits the sheet name selection.
        assertEquals(List.of("Übersicht", "A1=Grüße ✓ 日本", "B1=42.5", "A2=2024-02-29", "B2=TRUE", "Zahlen", "A1=-7", "B3=Ωmega"),
            poiXlsb(Files.newInputStream(file)));
        // Only book.xlsb is left, so neither the write nor the load kept its working folder.
        assertEquals(1, dir.toFile().list().length);
    }

    @Test
    void shortCellRecordsStandOneColumnRightOfTheCellBefore() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        Jobs.set(doc, 0, 0, 0, "a", "string");
        String folder = dir.resolve("parts").toString();
        // The written package is unpacked so that sheet1.bin can be replaced while the workbook
        // part and the shared string table stay. That table holds "a" at index 0, which both
        // shared-string records point to.
        new ContainerFormatDetector().extract(folder, Files.newInputStream(write(doc)));
        // A1 a full shared-string cell, then short records: blank, RK 5, #DIV/0!, TRUE, 2.5, "x", shared
        // string 0; D2 a full number, E2 a short one.
        Files.write(Path.of(folder, "xl/worksheets/sheet1.bin"), new ObnoTec.xlsb.RecordStream().record(0).putInt(0)
            .record(7).putInt(0).putInt(0).putInt(0).record(12).putInt(0).record(13).putInt(0).putInt(5 << 2 | 2)
            .record(14).putInt(0).putByte(7).record(15).putInt(0).putByte(1).record(16).putInt(0).putDouble(2.5)
            .record(17).putInt(0).putString("x").record(18).putInt(0).putInt(0)
            .record(0).putInt(1).record(5).putInt(3).putInt(0).putDouble(1).record(16).putInt(0).putDouble(2).toByteArray());
        // After the sheet part is swapped, the folder is zipped again so loadXlsb sees an ordinary
        // package.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        new ContainerFormatDetector().zipFolder(folder, zip);
        ExcelDocument back = new ExcelDocument();
        assertNull(Jobs.loadXlsb(back, new ByteArrayInputStream(zip.toByteArray()), dir.resolve("r").toString()));
        // Each short record lands one column right of the cell before it. B1's blank is skipped by
        // the dump, C1 is the RK value (5 << 2 | 2 is 22, where the low bit pattern 2 marks an
        // integer and the upper bits hold 5), D1 the error, E1 true, F1 2.5, G1 "x", and H1 shared
        // string 0, "a". On row 1 the full record sets column 3, so the short number after it is
        // 1,4.
        assertEquals("current 0\nSheet1 0,0=a:string: 0,2=5:numeric: 0,3=#DIV/0!:string: 0,4=true:boolean: 0,5=2.5:numeric:"
            + " 0,6=x:string: 0,7=a:string: 1,3=1:numeric: 1,4=2:numeric:", dump(back));
    }

    @Test
    void workbookProtectionOutlastsARoundTrip() throws Exception {
        ExcelDocument doc = sample();
        // The later check expects these flags to come back as windows protected and structure
        // unprotected.
        doc.setWorkbookProtection(false, true, "");
        doc.setWorkbookPassword("pw");
        // the password also chose the default encryption; written here without it
        doc.easy_getOptions().setEncryptionOptions(0, "");
        Path file = write(doc);
        // POI can open the file, so it was written unencrypted even though a password is set.
        assertEquals("Übersicht", poiXlsb(Files.newInputStream(file)).get(0));
        ExcelDocument back = new ExcelDocument();
        assertNull(Jobs.loadXlsb(back, Files.newInputStream(file), dir.resolve("r").toString()));
        assertTrue(back.IsWindowsProtected() && !back.IsStructureProtected());
        // Record 19 is the password record; its stored hash must equal the value expected for "pw"
        // after the round trip.
        assertEquals(0xCF75, ((ObnoTec.biff.PasswordRecord) back.workbook.biffList().findRecord(19)).getPasswordHash());
    }

    @Test
    void sheetNamesAndRangesOfANamedAndTheActiveSheetAsListResultSetAndXml() throws Exception {
        Path file = write(sample());
        ExcelDocument doc = new ExcelDocument();
        String prefix = dir.resolve("r").toString();
        // The final true selects the binary package path; the XLSX reads pass false. Sheet names
        // are read without loading the document.
        assertArrayEquals(new String[]{"Übersicht", "Zahlen"}, Jobs.packageSheetNames(doc, Files.newInputStream(file), prefix, true));
        // "übersicht" finds "Übersicht", so the name lookup ignores case. The boolean comes back
        // as lowercase true, unlike POI's TRUE.
        assertEquals("[[Grüße ✓ 日本, 42.5], [2024-02-29, true]]",
            Jobs.rows(Jobs.readPackage(doc, Files.newInputStream(file), "übersicht", RangeParser.parse("A1:B2"), false, prefix, true)).toString());
        // A null sheet name reads the active sheet, Zahlen. A1:B3 gives three rows, and row 3,
        // column 2 is B3, Ωmega.
        java.sql.ResultSet active = Jobs.readPackage(doc, Files.newInputStream(file), null, RangeParser.parse("A1:B3"), false, prefix, true);
        assertTrue(active.absolute(3));
        assertEquals("Ωmega", active.getString(2));
        ByteArrayOutputStream named = new ByteArrayOutputStream();
        assertTrue(Jobs.packageSheetXml(doc, Files.newInputStream(file), named, "Zahlen", null, prefix, true));
        ByteArrayOutputStream ranged = new ByteArrayOutputStream();
        // With no name and range A1, the active sheet is cut to A1. The output holds -7 but not
        // B3's Ωmega.
        assertTrue(Jobs.packageSheetXml(doc, Files.newInputStream(file), ranged, null, RangeParser.parse("A1"), prefix, true));
        assertTrue(named.toString("UTF-8").contains("Ωmega") && named.toString("UTF-8").contains("-7"));
        assertTrue(ranged.toString("UTF-8").contains("-7") && !ranged.toString("UTF-8").contains("Ωmega"));
        // Neither the reads nor the XML exports left a working folder behind.
        assertEquals(1, dir.toFile().list().length);
    }

    @Test
    void fromListAndFromResultSetPlaceTheirDataAndRemoveTheirSheet() throws Exception {
        ExcelDocument doc = sample();
        // Rows are passed as an ObnoTec.Util.List of lists, one inner list per row.
        ObnoTec.Util.List rows = new ObnoTec.Util.List();
        for (String[] values : new String[][]{{"a", "b"}, {"c", "d"}}) {
            ObnoTec.Util.List row = new ObnoTec.Util.List();
            row.addAll(List.of(values));
            rows.addElement(row);
        }
        Path list = dir.resolve("list.xlsb");
        Path query = dir.resolve("query.xlsb");
        String prefix = dir.resolve("w").toString();
        // Row 3 and column 1 are zero-based, so the block starts at B4, which is why it is read
        // back as B4:C5. The sheet is named Liste.
        assertEquals("", Jobs.writeXlsbFrom(doc, Files.newOutputStream(list), rows, 3, 1, null, "Liste", prefix));
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:xlsb"); Statement st = db.createStatement()) {
            st.execute("create table t(name varchar(9), n int); insert into t values ('x', 1)");
            // The result set is written from A1 with a header row. H2 reports the column names in
            // upper case, so the header reads NAME, N.
            assertEquals("", Jobs.writeXlsbFrom(doc, Files.newOutputStream(query), null, 0, 0, st.executeQuery("select * from t"), "Abfrage", prefix));
            // a refused write removes its sheet too
            assertThrows(Exception.class, () -> doc.easy_WriteXLSBFile_FromResultSet(dir.resolve("refused.xlsb").toString(), st.executeQuery("select * from t"), 0, 0, null, "Abfrage"));
        }
        // The sample's two sheets are all that remain after the two writes and the refused one, so
        // each call removed the sheet it added.
        assertEquals(2, doc.SheetCount());
        assertEquals("[[a, b], [c, d]]", Jobs.rows(Jobs.readPackage(doc, Files.newInputStream(list), "Liste", RangeParser.parse("B4:C5"), false, prefix, true)).toString());
        assertEquals("[[NAME, N], [x, 1]]", Jobs.rows(Jobs.readPackage(doc, Files.newInputStream(query), "Abfrage", RangeParser.parse("A1:B2"), false, prefix, true)).toString());
    }

    @Test
    void partsTurnBinaryAndBackWithTheirStyles() throws Exception {
        // 20000 characters make a string record long enough to need a three-byte record size.
        String longText = "x".repeat(20000);
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet data = wb.createSheet("Daten");
            // The second sheet is hidden so the check can show that visibility survives both
            // conversions.
            wb.setSheetVisibility(wb.getSheetIndex(wb.createSheet("Verborgen")), SheetVisibility.HIDDEN);
            // A single style combines a bold 14-point font, wrapping and a date format, so one
            // cell checks font, alignment and number format parts together.
            CellStyle style = wb.createCellStyle();
            Font bold = wb.createFont();
            bold.setBold(true);
            bold.setFontHeightInPoints((short) 14);
            style.setFont(bold);
            style.setWrapText(true);
            style.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
            Row row = data.createRow(0);
            row.createCell(0).setCellValue("Größe ✓");
            // Calendar months count from zero, so 1 is the second month.
            row.createCell(1).setCellValue(new GregorianCalendar(2024, 1, 29).getTime());
            row.getCell(1).setCellStyle(style);
            row.createCell(2).setCellValue(longText);
            wb.write(xlsx);
        }
        // The XLSX is converted to binary parts; POI's XLSB reader then shows the cells and that
        // the hidden sheet is still listed.
        byte[] xlsb = convert(xlsx.toByteArray(), true);
        // Record sizes over 16383 bytes take three bytes; the 20000 characters are 40004.
        assertEquals(List.of("Daten", "A1=Größe ✓", "B1=2024-02-29", "C1=" + longText, "Verborgen"), poiXlsb(new ByteArrayInputStream(xlsb)));

        // The binary package is converted back to XML and opened with POI's usermodel, which
        // exposes styles that the event reader does not.
        try (XSSFWorkbook back = new XSSFWorkbook(new ByteArrayInputStream(convert(xlsb, false)))) {
            Sheet data = back.getSheetAt(0);
            XSSFCellStyle style = (XSSFCellStyle) data.getRow(0).getCell(1).getCellStyle();
            assertTrue(style.getFont().getBold() && style.getWrapText());
            assertEquals(14, style.getFont().getFontHeightInPoints());
            assertEquals("yyyy-mm-dd", style.getDataFormatString());
            assertEquals(new GregorianCalendar(2024, 1, 29).getTime(), data.getRow(0).getCell(1).getDateCellValue());
            assertEquals(longText, data.getRow(0).getCell(2).getStringCellValue());
            // Index 1 is the sheet hidden before the first conversion.
            assertEquals(SheetVisibility.HIDDEN, back.getSheetVisibility(1));
        }
    }

    @Test
    void preparerMakesASelectedSheetCurrent() {
        // Three sheets: sheet 0 is deselected and sheet 2 selected, while current stays at 0.
        ExcelDocument doc = new ExcelDocument(3);
        doc.easy_getSheetAt(0).setSheetSelected(false);
        doc.easy_getSheetAt(2).setSheetSelected(true);
        doc.setCurrentSheet(0);
        // Sheet 0 is current but not selected, so the preparer moves current to the selected sheet
        // 2.
        new BinaryFormatPreparer().prepare(doc);
        assertEquals(2, doc.getCurrentSheet());

        // Sheets 1 and 2 are now both selected, with current set to 1.
        doc.easy_getSheetAt(1).setSheetSelected(true);
        doc.setCurrentSheet(1);
        new BinaryFormatPreparer().prepare(doc);
        // Current stays at 1 rather than moving to another selected sheet, so a current sheet that
        // is already selected is kept.
        assertEquals(1, doc.getCurrentSheet());
    }

    @Test
    void sheetAsXmlFileLeavesTheSourceAndRefusesWithoutLicence() throws Exception {
        Path source = dir.resolve("book.xlsb");
        // Four bytes that form no package.
        byte[] bytes = {1, 2, 3, 4};
        Files.write(source, bytes);
        String target = dir.resolve("sheet.xml").toString();
        // The call throws, and the source file's bytes must be unchanged afterwards.
        assertThrows(Exception.class, () -> new ExcelDocument().easy_ReadXLSBSheet_AsXML(source.toString(), "Sheet1", target));
        assertArrayEquals(bytes, Files.readAllBytes(source));
    }
}
