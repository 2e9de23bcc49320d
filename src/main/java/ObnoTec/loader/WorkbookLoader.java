package ObnoTec.loader;

import ObnoTec.ExcelCell;
import ObnoTec.ExcelChartSheet;
import ObnoTec.ExcelDocument;
import ObnoTec.ExcelSheet;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.Objects.Internal.ResultSet;
import ObnoTec.Util.io.CompoundFileWriter;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.biff.BiffList;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.biff.BoundSheetRecord;
import ObnoTec.biff.CalcModeRecord;
import ObnoTec.biff.FontRecord;
import ObnoTec.biff.FormatRecord;
import ObnoTec.biff.PasswordRecord;
import ObnoTec.biff.ProtectRecord;
import ObnoTec.biff.TabCountRecord;
import ObnoTec.biff.Window2Record;
import ObnoTec.biff.WindowProtectRecord;
import ObnoTec.io.biff.DateParser;
import ObnoTec.io.biff.ErrorFormulaResult;
import ObnoTec.io.biff.FormulaResult;
import ObnoTec.io.biff.NumberFormulaResult;
import ObnoTec.io.biff.StringFormulaResult;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.StorageEntry;
import ObnoTec.ole.encryption.DocumentCipher;
import ObnoTec.xlsx.ExtractedPackageLoader;
import ObnoTec.xlsx.ResultSetXmlWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Loads the workbook stream of an XLS file into a document, reads its sheets without loading them, and writes the workbook stream.
 */
public class WorkbookLoader {

    /**
     * Messages of what went wrong, each ending in "\n\r".
     */
    private String errors = "";
    /**
     * Messages of what was skipped or adjusted, each ending in "\n\r".
     */
    private String warnings = "";

    /**
     * The workbook stream being read; pos and end bound the data of the record being read.
     */
    private ByteBuffer stream;
    private int pos;
    private int end;
    /**
     * The shared strings (SST).
     */
    private String[] strings = new String[0];
    /**
     * The number formats of the FORMAT records, by index.
     */
    private final Map<Integer, String> formats = new HashMap<>();
    /**
     * The number format index of each XF record, in order.
     */
    private final java.util.List<Integer> cellFormats = new ArrayList<>();
    private boolean date1904;
    /**
     * The active tab (WINDOW1).
     */
    private int activeSheet;
    /**
     * One ExcelWorksheet or ExcelChartSheet per BOUNDSHEET record, in order.
     */
    private final List sheets = new List();
    /**
     * The tab of each EXTERNSHEET entry, and the series {name, categories, values} references
     * of each chart sheet.
     */
    private int[] externSheets = new int[0];
    private final Map<ExcelSheet, java.util.List<String[]>> chartSeries = new LinkedHashMap<>();

    /**
     * Fills the workbook's global records and one sheet per BOUNDSHEET, with its name, visibility,
     * selection and cells (a chart sheet with the range its series link to), and sets the active
     * tab; false when the stream cannot be decrypted.
     */
    public boolean loadWorkbook(ExcelDocument document, BiffWorkbook workbook, List tabs, OleStreamReader reader, Object[] headerValues, StorageEntry workbookEntry, boolean readingXLS, StorageEntry root, Object context, String folder, String separator) throws Exception {
        if (!readGlobals(reader, workbookEntry, readingXLS, workbook, document.easy_getOptions().getPasswordToOpen())) {
            return false;
        }
        for (int i = 0; i < sheets.size(); i++) {
            readSheet((ExcelSheet) sheets.elementAt(i));
            tabs.addElement(sheets.elementAt(i));
        }
        // a chart's range is set once the sheets it plots are in the document
        chartSeries.forEach((chart, series) -> ((ExcelChartSheet) chart).setSeries(series, document));
        document.setCurrentSheet(activeSheet);
        return true;
    }

