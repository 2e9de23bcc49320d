package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.FileProperties.writer.DocumentSummaryInformationWriter;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.log.ErrorLogger;
import ObnoTec.Util.stream.CompoundFileWriter;
import ObnoTec.biff.TabCountRecord;
import ObnoTec.biff.CalcModeRecord;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.CompoundFileHeader;
import ObnoTec.ole.DirectoryEntry;
import ObnoTec.ole.StorageEntry;
import ObnoTec.loader.HtmlConverter;
import ObnoTec.loader.TextFileReader;
import ObnoTec.loader.WorkbookLoader;
import ObnoTec.loader.XmlSpreadsheetImporter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ExcelDocument object represents an excel document or workbook.
 */
public class ExcelDocument{

    /**
     * The path-based HTML writer and the HTML converter read this field. The HTML writer clears it
     * again when it finishes.
     */
    protected String sDocumentFilePath = "";
    protected String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * This is reset at the start of each write method. Every entry ends in "\n\r".
     */
    private String errorLog = "";

    /**
     * This is never reset; each XLS write appends the loader's output log to it.
     */
    private String outputLog = "";

    /**
     * the workbook represented by this ExcelDocument.
     */
    protected BiffWorkbook workbook;

    /**
     * Summary information of the document
     */
    private SummaryInformation summaryInformation;

    /**
     * Document Summary information of the document
     */
    private DocumentSummaryInformation documentSummaryInformation;

    /**
     * storage tree used when writing the OLE storages.
     */
    protected TreeNode VB;


    /**
     * Vector of type ExcelTab (Sheet) that the file contains
     */
    protected List ExcelTabs;

    /**
     * synchronization purposes.
     */
    private final Object lock = new Object();

    private String[] sheetNames = null;

    /**
     * Write an HTML file with the first row of the specified sheet as the first row in the the
     * HTML file. In case the table is empty then it creates an empty html file.
     * @param osw
     * @param sheetName
     * @throws Exception
     */
    public void easy_WriteHTMLFile(OutputStreamWriter osw, String sheetName)
            throws Exception {
        errorLog = "";
        relay(null, osw);
        // An empty document and a null sheet name are both reported as a missing sheet. The
        // message goes both to errorLog and into the thrown exception.
        if (this.ExcelTabs.size() == 0 || sheetName == null) {
            sDocumentFilePath = "";
            errorLog += "The specified sheet does not exist!\n\r";
            throw new Exception("The specified sheet does not exist!");
        }

        ExcelSheet sh;
        int index = -1;
        // The first sheet whose name matches case-insensitively is used, comparing the lower-case
        // forms from toLowerCase.
        for (int i = 0; i < this.ExcelTabs.size(); i++) {
            if (((ExcelSheet) this.ExcelTabs.elementAt(i)).getSheetName().
                    toLowerCase().equals(sheetName.toLowerCase())) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            sDocumentFilePath = "";
            errorLog += "The specified sheet does not exist!\n\r";
            throw new Exception("The specified sheet does not exist!");
        }

        // Only an ExcelWorksheet is converted; any other sheet type writes nothing and logs
        // nothing. Failures are logged, the writer is closed, and the exception is not passed on
        // to the caller.
        try {
            sh = easy_getSheetAt(index);
            if (sh instanceof ExcelWorksheet) {
                HtmlConverter hc = new HtmlConverter();
                hc.write(osw, this, sDocumentFilePath, FILE_SEPARATOR,
                        (ExcelWorksheet) sh, sheetNames);
                errorLog += hc.getLog();

                sDocumentFilePath = "";
            }
        } catch (Exception ex) {
            sDocumentFilePath = "";
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";

            if (osw != null) {
                osw.close();
            }
        }
    }

