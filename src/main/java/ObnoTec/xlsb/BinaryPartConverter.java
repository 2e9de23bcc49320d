/*
 * Converts an unpacked package in place between binary and XML sheet parts. toXml and toBinary
 * both run convertPackage, which finds the main workbook through the package relationships,
 * converts each worksheet, chart sheet, shared strings and styles part named in the workbook's
 * relationships, then the workbook itself, and saves the edited relationships and content types.
 * Each part goes through a RecordStream, filled from DOM elements when writing binary and walked
 * record by record when writing XML. convertPart then swaps the part's extension, deletes the
 * source, moves its relationships file and replaces its content-type override. The fields root and
 * contentTypes are reset by every conversion and read by the helpers, so calls on one instance
 * must not overlap.
 */
package ObnoTec.xlsb;

import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.security.DomParser;
import ObnoTec.loader.RangeParser;
import ObnoTec.xlsx.PackageExtractor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
 * are. The parts carry what the cell model holds: the sheets with their state and selection, the
 * active sheet, the date system, the workbook protection, the cells' values and the shared strings, and of the styles the
 * number formats, font size, bold, italic and wrapping. A formula keeps only its cached value:
 * BIFF12 holds formulas as parsed tokens, which this library neither reads nor writes.
 */
public class BinaryPartConverter {

    private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String TYPES = "http://schemas.openxmlformats.org/package/2006/content-types";
    /**
     * Only workbook relationships whose type ends in one of these names are converted; the
     * workbook is handled apart, and parts of any other kind keep their format.
     */
    private static final List<String> SHEET_PARTS = Arrays.asList("worksheet", "chartsheet", "sharedStrings", "styles");
    /**
     * The error texts and the codes below are parallel: the text at each index pairs with the code
     * at the same index, looked up in both directions by cellToBinary and cellToXml.
     */
    private static final String[] ERRORS = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A", "#GETTING_DATA"};
    private static final int[] ERROR_CODES = {0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A, 0x2B};
    /**
     * A sheet's state is stored as its index in this list, so visible is 0; a state not in the
     * list is written as 0.
     */
    private static final List<String> STATES = Arrays.asList("visible", "hidden", "veryHidden");
    /**
     * A fill's pattern is stored as its index in this list; an unknown name writes 0 (none), and
     * an index read past the end maps to the last entry.
     */
    private static final List<String> PATTERNS = Arrays.asList("none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
        "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical", "lightDown", "lightUp",
        "lightGrid", "lightTrellis", "gray125", "gray0625");
    /**
     * Matches _xHHHH_ escapes of exactly four hex digits; unescape turns each into the single
     * UTF-16 char it names.
     */
    private static final Pattern ESCAPED = Pattern.compile("_x([0-9A-Fa-f]{4})_");
    /** The style sections a styles part must have, taken when the part lacks them. */
    private static final String DEFAULT_STYLES = "<styleSheet><fonts><font><sz val=\"11\"/><name val=\"Calibri\"/></font></fonts><fills><fill><patternFill patternType=\"none\"/></fill>"
        + "<fill><patternFill patternType=\"gray125\"/></fill></fills><borders><border/></borders>"
        + "<cellStyleXfs><xf/></cellStyleXfs><cellXfs><xf xfId=\"0\"/></cellXfs>"
        + "<cellStyles><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles></styleSheet>";

    private final DomParser parser = new DomParser();
    /**
     * Set at the start of every conversion; file resolves every part path against it.
     */
    private File root;
    /**
     * The content-types document of the package being converted; convertPart edits its overrides
     * and convertPackage saves it last.
     */
    private Document contentTypes;

    /**
     * Replaces the binary parts of the package unpacked in the folder by SpreadsheetML parts, so
     * that the XLSX loader reads it. A package whose workbook is already XML is left as it is.
     */
    public void toXml(String folder) throws IOException {
        convert(folder, false);
    }

    /**
     * Replaces the SpreadsheetML parts of the package written in the folder by binary parts.
     */
    public void toBinary(String folder) throws IOException {
        convert(folder, true);
    }

