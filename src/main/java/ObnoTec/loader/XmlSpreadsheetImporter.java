package ObnoTec.loader;

import ObnoTec.ExcelCell;
import ObnoTec.ExcelDocument;
import ObnoTec.ExcelSheet;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.Objects.Internal.ResultSet;
import ObnoTec.io.biff.DateParser;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes XML Spreadsheet 2003 documents (namespace
 * urn:schemas-microsoft-com:office:spreadsheet). Elements are matched by their local name,
 * attributes by their ss: name.
 */
public class XmlSpreadsheetImporter {

    private static final String SS = "urn:schemas-microsoft-com:office:spreadsheet";
    private static final String NUMBER = "-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";
    /**
     * The named number formats of the format and the codes that stand for them.
     */
    private static final String[][] NAMED_FORMATS = {{"General", ""}, {"General Number", ""}, {"Fixed", "0.00"},
            {"Standard", "#,##0.00"}, {"Percent", "0.00%"}, {"Scientific", "0.00E+00"}, {"Currency", "#,##0.00"},
            {"General Date", "yyyy-mm-dd hh:mm:ss"}, {"Long Date", "dddd, mmmm dd, yyyy"}, {"Medium Date", "dd-mmm-yy"},
            {"Short Date", "yyyy-mm-dd"}, {"Long Time", "hh:mm:ss"}, {"Medium Time", "hh:mm AM/PM"}, {"Short Time", "hh:mm"}};

    private String errorLog = "";

    /**
     * Adds one worksheet per ss:Worksheet, named by its ss:Name, with typed cells: String,
     * Number, DateTime (with a date format) and Boolean. The first sheet becomes the current one.
     */
    public boolean importDocument(Document doc, ExcelDocument document) {
        Map<String, String> formats = readStyles(doc);
        for (Element worksheet : children(doc.getDocumentElement(), "Worksheet")) {
            String name = attribute(worksheet, "Name");
            ExcelWorksheet sheet = new ExcelWorksheet(name.isEmpty() ? "Sheet" + (document.SheetCount() + 1) : name);
            readTable(worksheet, formats, sheet.easy_getExcelTable());
            document.easy_addWorksheet(sheet);
        }
        if (document.SheetCount() == 0) {
            errorLog += "The document holds no worksheet!\n\r";
            return false;
        }
        document.easy_getSheetAt(0).setSheetSelected(true);
        document.setCurrentSheet(0);
        return true;
    }

