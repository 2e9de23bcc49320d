/*
 * Exercises ExcelDocument through its public sheet calls and checks the result in the workbook's
 * BIFF record list, reached through doc.workbook.biffList(). Two helpers read that list. One walks
 * the run of BoundSheetRecords to get the tab order. The other checks that the TabCountRecord and
 * CalcModeRecord counts follow SheetCount(). The tests cover duplicate names, inserts and
 * removals, the workbook protection records, clones that stay independent with Dispose, and loads
 * and writes that throw and leave the document unchanged.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.biff.BiffList;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BoundSheetRecord;
import ObnoTec.biff.CalcModeRecord;
import ObnoTec.biff.PasswordRecord;
import ObnoTec.biff.ProtectRecord;
import ObnoTec.biff.TabCountRecord;
import ObnoTec.biff.WindowProtectRecord;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/**
 * Documents, their sheets, workbook protection, copies, and the licence check in front of every
 * load and write.
 */
class DocumentTest {

    /**
     * The sheet names in tab order, read from the BOUNDSHEET block of the workbook's records.
     */
    private static String boundSheetNames(ExcelDocument doc) {
        BiffList list = doc.workbook.biffList();
        StringBuilder names = new StringBuilder();
        // Starts at the first record of type 133 and stops at the first record of another type or
        // at the end of the list, so only one contiguous run of BOUNDSHEET records is read.
        for (int i = list.indexOfRecord(133); i < list.size() && ((BiffRecord) list.elementAt(i)).getRecordType() == 133; i++) {
            names.append(((BoundSheetRecord) list.elementAt(i)).getSheetName()).append(' ');
        }
        // Each name is followed by a space, and trim drops the last one, giving for example
        // "Sheet1 Sheet2 Chart1".
        return names.toString().trim();
    }

    private static void assertCountsMatch(ExcelDocument doc) {
        BiffList list = doc.workbook.biffList();
        // Both record counts must follow every add, insert and remove, so each caller checks them
        // against SheetCount() after changing sheets.
        assertEquals(doc.SheetCount(), ((TabCountRecord) list.findRecord(430)).getCount());
        assertEquals(doc.SheetCount(), ((CalcModeRecord) list.findRecord(317)).getCount());
    }

    @Test
    void sheetsKeepTheirRecordsInTabOrder() {
        // Two worksheets and one chart sheet are created, named Sheet1, Sheet2 and Chart1 in that
        // order, with the chart sheet at index 2.
        ExcelDocument doc = new ExcelDocument(2, 1);
        assertEquals("Sheet1 Sheet2 Chart1", boundSheetNames(doc));
        assertTrue(doc.easy_getSheetAt(2) instanceof ExcelChartSheet);

        // Names clash regardless of case: "sheet1" is refused against "Sheet1", the error text
        // names the clash, and the count stays at 3.
        assertThrows(RuntimeException.class, () -> doc.easy_addWorksheet("sheet1"));
        assertTrue(doc.easy_getError().contains("already exists"));
        assertEquals(3, doc.SheetCount());

        doc.setWorkbookProtection(true, false, "pw");
        // Inserting at position 1 puts the new BOUNDSHEET between Sheet1 and Sheet2, while adding
        // appends it after the chart sheet, with structure protection on.
        doc.easy_insertWorksheet(1, "Inserted");
        doc.easy_addWorksheet("Last");
        assertEquals("Sheet1 Inserted Sheet2 Chart1 Last", boundSheetNames(doc));
        assertEquals(1, doc.easy_getSheetPosition("Inserted"));
        assertCountsMatch(doc);

        // Removing by name takes out only that sheet's record, and both counts drop from 5 to 4.
        doc.easy_removeSheet("Sheet2");
        assertEquals("Sheet1 Inserted Chart1 Last", boundSheetNames(doc));
        assertCountsMatch(doc);
    }

