/*
 * Abstract sheet that owns a list of BIFF records, which subclasses fill in PopulateSheet. The
 * constructor does not call PopulateSheet, so RestoreDefaults or the subclass must trigger it.
 */
package ObnoTec.biff;

public abstract class BiffSheetBase {

    protected  BiffList lBIFFList;

    public BiffSheetBase() {
        lBIFFList = new BiffList();
    }

    protected abstract void PopulateSheet();      

    public BiffList biffList(){
        return lBIFFList;
    }

    public long BIFFsLength(){
        long l = 0;
        BiffList biffList = biffList();
        int biffCount = biffList.size();
        for (int i = 0; i < biffCount; i++) {
            int dataLen = ((BiffRecord)biffList.elementAt(i)).getDataLength();
            // Each record counts 4 bytes on top of its payload, so payloads of 13 and 14 give 17 +
            // 18 = 35.
            l += 4 + dataLen;
        }

        return l;
    }

    protected long BIFFsLength(int firstRec, int lastRec){
        long l = 0;
        BiffList biffList = biffList();
        // Both bounds are inclusive.
        for (int i = firstRec; i <= lastRec; i++) {
            int dataLen = ((BiffRecord)biffList.elementAt(i)).getDataLength();
            l += 4 + dataLen;
        }

        return l;
    }

    public void Dispose() {
        for (int i = 0; i < lBIFFList.size(); i++) {
            ((BiffRecord)lBIFFList.elementAt(i)).clearData();
        }
        lBIFFList.clear();
    }

    public void RestoreDefaults(){
        // Unlike Dispose, this empties the list without clearing each record's data first.
        lBIFFList.clear();
        PopulateSheet();
    }
}
