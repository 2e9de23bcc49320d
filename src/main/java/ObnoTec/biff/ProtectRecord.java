/*
 * Keeps the flag in the first of two body bytes; only exactly 1 reads as protected, and setting it
 * leaves the second byte unchanged.
 */
package ObnoTec.biff;

/**
 * PROTECT (18): 1 when the workbook structure is protected, else 0.
 */
public class ProtectRecord extends BiffRecord {

    public ProtectRecord(boolean bDefaults) {
        setRecordType(18);
        recordName = "PROTECT";
        recordDescription = "Protection Flag";
        if (bDefaults) {
            data = new short[]{0, 0};
        }
    }

    public boolean isProtected() {
        return data[0] == 1;
    }

    public void setProtected(boolean bProtected) {
        data[0] = (short) (bProtected ? 1 : 0);
    }
}
