package ObnoTec.biff;

import java.util.Vector;

/**
 * The records of a workbook or sheet in stream order. The BOUNDSHEET records (133) stand in one
 * block in tab order, so sheet k's record is at indexOfRecord(133) + k.
 */
public class BiffList extends Vector<Object> {

    /**
     * Records that follow the BOUNDSHEET block in a workbook stream: COUNTRY, SUPBOOK, EXTERNSHEET,
     * NAME, SST, EXTSST and EOF.
     */
    private static final int[] AFTER_BOUNDSHEETS = {140, 430, 23, 24, 252, 255, 10};

    /**
     * Returns the first record of the given type, or null.
     */
    public BiffRecord findRecord(int recordType) {
        int index = find(recordType);
        return index < 0 ? null : (BiffRecord) elementAt(index);
    }

    /**
     * Returns the index of the first record of the given type. When there is none, a BOUNDSHEET
     * gives the index its block would start at, any other type -1.
     */
    public int indexOfRecord(int recordType) {
        int index = find(recordType);
        if (index < 0 && recordType == 133) {
            index = size();
            for (int i = 0; i < size(); i++) {
                int type = ((BiffRecord) elementAt(i)).getRecordType();
                for (int after : AFTER_BOUNDSHEETS) {
                    if (type == after && i < index) {
                        index = i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Adds a record: a BOUNDSHEET after the last one, so the block stays whole; any other record
     * before the EOF record when there is one, else at the end.
     */
    public void addRecord(BiffRecord record) {
        int index;
        if (record.getRecordType() == 133) {
            index = indexOfRecord(133);
            while (index < size() && ((BiffRecord) elementAt(index)).getRecordType() == 133) {
                index++;
            }
        } else {
            index = find(10);
            if (index < 0) {
                index = size();
            }
        }
        insertElementAt(record, index);
    }

    private int find(int recordType) {
        for (int i = 0; i < size(); i++) {
            if (((BiffRecord) elementAt(i)).getRecordType() == recordType) {
                return i;
            }
        }
        return -1;
    }
}