    /**
     * Write an HTML file with the first row of the specified sheet as the first row in the the
     * HTML file. In case the table is empty then it creates an empty html file.
     * @param filePath
     * @param charSetName
     * @param sheetName
     */
    public void easy_WriteHTMLFile(String filePath, String charSetName, String sheetName)
            throws Exception {
        if (filePath.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = filePath;
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR +
                    filePath;
        }
        sDocumentFilePath = filePath;
        // The file is opened, and created or truncated, before the sheet is looked up. An unknown
        // sheet name therefore still leaves an empty file.
        easy_WriteHTMLFile(new OutputStreamWriter(new FileOutputStream(filePath),
                charSetName), sheetName);
    }

    /**
     * Write a text file with the first row of the specified sheet as the first row in the the
     * text file. In case the table is empty then it creates an empty txt file.
     * @param osw
     * @param sheetName
     * @param rowDelimiter
     * @param colDelimiter
     * @throws Exception
     */
    public void easy_WriteTXTFile(OutputStreamWriter osw, String sheetName,
                                  String rowDelimiter, String colDelimiter)
            throws Exception {
        errorLog = "";
        relay(null, osw);
        if (this.ExcelTabs.size() == 0 || sheetName == null) {
            errorLog += "The specified sheet does not exist!\n\r";
            throw new Exception("The specified sheet does not exist!");
        }

        int index = -1;
        for (int i = 0; i < this.ExcelTabs.size(); i++) {
            if (((ExcelSheet) this.ExcelTabs.elementAt(i)).getSheetName().
                    toLowerCase().equals(sheetName.toLowerCase())) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            errorLog += "The specified sheet does not exist!\n\r";
            throw new Exception("The specified sheet does not exist!");
        }

        // A null delimiter falls back to CRLF for rows or a tab for columns. The defaults are
        // applied before the equality check, so a null row delimiter together with "\r\n" as the
        // column delimiter is rejected.
        if (rowDelimiter == null) {
            rowDelimiter = "\r\n";
        }
        if (colDelimiter == null) {
            colDelimiter = "\t";
        }

        if (rowDelimiter.equals(colDelimiter)) {
            errorLog +=
                    "The row delimiter can not be equal to the column delimiter!\n\r";
            throw new Exception(
                    "The row delimiter can not be equal to the column delimiter!");
        }

        TextFileReader textFile = new TextFileReader();
        textFile.write(osw, this, index, rowDelimiter, colDelimiter, sheetNames);
        errorLog += textFile.getLog();
    }

    /**
     * Write a text file with the first row of the specified sheet as the first row in the the
     * text file. In case the table is empty then it creates an empty txt file.
     * @param os
     * @param sheetName
     * @param rowDelimiter
     * @param colDelimiter
     * @throws Exception
     */
    public void easy_WriteTXTFile(OutputStream os, String sheetName,
                                  String rowDelimiter, String colDelimiter)
            throws Exception {
        errorLog = "";
        relay(null, os);
        if (this.ExcelTabs.size() == 0 || sheetName == null) {
            errorLog += "The specified sheet does not exist!\n\r";
            throw new Exception("The specified sheet does not exist!");
        }

        int index = -1;
        for (int i = 0; i < this.ExcelTabs.size(); i++) {
            if (((ExcelSheet) this.ExcelTabs.elementAt(i)).getSheetName().
                    toLowerCase().equals(sheetName.toLowerCase())) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            errorLog += "The specified sheet does not exist!\n\r";
            throw new Exception("The specified sheet does not exist!");
        }

        // These are the same delimiter defaults and the same equality rule as the writer overload.
        if (rowDelimiter == null) {
            rowDelimiter = "\r\n";
        }
        if (colDelimiter == null) {
            colDelimiter = "\t";
        }

        if (rowDelimiter.equals(colDelimiter)) {
            errorLog +=
                    "The row delimiter can not be equal to the column delimiter!\n\r";
            throw new Exception(
                    "The row delimiter can not be equal to the column delimiter!");
        }

        TextFileReader textFile = new TextFileReader();
        // The wrapping writer uses the platform default charset, unlike the path overload, which
        // takes an explicit charset name.
        textFile.write(new OutputStreamWriter(os), this, index, rowDelimiter,
                colDelimiter, sheetNames);
        errorLog += textFile.getLog();
    }

