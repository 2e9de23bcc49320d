/*
 * Base for BIFF records: a record type number, a short-array payload that subclasses read at fixed
 * offsets, and a biff7 flag they test to pick a payload layout.
 */
package ObnoTec.biff;

public class BiffRecord {
    protected String recordName = "UNKNOWN";
    protected String recordDescription = "Unknown BIFF record";
    protected int recordType;
    protected short[] data;
    private boolean biff7 = false;

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    /**
     * Throws NullPointerException after clearData, or before any payload has been set.
     */
    public int getDataLength() {
        return getData().length;
    }

    public short[] getData() {
        return data;
    }

    public void setData(short[] data) {
        this.data = data;
    }

    public boolean getBiff7() {
        return biff7;
    }

    public void setBiff7(boolean biff7) {
        this.biff7 = biff7;
    }

    public void clearData() {
        data = null;
    }
}
