package ObnoTec.xlsb;

import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.security.DomParser;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Turns the BIFF12 parts of an unpacked XLSB package ([MS-XLSB] 2.1.7: the workbook, its
 * worksheets and chart sheets, the shared strings and the styles) into the SpreadsheetML parts of
 * an XLSX package, and back, with their relationships and content types. The other parts
 * (document properties, drawings, charts, the VBA project) are alike in both and stay as they
 * are. A formula keeps only its cached value: BIFF12 holds formulas as parsed tokens, which this
 * library neither reads nor writes; defined names are dropped for the same reason.
 */
public class BinaryPartConverter {

    private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String TYPES = "http://schemas.openxmlformats.org/package/2006/content-types";
    private static final List<String> SHEET_PARTS = Arrays.asList("worksheet", "chartsheet", "sharedStrings", "styles");
    private static final String[] ERRORS = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A", "#GETTING_DATA"};
    private static final int[] ERROR_CODES = {0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A, 0x2B};
    private static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
        "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical", "lightDown",
        "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};
    private static final String[] BORDERS = {"none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
        "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};
    private static final String[] SIDES = {"top", "bottom", "left", "right", "diagonal"};
    private static final String[] HORIZONTAL = {"general", "left", "center", "right", "fill", "justify", "centerContinuous", "distributed"};
    private static final String[] VERTICAL = {"top", "center", "bottom", "justify", "distributed"};
    private static final String[] UNDERLINES = {"none", "single", "double", "singleAccounting", "doubleAccounting"};
    private static final int[] UNDERLINE_CODES = {0x00, 0x01, 0x02, 0x21, 0x22};
    private static final String[] SCHEMES = {"none", "major", "minor"};
    /** The style sections a styles part must have, taken when the part lacks them. */
    private static final String DEFAULT_STYLES = "<styleSheet><fonts><font><sz val=\"11\"/><name val=\"Calibri\"/>"
        + "<family val=\"2\"/><scheme val=\"minor\"/></font></fonts><fills><fill><patternFill patternType=\"none\"/></fill>"
        + "<fill><patternFill patternType=\"gray125\"/></fill></fills><borders><border/></borders>"
        + "<cellStyleXfs><xf/></cellStyleXfs><cellXfs><xf xfId=\"0\"/></cellXfs>"
        + "<cellStyles><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles></styleSheet>";

    private final DomParser parser = new DomParser();
    private File root;
    private Document contentTypes;

    /**
     * Replaces the binary parts of the package unpacked in the folder by SpreadsheetML parts, so
     * that the XLSX loader reads it. A package whose workbook is already XML is left as it is.
     */
    public void toXml(String folder) throws Exception {
        convert(folder, false);
    }

    /**
     * Replaces the SpreadsheetML parts of the package written in the folder by binary parts.
     */
    public void toBinary(String folder) throws Exception {
        convert(folder, true);
    }

    private void convert(String folder, boolean binary) throws Exception {
        root = new File(folder);
        contentTypes = parse("[Content_Types].xml");
        Document packageRels = parse("_rels/.rels");
        Element main = null;
        for (Element rel : elements(packageRels.getDocumentElement(), "Relationship")) {
            if (kind(rel).equals("officeDocument")) {
                main = rel;
            }
        }
        if (main == null || !main.getAttribute("Target").endsWith(binary ? ".xml" : ".bin")) {
            return;
        }
        String book = resolve("", main.getAttribute("Target"));
        Document bookRels = parse(relsOf(book));
        boolean macros = false;
        for (Element rel : elements(bookRels == null ? null : bookRels.getDocumentElement(), "Relationship")) {
            String target = rel.getAttribute("Target");
            macros |= kind(rel).equals("vbaProject");
            if (SHEET_PARTS.contains(kind(rel)) && target.endsWith(binary ? ".xml" : ".bin")) {
                convertPart(resolve(book.substring(0, book.lastIndexOf('/') + 1), target), kind(rel), binary, false);
                rel.setAttribute("Target", swap(target));
            }
        }
        save(bookRels, relsOf(book));
        convertPart(book, "workbook", binary, macros);
        main.setAttribute("Target", swap(main.getAttribute("Target")));
        save(packageRels, "_rels/.rels");
        save(contentTypes, "[Content_Types].xml");
    }

    /**
     * Converts one part, moves its relationships along and names it in the content types.
     */
    private void convertPart(String part, String kind, boolean binary, boolean macros) throws Exception {
        File source = file(part);
        byte[] result;
        if (binary) {
            Element element = parse(part).getDocumentElement();
            RecordStream out = new RecordStream();
            switch (kind) {
                case "workbook": workbookToBinary(element, out); break;
                case "worksheet": worksheetToBinary(element, out); break;
                case "chartsheet": chartsheetToBinary(element, out); break;
                case "sharedStrings": sharedStringsToBinary(element, out); break;
                default: stylesToBinary(element, out);
            }
            result = out.toByteArray();
        } else {
            RecordStream in = new RecordStream(Files.readAllBytes(source.toPath()));
            String xml;
            switch (kind) {
                case "workbook": xml = workbookToXml(in); break;
                case "worksheet": xml = worksheetToXml(in); break;
                case "chartsheet": xml = chartsheetToXml(in); break;
                case "sharedStrings": xml = sharedStringsToXml(in); break;
                default: xml = stylesToXml(in);
            }
            result = ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        }
        String target = swap(part);
        Files.write(file(target).toPath(), result);
        source.delete();
        file(relsOf(part)).renameTo(file(relsOf(target)));
        Element types = contentTypes.getDocumentElement();
        for (Element override : elements(types, "Override")) {
            if (override.getAttribute("PartName").equalsIgnoreCase("/" + part)) {
                types.removeChild(override);
            }
        }
        Element override = contentTypes.createElementNS(TYPES, "Override");
        override.setAttribute("PartName", "/" + target);
        String type;
        if (binary) {
            type = "application/vnd.ms-excel." + (kind.equals("workbook") ? "sheet.binary.macroEnabled.main" : kind);
        } else if (kind.equals("workbook") && macros) {
            type = "application/vnd.ms-excel.sheet.macroEnabled.main+xml";
        } else {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml." + (kind.equals("workbook") ? "sheet.main" : kind) + "+xml";
        }
        override.setAttribute("ContentType", type);
        types.appendChild(override);
    }

    // ---- workbook ----

    private void workbookToBinary(Element book, RecordStream out) {
        out.record(131);
        out.record(153).putInt(flag(child(book, "workbookPr"), "date1904") ? 1 : 0).putInt(0).putString("");
        List<Element> views = elements(child(book, "bookViews"), "workbookView");
        if (!views.isEmpty()) {
            out.record(135);
            for (Element view : views) {
                out.record(158).putInt(number(view, "xWindow", 120)).putInt(number(view, "yWindow", 30))
                    .putInt(number(view, "windowWidth", 23760)).putInt(number(view, "windowHeight", 14640))
                    .putInt(number(view, "tabRatio", 600)).putInt(number(view, "firstSheet", 0))
                    .putInt(number(view, "activeTab", 0)).putByte(0x78);
            }
            out.record(136);
        }
        out.record(143);
        for (Element sheet : elements(child(book, "sheets"), "sheet")) {
            out.record(156).putInt(Math.max(0, Arrays.asList("visible", "hidden", "veryHidden").indexOf(sheet.getAttribute("state"))))
                .putInt(number(sheet, "sheetId", 1)).putString(relationshipId(sheet)).putString(sheet.getAttribute("name"));
        }
        out.record(144).record(132);
    }

    private String workbookToXml(RecordStream in) {
        StringBuilder views = new StringBuilder();
        StringBuilder sheets = new StringBuilder();
        boolean date1904 = false;
        for (int type = in.next(); type != -1; type = in.next()) {
            if (type == 153) {
                date1904 = (in.readInt() & 1) != 0;
            } else if (type == 158) {
                in.skip(20);
                views.append("<workbookView firstSheet=\"").append(in.readInt()).append("\" activeTab=\"").append(in.readInt()).append("\"/>");
            } else if (type == 156) {
                int state = in.readInt() & 3;
                int id = in.readInt();
                String rel = in.readString();
                sheets.append("<sheet name=\"").append(escape(in.readString())).append("\" sheetId=\"").append(id)
                    .append(state == 1 ? "\" state=\"hidden" : state == 2 ? "\" state=\"veryHidden" : "")
                    .append("\" r:id=\"").append(escape(rel)).append("\"/>");
            }
        }
        return start("workbook") + (date1904 ? "<workbookPr date1904=\"1\"/>" : "")
            + (views.length() > 0 ? "<bookViews>" + views + "</bookViews>" : "") + "<sheets>" + sheets + "</sheets></workbook>";
    }

    // ---- worksheet ----

    private void worksheetToBinary(Element sheet, RecordStream out) {
        // The rows as {index, element, cells}, each cell as {column, element}, read first for the dimension.
        List<Object[]> rows = new ArrayList<>();
        int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0};
        int rowIndex = -1;
        for (Element row : elements(child(sheet, "sheetData"), "row")) {
            rowIndex = row.hasAttribute("r") ? number(row, "r", 1) - 1 : rowIndex + 1;
            List<Object[]> cells = new ArrayList<>();
            int column = -1;
            for (Element cell : elements(row, "c")) {
                column = cell.hasAttribute("r") ? cellReference(cell.getAttribute("r"))[1] : column + 1;
                cells.add(new Object[]{column, cell});
                bounds[0] = Math.min(bounds[0], rowIndex);
                bounds[1] = Math.min(bounds[1], column);
                bounds[2] = Math.max(bounds[2], rowIndex);
                bounds[3] = Math.max(bounds[3], column);
            }
            rows.add(new Object[]{rowIndex, row, cells});
        }
        out.record(129);
        out.record(148).putInt(Math.min(bounds[0], bounds[2])).putInt(bounds[2]).putInt(Math.min(bounds[1], bounds[3])).putInt(bounds[3]);
        List<Element> views = elements(child(sheet, "sheetViews"), "sheetView");
        if (!views.isEmpty()) {
            out.record(133);
            for (Element view : views) {
                int[] topLeft = cellReference(view.hasAttribute("topLeftCell") ? view.getAttribute("topLeftCell") : "A1");
                int flags = (view.getAttribute("showGridLines").equals("0") ? 0 : 0x04) | (view.getAttribute("showRowColHeaders").equals("0") ? 0 : 0x08)
                    | (view.getAttribute("showZeros").equals("0") ? 0 : 0x10) | (flag(view, "rightToLeft") ? 0x20 : 0)
                    | (flag(view, "tabSelected") ? 0x40 : 0) | 0x300;
                out.record(137).putShort(flags).putInt(0).putInt(topLeft[0]).putInt(topLeft[1]).putByte(64).putByte(0).putShort(0)
                    .putShort(number(view, "zoomScale", 100)).putShort(0).putShort(0).putShort(0).putInt(number(view, "workbookViewId", 0));
                out.record(138);
            }
            out.record(134);
        }
        List<Element> columns = elements(child(sheet, "cols"), "col");
        if (!columns.isEmpty()) {
            out.record(390);
            for (Element col : columns) {
                out.record(60).putInt(number(col, "min", 1) - 1).putInt(number(col, "max", 1) - 1)
                    .putInt((int) Math.round(decimal(col, "width", 9.140625) * 256)).putInt(number(col, "style", 0))
                    .putShort((flag(col, "hidden") ? 1 : 0) | (flag(col, "customWidth") ? 2 : 0) | (flag(col, "bestFit") ? 4 : 0));
            }
            out.record(391);
        }
        out.record(145);
        for (Object[] entry : rows) {
            Element row = (Element) entry[1];
            @SuppressWarnings("unchecked")
            List<Object[]> cells = (List<Object[]>) entry[2];
            out.record(0).putInt((Integer) entry[0]).putInt(flag(row, "customFormat") ? number(row, "s", 0) : 0)
                .putShort((int) Math.round(decimal(row, "ht", 15) * 20)).putByte(0)
                .putByte((flag(row, "hidden") ? 0x10 : 0) | (flag(row, "customHeight") ? 0x20 : 0) | (flag(row, "customFormat") ? 0x40 : 0))
                .putByte(0).putInt(cells.isEmpty() ? 0 : 1);
            if (!cells.isEmpty()) {
                out.putInt((Integer) cells.get(0)[0]).putInt((Integer) cells.get(cells.size() - 1)[0]);
            }
            for (Object[] cell : cells) {
                cellToBinary((Element) cell[1], (Integer) cell[0], out);
            }
        }
        out.record(146);
        List<Element> merges = elements(child(sheet, "mergeCells"), "mergeCell");
        if (!merges.isEmpty()) {
            out.record(177).putInt(merges.size());
            for (Element merge : merges) {
                String[] ends = (merge.getAttribute("ref") + ":" + merge.getAttribute("ref")).split(":");
                int[] first = cellReference(ends[0]);
                int[] last = cellReference(ends[1]);
                out.record(176).putInt(first[0]).putInt(last[0]).putInt(first[1]).putInt(last[1]);
            }
            out.record(178);
        }
        Element drawing = child(sheet, "drawing");
        if (drawing != null) {
            out.record(550).putString(relationshipId(drawing));
        }
        out.record(130);
    }