    /**
     * Reads a sheet (the active one when sheetName is null; a whole number that names no sheet is
     * the 0-based tab index), or its ranges {r1, c1, r2, c2}, into
     * the result set: one column per column of the widest range, one row per sheet row of each
     * range, each cell's text. False, with the reason in the errors, when there is no BIFF8
     * workbook stream or no such worksheet.
     */
    public boolean load(ExcelDocument document, ResultSet rs, String sheetName, List ranges, boolean allSheet, OleStreamReader reader, Object[] headerValues, StorageEntry workbookEntry, boolean readingXLS, StorageEntry root, Object context) throws Exception {
        try {
            if (!readGlobals(reader, workbookEntry, readingXLS, null, document.easy_getOptions().getPasswordToOpen())) {
                return false;
            }
        } catch (IOException ex) {
            errors += ex.getMessage() + "\n\r";
            return false;
        }
        ExcelSheet sheet = null;
        for (int i = 0; i < sheets.size(); i++) {
            ExcelSheet candidate = (ExcelSheet) sheets.elementAt(i);
            if (sheetName == null ? i == activeSheet : candidate.getSheetName().equalsIgnoreCase(sheetName)) {
                sheet = candidate;
            }
        }
        // no sheet of that name: a whole number is the 0-based tab index
        if (sheet == null && sheetName != null && sheetName.matches("\\d{1,9}") && Integer.parseInt(sheetName) < sheets.size()) {
            sheet = (ExcelSheet) sheets.elementAt(Integer.parseInt(sheetName));
        }
        if (!(sheet instanceof ExcelWorksheet)) {
            errors += "Sheet not found!\n\r";
            return false;
        }
        readSheet(sheet);
        ExcelTable table = ((ExcelWorksheet) sheet).easy_getExcelTable();
        if (allSheet) {
            ranges = new List();
            ranges.addElement(new int[]{0, 0, table.RowCount() - 1, table.ColumnCount() - 1});
        }
        int columns = 0;
        for (int i = 0; i < ranges.size(); i++) {
            int[] range = (int[]) ranges.elementAt(i);
            columns = Math.max(columns, range[3] - range[1]);
        }
        for (int i = 0; i <= columns; i++) {
            rs.insertColumn();
        }
        for (int i = 0; i < ranges.size(); i++) {
            int[] range = (int[]) ranges.elementAt(i);
            for (int row = range[0]; row <= range[2] && row < table.RowCount(); row++) {
                rs.insertRow();
                for (int column = range[1]; column <= range[3] && column < table.ColumnCount(); column++) {
                    ExcelCell cell = table.easy_getCellAt(row, column);
                    if (cell != null && cell.getValue().length() != 0) {
                        rs.updateString(column - range[1] + 1, cell.getValue());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes a sheet (the active one when sheetName is null) as XML to the stream, in the shape of
     * ResultSetXmlWriter; a notice, when given, takes the place of a random cell.
     */
    public boolean load(ExcelDocument document, String sheetName, OutputStream out, OleStreamReader reader, Object[] headerValues, StorageEntry workbookEntry, boolean readingXLS, StorageEntry root, Object context, String[] notice) throws Exception {
        ResultSet rs = new ResultSet();
        if (!load(document, rs, sheetName, null, true, reader, headerValues, workbookEntry, readingXLS, root, context)) {
            return false;
        }
        if (notice != null && rs.absolute(-1)) {
            rs.absolute(ThreadLocalRandom.current().nextInt(rs.getRow()) + 1);
            rs.updateString(ThreadLocalRandom.current().nextInt(rs.getMetaData().getColumnCount()) + 1, notice[1]);
        }
        rs.beforeFirst();
        return new ResultSetXmlWriter(null).write(out, rs);
    }

    /**
     * The sheet names in tab order; null, with the reason in the errors, when they cannot be read.
     */
    public List readNames(ExcelDocument document, OleStreamReader reader, Object[] headerValues, StorageEntry workbookEntry, boolean readingXLS, StorageEntry root, Object context) {
        try {
            if (!readGlobals(reader, workbookEntry, readingXLS, null, document.easy_getOptions().getPasswordToOpen())) {
                return null;
            }
        } catch (Exception ex) {
            errors += ex.getMessage() + "\n\r";
            return null;
        }
        List names = new List();
        for (int i = 0; i < sheets.size(); i++) {
            names.addElement(((ExcelSheet) sheets.elementAt(i)).getSheetName());
        }
        return names;
    }

    /**
     * Reads the global records of the workbook stream up to their EOF: the shared strings, the
     * number formats, the cell formats, the date system, the active tab and one sheet per
     * BOUNDSHEET, each BOUNDSHEET becoming that sheet's record. When workbook is not null, every
     * record goes into its list, typed where the document reads it typed. A stream encrypted
     * with RC4 (FILEPASS) is decrypted with the password to open or the default password, and its
     * FILEPASS left out; false, with "could not decrypt" in the errors, when neither opens it.
     */
    private boolean readGlobals(OleStreamReader reader, StorageEntry workbookEntry, boolean readingXLS, BiffWorkbook workbook, String password) throws IOException {
        if (workbookEntry == null || !readingXLS) {
            throw new IOException("No workbook stream found!");
        }
        stream = ByteBuffer.wrap(reader.readStream(workbookEntry, -1)).order(ByteOrder.LITTLE_ENDIAN);
        if (stream.limit() < 8 || readShort(0) != 2057 || readShort(4) != 0x600) {
            throw new IOException("Invalid file format: only BIFF8 workbook streams (Excel 97 and later) are read!");
        }
        int type = 0;
        for (int next = 0; type != 10 && next + 4 <= stream.limit(); ) {
            type = readShort(next);
            int start = next + 4;
            pos = start;
            end = Math.min(start + readShort(next + 2), stream.limit());
            // the CONTINUE records that the SST reads on are records of the list too
            next = end;
            short[] data = new short[end - start];
            for (int i = 0; i < data.length; i++) {
                data[i] = (short) (stream.get(start + i) & 0xFF);
            }
            BiffRecord record = switch (type) {
                case 18 -> new ProtectRecord(false);
                case 19 -> new PasswordRecord(false);
                case 25 -> new WindowProtectRecord(false);
                case 317 -> new CalcModeRecord(false);
                case 430 -> new TabCountRecord(false);
                default -> new BiffRecord();
            };
            record.setRecordType(type);
            record.setData(data);
            switch (type) {
                case 47:
                    if (DocumentCipher.cryptWorkbookStream(stream.array(), data, password)) {
                        continue;
                    }
                    errors += "The workbook stream is encrypted; ObnoTec could not decrypt it!\n\r";
                    return false;
                case 133:
                    String name = ByteConversion.get_cch_rgch_string(6, data, true);
                    ExcelSheet sheet = data[5] == 2 ? new ExcelChartSheet(name) : new ExcelWorksheet(name);
                    sheet.getBOUNDSHEET().setData(data);
                    sheets.addElement(sheet);
                    record = sheet.getBOUNDSHEET();
                    break;
                case 252:
                    strings = new String[stream.getInt(start + 4)];
                    pos = start + 8;
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = readString();
                    }
                    break;
                case 1054:
                    pos = start + 2;
                    formats.put(readShort(start), readString());
                    break;
                case 224:
                    cellFormats.add(readShort(start + 2));
                    break;
                case 34:
                    date1904 = readShort(start) == 1;
                    break;
                case 61:
                    activeSheet = readShort(start + 10);
                    break;
                case 23:
                    externSheets = new int[Math.min(readShort(start), (end - start - 2) / 6)];
                    for (int i = 0; i < externSheets.length; i++) {
                        externSheets[i] = readShort(start + 4 + 6 * i);
                    }
                    break;
                default:
                    break;
            }
            if (workbook != null) {
                workbook.biffList().addRecord(record);
            }
        }
        return true;
    }

    /**
     * Reads a sheet's substream from its BOF to its EOF, past the substreams of embedded charts:
     * the selected flag of its WINDOW2 record and, for a worksheet, its cells; for a chart sheet,
     * the references of its series.
     */
    private void readSheet(ExcelSheet sheet) throws IOException {
        ExcelTable table = sheet instanceof ExcelWorksheet ? ((ExcelWorksheet) sheet).easy_getExcelTable() : null;
        ExcelCell stringResultCell = null;
        String[] series = null;
        int level = 0;
        int seriesLevel = 0;
        int depth = 0;
        int next = (int) ((BoundSheetRecord) sheet.getBOUNDSHEET()).getStreamPosition();
        do {
            int type = readShort(next);
            int start = next + 4;
            pos = start;
            end = Math.min(start + readShort(next + 2), stream.limit());
            next = end;
            depth += type == 2057 ? 1 : type == 10 ? -1 : 0;
            if (type == 574 && depth == 1) {
                sheet.setSheetSelected((readShort(start) & 0x200) != 0);
            }
            if (table == null && depth == 1) {
                // a chart's series: SERIES, BEGIN, the AI records linking it to cells, ..., END
                level += type == 0x1033 ? 1 : type == 0x1034 ? -1 : 0;
                if (type == 0x1003) {
                    series = new String[3];
                    seriesLevel = level + 1;
                    chartSeries.computeIfAbsent(sheet, key -> new ArrayList<>()).add(series);
                } else if (type == 0x1034 && level < seriesLevel) {
                    series = null;
                } else if (type == 0x1051 && series != null && level == seriesLevel) {
                    link(series, start);
                }
            }
            if (type == 519 && stringResultCell != null && depth == 1) {
                // a STRING record holds only the text, so it may be shorter than a cell record
                pos = start;
                text(stringResultCell, readString());
                stringResultCell.setFormulaResult(new StringFormulaResult(stringResultCell.getValue()));
                stringResultCell = null;
            }
            if (table == null || depth != 1 || end - start < 6) {
                continue;
            }
            int row = readShort(start);
            int column = readShort(start + 2);
            int xf = readShort(start + 4);
            switch (type) {
                case 253:
                    text(cell(table, row, column, xf), strings[stream.getInt(start + 6)]);
                    break;
                case 516:
                    pos = start + 6;
                    text(cell(table, row, column, xf), readString());
                    break;
                case 515:
                    number(cell(table, row, column, xf), stream.getDouble(start + 6));
                    break;
                case 638:
                    number(cell(table, row, column, xf), rk(stream.getInt(start + 6)));
                    break;
                case 189:
                    for (int at = start + 4; at + 8 <= end; at += 6, column++) {
                        number(cell(table, row, column, readShort(at)), rk(stream.getInt(at + 2)));
                    }
                    break;
                case 517:
                    booleanOrError(cell(table, row, column, xf), stream.get(start + 6) & 0xFF, stream.get(start + 7) != 0);
                    break;
                case 513:
                    cell(table, row, column, xf);
                    break;
                case 190:
                    for (int at = start + 4; at + 4 <= end; at += 2, column++) {
                        cell(table, row, column, readShort(at));
                    }
                    break;
                case 6:
                    ExcelCell cell = cell(table, row, column, xf);
                    int kind = stream.get(start + 6);
                    if (readShort(start + 12) != 0xFFFF) {
                        cell.setFormulaResult(number(cell, stream.getDouble(start + 6)));
                    } else if (kind == 1 || kind == 2) {
                        cell.setFormulaResult(booleanOrError(cell, stream.get(start + 8) & 0xFF, kind == 2));
                    } else {
                        // the text follows in a STRING record, or is empty
                        text(cell, "");
                        cell.setFormulaResult(new StringFormulaResult(""));
                        stringResultCell = kind == 0 ? cell : null;
                    }
                    break;
                default:
                    break;
            }
        } while (depth > 0 && next + 4 <= stream.limit());
    }

    /**
     * Puts the reference of a chart's AI record (id 0 the name, 1 the values, 2 the categories)
     * into series {name, categories, values} when it links to cells by a ptgRef3d or ptgArea3d
     * on a sheet of the workbook.
     */
    private void link(String[] series, int start) {
        int id = stream.get(start) & 0xFF;
        int ptg = end - start < 15 ? 0 : stream.get(start + 8) & 0x1F;
        int entry = ptg == 0 ? externSheets.length : readShort(start + 9);
        int tab = entry < externSheets.length ? externSheets[entry] : -1;
        if (stream.get(start + 1) != 2 || id > 2 || tab < 0 || tab >= sheets.size() || !(ptg == 0x1A || ptg == 0x1B && end - start >= 19)) {
            return;
        }
        int[] bounds = ptg == 0x1A ? new int[]{readShort(start + 11), readShort(start + 13) & 0x3FFF, readShort(start + 11), readShort(start + 13) & 0x3FFF}
                : new int[]{readShort(start + 11), readShort(start + 15) & 0x3FFF, readShort(start + 13), readShort(start + 17) & 0x3FFF};
        series[id == 0 ? 0 : 3 - id] = ExcelChartSheet.reference(((ExcelSheet) sheets.elementAt(tab)).getSheetName(), bounds);
    }

    /**
     * The cell, with the number format of its XF record ("" for General).
     */
    private ExcelCell cell(ExcelTable table, int row, int column, int xf) {
        ExcelCell cell = table.easy_getCell(row, column);
        int index = xf < cellFormats.size() ? cellFormats.get(xf) : 0;
        String format = formats.getOrDefault(index, ExtractedPackageLoader.builtInFormat(index));
        cell.setFormat(format.equalsIgnoreCase("General") ? "" : format);
        return cell;
    }

    private static void text(ExcelCell cell, String text) {
        cell.setValue(text);
        cell.setDataType("string");
    }

    /**
     * Sets a number, as a date under a date format, and returns it as a formula result.
     */
    private FormulaResult number(ExcelCell cell, double value) {
        if (DateConversion.isDateFormat(cell.getFormat())) {
            Date date = DateConversion.fromSerial(value, date1904);
            cell.setValue(DateConversion.format(date));
            cell.setDataType("date");
            return new DateParser(date);
        }
        cell.setValue(NumberConversion.format(value));
        cell.setDataType("numeric");
        return new NumberFormulaResult(value);
    }

    /**
     * Sets a boolean, or an error code as its text, and returns it as a formula result.
     */
    private static FormulaResult booleanOrError(ExcelCell cell, int value, boolean error) {
        if (error) {
            String text = switch (value) {
                case 0 -> "#NULL!";
                case 7 -> "#DIV/0!";
                case 15 -> "#VALUE!";
                case 23 -> "#REF!";
                case 29 -> "#NAME?";
                case 36 -> "#NUM!";
                default -> "#N/A";
            };
            text(cell, text);
            return new ErrorFormulaResult(text);
        }
        cell.setValue(String.valueOf(value != 0));
        cell.setDataType("boolean");
        return new FormulaResult("boolean", cell.getValue());
    }

    /**
     * The number of an RK value: a 30-bit integer or the high bits of a double, divided by 100
     * when its lowest bit is set.
     */
    private static double rk(int rk) {
        double value = (rk & 2) != 0 ? rk >> 2 : Double.longBitsToDouble((long) (rk & 0xFFFFFFFC) << 32);
        return (rk & 1) != 0 ? value / 100 : value;
    }

    /**
     * Reads a BIFF8 string at pos: a two-byte character count, option flags, then the characters.
     * Characters that run on into a CONTINUE record follow new option flags there; rich text runs
     * and phonetic data are skipped.
     */
    private String readString() throws IOException {
        int count = readByte() | readByte() << 8;
        int flags = readByte();
        long skip = (flags & 8) != 0 ? 4 * (readByte() | readByte() << 8) : 0;
        if ((flags & 4) != 0) {
            skip += (readByte() | readByte() << 8 | readByte() << 16 | (long) readByte() << 24);
        }
        StringBuilder text = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            if (pos >= end) {
                nextContinue();
                flags = readByte();
            }
            text.append((char) ((flags & 1) != 0 ? readByte() | readByte() << 8 : readByte()));
        }
        for (; skip > 0; skip--) {
            readByte();
        }
        return text.toString();
    }

    /**
     * Reads the byte at pos, moving into the next CONTINUE record at the end of a record's data.
     */
    private int readByte() throws IOException {
        if (pos >= end) {
            nextContinue();
        }
        return stream.get(pos++) & 0xFF;
    }

    private void nextContinue() throws IOException {
        if (end + 4 > stream.limit() || readShort(end) != 60) {
            throw new IOException("Invalid file format: a record ends early!");
        }
        pos = end + 4;
        end = Math.min(pos + readShort(end + 2), stream.limit());
    }

    private int readShort(int at) {
        return stream.getShort(at) & 0xFFFF;
    }

    /**
     * The _VBA_PROJECT_CUR storage as a tree, or null.
     */
    public TreeNode readVbaProject(OleStreamReader reader, List directory, StorageEntry root, int miniFatStart, int miniFatCount, BiffRecordReader recordReader) throws Exception {
        StorageEntry entry = findEntry(directory, "_VBA_PROJECT_CUR");
        return entry == null ? null : reader.readTree(entry, entry.getName());
    }

    /**
     * The _SX_DB_CUR storage as a tree, or null.
     */
    public TreeNode readChartCache(OleStreamReader reader, List directory, StorageEntry root, int miniFatStart, int miniFatCount, BiffRecordReader recordReader) throws Exception {
        StorageEntry entry = findEntry(directory, "_SX_DB_CUR");
        return entry == null ? null : reader.readTree(entry, entry.getName());
    }

    /**
     * The first entry of the {name, StorageEntry, flag} directory with the name, or null.
     */
    private static StorageEntry findEntry(List directory, String name) {
        for (int i = 0; i < directory.size(); i++) {
            Object[] item = (Object[]) directory.elementAt(i);
            if (item[0].equals(name)) {
                return (StorageEntry) item[1];
            }
        }
        return null;
    }

    /**
     * Reads the title, subject, author, keywords and comments of the SummaryInformation stream
     * and the category, manager and company of the DocumentSummaryInformation stream; a property
     * that the file does not hold is left as it is.
     */
    public void readSummaryInformation(SummaryInformation summary, DocumentSummaryInformation documentSummary, OleStreamReader reader, List directory, StorageEntry root, int miniFatStart, int miniFatCount, BiffRecordReader recordReader) throws Exception {
        Map<Integer, String> values = readProperties(reader, findEntry(directory, "\u0005SummaryInformation"));
        summary.setTitle(values.getOrDefault(2, summary.getTitle()));
        summary.setSubject(values.getOrDefault(3, summary.getSubject()));
        summary.setAuthor(values.getOrDefault(4, summary.getAuthor()));
        summary.setKeywords(values.getOrDefault(5, summary.getKeywords()));
        summary.setComments(values.getOrDefault(6, summary.getComments()));
        values = readProperties(reader, findEntry(directory, "\u0005DocumentSummaryInformation"));
        documentSummary.setCategory(values.getOrDefault(2, documentSummary.getCategory()));
        documentSummary.setManager(values.getOrDefault(14, documentSummary.getManager()));
        documentSummary.setCompany(values.getOrDefault(15, documentSummary.getCompany()));
    }

    /**
     * The string properties of the first property set of the stream ([MS-OLEPS]) by property id;
     * 8-bit strings are read in the set's code page (property 1). Empty when entry is null.
     */
    private static Map<Integer, String> readProperties(OleStreamReader reader, StorageEntry entry) throws IOException {
        Map<Integer, String> values = new HashMap<>();
        if (entry == null) {
            return values;
        }
        byte[] bytes = reader.readStream(entry, -1);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int section = buffer.getInt(44);
        int count = buffer.getInt(section + 4);
        Charset charset = Charset.forName("windows-1252");
        for (int i = 0; i < count; i++) {
            int at = section + buffer.getInt(section + 12 + 8 * i);
            if (buffer.getInt(section + 8 + 8 * i) == 1) {
                int codePage = buffer.getShort(at + 4) & 0xFFFF;
                charset = codePage == 1200 ? StandardCharsets.UTF_16LE : codePage == 65001 ? StandardCharsets.UTF_8 : Charset.isSupported("cp" + codePage) ? Charset.forName("cp" + codePage) : charset;
            }
        }
        for (int i = 0; i < count; i++) {
            int at = section + buffer.getInt(section + 12 + 8 * i);
            int type = buffer.getInt(at);
            int length = buffer.getInt(at + 4);
            String text;
            if (type == 30) {
                text = new String(bytes, at + 8, length, charset);
            } else if (type == 31) {
                text = new String(bytes, at + 8, 2 * length, StandardCharsets.UTF_16LE);
            } else {
                continue;
            }
            values.put(buffer.getInt(section + 8 + 8 * i), text.indexOf(0) < 0 ? text : text.substring(0, text.indexOf(0)));
        }
        return values;
    }

    /**
     * Finishes the record lists for writing. Each sheet's list becomes its substream: BOF,
     * DIMENSIONS, a record per cell with a value (LABELSST, NUMBER, BOOLERR; a formula as its
     * cached result), WINDOW2 with the selection, the sheet's CODENAME, EOF; a chart sheet gets
     * its BOF, its chart's records (ExcelChartSheet.getChartRecords), WINDOW2 and EOF. The workbook's list is rebuilt from the default globals with the document's
     * DATEMODE, protection and CODENAME records, an OBPROJ record when vba, the fonts, number
     * formats and cell formats the cells use, the sheets' BOUNDSHEET records, TABID and SUPBOOK
     * counting the sheets, an EXTERNSHEET entry per sheet when a chart has series, and the shared strings with their EXTSST index. BIFFsLength() of each
     * list is then what writeWorkbookStream writes for it. When the options ask for encryption,
     * a FILEPASS record (RC4 CryptoAPI, for the password to open, the default password when that
     * is empty) follows the BOF, and writeWorkbookStream encrypts with it; passwordVector stays
     * empty.
     */
    public void prepare(ExcelDocument document, BiffWorkbook workbook, boolean vba, List passwordVector) {
        BiffList globals = workbook.biffList();
        BiffRecord dateMode = globals.findRecord(34);
        boolean dates1904 = dateMode != null && dateMode.getData()[0] == 1;
        BiffRecord[] protection = {globals.findRecord(25), globals.findRecord(18), globals.findRecord(19)};
        BiffRecord codeName = globals.findRecord(442);
        int count = document.SheetCount();
        int active = document.getCurrentSheet();
        if (active < 0 || active >= count) {
            active = Math.max(document.getFirstSelectedSheet(), 0);
        }
        CellFormats tables = new CellFormats();
        int selected = 0;
        boolean hasChartSeries = false;
        for (int i = 0; i < count; i++) {
            ExcelSheet sheet = document.easy_getSheetAt(i);
            boolean isSelected = sheet.IsSheetSelected() || i == active;
            selected += isSelected ? 1 : 0;
            prepareSheet(sheet, isSelected, i == active, tables, dates1904);
            if (sheet instanceof ExcelChartSheet) {
                // the chart's records go between its BOF and its WINDOW2
                sheet.biffList().addAll(1, ((ExcelChartSheet) sheet).getChartRecords(document));
                hasChartSeries |= ((ExcelChartSheet) sheet).getSeries(document).length > 0;
            }
        }
        BiffWorkbook defaults = new BiffWorkbook();
        defaults.PopulateSheet();
        globals.clear();
        for (int i = 0; i < defaults.biffList().size(); i++) {
            BiffRecord record = (BiffRecord) defaults.biffList().elementAt(i);
            short[] data = record.getData();
            switch (record.getRecordType()) {
                case 2057:
                    globals.add(record);
                    if (document.easy_getOptions().getEncryptionType() != 0) {
                        globals.add(biffRecord(47, DocumentCipher.createFilePass(document.easy_getOptions().getPasswordToOpen())));
                    }
                    continue;
                case 317:
                    for (int k = 0; k < count; k++) {
                        ((CalcModeRecord) record).increment();
                    }
                    globals.add(record);
                    if (vba) {
                        globals.add(biffRecord(211));
                    }
                    addIfPresent(globals, codeName);
                    continue;
                case 61:
                    for (BiffRecord kept : protection) {
                        addIfPresent(globals, kept);
                    }
                    putBytes(data, 10, active, 2);
                    putBytes(data, 14, selected, 2);
                    break;
                case 34:
                    data[0] = (short) (dates1904 ? 1 : 0);
                    break;
                case 49:
                    // fonts 0 to 3 are the default font; the style XFs 0 to 14 and the default
                    // cell XF 15 come before the cell formats, the Normal style last
                    for (int k = 0; k < 4; k++) {
                        globals.add(k == 0 ? record : new FontRecord(true));
                    }
                    globals.addAll(tables.fonts);
                    globals.addAll(tables.formats);
                    for (int k = 0; k < 16; k++) {
                        globals.add(k == 15 ? xfRecord(0, 0, 1, 0x20, 0) : xfRecord(k > 4 ? 0 : (k + 1) / 2, 0, 0xFFF5, 0x20, k == 0 ? 0 : 0xF4));
                    }
                    globals.addAll(tables.xfs);
                    globals.add(biffRecord(659, 0, 0x80, 0, 0xFF));
                    continue;
                case 140:
                    for (int k = 0; k < count; k++) {
                        globals.add(document.easy_getSheetAt(k).getBOUNDSHEET());
                    }
                    break;
                case 430:
                    ((TabCountRecord) record).setCount(count);
                    globals.add(record);
                    if (hasChartSeries) {
                        // EXTERNSHEET: an entry per sheet, so that a chart's formulas name a
                        // sheet by its tab index
                        short[] entries = new short[2 + 6 * count];
                        putBytes(entries, 0, count, 2);
                        for (int k = 0; k < count; k++) {
                            putBytes(entries, 4 + 6 * k, k, 2);
                            putBytes(entries, 6 + 6 * k, k, 2);
                        }
                        globals.add(biffRecord(23, entries));
                    }
                    continue;
                case 10:
                    addSharedStrings(workbook, tables);
                    break;
                default:
                    break;
            }
            globals.add(record);
        }
    }

    /**
     * Writes the records of the workbook, then of each sheet in tab order (type, length, body),
     * encrypted when the workbook has a FILEPASS record, and pads the stream to a mini sector
     * below the cutoff, else to a sector.
     */
    public void writeWorkbookStream(ExcelDocument document, BiffWorkbook workbook, TreeNode vba, CompoundFileWriter writer, int sectorSize, long miniStreamCutoff, int miniSectorSize, long workbookLength) throws IOException {
        long start = writer.getPosition();
        BiffRecord filePass = workbook.biffList().findRecord(47);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        CompoundFileWriter recordWriter = filePass == null ? writer : new CompoundFileWriter(plain);
        writeRecords(recordWriter, workbook.biffList());
        for (int i = 0; i < document.SheetCount(); i++) {
            writeRecords(recordWriter, document.easy_getSheetAt(i).biffList());
        }
        if (filePass != null) {
            recordWriter.flush();
            byte[] stream = plain.toByteArray();
            DocumentCipher.cryptWorkbookStream(stream, filePass.getData(), document.easy_getOptions().getPasswordToOpen());
            writer.write(stream);
        }
        if (writer.getPosition() - start != workbookLength) {
            throw new IOException("The workbook records are not as long as the workbook stream!");
        }
        writer.pad(workbookLength < miniStreamCutoff ? miniSectorSize : sectorSize);
    }

    private static void writeRecords(CompoundFileWriter writer, BiffList list) throws IOException {
        for (int i = 0; i < list.size(); i++) {
            BiffRecord record = (BiffRecord) list.elementAt(i);
            short[] data = record.getData();
            writer.writeInt(record.getRecordType(), 2);
            writer.writeInt(data.length, 2);
            for (short b : data) {
                writer.write(b);
            }
        }
    }

    /**
     * The fonts, number formats and cell formats (XF) that the cells use, and the shared strings,
     * gathered while the sheets are prepared.
     */
    private static final class CellFormats {
        final List fonts = new List();
        final List formats = new List();
        final List xfs = new List();
        final Map<String, Integer> indexes = new HashMap<>();
        final Map<String, Integer> strings = new LinkedHashMap<>();
        int stringCount;

        /**
         * The index of the XF with the cell's font and wrap flag and the number format; 15, the
         * default cell XF, for Arial 10, no wrap and General.
         */
        int xf(ExcelCell cell, String format) {
            int size = cell.getFontSize() > 0 ? cell.getFontSize() : 10;
            int font = 0;
            if (size != 10 || cell.isBold() || cell.isItalic()) {
                font = indexes.computeIfAbsent("font " + size + cell.isBold() + cell.isItalic(), key -> {
                    FontRecord record = new FontRecord(true);
                    record.setHeightPoints(size);
                    record.setBold(cell.isBold());
                    record.setItalic(cell.isItalic());
                    fonts.add(record);
                    // BIFF never uses font index 4
                    return fonts.size() + 4;
                });
            }
            int number = 0;
            if (format.length() != 0 && !format.equalsIgnoreCase("General")) {
                number = indexes.computeIfAbsent("format " + format, key -> {
                    FormatRecord record = new FormatRecord(true);
                    record.setFormatIndex(164 + formats.size());
                    record.setFormatString(format);
                    formats.add(record);
                    return 163 + formats.size();
                });
            }
            boolean wrap = cell.isWrap();
            if (font == 0 && number == 0 && !wrap) {
                return 15;
            }
            int fontIndex = font;
            int formatIndex = number;
            return indexes.computeIfAbsent("xf " + font + " " + number + " " + wrap, key -> {
                xfs.add(xfRecord(fontIndex, formatIndex, 1, wrap ? 0x28 : 0x20, (formatIndex != 0 ? 4 : 0) | (fontIndex != 0 ? 8 : 0) | (wrap ? 0x10 : 0)));
                return 15 + xfs.size();
            });
        }
    }

    /**
     * An XF record: font, number format, the protection and parent word, the alignment byte and
     * the bits of the attributes it sets; no borders, the default pattern colours.
     */
    private static BiffRecord xfRecord(int font, int format, int parent, int alignment, int used) {
        return biffRecord(224, font & 0xFF, font >> 8, format & 0xFF, format >> 8, parent & 0xFF, parent >> 8, alignment, 0, 0, used, 0, 0, 0, 0, 0, 0, 0, 0, 0xC0, 0x20);
    }

    private void prepareSheet(ExcelSheet sheet, boolean selected, boolean active, CellFormats tables, boolean dates1904) {
        BiffList list = sheet.biffList();
        BiffRecord codeName = list.findRecord(442);
        list.clear();
        list.add(biffRecord(2057, 0, 6, sheet instanceof ExcelWorksheet ? 0x10 : 0x20, 0, 0xBB, 0x0D, 0xCC, 0x07, 0, 0, 0, 0, 6, 1, 0, 0));
        if (sheet instanceof ExcelWorksheet) {
            ExcelTable table = ((ExcelWorksheet) sheet).easy_getExcelTable();
            BiffRecord dimensions = biffRecord(512, new int[14]);
            list.add(dimensions);
            if (table.RowCount() > 65536 || table.ColumnCount() > 256) {
                warnings += "Sheet " + sheet.getSheetName() + ": the cells past row 65536 or column 256 are not written.\n\r";
            }
            int[] bounds = {65536, -1, 256, -1};
            for (int row = 0; row < Math.min(table.RowCount(), 65536); row++) {
                for (int column = 0; column < Math.min(table.ColumnCount(), 256); column++) {
                    ExcelCell cell = table.easy_getCellAt(row, column);
                    BiffRecord record = cell == null ? null : cellRecord(cell, table.easy_getColumnAt(column).getDataType(), row, column, tables, dates1904);
                    if (record != null) {
                        list.add(record);
                        bounds = new int[]{Math.min(bounds[0], row), row, Math.min(bounds[2], column), Math.max(bounds[3], column)};
                    }
                }
            }
            if (bounds[1] >= 0) {
                short[] data = dimensions.getData();
                putBytes(data, 0, bounds[0], 4);
                putBytes(data, 4, bounds[1] + 1, 4);
                putBytes(data, 8, bounds[2], 2);
                putBytes(data, 10, bounds[3] + 1, 2);
            }
        }
        Window2Record window = new Window2Record(true);
        window.setSelected(selected);
        // fPaged: the sheet in the window
        window.getData()[1] |= active ? 4 : 0;
        if (!(sheet instanceof ExcelWorksheet)) {
            // a chart sheet's WINDOW2 ends after the header colour
            window.setData(Arrays.copyOf(window.getData(), 10));
        }
        list.add(window);
        addIfPresent(list, codeName);
        list.add(biffRecord(10));
    }

    /**
     * The record of a cell's value: its formula's cached result, else its text in its type (a
     * cell with none takes its column's; an "automatic" one is a date under a date format, a
     * number when the text is one in its plain form, else text). Null for an empty cell.
     */
    private BiffRecord cellRecord(ExcelCell cell, String columnType, int row, int column, CellFormats tables, boolean dates1904) {
        FormulaResult result = cell.containsFormula() ? cell.getFormulaResult() : null;
        String type = result != null ? result.getDataType() : cell.getDataType();
        String text = result != null ? result.toString() : cell.getValue();
        String format = cell.getFormat() == null ? "" : cell.getFormat();
        if (text == null || text.length() == 0) {
            return null;
        }
        if (type == null || type.equalsIgnoreCase("automatic")) {
            type = columnType == null ? "automatic" : columnType;
        }
        if (type.equalsIgnoreCase("automatic")) {
            type = DateConversion.isDateFormat(format) ? "date" : isPlainNumber(text) ? "numeric" : "string";
        }
        try {
            switch (type) {
                case "numeric":
                    return numberRecord(row, column, tables.xf(cell, format), Double.parseDouble(text));
                case "date":
                    double serial = DateConversion.toSerial(DateParser.parse(text), dates1904);
                    if (!DateConversion.isDateFormat(format)) {
                        format = serial % 1 == 0 ? "yyyy-mm-dd" : "yyyy-mm-dd hh:mm:ss";
                    }
                    return numberRecord(row, column, tables.xf(cell, format), serial);
                case "boolean":
                    if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                        return boolErrRecord(row, column, tables.xf(cell, format), text.equalsIgnoreCase("true") ? 1 : 0, 0);
                    }
                    break;
                case "error":
                    int code = switch (text) {
                        case "#NULL!" -> 0;
                        case "#DIV/0!" -> 7;
                        case "#VALUE!" -> 15;
                        case "#REF!" -> 23;
                        case "#NAME?" -> 29;
                        case "#NUM!" -> 36;
                        case "#N/A" -> 42;
                        default -> -1;
                    };
                    if (code >= 0) {
                        return boolErrRecord(row, column, tables.xf(cell, format), code, 1);
                    }
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException | java.text.ParseException ex) {
            warnings += "Cell " + (row + 1) + "," + (column + 1) + ": \"" + text + "\" is not of type " + type + ", so it is written as text.\n\r";
        }
        if (text.length() > 32767) {
            warnings += "Cell " + (row + 1) + "," + (column + 1) + ": the text is cut to 32767 characters.\n\r";
            text = text.substring(0, 32767);
        }
        tables.stringCount++;
        int index = tables.strings.computeIfAbsent(text, key -> tables.strings.size());
        int xf = tables.xf(cell, format);
        return biffRecord(253, row & 0xFF, row >> 8, column, 0, xf & 0xFF, xf >> 8, index & 0xFF, (index >> 8) & 0xFF, (index >> 16) & 0xFF, index >>> 24);
    }

    private static boolean isPlainNumber(String text) {
        try {
            return text.equals(NumberConversion.format(Double.parseDouble(text)));
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static BiffRecord numberRecord(int row, int column, int xf, double value) {
        BiffRecord record = biffRecord(515, row & 0xFF, row >> 8, column, 0, xf & 0xFF, xf >> 8, 0, 0, 0, 0, 0, 0, 0, 0);
        putBytes(record.getData(), 6, Double.doubleToLongBits(value), 8);
        return record;
    }

    private static BiffRecord boolErrRecord(int row, int column, int xf, int value, int error) {
        return biffRecord(517, row & 0xFF, row >> 8, column, 0, xf & 0xFF, xf >> 8, value, error);
    }

    /**
     * Adds the SST record of the shared strings, going on in CONTINUE records past 8224 bytes (a
     * string's header never splits; its characters go on after a new option byte), then the
     * EXTSST record with the stream position of every eighth string, or of fewer so that it keeps
     * to 128 entries.
     */
    private static void addSharedStrings(BiffWorkbook workbook, CellFormats tables) {
        BiffList list = workbook.biffList();
        long position = workbook.BIFFsLength();
        int perBucket = Math.max(8, (tables.strings.size() + 127) / 128);
        short[] index = new short[2 + 8 * ((tables.strings.size() + perBucket - 1) / perBucket)];
        putBytes(index, 0, perBucket, 2);
        short[] body = new short[8224];
        putBytes(body, 0, tables.stringCount, 4);
        putBytes(body, 4, tables.strings.size(), 4);
        int length = 8;
        int type = 252;
        int n = 0;
        for (String text : tables.strings.keySet()) {
            boolean wide = text.chars().anyMatch(c -> c > 255);
            int charSize = wide ? 2 : 1;
            if (length + 3 + charSize > body.length) {
                list.add(biffRecord(type, Arrays.copyOf(body, length)));
                position += 4 + length;
                type = 60;
                length = 0;
            }
            if (n % perBucket == 0) {
                putBytes(index, 2 + 8 * (n / perBucket), position + 4 + length, 4);
                putBytes(index, 6 + 8 * (n / perBucket), 4 + length, 2);
            }
            n++;
            putBytes(body, length, text.length(), 2);
            body[length + 2] = (short) (charSize - 1);
            length += 3;
            for (int i = 0; i < text.length(); i++) {
                if (length + charSize > body.length) {
                    list.add(biffRecord(type, Arrays.copyOf(body, length)));
                    position += 4 + length;
                    type = 60;
                    body[0] = (short) (charSize - 1);
                    length = 1;
                }
                body[length++] = (short) (text.charAt(i) & 0xFF);
                if (wide) {
                    body[length++] = (short) (text.charAt(i) >> 8);
                }
            }
        }
        list.add(biffRecord(type, Arrays.copyOf(body, length)));
        list.add(biffRecord(255, index));
    }

    private static BiffRecord biffRecord(int type, int... bytes) {
        short[] data = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (short) bytes[i];
        }
        return biffRecord(type, data);
    }

    private static BiffRecord biffRecord(int type, short[] data) {
        BiffRecord record = new BiffRecord();
        record.setRecordType(type);
        record.setData(data);
        return record;
    }

    private static void addIfPresent(BiffList list, BiffRecord record) {
        if (record != null) {
            list.add(record);
        }
    }

    /**
     * Puts value into data at offset as n little-endian bytes.
     */
    private static void putBytes(short[] data, int offset, long value, int n) {
        for (int i = 0; i < n; i++) {
            data[offset + i] = (short) ((value >> (8 * i)) & 0xFF);
        }
    }

    public String getErrors() {
        return errors;
    }

    public String getWarnings() {
        return warnings;
    }
}
