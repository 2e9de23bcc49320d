package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.streams.OleStreamReader;
import ObnoTec.Util.streams.TempDirectoryDeleter;
import ObnoTec.loader.RangeParser;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.reader.ExtractedPackageLoader;
import ObnoTec.reader.container.ContainerFormatDetector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * Reads XLSB documents through public overloads that differ only in source (file path or stream),
 * result type (ResultSet or List), area (whole sheet, row and column bounds, or an A1-style range)
 * and blank-cell handling. Each one builds a list of ranges and hands it to a shared reader.
 */
public class ExcelDocument {

	/**
	 * Directory of the document being read. When set by the shown code it ends in FILE_SEPARATOR,
	 * e.g. "/data/in/" for "/data/in/Book1.xlsb". Empty means no file-path call has set it, and
	 * stream calls then use the working directory.
	 */
	protected String sDocumentFilePath = "";
	/**
	 * Used both to split incoming paths and to join temp paths. A path written with a different
	 * separator is not split, so it falls back to the working directory.
	 */
	protected String FILE_SEPARATOR = System.getProperty("file.separator");
	/**
	 * Messages accumulate here, each ending in "\n\r".
	 */
	private String errorLog = "";
	private String outputLog = "";
	// document properties
	private DocumentSummaryInformation documentSummaryInformation;
	private int currentSheet;
	/**
	 * Static, so every instance draws temp-directory suffixes from one sequence.
	 */
	private static final Random random = new Random();
	
