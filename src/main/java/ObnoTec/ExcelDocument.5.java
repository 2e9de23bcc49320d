package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Util.List;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.Util.io.TempDirectoryDeleter;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.range.RangeParser;
import ObnoTec.xlsx.ExtractedPackageLoader;
import ObnoTec.xlsx.archive.ContainerFormatDetector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

public class ExcelDocument{

    /**
     * Directory of the last file read, ending in FILE_SEPARATOR, or "" when unset. Every read on
     * this instance writes it, and the stream readers fall back to it, so two reads on one
     * instance at the same time share this value.
     */
    protected String sDocumentFilePath           = "";

    /** String containing the file separator for the specific operating system */
    protected String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Entries end with "\n\r". It is reset at the start of each read in readResultSetInTempDir. An
     * open failure in a path-based method returns null before that reset, so its message stays in
     * the log.
     */
    private String errorLog = "";

    /**
     * Collects loader output from every read. No shown code resets it.
     */
    private String outputLog = "";
    /** Information about the excel document*/
    private DocumentSummaryInformation documentSummaryInformation;

    /**
     * Not read or written by any method shown here.
     */
    private int currentSheet;
    /** Random class object used to produce the random name for the temporary folder
     * of an Excel file.
     */
    private static final Random random = new Random();

    /**
     * When non-null, each successful read also passes the result set to updateRandomCell.
     */
    private String sheetNames[] = null;

    /**
     * Gets an array with the sheet names of an excel document.
     * @param filePath the path to the Excel (XLSX) file.
     * @return an array of strings holding the xlsx sheet names of a document.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public String[] easy_ReadXLSXFile_SheetNames(String filePath)throws IOException{
        return readSheetNamesFromFile(filePath, false);
    }

    /**
     * Gets an array with the sheet names of an excel document.
     * @param excelFile stream containing the Excel (XLSX) file.
     * @return an array of strings holding the xlsx sheet names of a document.
     */
    public String[] easy_ReadXLSXFile_SheetNames(InputStream excelFile){
        return readSheetNames(excelFile, false);
    }