    /**
     * One cell; a formula cell is written as its cached value.
     */
    private void cellToBinary(Element cell, int column, RecordStream out) {
        String type = cell.getAttribute("t");
        Element v = child(cell, "v");
        String value = v == null ? null : v.getTextContent();
        if (type.equals("inlineStr")) {
            value = text(child(cell, "is"));
            type = "str";
        }
        int style = number(cell, "s", 0);
        if (value == null) {
            out.record(1).putInt(column).putInt(style);
        } else if (type.equals("s")) {
            out.record(7).putInt(column).putInt(style).putInt(Integer.parseInt(value.trim()));
        } else if (type.equals("b")) {
            out.record(4).putInt(column).putInt(style).putByte(value.trim().equals("1") || value.trim().equals("true") ? 1 : 0);
        } else if (type.equals("e")) {
            int index = Arrays.asList(ERRORS).indexOf(value.trim());
            out.record(3).putInt(column).putInt(style).putByte(ERROR_CODES[Math.max(0, index)]);
        } else if (type.isEmpty() || type.equals("n")) {
            out.record(5).putInt(column).putInt(style).putDouble(Double.parseDouble(value.trim()));
        } else {
            out.record(6).putInt(column).putInt(style).putString(value);
        }
    }

    private String worksheetToXml(RecordStream in) {
        StringBuilder dimension = new StringBuilder();
        StringBuilder views = new StringBuilder();
        StringBuilder columns = new StringBuilder();
        StringBuilder data = new StringBuilder();
        StringBuilder merges = new StringBuilder();
        String drawing = null;
        int row = -1;
        int mergeCount = 0;
        for (int type = in.next(); type != -1; type = in.next()) {
            if (type == 148 || type == 176) {
                int r1 = in.readInt();
                int r2 = in.readInt();
                int c1 = in.readInt();
                int c2 = in.readInt();
                String ref = reference(r1, c1) + (r1 == r2 && c1 == c2 ? "" : ":" + reference(r2, c2));
                if (type == 148) {
                    dimension.append("<dimension ref=\"").append(ref).append("\"/>");
                } else {
                    merges.append("<mergeCell ref=\"").append(ref).append("\"/>");
                    mergeCount++;
                }
            } else if (type == 137) {
                int flags = in.readShort();
                in.skip(4);
                int top = in.readInt();
                int left = in.readInt();
                in.skip(4);
                int scale = in.readShort();
                in.skip(6);
                views.append("<sheetView").append((flags & 0x40) != 0 ? " tabSelected=\"1\"" : "")
                    .append((flags & 0x04) == 0 ? " showGridLines=\"0\"" : "").append((flags & 0x20) != 0 ? " rightToLeft=\"1\"" : "")
                    .append(scale != 0 && scale != 100 ? " zoomScale=\"" + scale + "\"" : "")
                    .append(top != 0 || left != 0 ? " topLeftCell=\"" + reference(top, left) + "\"" : "")
                    .append(" workbookViewId=\"").append(in.readInt()).append("\"/>");
            } else if (type == 60) {
                int first = in.readInt() + 1;
                int last = in.readInt() + 1;
                double width = in.readInt() / 256.0;
                int style = in.readInt();
                int flags = in.readShort();
                columns.append("<col min=\"").append(first).append("\" max=\"").append(last).append("\" width=\"")
                    .append(NumberConversion.format(width)).append(style != 0 ? "\" style=\"" + style : "")
                    .append((flags & 1) != 0 ? "\" hidden=\"1" : "").append((flags & 2) != 0 ? "\" customWidth=\"1" : "").append("\"/>");
            } else if (type == 0) {
                data.append(row >= 0 ? "</row>" : "");
                row = in.readInt();
                int style = in.readInt();
                int height = in.readShort();
                in.skip(1);
                int flags = in.readByte();
                data.append("<row r=\"").append(row + 1)
                    .append((flags & 0x40) != 0 ? "\" s=\"" + style + "\" customFormat=\"1" : "")
                    .append((flags & 0x20) != 0 ? "\" ht=\"" + NumberConversion.format(height / 20.0) + "\" customHeight=\"1" : "")
                    .append((flags & 0x10) != 0 ? "\" hidden=\"1" : "").append("\">");
            } else if (row >= 0 && (type <= 11 || type == 62)) {
                cellToXml(type, row, in, data);
            } else if (type == 550) {
                drawing = in.readString();
            }
        }
        data.append(row >= 0 ? "</row>" : "");
        return start("worksheet") + dimension + (views.length() > 0 ? "<sheetViews>" + views + "</sheetViews>" : "")
            + (columns.length() > 0 ? "<cols>" + columns + "</cols>" : "") + "<sheetData>" + data + "</sheetData>"
            + (mergeCount > 0 ? "<mergeCells count=\"" + mergeCount + "\">" + merges + "</mergeCells>" : "")
            + (drawing != null ? "<drawing r:id=\"" + escape(drawing) + "\"/>" : "") + "</worksheet>";
    }

