package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Util.List;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.Util.io.TempDirectoryDeleter;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.convert.ExtractedPackageLoader;
import ObnoTec.convert.ResultSetXmlWriter;
import ObnoTec.convert.packaging.ContainerFormatDetector;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.parsing.RangeParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * Reads Excel worksheets as lists or as XML.
 */
public class ExcelDocument {

    /**
     * The directory of the document being processed
     */
    protected String sDocumentFilePath = "";
    /**
     * The system file separator
     */
    protected String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * The error log
     */
    private String errorLog = "";
    /**
     * Appended with the loader's output text after each extraction-path write. Unlike errorLog,
     * writeXml does not clear it.
     */
    private String outputLog = "";
    /**
     * The DocumentSummaryInformation
     */
    private DocumentSummaryInformation documentSummaryInformation;
    private int currentSheet;
    /**
     * Random source for temporary directory names
     */
    private final static java.util.Random random = new java.util.Random();
    /**
     * Sheet Names
     */
    private String[] sheetNames = null;

    /**
     * @param excel   XLSX input file name
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @param range   XLS, XLSX and XLSM Range
     * @param header  true if the first row of the list is a header
     * @return list
     */
    public List easy_ReadXLSXSheet_AsList(String excel, String _sheet_, String range, boolean header) throws IOException, SQLException {
        List list = null;
        // RangeParser returns null for text that is not a cell, range or union of ranges. That
        // case is raised as a RuntimeException, not as IOException.
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            list = readRangesFromFile(excel, _sheet_, rangeList, false, header, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
        return list;
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @param _sheet_    from Sheet name or index  0,1, .. for tab worksheet
     * @param range      XLS, XLSX and XLSM Range
     * @param header     true if the first row of the list is a header
     * @return list
     */
    public List easy_ReadXLSXSheet_AsList(InputStream xlsxStream, String _sheet_, String range, boolean header) throws SQLException {
        List list = null;
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            list = readRangesFromStream(xlsxStream, _sheet_, rangeList, false, header, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
        return list;
    }

    /**
     * @param excel     XLSX input file name
     * @param _sheet_   from Sheet name or index  0,1, .. for tab worksheet
     * @param row_high  row position in the top of the range
     * @param col_left  column position in the left of the range
     * @param row_low   row position in the low of the range
     * @param col_right column position in the right of the range
     * @param header    true if the first row of the list is a header
     * @return list
     */
    public List easy_ReadXLSXSheet_AsList(String excel, String _sheet_, int row_high, int col_left, int row_low, int col_right, boolean header) throws IOException, SQLException {
        List list = new List();
        // A single range is stored as {row_high, col_left, row_low, col_right}. Downstream code
        // depends on this order.
        list.addElement(new int[]{row_high, col_left, row_low, col_right});
        return readRangesFromFile(excel, _sheet_, list, false, header, false);
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @param _sheet_    from Sheet name or index  0,1, .. for tab worksheet
     * @param row_high   row position in the top of the range
     * @param col_left   column position in the left of the range
     * @param row_low    row position in the low of the range
     * @param col_right  column position in the right of the range
     * @param header     true if the first row of the list is a header
     * @return list
     */
    public List easy_ReadXLSXSheet_AsList(InputStream xlsxStream, String _sheet_, int row_high, int col_left, int row_low, int col_right, boolean header) throws SQLException {
        List list = new List();
        list.addElement(new int[]{row_high, col_left, row_low, col_right});
        return readRangesFromStream(xlsxStream, _sheet_, list, false, header, false);
    }

    /**
     * @param excel  input file name
     * @param _sheet_   from Sheet name or index  0,1, .. for tab worksheet
     * @param pools     a List with ranges
     * @param useActive use active sheet
     * @param header    true if the first row of the list is a header
     * @param xls       true if the document is xlsb type, false if the document is xlsx type
     * @return
     */
    private List readRangesFromFile(String excel, String _sheet_, List pools, boolean useActive, boolean header, boolean xls) throws IOException, SQLException {
        List list = null;
        // The test is "> 0", so a separator at index 0 (for example "/book.xlsx") falls back to
        // user.dir. "/home/u/book.xlsx" keeps "/home/u/", including the trailing separator.
        if (excel.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = excel.substring(0, 0 + excel.lastIndexOf(FILE_SEPARATOR) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(excel);
        } catch (Exception e) {
            ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            if (stream != null) {
                stream.close();
            }
            return list;
        }
        // The temp base is the file name minus its extension, for example "/data/book.xlsx" gives
        // "/data/book". A name with no "." makes substring throw StringIndexOutOfBoundsException.
        list = readRangesFromStream(stream, _sheet_, pools, useActive, excel.substring(0, 0 + excel.lastIndexOf(".")), header, xls);
        return list;
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @param _sheet_       from Sheet name or index  0,1, .. for tab worksheet
     * @param pools     a List with ranges
     * @param useActive use active sheet
     * @param header    true if the first row of the list is a header
     * @param xls       true if the document is xlsb type, false if the document is xlsx type
     * @return
     */
    private List readRangesFromStream(InputStream xlsxStream, String _sheet_, List pools, boolean useActive, boolean header, boolean xls) throws SQLException {
        // An empty path means no file-based call has set it. Streams then use user.dir as the base
        // for the "ObnoTec" temp prefix.
        if (sDocumentFilePath.length() == 0) {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        // Stream input has no file name, so the temp base is the directory plus "ObnoTec". For
        // example, "/home/u/" gives "/home/u/ObnoTec".
        List list = readRows(xlsxStream, _sheet_, pools, useActive, sDocumentFilePath + "ObnoTec", header, xls);
        return list;
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @param _sheet_       from Sheet name or index  0,1, .. for tab worksheet
     * @param pools     a List with ranges
     * @param useActive use active sheet
     * @param tempPath  temporary file path
     * @param header    true if the first row of the list is a header
     * @param xls       true if the document is xlsb type, false if the document is xlsx type
     * @return
     */

    private List readRows(InputStream xlsxStream, String _sheet_, List pools, boolean useActive, String tempPath, boolean header, boolean xls) throws SQLException {
        List dataList = new List();

        ResultSet resultSet = readResultSetInTempDir(xlsxStream, _sheet_, pools, useActive, tempPath, header, xls);
        // JDBC columns are numbered from 1, hence i + 1 below. Each row becomes a List of column
        // strings, in column order.
        int col = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            List val = new List(col);
            for (int i = 0; i < col; i++) {
                val.addElement(resultSet.getString(i + 1));
            }
            dataList.addElement(val);
        }
        // The result set is closed only after every row has been copied into plain lists.
        resultSet.close();
        resultSet = null;
        return dataList;
    }

    /**
     * @param excel input file name
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(String excel) throws IOException, SQLException {
        List list = new List();
        // A four-zero placeholder range is passed together with useActive true and a null sheet.
        list.addElement(new int[4]);
        return readRangesFromFile(excel, null, list, true, false, false);
    }

    /**
     * @param excel     input file name
     * @param row_high  row position in the top of the range
     * @param col_left  column position in the left of the range
     * @param row_low   row position in the low of the range
     * @param col_right column position in the right of the range
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(String excel, int row_high, int col_left, int row_low, int col_right) throws IOException, SQLException {
        List list = new List();
        list.addElement(new int[]{row_high, col_left, row_low, col_right});
        return readRangesFromFile(excel, null, list, false, false, false);
    }

    /**
     * @param excel XLSX input file name
     * @param range XLS, XLSX and XLSM Range
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(String excel, String range) throws IOException, SQLException {
        List list = null;
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            list = readRangesFromFile(excel, null, rangeList, false, false, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
        return list;
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(InputStream xlsxStream) throws SQLException {
        List list = new List();
        list.addElement(new int[4]);
        return readRangesFromStream(xlsxStream, null, list, true, false, false);
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @param row_high   row position in the top of the range
     * @param col_left   column position in the left of the range
     * @param row_low    row position in the low of the range
     * @param col_right  column position in the right of the range
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(InputStream xlsxStream, int row_high, int col_left, int row_low, int col_right) throws SQLException {
        List list = new List();
        list.addElement(new int[]{row_high, col_left, row_low, col_right});
        return readRangesFromStream(xlsxStream, null, list, false, false, false);
    }

    /**
     * @param xlsxStream XLSX input stream
     * @param range      XLS, XLSX and XLSM Range
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(InputStream xlsxStream, String range) throws SQLException {
        List list = null;
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            list = readRangesFromStream(xlsxStream, null, rangeList, false, false, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
        return list;
    }

    /**
     * @param excel  input file name
     * @param header true if the first row of the list is a header
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(String excel, boolean header) throws IOException, SQLException {
        List list = new List();
        list.addElement(new int[4]);
        return readRangesFromFile(excel, null, list, true, header, false);
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @param header     true if the first row of the list is a header
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(InputStream xlsxStream, boolean header) throws SQLException {
        List list = new List();
        list.addElement(new int[4]);
        return readRangesFromStream(xlsxStream, null, list, true, header, false);
    }

    /**
     * @param excel  XLSX input file name
     * @param range  XLS, XLSX and XLSM Range
     * @param header true if the first row of the list is a header
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(String excel, String range, boolean header) throws IOException, SQLException {
        List list = null;
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            list = readRangesFromFile(excel, null, rangeList, false, header, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
        return list;
    }

    /**
     * @param xlsxStream XLSX input stream
     * @param range      XLS, XLSX and XLSM Range
     * @param header     true if the first row of the list is a header
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(InputStream xlsxStream, String range, boolean header) throws SQLException {
        List list = null;
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            list = readRangesFromStream(xlsxStream, null, rangeList, false, header, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
        return list;
    }

    /**
     * @param excel     input file name
     * @param row_high  row position in the top of the range
     * @param col_left  column position in the left of the range
     * @param row_low   row position in the low of the range
     * @param col_right column position in the right of the range
     * @param header    true if the first row of the list is a header
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(String excel, int row_high, int col_left, int row_low, int col_right, boolean header) throws IOException, SQLException {
        List list = new List();
        list.addElement(new int[]{row_high, col_left, row_low, col_right});
        return readRangesFromFile(excel, null, list, false, header, false);
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @param row_high   row position in the top of the range
     * @param col_left   column position in the left of the range
     * @param row_low    row position in the low of the range
     * @param col_right  column position in the right of the range
     * @param header     true if the first row of the list is a header
     * @return
     */
    public List easy_ReadXLSXActiveSheet_AsList(InputStream xlsxStream, int row_high, int col_left, int row_low, int col_right, boolean header) throws SQLException {
        List list = new List();
        list.addElement(new int[]{row_high, col_left, row_low, col_right});
        return readRangesFromStream(xlsxStream, null, list, false, header, false);
    }

    /**
     * @param outFile   XML output file name
     * @param inFile    XLSX input file name
     * @param _sheet_   from Sheet name or index  0,1, .. for tab worksheet
     * @param row_high  the upper row position in the range
     * @param col_left  the left column position in the range
     * @param row_low   the lower row position the range
     * @param col_right the right column position the range
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outFile, String inFile, String _sheet_, int row_high, int col_left, int row_low, int col_right) throws IOException {
        List pools = new List();
        pools.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlFromFile(outFile, inFile, _sheet_, pools, false, false, false);
    }

    /**
     * @param outFile XML output file name
     * @param inFile  input file name
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outFile, String inFile, String _sheet_) throws IOException {
        List pools = new List();
        pools.addElement(new int[4]);
        // With no range given, useActive is true. writeXml then takes the extraction path, which
        // ignores pools and writes the sheet selected by _sheet_.
        return writeXmlFromFile(outFile, inFile, _sheet_, pools, true, false, false);
    }

    /**
     * @param outFile XML output file name
     * @param inFile  XLSX input file name
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @param range   XLS, XLSX and XLSM Range: A1:D5
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outFile, String inFile, String _sheet_, String range) throws IOException {
        // An unparsable range throws RuntimeException before any file is opened, so the output
        // file is not created.
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            return writeXmlFromFile(outFile, inFile, _sheet_, rangeList, false, false, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * @param xmlOS    XML output stream
     * @param xlsxIS   XLSX input stream
     * @param _sheet_  from Sheet name or index 0,1, .. for tab worksheet
     * @param row_high the upper row position in the range
     * @param col_left the left column position in the range
     * @param row_low  the lower row position the range
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, int row_high, int col_left, int row_low, int col_right) {
        List pools = new List();
        pools.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlToStream(xmlOS, xlsxIS, _sheet_, pools, false, false, false);
    }

    /**
     * @param xmlOS   XML output stream
     * @param xlsxIS  XLSX input stream
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String _sheet_) {
        List pools = new List();
        pools.addElement(new int[4]);
        return writeXmlToStream(xmlOS, xlsxIS, _sheet_, pools, true, false, false);
    }

    /**
     * @param xmlOS   XML output stream
     * @param xlsxIS  XLSX input stream
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @param range   XLS, XLSX and XLSM Range
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, String range) {
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            return writeXmlToStream(xmlOS, xlsxIS, _sheet_, rangeList, false, false, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * @param outFile   XML output file name
     * @param inFile    XLSX input file name
     * @param _sheet_   from Sheet name or index  0,1, .. for tab worksheet
     * @param row_high  the upper row position in the range
     * @param col_left  the left column position in the range
     * @param row_low   the lower row position the range
     * @param col_right the right column position the range
     * @param header    true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outFile, String inFile, String _sheet_, int row_high, int col_left, int row_low, int col_right, boolean header) throws IOException {
        List pools = new List();
        pools.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlFromFile(outFile, inFile, _sheet_, pools, false, header, false);
    }

    /**
     * @param outFile XML output file name
     * @param inFile  XLSX input file name
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @param header  true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outFile, String inFile, String _sheet_, boolean header) throws IOException {
        List pools = new List();
        pools.addElement(new int[4]);
        return writeXmlFromFile(outFile, inFile, _sheet_, pools, true, header, false);
    }

    /**
     * @param outFile   XML output file name
     * @param inFile    XLSX input file name
     * @param _sheet_   from Sheet name or index  0,1, .. for tab worksheet
     * @param range     XLS, XLSX and XLSM Range
     * @param header    true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outFile, String inFile, String _sheet_, String range, boolean header) throws IOException {
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            return writeXmlFromFile(outFile, inFile, _sheet_, rangeList, false, header, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * @param xmlOS    XML output stream
     * @param xlsxIS   XLSX input stream
     * @param _sheet_  from Sheet name or index  0,1, .. for tab worksheet
     * @param row_high the upper row position in the range
     * @param col_left the left column position in the range
     * @param row_low  the lower row position the range
     * @param header   true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, int row_high, int col_left, int row_low, int col_right, boolean header) {
        List pools = new List();
        pools.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlToStream(xmlOS, xlsxIS, _sheet_, pools, false, header, false);
    }

    /**
     * @param xmlOS   XML output stream
     * @param xlsxIS  XLSX input stream
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @param header  true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, boolean header) {
        List pools = new List();
        pools.addElement(new int[4]);
        return writeXmlToStream(xmlOS, xlsxIS, _sheet_, pools, true, header, false);
    }

    /**
     * @param xmlOS    XML output stream
     * @param xlsxIS   XLSX input stream
     * @param _sheet_  from Sheet name or index  0,1, .. for tab worksheet
     * @param range    XLS, XLSX and XLSM Range
     * @param header   true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, String range, boolean header) {
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            return writeXmlToStream(xmlOS, xlsxIS, _sheet_, rangeList, false, header, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * @param outFile   XML output file name
     * @param inFile    XLSX input file name
     * @param row_high  the upper row position in the range
     * @param col_left  the left column position in the range
     * @param row_low   the lower row position the range
     * @param col_right the right column position the range
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(String outFile, String inFile, int row_high, int col_left, int row_low, int col_right) throws IOException {
        List pools = new List();
        pools.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlFromFile(outFile, inFile, null, pools, false, false, false);
    }

    /**
     * @param outFile XML output file name
     * @param inFile  input file name
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(String outFile, String inFile) throws IOException {
        List pools = new List();
        pools.addElement(new int[4]);
        return writeXmlFromFile(outFile, inFile, null, pools, true, false, false);
    }

    /**
     * @param outFile XML output file name
     * @param inFile  input file name
     * @param range   XLS, XLSX and XLSM Range
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(String outFile, String inFile, String range) throws IOException {
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            return writeXmlFromFile(outFile, inFile, null, rangeList, false, false, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * @param xmlOS    XML output stream
     * @param xlsxIS   XLSX input stream
     * @param row_high the upper row position in the range
     * @param col_left the left column position in the range
     * @param row_low  the lower row position the range
     * @param col_rigth the right column position the range
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, int row_high, int col_left, int row_low, int col_rigth) {
        List pools = new List();
        pools.addElement(new int[]{row_high, col_left, row_low, col_rigth});
        return writeXmlToStream(xmlOS, xlsxIS, null, pools, false, false, false);
    }

    /**
     * @param xmlOS  XML output stream
     * @param xlsxIS XLSX input stream
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS) {
        List pools = new List();
        pools.addElement(new int[4]);
        return writeXmlToStream(xmlOS, xlsxIS, null, pools, true, false, false);
    }

    /**
     * @param xmlOS  XML output stream
     * @param xlsxIS XLSX input stream
     * @param range  XLS, XLSX and XLSM Range
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String range) {
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            return writeXmlToStream(xmlOS, xlsxIS, null, rangeList, false, false, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * @param outFile XML output file name
     * @param inFile  input file name
     * @param header  true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(String outFile, String inFile, boolean header) throws IOException {
        List pools = new List();
        pools.addElement(new int[4]);
        return writeXmlFromFile(outFile, inFile, null, pools, true, header, false);
    }

    /**
     * @param xmlOS  XML output stream
     * @param xlsxIS XLSX input stream
     * @param header true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, boolean header) {
        List pools = new List();
        pools.addElement(new int[4]);
        return writeXmlToStream(xmlOS, xlsxIS, null, pools, true, header, false);
    }

    /**
     * @param outFile XML output file name
     * @param inFile  XLSX input file name
     * @param range   XLS, XLSX and XLSM Range
     * @param header  true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(String outFile, String inFile, String range, boolean header) throws IOException {
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            return writeXmlFromFile(outFile, inFile, null, rangeList, false, header, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * @param xmlOS  XML output stream
     * @param xlsxIS XLSX input stream
     * @param range  XLS, XLSX and XLSM Range
     * @param header true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String range, boolean header) {
        List rangeList = RangeParser.parse(range);
        if (rangeList != null) {
            return writeXmlToStream(xmlOS, xlsxIS, null, rangeList, false, header, false);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * @param outFile   XML output file name
     * @param inFile    input file name
     * @param row_high  the upper row position in the range
     * @param col_left  the left column position in the range
     * @param row_low   the lower row position the range
     * @param col_right the right column position the range
     * @param header    true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(String outFile, String inFile, int row_high, int col_left, int row_low, int col_right, boolean header) throws IOException {
        List pools = new List();
        pools.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlFromFile(outFile, inFile, null, pools, false, header, false);
    }

    /**
     * @param xmlOS     XML output stream
     * @param xlsxIS    XLSX input stream
     * @param row_high  the upper row position in the range
     * @param col_left  the left column position in the range
     * @param row_low   the lower row position the range
     * @param col_right the right column position the range
     * @param header    true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, int row_high, int col_left, int row_low, int col_right, boolean header) {
        List pools = new List();
        pools.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlToStream(xmlOS, xlsxIS, null, pools, false, header, false);
    }

    /**
     * @param outFile   XML output file name
     * @param inFile    XLSX input file name
     * @param _sheet_    from Sheet name or index  0,1, .. for tab worksheet
     * @param pools     a List with ranges
     * @param useActive use active sheet
     * @param header    true if the first row of the list is a header
     * @param xls       true if the document is xlsb, false if the document is xlsx
     * @return
     */
    private boolean writeXmlFromFile(String outFile, String inFile, String _sheet_, List pools, boolean useActive, boolean header, boolean xls) throws IOException {
        // The document directory is kept with its trailing separator. A separator only at index 0
        // falls back to user.dir.
        if (inFile.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = inFile.substring(0, 0 + inFile.lastIndexOf(FILE_SEPARATOR) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        FileOutputStream xmlOS = null;
        FileInputStream xlsxIS = null;
        try {
            // The output file is opened before the input. If inFile cannot be opened, outFile has
            // already been created or truncated. It is then closed and false is returned.
            xmlOS = new FileOutputStream(outFile);
            xlsxIS = new FileInputStream(inFile);
        } catch (Exception e) {
            ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            if (xmlOS != null) {
                xmlOS.close();
            }
            return false;
        }
        // The temp base is the input name without its extension. For example, "/data/book.xlsx"
        // gives "/data/book". A name with no "." makes lastIndexOf return -1, and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        return writeXml(xmlOS, xlsxIS, _sheet_, pools, useActive, inFile.substring(0, 0 + inFile.lastIndexOf(".")), header, xls);
    }

    /**
     * @param xmlOS     XML output stream
     * @param xlsxIS    XLSX input stream
     * @param _sheet_    from Sheet name or index  0,1, .. for tab worksheet
     * @param pools     a List with ranges
     * @param useActive use active sheet
     * @param header    true if the first row of the list is a header
     * @param xls       true if the document is xlsb, false if the document is xlsx
     * @return
     */
    private boolean writeXmlToStream(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, List pools, boolean useActive, boolean header, boolean xls) {
        // A non-empty sDocumentFilePath left by an earlier file call is used as the temp base
        // directory instead of user.dir.
        if (sDocumentFilePath.length() == 0) {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        return writeXml(xmlOS, xlsxIS, _sheet_, pools, useActive, sDocumentFilePath + "ObnoTec", header, xls);
    }

    /**
     * @param xmlOS     XML output stream
     * @param xlsxIS    XLSX input stream
     * @param _sheet_    from Sheet name or index  0,1, .. for tab worksheet
     * @param pools     a List with ranges
     * @param useActive use active sheet
     * @param tempPath  temporary file path
     * @param header    true if the first row of the list is a header
     * @param xls       true if the document is xlsb, false if the document is xlsx
     * @return
     */
    private boolean writeXml(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, List pools, boolean useActive, String tempPath, boolean header, boolean xls) {
        // errorLog is cleared at the start of each XML write, so it holds only this call's
        // messages. The list-reading methods do not clear it.
        errorLog = "";
        // With a range (useActive false), rows come from readResultSetInTempDir and
        // ResultSetXmlWriter writes them. With useActive true, the package is extracted to a temp
        // directory, and pools is not passed to the loader.
        if (!useActive) {

            ResultSet resultSet = readResultSetInTempDir(xlsxIS, _sheet_, pools, useActive, tempPath, header, xls);
            // A null result set is turned into a false return instead of being handed to the
            // writer.
            if (resultSet == null) {
                return false;
            }
            ResultSetXmlWriter writer = new ResultSetXmlWriter(null);
            boolean returnValue = writer.write(xmlOS, resultSet);
            return returnValue;
        }
        // These are static fields, so setting them here changes them for every user of
        // BufferLimits, not just this document. They are set only on the extraction path
        // (useActive true).
        BufferLimits.totalSize = 1024 * 1024; // 1 MB
        BufferLimits.threshold = 16 * 1024; // 16 KB
        attachStreams(xlsxIS, xmlOS);
        try {
            try {
                String workDir;
                // The temporary directory name is the base path, an underscore and a random int.
                // For example, "/data/book" becomes "/data/book_-1523". The static Random is
                // shared by all instances, and name generation is serialized on it.
                synchronized (random) {
                    workDir = tempPath + "_" + random.nextInt();
                }
                final File tempDir;
                // An existing directory is never reused. The call fails and returns false, and no
                // message is added to errorLog.
                if ((tempDir = new File(workDir)).exists()) {
                    if (ExcelOptions.DisplayErrors())
                        System.out.println("The temporary directory already exists.");
                    return false;
                } else {
                    tempDir.mkdir();
                    final ContainerFormatDetector opc = new ContainerFormatDetector();
                    // Wrapping in a BufferedInputStream and marking lets the stream be rewound
                    // after detect has read from it. If detect reads more than the 2048-byte mark
                    // limit, the mark may be invalidated and the reset below fails, which is
                    // reported as an invalid file format.
                    InputStream bAudi4 = new BufferedInputStream(xlsxIS);
                    bAudi4.mark(2048);
                    // A false result means the input did not open as a plain package. The code
                    // then tries to read it as an OLE container holding an encrypted package,
                    // using the password from the options.
                    if (!(opc.detect(workDir, bAudi4))) {
                        // Not a plain package: try to decrypt it as an encrypted document
                        Object[] post1 = new Object[5];

                        {
                            List to = new List();
                            final BiffRecordReader subPlan = new BiffRecordReader();
                            try {
                                // Rewinds to the mark so the OLE reader starts from the first
                                // byte. Without this, the record reader would begin wherever
                                // detect stopped.
                                bAudi4.reset();
                            } catch (Exception exc) {
                                xlsxIS.close();
                                errorLog += "Invalid file format!\n\r";
                                if (ExcelOptions.DisplayErrors()) System.out.println(errorLog);
                                // Every failure branch in the decrypt path follows the same order:
                                // close the input, record the error, delete the temp directory,
                                // then return false.
                                new TempDirectoryDeleter().delete(tempDir);
                                return false;
                            }
                            OleStreamReader sReader = new OleStreamReader(bAudi4);
                            int[] infos = new int[2];
                            // readRecords fills infos with two values, which are passed unchanged
                            // to decryptPackage.
                            if (!subPlan.readRecords(sReader, to, infos)) {
                                xlsxIS.close();
                                errorLog += "Invalid file format!\n\r";
                                if (ExcelOptions.DisplayErrors()) System.out.println(errorLog);
                                new TempDirectoryDeleter().delete(tempDir);
                                return false;
                            }
                            if (!subPlan.decryptPackage(easy_getOptions().getPasswordToOpen(), sReader, to, infos[0], infos[1], workDir, FILE_SEPARATOR)) {
                                xlsxIS.close();
                                errorLog += subPlan.getErrorMessage();
                                if (ExcelOptions.DisplayErrors()) System.out.println(subPlan.getErrorMessage());
                                new TempDirectoryDeleter().delete(tempDir);
                                return false;
                            }
                        }
                        // The original input is closed before xlsxIS is reassigned. From here on,
                        // xlsxIS refers to the decrypted zip, and that is the stream the close at
                        // 854 releases.
                        xlsxIS.close();
                        // The decrypted package is read back from this fixed file name inside
                        // workDir. If the file is absent, FileInputStream throws and the inner
                        // catch returns false.
                        String zipFile = workDir + FILE_SEPARATOR + "EncryptedPackage.zip";
                        // Reassigning the parameter means the close at 854 and the catch at 867
                        // act on the decrypted zip stream.
                        xlsxIS = new FileInputStream(zipFile);
                        if (!(opc.detect(workDir, xlsxIS))) {
                            xlsxIS.close();
                            errorLog += "Invalid file format!\n\r";
                            if (ExcelOptions.DisplayErrors()) System.out.println(errorLog);
                            new TempDirectoryDeleter().delete(tempDir);
                            return false;
                        }
                    }
                    // The loader works from the extracted files in workDir, so the input stream is
                    // no longer needed.
                    xlsxIS.close();
                    ExtractedPackageLoader loader = new ExtractedPackageLoader(sDocumentFilePath);
                    loader.load(workDir, FILE_SEPARATOR, xmlOS, _sheet_, header, xls, sheetNames);
                    errorLog += loader.getErrorText();
                    outputLog += loader.getOutputText();
                    // The temp directory is deleted only after the loader has finished reading
                    // from it and its error and output text has been collected.
                    new TempDirectoryDeleter().delete(tempDir);
                    // The path is reset so a later stream-based call falls back to user.dir.
                    // Otherwise it would reuse the directory of the last file read.
                    sDocumentFilePath = "";
                    System.gc();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                errorLog += e.getMessage() + "\n\r";
                // The path is reset on failure as well, so the next stream call does not inherit
                // this file's directory.
                sDocumentFilePath = "";
                if (xlsxIS != null) {
                    xlsxIS.close();
                }
                return false;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            if (ExcelOptions.DisplayErrors()) System.out.println("End writing with ERROR.");
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * @param excel input file name
     * @return
     */
    public String[] easy_ReadXLSBFile_SheetNames(String excel) throws IOException {
        // The true flag marks the input as xlsb when reading sheet names.
        return readSheetNamesFromFile(excel, true);
    }

    /**
     * @param xlsbStream input stream for xlsb document
     * @return
     */
    public String[] easy_ReadXLSBFile_SheetNames(InputStream xlsbStream) {
        return readSheetNames(xlsbStream, true);
    }

    /**
     * @param excel input file name
     * @param xls   true if file is xlsb document
     * @return
     */
    private String[] readSheetNamesFromFile(String excel, boolean xls) throws IOException {
        String[] sheetNames = null;
        if (excel.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = excel.substring(0, 0 + excel.lastIndexOf(FILE_SEPARATOR) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(excel);
        } catch (Exception e) {
            ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            if (stream != null) {
                stream.close();
            }
            return sheetNames;
        }
        // The temp base is derived the same way as for reads: the file name without its extension.
        // A name without a "." makes substring throw.
        sheetNames = readSheetNamesInTempDir(stream, excel.substring(0, 0 + excel.lastIndexOf(".")), xls);
        return sheetNames;
    }

    /**
     * @param xlsxStream input stream for the document
     * @param xlsx       true if file is xlsb document
     * @return
     */
    private String[] readSheetNames(InputStream xlsxStream, boolean xlsx) {
        // Any directory left in sDocumentFilePath by an earlier call becomes the base for the
        // "ObnoTec" temp prefix.
        if (sDocumentFilePath.length() == 0) {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        // The xlsx argument is passed straight through as the xls flag of readSheetNamesInTempDir.
        return readSheetNamesInTempDir(xlsxStream, sDocumentFilePath + "ObnoTec", xlsx);
    }

}
