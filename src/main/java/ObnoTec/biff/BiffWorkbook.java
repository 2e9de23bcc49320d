package ObnoTec.biff;

/**
 * The global records of a BIFF8 workbook stream. The BOUNDSHEET records of the sheets stand in
 * one block before COUNTRY and SUPBOOK; the writer adds fonts, formats, cell formats and the
 * shared strings.
 */
public class BiffWorkbook extends BiffSheetBase {

    /**
     * Builds the default global records: BOF, the interface and access records, CODEPAGE (UTF-16),
     * TABID, WINDOW1, DATEMODE (1900), PRECISION, the default font, COUNTRY, the internal SUPBOOK
     * and EOF.
     */
    public void PopulateSheet() {
        add(2057, 0, 6, 5, 0, 0xBB, 0x0D, 0xCC, 0x07, 0, 0, 0, 0, 6, 1, 0, 0);
        add(225, 0xB0, 4);
        add(193, 0, 0);
        add(226);
        short[] access = new short[112];
        java.util.Arrays.fill(access, (short) 32);
        access[0] = 7;
        access[1] = 0;
        access[2] = 0;
        String user = "ObnoTec";
        for (int i = 0; i < user.length(); i++) {
            access[3 + i] = (short) user.charAt(i);
        }
        BiffRecord writeAccess = new BiffRecord();
        writeAccess.setRecordType(92);
        writeAccess.setData(access);
        lBIFFList.add(writeAccess);
        add(66, 0xB0, 4);
        add(353, 0, 0);
        lBIFFList.add(new CalcModeRecord(true));
        add(156, 14, 0);
        add(61, 0x68, 1, 0x0E, 1, 0x5C, 0x3A, 0xBE, 0x23, 0x38, 0, 0, 0, 0, 0, 1, 0, 0x58, 2);
        add(64, 0, 0);
        add(141, 0, 0);
        add(34, 0, 0);
        add(14, 1, 0);
        add(439, 0, 0);
        add(218, 0, 0);
        lBIFFList.add(new FontRecord(true));
        add(140, 1, 0, 1, 0);
        lBIFFList.add(new TabCountRecord(true));
        add(10);
    }

    private void add(int type, int... bytes) {
        BiffRecord record = new BiffRecord();
        record.setRecordType(type);
        short[] data = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (short) bytes[i];
        }
        record.setData(data);
        lBIFFList.add(record);
    }

    /**
     * Returns a copy of the global records, each record its own copy, without the sheets'
     * BOUNDSHEET records and with no TABID entries, so the sheets can be added to it again.
     */
    public BiffWorkbook copy() {
        BiffWorkbook copy = new BiffWorkbook();
        for (int i = 0; i < lBIFFList.size(); i++) {
            BiffRecord record = (BiffRecord) lBIFFList.elementAt(i);
            if (record.getRecordType() == 133) {
                continue;
            }
            BiffRecord newRecord;
            if (record instanceof CalcModeRecord) {
                newRecord = new CalcModeRecord(true);
            } else {
                try {
                    newRecord = record.getClass().getConstructor(boolean.class).newInstance(false);
                } catch (ReflectiveOperationException ex) {
                    try {
                        newRecord = record.getClass().getConstructor().newInstance();
                    } catch (ReflectiveOperationException ex2) {
                        newRecord = new BiffRecord();
                    }
                }
                newRecord.setRecordType(record.getRecordType());
                newRecord.setBiff7(record.getBiff7());
                newRecord.setData(record.getData() == null ? null : record.getData().clone());
            }
            copy.lBIFFList.add(newRecord);
        }
        return copy;
    }
}