    /**
     * Puts the rows of the sheet named sheetName (in any letter case) into the result set, one
     * column per table column, the cells' values as text and null where no cell is; false when
     * no sheet has that name.
     */
    public boolean importSheet(Document doc, ResultSet rs, String sheetName) throws SQLException {
        for (Element worksheet : children(doc.getDocumentElement(), "Worksheet")) {
            if (attribute(worksheet, "Name").equalsIgnoreCase(sheetName)) {
                ExcelTable table = new ExcelTable();
                readTable(worksheet, readStyles(doc), table);
                for (int c = 0; c < table.ColumnCount(); c++) {
                    rs.insertColumn();
                }
                for (int r = 0; r < table.RowCount(); r++) {
                    rs.insertRow();
                    for (int c = 0; c < table.ColumnCount(); c++) {
                        ExcelCell cell = table.easy_getCellAt(r, c);
                        if (cell != null) {
                            rs.updateString(c + 1, cell.getValue());
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The number format of each style ID that has one.
     */
    private static Map<String, String> readStyles(Document doc) {
        Map<String, String> formats = new HashMap<>();
        for (Element styles : children(doc.getDocumentElement(), "Styles")) {
            for (Element style : children(styles, "Style")) {
                for (Element numberFormat : children(style, "NumberFormat")) {
                    String format = attribute(numberFormat, "Format");
                    for (String[] named : NAMED_FORMATS) {
                        if (named[0].equalsIgnoreCase(format)) {
                            format = named[1];
                        }
                    }
                    formats.put(attribute(style, "ID"), format);
                }
            }
        }
        return formats;
    }

    /**
     * Fills the table from the worksheet's Table: ss:Index (1-based) moves to a later row or
     * cell, ss:MergeAcross skips the cells a merged cell covers.
     */
    private void readTable(Element worksheet, Map<String, String> formats, ExcelTable table) {
        int row = -1;
        for (Element tableElement : children(worksheet, "Table")) {
            for (Element rowElement : children(tableElement, "Row")) {
                row = index(rowElement, row + 1);
                int col = -1;
                for (Element cellElement : children(rowElement, "Cell")) {
                    col = index(cellElement, col + 1);
                    ArrayList<Element> data = children(cellElement, "Data");
                    if (!data.isEmpty()) {
                        String format = formats.get(attribute(cellElement, "StyleID"));
                        readData(data.get(0), format == null ? "" : format, table.easy_getCell(row, col));
                    }
                    if (!attribute(cellElement, "MergeAcross").isEmpty()) {
                        col += Integer.parseInt(attribute(cellElement, "MergeAcross").trim());
                    }
                }
            }
        }
    }

    /**
     * The 0-based position that the element's ss:Index gives, or next when it has none.
     */
    private static int index(Element element, int next) {
        String index = attribute(element, "Index");
        return index.isEmpty() ? next : Integer.parseInt(index.trim()) - 1;
    }

    /**
     * Sets the cell's value, data type and format from a Data element; a Number or DateTime that
     * does not parse is kept as text and logged.
     */
    private void readData(Element data, String format, ExcelCell cell) {
        String type = attribute(data, "Type");
        String text = data.getTextContent();
        try {
            if (type.equals("Number")) {
                cell.setValue(NumberConversion.format(Double.parseDouble(text.trim())));
                cell.setDataType("numeric");
                cell.setFormat(format);
                return;
            }
            if (type.equals("DateTime")) {
                cell.setValue(DateConversion.format(DateParser.parse(text)));
                cell.setDataType("date");
                cell.setFormat(DateConversion.isDateFormat(format) ? format : "yyyy-mm-dd");
                return;
            }
        } catch (Exception ex) {
            errorLog += "Invalid " + type + " value: " + text + "\n\r";
        }
        if (type.equals("Boolean")) {
            cell.setValue(String.valueOf(text.trim().equals("1") || text.trim().equalsIgnoreCase("true")));
            cell.setDataType("boolean");
        } else {
            cell.setValue(text);
            cell.setDataType("string");
        }
    }

    /**
     * Writes the document as XML Spreadsheet 2003 in UTF-8, one Worksheet per worksheet, each
     * cell with a typed Data and the cell's number format as a style, dates with a date style.
     * Empty cells and rows are left out and the next ones carry ss:Index. The stream is flushed,
     * not closed.
     */
    public void write(OutputStream out, ExcelDocument document) throws Exception {
        Map<String, String> styles = new LinkedHashMap<>();
        StringBuilder body = new StringBuilder();
        SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000");
        for (int i = 0; i < document.SheetCount(); i++) {
            ExcelSheet sheet = document.easy_getSheetAt(i);
            if (!(sheet instanceof ExcelWorksheet)) {
                continue;
            }
            ExcelTable table = ((ExcelWorksheet) sheet).easy_getExcelTable();
            body.append(" <Worksheet ss:Name=\"").append(escape(sheet.getSheetName())).append("\">\r\n  <Table>\r\n");
            int lastRow = -1;
            for (int r = 0; r < table.RowCount(); r++) {
                int lastCol = -1;
                for (int c = 0; c < table.ColumnCount(); c++) {
                    ExcelCell cell = table.easy_getCellAt(r, c);
                    if (cell == null || cell.getValue().isEmpty()) {
                        continue;
                    }
                    String value = cell.getValue();
                    String format = cell.getFormat() == null ? "" : cell.getFormat();
                    String type = dataType(cell, table, c);
                    if (type.equals("date") || type.equals("automatic") && DateConversion.isDateFormat(format)) {
                        try {
                            value = dateTime.format(DateParser.parse(value));
                            type = "DateTime";
                            format = DateConversion.isDateFormat(format) ? format : "yyyy-mm-dd";
                        } catch (Exception ex) {
                            errorLog += "Invalid date value: " + value + "\n\r";
                        }
                    }
                    if (type.equals("boolean")) {
                        type = "Boolean";
                        value = value.equalsIgnoreCase("true") || value.equals("1") ? "1" : "0";
                    } else if ((type.equals("numeric") || type.equals("automatic")) && value.trim().matches(NUMBER)) {
                        type = "Number";
                        value = value.trim();
                    } else if (!type.equals("DateTime")) {
                        type = "String";
                    }
                    if (lastCol < 0) {
                        body.append("   <Row").append(r == lastRow + 1 ? "" : " ss:Index=\"" + (r + 1) + "\"").append(">\r\n");
                        lastRow = r;
                    }
                    body.append("    <Cell");
                    if (c != lastCol + 1) {
                        body.append(" ss:Index=\"").append(c + 1).append('"');
                    }
                    if (!format.isEmpty() && !type.equals("String")) {
                        styles.putIfAbsent(format, "s" + (styles.size() + 1));
                        body.append(" ss:StyleID=\"").append(styles.get(format)).append('"');
                    }
                    body.append("><Data ss:Type=\"").append(type).append("\">").append(escape(value)).append("</Data></Cell>\r\n");
                    lastCol = c;
                }
                if (lastCol >= 0) {
                    body.append("   </Row>\r\n");
                }
            }
            body.append("  </Table>\r\n </Worksheet>\r\n");
        }
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<?mso-application progid=\"Excel.Sheet\"?>\r\n"
                + "<Workbook xmlns=\"" + SS + "\" xmlns:o=\"urn:schemas-microsoft-com:office:office\"\r\n"
                + " xmlns:x=\"urn:schemas-microsoft-com:office:excel\" xmlns:ss=\"" + SS + "\"\r\n"
                + " xmlns:html=\"http://www.w3.org/TR/REC-html40\">\r\n <Styles>\r\n"
                + "  <Style ss:ID=\"Default\" ss:Name=\"Normal\"/>\r\n");
        for (Map.Entry<String, String> style : styles.entrySet()) {
            writer.write("  <Style ss:ID=\"" + style.getValue() + "\"><NumberFormat ss:Format=\"" + escape(style.getKey()) + "\"/></Style>\r\n");
        }
        writer.write(" </Styles>\r\n");
        writer.write(body.toString());
        writer.write("</Workbook>\r\n");
        writer.flush();
    }

    /**
     * The cell's data type: its formula result's, its own, or its column's when it has none or
     * "automatic"; "automatic" when the column has none either.
     */
    private static String dataType(ExcelCell cell, ExcelTable table, int column) {
        String type = cell.containsFormula() && cell.getFormulaResult() != null ? cell.getFormulaResult().getDataType() : cell.getDataType();
        if (type == null || type.equalsIgnoreCase("automatic")) {
            type = table.easy_getColumnAt(column).getDataType();
        }
        return type == null ? "automatic" : type.toLowerCase();
    }

    /**
     * The text with its markup characters as references, line breaks as "&#10;", and without the
     * characters XML 1.0 cannot hold.
     */
    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '&') {
                out.append("&amp;");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '"') {
                out.append("&quot;");
            } else if (c == '\n' || c == '\r') {
                out.append("&#").append((int) c).append(';');
            } else if (c >= ' ' || c == '\t') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The child elements with the local name (or, without namespaces, the tag name).
     */
    private static ArrayList<Element> children(Element parent, String name) {
        ArrayList<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * The value of the ss: attribute (or of the attribute without a prefix), "" when absent.
     */
    private static String attribute(Element element, String name) {
        String value = element.getAttributeNS(SS, name);
        return value.isEmpty() ? element.getAttribute(name) : value;
    }

    public String getErrorLog() {
        return errorLog;
    }
}
