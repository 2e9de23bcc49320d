/*
 * Read-only view of a string cell record of type 0x204: row at offsets 0 and 1, column at 2 and 3,
 * XF index at 4 and 5, and the string from offset 6.
 */
package ObnoTec.biff;

import ObnoTec.Util.Conversion.ByteConversion;

public class LabelRecord extends BiffRecord {
    public LabelRecord(boolean bDefaults) {
        setRecordType(0x204);
        recordName = "LABEL";
        recordDescription = "Cell Value, String Constant";
        if (bDefaults) {
            initDefaults();
        }
    }

    private void initDefaults() {
        // Defaults: the row and column bytes are all zero, followed by the XF index bytes and the
        // string from offset 6.
        data = new short[]{0, 0, 0, 0, 15, 0, 0, 0, 0};
    }

    public int getRow() {
        return ByteConversion.getInteger(new short[]{getData()[0], getData()[1]});
    }

    public int getColumn() {
        return ByteConversion.getInteger(new short[]{getData()[2], getData()[3]});
    }

    public int getXfIndex() {
        return ByteConversion.getInteger(new short[]{getData()[4], getData()[5]});
    }

    public String getString() {
        String result;
        if (!getBiff7()) {
            // Both layouts pass false as the string helpers' last argument.
            result = ByteConversion.get_cch_rgch_string(6, getData(), false);
        } else {
            result = ByteConversion.get_cch_rgch_stringBIFF7(6, getData(), false);
        }

        return result;
    }
}
