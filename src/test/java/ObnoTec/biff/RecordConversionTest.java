/*
 * Tests the record classes through their own setters and getters, so the packing of strings,
 * integers and bit flags into each record's data is checked without building a workbook. Records
 * built with true start with default contents, such as the sheet name Sheet and the font Arial at
 * 10 points. The BIFF7 test switches records to that layout before setting values, so setter and
 * getter work on the same layout.
 */
package ObnoTec.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.sheetview.SheetViewRecord;
import org.junit.jupiter.api.Test;

/**
 * The byte and bit conversions that every record rests on, through the records' own accessors.
 */
class RecordConversionTest {

    @Test
    void sheetNameKeepsEightAndSixteenBitCharacters() {
        BoundSheetRecord record = new BoundSheetRecord(true);
        assertEquals("Sheet", record.getSheetName());
        record.setSheetName("Daten");
        // For the ASCII name Daten, the data is its 5 characters plus 8 further bytes, so each of
        // these characters takes one byte.
        assertEquals(5 + 8, record.getDataLength());
        assertEquals("Daten", record.getSheetName());
        // Ü still fits in 8 bits, but the last character lies above 0xFF; the flag at data index 7
        // turns to 1, and the name must still read back whole.
        record.setSheetName("Übersicht\u4e2d");
        assertEquals(1, record.getData()[7]);
        assertEquals("Übersicht\u4e2d", record.getSheetName());
    }

    @Test
    void fontNameAndHeightReadBack() {
        FontRecord font = new FontRecord(true);
        assertEquals("Arial", font.getFontName());
        assertEquals(10, font.getHeightPoints());
        assertEquals(0x7FFF, font.getColorIndex());
        font.setFontName("Calibri");
        assertEquals("Calibri", font.getFontName());
    }

    @Test
    void biff7RecordsReadBackWhatTheirSettersWrite() {
        FontRecord font = new FontRecord(true);
        font.setBiff7(true);
        font.setFontName("Tahoma");
        assertEquals("Tahoma", font.getFontName());
        BoundSheetRecord sheet = new BoundSheetRecord(true);
        sheet.setBiff7(true);
        sheet.setSheetName("Daten");
        assertEquals("Daten", sheet.getSheetName());
        FormatRecord format = new FormatRecord(true);
        format.setBiff7(true);
        format.setFormatString("0.00");
        assertEquals("0.00", format.getFormatString());
        DimensionsRecord dimensions = new DimensionsRecord(true);
        dimensions.setBiff7(true);
        // Both counts are set and read in the BIFF7 layout chosen above.
        dimensions.setRowCount(300);
        dimensions.setColumnCount(12);
        assertEquals(300, dimensions.getRowCount());
        assertEquals(12, dimensions.getColumnCount());
    }

    @Test
    void streamPositionTakesFourBytes() {
        BoundSheetRecord record = new BoundSheetRecord(true);
        // The value exceeds Integer.MAX_VALUE, so it must round-trip as an unsigned 32-bit number.
        // It is stored low byte first: 0x02 lands at index 0 and 0xC0 at index 3.
        record.setStreamPosition(0xC0A80102L);
        assertEquals(0x02, record.getData()[0]);
        assertEquals(0xC0, record.getData()[3]);
        assertEquals(0xC0A80102L, record.getStreamPosition());
    }

    @Test
    void flagInBitFieldLeavesItsNeighbours() {
        FontRecord font = new FontRecord(true);
        // Setting one flag and then clearing it must leave the neighbouring italic bit untouched
        // in either order.
        font.setStrikeOut(true);
        assertTrue(font.isStrikeOut());
        assertFalse(font.isItalic());
        font.setItalic(true);
        font.setStrikeOut(false);
        assertFalse(font.isStrikeOut());
        assertTrue(font.isItalic());
    }

    @Test
    void sheetViewGettersReadTheirSettersBits() {
        SheetViewRecord view = new SheetViewRecord(true);
        // Defaults: formulas hidden, row and column headers shown, panes not frozen; each setter
        // then flips exactly one of them.
        assertFalse(view.isShowFormulas());
        assertTrue(view.isShowRowColHeaders());
        assertFalse(view.isFrozen());
        view.setShowFormulas(true);
        view.setShowRowColHeaders(false);
        view.setFrozen(true);
        assertTrue(view.isShowFormulas());
        assertFalse(view.isShowRowColHeaders());
        assertTrue(view.isFrozen());
    }
}