    private void cellToXml(int type, int row, RecordStream in, StringBuilder data) {
        int column = in.readInt();
        int style = in.readInt() & 0xFFFFFF;
        data.append("<c r=\"").append(reference(row, column)).append(style != 0 ? "\" s=\"" + style : "");
        String value;
        switch (type) {
            case 1:
                data.append("\"/>");
                return;
            case 2:
                int rk = in.readInt();
                double number = (rk & 2) != 0 ? rk >> 2 : Double.longBitsToDouble((long) (rk & 0xFFFFFFFC) << 32);
                value = NumberConversion.format((rk & 1) != 0 ? number / 100 : number);
                break;
            case 3:
            case 11:
                int code = in.readByte();
                int index = 0;
                while (index < ERROR_CODES.length - 1 && ERROR_CODES[index] != code) {
                    index++;
                }
                data.append("\" t=\"e");
                value = ERRORS[index];
                break;
            case 4:
            case 10:
                data.append("\" t=\"b");
                value = String.valueOf(in.readByte() & 1);
                break;
            case 5:
            case 9:
                value = NumberConversion.format(in.readDouble());
                break;
            case 7:
                data.append("\" t=\"s");
                value = String.valueOf(in.readInt());
                break;
            case 8:
                data.append("\" t=\"str");
                value = escape(in.readString());
                break;
            default:
                if (type == 62) {
                    in.skip(1);
                }
                data.append("\" t=\"inlineStr\"><is><t xml:space=\"preserve\">").append(escape(in.readString())).append("</t></is></c>");
                return;
        }
        data.append("\"><v>").append(value).append("</v></c>");
    }