	/**
	 * Returns the sheet names of the document read from inputStream, including hidden sheets when
	 * readHiddenSheets is set, or null on failure with the reason in errorLog. Every path that
	 * gets past the exists check creates and then removes a temp directory named tempDir plus "_"
	 * plus a random number.
	 */
	private String[] readSheetNames(
			InputStream inputStream, 
			String tempDir, 			
			boolean readHiddenSheets){
		try{
			// errorLog is cleared on each call, so after a failure it holds only this call's
			// messages. outputLog is only appended to here.
			errorLog = "";
			prepareInput(inputStream, null);
			String[] result = null;
			
			try{
				List cbInfoList = null;
				Object cbInfoListXML = null;
				String tempFullPath;
					
				// The generator is static and shared by every instance, so draws for concurrent
				// reads are serialized on it. Two reads can still draw the same number; the exists
				// check below catches that.
				synchronized (random){
					// The suffix is a random int and can be negative. For example, tempDir
					// "/data/in/Book1" with nextInt() = -7301 gives "/data/in/Book1_-7301", a
					// directory beside the document.
					tempFullPath = tempDir + "_" + String.valueOf(random.nextInt()); //create a temp number for the temp directory
				}
				File tempDirFile = new File (tempFullPath);
				// An existing directory is not reused, because this method deletes its temp
				// directory when done and would remove files it did not write. The call returns
				// null. The message reaches the console only when DisplayErrors is on, and
				// errorLog stays empty.
				if(tempDirFile.exists()){
					if (ExcelOptions.DisplayErrors())
						System.out.println("The temporary directory already exists.");
					return null;
				}
				
				tempDirFile.mkdir();//creates the temp dir on the disk			
				
				ContainerFormatDetector containerFormatDetector = new ContainerFormatDetector();
				BufferedInputStream lBufferedInputStream;
				BiffRecordReader lBiffRecordReader;
				
				lBufferedInputStream = new BufferedInputStream(inputStream);
				// The mark lets the stream rewind to its first byte after extractPackage has
				// looked at it. The rewind works only while that attempt read no more than 2048
				// bytes past the mark. Past that, reset may throw, and the input is reported as an
				// invalid file format.
				lBufferedInputStream.mark(2048);
				// A false result sends the input down the encrypted-document path. There the same
				// buffered stream is rewound and read again through OleStreamReader, so nothing
				// may consume it in between.
				if(containerFormatDetector.extractPackage(tempFullPath, lBufferedInputStream) == false){
					// not a plain package: read it as an encrypted document
					List dataBlocks = new List();
					Object[] resultBIFF = new Object[5];
					
					lBiffRecordReader = new BiffRecordReader();
					try{
						// Rewinds to the mark set before the package attempt, so the OLE reader
						// starts at the first byte. If the mark was lost, the input is closed, the
						// temp directory is removed and null is returned with "Invalid file
						// format!" in errorLog.
						lBufferedInputStream.reset();
					}catch(Exception ex){
						inputStream.close();
						errorLog += "Invalid file format!\n\r";
						if (ExcelOptions.DisplayErrors()) {
							System.out.println(errorLog);
						}	
						TempDirectoryDeleter lTempDirectoryDeleter = new TempDirectoryDeleter();
						lTempDirectoryDeleter.delete(tempDirFile);//deletes temp dir
						return null;
					}
					OleStreamReader oleStreamReader = new OleStreamReader(lBufferedInputStream);
					
					// readHeader fills both slots, and they go unchanged to decrypt as its two
					// bound arguments.
					int[] bounds = new int[2];
					// Every failure branch below follows the same order: close the input, record
					// the message, print it only when DisplayErrors is on, delete the temp
					// directory, return null.
					if(lBiffRecordReader.readHeader(oleStreamReader, dataBlocks, bounds) == false){
						inputStream.close();
						errorLog += "Invalid file format!\n\r";
						if (ExcelOptions.DisplayErrors()) {
							System.out.println(errorLog);
						}	
						TempDirectoryDeleter lTempDirectoryDeleter = new TempDirectoryDeleter();
						lTempDirectoryDeleter.delete(tempDirFile);//deletes temp dir
						return null;
					}
					// The password comes from the document options, and decrypt writes its output
					// under tempFullPath. On failure, errorLog gets decrypt's own error text
					// rather than a fixed message.
					if(false == lBiffRecordReader.decrypt(easy_getOptions().getPasswordToOpen(), oleStreamReader, dataBlocks, bounds[0], bounds[1], tempFullPath, FILE_SEPARATOR))
					{
						inputStream.close();
						errorLog += lBiffRecordReader.getError();
						if (ExcelOptions.DisplayErrors()) {
							System.out.println(lBiffRecordReader.getError());
						}	
						
						TempDirectoryDeleter lTempDirectoryDeleter = new TempDirectoryDeleter();
						lTempDirectoryDeleter.delete(tempDirFile);//deletes temp dir
						return null;
					 }
					
					// The caller's stream is no longer needed here. The variable is reused for the
					// decrypted package, so the later close calls and the exception handler close
					// that file instead.
					inputStream.close();
					
					// For example, tempFullPath "/data/in/Book1_-7301" gives
					// "/data/in/Book1_-7301/EncryptedPackage.zip". The package is then extracted
					// into the same temp directory it sits in.
					String encryptedPackagePath = tempFullPath + FILE_SEPARATOR + "EncryptedPackage.zip";
					inputStream = new FileInputStream(encryptedPackagePath); //the package written by the decryption
					if(containerFormatDetector.extractPackage(tempFullPath, inputStream) == false){
						inputStream.close();
						errorLog += "Invalid file format!\n\r";
						if (ExcelOptions.DisplayErrors()) {
						    System.out.println(errorLog);
						}	
						TempDirectoryDeleter lTempDirectoryDeleter = new TempDirectoryDeleter();
						lTempDirectoryDeleter.delete(tempDirFile);//deletes temp dir
						return null;
					}
				}
				
				// Closes whichever stream is current: the caller's stream on the plain path, the
				// decrypted package file on the encrypted path.
				inputStream.close();
				// The loader receives the document's directory, which the file-path entry points
				// set before reading.
				ExtractedPackageLoader extractedPackageLoader = new ExtractedPackageLoader (sDocumentFilePath);			
				cbInfoList = extractedPackageLoader.loadSheetNames (tempFullPath, FILE_SEPARATOR, readHiddenSheets);
				// Loader messages are appended even when names come back, so a non-null result can
				// arrive with a non-empty errorLog.
				errorLog+= extractedPackageLoader.getError();
				outputLog+= extractedPackageLoader.getOutput(); 
		
				// A null list from the loader leaves result null, the same value the failure paths
				// return. Each element is cast to String, so the loader must supply the names as
				// strings.
				if (cbInfoList != null){
					result = new String[cbInfoList.size()];
					for (int i=0; i<cbInfoList.size(); i++)
						result [i] = (String)cbInfoList.elementAt(i);					
					cbInfoList.clear();
				}
				
				TempDirectoryDeleter lTempDirectoryDeleter = new TempDirectoryDeleter();
				lTempDirectoryDeleter.delete(tempDirFile);//delete tempFullPath dir
				// Cleared after each read so that a later stream-based call falls back to the
				// working directory instead of reusing this document's directory.
				sDocumentFilePath = "";//reset this variable
				System.gc();
			}catch(Exception e){
				ErrorLogger.log(e);
				errorLog += e.getMessage() + "\n\r";
				sDocumentFilePath = "";//reset this variable
				if(inputStream != null)
					inputStream.close();
				return null;
			}
			
			return result;
		}catch(Throwable thrown){
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Reads data from the given XLSB Excel sheet, from row firstRow to row lastRow
	 * and from column firstColumn to column lastColumn, from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(String fileName, String sheetPrefix,  
			int firstRow, int firstColumn, int lastRow, int lastColumn) throws IOException{	
		// One area is stored as {firstRow, firstColumn, lastRow, lastColumn}. It is passed with
		// the fourth argument false, as every bounded overload does; only the whole-sheet
		// overloads pass true.
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		// Every XLSB overload passes true as the last argument, and a file-path overload goes
		// through readResultSetFromFile rather than opening the file here.
		return readResultSetFromFile(fileName, sheetPrefix, ranges, false, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from row firstRow to row lastRow
	 * and from column firstColumn to column lastColumn, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(InputStream inputStream, String sheetPrefix, 
			int firstRow, int firstColumn, int lastRow, int lastColumn){	
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		// Same layout as the file-path variant; the stream goes straight to
		// readResultSetFromStream.
		return readResultSetFromStream(inputStream, sheetPrefix, ranges, false, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the range given by range
	 * from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(String fileName, String sheetPrefix, String range) throws IOException{
		// A null result is treated as an invalid range. A union gives several areas in one list.
		// An invalid range surfaces as an unchecked RuntimeException, not as the declared
		// IOException.
		List ranges = RangeParser.parse(range);//parse range reference, could be union
		if(ranges != null)
			return readResultSetFromFile(fileName, sheetPrefix, ranges, false, false, true);
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the range given by range
	 * from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(InputStream inputStream, String sheetPrefix, String range){
		// The range is checked before the stream is touched, so an invalid range throws and leaves
		// the caller's stream unread and open.
		List ranges = RangeParser.parse(range);//parse range reference, could be union
		if(ranges != null)
			return readResultSetFromStream(inputStream, sheetPrefix, ranges, false, false, true);
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the Excel sheet to be read.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(String fileName, String sheetPrefix) throws IOException{		
		List ranges = new List();
		// The all-zero area is a placeholder paired with true in the fourth argument, the
		// combination every whole-sheet overload uses; its bounds do not describe a real area.
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readResultSetFromFile(fileName, sheetPrefix, ranges, true, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the Excel sheet to be read.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(InputStream inputStream, String sheetPrefix){
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readResultSetFromStream(inputStream, sheetPrefix, ranges, true, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the Excel sheet to be read.
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(String fileName, String sheetPrefix, boolean displayBlankCells) throws IOException{
		// displayBlankCells goes in the fifth argument. The List overloads pass addNulls in the
		// same position.
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readResultSetFromFile(fileName, sheetPrefix, ranges, true, displayBlankCells, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the Excel sheet to be read.
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(InputStream inputStream, String sheetPrefix, boolean displayBlankCells){
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readResultSetFromStream(inputStream, sheetPrefix, ranges, true, displayBlankCells, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(String fileName, String sheetPrefix, String range, boolean displayBlankCells) throws IOException{
		// Same check as the other range overloads; only the fifth argument differs.
		List ranges = RangeParser.parse(range);//parse range reference, could be union
		if(ranges != null){
			return readResultSetFromFile(fileName, sheetPrefix, ranges, false, displayBlankCells, true);
		}
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(InputStream inputStream, String sheetPrefix, String range, boolean displayBlankCells){
		List ranges = RangeParser.parse(range);//parse range reference, could be union
		if(ranges != null)
			return readResultSetFromStream(inputStream, sheetPrefix, ranges, false, displayBlankCells, true);
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from row firstRow to row lastRow
	 * and from column firstColumn to column lastColumn, from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(String fileName, String sheetPrefix,  
			int firstRow, int firstColumn, int lastRow, int lastColumn, boolean displayBlankCells) throws IOException{	
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readResultSetFromFile(fileName, sheetPrefix, ranges, false, displayBlankCells, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from row firstRow to row lastRow
	 * and from column firstColumn to column lastColumn, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data.
	 */
	public ResultSet easy_ReadXLSBSheet_AsResultSet(InputStream inputStream, String sheetPrefix, 
			int firstRow, int firstColumn, int lastRow, int lastColumn, boolean displayBlankCells){	
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readResultSetFromStream(inputStream, sheetPrefix, ranges, false, displayBlankCells, true);
	}

	/**
	 * Reads all data from the given XLSB Excel sheet, from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(String fileName, String sheetPrefix) throws IOException, SQLException{		
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		// readRangesFromFile returns a List instead of a ResultSet, with the same range and flag
		// layout as the ResultSet overloads.
		return readRangesFromFile(fileName, sheetPrefix, ranges, true, false, true);
	}

	/**
	 * Reads all data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(InputStream inputStream, String sheetPrefix) throws SQLException{		
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readRangesFromStream(inputStream, sheetPrefix, ranges, true, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from row firstRow to row lastRow
	 * and from column firstColumn to column lastColumn, from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(String fileName, String sheetPrefix, 
			int firstRow, int firstColumn, int lastRow, int lastColumn) throws IOException, SQLException{		
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readRangesFromFile(fileName, sheetPrefix, ranges, false, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from row firstRow to row lastRow
	 * and from column firstColumn to column lastColumn, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(InputStream inputStream, String sheetPrefix, 
			int firstRow, int firstColumn, int lastRow, int lastColumn) throws SQLException{		
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readRangesFromStream(inputStream, sheetPrefix, ranges, false, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the range given by range
	 * from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(String fileName, String sheetPrefix, String range) throws IOException, SQLException{		
		List ranges = RangeParser.parse(range);//parse range reference, could be union
		if(ranges != null)
			return readRangesFromFile(fileName, sheetPrefix, ranges, false, false, true);
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the range given by range
	 * from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(InputStream inputStream, String sheetPrefix, String range) throws SQLException{		
		List ranges = RangeParser.parse(range);//parse range reference, could be union
		if(ranges != null)
			return readRangesFromStream(inputStream, sheetPrefix, ranges, false, false, true);
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from row firstRow to row lastRow
	 * and from column firstColumn to column lastColumn, from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @param addNulls boolean. Parameter that will fill the blank cells with blank values.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(String fileName, String sheetPrefix, 
			int firstRow, int firstColumn, int lastRow, int lastColumn, boolean addNulls) throws IOException, SQLException{		
		// addNulls is forwarded in the fifth argument, where the ResultSet overloads place
		// displayBlankCells.
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readRangesFromFile(fileName, sheetPrefix, ranges, false, addNulls, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from row firstRow to row lastRow
	 * and from column firstColumn to column lastColumn, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @param addNulls boolean. Parameter that will fill the blank cells with blank values.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(InputStream inputStream, String sheetPrefix, 
			int firstRow, int firstColumn, int lastRow, int lastColumn, boolean addNulls) throws SQLException{		
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readRangesFromStream(inputStream, sheetPrefix, ranges, false, addNulls, true);
	}

	/**
	 * Reads all data from the given XLSB Excel sheet, from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param addNulls boolean. Parameter that will fill the blank cells with blank values.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(String fileName, String sheetPrefix, boolean addNulls) throws IOException, SQLException{		
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readRangesFromFile(fileName, sheetPrefix, ranges, true, addNulls, true);
	}

	/**
	 * Reads all data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param addNulls boolean. Parameter that will fill the blank cells with blank values.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(InputStream inputStream, String sheetPrefix, boolean addNulls) throws SQLException{		
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readRangesFromStream(inputStream, sheetPrefix, ranges, true, addNulls, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the range given by range
	 * from the Excel document on the fileName path.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @param addNulls boolean. Parameter that will fill the blank cells with blank values.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(String fileName, String sheetPrefix, 
			String range, boolean addNulls) throws IOException, SQLException{		
		List ranges = RangeParser.parse(range);//parse range reference, could be union
		if(ranges != null)
			return readRangesFromFile(fileName, sheetPrefix, ranges, false, addNulls, true);
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the range given by range
	 * from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param sheetPrefix String. The sheet name prefix of the sheet to read.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @param addNulls boolean. Parameter that will fill the blank cells with blank values.
	 * @return List List. The resulted List object containing the read data.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBSheet_AsList(InputStream inputStream, String sheetPrefix, String range, boolean addNulls) throws SQLException{		
		List ranges = RangeParser.parse(range);//parse range reference, could be union
		if(ranges != null)
			return readRangesFromStream(inputStream, sheetPrefix, ranges, false, addNulls, true);
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			String fileName) throws IOException{
		//remove the file name
		if(fileName.lastIndexOf(FILE_SEPARATOR )> 0)
			sDocumentFilePath = fileName.substring(0, 0 + fileName.lastIndexOf(FILE_SEPARATOR) + 1);
		else 
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		
		// sDocumentFilePath was set above from the path: "/data/in/Book1.xlsb" gives "/data/in/".
		// A path with no separator, or with one only at index 0, falls back to the working
		// directory plus the separator.
		FileInputStream inputStream = null;
		try{
			// A failed open appends the message to errorLog and returns null; nothing is thrown.
			inputStream = new FileInputStream(fileName);//opens the input stream
		}catch(Exception ex){
			ErrorLogger.log(ex);
			errorLog += ex.getMessage() + "\n\r";
			if(inputStream != null)
				inputStream.close();
			return null;
		}
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		// The temp base is the path up to its last dot, e.g. "/data/in/Book1.xlsb" gives
		// "/data/in/Book1". A name with no dot makes substring throw
		// StringIndexOutOfBoundsException. The null sits where the sheet overloads pass
		// sheetPrefix; these methods read the active sheet.
		return readResultSetInTempDir(inputStream, null, ranges, true, fileName.substring(0, 0 + fileName.lastIndexOf(".")), false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param range String. The area to read from the document, in excel format (example: A1:A8).
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			String fileName, String range) throws IOException{
		//remove the file name
		if(fileName.lastIndexOf(FILE_SEPARATOR )> 0)
			sDocumentFilePath = fileName.substring(0, 0 + fileName.lastIndexOf(FILE_SEPARATOR ) + 1);
		else 
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		
		FileInputStream inputStream = null;
		try{
			inputStream = new FileInputStream(fileName);
		}catch(Exception ex){
			ErrorLogger.log(ex);
			errorLog += ex.getMessage() + "\n\r";
			if(inputStream != null)
				inputStream.close();
			return null;
		}
		// The range is parsed after the file is opened, so an invalid range closes that stream
		// before throwing.
		List rangeInfo = RangeParser.parse(range);
		if(rangeInfo == null){
			if(inputStream != null)
				inputStream.close();
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
		// Bounded read, so the fourth argument is false; the temp base is built from the path as
		// in the whole-sheet variant.
		return readResultSetInTempDir(inputStream, null, rangeInfo, false, fileName.substring(0, 0 + fileName.lastIndexOf(".")), false, true);
	}


	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			String fileName, int firstRow, int firstColumn, int lastRow, int lastColumn) throws IOException{
		//remove the file name
		if(fileName.lastIndexOf(FILE_SEPARATOR )> 0)
			sDocumentFilePath = fileName.substring(0, 0 + fileName.lastIndexOf(FILE_SEPARATOR ) + 1);
		else 
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		
		FileInputStream inputStream = null;
		try{
			inputStream = new FileInputStream(fileName);
		}catch(Exception ex){
			ErrorLogger.log(ex);
			errorLog += ex.getMessage() + "\n\r";
			if(inputStream != null)
				inputStream.close();
			return null;
		}
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		// Same directory, open and temp-base handling as the one-argument file overload, with the
		// given bounds and the fourth argument false.
		return readResultSetInTempDir(inputStream, null, ranges, false, fileName.substring(0, 0 + fileName.lastIndexOf(".")), false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			InputStream inputStream){
		// A directory left by an earlier file-path call is reused; otherwise the working directory
		// is used. The temp base is that directory plus "ObnoTec", e.g. "/home/u/ObnoTec".
		if(sDocumentFilePath.length() == 0){
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		}
		List ranges = new List();
	    ranges.addElement(new int[] {0, 0, 0, 0});
	    return readResultSetInTempDir(inputStream, null, ranges, true, sDocumentFilePath + "ObnoTec", false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			InputStream inputStream, String range){
		if(sDocumentFilePath.length() == 0){
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		}
		// An invalid range throws before the stream is read, leaving the caller's stream open.
		List rangeInfo = RangeParser.parse(range);
		if(rangeInfo != null){
			return readResultSetInTempDir(inputStream, null, rangeInfo, false, sDocumentFilePath + "ObnoTec", false, true);
		}
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");		
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(InputStream inputStream, 
			int firstRow, int firstColumn, int lastRow, int lastColumn){
		if(sDocumentFilePath.length() == 0){
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
    	}
	    List ranges = new List();
	    ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
	    // Bounded variant of the stream overload, with the same directory fallback and "ObnoTec"
	    // temp base.
	    return readResultSetInTempDir(inputStream, null, ranges, false, sDocumentFilePath + "ObnoTec", false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			String fileName, boolean displayBlankCells) throws IOException{
		//remove the file name
		if(fileName.lastIndexOf(FILE_SEPARATOR) > 0)
			sDocumentFilePath = fileName.substring(0, 0 + fileName.lastIndexOf(FILE_SEPARATOR) + 1);
		else 
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		
		// Same directory and error handling as the one-argument file overload. displayBlankCells
		// is forwarded as the sixth argument of readResultSetInTempDir.
		FileInputStream inputStream = null;
		try{
			inputStream = new FileInputStream(fileName);
		}catch(Exception ex){
			ErrorLogger.log(ex);
			errorLog += ex.getMessage() + "\n\r";
			if(inputStream != null)
				inputStream.close();
			return null;	
		}
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readResultSetInTempDir(inputStream, null, ranges, true, fileName.substring(0, 0 + fileName.lastIndexOf(".")), displayBlankCells, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			InputStream inputStream, boolean displayBlankCells){
		// Stream variant, with the same directory fallback as the other stream overloads and
		// displayBlankCells in the sixth argument.
		if(sDocumentFilePath.length() == 0){
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		}
		List ranges = new List();
	    ranges.addElement(new int[] {0, 0, 0, 0});
	    return readResultSetInTempDir(inputStream, null, ranges, true, sDocumentFilePath + "ObnoTec", displayBlankCells, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			String fileName, String range, boolean displayBlankCells) throws IOException{
		//remove the file name
		if(fileName.lastIndexOf(FILE_SEPARATOR) > 0)
			sDocumentFilePath = fileName.substring(0, 0 + fileName.lastIndexOf(FILE_SEPARATOR) + 1);
		else 
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		
		FileInputStream inputStream = null;
		try{
			inputStream = new FileInputStream(fileName);
		}catch(Exception ex){
			ErrorLogger.log(ex);
			errorLog += ex.getMessage() + "\n\r";
			if(inputStream != null)
				inputStream.close();
			return null;
		}
		// Parsed after opening, so an invalid range closes the file stream before throwing, as in
		// the two-argument overload.
		List rangeInfo = RangeParser.parse(range);
		if(rangeInfo == null){
			if(inputStream != null)
				inputStream.close();
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
		}
		return readResultSetInTempDir(inputStream, null, rangeInfo, false, fileName.substring(0, 0 + fileName.lastIndexOf(".")), displayBlankCells, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			InputStream inputStream, String range, boolean displayBlankCells){
		if (sDocumentFilePath.length() == 0){
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		}		
		// An invalid range throws without reading or closing the caller's stream.
		List rangeInfo = RangeParser.parse(range);
		if(rangeInfo != null)
			return readResultSetInTempDir(inputStream, null, rangeInfo, false, sDocumentFilePath + "ObnoTec", displayBlankCells, true);
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			String fileName, int firstRow, int firstColumn, int lastRow, int lastColumn, boolean displayBlankCells) throws IOException{
		//remove the file name
		if(fileName.lastIndexOf(FILE_SEPARATOR) > 0)
			sDocumentFilePath = fileName.substring(0, 0 + fileName.lastIndexOf(FILE_SEPARATOR) + 1);
		else 
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		
		// Same open and error handling as the other file-path overloads; the bounds become the
		// single area.
		FileInputStream inputStream = null;
		try{
			inputStream = new FileInputStream(fileName);
		}catch(Exception ex){
			ErrorLogger.log(ex);
			errorLog += ex.getMessage() + "\n\r";
			if(inputStream != null)
				inputStream.close();
			return null;
		}
		List ranges= new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readResultSetInTempDir(inputStream, null, ranges, false, fileName.substring(0, 0 + fileName.lastIndexOf(".")), displayBlankCells, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @param displayBlankCells boolean. Parameter that will fill the ResultSet object's blank cells with blank values.
	 * @return ResultSet ResultSet. The resulted Result Set object containing the read data, from the active sheet.
	 */
	public ResultSet easy_ReadXLSBActiveSheet_AsResultSet(
			InputStream inputStream, int firstRow, int firstColumn, int lastRow, int lastColumn, boolean displayBlankCells){
		// Same directory fallback as the other stream overloads; the bounds become the single
		// area, with the fourth argument false.
		if(sDocumentFilePath.length() == 0){
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR ;
		}
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readResultSetInTempDir(inputStream, null, ranges, false, sDocumentFilePath + "ObnoTec", displayBlankCells, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @return List List. The resulted List object containing the read data, from the active sheet.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBActiveSheet_AsList(
			String fileName) throws IOException, SQLException{
		// A null sheet name sits where the sheet overloads pass sheetPrefix, which is how these
		// List variants read the active sheet. They go through readRangesFromFile and do not set
		// sDocumentFilePath here.
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readRangesFromFile(fileName, null, ranges, true, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @return List List. The resulted List object containing the read data, from the active sheet.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBActiveSheet_AsList(
			String fileName, int firstRow, int firstColumn, int lastRow, int lastColumn) throws IOException, SQLException{
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readRangesFromFile(fileName, null, ranges, false, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose path is fileName.
	 * @param fileName String. The path of the XLSB Excel file.
	 * @param range String. The area to read from the document, in Excel format (example: A1:A8).
	 * @return List List. The resulted List object containing the read data, from the active sheet.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBActiveSheet_AsList(
			String fileName, String range) throws IOException, SQLException{
		// A null result means an invalid range and throws an unchecked RuntimeException before the
		// file is opened.
		List ranges = RangeParser.parse(range);
		if(ranges != null)
			return readRangesFromFile(fileName, null, ranges, false, false, true);
		throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @return List List. The resulted List object containing the read data, from the active sheet.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBActiveSheet_AsList(
			InputStream inputStream) throws SQLException{
		// Stream variant for the whole active sheet, using the all-zero placeholder with true in
		// the fourth argument.
		List ranges = new List();
		ranges.addElement(new int[] {0, 0, 0, 0});
		return readRangesFromStream(inputStream, null, ranges, true, false, true);
	}

	/**
	 * Reads data from the given XLSB Excel sheet, from the Excel document whose InputStream is given.
	 * @param inputStream InputStream. The Input Stream corresponding to the XLSB Excel file.
	 * @param firstRow int. The first line of the area to read from the document.
	 * @param firstColumn int. The first column of the area to read from the document. 
	 * @param lastRow int. The final line of the area to read from the document.
	 * @param lastColumn int. The final column of the area to read from the document.
	 * @return List List. The resulted List object containing the read data, from the active sheet.
	 * @throws SQLException 
	 */
	public List easy_ReadXLSBActiveSheet_AsList(
			InputStream inputStream, int firstRow, int firstColumn, int lastRow, int lastColumn) throws SQLException{
		List ranges = new List();
		ranges.addElement(new int[] {firstRow, firstColumn, lastRow, lastColumn});
		return readRangesFromStream(inputStream, null, ranges, false, false, true);
	}


}
