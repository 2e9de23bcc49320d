package ObnoTec.biff;

/**
 * WINDOWPROTECT (25): 1 when the workbook windows are protected, else 0; read and set as PROTECT.
 */
public class WindowProtectRecord extends ProtectRecord {

    public WindowProtectRecord(boolean bDefaults) {
        super(bDefaults);
        setRecordType(25);
        recordName = "WINDOWPROTECT";
        recordDescription = "Windows Are Protected";
    }
}