    // ---- chart sheet ----

    private void chartsheetToBinary(Element sheet, RecordStream out) {
        out.record(129).record(139);
        List<Element> views = elements(child(sheet, "sheetViews"), "sheetView");
        // With no view given, one view with the defaults: the sheet element has none of the attributes.
        for (Element view : views.isEmpty() ? List.of(sheet) : views) {
            out.record(141).putShort(flag(view, "tabSelected") ? 1 : 0).putInt(number(view, "zoomScale", 100))
                .putInt(number(view, "workbookViewId", 0));
            out.record(142);
        }
        out.record(140);
        Element drawing = child(sheet, "drawing");
        if (drawing != null) {
            out.record(550).putString(relationshipId(drawing));
        }
        out.record(130);
    }

    private String chartsheetToXml(RecordStream in) {
        StringBuilder views = new StringBuilder();
        String drawing = "";
        for (int type = in.next(); type != -1; type = in.next()) {
            if (type == 141) {
                int flags = in.readShort();
                int scale = in.readInt();
                views.append("<sheetView").append((flags & 1) != 0 ? " tabSelected=\"1\"" : "")
                    .append(scale != 0 && scale != 100 ? " zoomScale=\"" + scale + "\"" : "")
                    .append(" workbookViewId=\"").append(in.readInt()).append("\"/>");
            } else if (type == 550) {
                drawing = "<drawing r:id=\"" + escape(in.readString()) + "\"/>";
            }
        }
        return start("chartsheet") + "<sheetViews>" + views + "</sheetViews>" + drawing + "</chartsheet>";
    }

