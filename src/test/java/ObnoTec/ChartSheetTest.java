package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFChartSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;

/**
 * Chart sheets on a data range written as XLSX, XLS and XLSB through the writers' sequences
 * (Jobs), opened with Apache POI and loaded back with ObnoTec.
 */
class ChartSheetTest {

    @TempDir
    File dir;

    /**
     * Sheet1 holds A1:C4 (series North and South, categories Q1 to Q3); the chart sheets Columns
     * (series in columns) and Rows (series in rows) plot it, Empty has no range.
     */
    private static ExcelDocument document() {
        ExcelDocument doc = new ExcelDocument(1);
        String[][] cells = {{null, "North", "South"}, {"Q1", "10", "20"}, {"Q2", "30", "40"}, {"Q3", "50", "60"}};
        fill(doc, 0, cells);
        doc.easy_addChart("Columns", "Sheet1!$A$1:$C$4", 1);
        doc.easy_addChart("Rows", "=Sheet1!A1:C4", 0);
        doc.easy_addChart("Empty");
        return doc;
    }

    private static void fill(ExcelDocument doc, int sheet, String[][] cells) {
        ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(sheet)).easy_getExcelTable();
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null) {
                    table.easy_getCell(r, c).setValue(cells[r][c]);
                    table.easy_getCell(r, c).setDataType(r > 0 && c > 0 || cells[r][c].matches("\\d+") ? "numeric" : "string");
                }
            }
        }
    }

    /**
     * The loaded document holds the data sheet and the three chart sheets in their places, the
     * two with their range and direction.
     */
    private static void assertLoaded(ExcelDocument doc) {
        assertEquals(4, doc.SheetCount());
        assertInstanceOf(ExcelWorksheet.class, doc.easy_getSheetAt(0));
        assertChart(doc, 1, "Columns", new int[]{0, 0, 3, 2}, 1);
        assertChart(doc, 2, "Rows", new int[]{0, 0, 3, 2}, 0);
        assertChart(doc, 3, "Empty", null, 0);
    }

    private static void assertChart(ExcelDocument doc, int index, String name, int[] bounds, int direction) {
        ExcelChartSheet chart = assertInstanceOf(ExcelChartSheet.class, doc.easy_getSheetAt(index));
        assertEquals(name, chart.getSheetName());
        assertArrayEquals(bounds, chart.getDataBounds());
        assertEquals(bounds == null ? null : doc.easy_getSheetAt(0).getSheetName(), chart.getDataSheetName());
        assertEquals(direction, chart.getDirection());
    }

    /**
     * The {name, categories, values} formulas of each series of a POI chart sheet's chart.
     */
    private static List<List<String>> poiSeries(XSSFWorkbook wb, int sheet) {
        XSSFChart chart = ((XSSFChartSheet) wb.getSheetAt(sheet)).getDrawingPatriarch().getCharts().get(0);
        List<List<String>> result = new ArrayList<>();
        for (CTBarSer ser : chart.getCTChart().getPlotArea().getBarChartArray(0).getSerList()) {
            result.add(List.of(ser.getTx().getStrRef().getF(),
                    ser.getCat().isSetNumRef() ? "num " + ser.getCat().getNumRef().getF() : ser.getCat().getStrRef().getF(),
                    ser.getVal().getNumRef().getF()));
        }
        return result;
    }

    @Test
    void xlsxChartSheetsReferenceTheRangeForPoiAndLoadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXlsx(document(), out, new File(dir, "x").getPath()));
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals(List.of(List.of("Sheet1!$B$1", "Sheet1!$A$2:$A$4", "Sheet1!$B$2:$B$4"),
                    List.of("Sheet1!$C$1", "Sheet1!$A$2:$A$4", "Sheet1!$C$2:$C$4")), poiSeries(wb, 1));
            assertEquals(List.of(List.of("Sheet1!$A$2", "Sheet1!$B$1:$C$1", "Sheet1!$B$2:$C$2"),
                    List.of("Sheet1!$A$3", "Sheet1!$B$1:$C$1", "Sheet1!$B$3:$C$3"),
                    List.of("Sheet1!$A$4", "Sheet1!$B$1:$C$1", "Sheet1!$B$4:$C$4")), poiSeries(wb, 2));
            assertEquals(List.of(), poiSeries(wb, 3));
            assertEquals("Empty", wb.getSheetName(3));
        }
        ExcelDocument loaded = new ExcelDocument();
        assertNull(Jobs.loadXlsx(loaded, new ByteArrayInputStream(out.toByteArray()), new File(dir, "l").getPath()));
        assertLoaded(loaded);
    }

    @Test
    void xlsChartSubstreamsLinkTheRangeForPoiAndLoadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXls(document(), out));
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals("Columns", wb.getSheetName(1));
            List<String> formulas = new ArrayList<>();
            for (int sheet = 1; sheet < 4; sheet++) {
                HSSFChart[] charts = HSSFChart.getSheetCharts(wb.getSheetAt(sheet));
                assertEquals(1, charts.length);
                for (HSSFChart.HSSFSeries series : charts[0].getSeries()) {
                    formulas.add(wb.getSheetName(sheet) + " " + HSSFFormulaParser.toFormulaString(wb, series.getDataName().getFormulaOfLink())
                            + " " + HSSFFormulaParser.toFormulaString(wb, series.getDataCategoryLabels().getFormulaOfLink())
                            + " " + HSSFFormulaParser.toFormulaString(wb, series.getDataValues().getFormulaOfLink()));
                }
            }
            assertEquals(List.of("Columns Sheet1!$B$1 Sheet1!$A$2:$A$4 Sheet1!$B$2:$B$4", "Columns Sheet1!$C$1 Sheet1!$A$2:$A$4 Sheet1!$C$2:$C$4",
                    "Rows Sheet1!$A$2 Sheet1!$B$1:$C$1 Sheet1!$B$2:$C$2", "Rows Sheet1!$A$3 Sheet1!$B$1:$C$1 Sheet1!$B$3:$C$3",
                    "Rows Sheet1!$A$4 Sheet1!$B$1:$C$1 Sheet1!$B$4:$C$4"), formulas);
        }
        ExcelDocument loaded = new ExcelDocument();
        assertNull(Jobs.loadXls(loaded, new ByteArrayInputStream(out.toByteArray())));
        assertLoaded(loaded);
    }

    /**
     * XLSB: the chart sheet parts are binary, their drawings and charts stay XML.
     */
    @Test
    void xlsbChartSheetsLoadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXlsb(document(), out, new File(dir, "x").getPath()));
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals("application/vnd.ms-excel.chartsheet", pkg.getPartsByName(Pattern.compile("/xl/chartsheets/sheet2.bin")).get(0).getContentType());
            String chart = new String(pkg.getPartsByName(Pattern.compile("/xl/charts/chart2.xml")).get(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(chart.contains("<c:f>Sheet1!$C$2:$C$4</c:f>"));
        }
        ExcelDocument loaded = new ExcelDocument();
        assertNull(Jobs.loadXlsb(loaded, new ByteArrayInputStream(out.toByteArray()), new File(dir, "l").getPath()));
        assertLoaded(loaded);
    }

    /**
     * A chart before its data sheet, whose name needs quotes in formulas, with numeric
     * categories, in XLSX and XLS: the formulas quote the name and point past the chart's tab,
     * the categories are numbers, and the loaders set the range once the later data sheet is
     * there.
     */
    @Test
    void quotesSheetNamesAndFindsALaterDataSheet() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        doc.easy_getSheetAt(0).setSheetName("Q's data");
        fill(doc, 0, new String[][]{{null, "North"}, {"2021", "10"}, {"2022", "30"}});
        doc.easy_insertChart(0, "Chart", "'Q''s data'!A1:B3", 1);
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXlsx(doc, xlsx, new File(dir, "x").getPath()));
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx.toByteArray()))) {
            assertEquals(List.of(List.of("'Q''s data'!$B$1", "num 'Q''s data'!$A$2:$A$3", "'Q''s data'!$B$2:$B$3")), poiSeries(wb, 0));
        }
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXls(doc, xls));
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(xls.toByteArray()))) {
            HSSFChart.HSSFSeries series = HSSFChart.getSheetCharts(wb.getSheetAt(0))[0].getSeries()[0];
            assertEquals("'Q''s data'!$B$2:$B$3", HSSFFormulaParser.toFormulaString(wb, series.getDataValues().getFormulaOfLink()));
            assertEquals(1, series.getSeries().getCategoryDataType());
        }
        for (boolean isXls : new boolean[]{false, true}) {
            ExcelDocument loaded = new ExcelDocument();
            assertNull(isXls ? Jobs.loadXls(loaded, new ByteArrayInputStream(xls.toByteArray()))
                    : Jobs.loadXlsx(loaded, new ByteArrayInputStream(xlsx.toByteArray()), new File(dir, "l").getPath()));
            ExcelChartSheet chart = assertInstanceOf(ExcelChartSheet.class, loaded.easy_getSheetAt(0));
            assertEquals("Q's data", chart.getDataSheetName());
            assertArrayEquals(new int[]{0, 0, 2, 1}, chart.getDataBounds());
            assertEquals(1, chart.getDirection());
        }
    }
}
