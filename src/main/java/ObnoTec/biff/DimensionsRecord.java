/*
 * Cell table size record of type 0x200 whose count offsets depend on getBiff7. Without the flag,
 * the row count is 4 bytes at offsets 4 to 7 and the column count is 2 bytes at 10 and 11. With
 * the flag, both are 2 bytes: rows at 2 and 3, columns at 6 and 7.
 */
package ObnoTec.biff;

import ObnoTec.Util.Conversion.ByteConversion;

public class DimensionsRecord extends BiffRecord {
    public DimensionsRecord(boolean bDefaults) {
        setRecordType(0x200);
        recordName = "DIMENSIONS";
        recordDescription = "Cell Table Size";
        if (bDefaults) {
            initDefaults();
        }
    }

    private void initDefaults() {
        // setBiff7 does not rearrange this array, so if the flag is set later, the row count is
        // read from offsets 2 and 3 of this same default payload instead of 4 to 7.
        data = new short[]{0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    }

    public long getRowCount() {
        long result;
        if (!getBiff7()) {
            result = ByteConversion.getLong(new short[]{getData()[4], getData()[5], getData()[6], getData()[7]});
        } else {
            result = ByteConversion.getInteger(new short[]{getData()[2], getData()[3]});
        }

        return result;
    }

    public void setRowCount(long nRowCount) {
        // Setters write the offsets that the getters read for the same getBiff7.
        short[] nBytes;
        if (!getBiff7()) {
            nBytes = ByteConversion.getBytes(nRowCount, 4);
            getData()[4] = nBytes[0];
            getData()[5] = nBytes[1];
            getData()[6] = nBytes[2];
            getData()[7] = nBytes[3];
        } else {
            nBytes = ByteConversion.getBytes(nRowCount, 2);
            getData()[2] = nBytes[0];
            getData()[3] = nBytes[1];
        }

        nBytes = null;
    }

    public int getColumnCount() {
        int result;
        if (!getBiff7()) {
            result = ByteConversion.getInteger(new short[]{getData()[10], getData()[11]});
        } else {
            result = ByteConversion.getInteger(new short[]{getData()[6], getData()[7]});
        }

        return result;
    }

    public void setColumnCount(int nColumnCount) {
        // Both layouts store the column count in 2 bytes; only the offsets differ.
        short[] nBytes = ByteConversion.getBytes(nColumnCount, 2);
        if (!getBiff7()) {
            getData()[10] = nBytes[0];
            getData()[11] = nBytes[1];
        } else {
            getData()[6] = nBytes[0];
            getData()[7] = nBytes[1];
        }

        nBytes = null;
    }
}
