package ObnoTec;

import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.html.HtmlLexer;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.Util.security.DomParser;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.loader.HtmlConverter;
import ObnoTec.loader.TextFileReader;
import ObnoTec.loader.WorkbookLoader;
import ObnoTec.loader.XmlSpreadsheetImporter;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.StorageEntry;
import ObnoTec.xlsx.ResultSetXmlWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.w3c.dom.Document;

/**
 * The sequences that ExcelDocument's load, read and write methods run right behind their licence
 * check (relay), made with the same calls and arguments on the document's own fields. Tests
 * start their jobs here, since no licence is shipped; each job's sequence stands here once.
 */
final class Jobs {

    private Jobs() {
    }

    // --- TXT, CSV (issue 5) ---

    /**
     * The calls of removeAllSheets (private), which the loads make first.
     */
    static void removeAllSheets(ExcelDocument doc) {
        while (doc.SheetCount() > 0) {
            doc.easy_getSheetAt(0).Dispose();
            doc.easy_removeSheet(0);
        }
        if (doc.workbook != null) {
            doc.workbook.RestoreDefaults();
        }
        doc.setCurrentSheet(-1);
    }

    /**
     * The delimiter defaults and the equality check of the TXT loads, reads and writes.
     */
    private static String[] delimiters(String row, String column) throws Exception {
        String[] d = {row == null ? "\r\n" : row, column == null ? "\t" : column};
        if (d[0].equals(d[1])) {
            throw new Exception("The row delimiter can not be equal to the column delimiter!");
        }
        return d;
    }

    /**
     * easy_LoadTXTFile(InputStreamReader, rowSep, colSep); the CSV loads pass "\r\n" and ",".
     */
    static boolean loadTxt(ExcelDocument doc, InputStreamReader in, String rowSep, String colSep) throws Exception {
        removeAllSheets(doc);
        String[] d = delimiters(rowSep, colSep);
        return new TextFileReader().read(in, doc, d[0], d[1]);
    }

    /**
     * easy_ReadTXTFile_AsResultSet(InputStreamReader, rowSep, colSep): null when the read fails.
     */
    static ResultSet readTxtAsResultSet(InputStreamReader in, String rowSep, String colSep) throws Exception {
        String[] d = delimiters(rowSep, colSep);
        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        if (!new TextFileReader().read(in, rs, d[0], d[1])) {
            return null;
        }
        rs.beforeFirst();
        return rs;
    }

    /**
     * The copy the _AsList reads make of their result set: a List of values per row; null for
     * a null result set.
     */
    static List rows(ResultSet rs) throws SQLException {
        if (rs == null) {
            return null;
        }
        int columns = rs.getMetaData().getColumnCount();
        List rows = new List();
        while (rs.next()) {
            List row = new List(columns);
            for (int i = 0; i < columns; i++) {
                row.addElement(rs.getString(i + 1));
            }
            rows.addElement(row);
        }
        rs.close();
        return rows;
    }

    /**
     * The case-insensitive sheet lookup of the TXT and HTML writes.
     */
    static int sheetIndex(ExcelDocument doc, String name) throws Exception {
        for (int i = 0; name != null && i < doc.ExcelTabs.size(); i++) {
            if (((ExcelSheet) doc.ExcelTabs.elementAt(i)).getSheetName().toLowerCase().equals(name.toLowerCase())) {
                return i;
            }
        }
        throw new Exception("The specified sheet does not exist!");
    }

    /**
     * easy_WriteTXTFile(OutputStreamWriter, sheet, rowDelim, colDelim), with sheetNames null as
     * no licence sets it; the CSV writes pass "\r\n" and ",". Returns the writer's error log.
     */
    static String writeTxt(ExcelDocument doc, OutputStreamWriter out, String sheetName, String rowDelim, String colDelim) throws Exception {
        int index = sheetIndex(doc, sheetName);
        String[] d = delimiters(rowDelim, colDelim);
        TextFileReader writer = new TextFileReader();
        writer.write(out, doc, index, d[0], d[1], null);
        return writer.getErrorLog();
    }

    // --- HTML (issue 6) ---

    /**
     * easy_LoadHTMLFile(InputStreamReader); the stream form wraps its stream in one. Returns the
     * converter's error log.
     */
    static String loadHtml(ExcelDocument doc, InputStreamReader in) throws Exception {
        removeAllSheets(doc);
        HtmlLexer lexer = new HtmlLexer(in);
        lexer.tokenize();
        HtmlConverter converter = new HtmlConverter();
        converter.importHtml(lexer, doc, doc.sDocumentFilePath, doc.FILE_SEPARATOR);
        return converter.getErrorLog();
    }

    /**
     * easy_WriteHTMLFile(OutputStream, sheet), with sheetNames null as no licence sets it.
     */
    static void writeHtml(ExcelDocument doc, OutputStream os, String sheetName) throws Exception {
        ExcelSheet sheet = doc.easy_getSheetAt(sheetIndex(doc, sheetName));
        if (sheet instanceof ExcelWorksheet) {
            new HtmlConverter().exportHtml(new OutputStreamWriter(os), doc, doc.sDocumentFilePath, doc.FILE_SEPARATOR,
                    (ExcelWorksheet) sheet, null);
        }
    }