    @Test
    void protectionWritesItsRecords() {
        ExcelDocument doc = new ExcelDocument(1);
        // Turning on structure and window protection with "pw" sets the PROTECT (18),
        // WINDOWPROTECT (25) and PASSWORD (19) records.
        doc.setWorkbookProtection(true, true, "pw");
        BiffList list = doc.workbook.biffList();
        assertTrue(((ProtectRecord) list.findRecord(18)).isProtected());
        assertTrue(((WindowProtectRecord) list.findRecord(25)).isProtected());
        // The BIFF8 hash of "pw"
        assertEquals(0xCF75, ((PasswordRecord) list.findRecord(19)).getPasswordHash());
        assertTrue(doc.IsStructureProtected() && doc.IsWindowsProtected());

        // A 256-character password is refused with an exception.
        String longPassword = "x".repeat(256);
        assertThrows(RuntimeException.class, () -> doc.setWorkbookProtection(true, true, longPassword));

        // Switching both protections off with a null password clears the PROTECT flag and sets the
        // stored hash to 0.
        doc.setWorkbookProtection(false, false, null);
        assertFalse(((ProtectRecord) list.findRecord(18)).isProtected());
        assertEquals(0, ((PasswordRecord) list.findRecord(19)).getPasswordHash());
    }

    @Test
    void cloneIsIndependentAndDisposeEmpties() {
        ExcelDocument doc = new ExcelDocument(2, 1);
        ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable().easy_getCell(0, 0).setValue("a");
        // A chart tree is set here so the test can check that the clone shares the same instance.
        doc.chartTree = new ObnoTec.Parser.TreeNode("_SX_DB_CUR", null);
        // An empty password still turns both protections on, and the copy inherits them.
        doc.setWorkbookProtection(true, true, "");
        ExcelDocument copy = doc.Clone();
        assertTrue(copy.IsStructureProtected() && copy.IsWindowsProtected());
        assertEquals("Sheet1 Sheet2 Chart1", boundSheetNames(copy));
        // The storages written with the sheets go with them
        assertSame(doc.chartTree, copy.chartTree);
        assertCountsMatch(copy);
        ExcelWorksheet copied = (ExcelWorksheet) copy.easy_getSheetAt(0);
        assertNotSame(doc.easy_getSheetAt(0), copied);
        copied.easy_getExcelTable().easy_getCell(0, 0).setValue("b");
        // Changing a cell and removing a sheet in the copy must leave the original's "a" and its
        // three BOUNDSHEET records untouched.
        copy.easy_removeSheet(1);
        assertEquals("a", ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable().easy_getCellAt(0, 0).getValue());
        assertEquals("Sheet1 Sheet2 Chart1", boundSheetNames(doc));

        // Dispose sets ExcelTabs to null and empties the record list.
        doc.Dispose();
        assertNull(doc.ExcelTabs);
        assertEquals(0, doc.workbook.biffList().size());
    }

    @Test
    void loadAndWriteRefuseWithoutLicence() throws Exception {
        ExcelDocument doc = new ExcelDocument(2);
        // Ten zero bytes are given as input. The load throws, records an error and keeps both
        // sheets.
        assertThrows(Exception.class, () -> doc.easy_LoadXLSXFile(new ByteArrayInputStream(new byte[10])));
        assertFalse(doc.easy_getError().isEmpty());
        assertEquals(2, doc.SheetCount());
        assertThrows(Exception.class, () -> doc.easy_LoadXMLSpreadsheetFile(new ByteArrayInputStream(new byte[10])));
        assertEquals(2, doc.SheetCount());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The write throws before any byte reaches the stream, so the output stays empty and the
        // sheets are unchanged.
        assertThrows(Exception.class, () -> doc.easy_WriteXLSFile(out));
        assertFalse(doc.easy_getError().isEmpty());
        assertEquals(0, out.size());
        assertEquals("Sheet1 Sheet2", boundSheetNames(doc));
    }
}
