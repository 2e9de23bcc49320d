package ObnoTec.xlsx;

import ObnoTec.ExcelCell;
import ObnoTec.ExcelChartSheet;
import ObnoTec.ExcelDocument;
import ObnoTec.ExcelSheet;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.Objects.Internal.ResultSet;
import ObnoTec.Util.io.CompoundFileWriter;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.biff.BoundSheetRecord;
import ObnoTec.biff.PasswordRecord;
import ObnoTec.biff.ProtectRecord;
import ObnoTec.io.biff.DateParser;
import ObnoTec.io.biff.ErrorFormulaResult;
import ObnoTec.io.biff.FormulaResult;
import ObnoTec.io.biff.NumberFormulaResult;
import ObnoTec.io.biff.StringFormulaResult;
import ObnoTec.loader.RangeParser;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.CompoundFileHeader;
import ObnoTec.ole.StorageEntry;
import ObnoTec.writer.SharedFormulaWriter;
import ObnoTec.xlsb.BinaryPartConverter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the parts of an unpacked XLSX package into a document, a result set or XML, and writes a
 * document's workbook, styles and sheet parts, each part by one reader or writer method. The
 * binary (XLSB) parts are turned into these parts by BinaryPartConverter before they are read.
 */
public class ExtractedPackageLoader {

    /**
     * The built-in number formats by id (ECMA-376 Part 1, 18.8.30).
     */
    private static final String[] BUILT_IN = new String[50];

    static {
        String[] first = {"General", "0", "0.00", "#,##0", "#,##0.00", null, null, null, null, "0%", "0.00%", "0.00E+00",
                "# ?/?", "# ??/??", "m/d/yy", "d-mmm-yy", "d-mmm", "mmm-yy", "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", "m/d/yy h:mm"};
        String[] last = {"#,##0 ;(#,##0)", "#,##0 ;[Red](#,##0)", "#,##0.00;(#,##0.00)", "#,##0.00;[Red](#,##0.00)", null, null, null, null,
                "mm:ss", "[h]:mm:ss", "mmss.0", "##0.0E+0", "@"};
        System.arraycopy(first, 0, BUILT_IN, 0, first.length);
        System.arraycopy(last, 0, BUILT_IN, 37, last.length);
    }

    /**
     * The built-in number format with the id (ECMA-376 Part 1, 18.8.30, which [MS-XLS] 2.4.126
     * refers to), or "" for an id without one.
     */
    public static String builtInFormat(int id) {
        return id < BUILT_IN.length && BUILT_IN[id] != null ? BUILT_IN[id] : "";
    }

    /**
     * A cell reference that a shared formula shifts, or a quoted text or sheet name it skips.
     */
    private static final Pattern REFERENCE = Pattern.compile("(\"[^\"]*\"|'[^']*')|(?<![A-Za-z0-9_.$])(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]{1,7})(?![A-Za-z0-9_(])");

    private String errors = "";
    private String warnings = "";

    // The workbook as the readers find it.
    private final List sheets = new List();
    private int activeTab;
    private boolean date1904;
    private Element protection;
    private String stringsPart;
    private String stylesPart;
    private String vbaPart;
    private final Vector<String> strings = new Vector<>();
    private final Vector<ExcelCell> cellStyles = new Vector<>();

    // The styles the sheet writer uses: number formats, fonts and cell formats by key.
    private final LinkedHashMap<String, Integer> numberFormats = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> fonts = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> cellFormats = new LinkedHashMap<>();

    /**
     * A loader for writing.
     */
    public ExtractedPackageLoader() {
    }

    /**
     * A loader for reading; the document's folder is not needed by the parts it reads.
     */
    public ExtractedPackageLoader(String documentFolder) {
    }

    /**
     * Replaces the document's sheets with the package's: worksheets with their cells, chart sheets
     * with the range their chart's series reference, names, visibility, selection and the active tab; sets the date system in the workbook's
     * DATEMODE record and the workbook protection as setWorkbookProtection does, keeping the password hash. vba[0] gets the VBA project
     * tree, or null.
     */
    public boolean load(String folder, String separator, ExcelDocument document, BiffWorkbook workbook, Object[] vba, boolean binary) throws Exception {
        readWorkbook(folder, separator, binary);
        readStyles(folder, separator);
        readStrings(folder, separator);
        while (document.SheetCount() > 0) {
            document.easy_getSheetAt(0).Dispose();
            document.easy_removeSheet(0);
        }
        BiffRecord dateMode = workbook.biffList().findRecord(34);
        if (dateMode != null) {
            dateMode.setData(new short[]{(short) (date1904 ? 1 : 0), 0});
        }
        if (protection != null) {
            document.setWorkbookProtection(isTrue(protection.getAttribute("lockStructure")), isTrue(protection.getAttribute("lockWindows")), "");
            // the file holds the password's hash only, which the PASSWORD record keeps as it is
            document.setWorkbookPassword("");
            String hash = protection.getAttribute("workbookPassword");
            workbook.biffList().findRecord(19).setData(ByteConversion.getBytes(hash.isEmpty() ? 0 : Integer.parseInt(hash, 16), 2));
        }
        Map<ExcelChartSheet, java.util.List<String[]>> charts = new LinkedHashMap<>();
        for (Object item : sheets) {
            String[] sheet = (String[]) item;
            boolean chart = sheet[3].endsWith("/chartsheet");
            ExcelSheet tab = chart ? new ExcelChartSheet(sheet[0]) : new ExcelWorksheet(sheet[0]);
            tab.setSheetSelected(readSheet(folder, separator, sheet, chart ? null : ((ExcelWorksheet) tab).easy_getExcelTable()));
            ((BoundSheetRecord) tab.getBOUNDSHEET()).setVisibility(sheet[1].equals("hidden") ? 1 : sheet[1].equals("veryHidden") ? 2 : 0);
            if (chart) {
                document.easy_addChart((ExcelChartSheet) tab);
                charts.put((ExcelChartSheet) tab, readChart(folder, separator, sheet[2]));
            } else {
                document.easy_addWorksheet((ExcelWorksheet) tab);
            }
        }
        // a chart's range is set once the sheets it plots are in the document
        charts.forEach((chart, series) -> chart.setSeries(series, document));
        document.setCurrentSheet(activeTab < sheets.size() ? activeTab : 0);
        vba[0] = vbaPart == null ? null : readVba(PackageExtractor.part(folder, separator, vbaPart));
        return true;
    }