    /**
     * Write a text file with the first row of the specified sheet as the first row in the the
     * text file. In case the table is empty then it creates an empty txt file.
     * @param filePath
     * @param charSetName
     * @param sheetName
     * @param rowDelimiter
     * @param colDelimiter
     */
    public void easy_WriteTXTFile(String filePath, String charSetName, String sheetName,
                                  String rowDelimiter, String colDelimiter)
            throws Exception {

        // The file is created before any sheet or delimiter check runs. A rejected call therefore
        // still leaves an empty file.
        easy_WriteTXTFile(new OutputStreamWriter(new FileOutputStream(filePath),
                charSetName),
                sheetName, rowDelimiter, colDelimiter);
    }

    /**
     * Write the ExcelDocument in xml format
     * @param filePath
     * @throws IOException
     */
    public void easy_WriteXMLFile(String filePath)throws IOException {
        FileOutputStream fo = null;
        try {
            // If the file cannot be opened, the error is logged and the method returns without
            // throwing. Callers must read errorLog to detect it.
            fo = new FileOutputStream(filePath);

        } catch (Exception ex) {

            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";

            if (fo != null) {
                fo.close();
            }
            return;

        }
        easy_WriteXMLFile(fo);
    }

    /**
     * Write the ExcelDocument in xml format
     * @param OutputStream
     */
    public void easy_WriteXMLFile(OutputStream OutputStream) {
        errorLog = "";
        relay(null, OutputStream);
        // This is the same shared reset as in the XLS writer: 65536 rows by 256 columns for every
        // document.
        BufferLimits.maxRows = 65536;
        BufferLimits.maxColumns = 256;

        // This call sits outside the try, so a duplicate name reaches the caller as a
        // RuntimeException. In that case restoreSheetDefaults is not run. It is also checked
        // before the empty-document case.
        checkDuplicateSheetNames();

        try {
            // The workbook is created once, on the first write, and reused by later writes.
            if (workbook == null) {
                initWorkbook(true);
            }

            // An empty document gets one selected sheet named Sheet1 so the output has a sheet.
            // That sheet stays in ExcelTabs after the write.
            if (this.ExcelTabs.size() == 0) {
                ExcelWorksheet newS = new ExcelWorksheet();
                newS.setSheetName("Sheet1");
                newS.setSheetSelected(true);
                this.easy_addWorksheet(newS);
            }

            XmlSpreadsheetImporter xmlImporter = new XmlSpreadsheetImporter();
            xmlImporter.write(OutputStream, this);
            errorLog += xmlImporter.getLog();

        } catch (Exception ex) {

            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";
        }

        System.gc();
        // This runs whether or not the export above succeeded, because the catch does not rethrow.
        restoreSheetDefaults();
    }

    /**
     * Write the ExcelDocument to XLS file in OLE format
     * @param filePath
     * @throws IOException
     */
    public void easy_WriteXLSFile(String filePath)
            throws IOException {

        FileOutputStream fo = null;
        try {
            // An open failure is only logged; no exception reaches the caller and nothing is
            // written.
            fo = new FileOutputStream(filePath);

        } catch (Exception ex) {

            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";

            if (fo != null) {
                fo.close();
            }
            return;

        }
        easy_WriteXLSFile(fo);
    }

    /**
     * checks for duplicate sheet names. Throw exception if duplicate sheet names are found
     */
    private void checkDuplicateSheetNames() {
        //check for duplicate sheet names
        String sheetName = "";
        int len = 0;
        // Names are compared case-sensitively, while the writer lookups match case-insensitively.
        // With zero or one sheet the outer loop does not run. The message is added to errorLog
        // before the throw.
        for (int i = 0; i < this.ExcelTabs.size() - 1; i++) {
            sheetName = easy_getSheetAt(i).getSheetName();
            for (int j = i + 1; j < this.ExcelTabs.size(); j++) {
                if (sheetName.equals(easy_getSheetAt(j).getSheetName())) {
                    errorLog += "Duplicate sheet name:" + sheetName + "\n\r";
                    throw new RuntimeException("Duplicate sheet name:" +
                            sheetName);
                }
            }
        }

    }

