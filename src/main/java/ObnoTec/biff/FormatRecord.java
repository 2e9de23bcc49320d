/*
 * Number format record of type 0x41E: a 2-byte format index at offsets 0 and 1, and the format
 * string from offset 2, read and written through the string helper chosen by getBiff7.
 */
package ObnoTec.biff;

import ObnoTec.Util.Conversion.ByteConversion;

public class FormatRecord extends BiffRecord {
    public FormatRecord(boolean bDefaults) {
        setRecordType(0x41E);
        recordName = "FORMAT";
        recordDescription = "Number Format";
        if (bDefaults) {
            initDefaults();
        }
    }

    private void initDefaults() {
        // Default payload with index bytes 0 and 0, then the format string from offset 2.
        data = new short[]{0, 0, 23, 0, 0, 34, 36, 34, 35, 44, 35, 35, 48, 95, 41, 59, 92, 40, 34, 36, 34, 35, 44, 35, 35, 48, 92, 41};
    }

    public int getFormatIndex() {
        return ByteConversion.getInteger(new short[]{getData()[0], getData()[1]});
    }

    public void setFormatIndex(int nFormatIndex) {
        short[] nBytes = ByteConversion.getBytes(nFormatIndex, 2);
        getData()[0] = nBytes[0];
        getData()[1] = nBytes[1];

        nBytes = null;
    }

    public String getFormatString() {
        String result;
        if (!getBiff7()) {
            // Without BIFF7, the helpers get false as their last argument, unlike the sheet and
            // font name accessors; with BIFF7 they get true. The getter and setter must pass the
            // same value.
            result = ByteConversion.get_cch_rgch_string(2, getData(), false);
        } else {
            result = ByteConversion.get_cch_rgch_stringBIFF7(2, getData(), true);
        }

        return result;
    }

    public void setFormatString(String szFormatString) {
        // This replaces the data array rather than editing it in place, in the layout and with the
        // count size that getFormatString reads.
        if (!getBiff7()) {
            setData(ByteConversion.set_cch_rgch_string(2, getData(), szFormatString, false));
        } else {
            setData(ByteConversion.set_cch_rgch_stringBIFF7(2, getData(), szFormatString, true));
        }
    }
}
