package ObnoTec.biff;

/**
 * WINDOWPROTECT (25): 1 when the workbook windows are protected, else 0.
 */
public class WindowProtectRecord extends BiffRecord {

    public WindowProtectRecord(boolean bDefaults) {
        setRecordType(25);
        recordName = "WINDOWPROTECT";
        recordDescription = "Windows Are Protected";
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
