package ObnoTec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chart sheet: a tab that plots a data range of one of the document's worksheets as a
 * clustered column chart.
 */
public class ExcelChartSheet extends ExcelSheet {

    private static final Pattern RANGE = Pattern.compile("=?(?:'?([^'!]+)'?!)?\\$?([A-Za-z]+)\\$?(\\d+)(?::\\$?([A-Za-z]+)\\$?(\\d+))?");

    private String dataRange;
    private String dataSheetName;
    private int[] dataBounds;
    private int direction;

    public ExcelChartSheet(String sheetName) {
        boundSheet.setSheetType(2);
        setSheetName(sheetName);
    }

    /**
     * Sets the range the chart plots, such as "Sheet1!$A$1:$C$4" (with or without "=" and "$";
     * without a sheet name, the document's first worksheet). direction 0 takes the series from
     * the rows: the first column names them and the first row gives the categories; direction 1
     * takes them from the columns: the first row names them and the first column gives the
     * categories. A range that does not name a worksheet of the document leaves the chart with no
     * series.
     */
    public void setDataRange(String dataString, int direction, ExcelDocument document) {
        this.dataRange = dataString;
        this.direction = direction;
        this.dataSheetName = null;
        this.dataBounds = null;
        Matcher m = dataString == null ? null : RANGE.matcher(dataString.trim());
        if (m == null || !m.matches()) {
            return;
        }
        ExcelWorksheet sheet = null;
        for (int i = 0; i < document.SheetCount() && sheet == null; i++) {
            ExcelSheet tab = document.easy_getSheetAt(i);
            if (tab instanceof ExcelWorksheet && (m.group(1) == null || tab.getSheetName().equalsIgnoreCase(m.group(1)))) {
                sheet = (ExcelWorksheet) tab;
            }
        }
        if (sheet == null) {
            return;
        }
        int row1 = Integer.parseInt(m.group(3)) - 1;
        int col1 = columnIndex(m.group(2));
        int row2 = m.group(5) == null ? row1 : Integer.parseInt(m.group(5)) - 1;
        int col2 = m.group(4) == null ? col1 : columnIndex(m.group(4));
        dataSheetName = sheet.getSheetName();
        dataBounds = new int[]{Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2)};
    }

    private static int columnIndex(String letters) {
        int index = 0;
        for (char c : letters.toUpperCase().toCharArray()) {
            index = index * 26 + (c - 'A' + 1);
        }
        return index - 1;
    }

    /**
     * The range text as it was given, or null.
     */
    public String getDataRange() {
        return dataRange;
    }

    /**
     * The name of the worksheet the range lies on, or null when the chart has no series.
     */
    public String getDataSheetName() {
        return dataSheetName;
    }

    /**
     * The range as 0-based {firstRow, firstColumn, lastRow, lastColumn}, or null.
     */
    public int[] getDataBounds() {
        return dataBounds;
    }

    /**
     * 0 for series in rows, 1 for series in columns.
     */
    public int getDirection() {
        return direction;
    }

    public ExcelSheet Clone() {
        ExcelChartSheet copy = (ExcelChartSheet) copyTo(new ExcelChartSheet(getSheetName()));
        copy.dataRange = dataRange;
        copy.dataSheetName = dataSheetName;
        copy.dataBounds = dataBounds == null ? null : dataBounds.clone();
        copy.direction = direction;
        return copy;
    }
}
