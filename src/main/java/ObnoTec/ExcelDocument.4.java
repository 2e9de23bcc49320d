package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.security.DomParser;
import ObnoTec.Util.stream.OleStreamReader;
import ObnoTec.io.biff.NumberFormulaResult;
import ObnoTec.io.biff.StringFormulaResult;
import ObnoTec.io.biff.FormulaResult;
import ObnoTec.io.biff.DateParser;
import ObnoTec.io.biff.ErrorFormulaResult;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.StorageEntry;
import ObnoTec.reader.RangeParser;
import ObnoTec.reader.WorkbookLoader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.Random;

/**
 * Class provided user-friendly methods to work with Excel documents.
 */
public class ExcelDocument {
    
    /** the error log */
    private String errorLog = "";
    /** the output log */
    private String outputLog = "";
    
    /*******************************************************************************
     * INTERNAL USE ONLY
     *******************************************************************************/
    /** Class member for Summary Information Properties of document. */
    private SummaryInformation summaryInformation;

    /** Class member for Summary Document Information Properties of document. */
    private DocumentSummaryInformation documentSummaryInformation;

    private DomParser domParser = new DomParser();
    
    
    /********************************************************************************
     * Data reader functions
     ********************************************************************************/
    /**
     * Reads the entire data inside a Worksheet and returns the result inside a list of lists.
     * 
     * @param worksheet the Worksheet from which to read the values.
     * @return List containing as element List objects that in their turn contain the columns' values.
     * @throws Exception the exception
     */
    public List easy_ReadExcelWorksheet_AsList(ExcelWorksheet worksheet) throws Exception {
        List ranges = new List();
        // Whole-sheet bounds are rows 0 to RowCount()-1 and columns 0 to getLastColumnIndex. An
        // empty table gives end row -1, so no rows are read.
        ranges.addElement(new int[]{0, 0, worksheet.easy_getExcelTable().RowCount() - 1, getLastColumnIndex(worksheet)});
        return readWorksheetRows(worksheet, ranges);
    }

    public List easy_ReadExcelWorksheet_AsList(ExcelWorksheet worksheet, String range) throws Exception {
        List ranges = RangeParser.parse(range);
        if (ranges != null) {
            return readWorksheetRows(worksheet, ranges);
        }
        // An unparseable range is thrown as a RuntimeException, unlike a missing sheet, which
        // returns null.
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * Reads the data inside the specified range and returns the result inside a list of lists.
     * 
     * @param sheetName the sheet name form which to read the values.
     * @param startRow row index to start reading.
     * @param startCol column index to start reading.
     * @param endRow row index to stop reading.
     * @param endCol column index to finish reading.
     * 
     * @return List containing as element List objects that in their turn contain the columns' values.
     * @throws Exception the exception
     */
    public List easy_ReadExcelWorksheet_AsList(String sheetName, int startRow, int startCol, int endRow, int endCol) throws Exception {
        ExcelWorksheet worksheet = null;
        try {
            int sheetPosition = easy_getSheetPosition(sheetName);
            if (sheetPosition >= 0) {
                ExcelSheet excelSheet = easy_getSheetAt(sheetPosition);
                if (excelSheet instanceof ExcelWorksheet) {
                    worksheet = (ExcelWorksheet) excelSheet;
                } else {
                    errorLog += "Sheet not found!\n\r";
                    throw new Exception("Sheet not found!");
                }
            } else {
                errorLog += "Sheet not found!\n\r";
                throw new Exception("Sheet not found!");
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";
            // A missing sheet, or a sheet that is not a worksheet, yields null with the reason in
            // errorLog instead of an exception.
            return null;
        }
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startCol, endRow, endCol});
        return readWorksheetRows(worksheet, ranges);
    }