    // ---- shared strings ----

    private void sharedStringsToBinary(Element table, RecordStream out) {
        List<Element> items = elements(table, "si");
        out.record(159).putInt(number(table, "count", items.size())).putInt(items.size());
        for (Element item : items) {
            out.record(19).putByte(0).putString(text(item));
        }
        out.record(160);
    }

    private String sharedStringsToXml(RecordStream in) {
        StringBuilder items = new StringBuilder();
        int total = 0;
        int count = 0;
        for (int type = in.next(); type != -1; type = in.next()) {
            if (type == 159) {
                total = in.readInt();
            } else if (type == 19) {
                in.skip(1);
                items.append("<si><t xml:space=\"preserve\">").append(escape(in.readString())).append("</t></si>");
                count++;
            }
        }
        return start("sst count=\"" + Math.max(total, count) + "\" uniqueCount=\"" + count + "\"") + items + "</sst>";
    }

    // ---- styles ----

    private void stylesToBinary(Element styles, RecordStream out) throws Exception {
        Element defaults = parser.parse(new ByteArrayInputStream(DEFAULT_STYLES.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        out.record(278);
        List<Element> formats = elements(child(styles, "numFmts"), "numFmt");
        if (!formats.isEmpty()) {
            out.record(615).putInt(formats.size());
            for (Element format : formats) {
                out.record(44).putShort(number(format, "numFmtId", 0)).putString(format.getAttribute("formatCode"));
            }
            out.record(616);
        }
        String[] sections = {"fonts", "font", "fills", "fill", "borders", "border", "cellStyleXfs", "xf", "cellXfs", "xf", "cellStyles", "cellStyle"};
        int[] begins = {611, 603, 613, 626, 617, 619};
        for (int s = 0; s < begins.length; s++) {
            List<Element> items = elements(child(styles, sections[2 * s]), sections[2 * s + 1]);
            items = items.isEmpty() ? elements(child(defaults, sections[2 * s]), sections[2 * s + 1]) : items;
            out.record(begins[s]).putInt(items.size());
            for (Element item : items) {
                switch (s) {
                    case 0: fontToBinary(item, out); break;
                    case 1: fillToBinary(item, out); break;
                    case 2: borderToBinary(item, out); break;
                    case 3: xfToBinary(item, 0xFFFF, out); break;
                    case 4: xfToBinary(item, number(item, "xfId", 0), out); break;
                    default:
                        boolean builtIn = item.hasAttribute("builtinId");
                        out.record(48).putInt(number(item, "xfId", 0))
                            .putShort((builtIn ? 1 : 0) | (flag(item, "hidden") ? 2 : 0) | (flag(item, "customBuiltin") ? 4 : 0))
                            .putByte(number(item, "builtinId", 0)).putByte(number(item, "iLevel", 0xFF)).putString(item.getAttribute("name"));
                }
            }
            out.record(begins[s] + 1);
        }
        out.record(505).putInt(0).record(506);
        out.record(508).putInt(0).putString("TableStyleMedium2").putString("PivotStyleLight16").record(509);
        out.record(279);
    }

    private void fontToBinary(Element font, RecordStream out) {
        int underline = Arrays.asList(UNDERLINES).indexOf(child(font, "u") == null ? "none" : value(font, "u", "single"));
        String vertical = value(font, "vertAlign", "baseline");
        out.record(43).putShort((int) Math.round(Double.parseDouble(value(font, "sz", "11")) * 20))
            .putShort((flag(font, "i") ? 0x02 : 0) | (flag(font, "strike") ? 0x08 : 0) | (flag(font, "outline") ? 0x10 : 0)
                | (flag(font, "shadow") ? 0x20 : 0) | (flag(font, "condense") ? 0x40 : 0) | (flag(font, "extend") ? 0x80 : 0))
            .putShort(flag(font, "b") ? 700 : 400).putShort(vertical.equals("superscript") ? 1 : vertical.equals("subscript") ? 2 : 0)
            .putByte(UNDERLINE_CODES[Math.max(0, underline)]).putByte(Integer.parseInt(value(font, "family", "0")))
            .putByte(Integer.parseInt(value(font, "charset", "0"))).putByte(0);
        colorToBinary(child(font, "color"), null, out);
        out.putByte(Math.max(0, Arrays.asList(SCHEMES).indexOf(value(font, "scheme", "none")))).putString(value(font, "name", "Calibri"));
    }

    private void fillToBinary(Element fill, RecordStream out) {
        Element pattern = child(fill, "patternFill");
        out.record(45).putInt(pattern == null ? 0 : Math.max(0, Arrays.asList(PATTERNS).indexOf(pattern.getAttribute("patternType"))));
        colorToBinary(child(pattern, "fgColor"), "64", out);
        colorToBinary(child(pattern, "bgColor"), "65", out);
        out.putInt(0).putDouble(0).putDouble(0).putDouble(0).putDouble(0).putDouble(0).putInt(0);
    }

    private void borderToBinary(Element border, RecordStream out) {
        out.record(46).putByte((flag(border, "diagonalDown") ? 1 : 0) | (flag(border, "diagonalUp") ? 2 : 0));
        for (String side : SIDES) {
            Element line = child(border, side);
            out.putByte(line == null ? 0 : Math.max(0, Arrays.asList(BORDERS).indexOf(line.getAttribute("style")))).putByte(0);
            colorToBinary(child(line, "color"), null, out);
        }
    }

    private void xfToBinary(Element xf, int parent, RecordStream out) {
        Element alignment = child(xf, "alignment");
        Element protection = child(xf, "protection");
        int flags = Math.max(0, Arrays.asList(HORIZONTAL).indexOf(attribute(alignment, "horizontal", "general")))
            | Math.max(0, Arrays.asList(VERTICAL).indexOf(attribute(alignment, "vertical", "bottom"))) << 3
            | (flag(alignment, "wrapText") ? 0x40 : 0) | (flag(alignment, "shrinkToFit") ? 0x100 : 0)
            | (number(alignment, "readingOrder", 0) & 3) << 10
            | (attribute(protection, "locked", "1").matches("1|true") ? 0x1000 : 0) | (flag(protection, "hidden") ? 0x2000 : 0);
        out.record(47).putShort(parent).putShort(number(xf, "numFmtId", 0)).putShort(number(xf, "fontId", 0))
            .putShort(number(xf, "fillId", 0)).putShort(number(xf, "borderId", 0)).putByte(number(alignment, "textRotation", 0))
            .putByte(number(alignment, "indent", 0)).putShort(flags).putShort(0);
    }

    /**
     * A BrtColor: the type (automatic, indexed, RGB, theme) in the high seven bits of the first
     * byte, the index, the tint, then red, green, blue and alpha.
     */
    private void colorToBinary(Element color, String index, RecordStream out) {
        String rgb = attribute(color, "rgb", "");
        int tint = (int) Math.round(Double.parseDouble(attribute(color, "tint", "0")) * 32767);
        if (rgb.length() == 8) {
            int argb = (int) Long.parseLong(rgb, 16);
            out.putByte(2 << 1 | 1).putByte(0).putShort(tint).putByte(argb >> 16).putByte(argb >> 8).putByte(argb).putByte(argb >>> 24);
        } else {
            boolean theme = color != null && color.hasAttribute("theme");
            String number = theme ? color.getAttribute("theme") : attribute(color, "indexed", index);
            out.putByte(theme ? 3 << 1 : number == null ? 0 : 1 << 1).putByte(number == null ? 0 : Integer.parseInt(number))
                .putShort(tint).putInt(0);
        }
    }

    private String stylesToXml(RecordStream in) {
        StringBuilder[] parts = new StringBuilder[7];
        int[] counts = new int[7];
        String[] names = {"numFmts", "fonts", "fills", "borders", "cellStyleXfs", "cellXfs", "cellStyles"};
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new StringBuilder();
        }
        boolean styleXfs = false;
        for (int type = in.next(); type != -1; type = in.next()) {
            if (type == 626 || type == 617) {
                styleXfs = type == 626;
            } else if (type == 44) {
                counts[0]++;
                parts[0].append("<numFmt numFmtId=\"").append(in.readShort()).append("\" formatCode=\"").append(escape(in.readString())).append("\"/>");
            } else if (type == 43) {
                counts[1]++;
                fontToXml(in, parts[1]);
            } else if (type == 45) {
                counts[2]++;
                int pattern = in.readInt();
                String foreground = colorToXml(in);
                String background = colorToXml(in);
                parts[2].append("<fill><patternFill patternType=\"").append(PATTERNS[Math.min(pattern, PATTERNS.length - 1)]).append('"')
                    .append(pattern == 0 ? "/>" : "><fgColor" + foreground + "/><bgColor" + background + "/></patternFill>").append("</fill>");
            } else if (type == 46) {
                counts[3]++;
                int flags = in.readByte();
                String[] lines = new String[SIDES.length];
                for (int s = 0; s < SIDES.length; s++) {
                    int style = in.readByte();
                    in.skip(1);
                    String color = colorToXml(in);
                    lines[s] = style == 0 ? "<" + SIDES[s] + "/>"
                        : "<" + SIDES[s] + " style=\"" + BORDERS[Math.min(style, BORDERS.length - 1)] + "\"><color" + color + "/></" + SIDES[s] + ">";
                }
                parts[3].append("<border").append((flags & 1) != 0 ? " diagonalDown=\"1\"" : "").append((flags & 2) != 0 ? " diagonalUp=\"1\"" : "")
                    .append('>').append(lines[2]).append(lines[3]).append(lines[0]).append(lines[1]).append(lines[4]).append("</border>");
            } else if (type == 47) {
                counts[styleXfs ? 4 : 5]++;
                xfToXml(in, styleXfs, parts[styleXfs ? 4 : 5]);
            } else if (type == 48) {
                counts[6]++;
                int xf = in.readInt();
                int flags = in.readShort();
                int builtIn = in.readByte();
                int level = in.readByte();
                parts[6].append("<cellStyle name=\"").append(escape(in.readString())).append("\" xfId=\"").append(xf)
                    .append((flags & 1) != 0 ? "\" builtinId=\"" + builtIn : "").append(level != 0xFF ? "\" iLevel=\"" + level : "")
                    .append((flags & 2) != 0 ? "\" hidden=\"1" : "").append((flags & 4) != 0 ? "\" customBuiltin=\"1" : "").append("\"/>");
            }
        }
        StringBuilder xml = new StringBuilder(start("styleSheet"));
        for (int i = 0; i < parts.length; i++) {
            if (counts[i] > 0) {
                xml.append('<').append(names[i]).append(" count=\"").append(counts[i]).append("\">").append(parts[i]).append("</").append(names[i]).append('>');
            }
        }
        return xml.append("</styleSheet>").toString();
    }

    private void fontToXml(RecordStream in, StringBuilder xml) {
        int height = in.readShort();
        int flags = in.readShort();
        int weight = in.readShort();
        int script = in.readShort();
        int underline = in.readByte();
        int family = in.readByte();
        int charset = in.readByte();
        in.skip(1);
        String color = colorToXml(in);
        int scheme = in.readByte();
        int u = 0;
        while (u < UNDERLINE_CODES.length - 1 && UNDERLINE_CODES[u] != underline) {
            u++;
        }
        xml.append("<font>").append(weight >= 700 ? "<b/>" : "").append((flags & 0x02) != 0 ? "<i/>" : "")
            .append((flags & 0x08) != 0 ? "<strike/>" : "").append((flags & 0x10) != 0 ? "<outline/>" : "")
            .append((flags & 0x20) != 0 ? "<shadow/>" : "").append((flags & 0x40) != 0 ? "<condense/>" : "")
            .append((flags & 0x80) != 0 ? "<extend/>" : "")
            .append(underline != 0 ? "<u val=\"" + UNDERLINES[u] + "\"/>" : "")
            .append(script == 1 ? "<vertAlign val=\"superscript\"/>" : script == 2 ? "<vertAlign val=\"subscript\"/>" : "")
            .append("<sz val=\"").append(NumberConversion.format(height / 20.0)).append("\"/><color").append(color).append("/>")
            .append("<name val=\"").append(escape(in.readString())).append("\"/>")
            .append(family != 0 ? "<family val=\"" + family + "\"/>" : "").append(charset != 0 ? "<charset val=\"" + charset + "\"/>" : "")
            .append(scheme > 0 && scheme < SCHEMES.length ? "<scheme val=\"" + SCHEMES[scheme] + "\"/>" : "").append("</font>");
    }

    private void xfToXml(RecordStream in, boolean styleXf, StringBuilder xml) {
        int parent = in.readShort();
        int format = in.readShort();
        int font = in.readShort();
        int fill = in.readShort();
        int border = in.readShort();
        int rotation = in.readByte();
        int indent = in.readByte();
        int flags = in.readShort();
        int horizontal = Math.min(flags & 7, HORIZONTAL.length - 1);
        int vertical = Math.min(flags >> 3 & 7, VERTICAL.length - 1);
        String alignment = (horizontal != 0 ? " horizontal=\"" + HORIZONTAL[horizontal] + "\"" : "")
            + (vertical != 2 ? " vertical=\"" + VERTICAL[vertical] + "\"" : "") + ((flags & 0x40) != 0 ? " wrapText=\"1\"" : "")
            + ((flags & 0x100) != 0 ? " shrinkToFit=\"1\"" : "") + (rotation != 0 ? " textRotation=\"" + rotation + "\"" : "")
            + (indent != 0 ? " indent=\"" + indent + "\"" : "") + ((flags >> 10 & 3) != 0 ? " readingOrder=\"" + (flags >> 10 & 3) + "\"" : "");
        String protection = ((flags & 0x1000) == 0 ? " locked=\"0\"" : "") + ((flags & 0x2000) != 0 ? " hidden=\"1\"" : "");
        xml.append("<xf numFmtId=\"").append(format).append("\" fontId=\"").append(font).append("\" fillId=\"").append(fill)
            .append("\" borderId=\"").append(border).append('"').append(styleXf ? "" : " xfId=\"" + parent + "\"")
            .append(format != 0 ? " applyNumberFormat=\"1\"" : "").append(font != 0 ? " applyFont=\"1\"" : "")
            .append(fill != 0 ? " applyFill=\"1\"" : "").append(border != 0 ? " applyBorder=\"1\"" : "")
            .append(alignment.isEmpty() ? "" : " applyAlignment=\"1\"").append(protection.isEmpty() ? "" : " applyProtection=\"1\"")
            .append(alignment.isEmpty() && protection.isEmpty() ? "/>" : ">"
                + (alignment.isEmpty() ? "" : "<alignment" + alignment + "/>")
                + (protection.isEmpty() ? "" : "<protection" + protection + "/>") + "</xf>");
    }

    /**
     * The attributes of a BrtColor as SpreadsheetML writes them.
     */
    private String colorToXml(RecordStream in) {
        int type = in.readByte() >> 1;
        int index = in.readByte();
        short tint = (short) in.readShort();
        int rgb = in.readByte() << 16 | in.readByte() << 8 | in.readByte() | in.readByte() << 24;
        String tinted = tint != 0 ? " tint=\"" + NumberConversion.format(tint / 32767.0) + "\"" : "";
        switch (type) {
            case 1: return " indexed=\"" + index + "\"" + tinted;
            case 2: return String.format(" rgb=\"%08X\"", rgb) + tinted;
            case 3: return " theme=\"" + index + "\"" + tinted;
            default: return " auto=\"1\"";
        }
    }

    // ---- helpers ----

    /**
     * The root element's start tag with the namespaces; root may carry attributes.
     */
    private static String start(String root) {
        return "<" + root + " xmlns=\"" + MAIN + "\" xmlns:r=\"" + RELATIONSHIPS + "\">";
    }

    private File file(String part) {
        return new File(root, part);
    }

    private Document parse(String part) throws Exception {
        File source = file(part);
        if (!source.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(source)) {
            return parser.parse(in);
        }
    }

    private void save(Document document, String part) throws Exception {
        if (document != null) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file(part)));
        }
    }

    /**
     * The folder-relative path of a relationship target, e.g. "xl/worksheets/sheet1.bin" for
     * "worksheets/sheet1.bin" from "xl/".
     */
    private static String resolve(String base, String target) {
        List<String> path = new ArrayList<>();
        for (String segment : (target.startsWith("/") ? target.substring(1) : base + target).split("/")) {
            if (segment.equals("..")) {
                path.remove(path.size() - 1);
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                path.add(segment);
            }
        }
        return String.join("/", path);
    }

    private static String relsOf(String part) {
        int slash = part.lastIndexOf('/') + 1;
        return part.substring(0, slash) + "_rels/" + part.substring(slash) + ".rels";
    }

    /**
     * The name with ".bin" for ".xml" and the other way round.
     */
    private static String swap(String name) {
        return name.substring(0, name.length() - 4) + (name.endsWith(".xml") ? ".bin" : ".xml");
    }

    private static String kind(Element relationship) {
        String type = relationship.getAttribute("Type");
        return type.substring(type.lastIndexOf('/') + 1);
    }

    private static String relationshipId(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if ("id".equals(attribute.getLocalName()) && attribute.getNamespaceURI() != null) {
                return attribute.getValue();
            }
        }
        return null;
    }

    private Element child(Element parent, String name) {
        return parent == null ? null : parser.findChild(parent, name);
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * The text of a string item: its t element, or the t elements of its runs.
     */
    private String text(Element item) {
        StringBuilder text = new StringBuilder();
        for (Node n = item == null ? null : item.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("t".equals(n.getLocalName())) {
                text.append(n.getTextContent());
            } else if ("r".equals(n.getLocalName())) {
                text.append(DomParser.getText(child((Element) n, "t")));
            }
        }
        return text.toString();
    }

    private static String attribute(Element element, String name, String fallback) {
        return element != null && element.hasAttribute(name) ? element.getAttribute(name) : fallback;
    }

    private static int number(Element element, String name, int fallback) {
        return (int) decimal(element, name, fallback);
    }

    private static double decimal(Element element, String name, double fallback) {
        return element != null && element.hasAttribute(name) ? Double.parseDouble(element.getAttribute(name)) : fallback;
    }

    /**
     * A boolean attribute, or for a font a property element, with its val defaulting to true.
     */
    private boolean flag(Element element, String name) {
        if (element == null) {
            return false;
        }
        Element property = child(element, name);
        String value = element.hasAttribute(name) ? element.getAttribute(name) : property != null ? attribute(property, "val", "1") : "0";
        return value.equals("1") || value.equals("true");
    }

    /**
     * The val of a font's property element.
     */
    private String value(Element font, String name, String fallback) {
        return attribute(child(font, name), "val", fallback);
    }

    /**
     * {row, column}, 0-based, of a reference such as "AB12".
     */
    private static int[] cellReference(String reference) {
        reference = reference.replace("$", "");
        int column = 0;
        int i = 0;
        for (; i < reference.length() && Character.isLetter(reference.charAt(i)); i++) {
            column = column * 26 + Character.toUpperCase(reference.charAt(i)) - 'A' + 1;
        }
        return new int[]{Integer.parseInt(reference.substring(i)) - 1, column - 1};
    }

    private static String reference(int row, int column) {
        String letters = "";
        for (int c = column + 1; c > 0; c = (c - 1) / 26) {
            letters = (char) ('A' + (c - 1) % 26) + letters;
        }
        return letters + (row + 1);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
