package ObnoTec;

import ObnoTec.biff.BiffRecord;
import ObnoTec.loader.RangeParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chart sheet: a tab that plots a data range of one of the document's worksheets as a
 * clustered column chart.
 */
public class ExcelChartSheet extends ExcelSheet {

    private static final Pattern RANGE = Pattern.compile("=?(?:(?:'((?:[^']|'')+)'|([^'!]+))!)?\\$?([A-Za-z]{1,3})\\$?(\\d{1,7})(?::\\$?([A-Za-z]{1,3})\\$?(\\d{1,7}))?");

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
        Object[] reference = parse(dataString);
        if (reference == null) {
            return;
        }
        ExcelWorksheet sheet = null;
        for (int i = 0; i < document.SheetCount() && sheet == null; i++) {
            ExcelSheet tab = document.easy_getSheetAt(i);
            if (tab instanceof ExcelWorksheet && (reference[0] == null || tab.getSheetName().equalsIgnoreCase((String) reference[0]))) {
                sheet = (ExcelWorksheet) tab;
            }
        }
        if (sheet == null) {
            return;
        }
        dataSheetName = sheet.getSheetName();
        dataBounds = (int[]) reference[1];
    }

    /**
     * Sets the range from the series a file holds, each {name, categories, values} as reference
     * text such as "Sheet1!$B$1" (null where the series has none): the range spans the references
     * on the sheet of the first series' values, and the series are in columns (direction 1) when
     * that series' name stands in the column of its values or, with no name, when its values
     * span rows. With no values the chart keeps no range.
     */
    public void setSeries(List<String[]> series, ExcelDocument document) {
        Object[] first = null;
        int[] range = null;
        int seriesDirection = 0;
        for (String[] formulas : series) {
            Object[] values = parse(formulas[2]);
            if (first == null && values != null) {
                first = values;
                int[] bounds = (int[]) values[1];
                range = bounds.clone();
                Object[] name = parse(formulas[0]);
                seriesDirection = (name != null ? ((int[]) name[1])[1] == bounds[1] : bounds[0] != bounds[2]) ? 1 : 0;
            }
            for (String formula : formulas) {
                Object[] reference = parse(formula);
                if (first != null && reference != null && Objects.equals(reference[0], first[0])) {
                    int[] bounds = (int[]) reference[1];
                    range = new int[]{Math.min(range[0], bounds[0]), Math.min(range[1], bounds[1]), Math.max(range[2], bounds[2]), Math.max(range[3], bounds[3])};
                }
            }
        }
        if (first != null) {
            setDataRange(reference((String) first[0], range), seriesDirection, document);
        }
    }

    /**
     * {sheet name or null, {firstRow, firstColumn, lastRow, lastColumn}} of a reference such as
     * "'My sheet'!$A$1:$C$4", or null when the text is none.
     */
    private static Object[] parse(String text) {
        Matcher m = text == null ? null : RANGE.matcher(text.trim());
        if (m == null || !m.matches()) {
            return null;
        }
        int row1 = Integer.parseInt(m.group(4)) - 1;
        int col1 = RangeParser.column(m.group(3));
        int row2 = m.group(6) == null ? row1 : Integer.parseInt(m.group(6)) - 1;
        int col2 = m.group(5) == null ? col1 : RangeParser.column(m.group(5));
        return new Object[]{m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2),
            new int[]{Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2)}};
    }

    /**
     * The absolute reference of the 0-based bounds {r1, c1, r2, c2}, such as "Sheet1!$B$2:$B$4"
     * or "'My sheet'!$A$1": the sheet name (left out when null) quoted when a formula needs it.
     */
    public static String reference(String sheetName, int[] bounds) {
        String text = cell(bounds[0], bounds[1]) + (bounds[0] == bounds[2] && bounds[1] == bounds[3] ? "" : ":" + cell(bounds[2], bounds[3]));
        if (sheetName == null) {
            return text;
        }
        boolean plain = sheetName.matches("[A-Za-z_][A-Za-z0-9_.]*") && !sheetName.matches("(?i)[A-Z]{1,3}\\d+|R\\d*C?\\d*|C\\d*");
        return (plain ? sheetName : "'" + sheetName.replace("'", "''") + "'") + "!" + text;
    }

    private static String cell(int row, int column) {
        return "$" + RangeParser.columnName(column) + "$" + (row + 1);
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

    /**
     * The series the writers write, each {name cell, categories, values} as 0-based bounds
     * {r1, c1, r2, c2} on the data sheet: one per column but the first (direction 1) or per row
     * but the first. None when the chart has no range, the range is a single row or column, or
     * its sheet is no longer in the document.
     */
    public int[][][] getSeries(ExcelDocument document) {
        int[] b = dataBounds;
        int position = b == null ? -1 : document.easy_getSheetPosition(dataSheetName);
        if (position < 0 || b[0] == b[2] || b[1] == b[3] || !(document.easy_getSheetAt(position) instanceof ExcelWorksheet)) {
            return new int[0][][];
        }
        boolean columns = direction == 1;
        int[][][] series = new int[columns ? b[3] - b[1] : b[2] - b[0]][][];
        for (int k = 0; k < series.length; k++) {
            int row = b[0] + k + 1;
            int column = b[1] + k + 1;
            series[k] = columns
                    ? new int[][]{{b[0], column, b[0], column}, {b[0] + 1, b[1], b[2], b[1]}, {b[0] + 1, column, b[2], column}}
                    : new int[][]{{row, b[1], row, b[1]}, {b[0], b[1] + 1, b[0], b[3]}, {row, b[1] + 1, row, b[3]}};
        }
        return series;
    }

    /**
     * Whether every cell of the bounds on the data sheet holds a number, as categories written as
     * numbers must.
     */
    public boolean isNumeric(int[] bounds, ExcelDocument document) {
        ExcelTable table = ((ExcelWorksheet) document.easy_getSheet(dataSheetName)).easy_getExcelTable();
        for (int r = bounds[0]; r <= bounds[2]; r++) {
            for (int c = bounds[1]; c <= bounds[3]; c++) {
                ExcelCell cell = table.easy_getCellAt(r, c);
                String type = cell == null ? null : cell.getDataType();
                if (type == null || type.equals("automatic")) {
                    type = table.easy_getColumnAt(c).getDataType();
                }
                try {
                    if (cell == null || !(type == null || type.equals("automatic") || type.equals("numeric")) || !Double.isFinite(Double.parseDouble(cell.getValue()))) {
                        return false;
                    }
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The BIFF8 records of the chart between the BOF and the WINDOW2 of its substream ([MS-XLS]
     * 2.1.7.20.1): page setup, a clustered column chart with a SERIES per series whose AI records
     * link by ptgRef3d and ptgArea3d to the data sheet's cells (the EXTERNSHEET entry of a sheet
     * being its tab index), category and value axes, and the series data indexes without cached
     * values.
     */
    public List<BiffRecord> getChartRecords(ExcelDocument document) {
        List<BiffRecord> list = new ArrayList<>();
        // HEADER, FOOTER, HCENTER, VCENTER, SETUP (no printer settings, 0.5" margins), PRINTSIZE
        // (fit the page), UNITS, CHART (500 x 300 points), BEGIN, PLOTGROWTH
        add(list, 0x14, 0);
        add(list, 0x15, 0);
        add(list, 0x83, 2);
        add(list, 0x84, 2);
        add(list, 0xA1, 34, 0, 100, 1, 1, 1, 4, 0, 0, 0, 0, 0, 0x3FE0, 0, 0, 0, 0x3FE0, 1);
        add(list, 0x33, 2, 2);
        add(list, 0x1001, 2);
        add(list, 0x1002, 16, 0, 0, 0, 0, 0, 500, 0, 300);
        add(list, 0x1033, 0);
        add(list, 0x1064, 8, 0, 1, 0, 1);
        int sheetIndex = document.easy_getSheetPosition(dataSheetName);
        for (int[][] series : getSeries(document)) {
            // SERIES (text or numeric categories, numeric values), BEGIN, AI for the name, the
            // values, the categories and the bubble sizes (none), SERTOCRT, END
            int count = series[2][2] - series[2][0] + series[2][3] - series[2][1] + 1;
            add(list, 0x1003, 12, isNumeric(series[1], document) ? 1 : 3, 1, count, count, 1, 0);
            add(list, 0x1033, 0);
            for (int id = 0; id < 4; id++) {
                int[] bounds = id == 3 ? null : series[id == 0 ? 0 : 3 - id];
                boolean area = bounds != null && (bounds[0] != bounds[2] || bounds[1] != bounds[3]);
                int size = bounds == null ? 0 : area ? 11 : 7;
                short[] data = add(list, 0x1051, 8 + size, id | (bounds == null ? 1 : 2) << 8, 0, 0, size).getData();
                if (bounds != null) {
                    data[8] = (short) (area ? 0x3B : 0x3A);
                    int[] words = area ? new int[]{sheetIndex, bounds[0], bounds[2], bounds[1], bounds[3]} : new int[]{sheetIndex, bounds[0], bounds[1]};
                    for (int i = 0; i < words.length; i++) {
                        data[9 + 2 * i] = (short) (words[i] & 0xFF);
                        data[10 + 2 * i] = (short) (words[i] >> 8 & 0xFF);
                    }
                }
            }
            add(list, 0x1045, 2);
            add(list, 0x1034, 0);
        }
        // SHTPROPS (plot visible cells only), AXESUSED, AXISPARENT, BEGIN, POS
        add(list, 0x1044, 4, 2);
        add(list, 0x1046, 2, 1);
        add(list, 0x1041, 18);
        add(list, 0x1033, 0);
        add(list, 0x104F, 20, 2, 2);
        // the category axis: AXIS, BEGIN, CATSERRANGE, AXCEXT (automatic), END
        add(list, 0x101D, 18, 0);
        add(list, 0x1033, 0);
        add(list, 0x1020, 8, 1, 1, 1, 1);
        add(list, 0x1062, 18, 0, 0, 1, 0, 1, 0, 0, 0, 0xEF);
        add(list, 0x1034, 0);
        // the value axis: AXIS, BEGIN, VALUERANGE (automatic), END
        add(list, 0x101D, 18, 1);
        add(list, 0x1033, 0);
        add(list, 0x101F, 42).getData()[40] = 0x1F;
        add(list, 0x1034, 0);
        // CHARTFORMAT, BEGIN, BAR (columns, gap 150%), CRTLINK, END; the ENDs of AXISPARENT and CHART
        add(list, 0x1014, 20);
        add(list, 0x1033, 0);
        add(list, 0x1017, 6, 0, 150, 0);
        add(list, 0x1022, 10);
        add(list, 0x1034, 0);
        add(list, 0x1034, 0);
        add(list, 0x1034, 0);
        // the series data: DIMENSIONS, SIINDEX for the values, the categories and the bubble sizes
        add(list, 0x200, 14);
        for (int i = 1; i <= 3; i++) {
            add(list, 0x1065, 2, i);
        }
        return list;
    }

    /**
     * Adds a record of length bytes that start with the 2-byte little-endian words, zeros after.
     */
    private static BiffRecord add(List<BiffRecord> list, int type, int length, int... words) {
        short[] data = new short[length];
        for (int i = 0; i < words.length; i++) {
            data[2 * i] = (short) (words[i] & 0xFF);
            data[2 * i + 1] = (short) (words[i] >> 8 & 0xFF);
        }
        BiffRecord record = new BiffRecord();
        record.setRecordType(type);
        record.setData(data);
        list.add(record);
        return record;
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