    public List easy_ReadExcelWorksheet_AsList(String sheetName) throws Exception {
        ExcelWorksheet worksheet = null;
        try {
            int sheetPosition = easy_getSheetPosition(sheetName);
            if (sheetPosition >= 0) {
                ExcelSheet excelSheet = easy_getSheetAt(sheetPosition);
                if (excelSheet instanceof ExcelWorksheet) {
                    worksheet = (ExcelWorksheet) excelSheet;
                } else {
                    errorLog += "Sheet not found!\n\r";
                    throw new Exception("Sheet not found!");
                }
            } else {
                errorLog += "Sheet not found!\n\r";
                throw new Exception("Sheet not found!");
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";
            return null;
        }
        List ranges = new List();
        ranges.addElement(new int[]{0, 0, worksheet.easy_getExcelTable().RowCount() - 1, getLastColumnIndex(worksheet)});
        return readWorksheetRows(worksheet, ranges);
    }

    public List easy_ReadExcelWorksheet_AsList(String sheetName, String range) throws Exception {
        ExcelWorksheet worksheet = null;
        try {
            int sheetPosition = easy_getSheetPosition(sheetName);
            if (sheetPosition >= 0) {
                ExcelSheet excelSheet = easy_getSheetAt(sheetPosition);
                if (excelSheet instanceof ExcelWorksheet) {
                    worksheet = (ExcelWorksheet) excelSheet;
                } else {
                    errorLog += "Sheet not found!\n\r";
                    throw new Exception("Sheet not found!");
                }
            } else {
                errorLog += "Sheet not found!\n\r";
                throw new Exception("Sheet not found!");
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";
            return null;
        }

        // The range is parsed only after the sheet is found. With an unknown sheet, an invalid
        // range therefore returns null instead of throwing.
        List ranges = RangeParser
            .parse(range);
        if (ranges != null) {
            return readWorksheetRows(worksheet, ranges);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * Reads Excel Worksheet Rows.
     * 
     * @param worksheet the worksheet
     * @param ranges the ranges to read
     * @return the list of lists
     * @throws Exception the exception
     */
    private List readWorksheetRows(ExcelWorksheet worksheet, List ranges) throws Exception {
        // Each read starts with a fresh errorLog, so the log holds only this call's problems.
        errorLog = "";

        ResultSet rs = buildWorksheetResultSet(worksheet, ranges);
        if (rs == null) {
            return null;
        }

        ResultSetMetaData metaData = rs.getMetaData();
        // Every row list gets exactly as many entries as the result set has columns, so all rows
        // share one width even when the ranges differ.
        int columns = metaData.getColumnCount();

        List rowList = new List();
        while (rs.next()) {
            List row = new List(columns);
            for (int i = 0; i < columns; i++) {
                row.addElement(rs.getString(i + 1));
            }
            rowList.addElement(row);
        }

        rs.close();

        return rowList;
    }

    /**
     * Builds the result set from the cells already held by the worksheet and writes every value as
     * a string. The result set is returned positioned before its first row.
     */
    private ResultSet buildWorksheetResultSet(ExcelWorksheet worksheet, List ranges) throws Exception {
        errorLog = "";
        validateRanges(ranges, false);

        try {
            // Formulas are computed before any cell is read, so the formula results read below
            // reflect this computation. Errors from it are added to errorLog but do not stop the
            // read.
            String errorCompute = worksheet.easy_computeFormulas(this, false);
            if (errorCompute.length() != 0) {
                errorLog += errorCompute + "\n\r";
            }

            ExcelTable table = worksheet.easy_getExcelTable();
            ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();


            int columns = 0;

            int start_r, end_r, start_c, end_c;
            // compute columns count
            for (int z = 0; z < ranges.size(); z++) {
                int[] aux = (int[]) ranges.elementAt(z);
                start_r = aux[0];
                start_c = aux[1];
                end_r = aux[2];
                end_c = aux[3];
                // The result set is as wide as the widest range, counted as end column minus start
                // column, and the loop below adds one more because both ends are inclusive. For
                // ranges over columns 1..3 and 0..0 the widths are 2 and 0, so 3 columns are
                // created. Since the count starts at 0, at least one column always exists, even
                // when every range ends before it starts.
                columns = Math.max(end_c - start_c, columns);
            }
            for (int i = 0; i <= columns; i++) {
                rs.insertColumn();
            }
            // fill rows
            for (int z = 0; z < ranges.size(); z++) {
                int[] aux = (int[]) ranges.elementAt(z);
                start_r = aux[0];
                start_c = aux[1];
                end_r = aux[2];
                end_c = aux[3];

                for (int i = start_r; i <= end_r; i++) {

                    // Any row index outside the table ends the current range, and the next range
                    // is still read. A row is appended only for an index inside the table, so a
                    // range running past the last row adds no empty rows.
                    if (i < 0 || i >= table.RowCount()) {
                        break;
                    }
                    ExcelRow row = table.easy_getRowAt(i);
                    // add new row
                    rs.insertRow();

                    for (int j = start_c; j <= end_c; j++) {
                        // A column outside the table ends the current row, and the remaining
                        // result columns of that row stay unset.
                        if (j < 0 || j >= table.ColumnCount()) {
                            break;
                        }

                        // A missing cell leaves its result column unset rather than writing an
                        // empty string.
                        ExcelCell cell = row.easy_getCellAt(j);
                        if (cell == null) {
                            continue;
                        }

                        String value = cell.getValue();
                        String type;
                        String format = cell.getFormat();
                        // An empty value only sets the type. The write below is skipped, so an
                        // empty cell reads the same as a missing one.
                        if (value.equals("")) {
                            type = "string";
                        } else {
                            // A formula cell is read from its stored formula result, not from the
                            // formula text. The result's type replaces the cell's own data type.
                            if (cell.containsFormula()) {
                                FormulaResult fr = cell.getFormulaResult();
                                type = fr.getType();

                                if (fr instanceof StringFormulaResult) {
                                    value = fr.toString();
                                } else {
                                    if (fr instanceof NumberFormulaResult) {
                                        double val = fr.getNumber();
                                        // Numeric results are formatted as text here because every
                                        // value goes into the result set through updateString.
                                        value = ObnoTec.Util.Conversion.NumberConverter.format(val);
                                    } else {
                                        if (fr instanceof DateParser) {
                                            value = fr.toString();
                                        } else {
                                            if (fr instanceof ErrorFormulaResult) {
                                                value = fr.toString();
                                            }
                                        }
                                    }
                                }
                            } else {
                                type = cell.getDataType();
                                // A cell with no data type, or with "automatic" in any letter
                                // case, takes the type of its column. The column type may itself
                                // be "automatic". The check below matches only the lowercase
                                // spelling.
                                if (type == null || type.toLowerCase().equals("automatic")) {
                                    type = table.easy_getColumnAt(j).getDataType();
                                }
                            }

                            if (!value.equals("")) {
                                // A value typed as a date is parsed and rewritten in the form
                                // DateConverter produces.
                                if (type.equals("date")) {
                                    Date date = DateParser.parse(value);

                                    value = ObnoTec.Util.Conversion.DateConverter.format(date);
                                } else {
                                    // An "automatic" value becomes a date only when the cell's
                                    // format is a date format. Otherwise the text is kept as it
                                    // is.
                                    if (type.equals("automatic")) {
                                        if (ObnoTec.Util.Conversion.DateConverter.isDateFormat(format)) {
                                            Date date = DateParser.parse(value);
                                            value = ObnoTec.Util.Conversion.DateConverter.format(date);
                                        }
                                    }
                                }

                                // Result columns are 1-based and relative to the start column of
                                // the current range, so every range is left-aligned in the result.
                                // A cell in column 4 of a range starting at column 2 goes to
                                // result column 3. A range narrower than the widest one leaves its
                                // rightmost result columns unset.
                                rs.updateString(j - start_c + 1, value);
                            }
                        }
                    }
                }
            }

            // Rewind so that the caller's first next() lands on the first row.
            rs.beforeFirst();
            return rs;

        } catch (Exception ex) {
            // Any failure while building is reported only through errorLog and a null result, so
            // callers must check for null.
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";

            if (ExcelOptions.DisplayErrors()) {
                System.out.println("End writing with ERROR.");
            }
            return null;
        }
    }

    /**
     * Reads the entire data of the specified sheet and returns the result inside 
     * a list of lists.
     * 
     * @param filePath the Excel file path to read the values from.
     * @param sheetName the name of the sheet to read.
     * 
     * @return List containing as element List objects that in their turn contain the columns' values.
     * 
     * @throws Exception the exception
     */
    public List easy_ReadXLSSheet_AsList(String filePath, String sheetName) throws Exception {
        List ranges = new List();
        // The whole sheet is requested through the true allSheet flag, and the single 0,0,0,0
        // range travels along with it.
        ranges.addElement(new int[]{0, 0, 0, 0});
        return readXlsRows(filePath, sheetName, ranges, true);
    }
    
    /**
     * Reads the entire data of the specified sheet and returns the result inside 
     * a list of lists.
     * 
     * @param stream the Excel file stream to read the values from.
     * @param sheetName the name of the sheet to read.
     * 
     * @return List containing as element List objects that in their turn contain the columns' values.
     * 
     * @throws Exception the exception
     */
    public List easy_ReadXLSSheet_AsList(InputStream stream, String sheetName) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{0, 0, 0, 0});
        return readXlsStreamRows(stream, sheetName, ranges, true);
    }

    /**
     * Reads the data from a specified range inside an Excel file.
     * Note that the cell references are 0-based.
     * When reading from active worksheet try method that does not contain the sheet name as argument.
     * 
     * @param filePath the Excel file path to read the values from.
     * @param sheetName the name of the sheet to read.
     * @param startRow row index to start reading.
     * @param startCol column index to start reading.
     * @param endRow row index to stop reading.
     * @param endCol column index to finish reading.
     * @return List containing as element List objects that in their turn contain the columns' values.
     * @throws Exception the exception
     */
    public List easy_ReadXLSSheet_AsList(String filePath, String sheetName, int startRow, int startCol, int endRow, int endCol) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startCol, endRow, endCol});
        return readXlsRows(filePath, sheetName, ranges, false);
    }
    
    /**
     * Reads the data from a specified range inside an Excel file.
     * Note that the cell references are 0-based.
     * When reading from active worksheet try method that does not contain the sheet name as argument.
     * 
     * @param stream the Excel file stream to read the values from.
     * @param sheetName the name of the sheet to read.
     * @param startRow row index to start reading.
     * @param startCol column index to start reading.
     * @param endRow row index to stop reading.
     * @param endCol column index to finish reading.
     * @return List containing as element List objects that in their turn contain the columns' values.
     * @throws Exception the exception
     */
    public List easy_ReadXLSSheet_AsList(InputStream stream, String sheetName, int startRow, int startCol, int endRow, int endCol) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startCol, endRow, endCol});
        return readXlsStreamRows(stream, sheetName, ranges, false);
    }
    
    /**
     * Reads the data from a specified range inside an Excel file.
     * Note that the cell references are 0-based.
     * When reading from active worksheet try method that does not contain the sheet name as argument.
     * 
     * @param filePath the Excel file path to read the values from.
     * @param sheetName the name of the sheet to read.
     * @param range string representing a range or a cells union
     * @return List containing as element List objects that in their turn contain the columns' values.
     * @throws Exception the exception
     */
    public List easy_ReadXLSSheet_AsList(String filePath, String sheetName, String range) throws Exception {
        List ranges = RangeParser.parse(range);
        if (ranges != null) {
            return readXlsRows(filePath, sheetName, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }
    
    /**
     * Reads the data from a specified range inside an Excel file.
     * Note that the cell references are 0-based.
     * When reading from active worksheet try method that does not contain the sheet name as argument.
     * 
     * @param stream the Excel file stream to read the values from.
     * @param sheetName the name of the sheet to read.
     * @param range string representing a range or a cells union
     * @return List containing as element List objects that in their turn contain the columns' values.
     * @throws Exception the exception
     */
    public List easy_ReadXLSSheet_AsList(InputStream stream, String sheetName, String range) throws Exception {
        List ranges = RangeParser.parse(range);
        if (ranges != null) {
            return readXlsStreamRows(stream, sheetName, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * Reads Excel File (XLS) Rows.
     * 
     * @param filePath the file path
     * @param sheetName the name of the sheet to read
     * @param ranges the ranges to read
     * @param allSheet whether the whole sheet is read
     * @return the list of lists
     * @throws Exception the exception
     */
    private List readXlsRows(String filePath, String sheetName, List ranges, boolean allSheet) throws Exception {
        // A file that cannot be opened yields null with the message in errorLog. errorLog is reset
        // only later in readXlsStreamRows, so this message is appended to whatever an earlier call
        // left. On success the open stream is handed on and is not closed in this method.
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";
            if (inputStream != null) {
                inputStream.close();
            }
            return null;
        }

        return readXlsStreamRows(inputStream, sheetName, ranges, allSheet);
    }
    
    private List readXlsStreamRows(InputStream inputStream, String sheetName, List ranges, boolean allSheet) throws Exception {
        errorLog = "";

        ResultSet rs = queryXlsStream(inputStream, sheetName, ranges, allSheet);
        if (rs == null) {
            return null;
        }

        ResultSetMetaData metaData = rs.getMetaData();
        // Every row list gets exactly as many entries as the result set has columns, so all rows
        // share one width. The result set is closed once all rows are copied.
        int columns = metaData.getColumnCount();

        List rowList = new List();
        while (rs.next()) {
            List row = new List(columns);
            for (int i = 0; i < columns; i++) {
                row.addElement(rs.getString(i + 1));
            }
            rowList.addElement(row);
        }

        rs.close();
        rs = null;

        return rowList;
    }

    /**
     * Gets an Excel File Data Reader.
     * Note that the cell references are 0-based.
     * When reading from active worksheet try method that does not contain the sheet name as argument.
     * 
     * @param filePath the file path
     * @param sheetName the name of the sheet to read.
     * @param startRow row index to start reading.
     * @param startCol column index to start reading.
     * @param endRow row index to stop reading.
     * @param endCol column index to finish reading.
     * @return the data reader
     * @throws Exception the exception
     */
    public ResultSet easy_ReadXLSSheet_AsResultSet(String filePath, String sheetName, int startRow, int startCol, int endRow, int endCol) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startCol, endRow, endCol});
        return queryXlsSheet(filePath, sheetName, ranges, false);
    }
    
    /**
     * Gets an Excel File Data Reader.
     * Note that the cell references are 0-based.
     * When reading from active worksheet try method that does not contain the sheet name as argument.
     * 
     * @param stream the Excel file stream
     * @param sheetName the name of the sheet to read.
     * @param startRow row index to start reading.
     * @param startCol column index to start reading.
     * @param endRow row index to stop reading.
     * @param endCol column index to finish reading.
     * @return the data reader
     * @throws Exception the exception
     */
    public ResultSet easy_ReadXLSSheet_AsResultSet(InputStream stream, String sheetName, int startRow, int startCol, int endRow, int endCol) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startCol, endRow, endCol});
        return queryXlsStream(stream, sheetName, ranges, false);
    }

    public ResultSet easy_ReadXLSSheet_AsResultSet(String filePath, String sheetName, String range) throws Exception {
        List ranges = RangeParser.parse(range);
        if (ranges != null) {
            return queryXlsSheet(filePath, sheetName, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }
    
    public ResultSet easy_ReadXLSSheet_AsResultSet(InputStream stream, String sheetName, String range) throws Exception {
        List ranges = RangeParser.parse(range);
        if (ranges != null) {
            return queryXlsStream(stream, sheetName, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * Gets an Excel File Data Reader for the specified sheet.
     * 
     * @param filePath the file path
     * @param sheetName the name of the sheet to read.
     * @return the data reader
     * @throws Exception the exception
     */
    public ResultSet easy_ReadXLSSheet_AsResultSet(String filePath, String sheetName) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{0, 0, 0, 0});
        return queryXlsSheet(filePath, sheetName, ranges, true);
    }
    
    /**
     * Gets an Excel File Data Reader for the specified sheet.
     * 
     * @param stream the Excel stream
     * @param sheetName the name of the sheet to read.
     * @return the data reader
     * @throws Exception the exception
     */
    public ResultSet easy_ReadXLSSheet_AsResultSet(InputStream stream, String sheetName) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{0, 0, 0, 0});
        return queryXlsStream(stream, sheetName, ranges, true);
    }

    /**
     * Query xls.
     * 
     * @param xlsFilePath the xls file path
     * @param sheetName the name of the sheet to read
     * @param ranges the ranges to read
     * @param allSheet whether the whole sheet is read
     * @return the result set
     * @throws Exception the exception
     */
    private ResultSet queryXlsSheet(String xlsFilePath, String sheetName, List ranges, boolean allSheet) throws Exception {

        // A file that cannot be opened yields null with the message appended to errorLog. On
        // success the open stream is handed to queryXlsStream and is not closed here.
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(xlsFilePath);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";
            if (stream != null) {
                stream.close();
            }
            return null;
        }

        return queryXlsStream(stream, sheetName, ranges, allSheet);
    }

    /**
     * Parses an XLS stream and loads the requested ranges into a result set positioned before its
     * first row. Returns null when the record structure cannot be read or when loading fails.
     */
    private ResultSet queryXlsStream(InputStream stream, String sheetName, List ranges, boolean allSheet) throws Exception {
        errorLog = "";
        // BufferLimits fields are static, so these values apply to every reader in the process.
        // They are assigned again on each query, so a change made elsewhere does not carry into
        // this read.
        BufferLimits.maxBytes = 65536;
        BufferLimits.maxItems = 256;
        // Ranges are checked before any byte of the stream is consumed.
        validateRanges(ranges, allSheet);
        relay(stream, null);

        StorageEntry WorkbookEntry = null, RootEntry = null;
        boolean avoidEntryEncrypted = false;
        OleStreamReader reader = new OleStreamReader(stream);
        List entries = new List();

        Object[] ret = new Object[5];
        BiffRecordReader br = new BiffRecordReader();
        // This read fills entries and ret, and ret is later passed to the loader as filled. On
        // failure the reader's error goes to errorLog, the reader is closed and null is returned.
        if (!br.read(reader, entries, ret)) {
            errorLog += br.getError();
            reader.close();
            return null;
        } else {
            outputLog += br.getLog();
        }

        boolean encrypted = false;
        // Each entry is an Object[] of name, StorageEntry and an encryption flag that counts only
        // when it equals the string "true". Only the first workbook stream counts, under any of
        // the three accepted names, and later ones are ignored. If none is found, WorkbookEntry
        // stays null and encrypted stays false when both are passed to the loader.
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry[0].equals("Root Entry")) {
                RootEntry = (StorageEntry) entry[1];
            } else {
                if (entry[0].equals("Workbook") || entry[0].equals("WORKBOOK") || entry[0].equals("Book")) {
                    if (!avoidEntryEncrypted) {
                        WorkbookEntry = (StorageEntry) entry[1];
                        encrypted = entry[2].equals("true");
                        avoidEntryEncrypted = true;
                    }
                }
            }
        }

        if (entries != null) {
            // The entry list is emptied once the two storage entries have been picked out.
            entries.clear();
            entries = null;
        }

        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        WorkbookLoader wbLoader = new WorkbookLoader();
        // The loader fills rs in place. Its errors are appended below even when it succeeds.
        boolean readSuccess = wbLoader.load(this, rs, sheetName, ranges, allSheet, reader, ret, WorkbookEntry, encrypted, RootEntry, br.getVersion());
        
        errorLog += wbLoader.getErrors();
        if (!readSuccess) {
            return null;
        }
        ret = null;

        // The reader and both storage entries are released only after loading, because all three
        // are passed to the loader.
        reader.release();
        reader.close();

        if (WorkbookEntry != null) {
            WorkbookEntry.close();
            WorkbookEntry = null;
        }

        if (RootEntry != null) {
            RootEntry.close();
            RootEntry = null;
        }

        System.gc();

        // Rewind so that the caller's first next() lands on the first row.
        rs.beforeFirst();

        return rs;
    }
    
    private static final Random random = new Random();
    private String[] sheetNames = null; 
    private boolean enabled;
    
    /**
     * Reads the entire active Worksheet data and returns the result inside 
     * a list of lists.
     * 
     * @param filePath the Excel file path to read the values from.
     * 
     * @return List containing as element List objects that in their turn contain the columns' values.
     * 
     * @throws Exception the exception
     */
    public List easy_ReadXLSActiveSheet_AsList(String filePath) throws Exception {
    List ranges = new List();
    ranges.addElement(new int[]{0, 0, 0, 0});
    // A null sheet name is what the ActiveSheet methods pass to read the active sheet, and true
    // asks for all of its data.
    return readXlsRows(filePath, null, ranges, true);
  }
  
  public List easy_ReadXLSActiveSheet_AsList(InputStream stream) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{0, 0, 0, 0});
        return readXlsStreamRows(stream, null, ranges, true);
    }

  /**
   * Reads the data from a specified range inside an Excel file.
   * Note that the cell references are 0-based.
   * 
   * @param filePath the Excel file path to read the values from.
   * @param startRow row index to start reading.
   * @param startCol column index to start reading.
   * @param endRow row index to stop reading.
   * @param endCol column index to finish reading.
   * @return List containing as element List objects that in their turn contain the columns' values.
   * @throws Exception the exception
   */
  public List easy_ReadXLSActiveSheet_AsList(String filePath, int startRow, int startCol, int endRow, int endCol) throws Exception {
    List ranges = new List();
    ranges.addElement(new int[]{startRow, startCol, endRow, endCol});
    return readXlsRows(filePath, null, ranges, false);
  }

  public List easy_ReadXLSActiveSheet_AsList(InputStream stream, int startRow, int startCol, int endRow, int endCol) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startCol, endRow, endCol});
        return readXlsStreamRows(stream, null, ranges, false);
    }
  
  public List easy_ReadXLSActiveSheet_AsList(String filePath, String range) throws Exception {
    List ranges = RangeParser.parse(range);
    if (ranges != null) {
      return readXlsRows(filePath, null, ranges, false);
    }
    throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
  }
  
  public List easy_ReadXLSActiveSheet_AsList(InputStream stream, String range) throws Exception {
        List ranges = RangeParser.parse(range);
        if (ranges != null) {
            return readXlsStreamRows(stream, null, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }
  
  /**
   * Gets an Excel File Data Reader.
   * Note that the cell references are 0-based.
   * 
   * @param filePath the file path
   * @param startRow row index to start reading.
   * @param startCol column index to start reading.
   * @param endRow row index to stop reading.
   * @param endCol column index to finish reading.
   * @return the data reader
   * @throws Exception the exception
   */
  public ResultSet easy_ReadXLSActiveSheet_AsResultSet(String filePath, int startRow, int startCol, int endRow, int endCol) throws Exception {
    List ranges = new List();
    ranges.addElement(new int[]{startRow, startCol, endRow, endCol});
    return queryXlsSheet(filePath, null, ranges, false);
  }
  
  public ResultSet easy_ReadXLSActiveSheet_AsResultSet(InputStream stream, int startRow, int startCol, int endRow, int endCol) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startCol, endRow, endCol});
        return queryXlsStream(stream, null, ranges, false);
    }
  
  public ResultSet easy_ReadXLSActiveSheet_AsResultSet(String filePath, String range) throws Exception {
    List ranges = RangeParser.parse(range);
    if (ranges != null) {
      return queryXlsSheet(filePath, null, ranges, false);
    }
    throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
  }

  public ResultSet easy_ReadXLSActiveSheet_AsResultSet(InputStream stream, String range) throws Exception {
        List ranges = RangeParser.parse(range);
        if (ranges != null) {
            return queryXlsStream(stream, null, ranges, false);
        }
        throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

  /**
   * Gets an Excel File Data Reader for the active worksheet.
   * 
   * @param filePath the Excel file to read the values from.
   * @return the data reader
   * @throws Exception the exception
   */
  public ResultSet easy_ReadXLSActiveSheet_AsResultSet(String filePath) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{0, 0, 0, 0});
        return queryXlsSheet(filePath, null, ranges, true);
    }
  
  public ResultSet easy_ReadXLSActiveSheet_AsResultSet(InputStream stream) throws Exception {
        List ranges = new List();
        ranges.addElement(new int[]{0, 0, 0, 0});
        return queryXlsStream(stream, null, ranges, true);
    }
    

    /**
     * Returns the sheet names of a workbook.
     * @param filePath File path.
     * @return The list of the sheet names contained by a workbook.
     */
    public String[] easy_ReadXLSFile_SheetNames(String filePath) throws IOException {
        return readSheetNamesFromFile(filePath);
    }
    
    public String[] easy_ReadXLSFile_SheetNames(InputStream stream) {
        return readSheetNames(stream);
    }

    /**
     * Read sheet names.
     * @param filePath the file path
     * @return the list of sheet names
     */
    private String[] readSheetNamesFromFile(String filePath) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";
            if (inputStream != null) {
                inputStream.close();
            }
            return null;
        }

        return readSheetNames(inputStream);
    }
    
    /**
     * Reads only the sheet names. Returns null when the record structure cannot be read or when
     * readNames gives no list.
     */
    private String[] readSheetNames(InputStream stream) {
        errorLog = "";

        // BufferLimits is not assigned on this path, so it runs with whatever values were last
        // set.
        StorageEntry WorkbookEntry = null, RootEntry = null;
        boolean avoidEntryEncrypted = false;
        relay(stream, null);
        OleStreamReader reader = new OleStreamReader(stream);
        List entries = new List();

        Object[] ret = new Object[5];
        BiffRecordReader br = new BiffRecordReader();
        if (!br.read(reader, entries, ret)) {
            errorLog += br.getError();
            reader.close();
            return null;
        } else {
            outputLog += br.getLog();
        }

        boolean encrypted = false;
        // Same selection as in queryXlsStream: the first workbook stream under any of the three
        // names wins, and its flag counts only when it equals "true".
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry[0].equals("Root Entry")) {
                RootEntry = (StorageEntry) entry[1];
            } else {
                if (entry[0].equals("Workbook") || entry[0].equals("WORKBOOK") || entry[0].equals("Book")) {
                    if (!avoidEntryEncrypted) {
                        WorkbookEntry = (StorageEntry) entry[1];
                        encrypted = entry[2].equals("true");
                        avoidEntryEncrypted = true;
                    }
                }
            }
        }

        if (entries != null) {
            entries.clear();
            entries = null;
        }

        new ObnoTec.Util.Objects.Internal.ResultSet();
        WorkbookLoader wbLoader = new WorkbookLoader();
        // When readNames gives null, the array below stays null and null is returned after the
        // reader is released.
        List readSheetNames = wbLoader.readNames(this, reader, ret, WorkbookEntry, encrypted, RootEntry, br.getVersion());
        errorLog += wbLoader.getErrors();

        // This local shadows the sheetNames field, and the field is not touched here.
        String[] sheetNames = null;

        if (readSheetNames != null) {
            sheetNames = new String[readSheetNames.size()];
            for (int i = 0; i < readSheetNames.size(); i++) {
                String name = (String) readSheetNames.elementAt(i);
                sheetNames[i] = name;
            }
            // The names are copied in the order readNames returned them, then the list is emptied.
            readSheetNames.clear();
        }
        ret = null;

        // The reader and storage entries are released only after the names are read, because all
        // three are passed to readNames.
        reader.release();
        reader.close();

        if (WorkbookEntry != null) {
            WorkbookEntry.close();
            WorkbookEntry = null;
        }

        if (RootEntry != null) {
            RootEntry.close();
            RootEntry = null;
        }

        System.gc();

        return sheetNames;
    }
}
