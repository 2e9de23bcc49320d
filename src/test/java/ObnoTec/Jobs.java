package ObnoTec;

import ObnoTec.FileProperties.writer.DocumentSummaryInformationWriter;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.html.HtmlLexer;
import ObnoTec.Util.io.CompoundFileWriter;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.Util.io.TempDirectoryDeleter;
import ObnoTec.Util.security.DomParser;
import ObnoTec.biff.BiffList;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.biff.CalcModeRecord;
import ObnoTec.biff.TabCountRecord;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.loader.HtmlConverter;
import ObnoTec.loader.TextFileReader;
import ObnoTec.loader.WorkbookLoader;
import ObnoTec.loader.XmlSpreadsheetImporter;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.CompoundFileHeader;
import ObnoTec.ole.DirectoryEntry;
import ObnoTec.ole.StorageEntry;
import ObnoTec.writer.DocPropsWriter;
import ObnoTec.writer.SharedFormulaWriter;
import ObnoTec.writer.SharedStringsWriter;
import ObnoTec.xlsx.ExtractedPackageLoader;
import ObnoTec.xlsx.PackageExtractor;
import ObnoTec.xlsx.ResultSetXmlWriter;
import ObnoTec.xlsx.encryption.ContainerFormatDetector;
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

    /**
     * The table of worksheet sheet.
     */
    static ExcelTable table(ExcelDocument doc, int sheet) {
        return ((ExcelWorksheet) doc.easy_getSheetAt(sheet)).easy_getExcelTable();
    }

    /**
     * Sets a cell's value and data type.
     */
    static ExcelCell set(ExcelDocument doc, int sheet, int row, int column, String value, String type) {
        ExcelCell cell = table(doc, sheet).easy_getCell(row, column);
        cell.setValue(value);
        cell.setDataType(type);
        return cell;
    }

    /**
     * The table's values row by row: each cell then "|", each row then "/".
     */
    static String cells(ExcelTable table) {
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < table.RowCount(); r++) {
            for (int c = 0; c < table.ColumnCount(); c++) {
                ExcelCell cell = table.easy_getCellAt(r, c);
                text.append(cell == null ? "" : cell.getValue()).append('|');
            }
            text.append('/');
        }
        return text.toString();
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
        doc.VB = null;
        doc.chartTree = null;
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
        if (directoryEntry(directory, "_SX_DB_CUR")[1] != null) {
            doc.chartTree = loader.readChartCache(reader, directory, root, miniFatStart, miniFatCount, recordReader);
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

    /**
     * easy_WriteXLSFile(OutputStream) after its relay, then the calls of restoreSheetDefaults
     * (private); the duplicate-name check is left out, and an exception is thrown here rather
     * than logged. Returns the text the method adds to errorLog, then what it adds to outputLog.
     */
    static String writeXls(ExcelDocument doc, OutputStream os) throws Exception {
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
        WorkbookLoader wl = new WorkbookLoader();
        List passwordVector = new List();
        wl.prepare(doc, doc.workbook, doc.VB != null, passwordVector);
        long bofOffset = doc.workbook.BIFFsLength();
        for (int i = 0; i < doc.SheetCount(); i++) {
            doc.easy_getSheetAt(i).setOffsetBOF(bofOffset);
            bofOffset += doc.easy_getSheetAt(i).BIFFsLength();
        }
        CompoundFileWriter cfw = new CompoundFileWriter(os);
        CompoundFileHeader header = new CompoundFileHeader(true);
        long cutoff = header.getMiniStreamCutoff();
        int miniSectorSize = header.getMiniSectorSize();
        int sectorSize = header.getSectorSize();
        BiffRecordReader reader = new BiffRecordReader();
        List entries = reader.collectStorageEntries(bofOffset, cutoff, miniSectorSize, doc.VB, doc.chartTree, passwordVector);
        Object[] storagesInfo = reader.createStorageEntries(entries, header, doc.VB);
        reader.writeHeader(cfw, storagesInfo);
        DocumentSummaryInformationWriter summaryWriter = new DocumentSummaryInformationWriter();
        for (int i = 0; i < entries.size(); i++) {
            Object content = ((Object[]) entries.elementAt(i))[1];
            if ("Workbook stream".equals(content) && !(doc.VB != null && bofOffset < cutoff)) {
                wl.writeWorkbookStream(doc, doc.workbook, doc.VB, cfw, sectorSize, cutoff, miniSectorSize, bofOffset);
            } else if ("SummaryInformation stream".equals(content)) {
                summaryWriter.writeSummaryInformation(cfw, doc.getSummaryInformation(), sectorSize, cutoff);
            } else if ("DocumentSummaryInformation stream".equals(content)) {
                summaryWriter.writeDocumentSummaryInformation(cfw, doc.getDocumentSummaryInformation(), sectorSize, cutoff);
            } else if (content instanceof List) {
                reader.writeStorage(doc, doc.workbook, doc.VB, cfw, (List) content, ((DirectoryEntry) ((Object[]) entries.elementAt(i))[0]).getIndex(), sectorSize, cutoff, miniSectorSize, bofOffset, null, passwordVector);
            } else if (content instanceof short[]) {
                reader.writeStream(cfw, (short[]) content, sectorSize, cutoff);
            }
        }
        String log = wl.getErrors();
        reader.writeFat(cfw, (StorageEntry) storagesInfo[3], sectorSize);
        reader.writeMiniFat(cfw, (StorageEntry) storagesInfo[2], sectorSize);
        reader.writeDifat(cfw, (StorageEntry) storagesInfo[1], sectorSize);
        reader.writeDirectory(cfw, entries, sectorSize);
        log += reader.getErrors();
        cfw.flush();
        cfw.close();
        // restoreSheetDefaults()
        BiffList globals = doc.workbook.biffList();
        BiffRecord[] kept = {globals.findRecord(18), globals.findRecord(25), globals.findRecord(19), globals.findRecord(442)};
        doc.workbook.RestoreDefaults();
        for (BiffRecord record : kept) {
            if (record != null) {
                globals.addRecord(record);
            }
        }
        ((TabCountRecord) globals.findRecord(430)).setCount(doc.SheetCount());
        for (int i = 0; i < doc.SheetCount(); i++) {
            ((CalcModeRecord) globals.findRecord(317)).increment();
            globals.addRecord(doc.easy_getSheetAt(i).getBOUNDSHEET());
            doc.easy_getSheetAt(i).RestoreDefaults();
        }
        return log + wl.getWarnings();
    }

    /**
     * easy_WriteXLSFile_FromList(OutputStream, List, String, ExcelAutoFormat, String): a selected
     * temporary sheet filled from the start cell, the document written, the sheet removed.
     */
    static String writeXlsFromList(ExcelDocument doc, OutputStream os, List list, String startCell, ExcelAutoFormat format, String sheetName) throws Exception {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        doc.easy_addWorksheet(sheet);
        sheet.easy_insertList(list, startCell, format);
        String log = writeXls(doc, os);
        doc.easy_removeSheet(doc.SheetCount() - 1);
        return log;
    }

    /**
     * easy_WriteXLSFile_FromResultSet(OutputStream, ResultSet, ExcelAutoFormat, String): the
     * same with the result set from A1, its column names first.
     */
    static String writeXlsFromResultSet(ExcelDocument doc, OutputStream os, ResultSet rs, ExcelAutoFormat format, String sheetName) throws Exception {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        doc.easy_addWorksheet(sheet);
        sheet.easy_insertResultSet(rs, format, true);
        String log = writeXls(doc, os);
        doc.easy_removeSheet(doc.SheetCount() - 1);
        return log;
    }

    // --- XLSX reading (issue 10) ---

    /**
     * The unpacking behind the relay of every XLSX read: a new folder prefix_n holding the
     * package, or the decrypted package of an encrypted container. Null, with the folder
     * removed and the message in error[0], when neither works.
     */
    private static String unpackXlsx(ExcelDocument doc, InputStream in, String prefix, String[] error) throws Exception {
        String folder = prefix + "_" + new java.util.Random().nextInt();
        new java.io.File(folder).mkdir();
        ContainerFormatDetector detector = new ContainerFormatDetector();
        InputStream buffered = new java.io.BufferedInputStream(in);
        buffered.mark(2048);
        if (!detector.extract(folder, buffered)) {
            buffered.reset();
            OleStreamReader reader = new OleStreamReader(buffered);
            BiffRecordReader recordReader = new BiffRecordReader();
            List info = new List();
            int[] ids = new int[2];
            error[0] = "Invalid file format!\n\r";
            boolean ok = recordReader.readContainerDirectory(reader, info, ids);
            if (ok && !recordReader.decryptPackage(doc.easy_getOptions().getPasswordToOpen(), reader, info, ids[0], ids[1], folder, doc.FILE_SEPARATOR)) {
                error[0] = recordReader.getErrors();
                ok = false;
            }
            if (!ok || !detector.extract(folder, new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(folder, "EncryptedPackage.zip"))))) {
                new TempDirectoryDeleter().delete(new java.io.File(folder));
                return null;
            }
            error[0] = null;
        }
        in.close();
        return folder;
    }

    /**
     * loadXlsxFromStream behind easy_LoadXLSXFile: null when it returns true, else its errors.
     */
    static String loadXlsx(ExcelDocument doc, InputStream in, String prefix) throws Exception {
        BufferLimits.maxRows = 1024 * 1024;
        BufferLimits.maxColumns = 16 * 1024;
        String[] error = {null};
        String folder = unpackXlsx(doc, in, prefix, error);
        try {
            if (folder != null) {
                new PackageExtractor().process(folder, doc.FILE_SEPARATOR, doc);
                if (doc.workbook == null) {
                    doc.workbook = new BiffWorkbook();
                    doc.workbook.PopulateSheet();
                }
                Object[] vba = new Object[1];
                new ExtractedPackageLoader(doc.sDocumentFilePath).load(folder, doc.FILE_SEPARATOR, doc, doc.workbook, vba, false);
                doc.VB = (ObnoTec.Parser.TreeNode) vba[0];
            }
        } catch (Exception ex) {
            error[0] = ex.getMessage();
        } finally {
            new TempDirectoryDeleter().delete(folder == null ? null : new java.io.File(folder));
        }
        return error[0];
    }

    /**
     * readResultSetInTempDir behind the XLSX and XLSB ResultSet, List and ranged XML reads: the
     * ranges or the whole sheet (null: the active one), or null when they cannot be read.
     */
    static ResultSet readPackage(ExcelDocument doc, InputStream in, String sheetName, List ranges, boolean wholeSheet, String prefix, boolean xlsb) throws Exception {
        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        int columns = -1;
        for (int i = 0; !wholeSheet && i < ranges.size(); i++) {
            int[] range = (int[]) ranges.get(i);
            columns = Math.max(columns, range[3] - range[1]);
            for (int r = range[0]; r <= range[2]; r++) {
                rs.insertRow();
            }
        }
        for (int c = 0; c <= columns; c++) {
            rs.insertColumn();
        }
        String folder = unpackXlsx(doc, in, prefix, new String[1]);
        try {
            new ExtractedPackageLoader(doc.sDocumentFilePath).load(folder, doc.FILE_SEPARATOR, rs, sheetName, ranges, wholeSheet, false, xlsb);
            rs.beforeFirst();
            return rs;
        } catch (Exception ex) {
            return null;
        } finally {
            new TempDirectoryDeleter().delete(folder == null ? null : new java.io.File(folder));
        }
    }

    /**
     * writeXml behind the XLSX and XLSB _AsXML reads: ranges through a result set, a whole sheet
     * (null ranges) through the loader.
     */
    static boolean packageSheetXml(ExcelDocument doc, InputStream in, OutputStream out, String sheetName, List ranges, String prefix, boolean xlsb) throws Exception {
        if (ranges != null) {
            ResultSet rs = readPackage(doc, in, sheetName, ranges, false, prefix, xlsb);
            return rs != null && new ResultSetXmlWriter(null).write(out, rs);
        }
        String folder = unpackXlsx(doc, in, prefix, new String[1]);
        new ExtractedPackageLoader(doc.sDocumentFilePath).load(folder, doc.FILE_SEPARATOR, out, sheetName, false, xlsb, null);
        return new TempDirectoryDeleter().delete(new java.io.File(folder));
    }

    /**
     * readSheetNames(InputStream, String, boolean) behind easy_ReadXLSXFile_SheetNames and
     * easy_ReadXLSBFile_SheetNames.
     */
    static String[] packageSheetNames(ExcelDocument doc, InputStream in, String prefix, boolean xlsb) throws Exception {
        String folder = unpackXlsx(doc, in, prefix, new String[1]);
        List names = new ExtractedPackageLoader(doc.sDocumentFilePath).loadSheetNames(folder, doc.FILE_SEPARATOR, xlsb);
        new TempDirectoryDeleter().delete(new java.io.File(folder));
        return (String[]) names.toArray(new String[0]);
    }

    // --- XLSX writing (issue 11) ---

    /**
     * easy_WriteXLSXFile(OutputStream) behind its relay, unencrypted: the parts go into
     * base_n/ZipFolder, are zipped to out, and base_n is removed. Returns the errors.
     */
    static String writeXlsx(ExcelDocument doc, OutputStream out, String base) throws Exception {
        BufferLimits.maxRows = 0x100000;
        BufferLimits.maxColumns = 0x4000;
        java.io.File target = new java.io.File(base + "_" + new java.util.Random().nextInt());
        String folder = target + doc.FILE_SEPARATOR + "ZipFolder";
        new java.io.File(folder).mkdirs();
        try {
            if (doc.SheetCount() == 0) {
                doc.easy_addWorksheet("Sheet1", true);
            }
            if (doc.getFirstSelectedSheet() == -1) {
                doc.easy_getSheetAt(0).setSheetSelected(true);
            }
            SharedFormulaWriter shared = new SharedFormulaWriter();
            new DocPropsWriter().write(folder, doc.FILE_SEPARATOR, doc.getSummaryInformation(), doc.getDocumentSummaryInformation());
            new PackageExtractor().write(folder, doc.FILE_SEPARATOR, doc);
            ExtractedPackageLoader loader = new ExtractedPackageLoader();
            loader.write(folder, doc.FILE_SEPARATOR, doc, doc.workbook, shared, doc.VB, false);
            new SharedStringsWriter().write(folder, doc.FILE_SEPARATOR, shared, doc.VB != null, false);
            shared.finish();
            new ContainerFormatDetector().zipFolder(folder, out);
            return loader.getErrors();
        } catch (Exception ex) {
            return ex.getMessage();
        } finally {
            out.close();
            new TempDirectoryDeleter().delete(target);
        }
    }

    /**
     * easy_WriteXLSXFile_FromList(.., List, int, int, ..) and _FromResultSet(.., ResultSet, ..):
     * a temporary last sheet holds the rows (from the start cell) or the result set with its
     * column names while the document is written.
     */
    static String writeXlsxFrom(ExcelDocument doc, OutputStream out, Object rows, int row, int column, String sheetName, String base) throws Exception {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        if (rows instanceof List) {
            BufferLimits.checkRowColumn(row, column);
            doc.easy_addWorksheet(sheet);
            sheet.easy_insertList((List) rows, row, column, null);
        } else {
            doc.easy_addWorksheet(sheet);
            sheet.easy_insertResultSet((ResultSet) rows, null, true);
        }
        String errors = writeXlsx(doc, out, base);
        doc.easy_removeSheet(doc.SheetCount() - 1);
        return errors;
    }

    // --- XLSB (issue 12) ---

    /**
     * loadDocumentStream behind easy_LoadXLSBFile: the package unpacked as for XLSX and loaded
     * with the loader's XLSB flag. Null when it returns true, else the errors it logs.
     */
    static String loadXlsb(ExcelDocument doc, InputStream in, String prefix) throws Exception {
        BufferLimits.maxRows = 1024 * 1024;
        BufferLimits.maxColumns = 16 * 1024;
        String[] errors = {""};
        String folder = unpackXlsx(doc, in, prefix, errors);
        if (folder == null) {
            return errors[0];
        }
        try {
            new PackageExtractor().process(folder, doc.FILE_SEPARATOR, doc);
            ExtractedPackageLoader loader = new ExtractedPackageLoader(doc.sDocumentFilePath);
            if (doc.workbook == null) {
                doc.workbook = new BiffWorkbook();
                doc.workbook.PopulateSheet();
            }
            Object[] vba = new Object[1];
            loader.load(folder, doc.FILE_SEPARATOR, doc, doc.workbook, vba, true);
            doc.VB = (ObnoTec.Parser.TreeNode) vba[0];
            return null;
        } catch (Exception ex) {
            return ex.getMessage();
        } finally {
            new TempDirectoryDeleter().delete(new java.io.File(folder));
        }
    }

    /**
     * easy_WriteXLSBFile(OutputStream) behind its relay, unencrypted: as writeXlsx, with the
     * preparation first and every part writer's XLSB flag set. Returns the errors.
     */
    static String writeXlsb(ExcelDocument doc, OutputStream out, String base) throws Exception {
        BufferLimits.maxRows = 0x100000;
        BufferLimits.maxColumns = 0x4000;
        java.io.File target = new java.io.File(base + "_" + new java.util.Random().nextInt());
        String folder = target + doc.FILE_SEPARATOR + "ZipFolder";
        new java.io.File(folder).mkdirs();
        String errors = "";
        try {
            if (doc.SheetCount() == 0) {
                doc.easy_addWorksheet(new ExcelWorksheet("Sheet1"));
            }
            if (doc.getFirstSelectedSheet() == -1) {
                doc.easy_getSheetAt(0).setSheetSelected(true);
            }
            new ObnoTec.xlsb.BinaryFormatPreparer().prepare(doc);
            SharedFormulaWriter shared = new SharedFormulaWriter();
            new DocPropsWriter().write(folder, doc.FILE_SEPARATOR, doc.getSummaryInformation(), doc.getDocumentSummaryInformation());
            new PackageExtractor().write(folder, doc.FILE_SEPARATOR, doc);
            ExtractedPackageLoader loader = new ExtractedPackageLoader();
            loader.write(folder, doc.FILE_SEPARATOR, doc, doc.workbook, shared, doc.VB, true);
            errors += loader.getErrors();
            new SharedStringsWriter().write(folder, doc.FILE_SEPARATOR, shared, doc.VB != null, true);
            shared.finish();
            new ContainerFormatDetector().zipFolder(folder, out);
        } catch (Exception ex) {
            errors += ex.getMessage();
        } finally {
            out.close();
            new TempDirectoryDeleter().delete(target);
        }
        return errors;
    }

    /**
     * easy_WriteXLSBFile_FromList(.., List, int, int, ..) and, with rows null,
     * easy_WriteXLSBFile_FromResultSet(.., ResultSet, ..) with column names: a temporary last
     * sheet holds the data while the document is written.
     */
    static String writeXlsbFrom(ExcelDocument doc, OutputStream out, List rows, int row, int column, ResultSet rs, String sheetName, String base) throws Exception {
        if (rows != null) {
            BufferLimits.checkRowColumn(row, column);
        }
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        doc.easy_addWorksheet(sheet);
        if (rows != null) {
            sheet.easy_insertList(rows, row, column, null);
        } else {
            sheet.easy_insertResultSet(rs, null, true);
        }
        String errors = writeXlsb(doc, out, base);
        doc.easy_removeSheet(doc.SheetCount() - 1);
        return errors;
    }

    // --- Encryption (issue 13) ---

    /**
     * The encrypted branch of easy_WriteXLSXFile and easy_WriteXLSBFile(OutputStream): the zipped
     * package (buffer) written into a compound file with Standard encryption under the password
     * to open. Returns the errors.
     */
    static String writeEncryptedPackage(ExcelDocument doc, byte[] buffer, OutputStream outputStream) throws Exception {
        long packageLength = buffer.length;
        int padding = 16 - (int) (packageLength % 16);
        if (padding == 16) {
            padding = 0;
        }
        long originalPackageSize = packageLength + 8 + padding;
        CompoundFileWriter cfw = new CompoundFileWriter(outputStream);
        CompoundFileHeader header = new CompoundFileHeader(true);
        long miniStreamCutoff = header.getMiniStreamCutoff();
        int miniSectorSize = header.getMiniSectorSize();
        int sectorSize = header.getSectorSize();
        BiffRecordReader cfr = new BiffRecordReader();
        List directory = cfr.buildDirectory(originalPackageSize, miniStreamCutoff, miniSectorSize);
        Object[] objArray = cfr.createStorageEntries(directory, header, doc.VB);
        cfr.writeHeader(cfw, objArray);
        ObnoTec.ole.encryption.EncryptionInfo encryptionInfo = new ObnoTec.ole.encryption.EncryptionInfo(true);
        for (int j = 0; j < directory.size(); j++) {
            Object node = ((Object[]) directory.elementAt(j))[1];
            if (node instanceof String) {
                if (node.equals("EncryptedPackage stream")) {
                    cfr.writeEncryptedPackage(cfw, sectorSize, miniStreamCutoff, miniSectorSize, buffer, ObnoTec.Util.crypto.KeyDerivation.deriveKey("SHA1",
                            doc.easy_getOptions().getPasswordToOpen(), encryptionInfo.getSalt(), encryptionInfo.getKeySize(), encryptionInfo.getSpinCount()), encryptionInfo.getKeySize());
                }
            } else if (node instanceof List) {
                cfr.writeStreams(doc, doc.workbook, doc.VB, cfw, (List) node, ((DirectoryEntry) ((Object[]) directory.elementAt(j))[0]).getStartSector(), sectorSize,
                        miniStreamCutoff, miniSectorSize, originalPackageSize, encryptionInfo, null);
            } else if (node != null) {
                cfr.writeStream(cfw, (short[]) node, sectorSize, miniStreamCutoff);
            }
        }
        encryptionInfo.finish();
        cfr.writeFat(cfw, (StorageEntry) objArray[3], sectorSize);
        cfr.writeMiniFat(cfw, (StorageEntry) objArray[2], sectorSize);
        cfr.writeDifat(cfw, (StorageEntry) objArray[1], sectorSize);
        cfr.writeDirectory(cfw, directory, sectorSize);
        cfw.flush();
        cfw.close();
        return cfr.getErrors();
    }

    // --- Chart sheets (issue 14) ---
}
