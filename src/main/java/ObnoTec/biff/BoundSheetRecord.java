/*
 * Sheet entry record of type 0x85. Its payload holds a 4-byte stream position at offsets 0 to 3, a
 * visibility byte at 4, a sheet type byte at 5, and the sheet name from offset 6. The name
 * accessors pick a string helper by getBiff7, while the fixed fields are read the same way in both
 * layouts.
 */
package ObnoTec.biff;

import ObnoTec.Util.Conversion.ByteConversion;

public class BoundSheetRecord extends BiffRecord {
    public BoundSheetRecord(boolean bDefaults) {
        setRecordType(0x85);
        recordName = "BOUNDSHEET";
        recordDescription = "Sheet Information ";
        if (bDefaults) {
            initDefaults();
        }
    }

    private void initDefaults() {
        // Default payload: zero stream position, visibility and type, followed by a name string
        // from offset 6.
        data = new short[]{0, 0, 0, 0, 0, 0, 5, 0, 83, 104, 101, 101, 116};
    }

    public long getStreamPosition() {
        // Each accessor indexes getData directly, so a payload must be set first; after clearData
        // this throws NullPointerException.
        return ByteConversion.getLong(new short[]{getData()[0], getData()[1], getData()[2], getData()[3]});
    }

    public void setStreamPosition(long nPos) {
        short[] nBytes = ByteConversion.getBytes(nPos, 4);
        getData()[0] = nBytes[0];
        getData()[1] = nBytes[1];
        getData()[2] = nBytes[2];
        getData()[3] = nBytes[3];

        nBytes = null;
    }

    public String getSheetName() {
        String result;
        if (!getBiff7()) {
            result = ByteConversion.get_cch_rgch_string(6, getData(), true);
        } else {
            result = ByteConversion.get_cch_rgch_stringBIFF7(6, getData(), true);
        }

        return result;
    }

    public void setSheetName(String szSheetName) {
        // Writes the layout that getSheetName reads and replaces the data array.
        if (!getBiff7()) {
            setData(ByteConversion.set_cch_rgch_string(6, getData(), szSheetName, true));
        } else {
            setData(ByteConversion.set_cch_rgch_stringBIFF7(6, getData(), szSheetName, true));
        }
    }

    public int getSheetType() {
        return getData()[5];
    }

    public void setSheetType(int nSheetType) {
        // The int is cast to short with no range check.
        getData()[5] = (short) nSheetType;
    }

    public int getVisibility() {
        return getData()[4];
    }

    public void setVisibility(int nVisibility) {
        getData()[4] = (short) nVisibility;
    }
}