    private void convert(String folder, boolean binary) throws IOException {
        // IOExceptions pass through unchanged; parser, transformer and number-format failures are
        // wrapped, so both public methods declare only IOException.
        try {
            convertPackage(folder, binary);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private void convertPackage(String folder, boolean binary) throws Exception {
        root = new File(folder);
        contentTypes = parse("[Content_Types].xml");
        Document packageRels = parse("_rels/.rels");
        Element main = null;
        // When several relationships are of kind officeDocument, the last one wins.
        for (Element rel : elements(packageRels.getDocumentElement(), "Relationship")) {
            if (kind(rel).equals("officeDocument")) {
                main = rel;
            }
        }
        // Returns without touching any file when there is no main workbook or its target already
        // has the wanted extension: converting to binary needs a .xml workbook, to XML a .bin one,
        // so a second call on the same folder does nothing.
        if (main == null || !main.getAttribute("Target").endsWith(binary ? ".xml" : ".bin")) {
            return;
        }
        // Package-level targets resolve against the folder root, so "/xl/workbook.bin" and
        // "xl/workbook.bin" both give "xl/workbook.bin".
        String book = resolve("", main.getAttribute("Target"));
        Document bookRels = parse(relsOf(book));
        boolean macros = false;
        // A workbook without a relationships part gives an empty loop, since elements accepts a
        // null parent, and save later skips the null document.
        for (Element rel : elements(bookRels == null ? null : bookRels.getDocumentElement(), "Relationship")) {
            String target = rel.getAttribute("Target");
            // Targets are relative to the workbook's folder: for the book "xl/workbook.bin" the
            // base is "xl/".
            String part = resolve(book.substring(0, book.lastIndexOf('/') + 1), target);
            // Macros are noted over every relationship, converted or not, so that the XML workbook
            // can take the macro-enabled content type.
            macros |= kind(rel).equals("vbaProject");
            // A part is converted only if its target has the source extension and the file exists;
            // otherwise its relationship target is left as it is.
            if (SHEET_PARTS.contains(kind(rel)) && target.endsWith(binary ? ".xml" : ".bin") && file(part).isFile()) {
                convertPart(part, kind(rel), binary, false);
                rel.setAttribute("Target", swap(target));
            }
        }
        // The workbook's relationships are saved under their old name before the workbook is
        // converted, because convertPart then renames that rels file along with the part.
        save(bookRels, relsOf(book));
        convertPart(book, "workbook", binary, macros);
        // The main target is swapped only once the workbook has been written under its new name.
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
            // Writing binary parses the XML part into a DOM and fills a new RecordStream for its
            // kind; any kind not named here is taken as styles.
            Element element = parse(part).getDocumentElement();
            RecordStream out = new RecordStream();
            switch (kind) {
                case "workbook" -> workbookToBinary(element, out);
                case "worksheet" -> worksheetToBinary(element, out);
                case "chartsheet" -> chartsheetToBinary(element, out);
                case "sharedStrings" -> sharedStringsToBinary(element, out);
                default -> stylesToBinary(element, out);
            }
            result = out.toByteArray();
        } else {
            // The binary source is read whole and walked as records; the XML result gets a UTF-8
            // declaration prepended.
            RecordStream in = new RecordStream(Files.readAllBytes(source.toPath()));
            String xml = switch (kind) {
                case "workbook" -> workbookToXml(in);
                case "worksheet" -> worksheetToXml(in);
                case "chartsheet" -> chartsheetToXml(in);
                case "sharedStrings" -> sharedStringsToXml(in);
                default -> stylesToXml(in);
            };
            result = ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        }
        // The new part sits beside the old one with the other extension, e.g.
        // "xl/worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.bin"; the source is deleted
        // only after the new file is written.
        String target = swap(part);
        Files.write(file(target).toPath(), result);
        source.delete();
        // The part's relationships follow it, e.g. "xl/_rels/workbook.xml.rels" becomes
        // "xl/_rels/workbook.bin.rels"; for a part with no rels file renameTo just returns false.
        file(relsOf(part)).renameTo(file(relsOf(target)));
        Element types = contentTypes.getDocumentElement();
        // Every override naming the old part, matched case-insensitively, is removed before one
        // for the new part is appended.
        for (Element override : elements(types, "Override")) {
            if (override.getAttribute("PartName").equalsIgnoreCase("/" + part)) {
                types.removeChild(override);
            }
        }
        Element override = contentTypes.createElementNS(TYPES, "Override");
        override.setAttribute("PartName", "/" + target);
        String type;
        if (binary) {
            // A binary part's type is built from its kind, e.g.
            // application/vnd.ms-excel.worksheet; the binary workbook always gets the
            // macro-enabled main type, whether it has macros or not.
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
        // child tolerates a null parent, so a workbook without bookViews gives a null view and
        // number falls back to 0 for the first and active tab.
        Element view = child(child(book, "bookViews"), "workbookView");
        out.record(131);
        // Only the date1904 flag is carried, in the first int; the rest of this record is written
        // as zero and an empty string.
        out.record(153).putInt(flag(child(book, "workbookPr"), "date1904") ? 1 : 0).putInt(0).putString("");
        Element protection = child(book, "workbookProtection");
        if (protection != null) {
            // BrtBookProtection: the password hash, no revisions hash, the structure and window locks.
            out.record(534).putShort(Integer.parseInt(attribute(protection, "workbookPassword", "0"), 16)).putShort(0)
                .putShort((flag(protection, "lockStructure") ? 1 : 0) | (flag(protection, "lockWindows") ? 2 : 0));
        }
        out.record(135);
        // Only firstSheet and activeTab come from the view; the other fields are constants, which
        // workbookToXml skips.
        out.record(158).putInt(120).putInt(30).putInt(23760).putInt(14640).putInt(600).putInt(number(view, "firstSheet", 0))
            .putInt(number(view, "activeTab", 0)).putByte(0x78);
        out.record(136).record(143);
        for (Element sheet : elements(child(book, "sheets"), "sheet")) {
            // Each sheet writes its state index, its sheetId (1 when missing), the namespaced id
            // attribute as relationship id, and its name.
            out.record(156).putInt(Math.max(0, STATES.indexOf(sheet.getAttribute("state")))).putInt(number(sheet, "sheetId", 1))
                .putString(relationshipId(sheet)).putString(sheet.getAttribute("name"));
        }
        out.record(144).record(132);
    }

    private String workbookToXml(RecordStream in) {
        StringBuilder xml = new StringBuilder();
        StringBuilder sheets = new StringBuilder();
        for (int type = in.next(); type != -1; type = in.next()) {
            // workbookPr is written only when the date1904 bit is set, so the 1900 date system
            // leaves it out.
            if (type == 153 && (in.readInt() & 1) != 0) {
                xml.append("<workbookPr date1904=\"1\"/>");
            } else if (type == 534) {
                // The hex password hash is read back and written as four hex digits, and left out
                // when 0, matching the "0" fallback used in workbookToBinary.
                int hash = in.readShort();
                in.skip(2);
                int locks = in.readShort();
                xml.append("<workbookProtection").append(hash != 0 ? String.format(" workbookPassword=\"%04X\"", hash) : "")
                    .append((locks & 1) != 0 ? " lockStructure=\"1\"" : "").append((locks & 2) != 0 ? " lockWindows=\"1\"" : "").append("/>");
            } else if (type == 158) {
                // Skips the five constant ints that workbookToBinary writes before firstSheet and
                // activeTab.
                in.skip(20);
                xml.append("<bookViews><workbookView firstSheet=\"").append(in.readInt()).append("\" activeTab=\"").append(in.readInt())
                    .append("\"/></bookViews>");
            } else if (type == 156) {
                // Only the low two bits are kept; state 0 writes no attribute, 1 gives hidden and
                // 2 veryHidden.
                int state = in.readInt() & 3;
                int id = in.readInt();
                String rel = in.readString();
                sheets.append("<sheet name=\"").append(escape(in.readString())).append("\" sheetId=\"").append(id)
                    .append(state > 0 ? "\" state=\"" + STATES.get(state) : "").append("\" r:id=\"").append(escape(rel)).append("\"/>");
            }
        }
        // Properties, protection and views are gathered apart from the sheets, so they come before
        // the sheets element whatever the record order.
        return start("workbook") + xml + "<sheets>" + sheets + "</sheets></workbook>";
    }

    // ---- worksheet ----

    private void worksheetToBinary(Element sheet, RecordStream out) {
        // The rows as {index, cells}, each cell as {column, element}, read first for the dimension.
        List<Object[]> rows = new ArrayList<>();
        // bounds holds first row, first column, last row and last column; minimums start at
        // MAX_VALUE and maximums at 0 so the first cell sets them.
        int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0};
        int row = -1;
        for (Element rowElement : elements(child(sheet, "sheetData"), "row")) {
            // Rows are zero-based here; a row without r follows the one before, so rows with
            // r="1", r="5" and none give 0, 4 and 5.
            row = rowElement.hasAttribute("r") ? number(rowElement, "r", 1) - 1 : row + 1;
            List<Object[]> cells = new ArrayList<>();
            int column = -1;
            for (Element cell : elements(rowElement, "c")) {
                // The column comes from the letters of the reference, e.g. "C7" gives
                // RangeParser.column("C"); a cell without r is one right of the cell before it in
                // the row.
                column = cell.hasAttribute("r") ? RangeParser.column(cell.getAttribute("r").replaceAll("[^A-Za-z]", "")) : column + 1;
                cells.add(new Object[]{column, cell});
                bounds = new int[]{Math.min(bounds[0], row), Math.min(bounds[1], column), Math.max(bounds[2], row), Math.max(bounds[3], column)};
            }
            rows.add(new Object[]{row, cells});
        }
        out.record(129);
        // With no cells the bounds stay at MAX_VALUE and 0, so the min calls write a dimension of
        // 0 to 0 rather than MAX_VALUE.
        out.record(148).putInt(Math.min(bounds[0], bounds[2])).putInt(bounds[2]).putInt(Math.min(bounds[1], bounds[3])).putInt(bounds[3]);
        out.record(133);
        // A sheet without sheetViews still gets one view, because views returns the sheet element,
        // which has neither tabSelected nor workbookViewId.
        for (Element view : views(sheet)) {
            // Grid lines, headers, zeros, outline symbols and the default grid color shown.
            out.record(137).putShort(0x31C | (flag(view, "tabSelected") ? 0x40 : 0)).putInt(0).putInt(0).putInt(0).putByte(64).putByte(0)
                .putShort(0).putShort(100).putShort(0).putShort(0).putShort(0).putInt(number(view, "workbookViewId", 0));
            out.record(138);
        }
        out.record(134).record(145);
        for (Object[] entry : rows) {
            @SuppressWarnings("unchecked")
            List<Object[]> cells = (List<Object[]>) entry[1];
            // The columns of the row's cells, one span per block of 1024 columns.
            List<int[]> spans = new ArrayList<>();
            for (Object[] cell : cells) {
                int column = (Integer) cell[0];
                // A new span starts at the first cell and whenever a column falls in another block
                // of 1024 than the last span's start; e.g. columns 3, 10 and 1030 give spans 3-10
                // and 1030-1030.
                if (spans.isEmpty() || spans.get(spans.size() - 1)[0] / 1024 != column / 1024) {
                    spans.add(new int[]{column, column});
                }
                // The span ends at the last cell seen, which is its highest column only when the
                // cells come in column order.
                spans.get(spans.size() - 1)[1] = column;
            }
            // Row index, style, height 15 points, flags, then the spans.
            out.record(0).putInt((Integer) entry[0]).putInt(0).putShort(300).putByte(0).putByte(0).putByte(0).putInt(spans.size());
            for (int[] span : spans) {
                out.putInt(span[0]).putInt(span[1]);
            }
            for (Object[] cell : cells) {
                cellToBinary((Element) cell[1], (Integer) cell[0], out);
            }
        }
        out.record(146).record(130);
    }

    /**
     * One cell; a formula cell is written as its cached value.
     */
    private void cellToBinary(Element cell, int column, RecordStream out) {
        String type = cell.getAttribute("t");
        Element v = child(cell, "v");
        // An inline string takes the text of its is element; any other cell takes the trimmed text
        // of v, or the empty string when there is no v.
        String value = type.equals("inlineStr") ? text(child(cell, "is")) : v == null ? "" : v.getTextContent().trim();
        // An empty value always gives record 1, a cell with only column and style, whatever its
        // type; type str and any unknown type take the string record 6.
        int record = value.isEmpty() ? 1 : switch (type) {
            case "s" -> 7;
            case "b" -> 4;
            case "e" -> 3;
            case "", "n" -> 5;
            default -> 6;
        };
        out.record(record).putInt(column).putInt(number(cell, "s", 0));
        if (value.isEmpty()) {
            return;
        }
        switch (type) {
            case "s" -> out.putInt(Integer.parseInt(value));
            case "b" -> out.putByte(value.equals("1") || value.equals("true") ? 1 : 0);
            // An error text not in ERRORS writes the code at index 0.
            case "e" -> out.putByte(ERROR_CODES[Math.max(0, Arrays.asList(ERRORS).indexOf(value))]);
            case "", "n" -> out.putDouble(Double.parseDouble(value));
            // Strings are taken from v's untrimmed text, or from the inline text, with their
            // _xHHHH_ escapes decoded.
            default -> out.putString(unescape(type.equals("inlineStr") ? value : v.getTextContent()));
        }
    }

    private String worksheetToXml(RecordStream in) {
        StringBuilder views = new StringBuilder();
        StringBuilder data = new StringBuilder();
        int row = -1;
        int column = -1;
        for (int type = in.next(); type != -1; type = in.next()) {
            if (type == 137) {
                // Only bit 0x40 of the flags comes back, as tabSelected; the 24 bytes skipped are
                // the fields worksheetToBinary writes between the flags and the view id.
                boolean selected = (in.readShort() & 0x40) != 0;
                in.skip(24);
                views.append("<sheetView").append(selected ? " tabSelected=\"1\"" : "").append(" workbookViewId=\"").append(in.readInt()).append("\"/>");
            } else if (type == 0) {
                // A new row record closes the row before, if any; row starting at -1 also keeps
                // cell records before the first row out.
                data.append(row >= 0 ? "</row>" : "");
                row = in.readInt();
                data.append("<row r=\"").append(row + 1).append("\">");
                column = -1;
            } else if (row >= 0 && (type <= 18 || type == 62)) {
                // Types 12-18 are types 1-7 without the column: one column right of the cell before.
                boolean shortCell = type >= 12 && type <= 18;
                // e.g. a full cell at column 4 followed by two short records puts them at columns
                // 5 and 6; column restarts at -1 on each row.
                column = shortCell ? column + 1 : in.readInt();
                // Short types map onto the full ones by subtracting 11, so 12 becomes 1 and 18
                // becomes 7; type 62 and the rest pass unchanged.
                cellToXml(shortCell ? type - 11 : type, row, column, in, data);
            }
        }
        // The last row is closed after the loop, since only a following row record closes one.
        data.append(row >= 0 ? "</row>" : "");
        return start("worksheet") + (views.length() > 0 ? "<sheetViews>" + views + "</sheetViews>" : "") + "<sheetData>" + data
            + "</sheetData></worksheet>";
    }

    private void cellToXml(int type, int row, int column, RecordStream in, StringBuilder data) {
        // Only the low 24 bits of this int are the style index; style 0 writes no s attribute.
        int style = in.readInt() & 0xFFFFFF;
        data.append("<c r=\"").append(RangeParser.columnName(column) + (row + 1)).append(style != 0 ? "\" s=\"" + style : "");
        String value;
        switch (type) {
            case 1 -> {
                data.append("\"/>");
                return;
            }
            case 2 -> {
                int rk = in.readInt();
                // With bit 1 set the upper 30 bits are a signed integer, otherwise they are the
                // top bits of a double whose low 32 bits are zero; bit 0 divides by 100, e.g. rk
                // 0x4BB gives 302 and then 3.02.
                double number = (rk & 2) != 0 ? rk >> 2 : Double.longBitsToDouble((long) (rk & 0xFFFFFFFC) << 32);
                value = NumberConversion.format((rk & 1) != 0 ? number / 100 : number);
            }
            case 3, 11 -> {
                int code = in.readByte();
                int index = 0;
                // The search stops at the last index, so a code not in ERROR_CODES shows as the
                // last error text.
                while (index < ERROR_CODES.length - 1 && ERROR_CODES[index] != code) {
                    index++;
                }
                data.append("\" t=\"e");
                value = ERRORS[index];
            }
            case 4, 10 -> {
                data.append("\" t=\"b");
                // Only the low bit is kept, so any odd byte reads as 1.
                value = String.valueOf(in.readByte() & 1);
            }
            case 5, 9 -> value = NumberConversion.format(in.readDouble());
            case 7 -> {
                data.append("\" t=\"s");
                value = String.valueOf(in.readInt());
            }
            case 8 -> {
                data.append("\" t=\"str");
                value = escape(in.readString());
            }
            default -> {
                // A string, or with type 62 a rich string: its flags byte first.
                in.skip(type == 62 ? 1 : 0);
                // Inline strings close the whole c element here and return, so the shared v tail
                // below is not written.
                data.append("\" t=\"inlineStr\"><is><t xml:space=\"preserve\">").append(escape(in.readString())).append("</t></is></c>");
                return;
            }
        }
        data.append("\"><v>").append(value).append("</v></c>");
    }

    // ---- chart sheet ----

    private void chartsheetToBinary(Element sheet, RecordStream out) {
        out.record(129).record(139);
        for (Element view : views(sheet)) {
            // The view writes its selected bit, a constant 100 and the view id; chartsheetToXml
            // skips the four constant bytes.
            out.record(141).putShort(flag(view, "tabSelected") ? 1 : 0).putInt(100).putInt(number(view, "workbookViewId", 0));
            out.record(142);
        }
        out.record(140);
        Element drawing = child(sheet, "drawing");
        if (drawing != null) {
            // The drawing's namespaced id is the only link to the chart kept; a chart sheet
            // without a drawing writes no such record.
            out.record(550).putString(relationshipId(drawing));
        }
        out.record(130);
    }

    private String chartsheetToXml(RecordStream in) {
        StringBuilder views = new StringBuilder();
        // Without a drawing record no drawing element is written, while sheetViews is always
        // written, even empty.
        String drawing = "";
        for (int type = in.next(); type != -1; type = in.next()) {
            if (type == 141) {
                boolean selected = (in.readShort() & 1) != 0;
                in.skip(4);
                views.append("<sheetView").append(selected ? " tabSelected=\"1\"" : "").append(" workbookViewId=\"").append(in.readInt()).append("\"/>");
            } else if (type == 550) {
                drawing = "<drawing r:id=\"" + escape(in.readString()) + "\"/>";
            }
        }
        return start("chartsheet") + "<sheetViews>" + views + "</sheetViews>" + drawing + "</chartsheet>";
    }

    // ---- shared strings ----

    private void sharedStringsToBinary(Element table, RecordStream out) {
        // Only si elements that are direct children of the table are taken; text flattens rich
        // runs to plain text.
        List<Element> items = elements(table, "si");
        // The total count falls back to the number of items when the part has no count attribute.
        out.record(159).putInt(number(table, "count", items.size())).putInt(items.size());
        for (Element item : items) {
            out.record(19).putByte(0).putString(unescape(text(item)));
        }
        out.record(160);
    }

    private String sharedStringsToXml(RecordStream in) {
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (int type = in.next(); type != -1; type = in.next()) {
            if (type == 19) {
                // Skips the flags byte that precedes the text.
                in.skip(1);
                items.append("<si><t xml:space=\"preserve\">").append(escape(in.readString())).append("</t></si>");
                count++;
            }
        }
        // uniqueCount is the number of items read; the total count in the opening record is not
        // read back.
        return start("sst uniqueCount=\"" + count + "\"") + items + "</sst>";
    }

    // ---- styles ----

    /**
     * The number formats, the fonts' size, bold and italic, the fill patterns, plain borders,
     * the cell formats with their wrap, and the cell styles: what the cell model holds.
     */
    private void stylesToBinary(Element styles, RecordStream out) throws Exception {
        // The defaults are parsed on each call and used only for a section the part lacks or
        // leaves empty.
        Element defaults = parser.parse(new ByteArrayInputStream(DEFAULT_STYLES.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        out.record(278);
        List<Element> formats = elements(child(styles, "numFmts"), "numFmt");
        // The number-format block is written only when the part defines its own formats.
        if (!formats.isEmpty()) {
            out.record(615).putInt(formats.size());
            for (Element format : formats) {
                out.record(44).putShort(number(format, "numFmtId", 0)).putString(unescape(format.getAttribute("formatCode")));
            }
            out.record(616);
        }
        // One pair of section and item element names for each entry of begins: section s reads
        // sections[2s] and sections[2s+1], writes begins[s] first and begins[s] + 1 last.
        String[] sections = {"fonts", "font", "fills", "fill", "borders", "border", "cellStyleXfs", "xf", "cellXfs", "xf", "cellStyles", "cellStyle"};
        int[] begins = {611, 603, 613, 626, 617, 619};
        for (int section = 0; section < begins.length; section++) {
            List<Element> items = elements(child(styles, sections[2 * section]), sections[2 * section + 1]);
            // An empty section falls back to the defaults' items, e.g. a part with no fills gets
            // the two fills none and gray125.
            items = items.isEmpty() ? elements(child(defaults, sections[2 * section]), sections[2 * section + 1]) : items;
            out.record(begins[section]).putInt(items.size());
            for (Element item : items) {
                switch (section) {
                    // Font size is stored in twentieths of a point, e.g. sz 11 gives 220; italic
                    // sets 2, and bold writes weight 700, otherwise 400.
                    case 0 -> out.record(43).putShort((int) Math.round(Double.parseDouble(attribute(child(item, "sz"), "val", "11")) * 20))
                        .putShort(flag(item, "i") ? 2 : 0).putShort(flag(item, "b") ? 700 : 400).putShort(0).putInt(0).putInt(0).putInt(0)
                        .putByte(0).putString(attribute(child(item, "name"), "val", "Calibri"));
                    // The pattern, the system foreground and background colors, no gradient.
                    case 1 -> out.record(45).putInt(Math.max(0, PATTERNS.indexOf(attribute(child(item, "patternFill"), "patternType", "none"))))
                        .putInt(2 | 64 << 8).putInt(0).putInt(2 | 65 << 8).putInt(0).putInt(0).putDouble(0).putDouble(0).putDouble(0)
                        .putDouble(0).putDouble(0).putInt(0);
                    // Every border is written as a zero flags byte and five empty sides, so only
                    // the number of borders is carried.
                    case 2 -> {
                        out.record(46).putByte(0);
                        for (int side = 0; side < 5; side++) {
                            out.putShort(0).putInt(0).putInt(0);
                        }
                    }
                    // The parent, the number format, font, fill and border, bottom aligned,
                    // wrapped when asked, locked.
                    case 3, 4 -> out.record(47).putShort(section == 3 ? 0xFFFF : number(item, "xfId", 0)).putShort(number(item, "numFmtId", 0))
                        .putShort(number(item, "fontId", 0)).putShort(number(item, "fillId", 0)).putShort(number(item, "borderId", 0))
                        .putShort(0).putShort(2 << 3 | (flag(child(item, "alignment"), "wrapText") ? 0x40 : 0) | 0x1000).putShort(0);
                    // A cell style is marked built-in when builtinId is present and writes that
                    // id, 0 when missing, as a byte.
                    default -> out.record(48).putInt(number(item, "xfId", 0)).putShort(item.hasAttribute("builtinId") ? 1 : 0)
                        .putByte(number(item, "builtinId", 0)).putByte(0xFF).putString(item.getAttribute("name"));
                }
            }
            out.record(begins[section] + 1);
        }
        out.record(505).putInt(0).record(506);
        // Closes the styles part with two empty sections and the names TableStyleMedium2 and
        // PivotStyleLight16.
        out.record(508).putInt(0).putString("TableStyleMedium2").putString("PivotStyleLight16").record(509);
        out.record(279);
    }

    private String stylesToXml(RecordStream in) {
        String[] names = {"numFmts", "fonts", "fills", "borders", "cellStyleXfs", "cellXfs", "cellStyles"};
        StringBuilder[] parts = new StringBuilder[names.length];
        int[] counts = new int[names.length];
        Arrays.setAll(parts, i -> new StringBuilder());
        boolean styleXfs = false;
        for (int type = in.next(); type != -1; type = in.next()) {
            // The section is the type's index in the list; type 47 first hits index 4
            // (cellStyleXfs) and moves to 5 (cellXfs) unless the last section opened was 626, and
            // other types give -1.
            int section = Arrays.asList(44, 43, 45, 46, 47, 47, 48).indexOf(type) + (type == 47 && !styleXfs ? 1 : 0);
            StringBuilder xml = section < 0 ? null : parts[section];
            // Records outside any section count nothing; Math.max only keeps the index valid for
            // them.
            counts[Math.max(0, section)] += section < 0 ? 0 : 1;
            if (type == 626 || type == 617) {
                styleXfs = type == 626;
            } else if (type == 44) {
                xml.append("<numFmt numFmtId=\"").append(in.readShort()).append("\" formatCode=\"").append(escape(in.readString())).append("\"/>");
            } else if (type == 43) {
                int height = in.readShort();
                boolean italic = (in.readShort() & 2) != 0;
                // Any weight of 700 or more reads as bold.
                boolean bold = in.readShort() >= 700;
                // Skips the fields between the weight and the font name: a short, three ints and a
                // byte, as stylesToBinary writes them.
                in.skip(15);
                xml.append("<font>").append(bold ? "<b/>" : "").append(italic ? "<i/>" : "").append("<sz val=\"")
                    .append(NumberConversion.format(height / 20.0)).append("\"/><name val=\"").append(escape(in.readString())).append("\"/></font>");
            } else if (type == 45) {
                xml.append("<fill><patternFill patternType=\"").append(PATTERNS.get(Math.min(in.readInt(), PATTERNS.size() - 1))).append("\"/></fill>");
            } else if (type == 46) {
                xml.append("<border><left/><right/><top/><bottom/><diagonal/></border>");
            } else if (type == 47) {
                int parent = in.readShort();
                // A cell format names its parent xfId; a style format does not, since
                // stylesToBinary writes its parent as 0xFFFF.
                xml.append("<xf numFmtId=\"").append(in.readShort()).append("\" fontId=\"").append(in.readShort()).append("\" fillId=\"")
                    .append(in.readShort()).append("\" borderId=\"").append(in.readShort()).append(styleXfs ? "" : "\" xfId=\"" + parent)
                    .append('"');
                in.skip(2);
                // Bit 0x40 of the alignment flags, after the skipped short, brings back wrapText.
                xml.append((in.readShort() & 0x40) != 0 ? "><alignment wrapText=\"1\"/></xf>" : "/>");
            } else if (type == 48) {
                int xf = in.readInt();
                boolean builtIn = (in.readShort() & 1) != 0;
                int id = in.readByte();
                in.skip(1);
                xml.append("<cellStyle name=\"").append(escape(in.readString())).append("\" xfId=\"").append(xf)
                    .append(builtIn ? "\" builtinId=\"" + id : "").append("\"/>");
            }
        }
        StringBuilder xml = new StringBuilder(start("styleSheet"));
        for (int i = 0; i < names.length; i++) {
            // A section with no records is left out entirely; its count is the number of records
            // read into it.
            if (parts[i].length() > 0) {
                xml.append('<').append(names[i]).append(" count=\"").append(counts[i]).append("\">").append(parts[i]).append("</").append(names[i]).append('>');
            }
        }
        return xml.append("</styleSheet>").toString();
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
        // A missing file gives null rather than an error; save skips a null document.
        if (!source.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(source)) {
            return parser.parse(in);
        }
    }

    private void save(Document document, String part) throws Exception {
        if (document != null) {
            // The DOM is written back whole with a transformer that has no output properties set.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file(part)));
        }
    }

    /**
     * The folder-relative path of a relationship target, e.g. "xl/worksheets/sheet1.bin" for
     * "worksheets/sheet1.bin" from "xl/".
     */
    private static String resolve(String base, String target) {
        List<String> path = new ArrayList<>();
        // A target starting with / ignores base; ".." drops the segment before it and "." and
        // empty segments are dropped, e.g. "../media/a.png" from "xl/worksheets/" gives
        // "xl/media/a.png".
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
        // e.g. "xl/workbook.xml" gives "xl/_rels/workbook.xml.rels", and a part at the root gives
        // "_rels/" plus its name and ".rels".
        return part.substring(0, slash) + "_rels/" + part.substring(slash) + ".rels";
    }

    /**
     * The name with ".bin" for ".xml" and the other way round.
     */
    private static String swap(String name) {
        // The last four characters are replaced, so a four-character extension is assumed; any
        // name not ending in .xml gets .xml.
        return name.substring(0, name.length() - 4) + (name.endsWith(".xml") ? ".bin" : ".xml");
    }

    private static String kind(Element relationship) {
        String type = relationship.getAttribute("Type");
        // The last path segment of the relationship type, e.g. "worksheet" for a type ending in
        // "/worksheet".
        return type.substring(type.lastIndexOf('/') + 1);
    }

    private static String relationshipId(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            // Any attribute with local name id in a namespace, whatever its prefix, counts; the
            // first one in the attribute map wins.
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
            // Matches on local name only, so elements of any namespace or prefix count; only
            // direct children are listed.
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
            // Direct t children and the t of each r run are joined in document order; other
            // children are ignored.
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
        // Parsed as a double and truncated, so "3.0" and "3.7" both give 3; a missing element or
        // attribute gives the fallback.
        return element != null && element.hasAttribute(name) ? (int) Double.parseDouble(element.getAttribute(name)) : fallback;
    }

    /**
     * A boolean attribute, or for a font a property element, with its val defaulting to true.
     */
    private boolean flag(Element element, String name) {
        if (element == null) {
            return false;
        }
        Element property = child(element, name);
        // The attribute wins over a child element, and a child without val counts as true, e.g.
        // <b/> is bold and <b val="0"/> is not.
        String value = element.hasAttribute(name) ? element.getAttribute(name) : property != null ? attribute(property, "val", "1") : "0";
        return value.equals("1") || value.equals("true");
    }

    /**
     * The sheet views of a sheet; with none given, the sheet element stands for one view with
     * the defaults, since it has none of a view's attributes.
     */
    private List<Element> views(Element sheet) {
        List<Element> views = elements(child(sheet, "sheetViews"), "sheetView");
        return views.isEmpty() ? List.of(sheet) : views;
    }


    /**
     * The text escaped as the package writers escape it, characters XML cannot hold as _xHHHH_.
     */
    private static String escape(String text) {
        // Null becomes the empty string.
        return text == null ? "" : PackageExtractor.escape(text);
    }

    /**
     * The text with its _xHHHH_ escapes decoded.
     */
    private static String unescape(String text) {
        Matcher m = ESCAPED.matcher(text);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            // quoteReplacement keeps a decoded $ or backslash from being read as a group
            // reference; e.g. "_x0041_" becomes "A".
            m.appendReplacement(result, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(result).toString();
    }
}
