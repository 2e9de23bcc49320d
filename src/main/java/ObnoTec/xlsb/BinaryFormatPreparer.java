package ObnoTec.xlsb;

import ObnoTec.ExcelDocument;

/**
 * Brings a document into the state the XLSB writers need.
 */
public class BinaryFormatPreparer {

    /**
     * Makes the current sheet one of the selected sheets. The workbook part names the active
     * sheet (BrtBookView itabCur) and each sheet part whether its tab is selected (BrtBeginWsView
     * fSelected), and the active sheet is always a selected one; so a current sheet that is out
     * of range or not selected gives way to the first selected sheet (the first sheet when none
     * is). Called once the sheets and their selection are final.
     */
    public void prepare(ExcelDocument document) {
        int current = document.getCurrentSheet();
        if (current < 0 || current >= document.SheetCount() || !document.easy_getSheetAt(current).IsSheetSelected()) {
            document.setCurrentSheet(Math.max(document.getFirstSelectedSheet(), 0));
        }
    }
}
