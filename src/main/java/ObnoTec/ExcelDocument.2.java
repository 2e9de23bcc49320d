package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.streams.OleStreamReader;
import ObnoTec.Util.streams.TempDirectoryDeleter;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.StorageEntry;
import ObnoTec.xlsx.ExtractedPackageLoader;
import ObnoTec.xlsx.PackageExtractor;
import ObnoTec.xlsx.ResultSetXmlWriter;
import ObnoTec.xlsx.encryption.ContainerFormatDetector;
import ObnoTec.loader.RangeParser;
import ObnoTec.loader.WorkbookLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Random;

/**
 * Document that loads a workbook from a package or an encrypted compound file, reads delimited
 * text into lists, and writes worksheet cells as XML. Problems are appended to errorLog as text
 * rather than thrown. Only the range-parsing overloads and validateRanges throw for bad input.
 */
public class ExcelDocument {

   /**
    * Path to the document file.
    */
   protected String sDocumentFilePath = "";

   /**
    * The file separator from the system.
    */
   protected String FILE_SEPARATOR = System.getProperty("file.separator");

   /**
    * Accumulates messages, each ending in "\n\r". loadDocumentStream and writeWorksheetToStream
    * reset it at their start, so after those calls it describes only that call.
    */
   private String errorLog = "";
   /**
    * Only ever appended to in this class, so it grows across every whole-sheet export made with
    * this instance.
    */
   private String outputLog = "";

   /**
    * The biff workbook
    */
   protected BiffWorkbook workbook;

   /**
    * The document's options
    */
   private ExcelOptions options;

   private DocumentSummaryInformation documentSummaryInformation;

   /**
    * root of the parsed tree
    */
   protected TreeNode VB;

   private int currentSheet;

   /**
    * Shared by all instances. It supplies the suffix that keeps temporary folder names apart
    * between loads.
    */
   private static final Random random = new Random();

   private String[] sheetNames = null;

   private String maskedText = "Qlghpxh$pchkmqg%qepg%gshu%qsw\"rdxfj%fyutjqx#offllpj#rdoj=$";