    /**
     * write the ExcelDocument to XLS file
     * @param OutputStream The output stream for the resulted file
     * @throws IOException
     */
    public void easy_WriteXLSFile(OutputStream OutputStream)
            throws IOException {

        errorLog = "";
        relay(null, OutputStream);
        // BufferLimits is set through the class, so these limits are shared by every document.
        // Each write restores 65536 rows by 256 columns, which means limits from an earlier
        // setLimits call never outlast the insert that used them.
        BufferLimits.maxRows = 65536;
        BufferLimits.maxColumns = 256;

        try {
            if (workbook == null) {
                initWorkbook(true);
            }

            // This uses the same rule as the XML writer: an empty document gains a selected Sheet1
            // that remains after the write.
            if (this.ExcelTabs.size() == 0) {
                ExcelWorksheet newS = new ExcelWorksheet();
                newS.setSheetName("Sheet1");
                newS.setSheetSelected(true);
                this.easy_addWorksheet(newS);
            } else
                checkDuplicateSheetNames();


            WorkbookLoader wl = new WorkbookLoader();
            
            List passwordVector = new List();

            // The same passwordVector is later handed to collectStorageEntries and writeStorage.
            wl.prepare(this, workbook, VB != null, passwordVector);

            //compute the offset BOF
            int tabs = this.ExcelTabs.size();
            // Each sheet's BOF offset is the running total of the BIFF lengths in front of it. For
            // example, a workbook length of 1000 and sheets of 500 and 300 give offsets 1000 and
            // 1500. After the loop, bofOffset is 1800, the full stream length. That total is what
            // collectStorageEntries and the stream writers receive, so this loop must finish
            // first.
            long bofOffset = workbook.BIFFsLength();

            for (int i = 0; i < tabs; i++) {
                ExcelSheet sh = easy_getSheetAt(i);
                sh.setOffsetBOF(bofOffset);
                bofOffset += sh.BIFFsLength();
            }

            CompoundFileWriter cfw = new CompoundFileWriter(OutputStream);

            //get the bat and xbat data
            CompoundFileHeader header = new CompoundFileHeader(true);
            long baseOffset = header.getBaseOffset();
            int xBatSize = header.getXBatSize();
            int sectorSize = header.getSectorSize();

            //get the selected storages
            BiffRecordReader reader = new BiffRecordReader();

            List storageEntries = 
                    reader.collectStorageEntries(bofOffset, baseOffset, xBatSize, VB, passwordVector);

            // generates the storages
            Object[] storagesInfo = reader.buildStorages(storageEntries, header, VB);

            // generate vba storages
            reader.writeVbaStorages(cfw, storagesInfo);

            // work with streams
            DocumentSummaryInformationWriter summaryInformationWriter =
                    new DocumentSummaryInformationWriter();

            // Each directory entry is dispatched by the type of its content. The known marker
            // strings go to the workbook or summary writers, a List is written as a sub-storage
            // under that entry's directory index, and a short[] is written as a raw stream. A null
            // content writes nothing, and so does a string that matches no marker.
            for (int i = 0; i < storageEntries.size(); i++) {
                Object content = ((Object[]) storageEntries.
                        elementAt(i))[1];
                if (content instanceof String) {
                    if (content.equals("Workbook stream")) {
                        // The workbook stream is skipped in this pass only when a storage tree is
                        // present and the whole BIFF length is below the header's base offset. In
                        // every other case it is written here.
                        if (VB != null && bofOffset < baseOffset)
                            continue;

                        //write the workbook stream
                        wl.writeWorkbookStream(this, workbook, VB, cfw, sectorSize, baseOffset, xBatSize, bofOffset);

                    } else if (content.equals("SummaryInformation stream")) {
                        summaryInformationWriter.writeSummaryInformation(cfw, summaryInformation,
                                sectorSize, baseOffset);
                    } else if (content.
                            equals("DocumentSummaryInformation stream")) {
                        summaryInformationWriter.writeDocumentSummaryInformation(cfw,
                                documentSummaryInformation, sectorSize,
                                baseOffset);
                    }
                } else if (content instanceof List) {
                    reader.writeStorage(this, workbook, VB, cfw,
                            (List) content,
                            ((DirectoryEntry) ((Object[]) storageEntries.
                            elementAt(i))[0]).getIndex(), sectorSize, baseOffset, xBatSize, bofOffset, null, passwordVector);

                } else if (content != null) {
                    reader.writeStream(cfw, (short[]) content, sectorSize, baseOffset);
                }
            }

            errorLog += wl.getLog();
            this.outputLog += wl.getOutputLog();
            // The storage entry, content and header sections and the directory are written only
            // after every stream above has gone out. The writer is then flushed and closed.
            reader.writeStorageEntry(cfw, (StorageEntry) storagesInfo[3], sectorSize);
            reader.writeStorageContent(cfw, (StorageEntry) storagesInfo[2], sectorSize);
            reader.writeStorageHeader(cfw, (StorageEntry) storagesInfo[1],
                    sectorSize);
            reader.writeDirectory(cfw, storageEntries, sectorSize);
            errorLog += reader.getLog();
            cfw.flush();
            cfw.close();
            System.gc();

        } catch (Exception ex) {

            // Any failure during the export is logged rather than thrown, and the caller's stream
            // is closed here.
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";

            if (OutputStream != null) {
                OutputStream.close();
            }
        }
        restoreSheetDefaults();
    }

