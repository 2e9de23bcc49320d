package ObnoTec;

import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BiffSheetBase;
import ObnoTec.biff.BoundSheetRecord;

/**
 * A tab of the document: a worksheet or a chart sheet. It owns its BOUNDSHEET record, which the
 * workbook's record list shares, and the records of its own substream.
 */
public abstract class ExcelSheet extends BiffSheetBase {

    /**
     * The sheet's BOUNDSHEET record; the same object stands in the workbook's record list.
     */
    protected BoundSheetRecord boundSheet = new BoundSheetRecord(true);
    private String sheetName = "";
    private boolean sheetSelected = false;

    /**
     * The sheet's records are built by the writers, so a new sheet holds none.
     */
    protected void PopulateSheet() {
    }

    public String getSheetName() {
        return sheetName;
    }

    /**
     * Sets the name, also in the BOUNDSHEET record.
     */
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
        boundSheet.setSheetName(sheetName);
    }

    public boolean IsSheetSelected() {
        return sheetSelected;
    }

    public void setSheetSelected(boolean sheetSelected) {
        this.sheetSelected = sheetSelected;
    }

    public BiffRecord getBOUNDSHEET() {
        return boundSheet;
    }

    /**
     * Sets the stream position of the sheet's BOF record, kept in its BOUNDSHEET record.
     */
    public void setOffsetBOF(long offset) {
        boundSheet.setStreamPosition(offset);
    }

    /**
     * Returns an independent copy of the sheet, with its own BOUNDSHEET record.
     */
    public abstract ExcelSheet Clone();

    /**
     * Copies the name, selection and BOUNDSHEET data of this sheet into copy.
     */
    protected ExcelSheet copyTo(ExcelSheet copy) {
        copy.boundSheet.setData(boundSheet.getData().clone());
        copy.sheetName = sheetName;
        copy.sheetSelected = sheetSelected;
        return copy;
    }
}
