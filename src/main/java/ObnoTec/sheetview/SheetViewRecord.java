package ObnoTec.sheetview;

import ObnoTec.Util.Conversion.BinaryConversion;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.biff.BiffRecord;

/**
 * Worksheet view record. Each short in data holds one byte of the record body. Accessors use fixed
 * offsets up to byte 21, so data must have at least 22 elements before any getter or setter runs.
 */
public class SheetViewRecord extends BiffRecord {
    public SheetViewRecord(boolean bDefaults) {
        setRecordType(0x189);
        recordName = "SHEETVIEW";
        recordDescription = "Worksheet View";
        if (bDefaults) {
            // Without defaults, data stays null and every accessor throws until setData supplies a
            // buffer.
            initDefaults();
        }
    }

    private void initDefaults() {
        // The default buffer puts 100 at byte 18, so getZoomScale reads 100 until it is changed.
        data = new short[]{220, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    public void setShowFormulas(boolean bShowFormulas) {
        // Bytes 0 and 1 form one 16-bit flag word. Only the one array entry is changed before both
        // bytes are rebuilt, so the other flags in the word keep their values.
        int intData0 = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] arrBit2 = BinaryConversion.getBits(intData0, 16);

        if (bShowFormulas)
            arrBit2[0] = 1;
        else arrBit2[0] = 0;

        intData0 = BinaryConversion.getInteger(arrBit2);

        short b2[] = ByteConversion.getBytes(intData0, 2);
        data[0] = b2[0];
        data[1] = b2[1];

        // Nulling these locals has no effect on the stored data, which was already written back
        // above.
        arrBit2 = null;
        b2 = null;
    }

    public boolean isShowFormulas() {
        int intData0 = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] arrBit2 = BinaryConversion.getBits(intData0, 16);

        if (arrBit2[0] == 1)
            return true;
        else return false;
    }

    public void setShowRowColHeaders(boolean bShowRowColHeaders) {
        int intData0 = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] arrBit2 = BinaryConversion.getBits(intData0, 16);

        if (bShowRowColHeaders)
            arrBit2[2] = 1;
        else arrBit2[2] = 0;

        intData0 = BinaryConversion.getInteger(arrBit2);

        short b2[] = ByteConversion.getBytes(intData0, 2);
        data[0] = b2[0];
        data[1] = b2[1];

        arrBit2 = null;
        b2 = null;
    }

    public boolean isShowRowColHeaders() {
        int intData0 = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] arrBit2 = BinaryConversion.getBits(intData0, 16);

        if (arrBit2[2] == 1)
            return true;
        else return false;
    }

    public void setFrozen(boolean bFrozen) {
        int intData0 = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] arrBit2 = BinaryConversion.getBits(intData0, 16);

        if (bFrozen)
            arrBit2[5] = 1;
        else arrBit2[5] = 0;

        intData0 = BinaryConversion.getInteger(arrBit2);

        short b2[] = ByteConversion.getBytes(intData0, 2);
        data[0] = b2[0];
        data[1] = b2[1];

        arrBit2 = null;
        b2 = null;
    }

    public boolean isFrozen() {
        int intData0 = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] arrBit2 = BinaryConversion.getBits(intData0, 16);

        if (arrBit2[5] == 1)
            return true;
        else return false;
    }

    public void setShowZeros(boolean bShowZeros) {
        int intData0 = ByteConversion.getInteger(new short[]{data[0], data[1]});
        int[] arrBit2 = BinaryConversion.getBits(intData0, 16);

        if (bShowZeros)
            arrBit2[6] = 1;
        else arrBit2[6] = 0;

        intData0 = BinaryConversion.getInteger(arrBit2);

        short b2[] = ByteConversion.getBytes(intData0, 2);
        data[0] = b2[0];
        data[1] = b2[1];

        arrBit2 = null;
        b2 = null;
    }

    public boolean isSelected() {
        // Returns true only when the whole 16-bit field equals 1. Any other nonzero value reads as
        // false.
        int intData0 = ByteConversion.getInteger(new short[]{data[2], data[3]});

        if (intData0 == 1)
            return true;
        else return false;
    }

    public void setSelected(boolean bSelected) {
        // The whole 16-bit field is rewritten as 0 or 1, so any other bits in bytes 2 and 3 are
        // cleared.
        int intData0 = 0;
        if (bSelected)
            intData0 = 1;

        short b2[] = ByteConversion.getBytes(intData0, 2);
        data[2] = b2[0];
        data[3] = b2[1];
        b2 = null;
    }

    public int getZoomScale() {
        int intData0 = ByteConversion.getInteger(new short[]{data[18], data[19]});

        return intData0;
    }

    public void setZoomScale(int nZoomScale) {
        // No range check is made here. The value is passed straight to a two-byte conversion.
        short b2[] = ByteConversion.getBytes(nZoomScale, 2);
        data[18] = b2[0];
        data[19] = b2[1];

        b2 = null;
    }

    public void setPageZoomScale(int nPageZoomScale) {
        // Bytes 20 and 21 have no matching getter in this class.
        short b2[] = ByteConversion.getBytes(nPageZoomScale, 2);
        data[20] = b2[0];
        data[21] = b2[1];

        b2 = null;
    }
}