    /**
     * Gets the XLSX sheet as a result Set object using the range parameters.
     * @param filePath the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range of cells.
     * @param startRow the index of the first sheet row.
     * @param startColumn the index of the first sheet column.
     * @param endRow the index of the last sheet row.
     * @param endColumn the index of the last sheet column.
     * @return a result set object of cells row-by-row starting from the first row.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(String filePath,
       String sheetName, int startRow, int startColumn, int endRow,
       int endColumn)throws IOException{
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startColumn, endRow, endColumn});
        return readResultSetFromFile(filePath, sheetName, ranges, false, false,
           false);
    }

    /**
     * Gets the XLSX sheet as a ResultSet object using the range parameters.
     *
     * @param excelFile the stream containing the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range of cells.
     * @param startRow the index of the first sheet row.
     * @param startColumn the index of the first sheet column.
     * @param endRow the index of the last sheet row.
     * @param endColumn the index of the last sheet column.
     * @return a result set object of cells row-by-row starting from the first row.
     * of the specified range.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(InputStream excelFile,
       String sheetName, int startRow, int startColumn, int endRow,
       int endColumn){
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startColumn, endRow, endColumn});
        return readResultSetFromStream(excelFile, sheetName, ranges, false, false,
           false);
    }

    /**
     * Gets an XLSX sheet or a range as a ResultSet object using the range parameters.
     *
     * @param filePath the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range of cells.
     * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
     * @return a result set object of cells row-by-row starting from the first row.
     * of the specified range.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(String filePath,
       String sheetName, String range)throws IOException{
        // The range string is parsed before any file is opened. An unparsable string therefore
        // throws before there is a stream to close.
        List ranges = RangeParser.parse(range);
        if(ranges != null)return readResultSetFromFile(filePath, sheetName, ranges, false, false,
           false);
        else throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * Gets an XLSX sheet or a range as a ResultSet object using the range parameters.
     * 
     * @param excelFile the stream containing the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range of cells.
     * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
     * @return a result set object of cells row-by-row starting from the first row.
     * of the specified range.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(InputStream excelFile,
       String sheetName, String range){
        List ranges = RangeParser.parse(range);
        if(ranges != null)return readResultSetFromStream(excelFile, sheetName, ranges, false, false,
           false);
        else throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * Gets the whole XLSX sheet as a result set object.
     *
     * @param filePath the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @return a result set object of cells row-by-row starting from the first row.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(String filePath, String sheetName)throws IOException{

        List ranges = new List();
        // A placeholder {0,0,0,0}. With wholeSheet true it skips the row and column pre-sizing,
        // but validateRanges still receives it.
        ranges.addElement(new int[4]);

        // The FileInputStream opened downstream is closed inside readResultSetInTempDir on every
        // path except when the temp directory already exists.
        return readResultSetFromFile(filePath, sheetName, ranges, true, false, false);

    }

    /**
     * Gets the whole XLSX sheet as a ResultSet object.
     *
     * @param excelFile the stream containing the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @return a result set object of cells row-by-row starting from the first row.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(InputStream excelFile, String sheetName){

        List ranges = new List();
        ranges.addElement(new int[4]);

        return readResultSetFromStream(excelFile, sheetName, ranges, true, false, false);

    }

    /**
     * Gets the XLSX sheet as a result set object using the range parameters.
     *
     * @param filePath the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @param startRow the index of the first sheet row.
     * @param startColumn the index of the first sheet column.
     * @param endRow the index of the last sheet row.
     * @param endColumn the index of the last sheet column.
     * @param readStyle whether to read cell styles or not
     * @return a result set object of cells row-by-row starting from the first row.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(String filePath,
       String sheetName, int startRow, int startColumn, int endRow,
       int endColumn, boolean readStyle)throws IOException{
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startColumn, endRow, endColumn});
        return readResultSetFromFile(filePath, sheetName, ranges, false, readStyle,
           false);
    }

    /**
     * Gets the XLSX sheet as a ResultSet object using the range parameters.
     *
     * @param excelFile the stream to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @param startRow the index of the first sheet row.
     * @param startColumn the index of the first sheet column.
     * @param endRow the index of the last sheet row.
     * @param endColumn the index of the last sheet column.
     * @param readStyle whether to read cell styles or not
     * @return a result set object of cells row-by-row starting from the first row.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(InputStream excelFile,
       String sheetName, int startRow, int startColumn, int endRow,
       int endColumn, boolean readStyle){
        List ranges = new List();
        ranges.addElement(new int[]{startRow, startColumn, endRow, endColumn});
        return readResultSetFromStream(excelFile, sheetName, ranges, false, readStyle,
           false);
    }

    /**
     * Gets the whole XLSX sheet as a result set object.
     *
     * @param filePath the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @param readStyle whether to read cell styles or not
     * @return a result set object of cells row-by-row starting from the first row.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(String filePath,
       String sheetName, boolean readStyle)throws IOException{
        List ranges = new List();
        ranges.addElement(new int[4]);
        return readResultSetFromFile(filePath, sheetName, ranges, true, readStyle,
           false);
    }

    /**
     * Gets the whole XLSX sheet as a ResultSet object.
     *
     * @param excelFile the stream to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @param readStyle whether to read cell styles or not
     * @return a result set object of cells row-by-row starting from the first row.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(InputStream excelFile,
       String sheetName, boolean readStyle){
        List ranges = new List();
        ranges.addElement(new int[4]);
        return readResultSetFromStream(excelFile, sheetName, ranges, true, readStyle,
           false);
    }

    /**
     * Gets an XLSX sheet or a range as a ResultSet object using the range parameters.
     * 
     * @param filePath the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
     * @param readStyle whether to read cell styles or not
     * @return a result set object of cells row-by-row starting from the first row.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(String filePath,
       String sheetName, String range, boolean readStyle)throws IOException{
        List ranges = RangeParser.parse(range);
        if(ranges != null)return readResultSetFromFile(filePath, sheetName, ranges, false, readStyle,
           false);
        else throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * Gets an XLSX sheet or a range as a ResultSet object using the range parameters.
     *
     * @param excelFile the stream to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
     * @param readStyle whether to read cell styles or not
     * @return a result set object of cells row-by-row starting from the first row.
     * of the specified range.
     */
    public java.sql.ResultSet easy_ReadXLSXSheet_AsResultSet(InputStream excelFile,
       String sheetName, String range, boolean readStyle){
        List ranges = RangeParser.parse(range);
        if(ranges != null)return readResultSetFromStream(excelFile, sheetName, ranges, false, readStyle,
           false);
        else throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
    }

