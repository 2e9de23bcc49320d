package ObnoTec.biff;

import ObnoTec.Util.Conversion.ByteConversion;

/**
 * SUPBOOK (430) of the workbook's own sheets: the sheet count, then the 0x0401 marker of an
 * internal reference.
 */
public class TabCountRecord extends BiffRecord {

    public TabCountRecord(boolean bDefaults) {
        setRecordType(430);
        recordName = "SUPBOOK";
        recordDescription = "Supporting Workbook";
        if (bDefaults) {
            data = new short[]{0, 0, 1, 4};
        }
    }

    public int getCount() {
        return ByteConversion.getInteger(new short[]{data[0], data[1]});
    }

    public void setCount(int count) {
        short[] bytes = ByteConversion.getBytes(count, 2);
        data[0] = bytes[0];
        data[1] = bytes[1];
    }
}
