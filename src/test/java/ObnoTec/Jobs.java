package ObnoTec;

import ObnoTec.FileProperties.writer.DocumentSummaryInformationWriter;
import ObnoTec.Parser.TreeNode;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.w3c.dom.Document;

/**
 * The sequences that ExcelDocument's load, read and write methods run right behind their licence
 * check (relay), made with the same calls and arguments on the document's own fields, in the
 * method's order, with its error text, its catch blocks' results and its clean-up. Tests start
 * their jobs here, since no licence is shipped; each job's sequence stands here once.
 * <p>
 * The error and warning text goes where the method puts it: into the document's errorLog and
 * outputLog (private fields, set here by reflection), so that easy_getError() and
 * easy_getWarnings() give afterwards what they give after the method. A sequence also makes the
 * lines that stand before relay in the method and set state: the errorLog reset, the shared
 * buffer limits. Left out are relay, the licence notice calls (updateRandomCells,
 * updateRandomCell; sheetNames is passed as the null it is without a licence), validateRanges
 * (it only checks the ranges a test passes), System.gc() and what only prints when
 * DisplayErrors is on (ErrorLogger.log among it). Loads return null when the method returns
 * true, else easy_getError() after it.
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
     * Whether this process holds the file open: a link under /proc/self/fd names it.
     */
    static boolean isOpen(File file) throws IOException {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
                return true;
            }
        }
        return false;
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

    /**
     * Sets a private log field of the document (errorLog, outputLog) as the method sets it.
     */
    private static void setLog(ExcelDocument doc, String field, String text) {
        try {
            java.lang.reflect.Field log = ExcelDocument.class.getDeclaredField(field);
            log.setAccessible(true);
            log.set(doc, text);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * errorLog += text.
     */
    private static void error(ExcelDocument doc, String text) {
        setLog(doc, "errorLog", doc.easy_getError() + text);
    }

    /**
     * outputLog += text.
     */
    private static void warning(ExcelDocument doc, String text) {
        setLog(doc, "outputLog", doc.easy_getWarnings() + text);
    }

    /**
     * errorLog = "".
     */
    private static void clearErrors(ExcelDocument doc) {
        setLog(doc, "errorLog", "");
    }

    // --- TXT, CSV ---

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
     * initWorkbook(defaultValue) (private).
     */
    private static void initWorkbook(ExcelDocument doc, boolean defaultValue) {
        doc.workbook = new BiffWorkbook();
        if (defaultValue) {
            doc.workbook.PopulateSheet();
        }
    }

    /**
     * checkDuplicateSheetNames() (private): the first name that a later sheet repeats (case
     * counts) is logged and thrown.
     */
    private static void checkDuplicateSheetNames(ExcelDocument doc) {
        for (int i = 0; i < doc.SheetCount() - 1; i++) {
            String sheetName = doc.easy_getSheetAt(i).getSheetName();
            for (int j = i + 1; j < doc.SheetCount(); j++) {
                if (sheetName.equals(doc.easy_getSheetAt(j).getSheetName())) {
                    error(doc, "Duplicate sheet name:" + sheetName + "\n\r");
                    throw new RuntimeException("Duplicate sheet name:" + sheetName);
                }
            }
        }
    }

    /**
     * The selected "Sheet1" that the writes add to an empty document.
     */
    private static void addSheet1(ExcelDocument doc) {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName("Sheet1");
        sheet.setSheetSelected(true);
        doc.easy_addWorksheet(sheet);
    }

    /**
     * restoreSheetDefaults() (private), which the XLS and XML writes make last.
     */
    private static void restoreSheetDefaults(ExcelDocument doc) {
        BiffList globals = doc.workbook.biffList();
        BiffRecord[] kept = {globals.findRecord(18), globals.findRecord(25), globals.findRecord(19), globals.findRecord(442)};
        doc.workbook.RestoreDefaults();
        for (BiffRecord record : kept) {
            if (record != null) {
                doc.workbook.biffList().addRecord(record);
            }
        }
        CalcModeRecord calc = (CalcModeRecord) doc.workbook.biffList().findRecord(317);
        TabCountRecord tab = (TabCountRecord) doc.workbook.biffList().findRecord(430);
        if (tab != null) {
            tab.setCount(doc.SheetCount());
        }
        for (int i = 0; i < doc.SheetCount(); i++) {
            calc.increment();
            doc.workbook.biffList().addRecord(doc.easy_getSheetAt(i).getBOUNDSHEET());
            doc.easy_getSheetAt(i).RestoreDefaults();
        }
    }

    /**
     * Removes a temporary folder.
     */
    private static boolean delete(String folder) {
        return new TempDirectoryDeleter().delete(new File(folder));
    }

    /**
     * The delimiter defaults and the equality check of the TXT loads, reads and writes.
     */
    private static String[] delimiters(ExcelDocument doc, String row, String column) throws Exception {
        String[] d = {row == null ? "\r\n" : row, column == null ? "\t" : column};
        if (d[0].equals(d[1])) {
            error(doc, "The row delimiter can not be equal to the column delimiter!\n\r");
            throw new Exception("The row delimiter can not be equal to the column delimiter!");
        }
        return d;
    }

    /**
     * easy_LoadTXTFile(InputStreamReader, rowSep, colSep); the CSV loads pass "\r\n" and ",".
     */
    static boolean loadTxt(ExcelDocument doc, InputStreamReader in, String rowSep, String colSep) throws Exception {
        clearErrors(doc);
        removeAllSheets(doc);
        String[] d = delimiters(doc, rowSep, colSep);
        TextFileReader reader = new TextFileReader();
        boolean result = reader.read(in, doc, d[0], d[1]);
        error(doc, reader.getErrorLog());
        return result;
    }

    /**
     * easy_ReadTXTFile_AsResultSet(InputStreamReader, rowSep, colSep): null when the read fails.
     */
    static ResultSet readTxtAsResultSet(ExcelDocument doc, InputStreamReader in, String rowSep, String colSep) throws Exception {
        clearErrors(doc);
        String[] d = delimiters(doc, rowSep, colSep);
        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        TextFileReader reader = new TextFileReader();
        boolean ok = reader.read(in, rs, d[0], d[1]);
        error(doc, reader.getErrorLog());
        if (!ok) {
            return null;
        }
        rs.beforeFirst();
        return rs;
    }

    /**
     * readTxtAsResultSet on a new document.
     */
    static ResultSet readTxtAsResultSet(InputStreamReader in, String rowSep, String colSep) throws Exception {
        return readTxtAsResultSet(new ExcelDocument(), in, rowSep, colSep);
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
     * The case-insensitive sheet lookup of the TXT and HTML writes; an unknown or null name is
     * logged and thrown.
     */
    static int sheetIndex(ExcelDocument doc, String name) throws Exception {
        for (int i = 0; name != null && i < doc.ExcelTabs.size(); i++) {
            if (((ExcelSheet) doc.ExcelTabs.elementAt(i)).getSheetName().toLowerCase().equals(name.toLowerCase())) {
                return i;
            }
        }
        error(doc, "The specified sheet does not exist!\n\r");
        throw new Exception("The specified sheet does not exist!");
    }

    /**
     * easy_WriteTXTFile(OutputStreamWriter, sheet, rowDelim, colDelim), with sheetNames null as
     * no licence sets it; the CSV writes pass "\r\n" and ",". Returns the writer's error log.
     */
    static String writeTxt(ExcelDocument doc, OutputStreamWriter out, String sheetName, String rowDelim, String colDelim) throws Exception {
        clearErrors(doc);
        int index = sheetIndex(doc, sheetName);
        String[] d = delimiters(doc, rowDelim, colDelim);
        TextFileReader writer = new TextFileReader();
        writer.write(out, doc, index, d[0], d[1], null);
        error(doc, writer.getErrorLog());
        return writer.getErrorLog();
    }

    // --- HTML ---

    /**
     * easy_LoadHTMLFile(InputStreamReader); the stream form wraps its stream in one (and also
     * closes it on success). The converter's own log is not passed on.
     */
    static String loadHtml(ExcelDocument doc, InputStreamReader in) throws Exception {
        removeAllSheets(doc);
        try {
            HtmlLexer lexer = new HtmlLexer(in);
            lexer.tokenize();
            new HtmlConverter().importHtml(lexer, doc, doc.sDocumentFilePath, doc.FILE_SEPARATOR);
        } catch (Exception ex) {
            doc.sDocumentFilePath = "";
            error(doc, ex.getMessage() + "\n\r");
            in.close();
            return doc.easy_getError();
        }
        doc.sDocumentFilePath = "";
        return null;
    }

    /**
     * easy_WriteHTMLFile(OutputStream, sheet), with sheetNames null as no licence sets it.
     */
    static void writeHtml(ExcelDocument doc, OutputStream os, String sheetName) throws Exception {
        clearErrors(doc);
        int index;
        try {
            index = sheetIndex(doc, sheetName);
        } catch (Exception ex) {
            doc.sDocumentFilePath = "";
            throw ex;
        }
        try {
            ExcelSheet sheet = doc.easy_getSheetAt(index);
            if (sheet instanceof ExcelWorksheet) {
                HtmlConverter converter = new HtmlConverter();
                converter.exportHtml(new OutputStreamWriter(os), doc, doc.sDocumentFilePath, doc.FILE_SEPARATOR, (ExcelWorksheet) sheet, null);
                error(doc, converter.getErrorLog());
                doc.sDocumentFilePath = "";
            }
        } catch (Exception ex) {
            doc.sDocumentFilePath = "";
            error(doc, ex.getMessage() + "\n\r");
            if (os != null) {
                os.close();
            }
        }
    }

    // --- XML Spreadsheet 2003 ---

    /**
     * easy_LoadXMLSpreadsheetFile(InputStream), which does not clear errorLog; a file that does
     * not parse is "Invalid file format!" and leaves the document without sheets.
     */
    static String loadXml(ExcelDocument doc, InputStream in) throws Exception {
        removeAllSheets(doc);
        Document document;
        try {
            document = new DomParser().parse(in);
            in.close();
        } catch (Exception ex) {
            error(doc, "Invalid file format!\n\r");
            return doc.easy_getError();
        }
        initWorkbook(doc, true);
        try {
            XmlSpreadsheetImporter importer = new XmlSpreadsheetImporter();
            importer.importDocument(document, doc);
            error(doc, importer.getErrorLog());
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
            return doc.easy_getError();
        }
        return null;
    }

    /**
     * easy_ReadXMLSpreadsheet_AsResultSet(InputStream, sheet): null when the file does not
     * parse ("Invalid file format!") or no sheet has the name ("Sheet not found!").
     */
    static ResultSet readXmlAsResultSet(ExcelDocument doc, InputStream in, String sheetName) {
        clearErrors(doc);
        try {
            Document document;
            try {
                document = new DomParser().parse(in);
                in.close();
            } catch (Exception ex) {
                error(doc, "Invalid file format!\n\r");
                return null;
            }
            XmlSpreadsheetImporter importer = new XmlSpreadsheetImporter();
            ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
            boolean ok = importer.importSheet(document, rs, sheetName);
            error(doc, importer.getErrorLog());
            if (!ok) {
                throw new Exception("Sheet not found!");
            }
            rs.beforeFirst();
            return rs;
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
            return null;
        }
    }

    /**
     * readXmlAsResultSet on a new document.
     */
    static ResultSet readXmlAsResultSet(InputStream in, String sheetName) {
        return readXmlAsResultSet(new ExcelDocument(), in, sheetName);
    }

    /**
     * easy_WriteXMLFile(OutputStream): a repeated sheet name is thrown before the write. Returns
     * the errors.
     */
    static String writeXml(ExcelDocument doc, OutputStream out) throws Exception {
        clearErrors(doc);
        BufferLimits.maxRows = 65536;
        BufferLimits.maxColumns = 256;
        checkDuplicateSheetNames(doc);
        try {
            if (doc.workbook == null) {
                initWorkbook(doc, true);
            }
            if (doc.SheetCount() == 0) {
                addSheet1(doc);
            }
            XmlSpreadsheetImporter importer = new XmlSpreadsheetImporter();
            importer.write(out, doc);
            error(doc, importer.getErrorLog());
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
        }
        restoreSheetDefaults(doc);
        return doc.easy_getError();
    }

    // --- XLS reading ---

    /**
     * The loop of the XLS methods over the directory entries {name, StorageEntry, flag}: the last
     * "Root Entry", the first "Workbook", "WORKBOOK" or "Book" entry and whether its flag is
     * "true", and whether a "_VBA_PROJECT_CUR" or "_SX_DB_CUR" entry stands there.
     */
    private record Entries(StorageEntry root, StorageEntry workbook, boolean readingXLS, boolean vba, boolean cache) {

        static Entries of(List directory) {
            StorageEntry root = null;
            StorageEntry workbook = null;
            boolean found = false;
            boolean readingXLS = false;
            boolean vba = false;
            boolean cache = false;
            for (int i = 0; i < directory.size(); i++) {
                Object[] entry = (Object[]) directory.elementAt(i);
                if (entry[0].equals("Root Entry")) {
                    root = (StorageEntry) entry[1];
                } else if ((entry[0].equals("Workbook") || entry[0].equals("WORKBOOK") || entry[0].equals("Book")) && !found) {
                    workbook = (StorageEntry) entry[1];
                    readingXLS = entry[2].equals("true");
                    found = true;
                } else if (entry[0].equals("_VBA_PROJECT_CUR")) {
                    vba = true;
                } else if (entry[0].equals("_SX_DB_CUR")) {
                    cache = true;
                }
            }
            return new Entries(root, workbook, readingXLS, vba, cache);
        }

        /**
         * Releases the workbook and root entries that were found.
         */
        void release() {
            if (workbook != null) {
                workbook.release();
            }
            if (root != null) {
                root.release();
            }
        }
    }

    /**
     * easy_IsExcel(InputStream): whether the workbook stream starts with a BOF record.
     */
    static boolean isExcel(ExcelDocument doc, InputStream in) {
        clearErrors(doc);
        OleStreamReader reader = new OleStreamReader(in);
        BiffRecordReader recordReader = new BiffRecordReader();
        List directory = new List();
        Object[] headerValues = new Object[5];
        if (!recordReader.readDirectory(reader, directory, headerValues)) {
            error(doc, recordReader.getErrors());
            reader.close();
            return false;
        }
        Entries entries = Entries.of(directory);
        byte[] buffer = recordReader.readRecordType(reader, headerValues, entries.workbook(), entries.readingXLS(), entries.root(), 2);
        int status = ByteConversion.getInteger(buffer);
        directory.clear();
        entries.release();
        reader.releaseBuffers();
        reader.close();
        return status == 2057;
    }

    /**
     * isExcel on a new document.
     */
    static boolean isExcel(InputStream in) {
        return isExcel(new ExcelDocument(), in);
    }

    /**
     * easy_LoadXLSFile(InputStream), whose relay stands after the directory read, so the
     * sequence is the whole method. The VBA project, the chart cache and the summary
     * properties each log their own failure, and the load still returns true.
     */
    static String loadXls(ExcelDocument doc, InputStream in) throws Exception {
        clearErrors(doc);
        if (doc.sDocumentFilePath.length() == 0) {
            doc.sDocumentFilePath = System.getProperty("user.dir") + doc.FILE_SEPARATOR;
        }
        OleStreamReader reader = new OleStreamReader(in);
        BufferLimits.maxRows = 64 * 1024;
        BufferLimits.maxColumns = 256;
        Object[] headerValues = new Object[5];
        List directory = new List();
        BiffRecordReader recordReader = new BiffRecordReader();
        if (!recordReader.readDirectory(reader, directory, headerValues)) {
            error(doc, recordReader.getErrors());
            reader.close();
            return doc.easy_getError();
        }
        warning(doc, recordReader.getWarnings());
        Entries entries = Entries.of(directory);
        WorkbookLoader loader = new WorkbookLoader();
        try {
            // relay stands here
            removeAllSheets(doc);
            initWorkbook(doc, false);
            doc.VB = null;
            doc.chartTree = null;
            boolean decrypted = loader.loadWorkbook(doc, doc.workbook, doc.ExcelTabs, reader, headerValues, entries.workbook(), entries.readingXLS(), entries.root(),
                    recordReader.getContext(), doc.sDocumentFilePath, doc.FILE_SEPARATOR);
            warning(doc, loader.getWarnings());
            if (!decrypted) {
                error(doc, loader.getErrors());
                error(doc, recordReader.getErrors());
                reader.releaseBuffers();
                reader.close();
                return doc.easy_getError();
            }
        } catch (Exception ex) {
            reader.releaseBuffers();
            reader.close();
            error(doc, loader.getErrors());
            error(doc, recordReader.getErrors());
            return doc.easy_getError();
        }
        try {
            if (entries.vba()) {
                doc.VB = loader.readVbaProject(reader, directory, entries.root(), Integer.parseInt(headerValues[2].toString()), Integer.parseInt(headerValues[3].toString()), recordReader);
            }
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
        }
        try {
            if (entries.cache()) {
                doc.chartTree = loader.readChartCache(reader, directory, entries.root(), Integer.parseInt(headerValues[2].toString()), Integer.parseInt(headerValues[3].toString()), recordReader);
            }
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
        }
        try {
            int miniFatStart = Integer.parseInt(headerValues[2].toString());
            int miniFatCount = Integer.parseInt(headerValues[3].toString());
            loader.readSummaryInformation(doc.getSummaryInformation(), doc.getDocumentSummaryInformation(), reader, directory, entries.root(), miniFatStart, miniFatCount, recordReader);
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
        }
        error(doc, recordReader.getErrors());
        error(doc, loader.getErrors());
        directory.clear();
        if (entries.root() != null) {
            entries.root().release();
        }
        reader.releaseBuffers();
        reader.close();
        return null;
    }

    /**
     * queryXlsStream: a sheet (the active one for a null name), or its ranges, as a result set;
     * null when it cannot be read.
     */
    static ResultSet queryXls(ExcelDocument doc, InputStream in, String sheetName, List ranges, boolean allSheet) throws Exception {
        clearErrors(doc);
        BufferLimits.maxRows = 65536;
        BufferLimits.maxColumns = 256;
        OleStreamReader reader = new OleStreamReader(in);
        List directory = new List();
        Object[] headerValues = new Object[5];
        BiffRecordReader recordReader = new BiffRecordReader();
        if (!recordReader.readDirectory(reader, directory, headerValues)) {
            error(doc, recordReader.getErrors());
            reader.close();
            return null;
        }
        warning(doc, recordReader.getWarnings());
        Entries entries = Entries.of(directory);
        directory.clear();
        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        WorkbookLoader loader = new WorkbookLoader();
        boolean readSuccess = loader.load(doc, rs, sheetName, ranges, allSheet, reader, headerValues, entries.workbook(), entries.readingXLS(), entries.root(), recordReader.getContext());
        error(doc, loader.getErrors());
        reader.releaseBuffers();
        reader.close();
        if (!readSuccess) {
            return null;
        }
        entries.release();
        rs.beforeFirst();
        return rs;
    }

    /**
     * readXlsStreamRows, behind easy_ReadXLSSheet_AsList and easy_ReadXLSActiveSheet_AsList:
     * null when the result set is null.
     */
    static List readXlsRows(ExcelDocument doc, InputStream in, String sheetName, List ranges, boolean allSheet) throws Exception {
        clearErrors(doc);
        return rows(queryXls(doc, in, sheetName, ranges, allSheet));
    }

    /**
     * writeWorksheetToStream, behind easy_ReadXLSSheet_AsXML and easy_ReadXLSActiveSheet_AsXML:
     * ranges (getAll false) through a result set, a whole sheet (null ranges: getAll true)
     * through the loader.
     */
    static boolean xlsSheetXml(ExcelDocument doc, InputStream in, OutputStream os, String sheetName, List ranges) throws Exception {
        clearErrors(doc);
        if (ranges != null) {
            ResultSet rs = queryXls(doc, in, sheetName, ranges, false);
            if (rs == null) {
                return false;
            }
            return new ResultSetXmlWriter(null).write(os, rs);
        }
        BufferLimits.maxRows = 64 * 1024;
        BufferLimits.maxColumns = 256;
        try {
            OleStreamReader reader = new OleStreamReader(in);
            List directory = new List();
            Object[] headerValues = new Object[5];
            BiffRecordReader recordReader = new BiffRecordReader();
            if (!recordReader.readDirectory(reader, directory, headerValues)) {
                error(doc, recordReader.getErrors());
                reader.close();
                return false;
            }
            warning(doc, recordReader.getWarnings());
            Entries entries = Entries.of(directory);
            directory.clear();
            WorkbookLoader loader = new WorkbookLoader();
            boolean ok = loader.load(doc, sheetName, os, reader, headerValues, entries.workbook(), entries.readingXLS(), entries.root(), recordReader.getContext(), null);
            error(doc, loader.getErrors());
            reader.releaseBuffers();
            reader.close();
            if (!ok) {
                return false;
            }
            entries.release();
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
            return false;
        }
        return true;
    }

    /**
     * readSheetNames(InputStream), behind easy_ReadXLSFile_SheetNames.
     */
    static String[] xlsSheetNames(ExcelDocument doc, InputStream in) {
        clearErrors(doc);
        OleStreamReader reader = new OleStreamReader(in);
        List directory = new List();
        Object[] headerValues = new Object[5];
        BiffRecordReader recordReader = new BiffRecordReader();
        if (!recordReader.readDirectory(reader, directory, headerValues)) {
            error(doc, recordReader.getErrors());
            reader.close();
            return null;
        }
        warning(doc, recordReader.getWarnings());
        Entries entries = Entries.of(directory);
        directory.clear();
        WorkbookLoader loader = new WorkbookLoader();
        List names = loader.readNames(doc, reader, headerValues, entries.workbook(), entries.readingXLS(), entries.root(), recordReader.getContext());
        error(doc, loader.getErrors());
        String[] sheetNames = null;
        if (names != null) {
            sheetNames = (String[]) names.toArray(new String[0]);
            names.clear();
        }
        reader.releaseBuffers();
        reader.close();
        entries.release();
        return sheetNames;
    }

    // --- XLS writing ---

    /**
     * easy_WriteXLSFile(OutputStream), restoreSheetDefaults included. Returns the text the
     * method adds to errorLog, then what it adds to outputLog.
     */
    static String writeXls(ExcelDocument doc, OutputStream os) throws Exception {
        clearErrors(doc);
        BufferLimits.maxRows = 65536;
        BufferLimits.maxColumns = 256;
        String warnings = "";
        try {
            if (doc.workbook == null) {
                initWorkbook(doc, true);
            }
            if (doc.SheetCount() == 0) {
                addSheet1(doc);
            } else {
                checkDuplicateSheetNames(doc);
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
                if (content instanceof String) {
                    if (content.equals("Workbook stream")) {
                        if (doc.VB != null && bofOffset < cutoff) {
                            continue;
                        }
                        wl.writeWorkbookStream(doc, doc.workbook, doc.VB, cfw, sectorSize, cutoff, miniSectorSize, bofOffset);
                    } else if (content.equals("SummaryInformation stream")) {
                        summaryWriter.writeSummaryInformation(cfw, doc.getSummaryInformation(), sectorSize, cutoff);
                    } else if (content.equals("DocumentSummaryInformation stream")) {
                        summaryWriter.writeDocumentSummaryInformation(cfw, doc.getDocumentSummaryInformation(), sectorSize, cutoff);
                    }
                } else if (content instanceof List) {
                    reader.writeStorage(doc, doc.workbook, doc.VB, cfw, (List) content, ((DirectoryEntry) ((Object[]) entries.elementAt(i))[0]).getIndex(), sectorSize, cutoff,
                            miniSectorSize, bofOffset, null, passwordVector);
                } else if (content != null) {
                    reader.writeStream(cfw, (short[]) content, sectorSize, cutoff);
                }
            }
            error(doc, wl.getErrors());
            warnings = wl.getWarnings();
            warning(doc, warnings);
            reader.writeFat(cfw, (StorageEntry) storagesInfo[3], sectorSize);
            reader.writeMiniFat(cfw, (StorageEntry) storagesInfo[2], sectorSize);
            reader.writeDifat(cfw, (StorageEntry) storagesInfo[1], sectorSize);
            reader.writeDirectory(cfw, entries, sectorSize);
            error(doc, reader.getErrors());
            cfw.flush();
            cfw.close();
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
            if (os != null) {
                os.close();
            }
        }
        restoreSheetDefaults(doc);
        return doc.easy_getError() + warnings;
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
        try {
            sheet.easy_insertList(list, startCell, format);
            return writeXls(doc, os);
        } finally {
            doc.easy_removeSheet(doc.SheetCount() - 1);
        }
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
        try {
            sheet.easy_insertResultSet(rs, format, true);
            return writeXls(doc, os);
        } finally {
            doc.easy_removeSheet(doc.SheetCount() - 1);
        }
    }

    // --- XLSX and XLSB reading ---

    /**
     * The unpacking that every XLSX and XLSB load and read makes into its new folder: the
     * package, or the package that the encrypted container holds, decrypted with the password to
     * open. stream[0] is the stream the method holds (the decrypted package's once opened),
     * closed at the end. False when the folder exists (nothing logged) or when neither works
     * (the stream closed, the method's error text logged, the folder removed).
     */
    private static boolean unpack(ExcelDocument doc, InputStream[] stream, String folder) throws Exception {
        File dir = new File(folder);
        if (dir.exists()) {
            return false;
        }
        dir.mkdir();
        ContainerFormatDetector detector = new ContainerFormatDetector();
        InputStream buffered = new java.io.BufferedInputStream(stream[0]);
        buffered.mark(2048);
        if (!detector.extract(folder, buffered)) {
            BiffRecordReader recordReader = new BiffRecordReader();
            List info = new List();
            try {
                buffered.reset();
            } catch (Exception ex) {
                return unpackFailed(doc, stream[0], dir, "Invalid file format!\n\r");
            }
            OleStreamReader reader = new OleStreamReader(buffered);
            int[] ids = new int[2];
            if (!recordReader.readContainerDirectory(reader, info, ids)) {
                return unpackFailed(doc, stream[0], dir, "Invalid file format!\n\r");
            }
            if (!recordReader.decryptPackage(doc.easy_getOptions().getPasswordToOpen(), reader, info, ids[0], ids[1], folder, doc.FILE_SEPARATOR)) {
                return unpackFailed(doc, stream[0], dir, recordReader.getErrors());
            }
            stream[0].close();
            stream[0] = new FileInputStream(folder + doc.FILE_SEPARATOR + "EncryptedPackage.zip");
            if (!detector.extract(folder, stream[0])) {
                return unpackFailed(doc, stream[0], dir, "Invalid file format!\n\r");
            }
        }
        stream[0].close();
        return true;
    }

    /**
     * A failure branch of the unpacking.
     */
    private static boolean unpackFailed(ExcelDocument doc, InputStream stream, File dir, String text) throws IOException {
        stream.close();
        error(doc, text);
        new TempDirectoryDeleter().delete(dir);
        return false;
    }

    /**
     * The catch block of the XLSX and XLSB loads and reads.
     */
    private static void packageFailed(ExcelDocument doc, Exception ex, String folder, InputStream stream) throws IOException {
        error(doc, ex.getMessage() + "\n\r");
        doc.sDocumentFilePath = "";
        if (folder != null) {
            delete(folder);
        }
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * loadXlsxFromStream behind easy_LoadXLSXFile and, with xlsb, loadDocumentStream behind
     * easy_LoadXLSBFile: prefix is the folder prefix that the public method passes (the file
     * path without its extension). The loader's errors are logged and the load still returns
     * true; only the XLSX load passes on its warnings.
     */
    private static String loadPackage(ExcelDocument doc, InputStream in, String prefix, boolean xlsb) throws Exception {
        clearErrors(doc);
        BufferLimits.maxRows = 1024 * 1024;
        BufferLimits.maxColumns = 16 * 1024;
        InputStream[] stream = {in};
        String folder = null;
        try {
            folder = prefix + "_" + new java.util.Random().nextInt();
            if (!unpack(doc, stream, folder)) {
                return doc.easy_getError();
            }
            new PackageExtractor().process(folder, doc.FILE_SEPARATOR, doc);
            ExtractedPackageLoader loader = new ExtractedPackageLoader(doc.sDocumentFilePath);
            if (doc.workbook == null) {
                initWorkbook(doc, true);
            }
            Object[] vba = new Object[1];
            loader.load(folder, doc.FILE_SEPARATOR, doc, doc.workbook, vba, xlsb);
            error(doc, loader.getErrors());
            if (!xlsb) {
                warning(doc, loader.getWarnings());
            }
            doc.VB = (TreeNode) vba[0];
            delete(folder);
            doc.sDocumentFilePath = "";
            return null;
        } catch (Exception ex) {
            packageFailed(doc, ex, folder, stream[0]);
            return doc.easy_getError();
        }
    }

    /**
     * loadXlsxFromStream behind easy_LoadXLSXFile.
     */
    static String loadXlsx(ExcelDocument doc, InputStream in, String prefix) throws Exception {
        return loadPackage(doc, in, prefix, false);
    }

    /**
     * readResultSetInTempDir behind the XLSX and XLSB ResultSet, List and ranged XML reads: the
     * ranges or the whole sheet (null: the active one), or null when they cannot be read.
     */
    static ResultSet readPackage(ExcelDocument doc, InputStream in, String sheetName, List ranges, boolean wholeSheet, String prefix, boolean xlsb) throws Exception {
        clearErrors(doc);
        BufferLimits.maxRows = 1048576;
        BufferLimits.maxColumns = 16384;
        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        if (!wholeSheet) {
            int maxColumns = 0;
            for (int i = 0; i < ranges.size(); i++) {
                int[] range = (int[]) ranges.elementAt(i);
                maxColumns = Math.max(range[3] - range[1], maxColumns);
                for (int r = 0; r <= range[2] - range[0]; r++) {
                    rs.insertRow();
                }
            }
            for (int c = 0; c <= maxColumns; c++) {
                rs.insertColumn();
            }
        }
        InputStream[] stream = {in};
        String folder = null;
        try {
            folder = prefix + "_" + new java.util.Random().nextInt();
            if (!unpack(doc, stream, folder)) {
                return null;
            }
            ExtractedPackageLoader loader = new ExtractedPackageLoader(doc.sDocumentFilePath);
            loader.load(folder, doc.FILE_SEPARATOR, rs, sheetName, ranges, wholeSheet, false, xlsb);
            error(doc, loader.getErrors());
            warning(doc, loader.getWarnings());
            delete(folder);
            doc.sDocumentFilePath = "";
        } catch (Exception ex) {
            packageFailed(doc, ex, folder, stream[0]);
            rs = null;
        }
        if (rs != null) {
            rs.beforeFirst();
        }
        return rs;
    }

    /**
     * writeXml behind the XLSX and XLSB _AsXML reads: ranges (wholeSheet false) through a result
     * set, a whole sheet (null ranges: wholeSheet true) through the loader.
     */
    static boolean packageSheetXml(ExcelDocument doc, InputStream in, OutputStream out, String sheetName, List ranges, String prefix, boolean xlsb) throws Exception {
        clearErrors(doc);
        if (ranges != null) {
            ResultSet rs = readPackage(doc, in, sheetName, ranges, false, prefix, xlsb);
            if (rs == null) {
                return false;
            }
            return new ResultSetXmlWriter(null).write(out, rs);
        }
        BufferLimits.maxRows = 1024 * 1024;
        BufferLimits.maxColumns = 16 * 1024;
        InputStream[] stream = {in};
        String folder = null;
        try {
            folder = prefix + "_" + new java.util.Random().nextInt();
            if (!unpack(doc, stream, folder)) {
                return false;
            }
            ExtractedPackageLoader loader = new ExtractedPackageLoader(doc.sDocumentFilePath);
            loader.load(folder, doc.FILE_SEPARATOR, out, sheetName, false, xlsb, null);
            error(doc, loader.getErrors());
            warning(doc, loader.getWarnings());
            delete(folder);
            doc.sDocumentFilePath = "";
        } catch (Exception ex) {
            packageFailed(doc, ex, folder, stream[0]);
            return false;
        }
        return true;
    }

    /**
     * readSheetNames(InputStream, String, boolean) behind easy_ReadXLSXFile_SheetNames and
     * easy_ReadXLSBFile_SheetNames: null when they cannot be read.
     */
    static String[] packageSheetNames(ExcelDocument doc, InputStream in, String prefix, boolean xlsb) throws Exception {
        clearErrors(doc);
        String[] result = null;
        InputStream[] stream = {in};
        String folder = null;
        try {
            folder = prefix + "_" + new java.util.Random().nextInt();
            if (!unpack(doc, stream, folder)) {
                return null;
            }
            ExtractedPackageLoader loader = new ExtractedPackageLoader(doc.sDocumentFilePath);
            List names = loader.loadSheetNames(folder, doc.FILE_SEPARATOR, xlsb);
            error(doc, loader.getErrors());
            warning(doc, loader.getWarnings());
            if (names != null) {
                result = (String[]) names.toArray(new String[0]);
                names.clear();
            }
            delete(folder);
            doc.sDocumentFilePath = "";
        } catch (Exception ex) {
            packageFailed(doc, ex, folder, stream[0]);
            return null;
        }
        return result;
    }

    // --- XLSX and XLSB writing ---

    /**
     * easy_WriteXLSXFile(OutputStream) and, with xlsb, easy_WriteXLSBFile(OutputStream), after
     * the file form has put base (the file's path) into sDocumentFilePath: the parts go into
     * base_n/ZipFolder and are zipped to out, or with an encryption type (XLSB: 1 or 2) into
     * the encrypted container; base_n is removed. Returns the errors.
     */
    private static String writePackage(ExcelDocument doc, OutputStream out, String base, boolean xlsb) throws Exception {
        doc.sDocumentFilePath = base;
        clearErrors(doc);
        BufferLimits.maxRows = 0x100000;
        BufferLimits.maxColumns = 0x4000;
        File targetDir = null;
        try {
            if (doc.sDocumentFilePath.length() == 0) {
                doc.sDocumentFilePath = System.getProperty("user.dir") + doc.FILE_SEPARATOR;
            }
            doc.sDocumentFilePath += "_" + new java.util.Random().nextInt();
            targetDir = new File(doc.sDocumentFilePath);
            if (targetDir.exists()) {
                return doc.easy_getError();
            }
            targetDir.mkdir();
            doc.sDocumentFilePath += doc.FILE_SEPARATOR + "ZipFolder";
            new File(doc.sDocumentFilePath).mkdir();
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
            if (out != null) {
                out.close();
            }
            return doc.easy_getError();
        }
        try {
            if (doc.SheetCount() == 0) {
                addSheet1(doc);
            } else {
                checkDuplicateSheetNames(doc);
            }
            if (doc.getFirstSelectedSheet() == -1) {
                doc.easy_getSheetAt(0).setSheetSelected(true);
            }
            if (xlsb) {
                new ObnoTec.xlsb.BinaryFormatPreparer().prepare(doc);
            }
            String folder = doc.sDocumentFilePath;
            SharedFormulaWriter shared = new SharedFormulaWriter();
            new DocPropsWriter().write(folder, doc.FILE_SEPARATOR, doc.getSummaryInformation(), doc.getDocumentSummaryInformation());
            new PackageExtractor().write(folder, doc.FILE_SEPARATOR, doc);
            ExtractedPackageLoader loader = new ExtractedPackageLoader();
            loader.write(folder, doc.FILE_SEPARATOR, doc, doc.workbook, shared, doc.VB, xlsb);
            error(doc, loader.getErrors());
            warning(doc, loader.getWarnings());
            new SharedStringsWriter().write(folder, doc.FILE_SEPARATOR, shared, doc.VB != null, xlsb);
            shared.finish();
            int type = doc.easy_getOptions().getEncryptionType();
            if (xlsb ? type == 1 || type == 2 : type != 0) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                new ContainerFormatDetector().zipFolder(folder, zip);
                writeEncryptedPackage(doc, zip.toByteArray(), out);
            } else {
                new ContainerFormatDetector().zipFolder(folder, out);
            }
        } catch (Exception ex) {
            error(doc, ex.getMessage() + "\n\r");
        } finally {
            if (out != null) {
                out.close();
            }
            TempDirectoryDeleter deleter = new TempDirectoryDeleter();
            // only the XLSX write reports a failed delete
            if (!deleter.delete(targetDir) && !xlsb) {
                error(doc, "Error deleting temporary folder " + doc.sDocumentFilePath + "! " + deleter.getError() + ".");
            }
            doc.sDocumentFilePath = "";
        }
        return doc.easy_getError();
    }

    /**
     * easy_WriteXLSXFile(OutputStream) as the file form calls it with the path base.
     */
    static String writeXlsx(ExcelDocument doc, OutputStream out, String base) throws Exception {
        return writePackage(doc, out, base, false);
    }

    /**
     * easy_WriteXLSXFile_FromList(.., List, int, int, ..) and _FromResultSet(.., ResultSet, int,
     * int, ..): a temporary last sheet holds the rows, or the result set with its column names,
     * from the start cell while the document is written.
     */
    static String writeXlsxFrom(ExcelDocument doc, OutputStream out, Object rows, int row, int column, String sheetName, String base) throws Exception {
        BufferLimits.checkRowColumn(row, column);
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName(sheetName);
        sheet.setSheetSelected(true);
        doc.easy_addWorksheet(sheet);
        try {
            if (rows instanceof List) {
                sheet.easy_insertList((List) rows, row, column, null);
            } else {
                sheet.easy_insertResultSet((ResultSet) rows, row, column, null, true);
            }
            return writeXlsx(doc, out, base);
        } finally {
            doc.easy_removeSheet(doc.SheetCount() - 1);
        }
    }

    /**
     * loadDocumentStream behind easy_LoadXLSBFile.
     */
    static String loadXlsb(ExcelDocument doc, InputStream in, String prefix) throws Exception {
        return loadPackage(doc, in, prefix, true);
    }

    /**
     * easy_WriteXLSBFile(OutputStream) as the file form calls it with the path base.
     */
    static String writeXlsb(ExcelDocument doc, OutputStream out, String base) throws Exception {
        return writePackage(doc, out, base, true);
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
        try {
            if (rows != null) {
                sheet.easy_insertList(rows, row, column, null);
            } else {
                sheet.easy_insertResultSet(rs, null, true);
            }
            return writeXlsb(doc, out, base);
        } finally {
            doc.easy_removeSheet(doc.SheetCount() - 1);
        }
    }

    // --- Encryption ---

    /**
     * The encrypted branch of easy_WriteXLSXFile and easy_WriteXLSBFile(OutputStream): the zipped
     * package (buffer) written into a compound file with Standard encryption under the password
     * to open. Returns the errors it adds to errorLog.
     */
    static String writeEncryptedPackage(ExcelDocument doc, byte[] buffer, OutputStream outputStream) throws Exception {
        long packageLength = buffer.length;
        int padding = 16 - (int) (packageLength % 16);
        if (padding == 16) {
            padding = 0;
        }
        long encryptedPackageSize = packageLength + 8 + padding;
        CompoundFileWriter cfw = new CompoundFileWriter(outputStream);
        CompoundFileHeader header = new CompoundFileHeader(true);
        long miniStreamCutoff = header.getMiniStreamCutoff();
        int miniSectorSize = header.getMiniSectorSize();
        int sectorSize = header.getSectorSize();
        BiffRecordReader cfr = new BiffRecordReader();
        List directory = cfr.buildDirectory(encryptedPackageSize, miniStreamCutoff, miniSectorSize);
        Object[] storagesInfo = cfr.createStorageEntries(directory, header, doc.VB);
        cfr.writeHeader(cfw, storagesInfo);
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
                        miniStreamCutoff, miniSectorSize, encryptedPackageSize, encryptionInfo, null);
            } else if (node != null) {
                cfr.writeStream(cfw, (short[]) node, sectorSize, miniStreamCutoff);
            }
        }
        encryptionInfo.finish();
        cfr.writeFat(cfw, (StorageEntry) storagesInfo[3], sectorSize);
        cfr.writeMiniFat(cfw, (StorageEntry) storagesInfo[2], sectorSize);
        cfr.writeDifat(cfw, (StorageEntry) storagesInfo[1], sectorSize);
        cfr.writeDirectory(cfw, directory, sectorSize);
        error(doc, cfr.getErrors());
        cfw.flush();
        cfw.close();
        return cfr.getErrors();
    }

    // --- Chart sheets ---
}
