package ObnoTec.biff;

import ObnoTec.Util.Conversion.ByteConversion;

/**
 * TABID (317): one 2-byte sheet id per tab, in tab order.
 */
public class CalcModeRecord extends BiffRecord {

    public CalcModeRecord(boolean bDefaults) {
        setRecordType(317);
        recordName = "TABID";
        recordDescription = "Sheet Tab Index Array";
        data = new short[0];
    }

    /**
     * Appends the id of a new tab, one more than the largest id held.
     */
    public void increment() {
        int next = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            next = Math.max(next, ByteConversion.getInteger(new short[]{data[i], data[i + 1]}));
        }
        short[] id = ByteConversion.getBytes(next + 1, 2);
        short[] result = new short[data.length + 2];
        System.arraycopy(data, 0, result, 0, data.length);
        result[data.length] = id[0];
        result[data.length + 1] = id[1];
        data = result;
    }

    /**
     * Removes the last id.
     */
    public void decrement() {
        if (data.length >= 2) {
            short[] result = new short[data.length - 2];
            System.arraycopy(data, 0, result, 0, result.length);
            data = result;
        }
    }

    /**
     * The number of ids held.
     */
    public int getCount() {
        return data.length / 2;
    }
}