    // --- XML Spreadsheet 2003 (issue 7) ---

    /**
     * easy_LoadXMLSpreadsheetFile(InputStream); initWorkbook(true) (private) is its two calls.
     * Returns the importer's error log.
     */
    static String loadXml(ExcelDocument doc, InputStream in) throws Exception {
        removeAllSheets(doc);
        Document document = new DomParser().parse(in);
        in.close();
        doc.workbook = new BiffWorkbook();
        doc.workbook.PopulateSheet();
        XmlSpreadsheetImporter importer = new XmlSpreadsheetImporter();
        importer.importDocument(document, doc);
        return importer.getErrorLog();
    }

    /**
     * easy_ReadXMLSpreadsheet_AsResultSet(InputStream, sheet): null when no sheet has the name
     * ("Sheet not found!").
     */
    static ResultSet readXmlAsResultSet(InputStream in, String sheetName) throws Exception {
        Document document = new DomParser().parse(in);
        in.close();
        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        if (!new XmlSpreadsheetImporter().importSheet(document, rs, sheetName)) {
            return null;
        }
        rs.beforeFirst();
        return rs;
    }

    /**
     * easy_WriteXMLFile(OutputStream), without the private record bookkeeping around it
     * (checkDuplicateSheetNames, restoreSheetDefaults), which leaves the output as it is.
     * Returns the writer's error log.
     */
    static String writeXml(ExcelDocument doc, OutputStream out) throws Exception {
        BufferLimits.maxRows = 65536;
        BufferLimits.maxColumns = 256;
        if (doc.workbook == null) {
            doc.workbook = new BiffWorkbook();
            doc.workbook.PopulateSheet();
        }
        if (doc.SheetCount() == 0) {
            ExcelWorksheet sheet = new ExcelWorksheet();
            sheet.setSheetName("Sheet1");
            sheet.setSheetSelected(true);
            doc.easy_addWorksheet(sheet);
        }
        XmlSpreadsheetImporter importer = new XmlSpreadsheetImporter();
        importer.write(out, doc);
        return importer.getErrorLog();
    }

    // --- XLS reading (issue 8) ---

    /**
     * The first {name, StorageEntry, flag} entry of the directory with one of the names, as the
     * XLS methods pick the Root Entry and the workbook stream; {null, null, "false"} when none.
     */
    private static Object[] directoryEntry(List directory, String... names) {
        for (int i = 0; i < directory.size(); i++) {
            Object[] entry = (Object[]) directory.elementAt(i);
            if (java.util.Arrays.asList(names).contains(entry[0])) {
                return entry;
            }
        }
        return new Object[]{null, null, "false"};
    }

    /**
     * easy_IsExcel(InputStream).
     */
    static boolean isExcel(InputStream in) {
        OleStreamReader reader = new OleStreamReader(in);
        BiffRecordReader recordReader = new BiffRecordReader();
        List directory = new List();
        Object[] sectorSize = new Object[5];
        if (!recordReader.readDirectory(reader, directory, sectorSize)) {
            reader.close();
            return false;
        }
        Object[] root = directoryEntry(directory, "Root Entry");
        Object[] workbook = directoryEntry(directory, "Workbook", "WORKBOOK", "Book");
        byte[] buffer = recordReader.readRecordType(reader, sectorSize, (StorageEntry) workbook[1], workbook[2].equals("true"), (StorageEntry) root[1], 2);
        directory.clear();
        reader.releaseBuffers();
        reader.close();
        return ByteConversion.getInteger(buffer) == 2057;
    }

    /**
     * easy_LoadXLSFile(InputStream), whose relay stands after the directory read: null when it
     * returns true, else the errors it logs.
     */
    static String loadXls(ExcelDocument doc, InputStream in) throws Exception {
        OleStreamReader reader = new OleStreamReader(in);
        BufferLimits.maxRows = 64 * 1024;
        BufferLimits.maxColumns = 256;
        Object[] sectorSize = new Object[5];
        List directory = new List();
        BiffRecordReader recordReader = new BiffRecordReader();
        if (!recordReader.readDirectory(reader, directory, sectorSize)) {
            reader.close();
            return recordReader.getErrors();
        }
        StorageEntry root = (StorageEntry) directoryEntry(directory, "Root Entry")[1];
        Object[] workbook = directoryEntry(directory, "Workbook", "WORKBOOK", "Book");
        WorkbookLoader loader = new WorkbookLoader();
        // removeAllSheets() and initWorkbook(false)
        while (doc.SheetCount() > 0) {
            doc.easy_getSheetAt(0).Dispose();
            doc.easy_removeSheet(0);
        }
        if (doc.workbook != null) {
            doc.workbook.RestoreDefaults();
        }
        doc.setCurrentSheet(-1);
        doc.workbook = new BiffWorkbook();
        if (!loader.loadWorkbook(doc, doc.workbook, doc.ExcelTabs, reader, sectorSize, (StorageEntry) workbook[1], workbook[2].equals("true"), root, recordReader.getContext(), doc.sDocumentFilePath, doc.FILE_SEPARATOR)) {
            reader.releaseBuffers();
            reader.close();
            return loader.getErrors() + recordReader.getErrors();
        }
        int miniFatStart = Integer.parseInt(sectorSize[2].toString());
        int miniFatCount = Integer.parseInt(sectorSize[3].toString());
        if (directoryEntry(directory, "_VBA_PROJECT_CUR")[1] != null) {
            doc.VB = loader.readVbaProject(reader, directory, root, miniFatStart, miniFatCount, recordReader);
        }
        loader.readSummaryInformation(doc.getSummaryInformation(), doc.getDocumentSummaryInformation(), reader, directory, root, miniFatStart, miniFatCount, recordReader);
        directory.clear();
        root.release();
        reader.releaseBuffers();
        reader.close();
        return null;
    }