   /**
    * Unpacks the stream into a fresh temporary folder, loads its parts into workbook and VB, then
    * deletes the folder. Returns false on a bad format, a wrong password or an existing folder.
    * The caller's stream is closed on every path that reaches the unpack step.
    */
   private boolean loadDocumentStream(InputStream stream,
         String prevTempFolder) {
      try {
         // Cleared first so that errors from an earlier call are not reported as belonging to this
         // load.
         errorLog = "";
         relay(stream, null);
         // BufferLimits holds static fields, so these sizes apply to every reader in the process.
         // writeWorksheetToStream sets its own smaller values, so each entry point must set them
         // before it reads.
         BufferLimits.bufferSize = 1024 * 1024;
         BufferLimits.blockSize = 16 * 1024;
         boolean ok = true;
         try {
            String tempFolder = null;
            synchronized (random) {
               // The folder is the given prefix plus "_" and a random int, for example "tmp"
               // becomes "tmp_-183". A null prefix becomes the text "null", as String.valueOf
               // does.
               tempFolder = new StringBuilder(String.valueOf(prevTempFolder))
                     .append("_")
                     .append(random.nextInt())
                     .toString();
            }

            File file = new File(tempFolder);

            // An existing folder is left untouched and the load fails. Reusing it could mix in
            // another load's parts, and the delete steps below would remove it.
            if (file.exists()) {
               if (ExcelOptions.DisplayErrors()) {
                  System.out.println("The temporary directory already exists.");
               }
               return false;
            }

            file.mkdir();

            ContainerFormatDetector containerFormatDetector = new ContainerFormatDetector();
            InputStream bufferedStream = new BufferedInputStream(stream);

            // The unpack attempt consumes the stream. Marking here lets the compound-file path
            // rewind to the first byte. If the first attempt reads past 2048 bytes, the mark is
            // lost and reset throws, which is reported as an invalid format.
            bufferedStream.mark(2048);
            // A false result means the bytes are not a package. They are then read as a compound
            // file whose encrypted package must be decrypted with the password to open.
            if (!containerFormatDetector.unpack(tempFolder, bufferedStream)) {
               // Not a plain package: read it as an OLE compound file holding an encrypted package
               ObnoTec.Util.List recordReaderOutput = new ObnoTec.Util.List();
               BiffRecordReader recordReader = new BiffRecordReader();
               try {
                  bufferedStream.reset();
               } catch (Exception e) {
                  // Every failure in this branch closes the caller's stream and deletes the new
                  // folder before returning, so nothing is left on disk.
                  stream.close();
                  errorLog += "Invalid file format!\n\r";
                  if (ExcelOptions.DisplayErrors()) {
                     System.out.println(errorLog);
                  }
                  new TempDirectoryDeleter().delete(file);
                  return false;
               }

               OleStreamReader oleSReader = new OleStreamReader(
                     bufferedStream);
               // readDirectory fills both slots. They are handed unchanged to decryptPackage as
               // the two positions it needs.
               int[] oOffsets = new int[2];
               if (!recordReader
                     .readDirectory(oleSReader, recordReaderOutput, oOffsets)) {
                  stream.close();
                  errorLog += "Invalid file format!\n\r";
                  if (ExcelOptions.DisplayErrors()) {
                     System.out.println(errorLog);
                  }
                  new TempDirectoryDeleter().delete(file);
                  return false;
               }

               // The password comes from the options object. When decryption fails, the reader's
               // own error text is what gets logged, not a generic message.
               if (!recordReader.decryptPackage(
                     easy_getOptions().getPasswordToOpen(),
                     oleSReader, recordReaderOutput,
                     oOffsets[0], oOffsets[1], tempFolder,
                     FILE_SEPARATOR)) {
                  stream.close();
                  errorLog += recordReader.getErrors();
                  if (ExcelOptions.DisplayErrors()) {
                     System.out.println(recordReader.getErrors());
                  }
                  new TempDirectoryDeleter().delete(file);
                  return false;
               }
               // The original stream is finished with here. From this point stream refers to the
               // decrypted package written inside tempFolder. That file is removed along with the
               // folder.
               stream.close();
               String encryptedFileName = new StringBuilder(String.valueOf(tempFolder))
                     .append(FILE_SEPARATOR)
                     .append("EncryptedPackage.zip")
                     .toString();
               stream = new FileInputStream(encryptedFileName);

               // The decrypted package is expected to unpack like a plain one. If it does not, the
               // load fails as an invalid format.
               if (!containerFormatDetector.unpack(tempFolder, stream)) {
                  stream.close();
                  errorLog += "Invalid file format!\n\r";
                  if (ExcelOptions.DisplayErrors()) {
                     System.out.println(errorLog);
                  }
                  new TempDirectoryDeleter().delete(file);
                  return false;
               }
            }
            // Both the plain and the decrypted path arrive here with an open stream, so this
            // single close covers both.
            stream.close();

            // Extraction must finish before the loader runs, because the loader reads the parts
            // from tempFolder.
            new PackageExtractor().extract(tempFolder, FILE_SEPARATOR, this);

            // Read the zip package.
            ExtractedPackageLoader extractedPackageLoader = new ExtractedPackageLoader(
                  sDocumentFilePath);

            // A workbook already held by this document is reused, so the loaded sheets go into it.
            // A new one is created only when none exists.
            if (workbook == null) {
               this.initWorkbook(true);
            }

            // One-slot output array. The loader places the parsed tree in slot 0, which becomes
            // VB.
            Object parserOutput[] = new Object[1];

            extractedPackageLoader
                  .load(tempFolder,
                        FILE_SEPARATOR,
                        this,
                        workbook,
                        parserOutput,
                        true);

            // Loader errors are added to errorLog but do not by themselves make the result false.
            errorLog += extractedPackageLoader.getErrors();

            if (!ok) {
               new TempDirectoryDeleter().delete(file);
               return ok;
            }
            VB = (TreeNode) parserOutput[0];

            updateRandomCells();

            new TempDirectoryDeleter().delete(file);
            // Cleared after a successful load, and also in the catch below, so no path is kept for
            // the next call.
            sDocumentFilePath = "";
            System.gc();
         } catch (Exception e) {
            // Any exception from the steps above is reported through the false return and errorLog
            // rather than propagated.
            ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            ok = false;
            sDocumentFilePath = "";
            if (stream != null) {
               stream.close();
            }
         }
         return ok;
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   /**
    * Reads a txt file and returns the list of cells.
    * 
    * @param filePath - The file path.
    * @param rowDelimiter - The row delimiter.
    * @param columnDelimiter - The column delimiter.
    * @return The list of cells.
    * @throws Exception
    */
   public ObnoTec.Util.List easy_ReadTXTFile_AsList(String filePath,
         String rowDelimiter, String columnDelimiter)
         throws Exception {
      FileInputStream is = null;

      // A file that cannot be opened gives null, not an exception, and its message is added to
      // errorLog. Callers must check for null.
      try {
         is = new FileInputStream(filePath);
      } catch (Exception e) {
         ErrorLogger.log(e);
         errorLog += e.getMessage() + "\n\r";
         if (is != null) {
            is.close();
         }

         return null;
      }

      return easy_ReadTXTFile_AsList(is, rowDelimiter, columnDelimiter);
   }

   /**
    * Reads from a txt file and returns the list of cells.
    * 
    * @param is - The input stream.
    * @param rowDelimiter - The row delimiter.
    * @param columnDelimiter - The column delimiter.
    * @return The list of cells.
    * @throws Exception
    */
   public ObnoTec.Util.List easy_ReadTXTFile_AsList(InputStream is,
         String rowDelimiter, String columnDelimiter)
         throws Exception {
      // Returns one list per row. Each row list has exactly the column count of the result set,
      // with values read as strings.
      ResultSet rs = easy_ReadTXTFile_AsResultSet(is, rowDelimiter,
            columnDelimiter);
      int totalFieldCount = rs.getMetaData().getColumnCount();

      ObnoTec.Util.List result = new ObnoTec.Util.List();

      while (rs.next()) {
         ObnoTec.Util.List currentRow = new ObnoTec.Util.List(totalFieldCount);

         for (int i = 0; i < totalFieldCount; i++) {
            // Result set columns are numbered from 1, so list index i maps to column i + 1.
            currentRow.addElement(rs.getString(i + 1));
         }

         result.addElement(currentRow);
      }

      // The result set is closed only after every row has been copied. An exception while reading
      // skips this close.
      rs.close();
      rs = null;

      return result;
   }

   /**
    * Reads from a txt file and returns the list of cells.
    * 
    * @param reader - The input stream reader.
    * @param rowDelimiter - The row delimiter.
    * @param columnDelimiter - The column delimiter.
    * @return The list of cells.
    * @throws Exception
    */
   public ObnoTec.Util.List easy_ReadTXTFile_AsList(InputStreamReader reader,
         String rowDelimiter, String columnDelimiter)
         throws Exception {
      ResultSet rs = easy_ReadTXTFile_AsResultSet(reader, rowDelimiter,
            columnDelimiter);
      int totalFieldCount = rs.getMetaData().getColumnCount();

      ObnoTec.Util.List result = new ObnoTec.Util.List();

      while (rs.next()) {
         ObnoTec.Util.List currentRow = new ObnoTec.Util.List(totalFieldCount);

         for (int i = 0; i < totalFieldCount; i++) {
            currentRow.addElement(rs.getString(i + 1));
         }

         result.addElement(currentRow);
      }

      rs.close();
      rs = null;

      return result;
   }

   /**
    * Reads from a txt file and returns the list of cells.
    * 
    * @param filePath - The file path.
    * @param charset - The charset name.
    * @param rowDelimiter - The row delimiter.
    * @param columnDelimiter - The column delimiter.
    * @return The list of cells.
    * @throws Exception
    */
   public ObnoTec.Util.List easy_ReadTXTFile_AsList(String filePath,
         String charset, String rowDelimiter,
         String columnDelimiter)
         throws Exception {
      // InputStreamReader throws UnsupportedEncodingException for an unknown charset name. By then
      // the file has already been opened.
      return easy_ReadTXTFile_AsList(new InputStreamReader(
            new FileInputStream(filePath), charset),
            rowDelimiter, columnDelimiter);
   }

   /**
    * Reads a csv file and returns the list of cells.
    * 
    * @param filePath - The file path.
    * @return The list of cells.
    * @throws Exception
    */
   public ObnoTec.Util.List easy_ReadCSVFile_AsList(String filePath)
         throws Exception {
      // CSV is read with fixed delimiters: "\r\n" between rows and "," between columns.
      return easy_ReadTXTFile_AsList(filePath, "\r\n", ",");
   }

   /**
    * Reads from a csv file and returns the list of cells.
    * 
    * @param is - The input stream.
    * @return The list of cells.
    * @throws Exception
    */
   public ObnoTec.Util.List easy_ReadCSVFile_AsList(InputStream is)
         throws Exception {
      return easy_ReadTXTFile_AsList(is, "\r\n", ",");
   }

   /**
    * Reads from a csv file and returns the list of cells.
    * 
    * @param reader - The input stream reader.
    * @return The list of cells.
    * @throws Exception
    */
   public ObnoTec.Util.List easy_ReadCSVFile_AsList(InputStreamReader reader)
         throws Exception {
      return easy_ReadTXTFile_AsList(reader, "\r\n", ",");
   }

   /**
    * Reads from a csv file and returns the list of cells.
    * 
    * @param filePath - The file path.
    * @param charset - The charset name.
    * @return The list of cells.
    * @throws Exception
    */
   public ObnoTec.Util.List easy_ReadCSVFile_AsList(String filePath,
         String charset) throws Exception {
      return easy_ReadTXTFile_AsList(new InputStreamReader(
            new FileInputStream(filePath), charset), "\r\n",
            ",");
   }

   /**
    * Writes a range of cells from the specified sheet (Worksheet) of an xls file
    * as XML to another file.
    * 
    * @param xmlFilePath - The file path, where the information will be wrote.
    * @param xlsFilePath - The path to the xls file.
    * @param sheetName - The sheet name.
    * @param firstRow - The first row number in the range (zero based).
    * @param firstCol - The first column number in the range (zero based).
    * @param lastRow - The last row number in the range (zero based).
    * @param lastCol - The last column number in the range (zero based).
    * @throws Exception
    */
   public boolean easy_ReadXLSSheet_AsXML(String xmlFilePath,
         String xlsFilePath, String sheetName,
         int firstRow, int firstCol, int lastRow, int lastCol)
         throws Exception {

      // One range of four ints in the order first row, first column, last row, last column, all
      // zero based.
      List ranges = new List();
      ranges.addElement(new int[] { firstRow, firstCol, lastRow,
            lastCol });

      return writeWorksheetToFile(xmlFilePath, xlsFilePath,
            sheetName, ranges, false);
   }

   /**
    * Writes a sheet (Worksheet) of an xls file as XML to another file.
    * 
    * @param xmlFilePath - The file path, where the information will be wrote.
    * @param xlsFilePath - The path to the xls file.
    * @param sheetName - The sheet name.
    * @throws Exception
    */
   public boolean easy_ReadXLSSheet_AsXML(String xmlFilePath,
         String xlsFilePath, String sheetName)
         throws Exception {
      List ranges = new List();
      // With getAll true, the whole sheet is written and the range values are never read on that
      // path.
      ranges.addElement(new int[] { 0, 0, 0, 0 });

      return writeWorksheetToFile(xmlFilePath, xlsFilePath,
            sheetName, ranges, true);
   }

   /**
    * Writes a range of cells from the specified sheet (Worksheet) of an xls file
    * as XML to another file.
    * 
    * @param xmlFilePath - The file path, where the information will be wrote.
    * @param xlsFilePath - The path to the xls file.
    * @param sheetName - The sheet name.
    * @param range - The range, defined in Excel format (E.g.: "A1:B2").
    * @throws Exception
    */
   public boolean easy_ReadXLSSheet_AsXML(String xmlFilePath,
         String xlsFilePath, String sheetName, String range) throws Exception {

      // A range that cannot be parsed throws an unchecked exception. An unreadable file or stream
      // instead returns false.
      ObnoTec.Util.List rangeList = RangeParser.parse(range);
      if (rangeList == null) {
         throw new RuntimeException(
               "Invalid range parameter! Must be a cell reference, range or union of ranges.");
      }

      return writeWorksheetToFile(xmlFilePath, xlsFilePath,
            sheetName, rangeList, false);
   }

   /**
    * Writes a range of cells from the specified sheet (Worksheet) of an xls stream
    * as XML to an output stream.
    * 
    * @param os - The output stream.
    * @param is - The input stream.
    * @param sheetName - The sheet name.
    * @param firstRow - The first row number in the range (zero based).
    * @param firstCol - The first column number in the range (zero based).
    * @param lastRow - The last row number in the range (zero based).
    * @param lastCol - The last column number in the range (zero based).
    * @throws Exception
    */
   public boolean easy_ReadXLSSheet_AsXML(OutputStream os, InputStream is,
         String sheetName, int firstRow, int firstCol,
         int lastRow, int lastCol)
         throws Exception {
      List ranges = new List();
      ranges.addElement(new int[] { firstRow, firstCol, lastRow,
            lastCol });

      return writeWorksheetToStream(os, is, sheetName, ranges,
            false);
   }

   /**
    * Writes a sheet (Worksheet) of an xls stream as XML to an output stream.
    * 
    * @param os - The output stream.
    * @param is - The input stream.
    * @param sheetName - The sheet name.
    * @throws Exception
    */
   public boolean easy_ReadXLSSheet_AsXML(OutputStream os, InputStream is,
         String sheetName) throws Exception {
      List ranges = new List();
      ranges.addElement(new int[] { 0, 0, 0, 0 });

      return writeWorksheetToStream(os, is, sheetName, ranges, true);
   }

   /**
    * Writes a range of cells from the specified sheet (Worksheet) of an xls stream
    * as XML to an output stream.
    * 
    * @param os - The output stream.
    * @param is - The input stream.
    * @param sheetName - The sheet name.
    * @param range - The range, defined in Excel format (E.g.: "A1:B2").
    * @throws Exception
    */
   public boolean easy_ReadXLSSheet_AsXML(OutputStream os, InputStream is,
         String sheetName, String range) throws Exception {

      ObnoTec.Util.List rangeList = RangeParser.parse(range);
      if (rangeList == null) {
         throw new RuntimeException(
               "Invalid range parameter! Must be a cell reference, range or union of ranges.");
      }

      return writeWorksheetToStream(os, is, sheetName,
            rangeList, false);
   }

   /**
    * Writes a range of cells from the active sheet (Worksheet) of an xls file
    * as XML to another file.
    * 
    * @param xmlFilePath - The file path, where the information will be wrote.
    * @param xlsFilePath - The path to the xls file.
    * @param rowStart - The first row number in the range (zero based).
    * @param colStart - The first column number in the range (zero based).
    * @param rowEnd - The last row number in the range (zero based).
    * @param colEnd - The last column number in the range (zero based).
    * @throws Exception
    */
   public boolean easy_ReadXLSActiveSheet_AsXML(String xmlFilePath,
         String xlsFilePath, int rowStart, int colStart, int rowEnd,
         int colEnd) throws Exception {
      List ranges = new List();
      ranges.addElement(new int[] { rowStart, colStart, rowEnd,
            colEnd });

      // A null sheet name selects the active sheet, for every ActiveSheet overload.
      return writeWorksheetToFile(xmlFilePath, xlsFilePath,
            null, ranges, false);
   }

   /**
    * Writes the active sheet (Worksheet) of an xls file as XML to another file.
    * 
    * @param xmlFilePath - The file path, where the information will be wrote.
    * @param xlsFilePath - The path to the xls file.
    * @throws Exception
    */
   public boolean easy_ReadXLSActiveSheet_AsXML(String xmlFilePath,
         String xlsFilePath) throws Exception {
      List ranges = new List();
      ranges.addElement(new int[] { 0, 0, 0, 0 });

      return writeWorksheetToFile(xmlFilePath, xlsFilePath,
            null, ranges, true);
   }

   /**
    * Writes a range of cells from the active sheet (Worksheet) of an xls file
    * as XML to another file.
    * 
    * @param xmlFilePath - The file path, where the information will be wrote.
    * @param xlsFilePath - The path to the xls file.
    * @param range - The range, defined in Excel format (E.g.: "A1:B2").
    * @throws Exception
    */
   public boolean easy_ReadXLSActiveSheet_AsXML(String xmlFilePath,
         String xlsFilePath, String range) throws Exception {
      ObnoTec.Util.List rangeList = RangeParser.parse(range);
      if (rangeList == null) {
         throw new RuntimeException(
               "Invalid range parameter! Must be a cell reference, range or union of ranges.");
      }

      return writeWorksheetToFile(xmlFilePath, xlsFilePath,
            null, rangeList, false);
   }

   /**
    * Writes a range of cells from the active sheet (Worksheet) of an xls stream
    * as XML to an output stream.
    * 
    * @param os - The output stream.
    * @param is - The input stream.
    * @param rowStart - The first row number in the range (zero based).
    * @param colStart - The first column number in the range (zero based).
    * @param rowEnd - The last row number in the range (zero based).
    * @param colEnd - The last column number in the range (zero based).
    * @throws Exception
    */
   public boolean easy_ReadXLSActiveSheet_AsXML(OutputStream os,
         InputStream is, int rowStart, int colStart, int rowEnd,
         int colEnd) throws Exception {
      List ranges = new List();
      ranges.addElement(new int[] { rowStart, colStart, rowEnd,
            colEnd });

      return writeWorksheetToStream(os, is, null, ranges, false);
   }

   /**
    * Writes the active sheet (Worksheet) of an xls stream as XML to an output stream.
    * 
    * @param os - The output stream.
    * @param is - The input stream.
    * @throws Exception
    */
   public boolean easy_ReadXLSActiveSheet_AsXML(OutputStream os,
         InputStream is) throws Exception {
      List ranges = new List();
      ranges.addElement(new int[] { 0, 0, 0, 0 });

      return writeWorksheetToStream(os, is, null, ranges, true);
   }

   /**
    * Writes a range of cells from the active sheet (Worksheet) of an xls stream
    * as XML to an output stream.
    * 
    * @param os - The output stream.
    * @param is - The input stream.
    * @param range - The range, defined in Excel format (E.g.: "A1:B2").
    * @throws Exception
    */
   public boolean easy_ReadXLSActiveSheet_AsXML(OutputStream os,
         InputStream is, String range) throws Exception {
      ObnoTec.Util.List rangeList = RangeParser.parse(range);
      if (rangeList == null) {
         throw new RuntimeException(
               "Invalid range parameter! Must be a cell reference, range or union of ranges.");
      }

      return writeWorksheetToStream(os, is, null, rangeList, false);
   }

   /**
    * Opens both files and delegates. An open failure returns false with the message in errorLog.
    */
   private boolean writeWorksheetToFile(String xmlFilePath,
         String xlsFilePath, String sheetName, List ranges,
         boolean getAll) throws Exception {
      OutputStream os = null;
      InputStream is = null;

      try {
         // The output file is opened first, so an existing file at xmlFilePath is already
         // truncated even if the input file then fails to open.
         os = new FileOutputStream(xmlFilePath);
      } catch (Exception e) {
         ErrorLogger.log(e);
         errorLog += e.getMessage() + "\n\r";
         if (os != null) {
            os.close();
         }

         return false;
      }

      try {
         is = new FileInputStream(xlsFilePath);
      } catch (Exception e) {
         ErrorLogger.log(e);
         errorLog += e.getMessage() + "\n\r";
         if (is != null) {
            is.close();
         }

         if (os != null) {
            os.close();
         }

         return false;
      }

      return writeWorksheetToStream(os, is, sheetName, ranges, getAll);
   }

   /**
    * Ranged export goes through a result set and the XML writer. Whole-sheet export reads the
    * compound file directly and lets the loader write to os.
    */
   private boolean writeWorksheetToStream(OutputStream os,
         InputStream is, String sheetName, List ranges,
         boolean getAll) throws Exception {
      errorLog = "";

      ResultSetXmlWriter writer;
      if (!getAll) {
         ResultSet rs = queryXlsStream(is, sheetName, ranges, getAll);
         // A null result set means the query already failed. Its reasons are expected in errorLog.
         if (rs == null) {
            return false;
         }
         writer = new ResultSetXmlWriter(null);
         return writer.write(os, rs);
      }

      // Smaller buffer and block sizes for the whole-sheet path. These are the same static fields
      // that loadDocumentStream sets.
      BufferLimits.bufferSize = 64 * 1024;
      BufferLimits.blockSize = 256;
      relay(is, os);

      try {
         OleStreamReader oleSReader = new OleStreamReader(is);
         ObnoTec.Util.List recordReaderOutput = new ObnoTec.Util.List();
         Object[] oOffsets = new Object[5];
         BiffRecordReader recordReader = new BiffRecordReader();

         if (!recordReader.readDirectoryEntries(oleSReader, recordReaderOutput,
               oOffsets)) {
            errorLog += recordReader.getErrors();
            oleSReader.close();
            return false;
         }

         outputLog += recordReader.getLog();

         StorageEntry workbookStorageEntry = null;
         StorageEntry ownerRootEntry = null;
         boolean workbookEntryFlag = false;
         boolean isWorkbook = false;

         // Each entry is {name, StorageEntry, "true" or other flag text}. The first entry named
         // "Workbook", "WORKBOOK" or "Book" is used and later ones are ignored. For "Root Entry",
         // the last one seen wins.
         for (int nr = 0; nr < recordReaderOutput.size(); nr++) {
            Object[] leaf = (Object[]) recordReaderOutput
                  .elementAt(nr);
            if (leaf[0].equals("Root Entry")) {
               ownerRootEntry = (StorageEntry) leaf[1];
            } else if ((leaf[0].equals("Workbook") ||
                  leaf[0].equals("WORKBOOK") ||
                  leaf[0].equals("Book"))
                  && !isWorkbook) {
               workbookStorageEntry = (StorageEntry) leaf[1];
               workbookEntryFlag = leaf[2].equals("true");
               isWorkbook = true;
            }
         }

         if (recordReaderOutput != null) {
            recordReaderOutput.clear();
            recordReaderOutput = null;
         }

         WorkbookLoader workbookLoader = new WorkbookLoader();

         // When no workbook entry was found, null and false are passed on, and the loader decides
         // how to report it.
         boolean ok = workbookLoader.load(this, sheetName, os,
               oleSReader, oOffsets, workbookStorageEntry, workbookEntryFlag,
               ownerRootEntry,
               recordReader.getHeaderData(), sheetNames);

         // Loader errors are copied before checking ok, so they are kept when the load fails.
         errorLog += workbookLoader.getErrors();

         if (!ok) {
            return false;
         }

         // The stream buffers and storage entries are released only after a successful load.
         oOffsets = null;
         oleSReader.releaseBuffers();
         oleSReader.close();
         if (workbookStorageEntry != null) {
            workbookStorageEntry.release();
            workbookStorageEntry = null;
         }
         if (ownerRootEntry != null) {
            ownerRootEntry.release();
            ownerRootEntry = null;
         }

         System.gc();
      } catch (Exception ex) {
         ErrorLogger.log(ex);
         errorLog += ex.getMessage() + "\n\r";
         if (ExcelOptions.DisplayErrors()) {
            System.out.println("End writing with ERROR.");
         }
         return false;
      }

      System.gc();

      return true;
   }

   /**
    * Each range is {startRow, startCol, endRow, endCol}. With getAll true, no check is made. Equal
    * start and end pass, for example startRow 5 and endRow 5 is a one-row range. The first failing
    * range throws, after its message is added to errorLog.
    */
   private void validateRanges(List ranges, boolean getAll)
         throws Exception {

      for (int i = 0; i < ranges.size(); i++) {

         int[] sheetRange = (int[]) ranges.elementAt(i);

         int startRow = sheetRange[0];
         int startCol = sheetRange[1];
         int endRow = sheetRange[2];
         int endCol = sheetRange[3];

         if (!getAll && !BufferLimits.isValidCellPosition(startRow, startCol)) {
            if (ExcelOptions.DisplayErrors()) {
               System.out
                     .println("Invalid position for the first cell!");
            }

            errorLog += "Invalid position for the first cell!!\n\r";
            throw new Exception("Invalid position for the first cell!!");
         }

         if (!getAll && !BufferLimits.isValidCellPosition(endRow, endCol)) {
            if (ExcelOptions.DisplayErrors()) {
               System.out
                     .println("Invalid position for the last cell!");
            }

            errorLog += "Invalid position for the last cell!!\n\r";
            throw new Exception("Invalid position for the last cell!!");
         }

         if (!getAll && startRow > endRow) {
            if (ExcelOptions.DisplayErrors()) {
               System.out
                     .println("The endRow index must be greater than the "
                           +
                           "index of the startRow!");
            }

            errorLog += "The endRow index must be greater than the index"
                  +
                  " of the startRow!\n\r";
            throw new Exception("The endRow index must be greater than " +
                  "the index of the startRow!!!");
         }

         if (!getAll && startCol > endCol) {
            if (ExcelOptions.DisplayErrors()) {
               System.out
                     .println("The endColumn index must be greater than "
                           +
                           "the index of the startColumn!");
            }

            errorLog +=
                  "The endColumn index must be greater than the "
                        +
                        "index of the startColumn!\n\r";
            throw new Exception(
                  "The endColumn index must be greater than the index "
                        +
                        "of the startColumn!!!");
         }
      }
   }

   /**
    * Writes an Excel worksheet using an output stream.
    * 
    * @param oos - The output stream.
    * @param sheetName - The sheet name.
    * @param startRow - The first row number in the range (zero based).
    * @param startCol - The first column number in the range (zero based).
    * @param endRow - The last row number in the range (zero based).
    * @param endCol - The last column number in the range (zero based).
    * @return true if everything is ok, false otherwise.
    * @throws Exception
    */
   public boolean easy_ReadExcelWorksheet_AsXML(OutputStream oos,
         String sheetName, int startRow, int startCol,
         int endRow, int endCol) throws Exception {

      ExcelWorksheet xlsWorksheet = null;

      try {
         // Looks up the sheet and requires it to be an ExcelWorksheet. A sheet of another type at
         // that position is reported the same way as a missing name.
         int iSheetIndex = easy_getSheetPosition(sheetName);
         if (iSheetIndex < 0) {
            // Added here and again by the catch below, so errorLog holds the message twice. The
            // method returns false and does not throw.
            errorLog += "Sheet not found!\n\r";
            throw new Exception("Sheet not found!");
         }

         ExcelSheet excelSheet = easy_getSheetAt(iSheetIndex);
         if (!(excelSheet instanceof ExcelWorksheet)) {
            errorLog += "Sheet not found!\n\r";
            throw new Exception("Sheet not found!");
         }

         xlsWorksheet = (ExcelWorksheet) excelSheet;
      } catch (Exception e) {
         ErrorLogger.log(e);
         errorLog += e.getMessage() + "\n\r";
         return false;
      }

      List ranges = new List();
      ranges.addElement(new int[] { startRow, startCol, endRow,
            endCol });

      return writeWorksheetAsXML(oos, xlsWorksheet, ranges, false);
   }

   /**
    * Writes an Excel worksheet using a file output stream.
    * 
    * @param filePath - The file path.
    * @param sheetName - The sheet name.
    * @param startRow - The first row number in the range (zero based).
    * @param startCol - The first column number in the range (zero based).
    * @param endRow - The last row number in the range (zero based).
    * @param endCol - The last column number in the range (zero based).
    * @return true if everything is ok, false otherwise.
    * @throws Exception
    */
   public boolean easy_ReadExcelWorksheet_AsXML(String filePath,
         String sheetName, int startRow, int startCol,
         int endRow, int endCol) throws Exception {
      ExcelWorksheet xlsWorksheet = null;

      try {
         int iSheetIndex = easy_getSheetPosition(sheetName);
         if (iSheetIndex < 0) {
            errorLog += "Sheet not found!\n\r";
            throw new Exception("Sheet not found!");
         }

         ExcelSheet excelSheet = easy_getSheetAt(iSheetIndex);
         if (!(excelSheet instanceof ExcelWorksheet)) {
            errorLog += "Sheet not found!\n\r";
            throw new Exception("Sheet not found!");
         }

         xlsWorksheet = (ExcelWorksheet) excelSheet;
      } catch (Exception e) {
         ErrorLogger.log(e);
         errorLog += e.getMessage() + "\n\r";
         return false;
      }

      List ranges = new List();
      ranges.addElement(new int[] { startRow, startCol, endRow,
            endCol });

      return writeWorksheetAsXMLFile(filePath, xlsWorksheet, ranges,
            false);
   }

   /**
    * Writes an Excel worksheet using an output stream.
    * 
    * @param oos - The output stream.
    * @param sheetName - The sheet name.
    * @return true if everything is ok, false otherwise.
    * @throws Exception
    */
   public boolean easy_ReadExcelWorksheet_AsXML(OutputStream oos,
         String sheetName) throws Exception {
      ExcelWorksheet xlsWorksheet = null;

      try {
         int iSheetIndex = easy_getSheetPosition(sheetName);
         if (iSheetIndex < 0) {
            errorLog += "Sheet not found!\n\r";
            throw new Exception("Sheet not found!");
         }

         ExcelSheet excelSheet = easy_getSheetAt(iSheetIndex);
         if (!(excelSheet instanceof ExcelWorksheet)) {
            errorLog += "Sheet not found!\n\r";
            throw new Exception("Sheet not found!");
         }

         xlsWorksheet = (ExcelWorksheet) excelSheet;
      } catch (Exception e) {
         ErrorLogger.log(e);
         errorLog += e.getMessage() + "\n\r";
         return false;
      }

      List ranges = new List();
      // The range covers the whole table, zero based. For 10 rows and 4 columns it is {0, 0, 9,
      // 3}. An empty table gives -1 for the last row or column.
      ranges.addElement(new int[] {
            0,
            0,
            xlsWorksheet.easy_getExcelTable().RowCount() - 1,
            xlsWorksheet.easy_getExcelTable().ColumnCount() - 1
      });

      return writeWorksheetAsXML(oos, xlsWorksheet, ranges, true);
   }

   /**
    * Writes an Excel worksheet using a file output stream.
    * 
    * @param filePath - The file path.
    * @param sheetName - The sheet name.
    * @return true if everything is ok, false otherwise.
    * @throws Exception
    */
   public boolean easy_ReadExcelWorksheet_AsXML(String filePath,
         String sheetName) throws Exception {
      ExcelWorksheet xlsWorksheet = null;

      try {
         int iSheetIndex = easy_getSheetPosition(sheetName);
         if (iSheetIndex < 0) {
            errorLog += "Sheet not found!\n\r";
            throw new Exception("Sheet not found!");
         }

         ExcelSheet excelSheet = easy_getSheetAt(iSheetIndex);
         if (!(excelSheet instanceof ExcelWorksheet)) {
            errorLog += "Sheet not found!\n\r";
            throw new Exception("Sheet not found!");
         }

         xlsWorksheet = (ExcelWorksheet) excelSheet;
      } catch (Exception e) {
         ErrorLogger.log(e);
         errorLog += e.getMessage() + "\n\r";
         return false;
      }

      List ranges = new List();
      ranges.addElement(new int[] {
            0,
            0,
            xlsWorksheet.easy_getExcelTable().RowCount() - 1,
            xlsWorksheet.easy_getExcelTable().ColumnCount() - 1
      });

      return writeWorksheetAsXMLFile(filePath, xlsWorksheet, ranges,
            true);
   }

}