    /**
     * Write the ResultSet starting from cell A1 (upper left cell) into the sheet with sheetname sheetname
     * @param OutputStream The output stream for the resulted file
     * @param rs the ResultSet in the table
     * @throws IOException
     * @throws SQLException
     */
    public void easy_WriteXLSFile_FromResultSet(OutputStream OutputStream,
                                                ResultSet rs, ExcelAutoFormat formatter, String sheetName)
            throws IOException, SQLException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        // A sheetName already used by another sheet makes the write fail with only a logged error.
        // The added sheet is still removed afterwards.
        newS.easy_insertResultSet(rs, formatter, true);
        easy_WriteXLSFile(OutputStream);
        // The temporary sheet is removed by position, which assumes it is still the last sheet
        // after the write. If the insert throws, this line is never reached and the sheet stays in
        // the document.
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the ResultSet starting from the specified upper left cell (this cell is represented
     * using the columnSpec String) into the sheet with sheetname sheetname
     * @param OutputStream The output stream for the resulted file
     * @param rs the ResultSet in the table
     * @param columnSpec Column where the export starts, ex "A21"
     * @throws IOException
     * @throws SQLException
     */
    public void easy_WriteXLSFile_FromResultSet(OutputStream OutputStream,
                                                ResultSet rs, String columnSpec,
                                                ExcelAutoFormat formatter, String sheetName)
            throws IOException, SQLException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertResultSet(rs, columnSpec, formatter, true);
        easy_WriteXLSFile(OutputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the first maxRows*maxCols of the ResultSet starting from the specified upper left
     * cell (this cell is represented using the columnSpec String) into the sheet with sheetname
     * sheetname
     * @param OutputStream The output stream for the resulted file
     * @param rs the ResultSet in the table
     * @param formatter ExcelAutoFormat with the information for formatter the cells in the range
     * @param maxRows maximum number of rows to export, in case there are less rows in the table then the procedure is still valid
     * @param maxCols maximum number of columns to export, in case there are less columns in the table then the procedure is still valid
     * @throws IOException
     * @throws SQLException
     */
    public void easy_WriteXLSFile_FromResultSet(OutputStream OutputStream,
                                                ResultSet rs, int maxRows, int maxCols,
                                                ExcelAutoFormat formatter, String sheetName)
            throws IOException, SQLException {
        // The limits apply while the rows are inserted. easy_WriteXLSFile then resets them to
        // 65536 by 256, so they do not carry over to later calls.
        BufferLimits.setLimits(maxRows, maxCols);

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertResultSet(rs, maxRows, maxCols, formatter, true);
        easy_WriteXLSFile(OutputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the ResultSet starting from cell A1 (upper left cell) into the sheet with sheetname sheetname
     * @param filePath the name of the file where the data should be exported
     * @param rs the ResultSet in the table
     * @param formatter ExcelAutoFormat with the information for formatter the cells in the range
     * @throws IOException
     * @throws SQLException
     */
    public void easy_WriteXLSFile_FromResultSet(String filePath,
                                                ResultSet rs, ExcelAutoFormat formatter, String sheetName)
            throws IOException, SQLException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertResultSet(rs, formatter, true);
        easy_WriteXLSFile(filePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the ResultSet starting from the specified upper left cell (this cell is represented
     * using the columnSpec String) into the sheet with sheetname sheetname
     * @param filePath the name of the file where the data should be exported
     * @param rs the ResultSet in the table
     * @param columnSpec Column where the export starts, ex "A21"
     * @param formatter ExcelAutoFormat with the information for formatter the cells in the range
     * @throws IOException
     * @throws SQLException
     */
    public void easy_WriteXLSFile_FromResultSet(String filePath,
                                                ResultSet rs, String columnSpec,
                                                ExcelAutoFormat formatter, String sheetName)
            throws IOException, SQLException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertResultSet(rs, columnSpec, formatter, true);
        easy_WriteXLSFile(filePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the first maxRows*maxCols of the ResultSet starting from the specified upper left
     * cell (this cell is represented using the columnSpec String) into the sheet with sheetname
     * sheetname
     * @param filePath the name of the file where the data should be exported
     * @param rs the ResultSet in the table
     * @param formatter ExcelAutoFormat with the information for formatter the cells in the range
     * @param maxRows maximum number of rows to export, in case there are less rows in the table then the procedure is still valid
     * @param maxCols maximum number of columns to export, in case there are less columns in the table then the procedure is still valid
     * @throws IOException
     * @throws SQLException
     */
    public void easy_WriteXLSFile_FromResultSet(String filePath,
                                                ResultSet rs, int maxRows, int maxCols,
                                                ExcelAutoFormat formatter, String sheetName)
            throws IOException, SQLException {
        BufferLimits.setLimits(maxRows, maxCols);

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertResultSet(rs, maxRows, maxCols, formatter, true);
        easy_WriteXLSFile(filePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the list starting from cell A1 (upper left cell) into the sheet with sheetname sheetname
     * @param OutputStream The output stream for the resulted file
     * @param list the list with the objects
     * @throws IOException
     */
    public void easy_WriteXLSFile_FromList(OutputStream OutputStream, List list,
                                           ExcelAutoFormat format, String sheetName) throws IOException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertList(list, format);
        easy_WriteXLSFile(OutputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the list starting from the specified upper left cell (this cell is represented
     * using the columnSpec String) into the sheet with sheetname sheetname
     * @param OutputStream The output stream for the resulted file
     * @param list the list with the objects
     * @param columnSpec Column where the export starts, ex "A21"
     * @throws IOException
     */
    public void easy_WriteXLSFile_FromList(OutputStream OutputStream,
                                           List list,
                                           String columnSpec,
                                           ExcelAutoFormat format, String sheetName) throws IOException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertList(list, columnSpec, format);
        easy_WriteXLSFile(OutputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the first maxRows*maxCols (or less) objects starting from the specified upper left cell
     * (this cell is represented using the columnSpec String) into the sheet with sheetname sheetname
     * @param OutputStream The output stream for the resulted file
     * @param list the list with the objects
     * @param maxRows maximum number of rows
     * @param maxCols maximum number of cols starting at the column specified and writing at right
     * @throws IOException
     */
    public void easy_WriteXLSFile_FromList(OutputStream OutputStream, List list,
                                           int maxRows, int maxCols,
                                           ExcelAutoFormat format, String sheetName) throws IOException {
        BufferLimits.setLimits(maxRows, maxCols);

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertList(list, maxRows, maxCols, format);
        easy_WriteXLSFile(OutputStream);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the list starting from cell A1 (upper left cell) into the sheet with sheetname sheetname
     * @param filePath the name of the file where the data should be exported
     * @param list the list with the objects
     * @throws IOException
     */
    public void easy_WriteXLSFile_FromList(String filePath, List list,
                                           ExcelAutoFormat format, String sheetName)
            throws IOException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertList(list, format);
        easy_WriteXLSFile(filePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the list starting from the specified upper left cell (this cell is represented
     * using the columnSpec String) into the sheet with sheetname sheetname
     * @param filePath the name of the file where the data should be exported
     * @param list the list with the objects
     * @param columnSpec Column where the export starts, ex "A21"
     * @throws IOException
     */
    public void easy_WriteXLSFile_FromList(String filePath, List list,
                                           String columnSpec,
                                           ExcelAutoFormat format, String sheetName)
            throws IOException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertList(list, columnSpec, format);
        easy_WriteXLSFile(filePath);
        easy_removeSheet(SheetCount() - 1);
    }

    /**
     * Write the first maxRows*maxCols (or less) objects starting from the specified upper left cell
     * (this cell is represented using the columnSpec String) into the sheet with sheetname sheetname
     * @param filePath the name of the file where the data should be exported
     * @param list the list with the objects
     * @param maxRows maximum number of rows
     * @param maxCols maximum number of cols starting at the column specified and writing at right
     * @throws IOException
     */
    public void easy_WriteXLSFile_FromList(String filePath, List list,
                                           int maxRows, int maxCols,
                                           ExcelAutoFormat format, String sheetName) throws IOException {
        BufferLimits.setLimits(maxRows, maxCols);

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        newS.easy_insertList(list, maxRows, maxCols, format);
        easy_WriteXLSFile(filePath);
        easy_removeSheet(SheetCount() - 1);
    }


    /**
     * The tab count is set to the current number of sheets. Each sheet then gets one calc entry
     * and one BOUNDSHEET record, in sheet order. With three sheets, the count is 3 and three
     * records are appended.
     */
    private void restoreSheetDefaults() {
        workbook.RestoreDefaults();

        CalcModeRecord calc = (CalcModeRecord) workbook.biffList().
                getRecord(317);
        TabCountRecord tab = (TabCountRecord) workbook.biffList().getRecord(430);

        //compute tab count
        if (tab != null)
            tab.setCount(this.ExcelTabs.size());

        // add boundsheets to document
        for (int i = 0; i < this.ExcelTabs.size(); i++) {
            { //restore the sheet default value
                calc.addEntry();
                workbook.biffList().add(easy_getSheetAt(i).getBOUNDSHEET());

                easy_getSheetAt(i).RestoreDefaults();
            }
        }

    }

    /**
     * Write the ExcelDocument in xlsx format
     * @param filePath
     * @throws IOException
     */
    public void easy_WriteXLSXFile(String filePath)
            throws IOException {
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(filePath);

        } catch (Exception ex) {

            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";

            if (fo != null) {
                fo.close();
            }
            return;

        }
        // Only this path overload stores the target path in sDocumentFilePath before writing. The
        // XLS and XML path overloads leave it unchanged.
        sDocumentFilePath = filePath;
        easy_WriteXLSXFile(fo);
    }

}