    /**
     * Fills rs with the cell values of the named sheet (null: the active sheet; a whole number that
     * names no sheet: the sheet at that 0-based tab index): the ranges into
     * the rows and columns the caller made, one range after the other, or the whole sheet from A1,
     * sizing rs. Empty cells stay null. The header flag changes nothing in the values read.
     * Throws when there is no such worksheet.
     */
    public boolean load(String folder, String separator, ResultSet rs, String sheetName, List ranges, boolean wholeSheet, boolean header, boolean binary) throws Exception {
        readWorkbook(folder, separator, binary);
        String[] sheet = null;
        for (int i = 0; i < sheets.size(); i++) {
            String[] item = (String[]) sheets.elementAt(i);
            if (sheetName == null ? i == activeTab : item[0].equalsIgnoreCase(sheetName)) {
                sheet = item;
            }
        }
        // no sheet of that name: a whole number is the 0-based tab index
        if (sheet == null && sheetName != null && sheetName.matches("\\d{1,9}") && Integer.parseInt(sheetName) < sheets.size()) {
            sheet = (String[]) sheets.elementAt(Integer.parseInt(sheetName));
        }
        if (sheet == null || sheet[3].endsWith("/chartsheet")) {
            throw new IOException("The worksheet " + (sheetName == null ? "(active sheet)" : sheetName) + " does not exist!");
        }
        readStyles(folder, separator);
        readStrings(folder, separator);
        ExcelTable table = new ExcelTable();
        readSheet(folder, separator, sheet, table);
        if (wholeSheet) {
            ranges = new List();
            ranges.addElement(new int[]{0, 0, table.RowCount() - 1, table.ColumnCount() - 1});
            for (int c = 0; c < table.ColumnCount(); c++) {
                rs.insertColumn();
            }
            for (int r = 0; r < table.RowCount(); r++) {
                rs.insertRow();
            }
        }
        int row = 0;
        for (Object item : ranges) {
            int[] range = (int[]) item;
            for (int r = range[0]; r <= range[2]; r++) {
                rs.absolute(++row);
                for (int c = range[1]; c <= range[3]; c++) {
                    ExcelCell cell = table.easy_getCellAt(r, c);
                    if (cell != null && cell.getValue().length() != 0) {
                        rs.updateString(c - range[1] + 1, cell.getValue());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes the whole named sheet (null: the active sheet) to out in ResultSetXmlWriter's XML;
     * a notice, when given, goes into a random cell of it first.
     */
    public boolean load(String folder, String separator, OutputStream out, String sheetName, boolean header, boolean binary, String[] notice) throws Exception {
        ResultSet rs = new ResultSet();
        load(folder, separator, rs, sheetName, null, true, header, binary);
        if (notice != null && rs.absolute(-1)) {
            rs.absolute(ThreadLocalRandom.current().nextInt(rs.getRow()) + 1);
            rs.updateString(ThreadLocalRandom.current().nextInt(rs.getMetaData().getColumnCount()) + 1, notice[1]);
        }
        rs.beforeFirst();
        return new ResultSetXmlWriter(null).write(out, rs);
    }

    /**
     * The names of the workbook's sheets in tab order, hidden ones and chart sheets included.
     */
    public List loadSheetNames(String folder, String separator, boolean binary) throws Exception {
        readWorkbook(folder, separator, binary);
        List names = new List();
        for (Object item : sheets) {
            names.addElement(((String[]) item)[0]);
        }
        return names;
    }

    /**
     * Writes the document's sheet parts (gathering their strings in shared), xl/styles.xml,
     * xl/workbook.xml with its relationships and, when vba is given, xl/vbaProject.bin with the
     * macro-enabled content types.
     */
    public void write(String folder, String separator, ExcelDocument document, BiffWorkbook workbook, SharedFormulaWriter shared, TreeNode vba, boolean binary) throws IOException {
        // For XLSB (binary) the same parts are written; SharedStringsWriter, the last part
        // writer, turns them into binary ones.
        BiffRecord dateMode = workbook.biffList().findRecord(34);
        date1904 = dateMode != null && dateMode.getData()[0] == 1;
        cellFormats.put("0,0,false", 0);
        fonts.put("0,false,false", 0);
        for (int i = 0; i < document.SheetCount(); i++) {
            ExcelSheet tab = document.easy_getSheetAt(i);
            if (tab instanceof ExcelWorksheet) {
                writeSheet(folder, separator, PackageExtractor.partName(document, i), (ExcelWorksheet) tab, shared);
            } else {
                writeChartSheet(folder, separator, document, i);
            }
        }
        writeStyles(folder, separator);
        writeWorkbook(folder, separator, document, workbook, vba != null);
        if (vba != null) {
            writeVba(PackageExtractor.part(folder, separator, "xl/vbaProject.bin"), vba);
            PackageExtractor.writeContentTypes(folder, separator, document, true);
        }
    }

    /**
     * The errors of the last load or write, each ending in "\n\r".
     */
    public String getErrors() {
        return errors;
    }

    /**
     * The warnings of the last load or write, each ending in "\n\r".
     */
    public String getWarnings() {
        return warnings;
    }

    // ---- reading ----

    /**
     * Reads the workbook part found through the package relationships: the date system, the
     * workbook protection, the active tab, the sheets as String[]{name, state, part, relationship
     * type} and the parts of the shared strings, the styles and the VBA project.
     */
    private void readWorkbook(String folder, String separator, boolean binary) throws Exception {
        if (binary) {
            new BinaryPartConverter().toXml(folder);
        }
        String main = null;
        for (Object item : PackageExtractor.relationships(folder, separator, "")) {
            if (((String[]) item)[1].endsWith("/officeDocument")) {
                main = ((String[]) item)[2];
            }
        }
        if (main == null || !PackageExtractor.part(folder, separator, main).isFile()) {
            throw new IOException("Invalid file format!");
        }
        Map<String, String[]> rels = new HashMap<>();
        for (Object item : PackageExtractor.relationships(folder, separator, main)) {
            String[] rel = (String[]) item;
            rels.put(rel[0], rel);
            if (rel[1].endsWith("/sharedStrings")) {
                stringsPart = rel[2];
            } else if (rel[1].endsWith("/styles")) {
                stylesPart = rel[2];
            } else if (rel[1].endsWith("/vbaProject")) {
                vbaPart = rel[2];
            }
        }
        Document xml = PackageExtractor.parse(PackageExtractor.part(folder, separator, main));
        Element properties = first(xml, "workbookPr");
        date1904 = properties != null && isTrue(properties.getAttribute("date1904"));
        protection = first(xml, "workbookProtection");
        Element view = first(xml, "workbookView");
        activeTab = view == null || view.getAttribute("activeTab").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("activeTab"));
        NodeList list = xml.getElementsByTagNameNS("*", "sheet");
        for (int i = 0; i < list.getLength(); i++) {
            Element sheet = (Element) list.item(i);
            String[] rel = rels.getOrDefault(relationshipId(sheet), new String[]{"", "", null});
            sheets.addElement(new String[]{sheet.getAttribute("name"), sheet.getAttribute("state"), rel[2], rel[1]});
        }
    }

    /**
     * Reads the number formats, fonts and alignment of the cell formats (cellXfs), each kept as
     * a cell holding them.
     */
    private void readStyles(String folder, String separator) throws Exception {
        if (stylesPart == null) {
            return;
        }
        Document xml = PackageExtractor.parse(PackageExtractor.part(folder, separator, stylesPart));
        Map<String, String> formats = new HashMap<>();
        NodeList list = xml.getElementsByTagNameNS("*", "numFmt");
        for (int i = 0; i < list.getLength(); i++) {
            formats.put(((Element) list.item(i)).getAttribute("numFmtId"), ((Element) list.item(i)).getAttribute("formatCode"));
        }
        java.util.List<Element> fontList = children(first(xml, "fonts"), "font");
        for (Element xf : children(first(xml, "cellXfs"), "xf")) {
            ExcelCell style = new ExcelCell();
            String id = xf.getAttribute("numFmtId");
            int builtIn = id.matches("\\d{1,2}") ? Integer.parseInt(id) : 0;
            String format = formats.getOrDefault(id, builtInFormat(builtIn));
            style.setFormat(format.equalsIgnoreCase("General") ? "" : format);
            int font = xf.getAttribute("fontId").isEmpty() ? 0 : Integer.parseInt(xf.getAttribute("fontId"));
            if (font > 0 && font < fontList.size()) {
                Element sz = children(fontList.get(font), "sz").stream().findFirst().orElse(null);
                style.setFontSize(sz == null ? 0 : (int) Double.parseDouble(sz.getAttribute("val")));
                style.setBold(flag(fontList.get(font), "b"));
                style.setItalic(flag(fontList.get(font), "i"));
            }
            Element alignment = children(xf, "alignment").stream().findFirst().orElse(null);
            style.setWrap(alignment != null && isTrue(alignment.getAttribute("wrapText")));
            cellStyles.add(style);
        }
    }

    /**
     * Reads the shared string table.
     */
    private void readStrings(String folder, String separator) throws Exception {
        if (stringsPart == null) {
            return;
        }
        try (InputStream in = new FileInputStream(PackageExtractor.part(folder, separator, stringsPart))) {
            XMLStreamReader xml = reader(in);
            while (xml.hasNext()) {
                if (xml.next() == XMLStreamConstants.START_ELEMENT && xml.getLocalName().equals("si")) {
                    strings.add(richText(xml));
                }
            }
        }
    }

    /**
     * Reads a sheet part's cells into the table (null for a chart sheet) and returns whether the
     * sheet is selected. A missing part gives a warning and an empty sheet.
     */
    private boolean readSheet(String folder, String separator, String[] sheet, ExcelTable table) throws Exception {
        if (sheet[2] == null || !PackageExtractor.part(folder, separator, sheet[2]).isFile()) {
            warnings += "The part of sheet " + sheet[0] + " is missing.\n\r";
            return false;
        }
        boolean selected = false;
        int row = -1;
        int column = -1;
        Map<String, Object[]> sharedFormulas = new HashMap<>();
        try (InputStream in = new FileInputStream(PackageExtractor.part(folder, separator, sheet[2]))) {
            XMLStreamReader xml = reader(in);
            while (xml.hasNext()) {
                if (xml.next() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                String name = xml.getLocalName();
                if (name.equals("sheetView")) {
                    selected |= isTrue(xml.getAttributeValue(null, "tabSelected"));
                } else if (name.equals("row")) {
                    String number = xml.getAttributeValue(null, "r");
                    row = number == null ? row + 1 : Integer.parseInt(number) - 1;
                    column = -1;
                } else if (name.equals("c") && table != null) {
                    String reference = xml.getAttributeValue(null, "r");
                    column = reference == null ? column + 1 : RangeParser.column(reference.replaceAll("\\d", ""));
                    row = reference == null ? row : Integer.parseInt(reference.replaceAll("\\D", "")) - 1;
                    readCell(xml, table, row, column, sharedFormulas);
                }
            }
        }
        return selected;
    }

    /**
     * Reads one c element into the table: its style, its value by type, and its formula (a
     * shared formula's text shifted from its first cell) with the cached value as its result. A
     * value that does not fit its type is kept as text, with an error.
     */
    private void readCell(XMLStreamReader xml, ExcelTable table, int row, int column, Map<String, Object[]> sharedFormulas) throws Exception {
        String type = xml.getAttributeValue(null, "t");
        String style = xml.getAttributeValue(null, "s");
        String value = null;
        String formula = null;
        while (xml.next() != XMLStreamConstants.END_ELEMENT || !xml.getLocalName().equals("c")) {
            if (xml.getEventType() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            String name = xml.getLocalName();
            if (name.equals("v")) {
                value = xml.getElementText();
                // an empty v is no cached value, but the empty text of a string formula is one
                if (value.isEmpty() && !"str".equals(type)) {
                    value = null;
                }
            } else if (name.equals("is")) {
                value = richText(xml);
            } else if (name.equals("f")) {
                String index = xml.getAttributeValue(null, "si");
                boolean shared = "shared".equals(xml.getAttributeValue(null, "t"));
                formula = xml.getElementText();
                if (shared && !formula.isEmpty()) {
                    sharedFormulas.put(index, new Object[]{formula, row, column});
                } else if (shared && sharedFormulas.containsKey(index)) {
                    Object[] first = sharedFormulas.get(index);
                    formula = shift((String) first[0], row - (Integer) first[1], column - (Integer) first[2]);
                }
            }
        }
        if (value == null && (formula == null || formula.isEmpty())) {
            return;
        }
        ExcelCell cell = table.easy_getCell(row, column);
        int xf = style == null ? 0 : Integer.parseInt(style);
        if (xf < cellStyles.size()) {
            ExcelCell format = cellStyles.get(xf);
            cell.setFormat(format.getFormat());
            cell.setFontSize(format.getFontSize());
            cell.setBold(format.isBold());
            cell.setItalic(format.isItalic());
            cell.setWrap(format.isWrap());
        }
        if (formula != null && !formula.isEmpty()) {
            cell.setFormula(formula);
        }
        if (value == null) {
            return;
        }
        FormulaResult result;
        try {
            switch (type == null ? "n" : type) {
                case "s" -> result = new StringFormulaResult(strings.get(Integer.parseInt(value.trim())));
                case "str", "inlineStr" -> result = new StringFormulaResult(value);
                case "b" -> result = new FormulaResult("boolean", String.valueOf(isTrue(value.trim())));
                case "e" -> result = new ErrorFormulaResult(value);
                case "d" -> result = new DateParser(DateParser.parse(value));
                default -> {
                    double number = Double.parseDouble(value);
                    result = DateConversion.isDateFormat(cell.getFormat())
                            ? new DateParser(DateConversion.fromSerial(number, date1904)) : new NumberFormulaResult(number);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException | ParseException ex) {
            errors += "The value of cell " + RangeParser.columnName(column) + (row + 1) + " is invalid: " + value + "\n\r";
            result = new StringFormulaResult(value);
        }
        cell.setValue(result.toString());
        cell.setDataType(result.getDataType().equals("error") ? "string" : result.getDataType());
        if (cell.containsFormula()) {
            cell.setFormulaResult(result);
        }
    }

    /**
     * The series of the chart that a chart sheet part's drawing shows, each {name, categories,
     * values} as the text of its formula (null where it has none); none without a chart.
     */
    private static java.util.List<String[]> readChart(String folder, String separator, String part) throws Exception {
        java.util.List<String[]> series = new java.util.ArrayList<>();
        String chart = null;
        for (Object drawing : part == null ? new List() : PackageExtractor.relationships(folder, separator, part)) {
            for (Object rel : ((String[]) drawing)[1].endsWith("/drawing") ? PackageExtractor.relationships(folder, separator, ((String[]) drawing)[2]) : new List()) {
                chart = ((String[]) rel)[1].endsWith("/chart") ? ((String[]) rel)[2] : chart;
            }
        }
        if (chart == null || !PackageExtractor.part(folder, separator, chart).isFile()) {
            return series;
        }
        NodeList list = PackageExtractor.parse(PackageExtractor.part(folder, separator, chart)).getElementsByTagNameNS("*", "ser");
        for (int i = 0; i < list.getLength(); i++) {
            String[] formulas = new String[3];
            String[] names = {"tx", "cat", "val"};
            for (int k = 0; k < 3; k++) {
                java.util.List<Element> data = children((Element) list.item(i), names[k]);
                NodeList f = data.isEmpty() ? null : data.get(0).getElementsByTagNameNS("*", "f");
                formulas[k] = f == null || f.getLength() == 0 ? null : f.item(0).getTextContent();
            }
            series.add(formulas);
        }
        return series;
    }

    /**
     * Reads the VBA project part, a compound file, into a storage tree whose root, named
     * _VBA_PROJECT_CUR as the storage of an XLS file, holds the file's root entries.
     */
    private static TreeNode readVba(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            OleStreamReader reader = new OleStreamReader(in);
            TreeNode project = reader.readTree(reader.readDirectory(), "_VBA_PROJECT_CUR");
            reader.releaseBuffers();
            return project;
        }
    }

    // ---- writing ----

    /**
     * Writes xl/workbook.xml (date system, the protection of the PROTECT, WINDOWPROTECT and PASSWORD
     * records, active tab, one sheet per tab) and its relationships.
     */
    private void writeWorkbook(String folder, String separator, ExcelDocument document, BiffWorkbook workbook, boolean macros) throws IOException {
        int count = document.SheetCount();
        int active = document.getCurrentSheet();
        if (active < 0 || active >= count) {
            active = Math.max(document.getFirstSelectedSheet(), 0);
        }
        StringBuilder xml = new StringBuilder("<workbook xmlns=\"" + PackageExtractor.MAIN + "\" xmlns:r=\"" + PackageExtractor.REL + "\">");
        if (date1904) {
            xml.append("<workbookPr date1904=\"1\"/>");
        }
        ProtectRecord structure = (ProtectRecord) workbook.biffList().findRecord(18);
        ProtectRecord windows = (ProtectRecord) workbook.biffList().findRecord(25);
        PasswordRecord password = (PasswordRecord) workbook.biffList().findRecord(19);
        String locks = (structure != null && structure.isProtected() ? " lockStructure=\"1\"" : "")
                + (windows != null && windows.isProtected() ? " lockWindows=\"1\"" : "")
                + (password != null && password.getPasswordHash() != 0 ? String.format(" workbookPassword=\"%04X\"", password.getPasswordHash()) : "");
        if (!locks.isEmpty()) {
            xml.append("<workbookProtection").append(locks).append("/>");
        }
        xml.append("<bookViews><workbookView activeTab=\"").append(active).append("\"/></bookViews><sheets>");
        StringBuilder rels = new StringBuilder("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
        for (int i = 0; i < count; i++) {
            ExcelSheet tab = document.easy_getSheetAt(i);
            int visibility = ((BoundSheetRecord) tab.getBOUNDSHEET()).getVisibility();
            xml.append("<sheet name=\"").append(PackageExtractor.escape(tab.getSheetName())).append("\" sheetId=\"").append(i + 1)
                    .append(visibility == 1 ? "\" state=\"hidden" : visibility == 2 ? "\" state=\"veryHidden" : "")
                    .append("\" r:id=\"rId").append(i + 1).append("\"/>");
            relationship(rels, i + 1, tab instanceof ExcelChartSheet ? "chartsheet" : "worksheet", PackageExtractor.partName(document, i).substring(3));
        }
        relationship(rels, count + 1, "styles", "styles.xml");
        relationship(rels, count + 2, "sharedStrings", "sharedStrings.xml");
        if (macros) {
            rels.append("<Relationship Id=\"rId").append(count + 3)
                    .append("\" Type=\"http://schemas.microsoft.com/office/2006/relationships/vbaProject\" Target=\"vbaProject.bin\"/>");
        }
        PackageExtractor.writePart(folder, separator, "xl/workbook.xml", xml.append("</sheets></workbook>").toString());
        PackageExtractor.writePart(folder, separator, "xl/_rels/workbook.xml.rels", rels.append("</Relationships>").toString());
    }

    private static void relationship(StringBuilder rels, int id, String type, String target) {
        rels.append("<Relationship Id=\"rId").append(id).append("\" Type=\"").append(PackageExtractor.REL).append('/').append(type)
                .append("\" Target=\"").append(target).append("\"/>");
    }

    /**
     * Writes xl/styles.xml with the number formats, fonts and cell formats the sheets used.
     */
    private void writeStyles(String folder, String separator) throws IOException {
        StringBuilder xml = new StringBuilder("<styleSheet xmlns=\"" + PackageExtractor.MAIN + "\">");
        if (!numberFormats.isEmpty()) {
            xml.append("<numFmts count=\"").append(numberFormats.size()).append("\">");
            numberFormats.forEach((format, id) -> xml.append("<numFmt numFmtId=\"").append(id).append("\" formatCode=\"")
                    .append(PackageExtractor.escape(format)).append("\"/>"));
            xml.append("</numFmts>");
        }
        xml.append("<fonts count=\"").append(fonts.size()).append("\">");
        for (String font : fonts.keySet()) {
            String[] key = font.split(",");
            xml.append("<font>").append(key[1].equals("true") ? "<b/>" : "").append(key[2].equals("true") ? "<i/>" : "")
                    .append("<sz val=\"").append(key[0].equals("0") ? "11" : key[0]).append("\"/><name val=\"Calibri\"/></font>");
        }
        xml.append("</fonts><fills count=\"2\"><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill></fills>"
                + "<borders count=\"1\"><border><left/><right/><top/><bottom/><diagonal/></border></borders>"
                + "<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>"
                + "<cellXfs count=\"").append(cellFormats.size()).append("\">");
        for (String cellFormat : cellFormats.keySet()) {
            String[] key = cellFormat.split(",");
            xml.append("<xf numFmtId=\"").append(key[0]).append("\" fontId=\"").append(key[1]).append("\" fillId=\"0\" borderId=\"0\" xfId=\"0\"")
                    .append(key[0].equals("0") ? "" : " applyNumberFormat=\"1\"").append(key[1].equals("0") ? "" : " applyFont=\"1\"")
                    .append(key[2].equals("true") ? " applyAlignment=\"1\"><alignment wrapText=\"1\"/></xf>" : "/>");
        }
        xml.append("</cellXfs><cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles></styleSheet>");
        PackageExtractor.writePart(folder, separator, "xl/styles.xml", xml.toString());
    }

    /**
     * Writes a worksheet part: its selection and its cells by type, strings into shared.
     */
    private void writeSheet(String folder, String separator, String part, ExcelWorksheet sheet, SharedFormulaWriter shared) throws IOException {
        ExcelTable table = sheet.easy_getExcelTable();
        try (Writer out = PackageExtractor.openPart(folder, separator, part)) {
            out.write("<worksheet xmlns=\"" + PackageExtractor.MAIN + "\">" + sheetViews(sheet) + "<sheetData>");
            for (int r = 0; r < table.RowCount(); r++) {
                StringBuilder row = new StringBuilder();
                for (int c = 0; c < table.ColumnCount(); c++) {
                    ExcelCell cell = table.easy_getCellAt(r, c);
                    if (cell != null) {
                        String type = cell.getDataType();
                        if (type == null || type.equals("automatic")) {
                            type = table.easy_getColumnAt(c).getDataType();
                        }
                        writeCell(row, cell, type, RangeParser.columnName(c) + (r + 1), shared);
                    }
                }
                if (row.length() != 0) {
                    out.write("<row r=\"" + (r + 1) + "\">" + row + "</row>");
                }
            }
            out.write("</sheetData></worksheet>");
        }
    }

    /**
     * Appends one c element: a number (a date as its serial number under a date format), a
     * boolean, an error, a shared string, or with a formula the cached result. A value that does
     * not fit its type is written as text; an empty cell only when it has a style.
     */
    private void writeCell(StringBuilder xml, ExcelCell cell, String type, String reference, SharedFormulaWriter shared) {
        String value = cell.getValue() == null ? "" : cell.getValue();
        String format = cell.getFormat() == null ? "" : cell.getFormat();
        FormulaResult result = cell.getFormulaResult();
        if (cell.containsFormula() && result != null) {
            type = result.getDataType();
            value = result.toString();
        }
        String kind = type == null || type.equals("automatic") ? "numeric" : type;
        if (kind.equals("date")) {
            try {
                Date date = DateParser.parse(value);
                value = NumberConversion.format(DateConversion.toSerial(date, date1904));
                if (!DateConversion.isDateFormat(format)) {
                    format = DateConversion.format(date).length() > 10 ? "yyyy-mm-dd hh:mm:ss" : "yyyy-mm-dd";
                }
                kind = "numeric";
            } catch (ParseException ex) {
                kind = "string";
            }
        }
        if (kind.equals("numeric")) {
            try {
                double number = Double.parseDouble(value.trim());
                value = NumberConversion.format(number);
                kind = Double.isFinite(number) ? kind : "string";
            } catch (NumberFormatException ex) {
                kind = "string";
            }
        }
        int style = style(cell, format);
        if (value.isEmpty() && !cell.containsFormula()) {
            if (style != 0) {
                xml.append("<c r=\"").append(reference).append("\" s=\"").append(style).append("\"/>");
            }
            return;
        }
        String t = switch (kind) {
            case "numeric" -> null;
            case "boolean" -> "b";
            case "error" -> "e";
            default -> cell.containsFormula() ? "str" : "s";
        };
        if ("b".equals(t)) {
            value = value.equalsIgnoreCase("true") || value.equals("1") ? "1" : "0";
        } else if ("s".equals(t)) {
            value = String.valueOf(shared.addString(value));
        }
        xml.append("<c r=\"").append(reference).append('"').append(style == 0 ? "" : " s=\"" + style + "\"")
                .append(t == null ? "" : " t=\"" + t + "\"").append('>');
        if (cell.containsFormula()) {
            xml.append("<f>").append(PackageExtractor.escape(cell.getFormula())).append("</f>");
        }
        if (!value.isEmpty()) {
            xml.append("<v>").append(PackageExtractor.escape(value)).append("</v>");
        }
        xml.append("</c>");
    }

    /**
     * The index of the cell format for the number format and the cell's font flags and wrap,
     * added when new.
     */
    private int style(ExcelCell cell, String format) {
        int id = 0;
        if (!format.isEmpty() && !format.equalsIgnoreCase("General")) {
            id = java.util.Arrays.asList(BUILT_IN).indexOf(format);
            if (id < 0) {
                id = numberFormats.computeIfAbsent(format, key -> 164 + numberFormats.size());
            }
        }
        int font = fonts.computeIfAbsent(cell.getFontSize() + "," + cell.isBold() + "," + cell.isItalic(), key -> fonts.size());
        return cellFormats.computeIfAbsent(id + "," + font + "," + cell.isWrap(), key -> cellFormats.size());
    }

    /**
     * The fill colours of the series, in turn: a package holds no theme to take them from.
     */
    private static final String[] SERIES_COLORS = {"4472C4", "ED7D31", "A5A5A5", "FFC000", "5B9BD5", "70AD47"};

    /**
     * Writes chart sheet i, N = i + 1: its part with its selection and xl/drawings/drawingN.xml,
     * which shows xl/charts/chartN.xml, a clustered column chart with a series per series of the
     * sheet's range (its name, categories and values referenced by formula), with their
     * relationships.
     */
    private void writeChartSheet(String folder, String separator, ExcelDocument document, int i) throws IOException {
        ExcelChartSheet sheet = (ExcelChartSheet) document.easy_getSheetAt(i);
        String chartNamespace = "http://schemas.openxmlformats.org/drawingml/2006/chart";
        PackageExtractor.writePart(folder, separator, PackageExtractor.partName(document, i), "<chartsheet xmlns=\"" + PackageExtractor.MAIN + "\" xmlns:r=\""
                + PackageExtractor.REL + "\">" + sheetViews(sheet) + "<drawing r:id=\"rId1\"/></chartsheet>");
        writeRelationship(folder, separator, "xl/chartsheets/_rels/sheet" + (i + 1) + ".xml.rels", "drawing", "../drawings/drawing" + (i + 1) + ".xml");
        PackageExtractor.writePart(folder, separator, "xl/drawings/drawing" + (i + 1) + ".xml", "<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\""
                + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><xdr:absoluteAnchor><xdr:pos x=\"0\" y=\"0\"/><xdr:ext cx=\"9300000\" cy=\"6000000\"/>"
                + "<xdr:graphicFrame macro=\"\"><xdr:nvGraphicFramePr><xdr:cNvPr id=\"2\" name=\"Chart 1\"/><xdr:cNvGraphicFramePr/></xdr:nvGraphicFramePr>"
                + "<xdr:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"0\" cy=\"0\"/></xdr:xfrm><a:graphic><a:graphicData uri=\"" + chartNamespace + "\"><c:chart xmlns:c=\"" + chartNamespace
                + "\" xmlns:r=\"" + PackageExtractor.REL + "\" r:id=\"rId1\"/></a:graphicData></a:graphic></xdr:graphicFrame><xdr:clientData/></xdr:absoluteAnchor></xdr:wsDr>");
        writeRelationship(folder, separator, "xl/drawings/_rels/drawing" + (i + 1) + ".xml.rels", "chart", "../charts/chart" + (i + 1) + ".xml");
        StringBuilder xml = new StringBuilder("<c:chartSpace xmlns:c=\"" + chartNamespace + "\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><c:chart><c:autoTitleDeleted val=\"1\"/><c:plotArea><c:layout/>"
                + "<c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/><c:varyColors val=\"0\"/>");
        int[][][] series = sheet.getSeries(document);
        for (int k = 0; k < series.length; k++) {
            String categories = sheet.isNumeric(series[k][1], document) ? "numRef" : "strRef";
            xml.append("<c:ser><c:idx val=\"").append(k).append("\"/><c:order val=\"").append(k).append("\"/><c:tx><c:strRef><c:f>")
                    .append(formula(sheet, series[k][0])).append("</c:f></c:strRef></c:tx><c:spPr><a:solidFill><a:srgbClr val=\"")
                    .append(SERIES_COLORS[k % SERIES_COLORS.length]).append("\"/></a:solidFill></c:spPr><c:cat><c:").append(categories).append("><c:f>")
                    .append(formula(sheet, series[k][1])).append("</c:f></c:").append(categories).append("></c:cat><c:val><c:numRef><c:f>")
                    .append(formula(sheet, series[k][2])).append("</c:f></c:numRef></c:val></c:ser>");
        }
        xml.append("<c:gapWidth val=\"150\"/><c:axId val=\"1\"/><c:axId val=\"2\"/></c:barChart>"
                + "<c:catAx><c:axId val=\"1\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"0\"/><c:axPos val=\"b\"/>"
                + "<c:crossAx val=\"2\"/><c:crosses val=\"autoZero\"/><c:auto val=\"1\"/><c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/></c:catAx>"
                + "<c:valAx><c:axId val=\"2\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"0\"/><c:axPos val=\"l\"/>"
                + "<c:majorGridlines/><c:crossAx val=\"1\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"between\"/></c:valAx></c:plotArea>"
                + "<c:legend><c:legendPos val=\"r\"/></c:legend><c:plotVisOnly val=\"1\"/></c:chart></c:chartSpace>");
        PackageExtractor.writePart(folder, separator, "xl/charts/chart" + (i + 1) + ".xml", xml.toString());
    }

    private static String formula(ExcelChartSheet sheet, int[] bounds) {
        return PackageExtractor.escape(ExcelChartSheet.reference(sheet.getDataSheetName(), bounds));
    }

    /**
     * Writes a relationships part holding one relationship, rId1.
     */
    private static void writeRelationship(String folder, String separator, String part, String type, String target) throws IOException {
        StringBuilder rels = new StringBuilder("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
        relationship(rels, 1, type, target);
        PackageExtractor.writePart(folder, separator, part, rels.append("</Relationships>").toString());
    }

    private static String sheetViews(ExcelSheet sheet) {
        return "<sheetViews><sheetView " + (sheet.IsSheetSelected() ? "tabSelected=\"1\" " : "") + "workbookViewId=\"0\"/></sheetViews>";
    }

    /**
     * Writes the VBA storage tree as a compound file whose root holds the tree's children.
     */
    private void writeVba(File file, TreeNode vba) throws IOException {
        BiffRecordReader reader = new BiffRecordReader();
        CompoundFileHeader header = new CompoundFileHeader(true);
        int sectorSize = header.getSectorSize();
        long cutoff = header.getMiniStreamCutoff();
        List entries = reader.collectStorageEntries(-1, cutoff, header.getMiniSectorSize(), vba, null, null);
        Object[] layout = reader.createStorageEntries(entries, header, vba);
        try (CompoundFileWriter writer = new CompoundFileWriter(new FileOutputStream(file))) {
            reader.writeHeader(writer, layout);
            for (Object entry : entries) {
                Object content = ((Object[]) entry)[1];
                if (content instanceof List) {
                    reader.writeStorage(null, null, vba, writer, (List) content, 0, sectorSize, cutoff, header.getMiniSectorSize(), 0, null, null);
                } else if (content != null) {
                    reader.writeStream(writer, (short[]) content, sectorSize, cutoff);
                }
            }
            reader.writeFat(writer, (StorageEntry) layout[3], sectorSize);
            reader.writeMiniFat(writer, (StorageEntry) layout[2], sectorSize);
            reader.writeDifat(writer, (StorageEntry) layout[1], sectorSize);
            reader.writeDirectory(writer, entries, sectorSize);
        }
    }

    // ---- helpers ----

    private static XMLStreamReader reader(InputStream in) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(in);
    }

    /**
     * The text of an si or is element (its t elements, phonetic runs left out), _xHHHH_ escapes
     * decoded; the reader ends on the element's end.
     */
    private static String richText(XMLStreamReader xml) throws XMLStreamException {
        StringBuilder text = new StringBuilder();
        boolean phonetic = false;
        for (int depth = 1; depth > 0; ) {
            int event = xml.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                if (xml.getLocalName().equals("t") && !phonetic) {
                    text.append(xml.getElementText());
                } else {
                    depth++;
                    phonetic |= xml.getLocalName().equals("rPh");
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
                phonetic &= !xml.getLocalName().equals("rPh");
            }
        }
        Matcher escape = Pattern.compile("_x([0-9A-Fa-f]{4})_").matcher(text);
        StringBuilder result = new StringBuilder();
        while (escape.find()) {
            escape.appendReplacement(result, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        }
        return escape.appendTail(result).toString();
    }

    /**
     * The formula with its relative references moved by the given rows and columns.
     */
    static String shift(String formula, int rows, int columns) {
        Matcher reference = REFERENCE.matcher(formula);
        StringBuilder result = new StringBuilder();
        while (reference.find()) {
            String text = reference.group();
            if (reference.group(1) == null) {
                int column = RangeParser.column(reference.group(3)) + (reference.group(2).isEmpty() ? columns : 0);
                int row = Integer.parseInt(reference.group(5)) + (reference.group(4).isEmpty() ? rows : 0);
                text = reference.group(2) + RangeParser.columnName(column) + reference.group(4) + row;
            }
            reference.appendReplacement(result, Matcher.quoteReplacement(text));
        }
        return reference.appendTail(result).toString();
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equals(value);
    }

    /**
     * Whether the font has the element (b, i) and it is not switched off by val.
     */
    private static boolean flag(Element font, String name) {
        java.util.List<Element> found = children(font, name);
        return !found.isEmpty() && !found.get(0).getAttribute("val").matches("0|false");
    }

    private static Element first(Document xml, String localName) {
        return (Element) xml.getElementsByTagNameNS("*", localName).item(0);
    }

    /**
     * The child elements of parent (none for null) with that local name.
     */
    private static java.util.List<Element> children(Element parent, String localName) {
        java.util.List<Element> result = new java.util.ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * The r:id of a sheet element, whichever relationships namespace it uses.
     */
    private static String relationshipId(Element sheet) {
        NamedNodeMap attributes = sheet.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if ("id".equals(attribute.getLocalName()) && attribute.getNamespaceURI() != null) {
                return attribute.getValue();
            }
        }
        return "";
    }
}
