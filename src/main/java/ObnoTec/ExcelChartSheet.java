package ObnoTec;

/**
 * A chart sheet: a tab that plots a data range of one of the document's worksheets.
 */
public class ExcelChartSheet extends ExcelSheet {

    private String dataRange;
    private int direction;

    public ExcelChartSheet(String sheetName) {
        boundSheet.setSheetType(2);
        setSheetName(sheetName);
    }

    /**
     * Keeps the range the chart plots and the direction of its series.
     */
    public void setDataRange(String dataString, int direction, ExcelDocument document) {
        this.dataRange = dataString;
        this.direction = direction;
    }

    public String getDataRange() {
        return dataRange;
    }

    public int getDirection() {
        return direction;
    }

    public ExcelSheet Clone() {
        ExcelChartSheet copy = (ExcelChartSheet) copyTo(new ExcelChartSheet(getSheetName()));
        copy.dataRange = dataRange;
        copy.direction = direction;
        return copy;
    }
}
