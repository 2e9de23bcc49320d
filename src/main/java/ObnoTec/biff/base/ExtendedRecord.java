package ObnoTec.biff.base;

import ObnoTec.biff.BiffRecord;

/**
 * A record whose body a subclass may keep apart from the base data array. Until data is set, it
 * reads as an empty body.
 */
public class ExtendedRecord extends BiffRecord {

    public ExtendedRecord() {
    }

    @Override
    public short[] getData() {
        return data == null ? new short[0] : data;
    }
}