    /**
     * queryXlsStream: a sheet (the active one for a null name), or its ranges, as a result set;
     * null when it cannot be read.
     */
    static ResultSet queryXls(ExcelDocument doc, InputStream in, String sheetName, List ranges, boolean allSheet) throws Exception {
        OleStreamReader reader = new OleStreamReader(in);
        List entries = new List();
        Object[] ret = new Object[5];
        BiffRecordReader br = new BiffRecordReader();
        if (!br.readDirectory(reader, entries, ret)) {
            reader.close();
            return null;
        }
        Object[] root = directoryEntry(entries, "Root Entry");
        Object[] workbook = directoryEntry(entries, "Workbook", "WORKBOOK", "Book");
        entries.clear();
        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        boolean readSuccess = new WorkbookLoader().load(doc, rs, sheetName, ranges, allSheet, reader, ret, (StorageEntry) workbook[1], workbook[2].equals("true"), (StorageEntry) root[1], br.getContext());
        reader.releaseBuffers();
        reader.close();
        if (!readSuccess) {
            return null;
        }
        rs.beforeFirst();
        return rs;
    }

    /**
     * readXlsStreamRows, behind easy_ReadXLSSheet_AsList and easy_ReadXLSActiveSheet_AsList.
     */
    static List readXlsRows(ExcelDocument doc, InputStream in, String sheetName, List ranges, boolean allSheet) throws Exception {
        ResultSet rs = queryXls(doc, in, sheetName, ranges, allSheet);
        List rows = new List();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            List row = new List(columns);
            for (int i = 0; i < columns; i++) {
                row.addElement(rs.getString(i + 1));
            }
            rows.addElement(row);
        }
        rs.close();
        return rows;
    }

    /**
     * writeWorksheetToStream, behind easy_ReadXLSSheet_AsXML and easy_ReadXLSActiveSheet_AsXML:
     * ranges through a result set, a whole sheet (null ranges) through the loader.
     */
    static boolean xlsSheetXml(ExcelDocument doc, InputStream in, OutputStream os, String sheetName, List ranges) throws Exception {
        if (ranges != null) {
            return new ResultSetXmlWriter(null).write(os, queryXls(doc, in, sheetName, ranges, false));
        }
        OleStreamReader reader = new OleStreamReader(in);
        List entries = new List();
        Object[] offsets = new Object[5];
        BiffRecordReader recordReader = new BiffRecordReader();
        if (!recordReader.readDirectory(reader, entries, offsets)) {
            reader.close();
            return false;
        }
        Object[] root = directoryEntry(entries, "Root Entry");
        Object[] workbook = directoryEntry(entries, "Workbook", "WORKBOOK", "Book");
        entries.clear();
        boolean ok = new WorkbookLoader().load(doc, sheetName, os, reader, offsets, (StorageEntry) workbook[1], workbook[2].equals("true"), (StorageEntry) root[1], recordReader.getContext(), null);
        reader.releaseBuffers();
        reader.close();
        return ok;
    }

    /**
     * readSheetNames(InputStream), behind easy_ReadXLSFile_SheetNames.
     */
    static String[] xlsSheetNames(ExcelDocument doc, InputStream in) {
        OleStreamReader reader = new OleStreamReader(in);
        List entries = new List();
        Object[] ret = new Object[5];
        BiffRecordReader br = new BiffRecordReader();
        if (!br.readDirectory(reader, entries, ret)) {
            reader.close();
            return null;
        }
        Object[] root = directoryEntry(entries, "Root Entry");
        Object[] workbook = directoryEntry(entries, "Workbook", "WORKBOOK", "Book");
        entries.clear();
        List names = new WorkbookLoader().readNames(doc, reader, ret, (StorageEntry) workbook[1], workbook[2].equals("true"), (StorageEntry) root[1], br.getContext());
        reader.releaseBuffers();
        reader.close();
        return names == null ? null : (String[]) names.toArray(new String[0]);
    }

    // --- XLS writing (issue 9) ---

    // --- XLSX reading (issue 10) ---

    // --- XLSX writing (issue 11) ---

    // --- XLSB (issue 12) ---

    // --- Encryption (issue 13) ---

    // --- Chart sheets (issue 14) ---
}
