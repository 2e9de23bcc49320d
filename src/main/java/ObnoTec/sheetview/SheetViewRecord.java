/*
 * Worksheet view record of type 0x189: a 16-bit flag word at offsets 0 and 1, a 2-byte selected
 * value at 2 and 3, a zoom scale at 18 and 19, and a page zoom scale written at 20 and 21. Flag
 * accessors expand the word into a 16-element array with getBits, read or change one element, and
 * pack it back into both bytes, so they leave each other's elements as read. All accessors use the
 * data field directly.
 */
package ObnoTec.sheetview;

import ObnoTec.Util.Conversion.BinaryConversion;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.biff.BiffRecord;

public class SheetViewRecord extends BiffRecord {
    public SheetViewRecord(boolean bDefaults) {
        setRecordType(0x189);
        recordName = "SHEETVIEW";
        recordDescription = "Worksheet View";
        if (bDefaults) {
            initDefaults();
        }
    }

    private void initDefaults() {
        // 30-element default payload: flags in the first two bytes, a zero selected value at
        // offsets 2 and 3, and zoom bytes at 18 and 19.
        data = new short[]{220, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    public void setShowFormulas(boolean bShowFormulas) {
        int nFlags = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] bits = BinaryConversion.getBits(nFlags, 16);

        // Show formulas is element 0 of the flag array.
        if (bShowFormulas)
            bits[0] = 1;
        else bits[0] = 0;

        nFlags = BinaryConversion.getInteger(bits);

        short nBytes[] = ByteConversion.getBytes(nFlags, 2);
        data[0] = nBytes[0];
        data[1] = nBytes[1];

        bits = null;
        nBytes = null;
    }

    public boolean isShowFormulas() {
        int nFlags = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] bits = BinaryConversion.getBits(nFlags, 16);

        if (bits[0] == 1)
            return true;
        else return false;
    }

    public void setShowRowColHeaders(boolean bShowRowColHeaders) {
        int nFlags = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] bits = BinaryConversion.getBits(nFlags, 16);

        // Row and column headers are element 2.
        if (bShowRowColHeaders)
            bits[2] = 1;
        else bits[2] = 0;

        nFlags = BinaryConversion.getInteger(bits);

        short nBytes[] = ByteConversion.getBytes(nFlags, 2);
        data[0] = nBytes[0];
        data[1] = nBytes[1];

        bits = null;
        nBytes = null;
    }

    public boolean isShowRowColHeaders() {
        int nFlags = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] bits = BinaryConversion.getBits(nFlags, 16);

        if (bits[2] == 1)
            return true;
        else return false;
    }

    public void setFrozen(boolean bFrozen) {
        int nFlags = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] bits = BinaryConversion.getBits(nFlags, 16);

        // Frozen is element 5 of the same array; unlike the sheet window record, this view keeps
        // all its flags in one 2-byte word.
        if (bFrozen)
            bits[5] = 1;
        else bits[5] = 0;

        nFlags = BinaryConversion.getInteger(bits);

        short nBytes[] = ByteConversion.getBytes(nFlags, 2);
        data[0] = nBytes[0];
        data[1] = nBytes[1];

        bits = null;
        nBytes = null;
    }

    public boolean isFrozen() {
        int nFlags = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] bits = BinaryConversion.getBits(nFlags, 16);

        if (bits[5] == 1)
            return true;
        else return false;
    }

    public void setShowZeros(boolean bShowZeros) {
        int nFlags = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] bits = BinaryConversion.getBits(nFlags, 16);

        // Show zeros is element 6 of the flag array.
        if (bShowZeros)
            bits[6] = 1;
        else bits[6] = 0;

        nFlags = BinaryConversion.getInteger(bits);

        short nBytes[] = ByteConversion.getBytes(nFlags, 2);
        data[0] = nBytes[0];
        data[1] = nBytes[1];

        bits = null;
        nBytes = null;
    }

    public boolean isSelected() {
        int nSelected = ByteConversion.getInteger(new short[]{data[2], data[3]});

        // Only a stored value of exactly 1 reads as selected; 0, 2 or any other value reads as
        // false.
        if (nSelected == 1)
            return true;
        else return false;
    }

    public void setSelected(boolean bSelected) {
        // Writes 1 or 0, the two values isSelected tells apart.
        int nSelected = 0;
        if (bSelected)
            nSelected = 1;

        short nBytes[] = ByteConversion.getBytes(nSelected, 2);
        data[2] = nBytes[0];
        data[3] = nBytes[1];
        nBytes = null;
    }

    public int getZoomScale() {
        // Returns the 2-byte value unscaled; setZoomScale writes it back with no range check.
        return ByteConversion.getInteger(new short[]{data[18], data[19]});
    }

    public void setZoomScale(int nZoomScale) {
        short nBytes[] = ByteConversion.getBytes(nZoomScale, 2);
        data[18] = nBytes[0];
        data[19] = nBytes[1];

        nBytes = null;
    }

    public void setPageZoomScale(int nPageZoomScale) {
        // Writes offsets 20 and 21, next to the zoom scale at 18 and 19.
        short nBytes[] = ByteConversion.getBytes(nPageZoomScale, 2);
        data[20] = nBytes[0];
        data[21] = nBytes[1];

        nBytes = null;
    }
}