    /**
     * Reads cells of the file by the specified range or the whole sheet
     * if the <code>wholeSheet</code> parameter is true, and returns a result set.
     *
     * @param filePath the path to the file.
     * @param sheetName the name of the sheet to read from.
     * @param ranges the list of cell regions to be read in.
     * @param wholeSheet indicates whether the <code>ranges</code> will be used;
     * if true, the whole sheet will be read.
     * @param readStyle whether to read cell styles or not
     * @param nonRFC2822Compliant a flag passed on to the package loader.
     * @return a result set object containing the result of the read operation.
     * @throws java.io.IOException
     */
    private java.sql.ResultSet readResultSetFromFile(String filePath, String sheetName,
       List ranges, boolean wholeSheet, boolean readStyle, boolean nonRFC2822Compliant)throws IOException{
        // Keeps the directory part, separator included: "/data/book.xlsx" gives "/data/". Only the
        // platform separator counts. A path with none, or one only at index 0 such as
        // "/book.xlsx", falls back to the working directory.
        if(filePath.lastIndexOf(FILE_SEPARATOR) > 0)sDocumentFilePath = filePath.substring(0, 0 +
               filePath.lastIndexOf(FILE_SEPARATOR) + 1);
        else sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        FileInputStream excelFile = null;
        try{
            // If the open fails, the message is logged and null is returned. No temp directory has
            // been made at that point.
            excelFile = new FileInputStream(filePath);
        }catch(Exception e){
        	ObnoTec.Util.logging.ErrorLogger.logError(e);
            errorLog += e.getMessage() + "\n\r";
            if(excelFile != null)excelFile.close();
            return null;
        }
        // The temp-directory prefix is the path up to its last ".": "/data/book.xlsx" gives
        // "/data/book". A path with no "." makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        String tempDirPrefix = filePath.substring(0, 0 +
                filePath.lastIndexOf("."));
        return readResultSetInTempDir(excelFile, sheetName, ranges, wholeSheet,
                tempDirPrefix, readStyle, nonRFC2822Compliant);
    }

    /**
     * Reads cells of the file by the specified range or the whole sheet
     * if the <code>wholeSheet</code> parameter is true, and returns a result set.
     *
     * @param excelFile the stream to the file.
     * @param sheetName the name of the sheet to read from.
     * @param ranges the list of cell regions to be read in.
     * @param wholeSheet indicates whether the <code>ranges</code> will be used;
     * if true, the whole sheet will be read.
     * @param readStyle whether to read cell styles or not
     * @param nonRFC2822Compliant a flag passed on to the package loader.
     * @return a result set object containing the result of the read operation.
     */
    private java.sql.ResultSet readResultSetFromStream(InputStream excelFile, String sheetName, List ranges,
       boolean wholeSheet, boolean readStyle, boolean nonRFC2822Compliant){
        // Reuses the directory left by an earlier read on this instance if one is still set.
        // Otherwise it uses the working directory.
        if (sDocumentFilePath.length() == 0) {
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
		}
        // For example "/home/u/" gives a prefix of "/home/u/ObnoTec". The final directory adds "_"
        // and a random int, which may be negative.
        String tempDirPrefix = sDocumentFilePath + "ObnoTec";
        return readResultSetInTempDir(excelFile, sheetName, ranges, wholeSheet,
           tempDirPrefix, readStyle, nonRFC2822Compliant);
    }

    /**
     * Reads a ResultSet from the result of the general read method.
     * @param excelFile the file to read
     * @param sheetName the name of the sheet to read from; if null, the active
     * sheet will be read
     * @param ranges the list of cell regions to be read in.
     * @param wholeSheet indicates whether the <code>ranges</code> will be used;
     * if true, the whole sheet will be read.
     * @param tempDirPrefix the prefix of the name of the temporary directory
     * where the file will be extracted.
     * @param readStyle whether to read cell styles or not
     * @param nonRFC2822Compliant a flag passed on to the package loader.
     * @return a ResultSet from the general read method
     */
    private java.sql.ResultSet readResultSetInTempDir(InputStream excelFile, String sheetName,
       List ranges, boolean wholeSheet, String tempDirPrefix, boolean readStyle, boolean nonRFC2822Compliant){
        try{
        // Only errors from this read remain in errorLog, aside from what earlier code in this call
        // appended.
        errorLog = ""; //reset errorlog for all reads
        // These are static fields, so the values (1024 * 1024 and 16 * 1024) apply to every
        // instance and every later read, not just this one.
        BufferLimits.maxChunkSize = 1048576;
        BufferLimits.chunkSize = 16384;
        // Checked before the stream is read or any directory is created.
        validateRanges(ranges, wholeSheet);
        relay(excelFile, null);
        ObnoTec.Util.Objects.Internal.ResultSet rs = new ObnoTec.Util.Objects.Internal.ResultSet();
        // Pre-sizes the result set. Rows are summed over all ranges and columns take the widest
        // range, all bounds inclusive. A1:B10 {0,0,9,1} plus C1:E20 {0,2,19,4} gives 10 + 20 = 30
        // rows and max(1, 2) + 1 = 3 columns. For a whole sheet the set starts empty and the
        // loader fills it.
        if(!wholeSheet){
            int maxColumns = 0;
            for(int i = 0; i < ranges.size(); ++i){
                int range[] = (int[])ranges.elementAt(i);
                int rows = range[2] - range[0];
                int columns = range[3] - range[1];
                maxColumns = Math.max(columns, maxColumns);
                for(int j = 0; j <= rows; ++j){
                    rs.insertRow();
                }
            }
            for(int i = 0; i <= maxColumns; ++i){
                rs.insertColumn();
            }
        }
        Object workbookInputStream = null;
        String tempDir = null;
        try{
            synchronized(random){
                // Built inside the lock on the shared generator. For "/data/book" this gives
                // something like "/data/book_-1734622".
                tempDir = tempDirPrefix + "_" + random.nextInt();
            }
            File dir = new File(tempDir);
            // A clash returns null before the stream is closed and without adding to errorLog. The
            // message prints only when DisplayErrors is on.
            if(dir.exists()){
                if(ExcelOptions.DisplayErrors()){
                    System.out.println("The temporary directory already exists.");
                }
                return null;
            }
            // The loader and the decryption step write into this directory. Every later failure
            // branch deletes it before returning.
            dir.mkdir();

            ContainerFormatDetector detector = new ContainerFormatDetector();

            InputStream bufferedInputStream = new BufferedInputStream(excelFile);
            // mark the start so the stream can be read again as an encrypted file
            bufferedInputStream.mark(2048);

            // A stream the detector does not accept as an unencrypted package is treated as an
            // encrypted OLE container. It must then be reread from the mark, so reset() succeeds
            // only if the detector consumed no more than 2048 bytes past it.
            if(!detector.isUnencrypted(tempDir, bufferedInputStream)){
                Object restoreparams[] = new Object[5];
                List initialPassword = new List();

                BiffRecordReader biffReader = new BiffRecordReader();
                try{
                    // A failed reset is reported as an invalid format, not as an I/O error.
                    bufferedInputStream.reset();
                }catch(Exception e){
                    excelFile.close();
                    errorLog += "Invalid file format!\n\r";
                    if(ExcelOptions.DisplayErrors()){
                    	System.out.println(errorLog);
                    }
                    (new TempDirectoryDeleter()).delete(dir);
                    return null;
                }
                OleStreamReader oleStreamReader = new OleStreamReader(bufferedInputStream);
                // Filled by readHeader and handed on to readRecords as two separate ints.
                int count[] = new int[2];
                // Each failure below closes the original stream, records a message, deletes the
                // temp directory and returns null. sDocumentFilePath is not cleared on these
                // paths.
                if(!biffReader.readHeader(oleStreamReader, initialPassword, count)){
                    excelFile.close();
                    errorLog += "Invalid file format!\n\r";
                    if(ExcelOptions.DisplayErrors()){
                    	System.out.println(errorLog);
                    }
                    (new TempDirectoryDeleter()).delete(dir);
                    return null;
                }

                // Uses the password from the options. On success it writes the decrypted package
                // as EncryptedPackage.zip inside tempDir.
                if(!biffReader.readRecords(easy_getOptions().getPasswordToOpen(), oleStreamReader, initialPassword, count[0], count[1], tempDir, FILE_SEPARATOR)){
                    excelFile.close();
                    errorLog += biffReader.getErrorMessage();
                    if(ExcelOptions.DisplayErrors()){
                    	System.out.println(biffReader.getErrorMessage());
                    }
                    (new TempDirectoryDeleter()).delete(dir);
                    return null;
                }

                excelFile.close();
                String workbookPath = tempDir + FILE_SEPARATOR + "EncryptedPackage.zip";
                // From here excelFile refers to the decrypted package. The close at the end of the
                // branch and the catch below now act on this stream.
                excelFile = new FileInputStream(workbookPath);

                // The decrypted package must pass the same check as a plain file. A wrong result
                // means the decryption produced something unusable.
                if(!detector.isUnencrypted(tempDir, excelFile)){
                    excelFile.close();
                    errorLog += "Invalid file format!\n\r";
                    if(ExcelOptions.DisplayErrors()){
                    	System.out.println(errorLog);
                    }
                    (new TempDirectoryDeleter()).delete(dir);
                    return null;
                }
        }

        // The loader works from the extracted temp directory, so the input stream can be closed
        // before loading.
        excelFile.close();
        ExtractedPackageLoader loader = new ExtractedPackageLoader(sDocumentFilePath);
        // Fills rs in place. A null sheetName selects the active sheet.
        loader.load(tempDir, FILE_SEPARATOR, rs, sheetName, ranges, wholeSheet, readStyle, nonRFC2822Compliant);
        if(sheetNames != null){
            updateRandomCell(rs);
        }
        errorLog += loader.getErrors();
        outputLog += loader.getOutput();

        (new TempDirectoryDeleter()).delete(dir);
        
        // Cleared so that the next stream-based read falls back to the working directory instead
        // of this file's folder.
        sDocumentFilePath = "";
        System.gc();

        }catch(Exception e){
        	ObnoTec.Util.logging.ErrorLogger.logError(e);
            errorLog += e.getMessage() + "\n\r";
            sDocumentFilePath = "";
            if(excelFile != null)excelFile.close();
            rs = null;
        }
        // Moves the cursor before the first row so the caller's first next() returns row one.
        if(rs != null)rs.beforeFirst();
        return rs;
        }catch(Throwable thrown){
            throw rethrow$(thrown);
        }
    }

    /**
     * Gets the active spreadsheet as a ResultSet object.
     *
     * @param filePath the path to the Excel (XLSX) file.
     * @return a ResultSet object containing the result of the read operation.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(String filePath)throws IOException{

        // The same directory split and open as in readResultSetFromFile, repeated for the
        // active-sheet readers.
        if(filePath.lastIndexOf(FILE_SEPARATOR) > 0)sDocumentFilePath = filePath.substring(0, 0 +
               filePath.lastIndexOf(FILE_SEPARATOR) + 1);
        else sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

        FileInputStream excelFile = null;
        try{
            excelFile = new FileInputStream(filePath);
        }catch(Exception e){
        	ObnoTec.Util.logging.ErrorLogger.logError(e);
            errorLog += e.getMessage() + "\n\r";
            if(excelFile != null)excelFile.close();
            return null;
        }

        String tempDirPrefix = filePath.substring(0, 0 +
                filePath.lastIndexOf("."));

        List ranges = new List();
        ranges.addElement(new int[4]);

        // A null sheet name means the active sheet is read. The ranges list is only the
        // whole-sheet placeholder.
        return readResultSetInTempDir(excelFile, null, ranges, true, tempDirPrefix, false, false);

    }

    /**
     * Gets the active spreadsheet's range as a ResultSet object.
     *
     * @param filePath the path to the Excel (XLSX) file.
     * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
     * @return a result set object containing the result of the read operation.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(String filePath, String range)throws IOException{

        if(filePath.lastIndexOf(FILE_SEPARATOR) > 0)sDocumentFilePath = filePath.substring(0, 0 +
               filePath.lastIndexOf(FILE_SEPARATOR) + 1);
        else sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

        FileInputStream excelFile = null;
        try{
            excelFile = new FileInputStream(filePath);
        }catch(Exception e){
        	ObnoTec.Util.logging.ErrorLogger.logError(e);
            errorLog += e.getMessage() + "\n\r";
            if(excelFile != null)excelFile.close();
            return null;
        }

        // The range is parsed after the file is opened, so the invalid-range branch must close the
        // stream before throwing.
        List ranges = RangeParser.parse(range);

        if (ranges != null){
            String tempDirPrefix = filePath.substring(0, 0 +
                filePath.lastIndexOf("."));

            return readResultSetInTempDir(excelFile, null, ranges, false, tempDirPrefix, false, false);
        }else{
            if(excelFile != null)excelFile.close();
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Gets the active spreadsheet's range as a ResultSet object.
     *
     * @param filePath the path to the Excel (XLSX) file.
     * @param startRow the starting row index
     * @param startColumn the starting column index
     * @param endRow the ending row index
     * @param endColumn the ending column index
     * @return a ResultSet object containing the result of the read operation.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(String filePath, int startRow, int startColumn, int endRow, int endColumn)throws IOException{

        if(filePath.lastIndexOf(FILE_SEPARATOR) > 0)sDocumentFilePath = filePath.substring(0, 0 +
               filePath.lastIndexOf(FILE_SEPARATOR) + 1);
        else sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

        FileInputStream excelFile = null;
        try{
            excelFile = new FileInputStream(filePath);
        }catch(Exception e){
        	ObnoTec.Util.logging.ErrorLogger.logError(e);
            errorLog += e.getMessage() + "\n\r";
            if(excelFile != null)excelFile.close();
            return null;
        }

            String tempDirPrefix = filePath.substring(0, 0 +
                filePath.lastIndexOf("."));

            List ranges = new List();
            ranges.addElement(new int[]{startRow, startColumn, endRow, endColumn});

            return readResultSetInTempDir(excelFile, null, ranges, false, tempDirPrefix, false, false);
    }

    /**
     * Gets the active spreadsheet as a ResultSet object.
     *
     * @param excelFile the stream to the Excel (XLSX) file.
     * @return a result set object of the whole active sheet.
     */
    public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(InputStream excelFile){
        // The stream-based active-sheet readers take the prefix from sDocumentFilePath, which may
        // still hold the folder of an earlier path-based read on this instance.
        List ranges = null;

        if (sDocumentFilePath.length() == 0)
                sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

        String tempDirPrefix = sDocumentFilePath + "ObnoTec";

        ranges = new List();
        ranges.addElement(new int[4]);
        return readResultSetInTempDir(excelFile, null, ranges, true, tempDirPrefix, false, false);
    }

    /**
     * Gets the active spreadsheet's range as a ResultSet object.
     *
     * @param excelFile the stream to the Excel (XLSX) file.
     * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
     * @return a ResultSet object containing the result of the read operation.
     */
    public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(InputStream excelFile, String range){
        List ranges = null;
        if (sDocumentFilePath.length() == 0)
                sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

            // On an invalid range the caller's stream is left open. This method never touches it.
            ranges = RangeParser.parse(range);
            if(ranges != null){
                String tempDirPrefix = sDocumentFilePath + "ObnoTec";
                return readResultSetInTempDir(excelFile, null, ranges, false, tempDirPrefix, false, false);
            }else{
                throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
            }
    }

    /**
     * Gets the active spreadsheet's range as a ResultSet object.
     *
     * @param excelFile the stream to the Excel (XLSX) file.
     * @param startRow the starting row index
     * @param startColumn the starting column index
     * @param endRow the ending row index
     * @param endColumn the ending column index
     * @return a ResultSet object containing the result of the read operation.
     */
    public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(InputStream excelFile, int startRow, int startColumn, int endRow, int endColumn){
        List ranges = null;

        if (sDocumentFilePath.length() == 0)
                sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

        String tempDirPrefix = sDocumentFilePath + "ObnoTec";

        ranges = new List();
        ranges.addElement(new int[]{startRow, startColumn, endRow, endColumn});
        return readResultSetInTempDir(excelFile, null, ranges, false, tempDirPrefix, false, false);
    }

	/**
	 * Gets the active spreadsheet as a ResultSet object.
     *
     * @param filePath the path to the Excel (XLSX) file.
	 * @param readStyle whether to read cell styles or not
     * @return a ResultSet object containing the result of the read operation.
	 * @throws java.io.IOException if an I/O error occurs.
	 */
	public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(String filePath, boolean readStyle)throws IOException{

		if(filePath.lastIndexOf(FILE_SEPARATOR) > 0)sDocumentFilePath = filePath.substring(0, 0 +
			   filePath.lastIndexOf(FILE_SEPARATOR) + 1);
		else sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		FileInputStream excelFile = null;
		try{
			excelFile = new FileInputStream(filePath);
		} catch(Exception e){
			ObnoTec.Util.logging.ErrorLogger.logError(e);
			errorLog += e.getMessage() + "\n\r";
			if(excelFile != null)excelFile.close();
			return null;
		}
		String tempDirPrefix = filePath.substring(0, 0 +
				filePath.lastIndexOf("."));

		List ranges = new List();
		ranges.addElement(new int[4]);
		return readResultSetInTempDir(excelFile, null, ranges, true, tempDirPrefix, readStyle, false);
	}

	/**
	 * Gets the active spreadsheet's range as a result set object.
	 *
	 * @param filePath the path to the Excel (XLSX) file.
	 * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
	 * @param readStyle whether to read cell styles or not
	 * @return a result set object of cells row-by-row starting from the first row.
	 * of the specified range.
     * @throws java.io.IOException if an I/O error occurs.
	 */
	public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(String filePath, String range, boolean readStyle)throws IOException{

		if(filePath.lastIndexOf(FILE_SEPARATOR) > 0)sDocumentFilePath = filePath.substring(0, 0 +
			   filePath.lastIndexOf(FILE_SEPARATOR) + 1);
		else sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		FileInputStream excelFile = null;
		try{
			excelFile = new FileInputStream(filePath);
		} catch(Exception e){
			ObnoTec.Util.logging.ErrorLogger.logError(e);
			errorLog += e.getMessage() + "\n\r";
			if(excelFile != null)excelFile.close();
			return null;
		}

		List ranges = RangeParser.parse(range);

		if (ranges != null){
			String tempDirPrefix = filePath.substring(0, 0 +
				filePath.lastIndexOf("."));

			return readResultSetInTempDir(excelFile, null, ranges, false, tempDirPrefix, readStyle, false);
		} else{
			if(excelFile != null)excelFile.close();
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
	}

	/**
	 * Gets the active spreadsheet's range as a ResultSet object.
     *
     * @param filePath the path to the Excel (XLSX) file.
	 * @param startRow the starting row index
	 * @param startColumn the starting column index
	 * @param endRow the ending row index
	 * @param endColumn the ending column index
	 * @param readStyle whether to read cell styles or not
     * @return a ResultSet object containing the result of the read operation.
	 * @throws java.io.IOException if an I/O error occurs.
	 */
	public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(String filePath, int startRow, int startColumn, int endRow, int endColumn, boolean readStyle)throws IOException{

		if(filePath.lastIndexOf(FILE_SEPARATOR) > 0)sDocumentFilePath = filePath.substring(0, 0 +
			   filePath.lastIndexOf(FILE_SEPARATOR) + 1);
		else sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		FileInputStream excelFile = null;
		try{
			excelFile = new FileInputStream(filePath);
		} catch(Exception e){
			ObnoTec.Util.logging.ErrorLogger.logError(e);
			errorLog += e.getMessage() + "\n\r";
			if(excelFile != null)excelFile.close();
			return null;
		}
		String tempDirPrefix = filePath.substring(0, 0 +
			filePath.lastIndexOf("."));

		List ranges = new List();
		ranges.addElement(new int[]{startRow, startColumn, endRow, endColumn});
		return readResultSetInTempDir(excelFile, null, ranges, false, tempDirPrefix, readStyle, false);
	}

	/**
	 * Gets the active spreadsheet as a ResultSet object.
	 *
	 * @param excelFile the stream to the Excel (XLSX) file.
	 * @param readStyle whether to read cell styles or not
	 * @return a result set object of the whole active sheet.
	 */
	public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(InputStream excelFile, boolean readStyle){

		if (sDocumentFilePath.length() == 0)
				sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		String tempDirPrefix = sDocumentFilePath + "ObnoTec";

		List ranges = new List();
		ranges.addElement(new int[4]);
		return readResultSetInTempDir(excelFile, null, ranges, true, tempDirPrefix, readStyle, false);
	}

	/**
	 * Gets the active spreadsheet's range as a ResultSet object.
	 *
	 * @param excelFile the stream to the Excel (XLSX) file.
	 * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
	 * @param readStyle whether to read cell styles or not
	 * @return a ResultSet object containing the result of the read operation.
	 */
	public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(InputStream excelFile, String range, boolean readStyle){
		if (sDocumentFilePath.length() == 0)
				sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

			List ranges = RangeParser.parse(range);
			if(ranges != null){
				String tempDirPrefix = sDocumentFilePath + "ObnoTec";
				return readResultSetInTempDir(excelFile, null, ranges, false, tempDirPrefix, readStyle, false);
			} else{
				throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
			}
	}

	/**
	 * Gets the active spreadsheet's range as a ResultSet object.
	 *
	 * @param excelFile the stream to the Excel (XLSX) file.
	 * @param startRow the starting row index
	 * @param startColumn the starting column index
	 * @param endRow the ending row index
	 * @param endColumn the ending column index
	 * @param readStyle whether to read cell styles or not
	 * @return a ResultSet object containing the result of the read operation.
	 */
	public java.sql.ResultSet easy_ReadXLSXActiveSheet_AsResultSet(InputStream excelFile, int startRow, int startColumn, int endRow, int endColumn, boolean readStyle){
		if (sDocumentFilePath.length() == 0)
				sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;

		String tempDirPrefix = sDocumentFilePath + "ObnoTec";

		List ranges = new List();
		ranges.addElement(new int[]{startRow, startColumn, endRow, endColumn});
		return readResultSetInTempDir(excelFile, null, ranges, false, tempDirPrefix, readStyle, false);
	}
    
    /**
     * Gets the whole XLSX sheet as an object list.
     *
     * @param path the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @return a List object with the content of the sheet.
     * @throws java.io.IOException if an I/O error occurs.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(String path, String sheetName) throws IOException, SQLException{
        List range = new List();
        range.addElement(new int[4]);
        // Reading goes through readRangesFromFile rather than the result-set path, and this
        // overload declares SQLException as well.
        return readRangesFromFile(path, sheetName, range, true, false, false);
    }
    
    /**
     * Gets the whole XLSX sheet as an object list.
     *
     * @param stream the stream to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @return a List object with the content of the sheet.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(InputStream stream, String sheetName) throws SQLException{
        List range = new List();
        range.addElement(new int[4]);
        return readRangesFromStream(stream, sheetName, range, true, false, false);
    }

    /**
     * Gets the XLSX sheet as a list object using the range parameters.
     *
     * @param path the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range of cells.
     * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
     * @return a List object of cells row-by-row starting from the first row.
     * of the specified range.
     * @throws java.io.IOException if an I/O error occurs.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(String path, String sheetName, String range) throws IOException, SQLException{
        List ranges = RangeParser.parse(range);
        if(ranges != null){
            return readRangesFromFile(path, sheetName, ranges, false, false, false);
        }else{
            // Thrown before the file is opened, so nothing needs closing.
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Gets the XLSX sheet as a list object using the range parameters.
     *
     * @param stream the stream containing the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range of cells.
     * @param range the Excel formatted range string (e.g. A1:D4, A1:B10;C1:E20, C1).
     * @return a List object of cells row-by-row starting from the first row.
     * of the specified range.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(InputStream stream, String sheetName, String range) throws SQLException{
        List ranges = RangeParser.parse(range);
        if(ranges != null){
            return readRangesFromStream(stream, sheetName, ranges, false, false, false);
        }else{
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Gets the XLSX sheet as a List object using the range parameters.
     *
     * @param path the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range of cells.
     * @param startRow the index of the first row(starting top.).
     * @param startColumn the index of the first column(starting from left.).
     * @param endRow the index of the last row(starting top.).
     * @param endColumn the index of the last column(starting from left.).
     * @return a List object of cells row-by-row starting from the first row.
     * @throws java.io.IOException if an I/O error occurs.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(String path, String sheetName, int startRow, int startColumn, int endRow, int endColumn) throws IOException, SQLException{
        List range = new List();
        range.addElement(new int[]{startRow, startColumn, endRow, endColumn});
        return readRangesFromFile(path, sheetName, range, false, false, false);
    }

    /**
     * Gets the XLSX sheet as a List object using the range parameters.
     *
     * @param stream the stream containing the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range of cells.
     * @param startRow the index of the first row(starting top.).
     * @param startColumn the index of the first column(starting from left.).
     * @param endRow the index of the last row(starting top.).
     * @param endColumn the index of the last column(starting from left.).
     * @return a List object of cells row-by-row starting from the first row.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(InputStream stream, String sheetName, int startRow, int startColumn, int endRow, int endColumn) throws SQLException{
        List range = new List();
        range.addElement(new int[]{startRow, startColumn, endRow, endColumn});
        return readRangesFromStream(stream, sheetName, range, false, false, false);
    }


    /**
     * Gets the whole XLSX sheet as an object list.
     *
     * @param path the path to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @param nonRFC2822Compliant a flag passed on to the list reader.
     * @return a List object with the content of the sheet.
     * @throws java.io.IOException if an I/O error occurs.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(String path, String sheetName, boolean nonRFC2822Compliant) throws IOException, SQLException{

        List range = new List();
        range.addElement(new int[4]);
        // The caller's flag is passed in the fifth position and false in the sixth. In the
        // result-set readers those positions hold readStyle and the package-loader flag.
        return readRangesFromFile(path, sheetName, range, true, nonRFC2822Compliant, false);
    }

    /**
     * Gets the whole XLSX sheet as an object list.
     *
     * @param stream the stream to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @param nonRFC2822Compliant a flag passed on to the list reader.
     * @return a List object with the content of the sheet.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(InputStream stream, String sheetName, boolean nonRFC2822Compliant) throws SQLException{

        List range = new List();
        range.addElement(new int[4]);
        return readRangesFromStream(stream, sheetName, range, true, nonRFC2822Compliant, false);
    }
}
