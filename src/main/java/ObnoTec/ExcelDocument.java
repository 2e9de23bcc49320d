package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.FileProperties.writer.DocumentSummaryInformationWriter;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Themes.ExcelTheme;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.Objects.Internal.BuildInfo;
import ObnoTec.Util.crypto.KeyDerivation;
import ObnoTec.Util.html.HtmlLexer;
import ObnoTec.Util.io.CompoundFileWriter;
import ObnoTec.Util.io.OleStreamReader;
import ObnoTec.Util.io.TempDirectoryDeleter;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.security.DomParser;
import ObnoTec.Util.security.XmlWriter;
import ObnoTec.Util.signing.VerificationKey;
import ObnoTec.biff.BiffRecord;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.biff.CalcModeRecord;
import ObnoTec.biff.PasswordRecord;
import ObnoTec.biff.ProtectRecord;
import ObnoTec.biff.TabCountRecord;
import ObnoTec.biff.WindowProtectRecord;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.io.biff.DateParser;
import ObnoTec.io.biff.ErrorFormulaResult;
import ObnoTec.io.biff.FormulaResult;
import ObnoTec.io.biff.NumberFormulaResult;
import ObnoTec.io.biff.StringFormulaResult;
import ObnoTec.loader.HtmlConverter;
import ObnoTec.loader.RangeParser;
import ObnoTec.loader.TextFileReader;
import ObnoTec.loader.WorkbookLoader;
import ObnoTec.loader.XmlSpreadsheetImporter;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.CompoundFileHeader;
import ObnoTec.ole.DirectoryEntry;
import ObnoTec.ole.StorageEntry;
import ObnoTec.ole.encryption.EncryptionInfo;
import ObnoTec.writer.DocPropsWriter;
import ObnoTec.writer.SharedFormulaWriter;
import ObnoTec.writer.SharedStringsWriter;
import ObnoTec.xlsb.BinaryFormatPreparer;
import ObnoTec.xlsx.ExtractedPackageLoader;
import ObnoTec.xlsx.PackageExtractor;
import ObnoTec.xlsx.ResultSetXmlWriter;
import ObnoTec.xlsx.encryption.ContainerFormatDetector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.Random;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Worksheet and chart sheet tabs share ExcelTabs in one order, and SheetCount counts both kinds.
 * <p>
 * Document that loads a workbook from a package or an encrypted compound file, reads delimited
 * text into lists, and writes worksheet cells as XML. Problems are appended to errorLog as text
 * rather than thrown. Only the range-parsing overloads and validateRanges throw for bad input.
 * <p>
 * Class provided user-friendly methods to work with Excel documents.
 * <p>
 * Reads Excel worksheets as lists or as XML.
 * <p>
 * Reads XLSB documents through public overloads that differ only in source (file path or stream),
 * result type (ResultSet or List), area (whole sheet, row and column bounds, or an A1-style range)
 * and blank-cell handling. Each one builds a list of ranges and hands it to a shared reader.
 * <p>
 * Public entry points that load text, CSV, HTML and XML Spreadsheet data into this document, write
 * a sheet out as text, CSV or HTML, and read XLSB sheets as lists or XML. Most I/O and import
 * failures are logged, appended to errorLog and reported as a false return or a silent return. An
 * unparsable range string and equal row and column delimiters throw instead.
 * <p>
 * ExcelDocument object represents an excel document or workbook.
 * <p>
 * Holds all ExcelTab objects and provides methods to write an Excel file from a list.
 * <p>
 * <p>
 * </p><div class="ja">
 * Clasa care modeleaza structura generica a unui document Excel.
 * </div><div class="en">
 * Class which models the generic structure of an Excel document.
 * </div>
 * <p>
 * Excel document holding worksheets and chart sheets.
 */
public class ExcelDocument {

    private String encodedText = "Qlghpxh$pchkmqg%qepg%gshu%qsw\"rdxfj%fyutjqx#offllpj#rdoj=$";
    private String productName = "ObnoTec Professional for JAVA";
    private String productVersion = "9.3.0";

    public ExcelDocument() {
        this.initialize();
    }

    /**
     * Worksheets are named Sheet1 to SheetN; a count of zero or less adds none.
     */
    public ExcelDocument(int numSheets) {
        this.initialize();
        for (int ct = 0; ct < numSheets; ct++) {
            this.easy_addWorksheet(new ExcelWorksheet("Sheet" + (ct + 1)));
        }
    }

    public ExcelDocument(int numSheets, int numChartSheets) {
        this.initialize();
        for (int ct = 0; ct < numSheets; ct++) {
            this.easy_addWorksheet(new ExcelWorksheet("Sheet" + (ct + 1)));
        }
        // Chart sheets are added after all worksheets, so the tab order is Sheet1..SheetN, then
        // Chart1..ChartM.
        for (int ct = 0; ct < numChartSheets; ct++) {
            this.easy_addChart(new ExcelChartSheet("Chart" + (ct + 1)));
        }

    }

    private void initialize() {
        ExcelTabs = new List();
        // Stays -1 until a sheet is selected; the constructors that add sheets do not change it
        // here.
        currentSheet = -1;
        options = new ExcelOptions();
        lstCircularReferences = new List();
        summaryInformation = new SummaryInformation();
        documentSummaryInformation = new DocumentSummaryInformation();
        externalLinks = new ExternalLinks();
        structureProtected = false;
        windowProtected = false;
        setTheme("Office Theme");

        // BufferLimits fields are static and shared by every document in the process. Creating a
        // document resets them to 1,048,576 and 16,384, overriding what an earlier XLS load set.
        BufferLimits.maxRows = 1024 * 1024;
        BufferLimits.maxColumns = 16384;
        license = new License();
    }

   /**
    * Accumulates messages, each ending in "\n\r". loadDocumentStream and writeWorksheetToStream
    * reset it at their start, so after those calls it describes only that call.
    */
    /** the error log */
    /**
     * Entries end with "\n\r". It is reset at the start of each read in readResultSetInTempDir. An
     * open failure in a path-based method returns null before that reset, so its message stays in
     * the log.
     */
    /**
     * The error log
     */
	/**
	 * Messages accumulate here, each ending in "\n\r".
	 */
    /**
     * Accumulates messages, each ending in "\n\r". Some loaders clear it on entry and others only
     * append, so its contents depend on which method ran last.
     */
    /**
     * This is reset at the start of each write method. Every entry ends in "\n\r".
     */
    /**
     * Collects one message per reported failure, each ending in "\n\r". The message is appended
     * before the matching exception is thrown, so the text remains even when the caller catches
     * the exception.
     */
    /**
     * errorLog collects failure text across calls on this instance.
     */
    private String errorLog = "";
   /**
    * Only ever appended to in this class, so it grows across every whole-sheet export made with
    * this instance.
    */
    /** the output log */
    /**
     * Collects loader output from every read. Nothing resets it.
     */
    /**
     * Appended with the loader's output text after each extraction-path write. Unlike errorLog,
     * writeXml does not clear it.
     */
    /**
     * This is never reset; each XLS write appends the loader's output log to it.
     */
    private String outputLog = "";
    /**
     * openLicenseStream declares a local of the same name, so the license lookup neither reads nor
     * writes this field.
     */
    private License license;
    // Trace of the license lookup
    String diagnosticLog = "";
   /**
    * The biff workbook
    */
    /**
     * the workbook represented by this ExcelDocument.
     */
    /**
     * Created by initWorkbook when first needed. The add, chart-add and protection methods create
     * it when it is null. Insert, remove and macro removal dereference it directly, so a workbook
     * must already exist before they are called.
     */
    protected BiffWorkbook workbook;
   /**
    * The document's options
    */
    private ExcelOptions options;
    protected List lstCircularReferences;
    /*******************************************************************************
     * INTERNAL USE ONLY
     *******************************************************************************/
    /** Class member for Summary Information Properties of document. */
    /**
     * Summary information of the document
     */
    //proprietati document
    private SummaryInformation summaryInformation;
    /** Class member for Summary Document Information Properties of document. */
    /** Information about the excel document*/
    /**
     * The DocumentSummaryInformation
     */
	// document properties
    /**
     * Document Summary information of the document
     */
    private DocumentSummaryInformation documentSummaryInformation;
    // Tree of the VBA project storage, when the loaded file has one
   /**
    * root of the parsed tree
    */
    /**
     * storage tree used when writing the OLE storages.
     */
    /** Root of the VB macros tree*/
    protected TreeNode VB;
    /** Root of the pivot cache storage (_SX_DB_CUR) tree*/
    protected TreeNode chartTree;
    /**
     * Holds ExcelSheet elements in tab order; the HTML export looks sheets up by their position in
     * this list.
     */
    /**
     * Vector of type ExcelTab (Sheet) that the file contains
     */
    /** List of sheets from the document*/
    protected List ExcelTabs;
    /** Index of the active sheet from the document*/
    private int currentSheet;
    private ExcelTheme theme;

    /**
     *
     * @return Returns a string containing the encountered error messages while
     * performing operations on the ExcelDocument object.
     */
    public String easy_getError() {
        return this.errorLog;
    }

    /**
     *
     * @return Returns a string containing the warning messages generated while
     * performing operations on the ExcelDocument object.
     */
    public String easy_getWarnings() {
        return this.outputLog;
    }

    /**
     * The method returns the "license" object of this document.
     */
    public License getLicenseSetup() {
        return this.license;
    }

    /**
     * The method returns a brief description of the ObnoTec version and the copyright.
     */
    public String getVersionInfo() {
        return productName + " v" + productVersion + ". Copyright (c) 2000-" + BuildInfo.getInstance().getYear() + " Example Software Corp";
    }

    /**
     * The method returns the folder that holds the library's code.
     */
    public String getLibraryPath() throws URISyntaxException {
        // toURI().getPath() decodes escapes such as %20. For a jar the location is the jar file,
        // so getParent gives its folder; for a class directory it gives that directory's parent.
        String finalpath = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        return new File(finalpath).getParent();
    }

    /**
     * The method returns the number of sheets (worksheets and chart sheets) in the
     * specified workbook.
     */
    public int SheetCount() {
        return ExcelTabs.size();
    }
   /**
    * Path to the document file.
    */
    /**
     * Directory of the last file read, ending in FILE_SEPARATOR, or "" when unset. Every read on
     * this instance writes it, and the stream readers fall back to it, so two reads on one
     * instance at the same time share this value.
     */
    /**
     * The directory of the document being processed
     */
	/**
	 * Directory of the document being read. When set by this class it ends in FILE_SEPARATOR,
	 * e.g. "/data/in/" for "/data/in/Book1.xlsb". Empty means no file-path call has set it, and
	 * stream calls then use the working directory.
	 */
    /**
     * The path handed to the HTML importer and exporter along with FILE_SEPARATOR. Every HTML path
     * resets it to "" when it finishes, so the next call does not inherit it.
     */
    /**
     * The path-based HTML writer and the HTML converter read this field. The HTML writer clears it
     * again when it finishes.
     */
    /**
     * Empty means the temporary folder is made under the working directory. During a write this
     * holds the temporary package path, and the write resets it to "" when it finishes.
     */
    protected String sDocumentFilePath = "";
   /**
    * The file separator from the system.
    */
    /** String containing the file separator for the specific operating system */
    /**
     * The system file separator
     */
	/**
	 * Used both to split incoming paths and to join temp paths. A path written with a different
	 * separator is not split, so it falls back to the working directory.
	 */
    /**
     * Instance field, not static, read from the JVM once per object. Used both to split paths and
     * to build them, so a path written with the other platform's separator is not recognised as
     * having a directory part.
     */
    //region Members
    protected String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * These hold the last structureProtection and windowProtection values passed to
     * setWorkbookProtection, and both are false until that is called; Clone copies them.
     * IsStructureProtected and IsWindowsProtected return them, not the contents of the protection
     * records.
     */
    private boolean structureProtected;
    private boolean windowProtected;
    private String companyName = "Example Software Corp";
    /**
     * One parser per document, reused by every XML Spreadsheet load on this instance.
     */
    private DomParser domParser = new DomParser();
   /**
    * Shared by all instances. It supplies the suffix that keeps temporary folder names apart
    * between loads.
    */
    /** Random class object used to produce the random name for the temporary folder
     * of an Excel file.
     */
    /**
     * Random source for temporary directory names
     */
	/**
	 * Static, so every instance draws temp-directory suffixes from one sequence.
	 */
    /**
     * Shared by every ExcelDocument, so the suffix draws are synchronized on it. nextInt() may be
     * negative, giving names such as "_-42".
     */
    private static final Random random = new Random();
    /**
     * synchronization purposes.
     */
    private final Object lock = new Object();
    /**
     * This count is shared by all instances and drives the repeating notice sheet.
     */
    private static int checkCount = 0;
    /**
     * When non-null, each successful read also passes the result set to updateRandomCell.
     */
    /**
     * Sheet Names
     */
    /**
     * sheetNames holds the notice title and text after a counting check that reaches the limit,
     * and is null otherwise.
     */
    private String[] sheetNames = null;
    private ExternalLinks externalLinks;
    /**
     * The encoded strings here are used only after passing through decodeEdition and must be kept
     * exactly as written.
     */
    private String encodedLabel = "^ry#cwh$uwsqmqi%d$gg{hprrju$okhhrvg%rj#Gfv}[NX#wrhyzeug3\rMw\"nv$iqwemgfjq$wq%xwh\"f#hhxjossgw#plejqwh\"tq$d\"uusgwhwmrp%drg\"xhvygw#iqxnusqojqx";

    /**
     * The method can be used to check if an Excel file is valid. Only the first
     * record of the workbook stream is read, so the method is faster than the load method.
     *
     * @param file is a filepath.
     * @return It returns a boolean true if the file is valid Excel, and false if invalid
     * file format is found or the file can't be opened.
     */
    public boolean easy_IsExcel(String file) throws IOException {
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Every logged message ends with "\n\r", so easy_getError returns them one after
            // another.
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
            if (inStream != null) {
                inStream.close();
            }

            return false;
        }
        return easy_IsExcel(inStream);
    }

    /**
     * The method can be used to check if an Excel file is valid. Only the first
     * record of the workbook stream is read, so the method is faster than the load method.
     *
     * @param inStream InputStream.
     * @return It returns a boolean true if the file is valid Excel, and false if invalid
     * file format is found.
     */
    public boolean easy_IsExcel(InputStream inStream) {
        this.errorLog = "";
        relay(inStream, null);
        OleStreamReader oleFileReader;
        oleFileReader = new OleStreamReader(inStream);
        BiffRecordReader biffRecordReader = new BiffRecordReader();
        List directoryStructure = new List();
        Object[] headerValues = new Object[5];

        boolean validRead = biffRecordReader.readDirectory(oleFileReader, directoryStructure, headerValues);
        if (validRead == false) {
            this.errorLog = this.errorLog + biffRecordReader.getErrors();
            oleFileReader.close();
            return false;
        }

        int workbookFound = 0;
        boolean readingXLS;
        StorageEntry workbookEntry = null;
        StorageEntry rootEntry = null;

        readingXLS = false;

        // The first Workbook, WORKBOOK or Book entry wins, as in the load; later ones are ignored.
        // The Root Entry is taken from whichever entry carries that name.
        for (int seek = 0; seek < directoryStructure.size(); ++seek) {
            Object[] curItem = (Object[]) directoryStructure.elementAt(seek);
            if (curItem[0].equals("Root Entry")) {
                rootEntry = (StorageEntry) curItem[1];
            } else if ((curItem[0].equals("Workbook") || curItem[0].equals("WORKBOOK") || curItem[0].equals("Book")) && workbookFound == 0) {
                workbookEntry = (StorageEntry) curItem[1];
                readingXLS = curItem[2].equals("true");
                workbookFound = 1;
            }
        }

        // Only the first record of the workbook stream is read, which is what keeps this check
        // cheaper than a full load.
        byte[] buffer = biffRecordReader.readRecordType(oleFileReader, headerValues, workbookEntry, readingXLS, rootEntry, 2);

        int recordType = ByteConversion.getInteger(buffer);

        // 0x0809 is the identifier of the BOF record
        if (recordType == 2057) {
            // Both outcomes release the directory list, the two storage entries and the reader's
            // buffers before returning.
            if (directoryStructure != null) {
                directoryStructure.clear();
                directoryStructure = null;
            }
            directoryStructure = null;
            if (workbookEntry != null) {
                workbookEntry.release();
                workbookEntry = null;
            }
            if (rootEntry != null) {
                rootEntry.release();
                rootEntry = null;
            }
            if (oleFileReader != null) {
                oleFileReader.releaseBuffers();
                oleFileReader.close();
            }
            return true;
        } else {
            if (directoryStructure != null) {
                directoryStructure.clear();
                directoryStructure = null;
            }
            directoryStructure = null;
            if (workbookEntry != null) {
                workbookEntry.release();
                workbookEntry = null;
            }
            if (rootEntry != null) {
                rootEntry.release();
                rootEntry = null;
            }
            if (oleFileReader != null) {
                oleFileReader.releaseBuffers();
                oleFileReader.close();
            }
            return false;
        }
    }

    /**
     * The method can be used to load an XLS file in a ExcelDocument object. The
     * path to the Excel file should be specified, starting from the root.
     *
     * @param file is a filepath.
     * @return true if the file was loaded.
     */
    public boolean easy_LoadXLSFile(String file) throws IOException {
        // A separator at index 0 or none at all falls back to the working directory. "/data/a.xls"
        // gives "/data/"; "a.xls" and "/a.xls" both give user.dir plus the separator.
        if (file.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = file.substring(0, 0 + file.lastIndexOf(FILE_SEPARATOR) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
        } catch (Exception ex) {
            sDocumentFilePath = "";
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
            if (inStream != null) {
                inStream.close();
            }

            return false;
        }
        return easy_LoadXLSFile(inStream);
    }

    /**
     * The method can be used to load an XLS file in a ExcelDocument object.
     *
     * @param inStream InputStream.
     * @return true if the file was loaded.
     */
    public boolean easy_LoadXLSFile(InputStream inStream
    ) {
        // Errors are cleared at the start of each load, while warnings in outputLog keep
        // accumulating across calls.
        this.errorLog = "";

        // The file overload sets this before delegating. A successful XLS load keeps it, so a
        // later stream load on the same object reuses that folder.
        if (sDocumentFilePath.length() == 0) {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        OleStreamReader oleFileReader;
        oleFileReader = new OleStreamReader(inStream);
        // Switches the shared buffer limits to 65,536 and 256 for every document, until a
        // constructor or an XLSX load sets them back.
        BufferLimits.maxRows = 64 * 1024;
        BufferLimits.maxColumns = 256;
        Object[] headerValues = new Object[5];
        List directoryStructure = new List();

        BiffRecordReader biffRecordReader = new BiffRecordReader();
        boolean validRead = biffRecordReader.readDirectory(oleFileReader, directoryStructure, headerValues);
        if (validRead == false) {
            this.errorLog = this.errorLog + biffRecordReader.getErrors();
            oleFileReader.close();
            return false;
        }
        this.outputLog += biffRecordReader.getWarnings();

        int workbookFound = 0;

        boolean readingXLS = false;
        StorageEntry rootEntry = null;
        StorageEntry workbookEntry = null;

        boolean hasVBA = false;
        boolean hasChartCache = false;

        for (int seek = 0; seek < directoryStructure.size(); ++seek) {
            Object[] curItem = (Object[]) directoryStructure.elementAt(seek);
            if (curItem[0].equals("Root Entry")) {
                rootEntry = (StorageEntry) curItem[1];
            } else if ((curItem[0].equals("Workbook") || curItem[0].equals("WORKBOOK") || (curItem[0].equals("Book"))) && workbookFound == 0) {
                workbookEntry = (StorageEntry) curItem[1];
                readingXLS = curItem[2].equals("true");
                workbookFound = 1;
            } else if (curItem[0].equals("_VBA_PROJECT_CUR")) {
                hasVBA = true;
            } else if (curItem[0].equals("_SX_DB_CUR")) {
                hasChartCache = true;
            }
        }

        boolean isDecrypted = false;

        WorkbookLoader wkbLoader = new WorkbookLoader();
        try {
            // The sheets and workbook are reset before loadWorkbook runs. A failure after this
            // point returns false without bringing back the previous contents.
            relay(inStream, null);
            this.removeAllSheets();
            this.initWorkbook(false);
            // The VBA and cache storages of an earlier load go with its workbook; this file's
            // are read below.
            this.VB = null;
            this.chartTree = null;

            // A false result means the workbook stream could not be decrypted; the errors of both
            // readers are appended and the load fails.
            isDecrypted = wkbLoader.loadWorkbook(this, this.workbook,
                    this.ExcelTabs, oleFileReader, headerValues,
                    workbookEntry, readingXLS, rootEntry, biffRecordReader.getContext(),
                    sDocumentFilePath, FILE_SEPARATOR);
            this.outputLog += wkbLoader.getWarnings();

            if (!isDecrypted) {
                this.errorLog = this.errorLog + wkbLoader.getErrors();
                this.errorLog = this.errorLog + biffRecordReader.getErrors();
                oleFileReader.releaseBuffers();
                oleFileReader.close();

                return false;
            }

            updateRandomCells();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            oleFileReader.releaseBuffers();

            oleFileReader.close();

            this.errorLog = this.errorLog + wkbLoader.getErrors();
            this.errorLog = this.errorLog + biffRecordReader.getErrors();

            return false;
        }

        // Each optional part has its own try, so a bad VBA project, chart cache or summary stream
        // only adds to the error log. The load still returns true.
        try {
            if (hasVBA) {
                // headerValues slots 2 and 3 are parsed from text as the small-block FAT start and
                // length, as named below. A non-numeric value throws, and the exception is caught
                // here.
                this.VB = wkbLoader.readVbaProject(oleFileReader, directoryStructure, rootEntry, Integer.parseInt(headerValues[2].toString()), Integer.parseInt(headerValues[3].toString()), biffRecordReader);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
        }

        try {
            if (hasChartCache) {
                this.chartTree = wkbLoader.readChartCache(oleFileReader, directoryStructure, rootEntry, Integer.parseInt(headerValues[2].toString()), Integer.parseInt(headerValues[3].toString()), biffRecordReader);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
        }

        try {
            int smallBlockFatStart = Integer.parseInt(headerValues[2].toString());
            int smallBlockLength = Integer.parseInt(headerValues[3].toString());

            wkbLoader.readSummaryInformation(this.getSummaryInformation(), this.getDocumentSummaryInformation(), oleFileReader, directoryStructure, rootEntry, smallBlockFatStart, smallBlockLength, biffRecordReader);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
        }


        // Reader errors are appended even on success, so easy_getError can be non-empty after true
        // is returned.
        this.errorLog = this.errorLog + biffRecordReader.getErrors();
        this.errorLog = this.errorLog + wkbLoader.getErrors();

        wkbLoader = null;
        if (directoryStructure != null) {
            directoryStructure.clear();
            directoryStructure = null;
        }
        if (rootEntry != null) {
            rootEntry.release();
            rootEntry = null;
        }

        oleFileReader.releaseBuffers();
        oleFileReader.close();
        // Only a request to the collector after the large read buffers were dropped.
        System.gc();

        return true;
    }

    /**
     * The method can be used to load an XLSX file in a ExcelDocument object.
     *
     * @param file is a filepath.
     * @return true if the file was loaded.
     */
    public boolean easy_LoadXLSXFile(String file) throws IOException {
        if (file.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = file.substring(0, 0 + file.lastIndexOf(FILE_SEPARATOR) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        FileInputStream inStream = null;

        try {
            inStream = new FileInputStream(file);
        } catch (Exception ex) {
            sDocumentFilePath = "";
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
            if (inStream != null) {
                inStream.close();
            }

            return false;
        }
        // The temporary folder is named after the file without its extension: "/data/a.xlsx" gives
        // "/data/a" plus "_" and a random number. A path with no dot is taken whole.
        return loadXlsxFromStream(inStream, file.replaceFirst("\\.[^.]*$", ""));
    }

    /**
     * The method can be used to load an XLSX file in a ExcelDocument object.
     *
     * @param inStream InputStream.
     * @return true if the file was loaded.
     */
    public boolean easy_LoadXLSXFile(InputStream inStream
    ) {
        if (sDocumentFilePath.length() == 0) {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }

        // With no file name available, the temporary folder prefix is placed in the document
        // folder, or in user.dir when none is set.
        return loadXlsxFromStream(inStream, sDocumentFilePath + "ObnoTec");
    }

    // Extracts the package into a temporary folder named after tempDirPrefix, decrypting it
    // first when it comes in an OLE container, then loads the workbook from that folder.
    private boolean loadXlsxFromStream(InputStream inStream, String tempDirPrefix) {
        try {
            this.errorLog = "";
            relay(inStream, null);
            boolean result = true;

            // Restores the shared limits to 1,048,576 rows and 16,384 columns, which an XLS load may have lowered.
            BufferLimits.maxRows = 1024 * 1024;
            BufferLimits.maxColumns = 16 * 1024;
            String outputFolder = "";
            try {
                synchronized (random) {
                    // nextInt can be negative, giving names such as "/data/a_-42". The generator
                    // is shared by all documents, hence the lock.
                    outputFolder = tempDirPrefix + "_" + random.nextInt();
                }

                File outputDir = new File(outputFolder);
                // An existing folder is left untouched and the load fails, so two loads never
                // write into or delete the same folder.
                if (outputDir.exists()) {
                    if (ExcelOptions.DisplayErrors()) {
                        System.out.println("The temporary directory already exists.");
                    }
                    return false;
                }
                outputDir.mkdir();

                ContainerFormatDetector cfd = new ContainerFormatDetector();

                InputStream bis = new BufferedInputStream(inStream);
                boolean extracted = true;
                // The mark lets the stream be rewound and reread as an OLE container if it is not
                // a plain package. Rewinding fails when extract has read past 2,048 bytes, and the
                // catch below then reports an invalid format.
                bis.mark(2048);
                extracted = cfd.extract(outputFolder, bis);

                // Not a plain package: the stream is treated as an encrypted container. It is
                // decrypted with the open password into EncryptedPackage.zip inside outputFolder,
                // and that file is extracted.
                if (!extracted) {
                    BiffRecordReader outerRdr;
                    List info;
                    info = new List();
                    outerRdr = new BiffRecordReader();
                    try {
                        bis.reset();
                    } catch (Exception ex) {
                        inStream.close();
                        this.errorLog = this.errorLog + "Invalid file format!\n\r";
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(this.errorLog);
                        }

                        (new TempDirectoryDeleter()).delete(outputDir);
                        return false;
                    }
                    OleStreamReader oleFileReader = new OleStreamReader(bis);


                    int[] packageEntryIndexes = new int[2];
                    boolean validRead;
                    // Fills packageEntryIndexes with the two values that decryptPackage needs next.
                    validRead = outerRdr.readContainerDirectory(oleFileReader, info, packageEntryIndexes);
                    if (validRead == false) {
                        inStream.close();
                        this.errorLog = this.errorLog + "Invalid file format!\n\r";
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(this.errorLog);
                        }

                        (new TempDirectoryDeleter()).delete(outputDir);
                        return false;
                    }

                    validRead = outerRdr.decryptPackage(easy_getOptions().getPasswordToOpen(), oleFileReader, info, packageEntryIndexes[0], packageEntryIndexes[1], outputFolder, FILE_SEPARATOR);
                    if (validRead == false) {
                        inStream.close();
                        this.errorLog = this.errorLog + outerRdr.getErrors();
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(outerRdr.getErrors());
                        }

                        (new TempDirectoryDeleter()).delete(outputDir);
                        return false;
                    }

                    // The caller's stream is closed here and replaced by a stream over the
                    // decrypted package file.
                    inStream.close();
                    String packageEncryptedPath = outputFolder + FILE_SEPARATOR + "EncryptedPackage.zip";
                    inStream = new FileInputStream(packageEncryptedPath);
                    extracted = cfd.extract(outputFolder, inStream);
                    if (!extracted) {
                        inStream.close();
                        this.errorLog = this.errorLog + "Invalid file format!\n\r";
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(this.errorLog);
                        }

                        (new TempDirectoryDeleter()).delete(outputDir);
                        return false;
                    }

                }
                // Closes whichever stream was extracted, so the stream overload always closes the
                // caller's stream once extraction succeeds.
                inStream.close();

                PackageExtractor packageExtractor;
                packageExtractor = new PackageExtractor();

                packageExtractor.process(outputFolder, FILE_SEPARATOR, this);

                ExtractedPackageLoader packageLoader = new ExtractedPackageLoader(sDocumentFilePath);
                // A workbook already set on this document is reused; otherwise one is created for
                // the package loader.
                if (this.workbook == null) {
                    this.initWorkbook(true);
                }

                // A one-slot array that load fills with the VBA project tree, when there is one.
                Object[] vbaProject = new Object[1];
                packageLoader.load(outputFolder, FILE_SEPARATOR, this, this.workbook, vbaProject, false);

                this.errorLog = this.errorLog + packageLoader.getErrors();
                this.outputLog += packageLoader.getWarnings();

                if (!result) {
                    (new TempDirectoryDeleter()).delete(outputDir);
                    return result;
                }
                this.VB = (TreeNode) vbaProject[0];

                updateRandomCells();

                (new TempDirectoryDeleter()).delete(outputDir);

                // Cleared after success, so a following stream load falls back to user.dir.
                this.sDocumentFilePath = "";
                System.gc();
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
                this.sDocumentFilePath = "";
                if (outputFolder.length() != 0) {
                    (new TempDirectoryDeleter()).delete(new File(outputFolder));
                }
                if (inStream != null) {
                    inStream.close();
                }
                return false;
            }
        } catch (Throwable thrown) {
            // Also reached by exceptions thrown outside the inner try, including IOException from
            // the close in its catch.
            throw rethrow(thrown);
        }

    }

    /**
     * The method can be used to load an XLSB file in a ExcelDocument object. The
     * path to the Excel file should be specified, starting from the root.
     *
     * @param file is a filepath.
     * @return true if the file was loaded.
     */
    public boolean easy_LoadXLSBFile(String file) throws IOException {
        if (file.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = file.substring(0, 0 + file.lastIndexOf(FILE_SEPARATOR) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
        } catch (Exception ex) {
            sDocumentFilePath = "";
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
            if (inStream != null) {
                inStream.close();
            }

            return false;
        }
        return loadDocumentStream(inStream, file.replaceFirst("\\.[^.]*$", ""));
    }

    /**
     * The method can be used to load an XLSB file in a ExcelDocument object.
     *
     * @param inStream InputStream.
     * @return true if the file was loaded.
     */
    public boolean easy_LoadXLSBFile(InputStream inStream
    ) {
        if (sDocumentFilePath.length() == 0) {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        return loadDocumentStream(inStream, sDocumentFilePath + "ObnoTec");

    }












   private String maskedText = "Qlghpxh$pchkmqg%qepg%gshu%qsw\"rdxfj%fyutjqx#offllpj#rdoj=$";

   /**
    * Unpacks the stream into a fresh temporary folder, loads its parts into workbook and VB, then
    * deletes the folder. Returns false on a bad format, a wrong password or an existing folder.
    * The caller's stream is closed on every path that reaches the unpack step.
    */
   private boolean loadDocumentStream(InputStream stream,
         String tempDirPrefix) {
      try {
         // Cleared first so that errors from an earlier call are not reported as belonging to this
         // load.
         errorLog = "";
         relay(stream, null);
         // BufferLimits holds static fields, so these sizes apply to every reader in the process.
         // writeWorksheetToStream sets its own smaller values, so each entry point must set them
         // before it reads.
         BufferLimits.maxRows = 1024 * 1024;
         BufferLimits.maxColumns = 16 * 1024;
         boolean ok = true;
         String tempFolder = null;
         try {
            synchronized (random) {
               // The folder is the given prefix plus "_" and a random int, for example "tmp"
               // becomes "tmp_-183". A null prefix becomes the text "null", as String.valueOf
               // does.
               tempFolder = new StringBuilder(String.valueOf(tempDirPrefix))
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
            if (!containerFormatDetector.extract(tempFolder, bufferedStream)) {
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
               // readContainerDirectory fills both slots. They are handed unchanged to decryptPackage as
               // the two positions it needs.
               int[] packageEntryIndexes = new int[2];
               if (!recordReader
                     .readContainerDirectory(oleSReader, recordReaderOutput, packageEntryIndexes)) {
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
                     packageEntryIndexes[0], packageEntryIndexes[1], tempFolder,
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
               if (!containerFormatDetector.extract(tempFolder, stream)) {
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
            new PackageExtractor().process(tempFolder, FILE_SEPARATOR, this);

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
            if (tempFolder != null) {
               new TempDirectoryDeleter().delete(new File(tempFolder));
            }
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

      // The stream read leaves the stream open, so the file opened here is closed here.
      try {
         return easy_ReadTXTFile_AsList(is, rowDelimiter, columnDelimiter);
      } finally {
         is.close();
      }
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
      // A failed read gives null, with its reason in errorLog.
      if (rs == null) {
         return null;
      }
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
      if (rs == null) {
         return null;
      }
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
      // the file has already been opened; it is closed here on every path.
      try (FileInputStream is = new FileInputStream(filePath)) {
         return easy_ReadTXTFile_AsList(new InputStreamReader(is, charset),
               rowDelimiter, columnDelimiter);
      }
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
      try (FileInputStream is = new FileInputStream(filePath)) {
         return easy_ReadTXTFile_AsList(new InputStreamReader(is, charset), "\r\n",
               ",");
      }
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

      // The stream export leaves the streams open, so the files opened here are closed here.
      try {
         return writeWorksheetToStream(os, is, sheetName, ranges, getAll);
      } finally {
         os.close();
         is.close();
      }
   }

   /**
    * Ranged export goes through a result set and the XML writer. Whole-sheet export reads the
    * compound file directly and lets the loader write to os.
    */
   private boolean writeWorksheetToStream(OutputStream os,
         InputStream is, String sheetName, List ranges,
         boolean getAll) throws Exception {
      errorLog = "";

      if (!getAll) {
         ResultSet rs = queryXlsStream(is, sheetName, ranges, getAll);
         // A null result set means the query already failed. Its reasons are expected in errorLog.
         if (rs == null) {
            return false;
         }
         return new ResultSetXmlWriter(null).write(os, rs);
      }

      // Smaller buffer and block sizes for the whole-sheet path. These are the same static fields
      // that loadDocumentStream sets.
      BufferLimits.maxRows = 64 * 1024;
      BufferLimits.maxColumns = 256;
      relay(is, os);

      try {
         OleStreamReader oleSReader = new OleStreamReader(is);
         ObnoTec.Util.List recordReaderOutput = new ObnoTec.Util.List();
         Object[] headerValues = new Object[5];
         BiffRecordReader recordReader = new BiffRecordReader();

         if (!recordReader.readDirectory(oleSReader, recordReaderOutput,
               headerValues)) {
            errorLog += recordReader.getErrors();
            oleSReader.close();
            return false;
         }

         outputLog += recordReader.getWarnings();

         StorageEntry workbookStorageEntry = null;
         StorageEntry ownerRootEntry = null;
         boolean workbookEntryFlag = false;
         boolean workbookFound = false;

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
                  && !workbookFound) {
               workbookStorageEntry = (StorageEntry) leaf[1];
               workbookEntryFlag = leaf[2].equals("true");
               workbookFound = true;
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
               oleSReader, headerValues, workbookStorageEntry, workbookEntryFlag,
               ownerRootEntry,
               recordReader.getContext(), sheetNames);

         // Loader errors are copied before checking ok, so they are kept when the load fails.
         errorLog += workbookLoader.getErrors();
         oleSReader.releaseBuffers();
         oleSReader.close();

         if (!ok) {
            return false;
         }

         // The storage entries are released only after a successful load.
         headerValues = null;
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
            // The catch below adds the message to errorLog. The method returns false and does not
            // throw.
            throw new Exception("Sheet not found!");
         }

         ExcelSheet excelSheet = easy_getSheetAt(iSheetIndex);
         if (!(excelSheet instanceof ExcelWorksheet)) {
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
            throw new Exception("Sheet not found!");
         }

         ExcelSheet excelSheet = easy_getSheetAt(iSheetIndex);
         if (!(excelSheet instanceof ExcelWorksheet)) {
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
            throw new Exception("Sheet not found!");
         }

         ExcelSheet excelSheet = easy_getSheetAt(iSheetIndex);
         if (!(excelSheet instanceof ExcelWorksheet)) {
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
            throw new Exception("Sheet not found!");
         }

         ExcelSheet excelSheet = easy_getSheetAt(iSheetIndex);
         if (!(excelSheet instanceof ExcelWorksheet)) {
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

	private boolean initialized;

	public boolean easy_ReadExcelWorksheet_AsXML(OutputStream outStream, String sheetName, String range) throws Exception {
		ExcelWorksheet worksheet = null;
		try {
			// A missing sheet, or a sheet that is not an ExcelWorksheet, returns false with the
			// message in errorLog. A range that RangeParser cannot read yields null below and
			// throws a RuntimeException instead.
			int index = easy_getSheetPosition(sheetName);
			if (index < 0) {
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			return false;
		}

		List ranges = RangeParser.parse(range);
		if (ranges != null)
			return writeWorksheetAsXML(outStream, worksheet, ranges, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public boolean easy_ReadExcelWorksheet_AsXML(String xmlfile, String sheetName, String range) throws Exception {
		ExcelWorksheet worksheet = null;
		try {
			int index = easy_getSheetPosition(sheetName);
			if (index < 0) {
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			return false;
		}

		List ranges = RangeParser.parse(range);
		if (ranges != null)
			return writeWorksheetAsXMLFile(xmlfile, worksheet, ranges, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public boolean easy_ReadExcelWorksheet_AsXML(OutputStream outStream, ExcelWorksheet worksheet, int row1, int col1, int row2, int col2) throws Exception {
		List ranges = new List();
		ranges.addElement(new int[]{row1, col1, row2, col2});
		return writeWorksheetAsXML(outStream, worksheet, ranges, false);
	}

	public boolean easy_ReadExcelWorksheet_AsXML(String xmlfile, ExcelWorksheet worksheet, int row1, int col1, int row2, int col2) throws Exception {
		List ranges = new List();
		ranges.addElement(new int[]{row1, col1, row2, col2});
		return writeWorksheetAsXMLFile(xmlfile, worksheet, ranges, false);
	}

	public boolean easy_ReadExcelWorksheet_AsXML(OutputStream outStream, ExcelWorksheet worksheet) throws Exception {
		List ranges = new List();
		int[] range = new int[4];
		// range[0] and range[1] stay 0, so the whole table is written from A1. On an empty table,
		// row2 and col2 become -1 and only the Table element is produced.
		range[2] = worksheet.easy_getExcelTable().RowCount()-1;
		range[3] = worksheet.easy_getExcelTable().ColumnCount()-1;
		ranges.addElement(range);
		return writeWorksheetAsXML(outStream, worksheet, ranges, true);
	}

	public boolean easy_ReadExcelWorksheet_AsXML(String xmlfile, ExcelWorksheet worksheet) throws Exception {
		List ranges = new List();
		int[] range = new int[4];
		range[2] = worksheet.easy_getExcelTable().RowCount()-1;
		range[3] = worksheet.easy_getExcelTable().ColumnCount()-1;
		ranges.addElement(range);
		return writeWorksheetAsXMLFile(xmlfile, worksheet, ranges, true);
	}

	public boolean easy_ReadExcelWorksheet_AsXML(OutputStream outStream, ExcelWorksheet worksheet, String range) throws Exception {
		List ranges = RangeParser.parse(range);
		if (ranges != null)
			return writeWorksheetAsXML(outStream, worksheet, ranges, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public boolean easy_ReadExcelWorksheet_AsXML(String xmlfile, ExcelWorksheet worksheet, String range) throws Exception {
		List ranges = RangeParser.parse(range);
		if (ranges != null)
			return writeWorksheetAsXMLFile(xmlfile, worksheet, ranges, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	private boolean writeWorksheetAsXMLFile(String xmlfile, ExcelWorksheet worksheet, List ranges, boolean allSheet) throws Exception {
		FileOutputStream outStream = null;
		try {
			// If the file cannot be opened, the method returns false with the message in errorLog.
			outStream = new FileOutputStream(xmlfile);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			if (outStream != null)
				outStream.close();
			return false;
		}
		// The write closes the file only when it succeeds, so it is closed here as well.
		try {
			return writeWorksheetAsXML(outStream, worksheet, ranges, allSheet);
		} finally {
			outStream.close();
		}
	}

	/**
	 * Writes a Table element with one Row per requested row and one Data per requested column, so
	 * every range keeps its rectangular shape even where it runs past the sheet. errorLog is
	 * cleared first, so afterwards it holds only messages from this write.
	 */
	private boolean writeWorksheetAsXML(OutputStream outStream, ExcelWorksheet worksheet, List ranges, boolean allSheet) throws Exception {
		errorLog = "";
		validateRanges(ranges, allSheet);

		// widest column span over all ranges, used to pad shorter rows
		int maxColumnSpan = 0;
		for (int i = 0; i < ranges.size(); i++) {
			int[] currentRange = (int[]) ranges.elementAt(i);
			int col1 = currentRange[1];
			// The span is the last column minus the first, one less than the cell count; for B1:D5
			// it is 3-1=2, which means three cells.
			maxColumnSpan = Math.max(currentRange[3] - col1, maxColumnSpan); 
		}

		try{
			// Formulas are recomputed before any cell is read, so the formula results written
			// below match the current cell values. Rows that fail are only logged, and the write
			// goes on.
			String errorRows = worksheet.easy_computeFormulas(this, false);
			if (errorRows.length() != 0)
				errorLog += errorRows + "\n\r";

			ExcelTable table = worksheet.easy_getExcelTable();

			XmlWriter xmlWriter = new XmlWriter(outStream);
			xmlWriter.startDocument();
			xmlWriter.startElement("Table");
			xmlWriter.newLine();
			xmlWriter.writeComment("Generated by ObnoTec");

			for (int nr = 0; nr < ranges.size(); nr++) {
				int[] currentRange = (int[]) ranges.elementAt(nr);
				int row1 = currentRange[0];
				int col1 = currentRange[1];
				int row2 = currentRange[2];
				int col2 = currentRange[3];

				for (int i = row1; i <= row2; i++ ) {
					// Rows before row 0 or past the table still produce a Row, so each range
					// always yields row2-row1+1 rows.
					if (i >= 0 && i < table.RowCount())
					{
						ExcelRow row = table.easy_getRowAt(i);
						xmlWriter.startElement("Row");
						xmlWriter.newLine();
						for (int j = col1; j <= col2; j++) {
							// Columns outside the table still emit an empty Data, which keeps
							// every cell in its position within the row.
							if (j >= 0 && j < table.ColumnCount()) {

								xmlWriter.startElement("Data");
								xmlWriter.newLine();

								ExcelCell cell = row.easy_getCellAt(j);
								if (cell != null) {									
									String data = cell.getValue();
									String format = cell.getFormat();

									String dataType;
									// An empty value is always written as an empty string,
									// whatever type the cell or its column declares.
									if (data.equals(""))
										dataType = "string";
									else if (!cell.containsFormula()) {
										dataType = cell.getDataType();
										// A cell typed "automatic" or with no type takes its
										// column's type. The column type may itself be
										// "automatic", which the date check below handles.
										if (dataType == null || dataType.toLowerCase().equals("automatic"))
											dataType = table.easy_getColumnAt(j).getDataType();
										if (dataType == null)
											dataType = "string";
									} else {
										// For formulas, the type and the text come from the
										// computed result, not from the stored formula.
										FormulaResult formulaResult = cell.getFormulaResult();
										dataType = formulaResult.getDataType();
										if (formulaResult instanceof StringFormulaResult)
											data = formulaResult.toString();
										else if (formulaResult instanceof NumberFormulaResult)
											data = NumberConversion.format(formulaResult.getNumericValue());
										else if (formulaResult instanceof DateParser)
											data = formulaResult.toString();
										else if (formulaResult instanceof ErrorFormulaResult)
											data = formulaResult.toString();
									}

									if (!data.equals("")) {
										// Dates are parsed and rewritten through DateConversion.
										// An "automatic" value counts as a date only when the cell
										// format is a date format; otherwise its text is written
										// unchanged.
										if (dataType.equals("date"))
											data = DateConversion.format(DateParser.parse(data));
										else if (dataType.equals("automatic")) { 
											if (DateConversion.isDateFormat(format))
												data = DateConversion.format(DateParser.parse(data));
										}
										xmlWriter.writeText(data);
									}
								}
								xmlWriter.endElement("Data");
							} else {							
								xmlWriter.writeEmptyElement("Data", null, null, null);
							}
						}

						// Pads narrower ranges out to the widest one. For example, ranges A1:C2
						// (span 2) and E1:E2 (span 0) give maxColumnSpan 2, so each E row gets two
						// extra empty Data elements and every row holds three.
						for (int d = 0; d < maxColumnSpan - (col2 - col1); d++)
							xmlWriter.writeEmptyElement("Data", null, null, null);

						xmlWriter.endElement("Row");
					} else {
						xmlWriter.startElement("Row");
						// A row outside the table gets maxColumnSpan+1 empty cells, the full width
						// of the widest range.
						for (int d = 0; d < maxColumnSpan + 1; d++)
							xmlWriter.writeEmptyElement("Data", null, null, null);
						xmlWriter.endElement("Row");
						xmlWriter.newLine();
					}
				}
			}
			xmlWriter.endElement("Table");
			xmlWriter.endDocument();
			xmlWriter.close();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			if (ExcelOptions.DisplayErrors())
				System.out.println("End writing with ERROR.");
			return false;
		}

		return true;
	}

	/**
	 * If the file cannot be opened, the method returns null and logs the message rather than
	 * throwing.
	 */
	public ResultSet easy_ReadTXTFile_AsResultSet(String filename, String delimiterLine, String delimiterPart) throws Exception {
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(filename);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			if (inStream != null)
				inStream.close();
			return null;
		}
		// The stream read leaves the stream open, so the file opened here is closed here.
		try {
			return easy_ReadTXTFile_AsResultSet(inStream, delimiterLine, delimiterPart);
		} finally {
			inStream.close();
		}
	}

	public ResultSet easy_ReadTXTFile_AsResultSet(InputStream inStream, String delimiterLine, String delimiterPart) throws Exception {
		errorLog = "";
		this.relay((Object) inStream, null);
		// Null delimiters default to CRLF for rows and tab for columns. Equal delimiters would
		// make row and column splitting ambiguous, so they are rejected with an exception.
		if (delimiterLine == null)
			delimiterLine = "\r\n";
		if (delimiterPart == null)
			delimiterPart = "\t";
		if (delimiterLine.equals(delimiterPart)) {
			errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
			throw new Exception("The row delimiter can not be equal to the column delimiter!");
		}
		ObnoTec.Util.Objects.Internal.ResultSet resultset = new ObnoTec.Util.Objects.Internal.ResultSet();
		TextFileReader tfr = new TextFileReader();
		boolean ok = tfr.read(new InputStreamReader(inStream), resultset, delimiterLine, delimiterPart);
		if (sheetNames != null)
			updateRandomCell(resultset);
		// The reader's messages are appended before the ok check, so a null result still leaves
		// its reason in errorLog.
		errorLog += tfr.getErrorLog();
		if (!ok)
			return null;
		System.gc();
		// Rewinds the cursor so the caller's first next() lands on the first row.
		resultset.beforeFirst();
		return resultset;
	}

	public ResultSet easy_ReadTXTFile_AsResultSet(InputStreamReader inStream, String delimiterLine, String delimiterPart) throws Exception {
		errorLog = "";
		this.relay((Object) inStream, null);
		if (delimiterLine == null)
			delimiterLine = "\r\n";
		if (delimiterPart == null)
			delimiterPart = "\t";
		if (delimiterLine.equals(delimiterPart)) {
			errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
			throw new Exception("The row delimiter can not be equal to the column delimiter!");
		}
		ObnoTec.Util.Objects.Internal.ResultSet resultset = new ObnoTec.Util.Objects.Internal.ResultSet();
		TextFileReader tfr = new TextFileReader();
		boolean ok = tfr.read(inStream, resultset, delimiterLine, delimiterPart);
		if (sheetNames != null)
			updateRandomCell(resultset);
		errorLog += tfr.getErrorLog();
		if (!ok)
			return null;
		System.gc();
		resultset.beforeFirst();
		return resultset;
	}

	public ResultSet easy_ReadTXTFile_AsResultSet(String filename, String encoding, String delimiterLine, String delimiterPart) throws Exception {
		// Unlike the file-name overload without an encoding, a missing file or an unknown encoding
		// throws here instead of returning null.
		try (FileInputStream inStream = new FileInputStream(filename)) {
			return easy_ReadTXTFile_AsResultSet(new InputStreamReader(inStream, encoding), delimiterLine, delimiterPart);
		}
	}

	public ResultSet easy_ReadCSVFile_AsResultSet(String filename) throws Exception {
		// CSV is read as CRLF-separated rows with comma-separated fields; no quote or other
		// delimiter setting is passed.
		return easy_ReadTXTFile_AsResultSet(filename, "\r\n", ",");	
	}

	public ResultSet easy_ReadCSVFile_AsResultSet(InputStream inStream) throws Exception {
		return easy_ReadTXTFile_AsResultSet(inStream, "\r\n", ",");
	}

	public ResultSet easy_ReadCSVFile_AsResultSet(InputStreamReader inStream) throws Exception {
		return easy_ReadTXTFile_AsResultSet(inStream, "\r\n", ",");
	}

	public ResultSet easy_ReadCSVFile_AsResultSet(String filename, String encoding) throws Exception {
		try (FileInputStream inStream = new FileInputStream(filename)) {
			return easy_ReadTXTFile_AsResultSet(new InputStreamReader(inStream, encoding), "\r\n", ",");
		}
	}

	public ResultSet easy_ReadXMLSpreadsheet_AsResultSet(String xmlFile, String sheetName) throws IOException {
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(xmlFile);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			if (inStream != null)
				inStream.close();
			return null;
		}
		// The stream read closes the stream only after a parse, so the file is closed here as well.
		try {
			return easy_ReadXMLSpreadsheet_AsResultSet(inStream, sheetName);
		} finally {
			inStream.close();
		}
	}

	public ResultSet easy_ReadXMLSpreadsheet_AsResultSet(InputStream inStream, String sheetName) {
		errorLog = "";
		this.relay((Object) inStream, null);

		try {
			Document document = null;
			try {
				// Any parse failure is reported as "Invalid file format!" and null is returned.
				// The stream is closed here only after a successful parse.
				document = domParser.parse(inStream);
				inStream.close();
				System.gc();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				errorLog += "Invalid file format!\n\r";
				return null;
			}
			XmlSpreadsheetImporter xssi = new XmlSpreadsheetImporter();
			ObnoTec.Util.Objects.Internal.ResultSet resultset = new ObnoTec.Util.Objects.Internal.ResultSet();
			// A false result from importSheet is reported as a missing sheet.
			boolean ok = xssi.importSheet(document, resultset, sheetName);
			if (sheetNames != null)
				updateRandomCell(resultset);
			errorLog += xssi.getErrorLog();
			document = null;
			System.gc();
			if (!ok) {
				throw new Exception("Sheet not found!");
			}
			resultset.beforeFirst();

			return resultset;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			return null;
		}
	}

	public List easy_ReadXMLSpreadsheet_AsList(String xmlFile, String sheetName) throws IOException {
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(xmlFile);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			if (inStream != null)
				inStream.close();
			return null;
		}
		try {
			return easy_ReadXMLSpreadsheet_AsList(inStream, sheetName);
		} finally {
			inStream.close();
		}
	}

	@SuppressWarnings("unchecked")
	public List easy_ReadXMLSpreadsheet_AsList(InputStream inStream, String sheetName) {
		errorLog = "";
		try {
			ResultSet resultSet = easy_ReadXMLSpreadsheet_AsResultSet(inStream, sheetName);
			int columnCount = resultSet.getMetaData().getColumnCount();
			List list = new List();
			while (resultSet.next()) {
				List currentRow = new List(columnCount);
				for (int y = 0; y < columnCount; y++)
					currentRow.addElement(resultSet.getString(y + 1));
				list.addElement(currentRow);
			}
			resultSet.close();
			resultSet = null;
			return list;
		} catch (Exception ex) {
			return null;
		}
	}	

	public ResultSet easy_ReadExcelWorksheet_AsResultSet(ExcelWorksheet worksheet, int row1, int col1, int row2, int col2) throws Exception {
		List ranges = new List();
		ranges.addElement(new int[]{row1, col1, row2, col2});
		return buildWorksheetResultSet(worksheet, ranges);
	}

	public ResultSet easy_ReadExcelWorksheet_AsResultSet(ExcelWorksheet worksheet) throws Exception {
		List ranges = new List();
		int[] range = new int[4];
		range[2] = worksheet.easy_getExcelTable().RowCount()-1;
		// Unlike the XML export, the column end here is the last used column, not ColumnCount-1.
		range[3] = getLastUsedColumn(worksheet);
		ranges.addElement(range);
		return buildWorksheetResultSet(worksheet, ranges);
	}

	public ResultSet easy_ReadExcelWorksheet_AsResultSet(ExcelWorksheet worksheet, String range) throws Exception {
		List ranges = RangeParser.parse(range);
		if (ranges != null)
			return buildWorksheetResultSet(worksheet, ranges);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public ResultSet easy_ReadExcelWorksheet_AsResultSet(String sheetName, int row1, int col1, int row2, int col2) throws Exception {
		ExcelWorksheet worksheet = null;
		try {
			int index = easy_getSheetPosition(sheetName);
			// Lookup failures return null with the message in errorLog; the row and column bounds
			// are not checked here.
			if (index < 0) {
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			return null;
		}

		List ranges = new List();
		ranges.addElement(new int[]{row1, col1, row2, col2});
		return buildWorksheetResultSet(worksheet, ranges);
	}

	public ResultSet easy_ReadExcelWorksheet_AsResultSet(String sheetName) throws Exception {
		ExcelWorksheet worksheet = null;
		try {
			int index = easy_getSheetPosition(sheetName);
			if (index < 0) {
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			return null;
		}

		List ranges = new List();
		int[] range = new int[4];
		range[2] = worksheet.easy_getExcelTable().RowCount()-1;
		range[3] = getLastUsedColumn(worksheet);
		ranges.addElement(range);
		return buildWorksheetResultSet(worksheet, ranges);
	}

	public ResultSet easy_ReadExcelWorksheet_AsResultSet(String sheetName, String range) throws Exception {
		ExcelWorksheet worksheet = null;
		try {
			int index = easy_getSheetPosition(sheetName);
			if (index < 0) {
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			errorLog += ex.getMessage()+"\n\r";
			return null;
		}

		List ranges = RangeParser.parse(range);
		if (ranges != null)
			return buildWorksheetResultSet(worksheet, ranges);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public List easy_ReadExcelWorksheet_AsList(ExcelWorksheet worksheet, int row1, int col1, int row2, int col2) throws Exception {
		List ranges = new List();
		ranges.addElement(new int[]{row1, col1, row2, col2});
		return readWorksheetRows(worksheet, ranges);
	}

    
    


    
    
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
        // Whole-sheet bounds are rows 0 to RowCount()-1 and columns 0 to getLastUsedColumn. An
        // empty table gives end row -1, so no rows are read.
        ranges.addElement(new int[]{0, 0, worksheet.easy_getExcelTable().RowCount() - 1, getLastUsedColumn(worksheet)});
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
                    throw new Exception("Sheet not found!");
                }
            } else {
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
                    throw new Exception("Sheet not found!");
                }
            } else {
                throw new Exception("Sheet not found!");
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";
            return null;
        }
        List ranges = new List();
        ranges.addElement(new int[]{0, 0, worksheet.easy_getExcelTable().RowCount() - 1, getLastUsedColumn(worksheet)});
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
                    throw new Exception("Sheet not found!");
                }
            } else {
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
        // An empty table reads no rows whatever the range, so its ranges are not checked: the
        // whole-sheet range of an empty table ends at row -1.
        validateRanges(ranges, worksheet.easy_getExcelTable().RowCount() == 0);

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


            int maxColumnSpan = 0;

            int start_r, end_r, start_c, end_c;
            // compute columns count
            for (int z = 0; z < ranges.size(); z++) {
                int[] currentRange = (int[]) ranges.elementAt(z);
                start_r = currentRange[0];
                start_c = currentRange[1];
                end_r = currentRange[2];
                end_c = currentRange[3];
                // The result set is as wide as the widest range, counted as end column minus start
                // column, and the loop below adds one more because both ends are inclusive. For
                // ranges over columns 1..3 and 0..0 the widths are 2 and 0, so 3 columns are
                // created. Since the count starts at 0, at least one column always exists, even
                // when every range ends before it starts.
                maxColumnSpan = Math.max(end_c - start_c, maxColumnSpan);
            }
            for (int i = 0; i <= maxColumnSpan; i++) {
                rs.insertColumn();
            }
            // fill rows
            for (int z = 0; z < ranges.size(); z++) {
                int[] currentRange = (int[]) ranges.elementAt(z);
                start_r = currentRange[0];
                start_c = currentRange[1];
                end_r = currentRange[2];
                end_c = currentRange[3];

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
                                type = fr.getDataType();

                                if (fr instanceof StringFormulaResult) {
                                    value = fr.toString();
                                } else {
                                    if (fr instanceof NumberFormulaResult) {
                                        // Numeric results are formatted as text here because every
                                        // value goes into the result set through updateString.
                                        value = ObnoTec.Util.Conversion.NumberConversion.format(fr.getNumericValue());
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
                                // A column of no type reads as text, as in the XML export.
                                if (type == null) {
                                    type = "string";
                                }
                            }

                            if (!value.equals("")) {
                                // A value typed as a date is parsed and rewritten in the form
                                // DateConversion produces.
                                if (type.equals("date")) {
                                    value = ObnoTec.Util.Conversion.DateConversion.format(DateParser.parse(value));
                                } else {
                                    // An "automatic" value becomes a date only when the cell's
                                    // format is a date format. Otherwise the text is kept as it
                                    // is.
                                    if (type.equals("automatic")) {
                                        if (ObnoTec.Util.Conversion.DateConversion.isDateFormat(format)) {
                                            value = ObnoTec.Util.Conversion.DateConversion.format(DateParser.parse(value));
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
        BufferLimits.maxRows = 65536;
        BufferLimits.maxColumns = 256;
        // Ranges are checked before any byte of the stream is consumed.
        validateRanges(ranges, allSheet);
        relay(stream, null);

        StorageEntry WorkbookEntry = null, RootEntry = null;
        boolean workbookFound = false;
        OleStreamReader reader = new OleStreamReader(stream);
        List entries = new List();

        Object[] headerValues = new Object[5];
        BiffRecordReader br = new BiffRecordReader();
        // This read fills entries and headerValues, and headerValues is later passed to the loader as filled. On
        // failure the reader's error goes to errorLog, the reader is closed and null is returned.
        if (!br.readDirectory(reader, entries, headerValues)) {
            errorLog += br.getErrors();
            reader.close();
            return null;
        } else {
            outputLog += br.getWarnings();
        }

        boolean readingXLS = false;
        // Each entry is an Object[] of name, StorageEntry and a stream flag that counts only
        // when it equals the string "true". Only the first workbook stream counts, under any of
        // the three accepted names, and later ones are ignored. If none is found, WorkbookEntry
        // stays null and readingXLS stays false when both are passed to the loader.
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry[0].equals("Root Entry")) {
                RootEntry = (StorageEntry) entry[1];
            } else {
                if (entry[0].equals("Workbook") || entry[0].equals("WORKBOOK") || entry[0].equals("Book")) {
                    if (!workbookFound) {
                        WorkbookEntry = (StorageEntry) entry[1];
                        readingXLS = entry[2].equals("true");
                        workbookFound = true;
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
        boolean readSuccess = wbLoader.load(this, rs, sheetName, ranges, allSheet, reader, headerValues, WorkbookEntry, readingXLS, RootEntry, br.getContext());
        
        errorLog += wbLoader.getErrors();
        // The reader is released after loading, on success or failure, because it is passed to
        // the loader.
        reader.releaseBuffers();
        reader.close();
        if (!readSuccess) {
            return null;
        }
        headerValues = null;

        if (WorkbookEntry != null) {
            WorkbookEntry.release();
            WorkbookEntry = null;
        }

        if (RootEntry != null) {
            RootEntry.release();
            RootEntry = null;
        }

        System.gc();

        // Rewind so that the caller's first next() lands on the first row.
        rs.beforeFirst();

        return rs;
    }
    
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
        boolean workbookFound = false;
        relay(stream, null);
        OleStreamReader reader = new OleStreamReader(stream);
        List entries = new List();

        Object[] headerValues = new Object[5];
        BiffRecordReader br = new BiffRecordReader();
        if (!br.readDirectory(reader, entries, headerValues)) {
            errorLog += br.getErrors();
            reader.close();
            return null;
        } else {
            outputLog += br.getWarnings();
        }

        boolean readingXLS = false;
        // Same selection as in queryXlsStream: the first workbook stream under any of the three
        // names wins, and its flag counts only when it equals "true".
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry[0].equals("Root Entry")) {
                RootEntry = (StorageEntry) entry[1];
            } else {
                if (entry[0].equals("Workbook") || entry[0].equals("WORKBOOK") || entry[0].equals("Book")) {
                    if (!workbookFound) {
                        WorkbookEntry = (StorageEntry) entry[1];
                        readingXLS = entry[2].equals("true");
                        workbookFound = true;
                    }
                }
            }
        }

        if (entries != null) {
            entries.clear();
            entries = null;
        }

        WorkbookLoader wbLoader = new WorkbookLoader();
        // When readNames gives null, the array below stays null and null is returned after the
        // reader is released.
        List readSheetNames = wbLoader.readNames(this, reader, headerValues, WorkbookEntry, readingXLS, RootEntry, br.getContext());
        errorLog += wbLoader.getErrors();

        // This local shadows the sheetNames field, and the field is not touched here.
        String[] sheetNames = null;

        if (readSheetNames != null) {
            sheetNames = new String[readSheetNames.size()];
            for (int i = 0; i < readSheetNames.size(); i++) {
                sheetNames[i] = (String) readSheetNames.elementAt(i);
            }
            // The names are copied in the order readNames returned them, then the list is emptied.
            readSheetNames.clear();
        }
        headerValues = null;

        // The reader and storage entries are released only after the names are read, because all
        // three are passed to readNames.
        reader.releaseBuffers();
        reader.close();

        if (WorkbookEntry != null) {
            WorkbookEntry.release();
            WorkbookEntry = null;
        }

        if (RootEntry != null) {
            RootEntry.release();
            RootEntry = null;
        }

        System.gc();

        return sheetNames;
    }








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
     * @param xlsb a flag passed on to the package loader.
     * @return a result set object containing the result of the read operation.
     * @throws java.io.IOException
     */
    private java.sql.ResultSet readResultSetFromFile(String filePath, String sheetName,
       List ranges, boolean wholeSheet, boolean readStyle, boolean xlsb)throws IOException{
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
        	ObnoTec.Util.logging.ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            if(excelFile != null)excelFile.close();
            return null;
        }
        // The temp-directory prefix is the path up to its last ".": "/data/book.xlsx" gives
        // "/data/book". A path with no "." is taken whole.
        String tempDirPrefix = filePath.replaceFirst("\\.[^.]*$", "");
        return readResultSetInTempDir(excelFile, sheetName, ranges, wholeSheet,
                tempDirPrefix, readStyle, xlsb);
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
     * @param xlsb a flag passed on to the package loader.
     * @return a result set object containing the result of the read operation.
     */
    private java.sql.ResultSet readResultSetFromStream(InputStream excelFile, String sheetName, List ranges,
       boolean wholeSheet, boolean readStyle, boolean xlsb){
        // Reuses the directory left by an earlier read on this instance if one is still set.
        // Otherwise it uses the working directory.
        if (sDocumentFilePath.length() == 0) {
			sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
		}
        // For example "/home/u/" gives a prefix of "/home/u/ObnoTec". The final directory adds "_"
        // and a random int, which may be negative.
        String tempDirPrefix = sDocumentFilePath + "ObnoTec";
        return readResultSetInTempDir(excelFile, sheetName, ranges, wholeSheet,
           tempDirPrefix, readStyle, xlsb);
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
     * @param xlsb a flag passed on to the package loader.
     * @return a ResultSet from the general read method
     */
    private java.sql.ResultSet readResultSetInTempDir(InputStream excelFile, String sheetName,
       List ranges, boolean wholeSheet, String tempDirPrefix, boolean readStyle, boolean xlsb){
        try{
        // Only errors from this read remain in errorLog, aside from what earlier code in this call
        // appended.
        errorLog = ""; //reset errorlog for all reads
        // These are static fields, so the values (1024 * 1024 and 16 * 1024) apply to every
        // instance and every later read, not just this one.
        BufferLimits.maxRows = 1048576;
        BufferLimits.maxColumns = 16384;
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
            if(!detector.extract(tempDir, bufferedInputStream)){
                List entries = new List();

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
                // Filled by readContainerDirectory and handed on to decryptPackage as two separate ints.
                int packageEntryIndexes[] = new int[2];
                // Each failure below closes the original stream, records a message, deletes the
                // temp directory and returns null. sDocumentFilePath is not cleared on these
                // paths.
                if(!biffReader.readContainerDirectory(oleStreamReader, entries, packageEntryIndexes)){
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
                if(!biffReader.decryptPackage(easy_getOptions().getPasswordToOpen(), oleStreamReader, entries, packageEntryIndexes[0], packageEntryIndexes[1], tempDir, FILE_SEPARATOR)){
                    excelFile.close();
                    errorLog += biffReader.getErrors();
                    if(ExcelOptions.DisplayErrors()){
                    	System.out.println(biffReader.getErrors());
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
                if(!detector.extract(tempDir, excelFile)){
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
        loader.load(tempDir, FILE_SEPARATOR, rs, sheetName, ranges, wholeSheet, readStyle, xlsb);
        if(sheetNames != null){
            updateRandomCell(rs);
        }
        errorLog += loader.getErrors();
        outputLog += loader.getWarnings();

        (new TempDirectoryDeleter()).delete(dir);
        
        // Cleared so that the next stream-based read falls back to the working directory instead
        // of this file's folder.
        sDocumentFilePath = "";
        System.gc();

        }catch(Exception e){
        	ObnoTec.Util.logging.ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            sDocumentFilePath = "";
            if(tempDir != null)(new TempDirectoryDeleter()).delete(new File(tempDir));
            if(excelFile != null)excelFile.close();
            rs = null;
        }
        // Moves the cursor before the first row so the caller's first next() returns row one.
        if(rs != null)rs.beforeFirst();
        return rs;
        }catch(Throwable thrown){
            throw rethrow(thrown);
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
        	ObnoTec.Util.logging.ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            if(excelFile != null)excelFile.close();
            return null;
        }

        String tempDirPrefix = filePath.replaceFirst("\\.[^.]*$", "");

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
        	ObnoTec.Util.logging.ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            if(excelFile != null)excelFile.close();
            return null;
        }

        // The range is parsed after the file is opened, so the invalid-range branch must close the
        // stream before throwing.
        List ranges = RangeParser.parse(range);

        if (ranges != null){
            String tempDirPrefix = filePath.replaceFirst("\\.[^.]*$", "");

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
        	ObnoTec.Util.logging.ErrorLogger.log(e);
            errorLog += e.getMessage() + "\n\r";
            if(excelFile != null)excelFile.close();
            return null;
        }

            String tempDirPrefix = filePath.replaceFirst("\\.[^.]*$", "");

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
			ObnoTec.Util.logging.ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";
			if(excelFile != null)excelFile.close();
			return null;
		}
		String tempDirPrefix = filePath.replaceFirst("\\.[^.]*$", "");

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
			ObnoTec.Util.logging.ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";
			if(excelFile != null)excelFile.close();
			return null;
		}

		List ranges = RangeParser.parse(range);

		if (ranges != null){
			String tempDirPrefix = filePath.replaceFirst("\\.[^.]*$", "");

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
			ObnoTec.Util.logging.ErrorLogger.log(e);
			errorLog += e.getMessage() + "\n\r";
			if(excelFile != null)excelFile.close();
			return null;
		}
		String tempDirPrefix = filePath.replaceFirst("\\.[^.]*$", "");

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
     * @param header a flag passed on to the list reader.
     * @return a List object with the content of the sheet.
     * @throws java.io.IOException if an I/O error occurs.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(String path, String sheetName, boolean header) throws IOException, SQLException{

        List range = new List();
        range.addElement(new int[4]);
        // The caller's flag is passed in the fifth position and false in the sixth. In the
        // result-set readers those positions hold readStyle and the package-loader flag.
        return readRangesFromFile(path, sheetName, range, true, header, false);
    }

    /**
     * Gets the whole XLSX sheet as an object list.
     *
     * @param stream the stream to the Excel (XLSX) file.
     * @param sheetName The name of the sheet containing the range
     * @param header a flag passed on to the list reader.
     * @return a List object with the content of the sheet.
     * @throws java.sql.SQLException if reading the sheet fails.
     */
    public List easy_ReadXLSXSheet_AsList(InputStream stream, String sheetName, boolean header) throws SQLException{

        List range = new List();
        range.addElement(new int[4]);
        return readRangesFromStream(stream, sheetName, range, true, header, false);
    }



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
     * @param ranges     a List with ranges
     * @param wholeSheet read the whole sheet
     * @param header    true if the first row of the list is a header
     * @param xlsb       true if the document is xlsb type, false if the document is xlsx type
     * @return
     */
    private List readRangesFromFile(String excel, String _sheet_, List ranges, boolean wholeSheet, boolean header, boolean xlsb) throws IOException, SQLException {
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
        // "/data/book". A name with no "." is taken whole.
        list = readRows(stream, _sheet_, ranges, wholeSheet, excel.replaceFirst("\\.[^.]*$", ""), header, xlsb);
        return list;
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @param _sheet_       from Sheet name or index  0,1, .. for tab worksheet
     * @param ranges     a List with ranges
     * @param wholeSheet read the whole sheet
     * @param header    true if the first row of the list is a header
     * @param xlsb       true if the document is xlsb type, false if the document is xlsx type
     * @return
     */
    private List readRangesFromStream(InputStream xlsxStream, String _sheet_, List ranges, boolean wholeSheet, boolean header, boolean xlsb) throws SQLException {
        // An empty path means no file-based call has set it. Streams then use user.dir as the base
        // for the "ObnoTec" temp prefix.
        if (sDocumentFilePath.length() == 0) {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        // Stream input has no file name, so the temp base is the directory plus "ObnoTec". For
        // example, "/home/u/" gives "/home/u/ObnoTec".
        return readRows(xlsxStream, _sheet_, ranges, wholeSheet, sDocumentFilePath + "ObnoTec", header, xlsb);
    }

    /**
     * @param xlsxStream input stream for xlsx document
     * @param _sheet_       from Sheet name or index  0,1, .. for tab worksheet
     * @param ranges     a List with ranges
     * @param wholeSheet read the whole sheet
     * @param tempPath  temporary file path
     * @param header    true if the first row of the list is a header
     * @param xlsb       true if the document is xlsb type, false if the document is xlsx type
     * @return
     */

    private List readRows(InputStream xlsxStream, String _sheet_, List ranges, boolean wholeSheet, String tempPath, boolean header, boolean xlsb) throws SQLException {
        List dataList = new List();

        ResultSet resultSet = readResultSetInTempDir(xlsxStream, _sheet_, ranges, wholeSheet, tempPath, header, xlsb);
        // A failed read (null, with the reason in errorLog) gives null.
        if (resultSet == null) {
            return null;
        }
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
        // A four-zero placeholder range is passed together with wholeSheet true and a null sheet.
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
        List ranges = new List();
        ranges.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlFromFile(outFile, inFile, _sheet_, ranges, false, false, false);
    }

    /**
     * @param outFile XML output file name
     * @param inFile  input file name
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outFile, String inFile, String _sheet_) throws IOException {
        List ranges = new List();
        ranges.addElement(new int[4]);
        // With no range given, wholeSheet is true. writeXml then takes the extraction path, which
        // ignores ranges and writes the sheet selected by _sheet_.
        return writeXmlFromFile(outFile, inFile, _sheet_, ranges, true, false, false);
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
        List ranges = new List();
        ranges.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlToStream(xmlOS, xlsxIS, _sheet_, ranges, false, false, false);
    }

    /**
     * @param xmlOS   XML output stream
     * @param xlsxIS  XLSX input stream
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String _sheet_) {
        List ranges = new List();
        ranges.addElement(new int[4]);
        return writeXmlToStream(xmlOS, xlsxIS, _sheet_, ranges, true, false, false);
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
        List ranges = new List();
        ranges.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlFromFile(outFile, inFile, _sheet_, ranges, false, header, false);
    }

    /**
     * @param outFile XML output file name
     * @param inFile  XLSX input file name
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @param header  true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(String outFile, String inFile, String _sheet_, boolean header) throws IOException {
        List ranges = new List();
        ranges.addElement(new int[4]);
        return writeXmlFromFile(outFile, inFile, _sheet_, ranges, true, header, false);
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
        List ranges = new List();
        ranges.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlToStream(xmlOS, xlsxIS, _sheet_, ranges, false, header, false);
    }

    /**
     * @param xmlOS   XML output stream
     * @param xlsxIS  XLSX input stream
     * @param _sheet_ from Sheet name or index  0,1, .. for tab worksheet
     * @param header  true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, boolean header) {
        List ranges = new List();
        ranges.addElement(new int[4]);
        return writeXmlToStream(xmlOS, xlsxIS, _sheet_, ranges, true, header, false);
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
        List ranges = new List();
        ranges.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlFromFile(outFile, inFile, null, ranges, false, false, false);
    }

    /**
     * @param outFile XML output file name
     * @param inFile  input file name
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(String outFile, String inFile) throws IOException {
        List ranges = new List();
        ranges.addElement(new int[4]);
        return writeXmlFromFile(outFile, inFile, null, ranges, true, false, false);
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
     * @param col_right the right column position the range
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, int row_high, int col_left, int row_low, int col_right) {
        List ranges = new List();
        ranges.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlToStream(xmlOS, xlsxIS, null, ranges, false, false, false);
    }

    /**
     * @param xmlOS  XML output stream
     * @param xlsxIS XLSX input stream
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS) {
        List ranges = new List();
        ranges.addElement(new int[4]);
        return writeXmlToStream(xmlOS, xlsxIS, null, ranges, true, false, false);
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
        List ranges = new List();
        ranges.addElement(new int[4]);
        return writeXmlFromFile(outFile, inFile, null, ranges, true, header, false);
    }

    /**
     * @param xmlOS  XML output stream
     * @param xlsxIS XLSX input stream
     * @param header true if the first row of the list is a header
     * @return
     */
    public boolean easy_ReadXLSXActiveSheet_AsXML(OutputStream xmlOS, InputStream xlsxIS, boolean header) {
        List ranges = new List();
        ranges.addElement(new int[4]);
        return writeXmlToStream(xmlOS, xlsxIS, null, ranges, true, header, false);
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
        List ranges = new List();
        ranges.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlFromFile(outFile, inFile, null, ranges, false, header, false);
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
        List ranges = new List();
        ranges.addElement(new int[]{row_high, col_left, row_low, col_right});
        return writeXmlToStream(xmlOS, xlsxIS, null, ranges, false, header, false);
    }

    /**
     * @param outFile   XML output file name
     * @param inFile    XLSX input file name
     * @param _sheet_    from Sheet name or index  0,1, .. for tab worksheet
     * @param ranges     a List with ranges
     * @param wholeSheet read the whole sheet
     * @param header    true if the first row of the list is a header
     * @param xlsb       true if the document is xlsb, false if the document is xlsx
     * @return
     */
    private boolean writeXmlFromFile(String outFile, String inFile, String _sheet_, List ranges, boolean wholeSheet, boolean header, boolean xlsb) throws IOException {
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
        // gives "/data/book". A name with no "." is taken whole.
        // writeXml closes the output only when it writes, so the files opened here are closed here.
        try {
            return writeXml(xmlOS, xlsxIS, _sheet_, ranges, wholeSheet, inFile.replaceFirst("\\.[^.]*$", ""), header, xlsb);
        } finally {
            xmlOS.close();
            xlsxIS.close();
        }
    }

    /**
     * @param xmlOS     XML output stream
     * @param xlsxIS    XLSX input stream
     * @param _sheet_    from Sheet name or index  0,1, .. for tab worksheet
     * @param ranges     a List with ranges
     * @param wholeSheet read the whole sheet
     * @param header    true if the first row of the list is a header
     * @param xlsb       true if the document is xlsb, false if the document is xlsx
     * @return
     */
    private boolean writeXmlToStream(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, List ranges, boolean wholeSheet, boolean header, boolean xlsb) {
        // A non-empty sDocumentFilePath left by an earlier file call is used as the temp base
        // directory instead of user.dir.
        if (sDocumentFilePath.length() == 0) {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        return writeXml(xmlOS, xlsxIS, _sheet_, ranges, wholeSheet, sDocumentFilePath + "ObnoTec", header, xlsb);
    }

    /**
     * @param xmlOS     XML output stream
     * @param xlsxIS    XLSX input stream
     * @param _sheet_    from Sheet name or index  0,1, .. for tab worksheet
     * @param ranges     a List with ranges
     * @param wholeSheet read the whole sheet
     * @param tempPath  temporary file path
     * @param header    true if the first row of the list is a header
     * @param xlsb       true if the document is xlsb, false if the document is xlsx
     * @return
     */
    private boolean writeXml(OutputStream xmlOS, InputStream xlsxIS, String _sheet_, List ranges, boolean wholeSheet, String tempPath, boolean header, boolean xlsb) {
        // errorLog is cleared at the start of each XML write, so it holds only this call's
        // messages. The list-reading methods do not clear it.
        errorLog = "";
        // With a range (wholeSheet false), rows come from readResultSetInTempDir and
        // ResultSetXmlWriter writes them. With wholeSheet true, the package is extracted to a temp
        // directory, and ranges is not passed to the loader.
        if (!wholeSheet) {

            ResultSet resultSet = readResultSetInTempDir(xlsxIS, _sheet_, ranges, wholeSheet, tempPath, header, xlsb);
            // A null result set is turned into a false return instead of being handed to the
            // writer.
            if (resultSet == null) {
                return false;
            }
            ResultSetXmlWriter writer = new ResultSetXmlWriter(null);
            return writer.write(xmlOS, resultSet);
        }
        // These are static fields, so setting them here changes them for every user of
        // BufferLimits, not just this document. They are set only on the extraction path
        // (wholeSheet true).
        BufferLimits.maxRows = 1024 * 1024; // 1,048,576 rows
        BufferLimits.maxColumns = 16 * 1024; // 16,384 columns
        relay(xlsxIS, xmlOS);
        String workDir = null;
        try {
            try {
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
                    // after extract has read from it. If extract reads more than the 2048-byte mark
                    // limit, the mark may be invalidated and the reset below fails, which is
                    // reported as an invalid file format.
                    InputStream bufferedInputStream = new BufferedInputStream(xlsxIS);
                    bufferedInputStream.mark(2048);
                    // A false result means the input did not open as a plain package. The code
                    // then tries to read it as an OLE container holding an encrypted package,
                    // using the password from the options.
                    if (!(opc.extract(workDir, bufferedInputStream))) {
                        // Not a plain package: try to decrypt it as an encrypted document

                        {
                            List entries = new List();
                            final BiffRecordReader biffReader = new BiffRecordReader();
                            try {
                                // Rewinds to the mark so the OLE reader starts from the first
                                // byte. Without this, the record reader would begin wherever
                                // extract stopped.
                                bufferedInputStream.reset();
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
                            OleStreamReader oleStreamReader = new OleStreamReader(bufferedInputStream);
                            int[] packageEntryIndexes = new int[2];
                            // readContainerDirectory fills packageEntryIndexes with two values, which are passed unchanged
                            // to decryptPackage.
                            if (!biffReader.readContainerDirectory(oleStreamReader, entries, packageEntryIndexes)) {
                                xlsxIS.close();
                                errorLog += "Invalid file format!\n\r";
                                if (ExcelOptions.DisplayErrors()) System.out.println(errorLog);
                                new TempDirectoryDeleter().delete(tempDir);
                                return false;
                            }
                            if (!biffReader.decryptPackage(easy_getOptions().getPasswordToOpen(), oleStreamReader, entries, packageEntryIndexes[0], packageEntryIndexes[1], workDir, FILE_SEPARATOR)) {
                                xlsxIS.close();
                                errorLog += biffReader.getErrors();
                                if (ExcelOptions.DisplayErrors()) System.out.println(biffReader.getErrors());
                                new TempDirectoryDeleter().delete(tempDir);
                                return false;
                            }
                        }
                        // The original input is closed before xlsxIS is reassigned. From here on,
                        // xlsxIS refers to the decrypted zip, and that is the stream the close
                        // before loading releases.
                        xlsxIS.close();
                        // The decrypted package is read back from this fixed file name inside
                        // workDir. If the file is absent, FileInputStream throws and the inner
                        // catch returns false.
                        String zipFile = workDir + FILE_SEPARATOR + "EncryptedPackage.zip";
                        // Reassigning the parameter means the close before loading and the inner catch
                        // act on the decrypted zip stream.
                        xlsxIS = new FileInputStream(zipFile);
                        if (!(opc.extract(workDir, xlsxIS))) {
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
                    loader.load(workDir, FILE_SEPARATOR, xmlOS, _sheet_, header, xlsb, sheetNames);
                    errorLog += loader.getErrors();
                    outputLog += loader.getWarnings();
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
                if (workDir != null) {
                    new TempDirectoryDeleter().delete(new File(workDir));
                }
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
     * @param xlsb   true if file is xlsb document
     * @return
     */
    private String[] readSheetNamesFromFile(String excel, boolean xlsb) throws IOException {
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
        // A name without a "." is taken whole.
        sheetNames = readSheetNames(stream, excel.replaceFirst("\\.[^.]*$", ""), xlsb);
        return sheetNames;
    }

    /**
     * @param xlsxStream input stream for the document
     * @param xlsb       true if file is xlsb document
     * @return
     */
    private String[] readSheetNames(InputStream xlsxStream, boolean xlsb) {
        // Any directory left in sDocumentFilePath by an earlier call becomes the base for the
        // "ObnoTec" temp prefix.
        if (sDocumentFilePath.length() == 0) {
            sDocumentFilePath = System.getProperty("user.dir") + FILE_SEPARATOR;
        }
        // The xlsb argument is passed straight through as the xlsb flag of readSheetNames(InputStream, String, boolean).
        return readSheetNames(xlsxStream, sDocumentFilePath + "ObnoTec", xlsb);
    }


	
	/**
	 * Returns the sheet names of the document read from inputStream, hidden ones included, or null
	 * on failure with the reason in errorLog. xlsb is the loader's XLSB flag: true for
	 * XLSB, false for XLSX. Every path that gets past the exists check creates and then removes a
	 * temp directory named tempDirPrefix plus "_" plus a random number.
	 */
	private String[] readSheetNames(
			InputStream inputStream, 
			String tempDirPrefix, 			
			boolean xlsb){
		try{
			// errorLog is cleared on each call, so after a failure it holds only this call's
			// messages. outputLog is only appended to here.
			errorLog = "";
			relay(inputStream, null);
			String[] result = null;
			
			String tempFullPath = null;
			try{
				List sheetNameList = null;
					
				// The generator is static and shared by every instance, so draws for concurrent
				// reads are serialized on it. Two reads can still draw the same number; the exists
				// check below catches that.
				synchronized (random){
					// The suffix is a random int and can be negative. For example, tempDirPrefix
					// "/data/in/Book1" with nextInt() = -7301 gives "/data/in/Book1_-7301", a
					// directory beside the document.
					tempFullPath = tempDirPrefix + "_" + String.valueOf(random.nextInt()); //create a temp number for the temp directory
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
				// The mark lets the stream rewind to its first byte after extract has
				// looked at it. The rewind works only while that attempt read no more than 2048
				// bytes past the mark. Past that, reset may throw, and the input is reported as an
				// invalid file format.
				lBufferedInputStream.mark(2048);
				// A false result sends the input down the encrypted-document path. There the same
				// buffered stream is rewound and read again through OleStreamReader, so nothing
				// may consume it in between.
				if(containerFormatDetector.extract(tempFullPath, lBufferedInputStream) == false){
					// not a plain package: read it as an encrypted document
					List entries = new List();
					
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
					
					// readContainerDirectory fills both slots, and they go unchanged to decryptPackage as its two
					// bound arguments.
					int[] packageEntryIndexes = new int[2];
					// Every failure branch below follows the same order: close the input, record
					// the message, print it only when DisplayErrors is on, delete the temp
					// directory, return null.
					if(lBiffRecordReader.readContainerDirectory(oleStreamReader, entries, packageEntryIndexes) == false){
						inputStream.close();
						errorLog += "Invalid file format!\n\r";
						if (ExcelOptions.DisplayErrors()) {
							System.out.println(errorLog);
						}	
						TempDirectoryDeleter lTempDirectoryDeleter = new TempDirectoryDeleter();
						lTempDirectoryDeleter.delete(tempDirFile);//deletes temp dir
						return null;
					}
					// The password comes from the document options, and decryptPackage writes its output
					// under tempFullPath. On failure, errorLog gets decryptPackage's own error text
					// rather than a fixed message.
					if(false == lBiffRecordReader.decryptPackage(easy_getOptions().getPasswordToOpen(), oleStreamReader, entries, packageEntryIndexes[0], packageEntryIndexes[1], tempFullPath, FILE_SEPARATOR))
					{
						inputStream.close();
						errorLog += lBiffRecordReader.getErrors();
						if (ExcelOptions.DisplayErrors()) {
							System.out.println(lBiffRecordReader.getErrors());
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
					if(containerFormatDetector.extract(tempFullPath, inputStream) == false){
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
				sheetNameList = extractedPackageLoader.loadSheetNames (tempFullPath, FILE_SEPARATOR, xlsb);
				// Loader messages are appended even when names come back, so a non-null result can
				// arrive with a non-empty errorLog.
				errorLog+= extractedPackageLoader.getErrors();
				outputLog+= extractedPackageLoader.getWarnings(); 
		
				// A null list from the loader leaves result null, the same value the failure paths
				// return. Each element is cast to String, so the loader must supply the names as
				// strings.
				if (sheetNameList != null){
					result = new String[sheetNameList.size()];
					for (int i=0; i<sheetNameList.size(); i++)
						result [i] = (String)sheetNameList.elementAt(i);					
					sheetNameList.clear();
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
				if(tempFullPath != null)
					new TempDirectoryDeleter().delete(new File(tempFullPath));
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
		// "/data/in/Book1". A name with no dot is taken whole. The null sits where the sheet
		// overloads pass sheetPrefix; these methods read the active sheet.
		return readResultSetInTempDir(inputStream, null, ranges, true, fileName.replaceFirst("\\.[^.]*$", ""), false, true);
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
		return readResultSetInTempDir(inputStream, null, rangeInfo, false, fileName.replaceFirst("\\.[^.]*$", ""), false, true);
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
		return readResultSetInTempDir(inputStream, null, ranges, false, fileName.replaceFirst("\\.[^.]*$", ""), false, true);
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
		return readResultSetInTempDir(inputStream, null, ranges, true, fileName.replaceFirst("\\.[^.]*$", ""), displayBlankCells, true);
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
		return readResultSetInTempDir(inputStream, null, rangeInfo, false, fileName.replaceFirst("\\.[^.]*$", ""), displayBlankCells, true);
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
		return readResultSetInTempDir(inputStream, null, ranges, false, fileName.replaceFirst("\\.[^.]*$", ""), displayBlankCells, true);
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



    /**
     * Reads the current (active) sheet of the XLSB file from an InputStream and returns it as a List of Strings.
     *
     * @param fin   the InputStream
     * @param range the range to be exported as List of strings
     * @return A List of Strings
     */
    public List easy_ReadXLSBActiveSheet_AsList(InputStream fin, String range) throws SQLException {
        // A null result means the text is not a cell reference, a range or a union of ranges. That
        // case throws an unchecked RuntimeException, so it is not declared in the throws clause
        // and callers are not forced to handle it. The same check guards every overload that takes
        // a range string.
        List list = RangeParser.parse(range);
        if (list != null) {
            // This overload has no showHidden parameter and always passes false, so hidden cells
            // are never read through it.
            return readRangesFromStream(fin, null, list, false, false, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the current (active) sheet of the XLSB file from a file and returns it as a List of Strings.
     *
     * @param sFile      the XLSB file
     * @param showHidden true if the hidden cells should be read,
     *                   false otherwise
     * @return A List of Strings containing the XLSB file
     */
    public List easy_ReadXLSBActiveSheet_AsList(String sFile, boolean showHidden) throws IOException, SQLException {
        List list = new List();
        // The all-zero range is paired with the true flag in the fourth argument below. That flag
        // is true only in the overloads that take no range from the caller, and false wherever a
        // range was given or parsed. The list therefore always holds at least one range.
        list.addElement(new int[]{0, 0, 0, 0});
        // The last argument, the XLSB flag, is true in every XLSB read.
        return readRangesFromFile(sFile, null, list, true, showHidden, true);
    }

    /**
     * Reads the current (active) sheet of the XLSB file from an InputStream and returns it as a List of Strings.
     *
     * @param fin        the InputStream
     * @param showHidden true if the hidden cells should be read,
     *                   false otherwise
     * @return A List of Strings containing the XLSB file
     */
    public List easy_ReadXLSBActiveSheet_AsList(InputStream fin,
                                                boolean showHidden) throws SQLException {
        List list = new List();
        list.addElement(new int[]{0, 0, 0, 0});
        return readRangesFromStream(fin, null, list, true, showHidden, true);
    }

    /**
     * Reads the current (active) sheet of the XLSB file from a file and returns it as a List of Strings.
     *
     * @param sFile      the XLSB file
     * @param range      the range to be exported as List of strings
     * @param showHidden true if the hidden cells should be read,
     *                   false otherwise
     * @return A List containing the XLSB sheet
     */
    public List easy_ReadXLSBActiveSheet_AsList(String sFile, String range,
                                                boolean showHidden) throws IOException, SQLException {
        List list = RangeParser.parse(range);
        if (list != null) {
            return readRangesFromFile(sFile, null, list, false, showHidden, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the current (active) sheet of the XLSB file from an InputStream and returns it as a List of Strings.
     *
     * @param fin        the InputStream
     * @param range      the range to be exported as List of strings
     * @param showHidden true if the hidden cells should be read,
     *                   false otherwise
     * @return A List containing the XLSB sheet
     */
    public List easy_ReadXLSBActiveSheet_AsList(InputStream fin, String range,
                                                boolean showHidden) throws SQLException {
        List list = RangeParser.parse(range);
        if (list != null) {
            return readRangesFromStream(fin, null, list, false, showHidden, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the current (active) sheet of the XLSB file from a file and returns it as a List of Strings.
     *
     * @param sFile      the XLSB file
     * @param startRow   the start row of the range to be exported as List of strings
     * @param startCol   the start column of the range to be exported as List of strings
     * @param endRow     the end row of the range to be exported as List of strings
     * @param endCol     the end column of the range to be exported as List of strings
     * @param showHidden true if the hidden cells should be read,
     *                   false otherwise
     * @return A List containing the XLSB sheet
     */
    public List easy_ReadXLSBActiveSheet_AsList(String sFile, int startRow,
                                                int startCol, int endRow,
                                                int endCol, boolean showHidden) throws IOException, SQLException {
        List list = new List();
        // The array order is startRow, startCol, endRow, endCol. No check is made here that start
        // is not after end or that values are non-negative; they go through unchanged.
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        return readRangesFromFile(sFile, null, list, false, showHidden, true);
    }

    /**
     * Reads the current (active) sheet of the XLSB file from an InputStream and returns it as a List of Strings.
     *
     * @param fin        the InputStream
     * @param startRow   the start row of the range to be exported as List of strings
     * @param startCol   the start column of the range to be exported as List of strings
     * @param endRow     the end row of the range to be exported as List of strings
     * @param endCol     the end column of the range to be exported as List of strings
     * @param showHidden true if the hidden cells should be read,
     *                   false otherwise
     * @return A List containing the XLSB sheet
     */
    public List easy_ReadXLSBActiveSheet_AsList(InputStream fin, int startRow,
                                                int startCol, int endRow,
                                                int endCol, boolean showHidden) throws SQLException {
        List list = new List();
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        return readRangesFromStream(fin, null, list, false, showHidden, true);
    }

    /**
     * Reads the contents of a sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile the source XLSB file
     * @param sheetName  the name of the sheet to be exported
     * @param destFile   the destination XML file
     * @param startRow   the start row of the range to be exported as XML
     * @param startCol   the start column of the range to be exported as XML
     * @param endRow     the end row of the range to be exported as XML
     * @param endCol     the end column of the range to be exported as XML
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(String sourceFile, String sheetName,
                                            String destFile, int startRow,
                                            int startCol, int endRow,
                                            int endCol) throws IOException {
        List list = new List();
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        // writeXmlFromFile takes the destination, the source, the sheet name, the ranges, the
        // whole-sheet flag, exportCellFormat and the XLSB flag. Overloads without
        // exportCellFormat always pass false.
        return writeXmlFromFile(destFile, sourceFile, sheetName, list, false, false, true);
    }

    /**
     * Reads the contents of a sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile the source XLSB file
     * @param sheetName  the name of the sheet to be exported
     * @param destFile   the destination XML file
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(String sourceFile, String sheetName,
                                            String destFile) throws IOException {
        List list = new List();
        list.addElement(new int[]{0, 0, 0, 0});
        return writeXmlFromFile(destFile, sourceFile, sheetName, list, true, false, true);
    }

    /**
     * Reads the contents of a sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile the source XLSB file
     * @param sheetName  the name of the sheet to be exported
     * @param destFile   the destination XML file
     * @param range      the range to be exported as XML
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(String sourceFile, String sheetName,
                                            String destFile,
                                            String range) throws IOException {
        List list = RangeParser.parse(range);
        if (list != null) {
            return writeXmlFromFile(destFile, sourceFile, sheetName, list, false, false, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the contents of a sheet of the XLSB file from InputStream and writes it to a stream.
     *
     * @param outStream  the output stream
     * @param fin        the input stream
     * @param sheetName  the name of the sheet to be exported
     * @param startRow   the start row of the range to be exported as XML
     * @param startCol   the start column of the range to be exported as XML
     * @param endRow     the end row of the range to be exported as XML
     * @param endCol     the end column of the range to be exported as XML
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(OutputStream outStream, InputStream fin, String sheetName,
                                            int startRow, int startCol, int endRow,
                                            int endCol) {
        List list = new List();
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        // Stream variants leave both streams to the callee; nothing in this class opens or closes
        // them on this path.
        return writeXmlToStream(outStream, fin, sheetName, list, false, false, true);
    }

    /**
     * Reads the contents of a sheet of the XLSB file from InputStream and writes it to a stream.
     *
     * @param outStream the output stream
     * @param fin       the input stream
     * @param sheetName the name of the sheet to be exported
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(OutputStream outStream,
                                            InputStream fin,
                                            String sheetName) {
        List list = new List();
        list.addElement(new int[]{0, 0, 0, 0});
        return writeXmlToStream(outStream, fin, sheetName, list, true, false, true);
    }

    /**
     * Reads the contents of a sheet of the XLSB file from InputStream and writes it to a stream.
     *
     * @param outStream the output stream
     * @param fin       the input stream
     * @param sheetName the name of the sheet to be exported
     * @param range     the range to be exported as XML
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(OutputStream outStream, InputStream fin, String sheetName,
                                            String range) {
        List list = RangeParser.parse(range);
        if (list != null) {
            return writeXmlToStream(outStream, fin, sheetName, list, false, false, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the contents of a sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile       the source XLSB file
     * @param sheetName        the name of the sheet to be exported
     * @param destFile         the destination XML file
     * @param startRow         the start row of the range to be exported as XML
     * @param startCol         the start column of the range to be exported as XML
     * @param endRow           the end row of the range to be exported as XML
     * @param endCol           the end column of the range to be exported as XML
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(String sourceFile, String sheetName,
                                            String destFile, int startRow,
                                            int startCol, int endRow,
                                            int endCol, boolean exportCellFormat) throws IOException {
        List list = new List();
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        return writeXmlFromFile(destFile, sourceFile, sheetName, list, false, exportCellFormat, true);
    }

    /**
     * Reads the contents of a sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile       the source XLSB file
     * @param sheetName        the name of the sheet to be exported
     * @param destFile         the destination XML file
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(String sourceFile, String sheetName,
                                            String destFile,
                                            boolean exportCellFormat) throws IOException {
        List list = new List();
        list.addElement(new int[]{0, 0, 0, 0});
        return writeXmlFromFile(destFile, sourceFile, sheetName, list, true, exportCellFormat, true);
    }

    /**
     * Reads the contents of a sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile       the source XLSB file
     * @param sheetName        the name of the sheet to be exported
     * @param destFile         the destination XML file
     * @param range            the range to be exported
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(String sourceFile, String sheetName,
                                            String destFile, String range,
                                            boolean exportCellFormat) throws IOException {
        List list = RangeParser.parse(range);
        if (list != null) {
            return writeXmlFromFile(destFile, sourceFile, sheetName, list, false, exportCellFormat, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the contents of a sheet of the XLSB file from an InputStream and writes it to a stream.
     *
     * @param outStream        the output stream
     * @param fin              the input stream
     * @param sheetName        the name of the sheet to be exported
     * @param startRow         the start row of the range to be exported as XML
     * @param startCol         the start column of the range to be exported as XML
     * @param endRow           the end row of the range to be exported as XML
     * @param endCol           the end column of the range to be exported as XML
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(OutputStream outStream, InputStream fin, String sheetName,
                                            int startRow, int startCol, int endRow,
                                            int endCol, boolean exportCellFormat) {
        List list = new List();
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        return writeXmlToStream(outStream, fin, sheetName, list, false, exportCellFormat, true);
    }

    /**
     * Reads the contents of a sheet of the XLSB file from an InputStream and writes it to a stream.
     *
     * @param outStream        the output stream
     * @param fin              the input stream
     * @param sheetName        the name of the sheet to be exported
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(OutputStream outStream, InputStream fin, String sheetName,
                                            boolean exportCellFormat) {
        List list = new List();
        list.addElement(new int[]{0, 0, 0, 0});
        return writeXmlToStream(outStream, fin, sheetName, list, true, exportCellFormat, true);
    }

    /**
     * Reads the contents of a sheet of the XLSB file from an InputStream and writes it to a stream.
     *
     * @param outStream        the output stream
     * @param fin              the input stream
     * @param sheetName        the name of the sheet to be exported
     * @param range            the range to be exported as XML
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBSheet_AsXML(OutputStream outStream, InputStream fin, String sheetName,
                                            String range, boolean exportCellFormat) {
        List list = RangeParser.parse(range);
        if (list != null) {
            return writeXmlToStream(outStream, fin, sheetName, list, false, exportCellFormat, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the current sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile the source XLSB file
     * @param destFile   the destination XML file
     * @param startRow   the start row of the range to be exported as XML
     * @param startCol   the start column of the range to be exported as XML
     * @param endRow     the end row of the range to be exported as XML
     * @param endCol     the end column of the range to be exported as XML
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(String sourceFile, String destFile,
                                                  int startRow,
                                                  int startCol,
                                                  int endRow,
                                                  int endCol) throws IOException {
        List list = new List();
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        // A null sheet name is what separates the ActiveSheet overloads from the named-sheet
        // overloads that otherwise share the same calls.
        return writeXmlFromFile(destFile, sourceFile, null, list, false, false, true);
    }

    /**
     * Reads the current sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile the source XLSB file
     * @param destFile   the destination XML file
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(String sourceFile,
                                                  String destFile) throws IOException {
        List list = new List();
        list.addElement(new int[]{0, 0, 0, 0});
        return writeXmlFromFile(destFile, sourceFile, null, list, true, false, true);
    }

    /**
     * Reads the current sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile the source XLSB file
     * @param destFile   the destination XML file
     * @param range      the range to be exported as XML
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(String sourceFile,
                                                  String destFile,
                                                  String range) throws IOException {
        List list = RangeParser.parse(range);
        if (list != null) {
            return writeXmlFromFile(destFile, sourceFile, null, list, false, false, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the current sheet of the XLSB file from InputStream and writes it to a stream.
     *
     * @param outStream the output stream
     * @param fin       the input stream
     * @param startRow  the start row of the range to be exported as XML
     * @param startCol  the start column of the range to be exported as XML
     * @param endRow    the end row of the range to be exported as XML
     * @param endCol    the end column of the range to be exported as XML
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(OutputStream outStream,
                                                  InputStream fin,
                                                  int startRow, int startCol,
                                                  int endRow,
                                                  int endCol) {
        List list = new List();
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        return writeXmlToStream(outStream, fin, null, list, false, false, true);
    }

    /**
     * Reads the current sheet of the XLSB file from InputStream and writes it to a stream.
     *
     * @param outStream the output stream
     * @param fin       the input stream
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(OutputStream outStream,
                                                  InputStream fin) {
        List list = new List();
        list.addElement(new int[]{0, 0, 0, 0});
        return writeXmlToStream(outStream, fin, null, list, true, false, true);
    }

    /**
     * Reads the current sheet of the XLSB file from InputStream and writes it to a stream.
     *
     * @param outStream the output stream
     * @param fin       the input stream
     * @param range     the range to be exported as XML
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(OutputStream outStream,
                                                  InputStream fin, String range) {
        List list = RangeParser.parse(range);
        if (list != null) {
            return writeXmlToStream(outStream, fin, null, list, false, false, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the current sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile       the source XLSB file
     * @param destFile         the destination XML file
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(String sourceFile,
                                                  String destFile,
                                                  boolean exportCellFormat) throws IOException {
        List list = new List();
        list.addElement(new int[]{0, 0, 0, 0});
        return writeXmlFromFile(destFile, sourceFile, null, list, true, exportCellFormat, true);
    }

    /**
     * Reads the current sheet of the XLSB file from InputStream and writes it to a stream.
     *
     * @param outStream        the output stream
     * @param fin              the input stream
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(OutputStream outStream,
                                                  InputStream fin,
                                                  boolean exportCellFormat) {
        List list = new List();
        list.addElement(new int[]{0, 0, 0, 0});
        return writeXmlToStream(outStream, fin, null, list, true, exportCellFormat, true);
    }

    /**
     * Reads the current sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile       the source XLSB file
     * @param destFile         the destination XML file
     * @param range            the range to be exported as XML
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(String sourceFile,
                                                  String destFile,
                                                  String range,
                                                  boolean exportCellFormat) throws IOException {
        List list = RangeParser.parse(range);
        if (list != null) {
            return writeXmlFromFile(destFile, sourceFile, null, list, false, exportCellFormat, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the current sheet of the XLSB file from InputStream and writes it to a stream.
     *
     * @param outStream        the output stream
     * @param fin              the input stream
     * @param range            the range to be exported as XML
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(OutputStream outStream,
                                                  InputStream fin, String range,
                                                  boolean exportCellFormat) {
        List list = RangeParser.parse(range);
        if (list != null) {
            return writeXmlToStream(outStream, fin, null, list, false, exportCellFormat, true);
        } else {
            throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
        }
    }

    /**
     * Reads the current sheet of the XLSB file and writes it as an XML file.
     *
     * @param sourceFile       the source XLSB file
     * @param destFile         the destination XML file
     * @param startRow         the start row of the range to be exported as XML
     * @param startCol         the start column of the range to be exported as XML
     * @param endRow           the end row of the range to be exported as XML
     * @param endCol           the end column of the range to be exported as XML
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(String sourceFile,
                                                  String destFile,
                                                  int startRow, int startCol,
                                                  int endRow,
                                                  int endCol,
                                                  boolean exportCellFormat) throws IOException {
        List list = new List();
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        return writeXmlFromFile(destFile, sourceFile, null, list, false, exportCellFormat, true);
    }

    /**
     * Reads the current sheet of the XLSB file from InputStream and writes it to a stream.
     *
     * @param outStream        the output stream
     * @param fin              the input stream
     * @param startRow         the start row of the range to be exported as XML
     * @param startCol         the start column of the range to be exported as XML
     * @param endRow           the end row of the range to be exported as XML
     * @param endCol           the end column of the range to be exported as XML
     * @param exportCellFormat true if the cell's format should be exported as well
     * @return returns true if the spreadsheet was successfully created,
     * <br>false otherwise
     */
    public boolean easy_ReadXLSBActiveSheet_AsXML(OutputStream outStream,
                                                  InputStream fin,
                                                  int startRow, int startCol,
                                                  int endRow,
                                                  int endCol,
                                                  boolean exportCellFormat) {
        List list = new List();
        list.addElement(new int[]{startRow, startCol, endRow, endCol});
        return writeXmlToStream(outStream, fin, null, list, false, exportCellFormat, true);

    }


    /**
     * Reads a text file in order to populate this ExcelDocument object.
     *
     * @param sFile           the text file.
     * @param rowSep          the row separator.
     * @param colSep          the column separator.
     * @return true if succeeded; false otherwise.
     */
    public boolean easy_LoadTXTFile(String sFile, String rowSep,
                                    String colSep) throws Exception {
        FileInputStream fin = null;
        try {
            // An open failure is logged and reported as false, not thrown. The message is appended
            // to errorLog, but the stream overload resets errorLog only after a successful open,
            // so it survives only on this failure path.
            fin = new FileInputStream(sFile);
        } catch (Exception fe) {
            ErrorLogger.log(fe);
            errorLog += fe.getMessage() + "\n\r";
            if (fin != null) {
                fin.close();
            }
            return false;
        }
        // The stream load leaves the stream open, so the file opened here is closed here.
        try {
            return easy_LoadTXTFile(fin, rowSep, colSep);
        } finally {
            fin.close();
        }
    }

    /**
     * Reads a text file in order to populate this ExcelDocument object.
     *
     * @param fin             the text file.
     * @param rowSep          the row separator.
     * @param colSep          the column separator.
     * @return true if succeeded; false otherwise.
     */
    public boolean easy_LoadTXTFile(InputStream fin, String rowSep,
                                    String colSep) throws Exception {
        // Cleared at the start, so after this call errorLog reflects only this load.
        errorLog = "";

        // relay and removeAllSheets run before the delimiter check, so the document is already
        // emptied when that check throws.
        relay(fin, null);
        removeAllSheets();

        // A null separator falls back to "\r\n" for rows and a tab for columns.
        if (rowSep == null) {
            rowSep = "\r\n";
        }
        if (colSep == null) {
            colSep = "\t";
        }

        // This is compared after the defaults are applied. For example, rowSep null with colSep
        // "\r\n" gives "\r\n" for both and throws. The message is also left in errorLog.
        if (rowSep.equals(colSep)) {
            errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
            throw new Exception(
                    "The row delimiter can not be equal to the column delimiter!");
        }
        TextFileReader r = new TextFileReader();
        // The reader uses the platform default charset; use the overloads that take a charsetName
        // for a fixed encoding.
        boolean result = r.read(new InputStreamReader(fin), this,
                rowSep, colSep);
        // Runs after the reader has filled the sheets and before the reader's own errors are
        // appended.
        updateRandomCells();
        errorLog += r.getErrorLog();
        r = null;
        // This is only a hint to the JVM. Nothing in the result depends on a collection actually
        // happening.
        System.gc();
        return result;
    }

    /**
     * Reads a text file in order to populate this ExcelDocument object.
     *
     * @param inRead          the text file reader.
     * @param rowSep          the row separator.
     * @param colSep          the column separator.
     * @return true if succeeded; false otherwise.
     */
    public boolean easy_LoadTXTFile(java.io.InputStreamReader inRead,
                                    String rowSep, String colSep) throws Exception {
        errorLog = "";

        // The caller's reader is consumed here, and this method does not close it afterwards.
        relay(inRead, null);
        removeAllSheets();

        if (rowSep == null) {
            rowSep = "\r\n";
        }
        if (colSep == null) {
            colSep = "\t";
        }

        if (rowSep.equals(colSep)) {
            errorLog += "The row delimiter can not be equal to the column delimiter!\n\r";
            throw new Exception(
                    "The row delimiter can not be equal to the column delimiter!");
        }
        TextFileReader r = new TextFileReader();
        boolean result = r.read(inRead, this,
                rowSep, colSep);
        updateRandomCells();
        errorLog += r.getErrorLog();
        r = null;
        System.gc();
        return result;
    }

    /**
     * Reads a text file in order to populate this ExcelDocument object.
     *
     * @param filename        the text file name.
     * @param charsetName     the charset name to read the file.
     * @param rowSep          the row separator.
     * @param colSep          the column separator.
     * @return true if succeeded; false otherwise.
     */
    public boolean easy_LoadTXTFile(String filename, String charsetName,
                                    String rowSep, String colSep) throws Exception {

        // Unlike the single-argument file overload, a missing file or an unsupported charset name
        // is thrown here rather than reported as false.
        // The reader load leaves the reader open, so the file opened here is closed here.
        try (InputStreamReader inRead = new InputStreamReader(new FileInputStream(
                filename), charsetName)) {
            return easy_LoadTXTFile(inRead, rowSep, colSep);
        }
    }


    /**
     * Reads a CSV file in order to populate this ExcelDocument object.
     *
     * @param sFile           the csv file.
     * @return true if succeeded; false otherwise.
     */
    public boolean easy_LoadCSVFile(String sFile)
            throws Exception {
        // CSV means "\r\n" between rows and "," between columns. No other settings differ from the
        // text loader.
        return easy_LoadTXTFile(sFile, "\r\n", ",");
    }

    /**
     * Reads a CSV file in order to populate this ExcelDocument object.
     *
     * @param fin             the csv file.
     * @return true if succeeded; false otherwise.
     */
    public boolean easy_LoadCSVFile(InputStream fin)
            throws Exception {
        return easy_LoadTXTFile(fin, "\r\n", ",");
    }

    /**
     * Reads a CSV file in order to populate this ExcelDocument object.
     *
     * @param inRead          the csv file reader.
     * @return true if succeeded; false otherwise.
     */
    public boolean easy_LoadCSVFile(InputStreamReader inRead)
            throws Exception {
        return easy_LoadTXTFile(inRead, "\r\n", ",");
    }

    /**
     * Reads a CSV file in order to populate this ExcelDocument object.
     *
     * @param sFile           the csv file.
     * @param charsetName     the charset name to read the file.
     * @return true if succeeded; false otherwise.
     */
    public boolean easy_LoadCSVFile(String sFile, String charsetName)
            throws Exception {
        return easy_LoadTXTFile(sFile, charsetName, "\r\n", ",");
    }


    /**
     * Loads the specified HTML file and populates this ExcelDocument object.
     *
     * @param sFile the file to be read
     * @return true on success, false otherwise.
     */
    public boolean easy_LoadHTMLFile(String sFile)
            throws IOException {
        if (sFile.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = sFile;
        } else {
            sDocumentFilePath = System.getProperty("user.dir")
                    + FILE_SEPARATOR + sFile;
        }
        // What the importer receives is the path exactly as given, relative or absolute.
        sDocumentFilePath = sFile;
        FileInputStream html_fin = null;

        try {
            html_fin = new FileInputStream(sFile);
        } catch (Exception f) {
            // Reset before returning so that a failed open leaves no path behind for a later call.
            sDocumentFilePath = "";

            ErrorLogger.log(f);
            errorLog += f.getMessage();
            errorLog += "\n\r";
            if (html_fin != null) {
                html_fin.close();
            }
            return false;
        }
        return easy_LoadHTMLFile(html_fin);
    }

    /**
     * Loads the specified HTML stream and populates this ExcelDocument object.
     *
     * @param fin the stream to be read
     * @return true on success, false otherwise.
     */
    public boolean easy_LoadHTMLFile(InputStream fin)
            throws IOException {
        relay(fin, null);
        removeAllSheets();

        // Default platform charset; easy_LoadHTMLFile(String, String) is the way to pick an
        // encoding.
        InputStreamReader inread = new InputStreamReader(fin);

        try {
            HtmlLexer lexer = new HtmlLexer(inread);
            // The whole input is tokenized before conversion starts, so a lexing error stops the
            // load before any cell is written.
            lexer.tokenize();
            HtmlConverter r = new HtmlConverter();
            // Receives this document and fills its sheets directly; sheets were already removed
            // above.
            r.importHtml(lexer, this, sDocumentFilePath, FILE_SEPARATOR);
            lexer = null;
            r = null;
            updateRandomCells();
        } catch (Exception f) {
            sDocumentFilePath = "";
            ErrorLogger.log(f);
            errorLog += f.getMessage();
            errorLog += "\n\r";
            // Closing the reader also closes the caller's stream, on the failure path as well as
            // on success.
            inread.close();
            inread = null;
            return false;
        }

        // On success, the stream is closed here as well, so callers must not reuse it.
        sDocumentFilePath = "";
        inread.close();
        inread = null;
        return true;
    }

    /**
     * Loads the HTML file from the specified InputStreamReader.
     *
     * @param inRead the InputStreamReader to read the file.
     * @return true on success, false otherwise
     */
    public boolean easy_LoadHTMLFile(InputStreamReader inRead)
            throws IOException {
        // Same flow as the stream overload. sDocumentFilePath is whatever the caller's path or an
        // earlier reset left it as.
        relay(inRead, null);
        removeAllSheets();
        try {
            HtmlLexer lexer = new HtmlLexer(inRead);
            lexer.tokenize();
            HtmlConverter r = new HtmlConverter();
            r.importHtml(lexer, this, sDocumentFilePath, FILE_SEPARATOR);
            lexer = null;
            r = null;
            updateRandomCells();
        } catch (Exception f) {
            sDocumentFilePath = "";
            ErrorLogger.log(f);
            errorLog += f.getMessage();
            errorLog += "\n\r";
            inRead.close();
            inRead = null;
            return false;
        }
        // On success the caller's reader stays open; only the failure path above closes it.
        sDocumentFilePath = "";
        return true;
    }

    /**
     * Loads the specified HTML file and populates this ExcelDocument object.
     *
     * @param sFile the file to be read
     * @param charsetName     the charset name to read the file.
     * @return true on success, false otherwise.
     */
    public boolean easy_LoadHTMLFile(String sFile, String charsetName)
            throws IOException {
        if (sFile.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = sFile;
        } else {
            sDocumentFilePath = System.getProperty("user.dir")
                    + FILE_SEPARATOR + sFile;
        }
        sDocumentFilePath = sFile;
        // Open and charset errors propagate as IOException subclasses instead of the false return
        // used by easy_LoadHTMLFile(String).
        // The reader load closes the reader only when it fails, so it is closed here.
        try (InputStreamReader isr = new InputStreamReader(
                new FileInputStream(sFile), charsetName)) {
            return easy_LoadHTMLFile(isr);
        }
    }



    /**
     * Loads an XML Spreadsheet file and populates this object.
     *
     * @param sFileName the file to be read
     * @return true on success, false otherwise.
     */
    public boolean easy_LoadXMLSpreadsheetFile(String sFileName)
            throws IOException {
        // A separator at index 0 does not count, so "/book.xml" falls through to the working
        // directory.
        if (sFileName.lastIndexOf(FILE_SEPARATOR) > 0) {
            // Keeps the directory with its trailing separator. For example, "/data/in/book.xml"
            // gives "/data/in/".
            sDocumentFilePath = sFileName.substring(0, 0 + sFileName.lastIndexOf(FILE_SEPARATOR) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir")
                    + FILE_SEPARATOR;
        }
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(sFileName);
        } catch (Exception f) {
            sDocumentFilePath = "";
            ErrorLogger.log(f);
            errorLog += f.getMessage();
            errorLog += "\n\r";
            if (fin != null) {
                fin.close();
            }
            return false;
        }
        // The stream load leaves the stream open when the parse fails.
        try {
            return easy_LoadXMLSpreadsheetFile(fin);
        } finally {
            fin.close();
        }
    }

    /**
     * Loads an XML Spreadsheet file and populates this object.
     *
     * @param fin the stream to be read
     * @return true on success, false otherwise.
     */
    public boolean easy_LoadXMLSpreadsheetFile(InputStream fin) {
        // errorLog is not cleared in this method, so its messages append to those of earlier
        // calls. The sheets are removed only once the licence check has passed, so a refused
        // load leaves them as they were.
        relay(fin, null);
        removeAllSheets();

        Document doc = null;
        try {
            // The stream is closed only after a successful parse. If the parse throws, it is left
            // to the caller.
            doc = domParser.parse(fin);
            fin.close();
            fin = null;
            System.gc();
        } catch (Exception f) {
            ErrorLogger.log(f);
            // Any parse exception is reported as "Invalid file format!"; its own message goes only
            // to ErrorLogger.
            errorLog += "Invalid file format!\n\r";
            return false;
        }

        // Reached only after a successful parse, so a malformed file leaves the document with no
        // sheets instead of an initialised but empty workbook.
        initWorkbook(true);

        try {
            XmlSpreadsheetImporter parser = new XmlSpreadsheetImporter();
            parser.importDocument(doc, this);
            updateRandomCells();
            // Importer messages are appended even though the load still returns true.
            errorLog += parser.getErrorLog();
            parser = null;
            doc = null;
            System.gc();
        } catch (Exception f) {
            ErrorLogger.log(f);
            errorLog += f.getMessage();
            errorLog += "\n\r";
            return false;
        }
        return true;
    }

    /**
     * Writes the specified worksheet to a stream as a comma-delimited file.
     *
     * @param out the stream.
     * @param sWorksheetName
     *                The name of the worksheet.
     */
    public void easy_WriteCSVFile(OutputStreamWriter out,
                                  String sWorksheetName) throws Exception {
        // Same separators as the CSV loader, so a sheet written here reads back with
        // easy_LoadCSVFile.
        easy_WriteTXTFile(out, sWorksheetName, "\r\n", ",");
    }

    /**
     * Writes the specified worksheet to a stream as a comma-delimited file.
     *
     * @param fout            the stream.
     * @param sWorksheetName
     *                The name of the worksheet.
     */
    public void easy_WriteCSVFile(OutputStream fout, String sWorksheetName)
            throws Exception {
        easy_WriteTXTFile(fout, sWorksheetName, "\r\n", ",");
    }

    /**
     * Writes the specified worksheet to a file as a comma-delimited file.
     *
     * @param sFile           the file.
     * @param sWorksheetName
     *                The name of the worksheet.
     */
    public void easy_WriteCSVFile(String sFile, String sWorksheetName)
            throws Exception {
        easy_WriteTXTFile(sFile, sWorksheetName, "\r\n", ",");
    }

    /**
     * Writes the specified worksheet to a file as a comma-delimited file.
     *
     * @param sFile           the file.
     * @param sWorksheetName
     *                The name of the worksheet.
     * @param charsetName     the charset name to write the file.
     */
    public void easy_WriteCSVFile(String sFile, String sWorksheetName,
                                  String charsetName) throws Exception {
        // Open and charset errors are thrown here, unlike easy_WriteTXTFile(String, ...), which
        // logs and returns.
        // The writer is only flushed by the stream write, so the file opened here is closed here.
        try (OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(
                sFile), charsetName)) {
            easy_WriteTXTFile(fout, sWorksheetName, "\r\n", ",");
        }
    }

    /**
     * Writes the specified worksheet to a file as a text file.
     *
     * @param sFile           the file.
     * @param sWorksheetName
     *                The name of the worksheet.
     * @param rowSep          the row separator.
     * @param colSep          the column separator.
     */
    public void easy_WriteTXTFile(String sFile, String sWorksheetName,
                                  String rowSep, String colSep)
            throws Exception {
        FileOutputStream fout = null;
        try {
            // A failed open is logged and the method returns without throwing. Callers learn of it
            // only through errorLog.
            fout = new FileOutputStream(sFile);
        } catch (Exception ef) {
            ErrorLogger.log(ef);
            errorLog += ef.getMessage();
            errorLog += "\n\r";
            if (fout != null) {
                fout.close();
            }
            return;
        }

        // The writer uses the platform default charset; easy_WriteCSVFile(String, String, String)
        // takes an explicit one. It is only flushed by the stream write, so it is closed here.
        try (OutputStreamWriter writer = new OutputStreamWriter(fout)) {
            easy_WriteTXTFile(writer, sWorksheetName, rowSep, colSep);
        }
    }

    /**
     * Writes the specified worksheet to an HTML file.
     *
     * @param sFile           the file.
     * @param sWorksheetName
     *                The name of the worksheet.
     */
    public void easy_WriteHTMLFile(String sFile, String sWorksheetName)
            throws Exception {
        if (sFile.lastIndexOf(FILE_SEPARATOR) > 0) {
            sDocumentFilePath = sFile;
        } else {
            sDocumentFilePath = System.getProperty("user.dir")
                    + FILE_SEPARATOR + sFile;
        }
        // The exporter receives the path exactly as given.
        sDocumentFilePath = sFile;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(sFile);
        } catch (Exception ef) {
            // Reset so a failed open leaves no path for a later export.
            sDocumentFilePath = "";
            ErrorLogger.log(ef);
            errorLog += ef.getMessage();
            errorLog += "\n\r";
            if (fout != null) {
                fout.close();
            }
            return;
        }
        // The writer is only flushed by the stream write, so the file opened here is closed here.
        try (OutputStreamWriter writer = new OutputStreamWriter(fout)) {
            easy_WriteHTMLFile(writer, sWorksheetName);
        }
    }

    /**
     * Writes the specified worksheet to a stream as an HTML file.
     *
     * @param os              the stream.
     * @param sWorksheetName
     *                The name of the worksheet.
     */
    public void easy_WriteHTMLFile(OutputStream os, String sWorksheetName)
            throws Exception {
        // Cleared on entry, so afterwards errorLog holds only this export's messages.
        errorLog = "";
        relay(null, os);

        // Checked before the loop so a null name never reaches toLowerCase. An empty workbook and
        // a null name both throw the same message.
        if (ExcelTabs.size() == 0 || sWorksheetName == null) {
            sDocumentFilePath = "";
            errorLog += "The specified sheet does not exist!\n\r";
            throw new Exception("The specified sheet does not exist!");
        }

        // sheet names are matched case-insensitively
        int tabId = -1;
        // Names are lower-cased with the default locale, and the first match in tab order wins
        // when two names differ only by case.
        for (int i = 0; i < ExcelTabs.size(); i++) {
            if (((ExcelSheet) ExcelTabs.elementAt(i)).getSheetName().toLowerCase()
                    .equals(sWorksheetName.toLowerCase())) {
                tabId = i;
                break;
            }
        }
        if (tabId == -1) {
            sDocumentFilePath = "";
            errorLog += "The specified sheet does not exist!\n\r";
            throw new Exception("The specified sheet does not exist!");

        }
        try {
            ExcelSheet xSheet = easy_getSheetAt(tabId);
            // A sheet that is not an ExcelWorksheet produces no output and no error. The method
            // returns normally and the stream is left open.
            if (xSheet instanceof ExcelWorksheet) {
                HtmlConverter r = new HtmlConverter();
                // The caller's stream is wrapped in a new writer with the default platform
                // charset.
                r.exportHtml(new OutputStreamWriter(os), this,
                        sDocumentFilePath, FILE_SEPARATOR, (ExcelWorksheet) xSheet,
                        sheetNames);
                errorLog += r.getErrorLog();
                r = null;
                sDocumentFilePath = "";
                xSheet = null;
            }
        } catch (Exception fe) {
            sDocumentFilePath = "";
            ErrorLogger.log(fe);
            errorLog += fe.getMessage();
            errorLog += "\n\r";
            if (os != null) {
                os.close();
            }
            return;
        }
    }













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
                hc.exportHtml(osw, this, sDocumentFilePath, FILE_SEPARATOR,
                        (ExcelWorksheet) sh, sheetNames);
                errorLog += hc.getErrorLog();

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
        // sheet name therefore still leaves an empty file. The converter only flushes the writer,
        // so it is closed here.
        try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(filePath),
                charSetName)) {
            easy_WriteHTMLFile(osw, sheetName);
        }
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
        errorLog += textFile.getErrorLog();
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
        errorLog += textFile.getErrorLog();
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
        // still leaves an empty file. The writer is only flushed by TextFileReader, so it is closed
        // here.
        try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(filePath),
                charSetName)) {
            easy_WriteTXTFile(osw, sheetName, rowDelimiter, colDelimiter);
        }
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
        // The writer only flushes the stream, so the file opened here is closed here.
        try {
            easy_WriteXMLFile(fo);
        } finally {
            fo.close();
        }
    }

    /**
     * Write the ExcelDocument in xml format
     * @param outputStream
     */
    public void easy_WriteXMLFile(OutputStream outputStream) {
        errorLog = "";
        relay(null, outputStream);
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
            xmlImporter.write(outputStream, this);
            errorLog += xmlImporter.getErrorLog();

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
     * @param outputStream The output stream for the resulted file
     * @throws IOException
     */
    public void easy_WriteXLSFile(OutputStream outputStream)
            throws IOException {

        errorLog = "";
        relay(null, outputStream);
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

            CompoundFileWriter cfw = new CompoundFileWriter(outputStream);

            //get the bat and xbat data
            CompoundFileHeader header = new CompoundFileHeader(true);
            long miniStreamCutoff = header.getMiniStreamCutoff();
            int miniSectorSize = header.getMiniSectorSize();
            int sectorSize = header.getSectorSize();

            //get the selected storages
            BiffRecordReader reader = new BiffRecordReader();

            List storageEntries = 
                    reader.collectStorageEntries(bofOffset, miniStreamCutoff, miniSectorSize, VB, chartTree, passwordVector);

            // generates the storages
            Object[] storagesInfo = reader.createStorageEntries(storageEntries, header, VB);

            // generate vba storages
            reader.writeHeader(cfw, storagesInfo);

            // work with streams
            DocumentSummaryInformationWriter summaryInformationWriter =
                    new DocumentSummaryInformationWriter();

            // Each directory entry is dispatched by the type of its content. The known marker
            // strings go to the workbook or summary writers, a List (the Root Entry's mini stream,
            // holding every stream below the mini stream cutoff) goes to writeStorage, and a short[] is
            // written as a raw stream. A null
            // content writes nothing, and so does a string that matches no marker.
            for (int i = 0; i < storageEntries.size(); i++) {
                Object content = ((Object[]) storageEntries.
                        elementAt(i))[1];
                if (content instanceof String) {
                    if (content.equals("Workbook stream")) {
                        // A workbook stream below the mini stream cutoff lives in the mini stream: its
                        // marker stands in the Root Entry's list, which writeStorage writes, and
                        // not here, so this check never skips a stream that stands here.
                        if (VB != null && bofOffset < miniStreamCutoff)
                            continue;

                        //write the workbook stream
                        wl.writeWorkbookStream(this, workbook, VB, cfw, sectorSize, miniStreamCutoff, miniSectorSize, bofOffset);

                    } else if (content.equals("SummaryInformation stream")) {
                        summaryInformationWriter.writeSummaryInformation(cfw, summaryInformation,
                                sectorSize, miniStreamCutoff);
                    } else if (content.
                            equals("DocumentSummaryInformation stream")) {
                        summaryInformationWriter.writeDocumentSummaryInformation(cfw,
                                documentSummaryInformation, sectorSize,
                                miniStreamCutoff);
                    }
                } else if (content instanceof List) {
                    reader.writeStorage(this, workbook, VB, cfw,
                            (List) content,
                            ((DirectoryEntry) ((Object[]) storageEntries.
                            elementAt(i))[0]).getIndex(), sectorSize, miniStreamCutoff, miniSectorSize, bofOffset, null, passwordVector);

                } else if (content != null) {
                    reader.writeStream(cfw, (short[]) content, sectorSize, miniStreamCutoff);
                }
            }

            errorLog += wl.getErrors();
            this.outputLog += wl.getWarnings();
            // The storage entry, content and header sections and the directory are written only
            // after every stream above has gone out. The writer is then flushed and closed.
            reader.writeFat(cfw, (StorageEntry) storagesInfo[3], sectorSize);
            reader.writeMiniFat(cfw, (StorageEntry) storagesInfo[2], sectorSize);
            reader.writeDifat(cfw, (StorageEntry) storagesInfo[1],
                    sectorSize);
            reader.writeDirectory(cfw, storageEntries, sectorSize);
            errorLog += reader.getErrors();
            cfw.flush();
            cfw.close();
            System.gc();

        } catch (Exception ex) {

            // Any failure during the export is logged rather than thrown, and the caller's stream
            // is closed here.
            ErrorLogger.log(ex);
            errorLog += ex.getMessage() + "\n\r";

            if (outputStream != null) {
                outputStream.close();
            }
        }
        restoreSheetDefaults();
    }

    /**
     * Write the ResultSet starting from cell A1 (upper left cell) into the sheet with sheetname sheetname
     * @param outputStream The output stream for the resulted file
     * @param rs the ResultSet in the table
     * @throws IOException
     * @throws SQLException
     */
    public void easy_WriteXLSFile_FromResultSet(OutputStream outputStream,
                                                ResultSet rs, ExcelAutoFormat formatter, String sheetName)
            throws IOException, SQLException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        // A sheetName already used by another sheet (in any letter case) makes easy_addWorksheet
        // throw before the sheet is added or anything is written.
        try {
            newS.easy_insertResultSet(rs, formatter, true);
            easy_WriteXLSFile(outputStream);
        } finally {
            // The temporary sheet is removed by position, which assumes it is still the last sheet
            // after the write. It is removed also when the insert or the write throws.
            easy_removeSheet(SheetCount() - 1);
        }
    }

    /**
     * Write the ResultSet starting from the specified upper left cell (this cell is represented
     * using the columnSpec String) into the sheet with sheetname sheetname
     * @param outputStream The output stream for the resulted file
     * @param rs the ResultSet in the table
     * @param columnSpec Column where the export starts, ex "A21"
     * @throws IOException
     * @throws SQLException
     */
    public void easy_WriteXLSFile_FromResultSet(OutputStream outputStream,
                                                ResultSet rs, String columnSpec,
                                                ExcelAutoFormat formatter, String sheetName)
            throws IOException, SQLException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        try {
            newS.easy_insertResultSet(rs, columnSpec, formatter, true);
            easy_WriteXLSFile(outputStream);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
    }

    /**
     * Write the first maxRows*maxCols of the ResultSet starting from the specified upper left
     * cell (this cell is represented using the columnSpec String) into the sheet with sheetname
     * sheetname
     * @param outputStream The output stream for the resulted file
     * @param rs the ResultSet in the table
     * @param formatter ExcelAutoFormat with the information for formatter the cells in the range
     * @param maxRows maximum number of rows to export, in case there are less rows in the table then the procedure is still valid
     * @param maxCols maximum number of columns to export, in case there are less columns in the table then the procedure is still valid
     * @throws IOException
     * @throws SQLException
     */
    public void easy_WriteXLSFile_FromResultSet(OutputStream outputStream,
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
        try {
            newS.easy_insertResultSet(rs, formatter, true);
            easy_WriteXLSFile(outputStream);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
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
        try {
            newS.easy_insertResultSet(rs, formatter, true);
            easy_WriteXLSFile(filePath);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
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
        try {
            newS.easy_insertResultSet(rs, columnSpec, formatter, true);
            easy_WriteXLSFile(filePath);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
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
        try {
            newS.easy_insertResultSet(rs, formatter, true);
            easy_WriteXLSFile(filePath);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
    }

    /**
     * Write the list starting from cell A1 (upper left cell) into the sheet with sheetname sheetname
     * @param outputStream The output stream for the resulted file
     * @param list the list with the objects
     * @throws IOException
     */
    public void easy_WriteXLSFile_FromList(OutputStream outputStream, List list,
                                           ExcelAutoFormat format, String sheetName) throws IOException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        try {
            newS.easy_insertList(list, format);
            easy_WriteXLSFile(outputStream);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
    }

    /**
     * Write the list starting from the specified upper left cell (this cell is represented
     * using the columnSpec String) into the sheet with sheetname sheetname
     * @param outputStream The output stream for the resulted file
     * @param list the list with the objects
     * @param columnSpec Column where the export starts, ex "A21"
     * @throws IOException
     */
    public void easy_WriteXLSFile_FromList(OutputStream outputStream,
                                           List list,
                                           String columnSpec,
                                           ExcelAutoFormat format, String sheetName) throws IOException {

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        try {
            newS.easy_insertList(list, columnSpec, format);
            easy_WriteXLSFile(outputStream);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
    }

    /**
     * Write the first maxRows*maxCols (or less) objects starting from the specified upper left cell
     * (this cell is represented using the columnSpec String) into the sheet with sheetname sheetname
     * @param outputStream The output stream for the resulted file
     * @param list the list with the objects
     * @param maxRows maximum number of rows
     * @param maxCols maximum number of cols starting at the column specified and writing at right
     * @throws IOException
     */
    public void easy_WriteXLSFile_FromList(OutputStream outputStream, List list,
                                           int maxRows, int maxCols,
                                           ExcelAutoFormat format, String sheetName) throws IOException {
        BufferLimits.setLimits(maxRows, maxCols);

        ExcelWorksheet newS = new ExcelWorksheet();
        newS.setSheetName(sheetName);
        newS.setSheetSelected(true);
        easy_addWorksheet(newS);
        try {
            newS.easy_insertList(list, format);
            easy_WriteXLSFile(outputStream);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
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
        try {
            newS.easy_insertList(list, format);
            easy_WriteXLSFile(filePath);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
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
        try {
            newS.easy_insertList(list, columnSpec, format);
            easy_WriteXLSFile(filePath);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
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
        try {
            newS.easy_insertList(list, format);
            easy_WriteXLSFile(filePath);
        } finally {
            easy_removeSheet(SheetCount() - 1);
        }
    }


    /**
     * The tab count is set to the current number of sheets. Each sheet then gets one calc entry
     * and one BOUNDSHEET record, in sheet order. With three sheets, the count is 3 and three
     * records are appended.
     */
    private void restoreSheetDefaults() {
        // The protection records and the workbook's CODENAME are the document's settings, not
        // the writer's output: they outlast the reset, so a later write still has them.
        BiffRecord[] kept = {workbook.biffList().findRecord(18), workbook.biffList().findRecord(25),
                workbook.biffList().findRecord(19), workbook.biffList().findRecord(442)};
        workbook.RestoreDefaults();
        for (BiffRecord record : kept) {
            if (record != null)
                workbook.biffList().addRecord(record);
        }

        CalcModeRecord calc = (CalcModeRecord) workbook.biffList().
                findRecord(317);
        TabCountRecord tab = (TabCountRecord) workbook.biffList().findRecord(430);

        //compute tab count
        if (tab != null)
            tab.setCount(this.ExcelTabs.size());

        // add boundsheets to document
        for (int i = 0; i < this.ExcelTabs.size(); i++) {
            { //restore the sheet default value
                calc.increment();
                workbook.biffList().addRecord(easy_getSheetAt(i).getBOUNDSHEET());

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

    private int sheetIndex;
    
    /**
     * Writes the XLSX file into an OutputStream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSX file into.
     */
    public void easy_WriteXLSXFile(OutputStream outputStream) {
        try {
            this.errorLog = "";
            relay( null, outputStream );
            // These are static, so they set the 1,048,576-row by 16,384-column grid for every
            // document, not just this one.
            BufferLimits.maxRows = 0x100000;
            BufferLimits.maxColumns = 0x4000;
            File targetDir = null;
            try {
                if (sDocumentFilePath.length() == 0)
                    sDocumentFilePath = System.getProperty( "user.dir" ) + FILE_SEPARATOR;
                // a random suffix keeps the temporary folder name unique
                synchronized (random) {
                    sDocumentFilePath += "_" + random.nextInt();
                }
                targetDir = new File( sDocumentFilePath );
                // A folder that already exists is never reused or deleted. This return comes
                // before the try whose finally removes targetDir.
                if (targetDir.exists()) {
                    if (ExcelOptions.DisplayErrors()) {
                        System.out.println( "The temporary directory already exists." );
                    }
                    return;
                }
                targetDir.mkdir();
                // All package parts go under ZipFolder, which is what gets zipped. targetDir, its
                // parent, is what gets deleted afterwards.
                sDocumentFilePath += FILE_SEPARATOR + "ZipFolder";
                new File( sDocumentFilePath ).mkdir();
            }
            catch(Exception ex) {
                ErrorLogger.log( ex );
                this.errorLog += ex.getMessage() + "\n\r";
                if (outputStream != null)
                    outputStream.close();
                return;
            }
            try {
                // An empty document still gets one selected sheet, "Sheet1". Sheet names are
                // checked for duplicates only when the caller supplied sheets.
                if (this.ExcelTabs.size() == 0) {
                    ExcelWorksheet worksheet1 = new ExcelWorksheet();
                    worksheet1.setSheetName( "Sheet1" );
                    worksheet1.setSheetSelected( true );
                    easy_addWorksheet( worksheet1 );
                }
                else
                    this.checkDuplicateSheetNames();

                // Exactly one sheet ends up selected at minimum. If none was, sheet 0 is selected
                // before any part is written.
                int selectedSheetNo = getFirstSelectedSheet();
                if (selectedSheetNo == -1) {
                    int selectedSheet = 0;
                    easy_getSheetAt( selectedSheet ).setSheetSelected( true );
                    selectedSheetNo = selectedSheet;
                }
                int currentSheet = getCurrentSheet();
                if (currentSheet == -1) currentSheet = selectedSheetNo;
                SharedFormulaWriter shrFmlaWriter = new SharedFormulaWriter();
                DocPropsWriter xmlDocPropsWriter = new DocPropsWriter();
                // The document properties are XML in XLSX and XLSB alike. The last argument of the
                // loader and the strings writer below is false for XLSX and true in the XLSB writer.
                xmlDocPropsWriter.write( sDocumentFilePath, FILE_SEPARATOR, getSummaryInformation(), getDocumentSummaryInformation() );
                PackageExtractor allXmlWriter = new PackageExtractor();
                allXmlWriter.write( sDocumentFilePath, FILE_SEPARATOR, this );
                ExtractedPackageLoader xlsxLoader = new ExtractedPackageLoader();
                // The same shrFmlaWriter goes to the loader, then to the strings writer, and
                // finish() is called only after both. Keep this order.
                xlsxLoader.write( sDocumentFilePath, FILE_SEPARATOR, this, this.workbook, shrFmlaWriter, this.VB, false );
                this.errorLog += xlsxLoader.getErrors();
                // Only errorLog is reset at the start of a write, so warnings keep
                // accumulating across calls.
                this.outputLog += xlsxLoader.getWarnings();
                SharedStringsWriter sstWriter = new SharedStringsWriter();
                sstWriter.write( sDocumentFilePath, FILE_SEPARATOR, shrFmlaWriter, this.VB != null, false );
                shrFmlaWriter.finish();
                // Any nonzero encryption type takes this branch here. The XLSB writer encrypts
                // only for types 1 and 2.
                if (easy_getOptions().getEncryptionType() != 0) {
                    ContainerFormatDetector zipWriter = new ContainerFormatDetector();
                    // The whole zip is built in memory, because the compound file layout below is
                    // sized from the package length before anything is written.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    zipWriter.zipFolder( sDocumentFilePath, baos );
                    byte[] buffer = baos.toByteArray();
                    long packageLength = buffer.length;
                    // the package is padded to a multiple of 16 bytes and prefixed with its 8-byte size
                    int padding = 16 - (int) (packageLength % 16);
                    if (padding == 16)
                        padding = 0;
                    // Example: a 1000-byte zip has 1000 % 16 = 8, so padding is 8 and the size is
                    // 1000 + 8 + 8 = 1016. A 992-byte zip needs no padding and gives 1000.
                    long encryptedPackageSize = packageLength + 8 + padding;
                    easy_getOptions().getPasswordToOpen();
                    CompoundFileWriter cfw = new CompoundFileWriter( outputStream );
                    CompoundFileHeader header = new CompoundFileHeader( true );
                    long miniStreamCutoff = header.getMiniStreamCutoff();
                    int miniSectorSize = header.getMiniSectorSize();
                    int sectorSize = header.getSectorSize();
                    BiffRecordReader cfr = new BiffRecordReader();
                    // The directory and its sector layout depend on encryptedPackageSize. Changing
                    // the padding rule changes every stream position.
                    List directory = cfr.buildDirectory( encryptedPackageSize, miniStreamCutoff, miniSectorSize );
                    Object[] storagesInfo = cfr.createStorageEntries( directory, header, this.VB );
                    cfr.writeHeader( cfw, storagesInfo );
                    EncryptionInfo encryptionInfo = new EncryptionInfo( true );
                    // Each directory entry is {DirectoryEntry, node}. A String node writes the
                    // encrypted package only when it is "EncryptedPackage stream". A List node
                    // writes its streams from the entry's start sector. A short[] node is written
                    // raw. A null node is skipped.
                    for (int j = 0; j < directory.size(); j++) {
                        Object node = ((Object[]) directory.elementAt( j ))[1];
                        if (node instanceof String) {
                            if (node.equals( "EncryptedPackage stream" ))
                                cfr.writeEncryptedPackage( cfw, sectorSize, miniStreamCutoff, miniSectorSize, buffer, KeyDerivation.deriveKey( "SHA1", easy_getOptions().getPasswordToOpen(), encryptionInfo.getSalt(), encryptionInfo.getKeySize(), encryptionInfo.getSpinCount() ), encryptionInfo.getKeySize() );
                        }
                        else if (node instanceof List)
                            cfr.writeStreams( this, this.workbook, this.VB, cfw, (List) node, ((DirectoryEntry) ((Object[]) directory.elementAt( j ))[0]).getStartSector(), sectorSize, miniStreamCutoff, miniSectorSize, encryptedPackageSize, encryptionInfo, null );
                        else if (node != null)
                            cfr.writeStream( cfw, (short[]) node, sectorSize, miniStreamCutoff );
                    }
                    // The allocation tables and the directory are written only after every stream,
                    // in the order FAT, MiniFAT, DIFAT, directory, using storagesInfo slots 3, 2 and
                    // 1.
                    encryptionInfo.finish();
                    cfr.writeFat( cfw, (StorageEntry) storagesInfo[3], sectorSize );
                    cfr.writeMiniFat( cfw, (StorageEntry) storagesInfo[2], sectorSize );
                    cfr.writeDifat( cfw, (StorageEntry) storagesInfo[1], sectorSize );
                    cfr.writeDirectory( cfw, directory, sectorSize );
                    this.errorLog += cfr.getErrors();
                    cfw.flush();
                    cfw.close();
                    System.gc();
                    // This return still runs the finally below, so the stream is closed and the
                    // temporary folder is deleted here as well.
                    return;
                }
                else {
                    // Without encryption, the zip is streamed straight to the caller with no size
                    // computation.
                    ContainerFormatDetector zipWriter = new ContainerFormatDetector();
                    zipWriter.zipFolder( sDocumentFilePath, outputStream );
                }
            }
            catch(Exception ex) {
                // A failure is recorded in errorLog rather than thrown, so the caller must
                // check the errors after each write.
                ErrorLogger.log( ex );
                this.errorLog += ex.getMessage() + "\n\r";
            }
            finally {
                // The caller's stream is closed in every case that reaches here, including
                // success. Nothing more can be written to it afterwards.
                if (outputStream != null)
                    outputStream.close();
                if (targetDir != null) {
                    TempDirectoryDeleter tempDirDeleter = new TempDirectoryDeleter();
                    // The parent folder with the random suffix is removed together with ZipFolder.
                    // A failed delete is reported as an error.
                    if(!tempDirDeleter.delete(targetDir))
                        this.errorLog += "Error deleting temporary folder " + this.sDocumentFilePath + "! " + tempDirDeleter.getError() + ".";
                }
                // The reset makes the next write pick a fresh folder under user.dir unless a path
                // is set again.
                sDocumentFilePath = "";
                System.gc(); 
            }
        }
        catch(Throwable thrown) {
            // The method declares no checked exceptions, so an IOException from close() and
            // anything else thrown ends up here. It is passed to rethrow, whose result is thrown.
            throw rethrow( thrown );
        }
    }
    
    /**
     * Writes the XLSX file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSX file into.
     * @param rs - java.sql.ResultSet to insert into the XLSX file.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSXFile_FromResultSet(OutputStream outputStream, ResultSet rs,
            ExcelAutoFormat autoFmt, String sheetName) throws SQLException {
        // This builds a temporary sheet for the rows, writes the whole document including existing
        // sheets, and then removes that sheet again.
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        // Because a sheet is added first, the write never adds the default "Sheet1".
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, autoFmt, true );
        easy_WriteXLSXFile( outputStream );
        // This removes the last sheet, which is the one added above as long as nothing appended
        // another sheet in between. If the insert throws, the sheet stays in the document.
        easy_removeSheet( SheetCount() - 1 );
    }
 
    /**
     * Writes the XLSX file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSX file into.
     * @param rs - java.sql.ResultSet to insert into the XLSX file.
     * @param columnSpec - the cell where the export starts, ex "A21".
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSXFile_FromResultSet(OutputStream outputStream, ResultSet rs,
            String columnSpec, ExcelAutoFormat autoFmt, String sheetName) throws SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, columnSpec, autoFmt, true );
        easy_WriteXLSXFile( outputStream );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSX file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSX file into.
     * @param rs - java.sql.ResultSet to insert into the XLSX file.
     * @param startRow - first row of the result set to be inserted in the XLSX file.
     * @param startCol - first column of the result set to be inserted in the XLSX file.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSXFile_FromResultSet(OutputStream outputStream, ResultSet rs,
            int startRow, int startCol, ExcelAutoFormat autoFmt, String sheetName) throws SQLException {
        // The start cell is validated before any sheet is added, so a rejected position leaves the
        // document unchanged. It is checked against whatever limits BufferLimits holds now,
        // because the write sets the XLSX limits only afterwards.
        BufferLimits.checkRowColumn( startRow, startCol );
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, startRow, startCol, autoFmt, true );
        easy_WriteXLSXFile( outputStream );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSX file into the file path.
     *
     * @param sFileName - the file path to write the XLSX file.
     * @param rs - java.sql.ResultSet to insert into the XLSX file.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSXFile_FromResultSet(String sFileName, ResultSet rs,
            ExcelAutoFormat autoFmt, String sheetName) throws IOException, SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, autoFmt, true );
        easy_WriteXLSXFile( sFileName );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSX file into the file path.
     *
     * @param sFileName - the file path to write the XLSX file.
     * @param rs - java.sql.ResultSet to insert into the XLSX file.
     * @param columnSpec - the cell where the export starts, ex "A21".
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSXFile_FromResultSet(String sFileName, ResultSet rs,
            String columnSpec, ExcelAutoFormat autoFmt, String sheetName) throws IOException, SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, columnSpec, autoFmt, true );
        easy_WriteXLSXFile( sFileName );
        easy_removeSheet( SheetCount() - 1 );
    }
    
    /**
     * Writes the XLSX file into the file path.
     *
     * @param sFileName - the file path to write the XLSX file.
     * @param rs - java.sql.ResultSet to insert into the XLSX file.
     * @param startRow - first row of the result set to be inserted in the XLSX file.
     * @param startCol - first column of the result set to be inserted in the XLSX file.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSXFile_FromResultSet(String sFileName, ResultSet rs,
            int startRow, int startCol, ExcelAutoFormat autoFmt, String sheetName) throws IOException, SQLException {
        BufferLimits.checkRowColumn( startRow, startCol );
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, startRow, startCol, autoFmt, true );
        easy_WriteXLSXFile( sFileName );
        easy_removeSheet( SheetCount() - 1 );
    }
    
    /**
     * Writes the XLSX file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSX file into.
     * @param listVector - the list to insert into the XLSX file.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the list.
     */
    public void easy_WriteXLSXFile_FromList(OutputStream outputStream, List listVector,
            ExcelAutoFormat autoFmt, String sheetName) {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertList( listVector, autoFmt );
        easy_WriteXLSXFile( outputStream );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSX file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSX file into.
     * @param listVector - the list to insert into the XLSX file.
     * @param columnSpec - the cell where the export starts, ex "A21".
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the list.
     */
    public void easy_WriteXLSXFile_FromList(OutputStream outputStream, List listVector,
            String columnSpec, ExcelAutoFormat autoFmt, String sheetName) {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertList( listVector, columnSpec, autoFmt );
        easy_WriteXLSXFile( outputStream );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSX file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSX file into.
     * @param listVector - the list to insert into the XLSX file.
     * @param startRow - first row of the XLSX file to be inserted with the List data.
     * @param startCol - first column of the XLSX file to be inserted with the List data.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the list.
     */
    public void easy_WriteXLSXFile_FromList(OutputStream outputStream, List listVector,
            int startRow, int startCol, ExcelAutoFormat autoFmt, String sheetName) {
        BufferLimits.checkRowColumn( startRow, startCol );
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertList( listVector, startRow, startCol, autoFmt );
        easy_WriteXLSXFile( outputStream );
        easy_removeSheet( SheetCount() - 1 );
    }
    
    /**
     * Writes the XLSX file into the file path.
     *
     * @param sFileName - the file path to write the XLSX file.
     * @param listVector - the list to insert into the XLSX file.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the list.
     */
    public void easy_WriteXLSXFile_FromList(String sFileName, List listVector,
            ExcelAutoFormat autoFmt, String sheetName) throws IOException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertList( listVector, autoFmt );
        easy_WriteXLSXFile( sFileName );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSX file into the file path.
     *
     * @param sFileName - the file path to write the XLSX file.
     * @param listVector - the list to insert into the XLSX file.
     * @param columnSpec - the cell where the export starts, ex "A21".
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the list.
     */
    public void easy_WriteXLSXFile_FromList(String sFileName, List listVector,
            String columnSpec, ExcelAutoFormat autoFmt, String sheetName) throws IOException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertList( listVector, columnSpec, autoFmt );
        easy_WriteXLSXFile( sFileName );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSX file into the file path.
     *
     * @param sFileName - the file path to write the XLSX file.
     * @param listVector - the list to insert into the XLSX file.
     * @param startRow - first row of the XLSX file to be inserted with the List data.
     * @param startCol - first column of the XLSX file to be inserted with the List data.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the list.
     */
    public void easy_WriteXLSXFile_FromList(String sFileName, List listVector,
            int startRow, int startCol, ExcelAutoFormat autoFmt, String sheetName) throws IOException {
        BufferLimits.checkRowColumn( startRow, startCol );
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertList( listVector, startRow, startCol, autoFmt );
        easy_WriteXLSXFile( sFileName );
        easy_removeSheet( SheetCount() - 1 );
    }
    
    /**
     * Writes the XLSB file into the file path.
     *
     * @param sFileName - the file path to write the XLSB file.
     */
    public void easy_WriteXLSBFile(String sFileName) throws IOException {
        OutputStream outputStream = null;
        try {
            // If the file cannot be opened, the error is recorded and nothing else is written or
            // changed.
            outputStream = new FileOutputStream( sFileName );
        }
        catch(Exception ex) {
            ErrorLogger.log( ex );
            this.errorLog += ex.getMessage() + "\n\r";
            if (outputStream != null)
                outputStream.close();
            return;
        }
        // Seeding the path with the file name places the temporary folder beside the target file.
        sDocumentFilePath = sFileName;
        easy_WriteXLSBFile( outputStream );
    }

    /**
     * Writes the XLSB file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSB file into.
     */
    public void easy_WriteXLSBFile(OutputStream outputStream) {
        try {
            this.errorLog = "";
            relay( null, outputStream );
            BufferLimits.maxRows = 0x100000;
            BufferLimits.maxColumns = 0x4000;
            File targetDir = null;
            try {
                if (sDocumentFilePath.length() == 0)
                    sDocumentFilePath = System.getProperty( "user.dir" ) + FILE_SEPARATOR;
                // a random suffix keeps the temporary folder name unique
                synchronized (random) {
                    sDocumentFilePath += "_" + random.nextInt();
                }
                targetDir = new File( sDocumentFilePath );
                if (targetDir.exists()) {
                    if (ExcelOptions.DisplayErrors()) {
                        System.out.println( "The temporary directory already exists." );
                    }
                    return;
                }
                targetDir.mkdir();
                sDocumentFilePath += FILE_SEPARATOR + "ZipFolder";
                new File( sDocumentFilePath ).mkdir();
            }
            catch(Exception ex) {
                ErrorLogger.log( ex );
                this.errorLog += ex.getMessage() + "\n\r";
                if (outputStream != null)
                    outputStream.close();
                return;
            }
            try {
                if (this.ExcelTabs.size() == 0) {
                    ExcelWorksheet worksheet1 = new ExcelWorksheet();
                    worksheet1.setSheetName( "Sheet1" );
                    worksheet1.setSheetSelected( true );
                    easy_addWorksheet( worksheet1 );
                }
                else
                    this.checkDuplicateSheetNames();

                int selectedSheetNo = getFirstSelectedSheet();
                if (selectedSheetNo == -1) {
                    int selectedSheet = 0;
                    easy_getSheetAt( selectedSheet ).setSheetSelected( true );
                    selectedSheetNo = selectedSheet;
                }
                int currentSheet = getCurrentSheet();
                if (currentSheet == -1) currentSheet = selectedSheetNo;
                
                // Runs once the sheet list and selection are final and before any part is written.
                new BinaryFormatPreparer().prepare( this );
                
                SharedFormulaWriter shrFmlaWriter = new SharedFormulaWriter();
                DocPropsWriter xmlDocPropsWriter = new DocPropsWriter();
                // true selects the binary variant in the loader and the strings writer below.
                xmlDocPropsWriter.write( sDocumentFilePath, FILE_SEPARATOR, getSummaryInformation(), getDocumentSummaryInformation() );
                PackageExtractor allXmlWriter = new PackageExtractor();
                allXmlWriter.write( sDocumentFilePath, FILE_SEPARATOR, this );
                ExtractedPackageLoader xlsxLoader = new ExtractedPackageLoader();
                xlsxLoader.write( sDocumentFilePath, FILE_SEPARATOR, this, this.workbook, shrFmlaWriter, this.VB, true );
                this.errorLog += xlsxLoader.getErrors();
                this.outputLog += xlsxLoader.getWarnings();
                SharedStringsWriter sstWriter = new SharedStringsWriter();
                sstWriter.write( sDocumentFilePath, FILE_SEPARATOR, shrFmlaWriter, this.VB != null, true );
                shrFmlaWriter.finish();
                int encrType = easy_getOptions().getEncryptionType();
                // Other encryption types, including 0, fall through to the plain zip.
                if (encrType == 1 || encrType == 2) {
                    ContainerFormatDetector zipWriter = new ContainerFormatDetector();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    zipWriter.zipFolder( sDocumentFilePath, baos );
                    byte[] buffer = baos.toByteArray();
                    long packageLength = buffer.length;
                    // the package is padded to a multiple of 16 bytes and prefixed with its 8-byte size
                    int padding = 16 - (int) (packageLength % 16);
                    if (padding == 16)
                        padding = 0;
                    long encryptedPackageSize = packageLength + 8 + padding;
                    easy_getOptions().getPasswordToOpen();
                    CompoundFileWriter cfw = new CompoundFileWriter( outputStream );
                    CompoundFileHeader header = new CompoundFileHeader( true );
                    long miniStreamCutoff = header.getMiniStreamCutoff();
                    int miniSectorSize = header.getMiniSectorSize();
                    int sectorSize = header.getSectorSize();
                    BiffRecordReader cfr = new BiffRecordReader();
                    List directory = cfr.buildDirectory( encryptedPackageSize, miniStreamCutoff, miniSectorSize );
                    Object[] storagesInfo = cfr.createStorageEntries( directory, header, this.VB );
                    cfr.writeHeader( cfw, storagesInfo );
                    EncryptionInfo encryptionInfo = new EncryptionInfo( true );
                    for (int j = 0; j < directory.size(); j++) {
                        Object node = ((Object[]) directory.elementAt( j ))[1];
                        if (node instanceof String) {
                            if (node.equals( "EncryptedPackage stream" ))
                                cfr.writeEncryptedPackage( cfw, sectorSize, miniStreamCutoff, miniSectorSize, buffer, KeyDerivation.deriveKey( "SHA1", easy_getOptions().getPasswordToOpen(), encryptionInfo.getSalt(), encryptionInfo.getKeySize(), encryptionInfo.getSpinCount() ), encryptionInfo.getKeySize() );
                        }
                        else if (node instanceof List)
                            cfr.writeStreams( this, this.workbook, this.VB, cfw, (List) node, ((DirectoryEntry) ((Object[]) directory.elementAt( j ))[0]).getStartSector(), sectorSize, miniStreamCutoff, miniSectorSize, encryptedPackageSize, encryptionInfo, null );
                        else if (node != null)
                            cfr.writeStream( cfw, (short[]) node, sectorSize, miniStreamCutoff );
                    }
                    encryptionInfo.finish();
                    cfr.writeFat( cfw, (StorageEntry) storagesInfo[3], sectorSize );
                    cfr.writeMiniFat( cfw, (StorageEntry) storagesInfo[2], sectorSize );
                    cfr.writeDifat( cfw, (StorageEntry) storagesInfo[1], sectorSize );
                    cfr.writeDirectory( cfw, directory, sectorSize );
                    this.errorLog += cfr.getErrors();
                    cfw.flush();
                    cfw.close();
                    System.gc();
                    return;
                }
                else {
                    ContainerFormatDetector zipWriter = new ContainerFormatDetector();
                    zipWriter.zipFolder( sDocumentFilePath, outputStream );
                }
            }
            catch(Exception ex) {
                ErrorLogger.log( ex );
                this.errorLog += ex.getMessage() + "\n\r";
            }
            finally {
                if (outputStream != null)
                    outputStream.close();
                if (targetDir != null) {
                    TempDirectoryDeleter tempDirDeleter = new TempDirectoryDeleter();
                    // Unlike the XLSX writer, a failed delete is not reported here.
                    tempDirDeleter.delete(targetDir);
                }
                sDocumentFilePath = "";
                System.gc(); 
            }
        }
        catch(Throwable thrown) {
            throw rethrow( thrown );
        }
    }

    /**
     * Writes the XLSB file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSB file into.
     * @param rs - java.sql.ResultSet to insert into the XLSB file.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSBFile_FromResultSet(OutputStream outputStream, ResultSet rs,
            ExcelAutoFormat autoFmt, String sheetName) throws SQLException {
        // This is the same temporary-sheet pattern as the XLSX writers: add a sheet, fill it,
        // write, then remove the last sheet.
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, autoFmt, true );
        easy_WriteXLSBFile( outputStream );
        easy_removeSheet( SheetCount() - 1 );
    }
 
    /**
     * Writes the XLSB file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSB file into.
     * @param rs - java.sql.ResultSet to insert into the XLSB file.
     * @param columnSpec - the cell where the export starts, ex "A21".
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSBFile_FromResultSet(OutputStream outputStream, ResultSet rs,
            String columnSpec, ExcelAutoFormat autoFmt, String sheetName) throws SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, columnSpec, autoFmt, true );
        easy_WriteXLSBFile( outputStream );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSB file into an Output Stream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSB file into.
     * @param rs - java.sql.ResultSet to insert into the XLSB file.
     * @param startRow - first row of the result set to be inserted in the XLSB file.
     * @param startCol - first column of the result set to be inserted in the XLSB file.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSBFile_FromResultSet(OutputStream outputStream, ResultSet rs,
            int startRow, int startCol, ExcelAutoFormat autoFmt, String sheetName) throws SQLException {
        // The start cell is validated before the sheet is added, against the limits currently in
        // BufferLimits.
        BufferLimits.checkRowColumn( startRow, startCol );
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, startRow, startCol, autoFmt, true );
        easy_WriteXLSBFile( outputStream );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSB file into the file path.
     *
     * @param sFileName - the file path to write the XLSB file.
     * @param rs - java.sql.ResultSet to insert into the XLSB file.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSBFile_FromResultSet(String sFileName, ResultSet rs,
            ExcelAutoFormat autoFmt, String sheetName) throws IOException, SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, autoFmt, true );
        easy_WriteXLSBFile( sFileName );
        easy_removeSheet( SheetCount() - 1 );
    }

    /**
     * Writes the XLSB file into the file path.
     *
     * @param sFileName - the file path to write the XLSB file.
     * @param rs - java.sql.ResultSet to insert into the XLSB file.
     * @param columnSpec - the cell where the export starts, ex "A21".
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSBFile_FromResultSet(String sFileName, ResultSet rs,
            String columnSpec, ExcelAutoFormat autoFmt, String sheetName) throws IOException, SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, columnSpec, autoFmt, true );
        easy_WriteXLSBFile( sFileName );
        easy_removeSheet( SheetCount() - 1 );
    }







    //endregion Members

    //region Write XLSB
    /**
     * <p>
     * </p><div class="ja">Metoda creeaza un worksheet temporar cu datele dintr-un <b>ResultSet</b>, il adauga in document,
     * scrie documentul in format XLSB si apoi sterge worksheet-ul temporar.
     * </div><div class="en">
     * The method creates a temporary worksheet with the data from a <b>ResultSet</b>, adds it to the document,
     * writes the document in XLSB format and then removes the temporary worksheet.
     * </div>
     * <p></p><div class="ja">
     * @param filePath - calea completa a fisierului destinatie (inclusiv numele acestuia si extensia);<br>
     *                      - complete file path including name and extension.
     * @param resultSet - <b>ResultSet</b> din care se extrag datele;<br>
     *                      - <b>ResultSet</b> from which the data is taken.
     * @param top - numarul liniei efective de pornire;<br>
     *              - number of the effective begin row.
     * @param left - numarul coloanei efective de pornire;<br>
     *               - number of the effective begin column.
     * @param tableStyle - stilul de formatare al unui tabel creat in fisierul Excel;<br>
     *                      - formatting style for a table created in an Excel file.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * @throws IOException - exceptie pe care metoda poate sa o arunce in momentul accesarii/scrierii/citirii unui fisier;<br>
     *                      - exception which may be thrown when a file is read /accessed/ written.
     * @throws SQLException - exceptie pe care metoda poate sa o arunce in momentul accesarii bazei de date;<br>
     *                       - exception which may be thrown when the database is being accessed.
     * </div><div class="en">
     * @param filePath - defines the destination file path (including name and extension);
     * @param resultSet - ResultSet from which the data is taken;
     * @param top - effective start row number;
     * @param left - effective start column number;
     * @param tableStyle - formatting style for a table created in an Excel file;
     * @param sheetName - parameter which defines the worksheet name (string type value);
     * @throws IOException - can be thrown when files are read/accessed/written;
     * @throws SQLException - can be thrown when database is being accessed;
     * </div>
     */
    public void easy_WriteXLSBFile_FromResultSet(String filePath, ResultSet resultSet, int top, int left, ExcelAutoFormat tableStyle, String sheetName)
            throws IOException, SQLException
    {
        // This runs before the temporary sheet is created, so if checkRowColumn throws, the sheet
        // list and the record list are left as they were.
        BufferLimits.checkRowColumn(top, left);        
        ExcelWorksheet currentExcelWorksheet = new ExcelWorksheet();        
        currentExcelWorksheet.setSheetName(sheetName);
        currentExcelWorksheet.setSheetSelected(true);
        // Adding appends the sheet, so it is the last tab. The removal below depends on it still
        // being last when the write returns.
        easy_addWorksheet(currentExcelWorksheet);
        try {
            currentExcelWorksheet.easy_insertResultSet(resultSet, top, left, tableStyle, true);
            easy_WriteXLSBFile(filePath);
        } finally {
            // This undoes the add: it drops the tab and its sheet record and steps the calc-mode and
            // tab counts back. It runs also when the insert or the write throws.
            easy_removeSheet(SheetCount()-1);
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda creeaza un worksheet temporar cu datele dintr-o lista, il adauga in document,
     * scrie documentul in format XLSB in stream si apoi sterge worksheet-ul temporar.
     * </div><div class="en">
     * The method creates a temporary worksheet with the data from a list, adds it to the document,
     * writes the document in XLSB format to the stream and then removes the temporary worksheet.
     * </div>
     * <p></p><div class="ja">
     * @param fileOutputStream - stream-ul in care va fi scris documentul;<br>
     *                      - stream where the document will be written.
     * @param inputList - lista din care se extrag datele de intrare;<br>
     *                     - list from which the input data is being extracted.
     * @param tableStyle - stilul de formatare a continutului worksheet-ului;<br>
     *                     - the formatting style of the worksheet content.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                     - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param fileOutputStream - stream where the document will be written;
     * @param inputList - list from which the input data will be extracted;
     * @param tableStyle - formatting style of the worksheet content;
     * @param sheetName - parameter which defines the sheet name (string type value);
     * </div>
     */
    public void easy_WriteXLSBFile_FromList(java.io.OutputStream fileOutputStream, List inputList, ExcelAutoFormat tableStyle, String sheetName)
    {
        // This follows the same add, write and remove sequence as the ResultSet variant. The name
        // check in easy_addWorksheet throws before anything is written if a sheet with this name
        // exists in any letter case.
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        try {
            excelWorksheet.easy_insertList(inputList, tableStyle);
            easy_WriteXLSBFile(fileOutputStream);
        } finally {
            easy_removeSheet(SheetCount()-1);
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.io.OutputStream, List, ExcelAutoFormat, String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.io.OutputStream, List, ExcelAutoFormat, String)
     * </div>
     * <p></p><div class="ja">
     * @param fileOutputStream - stream-ul in care va fi scris documentul;<br>
     *                      - stream where the document will be written.
     * @param inputList - lista din care se extrag datele de intrare;<br>
     *                     - list from which the input data is being extracted.
     * @param columnSpec - celula de la care incepe exportul, ex "A21";<br>
     *                     - the cell where the export starts, ex "A21".
     * @param tableStyle - stilul de formatare a continutului worksheet-ului;<br>
     *                     - the formatting style of the worksheet content.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                     - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param fileOutputStream - stream where the document will be written;
     * @param inputList - list from which the input data will be extracted;
     * @param columnSpec - the cell where the export starts, ex "A21";
     * @param tableStyle - formatting style of the worksheet content;
     * @param sheetName - parameter which defines the sheet name (string type value);
     * </div>
     */
    public void easy_WriteXLSBFile_FromList(java.io.OutputStream fileOutputStream, List inputList, String columnSpec, ExcelAutoFormat tableStyle, String sheetName)
    {
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        try {
            excelWorksheet.easy_insertList(inputList, columnSpec, tableStyle);
            easy_WriteXLSBFile(fileOutputStream);
        } finally {
            easy_removeSheet(SheetCount()-1);
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.io.OutputStream, List, ExcelAutoFormat, String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.io.OutputStream, List, ExcelAutoFormat, String)
     * </div>
     * <p></p><div class="ja">
     * @param fileOutputStream - stream-ul in care va fi scris documentul;<br>
     *                      - stream where the document will be written.
     * @param inputList - lista din care se extrag datele de intrare;<br>
     *                     - list from which the input data is being extracted.
     * @param top - numarul liniei efective de pornire;<br>
     *              - number of the effective begin row.
     * @param left - numarul coloanei efective de pornire;<br>
     *               - number of the effective begin column.
     * @param tableStyle - stilul de formatare a continutului worksheet-ului;<br>
     *                     - the formatting style of the worksheet content.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                     - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param fileOutputStream - stream where the document will be written;
     * @param inputList - list from which the input data will be extracted;
     * @param top - effective start row number;
     * @param left - effective start column number;
     * @param tableStyle - formatting style of the worksheet content;
     * @param sheetName - parameter which defines the sheet name (string type value);
     * </div>
     */
    public void easy_WriteXLSBFile_FromList(java.io.OutputStream fileOutputStream, List inputList, int top, int left, ExcelAutoFormat tableStyle, String sheetName)
    {
        // The bounds check comes first, for the same reason as in the ResultSet variant.
        BufferLimits.checkRowColumn(top, left);
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        try {
            excelWorksheet.easy_insertList(inputList, top, left, tableStyle);
            easy_WriteXLSBFile(fileOutputStream);
        } finally {
            easy_removeSheet(SheetCount()-1);
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.io.OutputStream, List, ObnoTec.ExcelAutoFormat, String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.io.OutputStream, List, ObnoTec.ExcelAutoFormat, String)
     * </div>
     * <p></p><div class="ja">
     * @param filePath - calea completa a fisierului destinatie (inclusiv numele acestuia si extensia);<br>
     *                      - complete file path including name and extension.
     * @param inputList - lista din care se extrag datele de intrare;<br>
     *                      - list from which the input data is being extracted.
     * @param format - stilul de formatare a tabelului creat in documentul Excel;<br>
     *                      - formatting style for a table created in an Excel file.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * @throws IOException - exceptie pe care metoda poate sa o arunce in momentul accesarii/scrierii/citirii unui fisier;<br>
     *                      - exception which may be thrown when a file is read/accessed/written.
     * </div><div class="en">
     * @param filePath - defines the destination file path (including name and extension);
     * @param inputList - list from which the input data will be extracted;
     * @param format - formatting style for a table created in an Excel file;
     * @param sheetName - parameter which defines the worksheet name (string type value);
     * @throws IOException - can be thrown when files are read/accessed/written;
     * </div>
     */
    public void easy_WriteXLSBFile_FromList(String filePath, List inputList, ExcelAutoFormat format, String sheetName)
            throws IOException
    {
        // A sheet name already in use, in any case, throws here before the file is opened for
        // writing.
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        try {
            excelWorksheet.easy_insertList(inputList, format);
            easy_WriteXLSBFile(filePath);
        } finally {
            easy_removeSheet(SheetCount()-1);
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.lang.String, List, ObnoTec.ExcelAutoFormat, String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.lang.String, List, ObnoTec.ExcelAutoFormat, String)
     * </div>
     * <p></p><div class="ja">
     * @param filePath - calea completa a fisierului destinatie (inclusiv numele acestuia si extensia);<br>
     *                      - complete file path including name and extension.
     * @param inputList - lista din care se extrag datele de intrare;<br>
     *                      - list from which the input data is being extracted.
     * @param columnSpec - celula de la care incepe exportul, ex "A21";<br>
     *                      - the cell where the export starts, ex "A21".
     * @param format - stilul de formatare a tabelului creat in documentul Excel;<br>
     *                      - formatting style for a table created in an Excel file.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * @throws IOException - exceptie pe care metoda poate sa o arunce in momentul accesarii/scrierii/citirii unui fisier;<br>
     *                      - exception which may be thrown when a file is read/accessed/written.
     * </div><div class="en">
     * @param filePath - defines the destination file path (including name and extension);
     * @param inputList - list from which the input data will be extracted;
     * @param columnSpec - the cell where the export starts, ex "A21";
     * @param format - formatting style for a table created in an Excel file;
     * @param sheetName - parameter which defines the worksheet name (string type value);
     * @throws IOException - can be thrown when files are read/accessed/written;
     * </div>
     */
    public void easy_WriteXLSBFile_FromList(String filePath, List inputList, String columnSpec, ExcelAutoFormat format, String sheetName)
            throws IOException
    {
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        try {
            excelWorksheet.easy_insertList(inputList, columnSpec, format);
            easy_WriteXLSBFile(filePath);
        } finally {
            easy_removeSheet(SheetCount()-1);
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.lang.String, List, ObnoTec.ExcelAutoFormat, String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_WriteXLSBFile_FromList(java.lang.String, List, ObnoTec.ExcelAutoFormat, String)
     * </div>
     * <p></p><div class="ja">
     * @param filePath - calea completa a fisierului destinatie (inclusiv numele acestuia si extensia);<br>
     *                      - complete file path including name and extension.
     * @param inputList - lista din care se extrag datele de intrare;<br>
     *                      - list from which the input data is being extracted.
     * @param top - parametru care defineste numarul liniei din care se initiaza datele;<br>
     *                      - parameter which defines the number of the row which acts as an initiation row for input data.
     * @param left - parametru care defineste numarul coloanei din care se initiaza datele;<br>
     *                      - parameter which defines the number of the column which acts as an initiation for input data.
     * @param format - stilul de formatare a tabelului creat in documentul Excel;<br>
     *                      - formatting style for a table created in an Excel file.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * @throws IOException - exceptie pe care metoda poate sa o arunce in momentul accesarii/scrierii/citirii unui fisier;<br>
     *                      - exception which may be thrown when a file is read/accessed/written.
     * </div><div class="en">
     * @param filePath - defines the destination file path (including name and extension);
     * @param inputList - list from which the input data will be extracted;
     * @param top - parameter which defines the number of the row which acts as an initiation row for input data;
     * @param left - parameter which defines the number of the column which acts as an initiation for input data;
     * @param format - formatting style for a table created in an Excel file;
     * @param sheetName - parameter which defines the worksheet name (string type value);
     * @throws IOException - can be thrown when files are read/accessed/written;
     * </div>
     */
    public void easy_WriteXLSBFile_FromList(String filePath, List inputList, int top, int left, ExcelAutoFormat format, String sheetName)
            throws IOException
    {
        // The bounds check runs before the temporary sheet exists.
        BufferLimits.checkRowColumn(top, left);
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        try {
            excelWorksheet.easy_insertList(inputList, top, left, format);
            easy_WriteXLSBFile(filePath);
        } finally {
            easy_removeSheet(SheetCount()-1);
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda sterge toate worksheet-urile dintr-un document Excel,
     * reseteaza valorile parametrilor workbookului la valoarea implicita (default) si reseteaza sheet-ul curent.
     * </div><div class="en">
     * This method deletes all the worksheets from an Excel document, resets
     * the workbook's properties values to default and resets the current sheet.
     * </div>
     */
    private void removeAllSheets()
    {
        // Remove all the sheets from the document
        while (this.ExcelTabs.size() > 0)
        {
            // The sheet is disposed while still at index 0. Index 0 is removed on every pass, so
            // the loop ends once the list is empty. Each removal also drops the matching sheet
            // record and updates the counts.
            easy_getSheetAt(0).Dispose();
            easy_removeSheet(0);
        }

        // A document that never had a sheet may not have a workbook yet.
        if (workbook != null)
        {
            // The existing workbook object is reset in place rather than replaced.
            workbook.RestoreDefaults();
        }

        // reset current sheet
        setCurrentSheet(-1);
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda creeaza workbook-ul fisierului Excel si, la cerere, il populeaza cu valorile implicite.
     * </div><div class="en">
     * This method creates the Excel file workbook and, if requested, populates it with default values.
     * </div>
     */
    private void initWorkbook(boolean defaultValue)
    {
        // This replaces any existing workbook together with its record list.
        workbook = new BiffWorkbook();
        if (defaultValue)
        {
            workbook.PopulateSheet();
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda adauga un worksheet la sfarsitul documentului.
     * <br>Daca exista deja un sheet cu acelasi nume, se va genera o exceptie.
     * </div><div class="en">
     * This method adds a worksheet at the end of an Excel document.
     * <br>If a sheet having the same name already exists, an exception will be thrown.
     * </div>
     * <p></p><div class="ja">
     * @param myExcelWorksheet - worksheet-ul adaugat;<br>
     *                      - the added worksheet
     * </div><div class="en">
     * @param myExcelWorksheet - the added worksheet;
     * </div>
     */
    public void easy_addWorksheet(ExcelWorksheet myExcelWorksheet)
    {
        // The first sheet creates the workbook with its default records, so the record lookups
        // below have something to update.
        if (workbook == null)
        {
            // Initialize the workbook
            initWorkbook(true);
        }

        for (int i = 0; i < this.ExcelTabs.size(); i++)
        {
            String existingName = ((ExcelSheet)ExcelTabs.elementAt(i)).getSheetName();

            // Names are compared ignoring case, so adding "Data" when "DATA" exists throws.
            // toLowerCase() follows the default locale's case rules. Lookups in
            // easy_getSheetPosition are case-sensitive, so the two checks can disagree.
            if (existingName.toLowerCase().equals(myExcelWorksheet.getSheetName().toLowerCase()))
            {
                // The message is logged before throwing. The sheet list has not been touched at
                // this point.
                errorLog = errorLog + "A sheet having this title already exists in this document!\n\r";
                throw new RuntimeException("A sheet having this title already exists in this document!");
            }
        }

        // ExcelTabs and the record list must stay in step. Sheet k's record sits at
        // indexOfRecord(133) + k, and both insert and remove rely on that position.
        ExcelTabs.addElement(myExcelWorksheet);

        // Record 317, read as a CalcModeRecord, is incremented for every sheet added and
        // decremented for every sheet removed. If the record is absent, this step is skipped.
        CalcModeRecord calcModeRecord = (CalcModeRecord)workbook.biffList().findRecord(317);

        if (calcModeRecord != null)
        {
            calcModeRecord.increment();
        }

        workbook.biffList().addRecord(myExcelWorksheet.getBOUNDSHEET());

        // The tab count is set from the list size rather than incremented, so it stays exact after
        // any mix of adds and removes. It is updated only when the record exists.
        TabCountRecord tabCountRecord = (TabCountRecord)workbook.biffList().findRecord(430);

        if (tabCountRecord != null)
        {
            tabCountRecord.setCount(ExcelTabs.size());
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(ObnoTec.ExcelWorksheet)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(ObnoTec.ExcelWorksheet)
     * </div>
     * <p></p><div class="ja">
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param sheetName - parameter which defines the worksheet name;
     * </div>
     */
    public void easy_addWorksheet(String sheetName)
    {
        easy_addWorksheet(new ExcelWorksheet(sheetName));
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(ObnoTec.ExcelWorksheet)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(ObnoTec.ExcelWorksheet)
     * </div>
     * <p></p><div class="ja">
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * @param sheetSelected - parametru care stabileste daca worksheet-ul este selectat;<br>
     *                      - parameter which sets whether the worksheet is selected or not.
     * </div><div class="en">
     * @param sheetName
     * @param sheetSelected
     * </div>
     */
    public void easy_addWorksheet(String sheetName, boolean sheetSelected)
    {
        ExcelWorksheet excelWorksheet = new ExcelWorksheet(sheetName);
        excelWorksheet.setSheetSelected(sheetSelected);
        easy_addWorksheet(excelWorksheet);
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda insereaza un worksheet in document la indexul dat.
     * <br>Daca exista deja un sheet cu acelasi nume, se va genera o exceptie.
     * </div><div class="en">
     * This method inserts a worksheet in an Excel document at the given index.
     * <br>If a sheet having the same name already exists, an exception will be thrown.
     * </div>
     * <p></p><div class="ja">
     * @param numberIndex - parametru care defineste indexul worksheet-ului destinatie;<br>
     *                      - parameter which defines the destination worksheet index.
     * @param myExcelWorksheet - worksheet-ul inserat;<br>
     *                      - the inserted worksheet.
     * </div><div class="en">
     * @param numberIndex - parameter which defines the destination worksheet index;
     * @param myExcelWorksheet - the inserted worksheet;
     * </div>
     */
    public void easy_insertWorksheet(int numberIndex, ExcelWorksheet myExcelWorksheet)
    {
         // Verify if there aren't two sheets with the same name

        for (int i = 0; i < this.ExcelTabs.size(); i++)
        {
            String existingName = ((ExcelSheet)ExcelTabs.elementAt(i)).getSheetName();

            // The case-insensitive duplicate check matches the one in easy_addWorksheet. It throws
            // before either list changes.
            if (existingName.toLowerCase().equals(myExcelWorksheet.getSheetName().toLowerCase()))
            {
                errorLog = errorLog + "A sheet having this title already exists in this document!\n\r";
                throw new RuntimeException("A sheet having this title already exists in this document!");
            }
        }
        // Insert the sheet
        ExcelTabs.insertElementAt(myExcelWorksheet, numberIndex);

        // Unlike easy_addWorksheet, this method does not create the workbook, so one must already
        // exist.
        CalcModeRecord calcModeRecord = (CalcModeRecord)workbook.biffList().findRecord(317);

        if (calcModeRecord != null)
        {
            calcModeRecord.increment();
        }

        // The record is inserted at the same offset the sheet has in ExcelTabs, which keeps the
        // invariant above. Example: with indexOfRecord(133) at 20 and numberIndex 2, the record
        // goes to position 22, and the records of tabs 2 onward move up by one.
        workbook.biffList().insertElementAt(myExcelWorksheet.getBOUNDSHEET(), workbook.biffList().indexOfRecord(133) + numberIndex);

        TabCountRecord tabCountRecord = (TabCountRecord)workbook.biffList().findRecord(430);

        if (tabCountRecord != null)
        {
            tabCountRecord.setCount(ExcelTabs.size());
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, ObnoTec.ExcelWorksheet)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, ObnoTec.ExcelWorksheet)
     * </div>
     * <p></p><div class="ja">
     * @param numberIndex - parametru care defineste indexul worksheet-ului destinatie;<br>
     *                      - parameter which defines the destination worksheet index.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param numberIndex - parameter which defines the destination worksheet index;
     * @param sheetName
     * </div>
     */
    public void easy_insertWorksheet(int numberIndex, String sheetName)
    {
        easy_insertWorksheet(numberIndex, new ExcelWorksheet(sheetName));
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, ObnoTec.ExcelWorksheet)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, ObnoTec.ExcelWorksheet)
     * </div>
     * <p></p><div class="ja">
     * @param numberIndex - parametru care defineste indexul worksheet-ului destinatie;<br>
     *                      - parameter which defines the destination worksheet index.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * @param sheetSelected - parametru care stabileste daca worksheet-ul este selectat;<br>
     *                      - parameter which sets whether the worksheet is selected or not.
     * </div><div class="en">
     * @param numberIndex - parameter which defines the destination worksheet index;
     * @param sheetName
     * @param sheetSelected
     * </div>
     */
    public void easy_insertWorksheet(int numberIndex, String sheetName, boolean sheetSelected)
    {
        ExcelWorksheet excelWorksheet = new ExcelWorksheet(sheetName);
        excelWorksheet.setSheetSelected(sheetSelected);
        easy_insertWorksheet(numberIndex, excelWorksheet);
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda sterge un sheet din document.
     * </div><div class="en">
     * This method removes a sheet from an Excel document.
     * </div>
     * <p></p><div class="ja">
     * @param numberIndex - parametru care defineste indexul sheet-ului;<br>
     *                      - parameter which defines the sheet index.
     * </div><div class="en">
     * @param numberIndex - parameter which defines the sheet index;
     * </div>
     */
    public void easy_removeSheet(int numberIndex)
    {
        // The tab goes first. The record removed below uses the same numberIndex, so it is this
        // sheet's own record only while the two lists are in step.
        ExcelTabs.removeElementAt(numberIndex);


        CalcModeRecord calcModeRecord = (CalcModeRecord)workbook.biffList().findRecord(317);

        if (calcModeRecord != null)
        {
            // This mirrors the increment done on add and insert.
            calcModeRecord.decrement();
        }

        // Example: removing sheet 1 with indexOfRecord(133) at 20 drops the record at position 21.
        workbook.biffList().removeElementAt(workbook.biffList().indexOfRecord(133) + numberIndex);


        TabCountRecord tabRecord = (TabCountRecord)workbook.biffList().findRecord(430);

        if (tabRecord != null)
        {
            tabRecord.setCount(ExcelTabs.size());
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_removeSheet(int) 
     * <br>Daca nu exista un sheet cu acest nume, se va genera o exceptie.
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_removeSheet(int)
     * <br>If no sheet has this name, an exception will be thrown.
     * </div>
     * <p></p><div class="ja">
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param sheetName - parameter which defines the worksheet name;
     * </div>
     * <div class="example">
     * <p></p><div class="ja">
     * <b>Exemplu:</b>
     * <br>Se sterge worksheet-ul ce are numele <i>NewWorksheet</i>, din documentul Excel.
     * </div><div class="en">
     * <b>Example:</b>
     * <br>The worksheet called <i>NewWorksheet</i> is removed from an Excel document.
     * </div>
     * <pre>
     * <i>Excel</i>.easy_removeSheet("<i>NewWorksheet</i>");
     * </pre>
     * </div>
     */
    public void easy_removeSheet(String sheetName)
    {
        // easy_getSheetPosition matches exactly and with case, so a name that differs only in case
        // is reported as missing here and throws.
        int indexSheet = easy_getSheetPosition(sheetName);
        if (indexSheet == -1)
        {
            errorLog = errorLog + "A sheet having this title does not exists in this document!\n\r";
            throw new RuntimeException("A sheet having this title does not exists in this document!");
        }
        easy_removeSheet(indexSheet);
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda returneaza sheet-ul documentului cu indexul specificat.
     * </div><div class="en">
     * This method returns the sheet having the specified index.
     * </div>
     * <p></p><div class="ja">
     * @param sheetIndex - indexul sheet-ului din document;<br>
     *                      - the sheet index within the document.
     * </div><div class="en">
     * @param sheetIndex - sheet index in the document;
     * </div>
     */
    public ExcelSheet easy_getSheetAt(int sheetIndex)
    {
        return (ExcelSheet)ExcelTabs.elementAt(sheetIndex);
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_getSheetAt(int)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_getSheetAt(int)
     * </div>
     * <p></p><div class="ja">
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param sheetName - parameter which defines the worksheet name;
     * </div>
     */
    public ExcelSheet easy_getSheet(String sheetName)
    {
        // This uses the exact, case-sensitive position. For an unknown name that position is -1,
        // and -1 is what reaches elementAt. Callers that may pass an unknown name can check
        // easy_getSheetPosition for -1 first.
        return (ExcelSheet)ExcelTabs.elementAt(easy_getSheetPosition(sheetName));
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda returneaza indexul sheet-ului cu numele dat, sau -1 daca nu exista.
     * </div><div class="en">
     * This method returns the index of the sheet having the given name, or -1 if there is none.
     * </div>
     * <p></p><div class="ja">
     * @param name - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param name - parameter which defines the worksheet name;
     * </div>
     */
    public int easy_getSheetPosition(String name)
    {
        // The scan returns the first exact match from index 0. It returns -1 when nothing matches
        // or the document has no tabs.
        for (int i = 0; i < ExcelTabs.size(); i++)
        {
            ExcelSheet sheet = easy_getSheetAt(i);
            if (sheet.getSheetName().equals(name))
            {
                return i;
            }
        }
        return -1;
    }


    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(ObnoTec.ExcelWorksheet)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(ObnoTec.ExcelWorksheet)
     * </div>
     */
    public void easy_addChart(ExcelChartSheet excelChartSheet)
    {
        if (workbook == null)
        {
            //initializeaza workbook
            initWorkbook(true);
        }

        for (int i = 0; i < this.ExcelTabs.size(); i++)
        {
            String existingName = ((ExcelSheet)ExcelTabs.elementAt(i)).getSheetName();

            // Chart sheets share one name space with worksheets, and the comparison ignores case
            // in the same way.
            if (existingName.toLowerCase().equals(excelChartSheet.getSheetName().toLowerCase()))
            {
                errorLog = errorLog + "A sheet having this title already exists in this document!\n\r";
                throw new RuntimeException("A sheet having this title already exists in this document!");
            }
        }

        ExcelTabs.addElement(excelChartSheet);

        CalcModeRecord calcModeRecord = (CalcModeRecord)workbook.biffList().findRecord(317);

        if (calcModeRecord != null)
        {
            calcModeRecord.increment();
        }

        workbook.biffList().addRecord(excelChartSheet.getBOUNDSHEET());

        TabCountRecord tabCountRecord = (TabCountRecord)workbook.biffList().findRecord(430);

        // Unlike easy_addWorksheet, a missing tab-count record is created here. After a chart is
        // added, the record always exists.
        if (tabCountRecord == null)
        {
            tabCountRecord = new TabCountRecord(true);
            workbook.biffList().addRecord(tabCountRecord);
        }
        tabCountRecord.setCount(ExcelTabs.size());
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(String)
     * </div>
     * <p></p><div class="ja">
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param sheetName -parameter which defines the worksheet name;
     * </div>
     */
    public void easy_addChart(String sheetName)
    {
        easy_addChart(new ExcelChartSheet(sheetName));
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(String)
     * </div>
     * <p></p><div class="ja">
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param sheetName
     * </div>
     */
    public void easy_addChart(String sheetName, String dataString, int direction)
    {
        ExcelChartSheet excelChartSheet = new ExcelChartSheet(sheetName);
        // The data range is set before the name check in easy_addChart runs. setDataRange is
        // therefore called even when the add then throws for a duplicate name.
        excelChartSheet.setDataRange(dataString, direction, this);

        easy_addChart(excelChartSheet);
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(String)
     * </div>
     * <p></p><div class="ja">
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param sheetName
     * </div>
     */
    public void easy_addChart(String sheetName, boolean sheetSelected)
    {
        ExcelChartSheet excelChartSheet = new ExcelChartSheet(sheetName);
        excelChartSheet.setSheetSelected(sheetSelected);
        easy_addChart(excelChartSheet);
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_addWorksheet(String)
     * </div>
     * <p></p><div class="ja">
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param sheetName
     * </div>
     */
    public void easy_addChart(String sheetName, boolean Selected, String dataString, int dataDirection)
    {
        ExcelChartSheet excelChartSheet = new ExcelChartSheet(sheetName);
        excelChartSheet.setDataRange(dataString, dataDirection, this);
        excelChartSheet.setSheetSelected(Selected);
        easy_addChart(excelChartSheet);
    }

    /**
     * This inserts a chart sheet at numberIndex and keeps the tab list and the record list in
     * step, as easy_insertWorksheet does. The workbook must already exist.
     */
    public void easy_insertChart(int numberIndex, ExcelChartSheet excelChartSheet)
    {
        // Verify if there aren't two sheets with the same name

        for (int i = 0; i < this.ExcelTabs.size(); i++)
        {
            String existingName = ((ExcelSheet)ExcelTabs.elementAt(i)).getSheetName();

            if (existingName.toLowerCase().equals(excelChartSheet.getSheetName().toLowerCase()))
            {
                errorLog = errorLog + "A sheet having this title already exists in this document!\n\r";
                throw new RuntimeException("A sheet having this title already exists in this document!");
            }
        }

        ExcelTabs.insertElementAt(excelChartSheet, numberIndex);

        CalcModeRecord calcModeRecord = (CalcModeRecord)workbook.biffList().findRecord(317);

        if (calcModeRecord != null)
        {
            calcModeRecord.increment();
        }

        // The record offset matches the tab index, exactly as in easy_insertWorksheet.
        workbook.biffList().insertElementAt(excelChartSheet.getBOUNDSHEET(), workbook.biffList().indexOfRecord(133) + numberIndex);

        TabCountRecord tabCountRecord = (TabCountRecord)workbook.biffList().findRecord(430);

        if (tabCountRecord != null)
        {
            tabCountRecord.setCount(ExcelTabs.size());
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, String)
     * </div>
     * <p></p><div class="ja">
     * @param numberIndex - parametru care defineste indexul worksheet-ului destinatie;<br>
     *                      - parameter which defines the destination worksheet index.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param numberIndex - parameter which defines the destination worksheet index;
     * @param sheetName - parameter which defines the worksheet name;
     * </div>
     */
    public void easy_insertChart(int numberIndex, String sheetName)
    {
        easy_insertChart(numberIndex, new ExcelChartSheet(sheetName));
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, String)
     * </div>
     * <p></p><div class="ja">
     * @param numberIndex - parametru care defineste indexul worksheet-ului destinatie;<br>
     *                      - parameter which defines the destination worksheet index.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param numberIndex - parameter which defines the destination worksheet index;
     * @param sheetName - parameter which defines the worksheet name;
     * </div>
     */
    public void easy_insertChart(int numberIndex, String sheetName, String dataString, int direction)
    {
        ExcelChartSheet excelChartSheet = new ExcelChartSheet(sheetName);
        excelChartSheet.setDataRange(dataString, direction, this);

        easy_insertChart(numberIndex, excelChartSheet);
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, String)
     * </div>
     * <p></p><div class="ja">
     * @param numberIndex - parametru care defineste indexul worksheet-ului destinatie;<br>
     *                      - parameter which defines the destination worksheet index.
     * @param sheetSelected - parametru care stabileste daca worksheet-ul este selectat;<br>
     *                      - parameter which sets whether the worksheet is selected or not.
     * </div><div class="en">
     * @param numberIndex - parameter which defines the destination worksheet index;
     * @param sheetSelected - parameter which sets whether the worksheet is selected or not;
     * </div>
     */
    public void easy_insertChart(int numberIndex, String sheetName, boolean sheetSelected)
    {
        ExcelChartSheet excelChartSheet = new ExcelChartSheet(sheetName);
        excelChartSheet.setSheetSelected(sheetSelected);
        easy_insertChart(numberIndex, excelChartSheet);
    }

    /**
     * <p>
     * </p><div class="ja">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, String)
     * </div><div class="en">
     * @see ObnoTec.ExcelDocument#easy_insertWorksheet(int, String)
     * </div>
     */
    public void easy_insertChart(int numberIndex, String sheetName, boolean sheetSelected, String dataString, int direction)
    {
        ExcelChartSheet excelChartSheet = new ExcelChartSheet(sheetName);
        excelChartSheet.setDataRange(dataString, direction, this);
        excelChartSheet.setSheetSelected(sheetSelected);
        easy_insertChart(numberIndex, excelChartSheet);
    }

    /**
     * Clears the macro tree, then removes whatever findRecord returns for 211 and 442 in the
     * workbook and for 442 in each sheet. Each removeElement call takes out one record. The
     * workbook must already exist.
     */
    public void easy_removeVBMacros()
    {
        VB = null;
        workbook.biffList().removeElement(workbook.biffList().findRecord(211));
        workbook.biffList().removeElement(workbook.biffList().findRecord(442));

        for (int i = 0; i < ExcelTabs.size(); i++)
        {
            ExcelSheet sheet = easy_getSheetAt(i);
            sheet.biffList().removeElement(sheet.biffList().findRecord(442));
        }
    }

    /**
     * Returns the index of the first tab whose selected flag is set, scanning from 0. Returns -1
     * when no tab is selected or there are no tabs.
     */
    public int getFirstSelectedSheet()
    {
        for (int i = 0; i < ExcelTabs.size(); i++)
        {
            if (easy_getSheetAt(i).IsSheetSelected())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The value is -1 after removeAllSheets, meaning there is no current sheet.
     */
    public int getCurrentSheet()
    {
        return currentSheet;
    }

    public void setCurrentSheet(int new_currentSheet)
    {
        this.currentSheet = new_currentSheet;
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda aplica protectia la nivel de workbook unui document Excel.
     * <br>Daca se aplica protectia la nivel de structura a unui document Excel,
     * acel document nu va mai putea fi editat (nu se pot insera sau sterge worksheet-uri de exemplu).
     * <br>Daca se aplica protectia la nivel de window a unui document Excel,
     * ferestrele acelui document nu vor putea fi modificate.
     * </div><div class="en">
     * This method applies the protection at the workbook level of an Excel document.
     * <br>If the document is protected at the document structure level, it can't be modified
     * (cannot add or remove worksheets for example).
     * <br>If the document is protected at the window level, its windows can't be modified.
     * </div>
     * <p></p><div class="ja">
     * @param structureProtection - variabila de tip boolean care specifica daca se va aplica protectia la nivel de structura;<br>
     *                              - boolean value which specifies if the document structure will be protected.
     * @param windowProtection - variabila de tip boolean care specifica daca se va aplica protectia la nivel de window sau nu;<br>
     *                           - boolean value which specifies if the document windows will be protected or not.
     * @param password - <b>String</b> de tipul parola;<br>
     *                   - <b>String</b> that has the value of the password.
     * </div><div class="en">
     * @param structureProtection - boolean value which specifies if the document structure will be protected;
     * @param windowProtection - boolean value which specifies if the document windows will be protected or not;
     * @param password - value of the password (<b>String</b>);
     * </div>
     */
    public void setWorkbookProtection(boolean structureProtection, boolean windowProtection, String password)
    {
        if (workbook == null)
        {
            //initializeaza workbook
            initWorkbook(true);
        }

        structureProtected = structureProtection;
        // Record 18, read as a ProtectRecord, is created and appended if absent, so the structure
        // flag is always written.
        ProtectRecord protectRecord = (ProtectRecord)workbook.biffList().findRecord(18);

        if (protectRecord == null)
        {
            protectRecord = new ProtectRecord(true);
            workbook.biffList().addRecord(protectRecord);
        }
        protectRecord.setProtected(structureProtection);

        windowProtected = windowProtection;
        // Record 25, read as a WindowProtectRecord, is handled the same way: created if absent,
        // then set.
        WindowProtectRecord windowProtectRecord = (WindowProtectRecord)workbook.biffList().findRecord(25);

        if (windowProtectRecord == null)
        {
            windowProtectRecord = new WindowProtectRecord(true);
            workbook.biffList().addRecord(windowProtectRecord);
        }
        windowProtectRecord.setProtected(windowProtection);

        // Turning both protections off clears the stored password but keeps its record. The
        // password argument is not read on this path, so null is accepted here.
        if (!structureProtection && !windowProtection)
        {
            PasswordRecord passwordRecord = (PasswordRecord)workbook.biffList().findRecord(19);
            if (passwordRecord != null)
            {
                passwordRecord.setPassword("");
            }
            // Encryption is reset only when no open password is set or it equals the literal
            // "VelvetSweatshop", which this code treats the same as none. A real open password
            // keeps its encryption settings. Options and its open password must be non-null here.
            if (easy_getOptions().getPasswordToOpen().length() == 0 || easy_getOptions().getPasswordToOpen().equals("VelvetSweatshop"))
            {
                easy_getOptions().setEncryptionOptions(0, "");
            }
        }
        else
        {
            // Up to 255 characters pass and 256 throws. password must not be null on this path.
            // When this throws, the two protection records above have already been changed.
            if (password.length() > 255)
            {
                throw new RuntimeException("The workbook password cannot exceed 255 characters!");
            }
            PasswordRecord passwordRecord = (PasswordRecord)workbook.biffList().findRecord(19);

            if (passwordRecord == null)
            {
                passwordRecord = new PasswordRecord(true);
                workbook.biffList().addRecord(passwordRecord);
            }
            passwordRecord.setPassword(password);
            // An empty password still writes the record but leaves the encryption type unchanged.
            // A non-empty one sets type 2 only when the type is 0, so a type chosen earlier is
            // kept.
            if (password.length() > 0)
            {
                if (easy_getOptions().getEncryptionType() == 0)
                {
                    easy_getOptions().setEncryptionOptions(2, "");
                }
            }
        }
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda seteaza parola workbook-ului unui document Excel.
     * </div><div class="en">
     * This method sets the password of the Excel document workbook.
     * </div>
     * <p></p><div class="ja">
     * @param password - <b>String</b> de tipul parola;<br>
     *                   - <b>String</b> that has the value of the password.
     * </div><div class="en">
     * @param password - <b>String</b> with the value of the workbook password;
     * </div>
     */
    public void setWorkbookPassword(String password)
    {
        if (workbook == null)
        {
            //initializeaza workbook
            initWorkbook(true);
        }

        // 255 characters is the largest accepted length. password must not be null.
        if (password.length() > 255)
        {
            throw new RuntimeException("The workbook password cannot exceed 255 characters!");
        }
        PasswordRecord passwordRecord = (PasswordRecord)workbook.biffList().findRecord(19);

        if (passwordRecord == null)
        {
            passwordRecord = new PasswordRecord(true);
            workbook.biffList().addRecord(passwordRecord);
        }
        passwordRecord.setPassword(password);
        // The encryption rule is the same as in setWorkbookProtection: type 2 is set only for a
        // non-empty password and only when no type has been chosen yet.
        if (password.length() > 0)
        {
            if (easy_getOptions().getEncryptionType() == 0)
            {
                easy_getOptions().setEncryptionOptions(2, "");
            }
        }
    }

    /**
     * This reflects the last setWorkbookProtection call, not a record read back from the workbook.
     */
    public boolean IsStructureProtected()
    {
        return structureProtected;
    }

    public boolean IsWindowsProtected()
    {
        return windowProtected;
    }

    public ExcelOptions easy_getOptions()
    {
        return options;
    }

    public void easy_setOptions(ExcelOptions options)
    {
        this.options = options;
    }

    public List getCircularReferences()
    {
        return lstCircularReferences;
    }

    public SummaryInformation getSummaryInformation()
    {
        return summaryInformation;
    }

    public void setSummaryInformation(SummaryInformation summaryInfo)
    {
        this.summaryInformation = summaryInfo;
    }

    public DocumentSummaryInformation getDocumentSummaryInformation()
    {
        return documentSummaryInformation;
    }

    public void setDocumentSummaryInformation(DocumentSummaryInformation documentSummaryInfo)
    {
        this.documentSummaryInformation = documentSummaryInfo;
    }

    public ExternalLinks getExternalLinks()
    {
        return externalLinks;
    }

    public ExcelTheme getTheme()
    {
        return theme;
    }

    public void setTheme(ExcelTheme value)
    {
        theme = value;
    }

    /**
     * <p>
     * </p><div class="ja">
     * Metoda seteaza tema documentului Excel dupa numele temei.
     * </div><div class="en">
     * This method sets the theme of an Excel document by the theme name.
     * </div>
     * <p></p><div class="ja">
     * @param themeName - numele temei;<br>
     *                    - the theme name.
     * </div><div class="en">
     * @param themeName - name of the theme;
     * </div>
     */
    public void setTheme(String themeName)
    {
        setTheme(new ExcelTheme(themeName));
    }
    //endregion

    //region License Functions
    private void relay(Object obj1, Object obj2)
    {
        // Both arguments are passed on unchanged.
        easy_loadLicense(obj1, obj2);
    }

    /**
     * Returns the first stream found, checking in order: a stream given directly, the configured
     * path plus file name, the working directory, the library directory, and finally the classpath
     * root. Returns null if none is found. Each step appends a line to diagnosticLog.
     */
    private InputStream openLicenseStream()
            throws IOException, URISyntaxException
    {
        // Assigned with = rather than +=, so every lookup starts a fresh trace.
        diagnosticLog = decodeEdition("Xhi#djosz\"|kiug%wlh\"qlghpxh$ikqh$zcx#whcwflhf?") + "\n\r";

        // Se cauta proprietatile licentei
        License license = this.getLicenseSetup();
        diagnosticLog += decodeEdition("Hkifmjg$lh%wlh\"qlghpxh$ikqh$lu%viw\"fv$vvwhep\"tu$[OQ=$");

        // Un stream de licenta dat direct are prioritate
        InputStream is = license.getLicenseStream();
        // A stream supplied directly wins. No file is looked up and nothing more is logged.
        if (is != null)
        {
            return is;
        }
        // This records that no stream was supplied directly.
        diagnosticLog += "FALSE.\n\r";
        InputStream  stream;

        String licencePath = license.getLicenseFilePath();
        String licenceFile = license.getLicenseFile();


        // With no file name configured, a built-in default name is used, so licenceFile is
        // non-null from here on.
        if (licenceFile == null)
        {
            licenceFile = decodeEdition("qlghpxh2okh");
        }

        // se cauta fisierul-licenta in lista de proprietati a licentei, la specificatiile de calea si numele fisierului
        if ((licencePath != null) && (licenceFile != null))
        {
            // The path is trimmed and given a trailing platform separator. For example, " /opt/app
            // " becomes "/opt/app/", and the file name is then appended.
            licencePath = licencePath.trim();
            if (!licencePath.endsWith(FILE_SEPARATOR))
            {
                licencePath += FILE_SEPARATOR;
            }
            String licenseFilePath = licencePath + licenceFile;
            diagnosticLog += decodeEdition("Xheuemhh#vmh$okhhrvg%imog%dx#ezvxro%osfcylsq") + " '" + licenseFilePath + "': ";
            stream = openFile(licenseFilePath);

            if (stream != null)
            {
                return stream;
            }
            else
            {
                diagnosticLog += decodeEdition("SRX#HTXRG") + ".\n\r";
                // Unlike the later misses, this one is also added to errorLog, together with the
                // full path that was tried.
                errorLog += decodeEdition(encodedNoticeE) + licenseFilePath + ". ";
                // When a path is configured and the file is not found there, the lookup stops. The
                // working directory, library directory and classpath are not tried.
                return null;
            }
        }

        // daca fisierul-licenta nu este specificat pe cale si nume, atunci se cauta in directorul de lucru
        diagnosticLog += decodeEdition("Xheuemhh#vmh$okhhrvg%imog%dx#fjiexny#vxpylqh\"ilvheyrv|") + " '" +
                System.getProperty("user.dir") + "': ";
        // This is a relative name, which File and FileInputStream resolve against user.dir, the
        // directory just logged.
        stream = openFile(licenceFile);
        if (stream != null)
        {
            return stream;
        }
        diagnosticLog += decodeEdition("SRX#HTXRG") + ".\n\r";

        // se cauta fisierul-licenta in directorul bibliotecii
        String libraryPath = this.getLibraryPath();
        diagnosticLog += decodeEdition("Xheuemhh#vmh$okhhrvg%imog%qidt%Hev{]OW1fqo3Hcx|\\OU3meu") + " '" + libraryPath + "': ";
        // The separator is added here unconditionally, unlike the trimming and check done for the
        // configured path above.
        stream = openFile(libraryPath + FILE_SEPARATOR + licenceFile);

        if (stream != null)
        {
            return stream;
        }
        diagnosticLog += decodeEdition("SRX#HTXRG") + ".\n\r";

        // se cauta fisierul-licenta ca resursa in classpath
        diagnosticLog += decodeEdition("Xheuemhh#vmh$okhhrvg%imog%dw#greigfjg$ugxryuej=$");
        // The leading "/" makes getResourceAsStream search from the classpath root rather than
        // this class's package. It returns null when no such resource exists.
        stream = this.getClass().getResourceAsStream("/" + licenceFile);
        if (stream != null)
        {
            return stream;
        }
        diagnosticLog += decodeEdition("SRX#HTXRG") + ".\n\r";
        // Null means no source was found. diagnosticLog then holds one entry per place tried.
        return null;
    }

    /**
     * <p>Opens the file at the given path.</p>
     * @param filePath
     * @return the opened stream, or null if the file does not exist or cannot be opened
     * @throws IOException 
     */
    private InputStream openFile(String filePath)
            throws IOException
    {
        // Returns null both when the file is missing and when opening fails. Only a failure is
        // logged and appended to errorLog.
        FileInputStream stream = null;

        try
        {
            File fl = new File(filePath);
            // A missing file returns null without any log entry. A file that disappears after this
            // check ends up in the catch below.
            if (!fl.exists())
            {
                return null;
            }
            stream = new FileInputStream(filePath);

            return stream;
        }
        catch (Exception ex)
        {
            // Any Exception is caught here, including runtime ones such as a SecurityException
            // from exists() or from the constructor.
            ErrorLogger.log(ex);
            // A null message is appended as the text "null".
            errorLog += ex.getMessage() + "\n\r";
            if (stream != null)
            {
                stream.close();
            }

        }
        return null;
    }
    //endregion

    //region Encryption
    private String encodedNoticeA = "Qlghpxh$ikqh$fcsqsw\"gh$iqzqh$\"[lwlv%kxwrx=32y|z2hcx||ou3fsp1rdrxcq2plejqwlpl2plejqwh/xhxxr3kxpn%isu\"rrvh\"ihxdkqv2";
    private String encodedNoticeB = "Jdw|ZQV$okhhrvg%imog%lw#ptw$ycqlh$";
    private String encodedNoticeC = "Yki#nnfiquj#jlnj#mv\"j{tltjg%#Rqhevg%uiqg|#mw0%Ymvky#lwvuv>21|z{1gfv}{nx1gro4peqwfo3okhhrvksj3okhhrvg2viwwu1lwoq#jrt%psug%giwcnow1";
    private String encodedNoticeD = "Qlghpxh$pchkmqg%qepg%gshu%qsw\"rdxfj%fyutjqx#offllpj#rdoj=$";
    /**
     * This is the prefix for the errorLog entry written when the configured license path has no
     * file. The full path follows it.
     */
    private String encodedNoticeE = "Hxvugsw$okhhrvg%imog%osfcylsq\"nv$vgy#ev\"";
    private String encodedNoticeF = "Uusgwhw$qcrh$lu%qsw\"xhx#rwrthtq|$lp%|sxt%svrljfx#utxvfg%fsgg3#Zlunw$kvysw=14z{z0jdw|zqv2fqr2qdpzdp2nnfiqunqk2nnfiquj0whvzs2kvro$iqw#qrtj#hhvflpv0";
    //endregion


    private String extraText = "";
    private boolean licenseFlag;

    private String encodedFailureText = "Jdw|ZQV$okhhrvg%imog%lw#ptw$ycqlh$";
    private String signatureKeyText = "AUWDMj|ZdnzhB?OtgyowxA}Rikg~;GskEIzM7w5Swosk\\;j\\wW~]3fXoGPHeKM^jnxd=ZgLEul:V|K<1T\\\\]s9VNEnng5t9:3rL4YmOyEx:~X7_5{\\XjmYel;Qlo3pnQssw.jhrrRjFf5<3n{tVUKiJgtwV|;\\:k={hw3yePn:v}Q6Co2V3|tE~Kn5YJ.2=wRLVzqp\\\\]jTJK:lziemYIU5x\\kS98\\6]lJq[hysywEKOd;SXSVpIZkNRKcUeNho<W8fP=}\\K1n2HF3y<PrfGN{mLRV84GgF{QmW;RtluP|Z:Iuv5j97nfpzlofPZZ<K9O\\<SZt]Kw34qq{O8|Lv:rUlmUI\\gd5ZI]l4qvJKEmtUT?B?3PqixpxuC?I{rtqiqvCDUDDA2I{rtqiqvC?TA8T[ijh\\LUqE4.SRI;kMiPlwvYRWH|2C~sL<98jVsv~eK\\DhropFhzyXyN4ZStWMxLii\\5:Kt6/RSl\\5TMY7rUf=onXMtu54Q]24og^mskj<j/lVOJ/UqrKZRgJeudEWPpipK:tjE;t^lyHp4KR]m9X1y8\\QGXE[Qvximf\\jiVI:B?3S@ATB6P]kYw1qOhtDuRVdEU}pl2tlH<vt}Eo7hjj}4]y7jdGg\\FD|ZSj45:\\g2UzYG:wyk8U>{^Vp_ury:i]zL:lrfZiSMqOZXV:]865jI{7|^JI:K]\\j]m[u|ytN5pUWnIe^h65D5XlY:N\\kEx_}uMkx9wVGJ2;u-fDJg2F{jlQ64Z;?A2UA>ISB3dU7;;gsX~x4k5NSZs2KysI4qg94<8<f;lUq6oeXDYoZkmu].{YilgVi|iGNI{ydTNQp9YNx<}k5M:FYQ{;Uul\\R8:95zK<sVTGlY3ikJ}NHqHo5N:k;RitWQ3fWVj[:Q6o\\V\\^9UiMf]I0rn<OU|vE5tq|{\\U9XU\\xkZ.sVN;3?A2HS@AGUAS0F93Y>jYlhMn^gg6XVpkiqTipGFZiVYm6oE\\tfy1Q}s<XmGQEE|V]NvL6=i8\u007fuJT1~HKFeOGZr7qp{F5Z|8rImOMqHkJy<qFFFZvmnpuDZgkVYuR3ylV3KL1h{<Vdf:r:U_LquLk8W9[7o=T4ZtUW:LJh<TXSoZvVG[Q\\>nZNGB?3GSC?MqxjuwhSCHoP4xVh3rMPyV-xftLLh7|]UT6tSTFI}N;rWnq5fxrTlLPnvfuHlgwUUgEX]XxlCu.H}G=KN7ZJu8]GJqVFvjsKWcIxQJ1:[ns{kYp\\nn4uXZ=O4:SnW3LTHmmSSF}6zL;KP9mY[zPM~8tu{fLGHY;rihm~hEno\u007fVrG\\~9ENf5HA?1NqzhtxhUA>IANwSK3QzVMpJJZGYyrZ{mu]Jno4h6zXf5HNsZoPgjYtKgqHRs8Hq8oGFxyTtQNqqXk:RysE^77qsjFC9okYWLg}|6QZ;PxY6I\\LNlZDgZxk;G569lp:J=ZRH}\\LUFReyvMH]3xlWWzU{M}\\m>:vgYQIk6n75}MdvhUpDz{WiEKyS96vsQmIs;WLRj4vRG:5MX\\uGeZQ|vE7OFpmsWxW=W[H9nex88rNh|3gX:rMIU5]KEjJSO7pGZS^FhNUW{C7RiD3}.}:o}l|P5sD]gKFsV44ZKwQ8V;WnYTy\\pIuMLZW0.ReQ>GRo|urWu;OU:.Uvj:IYP{{3|P[jrVVRH<FXl:T?B?3G@A2VVCPh}YcqxiA";

    /**
     * Checks the signed license and allows the caller's read or write only if every check passes;
     * otherwise it throws. inputStream must be null, an InputStream or an InputStreamReader.
     * outputStream must be null, an OutputStream or an OutputStreamWriter. Any other type fails
     * with a ClassCastException when it is closed. Every rejection path closes both caller streams
     * before it throws, so a new rejection path must do the same.
     */
    private void easy_loadLicense(Object inputStream, Object outputStream)
    {
        try
        {
            Document xmlDoc;
            boolean blnValid;
            String strHeader = productName + " " + productVersion + ": " + decodeEdition(encodedFailureText);
            String tempKey = decodeEdition(signatureKeyText);

            // Opening, parsing and signature checking run under the instance lock. The result is
            // acted on after the lock is released.
            synchronized (this)
            {
                InputStream inputStreamDoc = openLicenseStream();
                if (inputStreamDoc == null)
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }

                    String strMessage = productName + " " + productVersion + ": " + decodeEdition(encodedNoticeA);
                    // The missing-license notice goes in front of any earlier errorLog text. This
                    // is also the only message that carries diagnosticLog.
                    errorLog = strMessage + errorLog;
                    throw new Exception(errorLog + "\n\r" + diagnosticLog);
                }

                try
                {
                    DocumentBuilderFactory dbf;
                    dbf = DocumentBuilderFactory.newInstance();
                    // XML signature validation works on a namespace-aware DOM, so this must stay
                    // on.
                    dbf.setNamespaceAware(true);
                    // External general and parameter entities are turned off so that parsing the
                    // license never pulls in or expands outside content.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    DocumentBuilder loader = dbf.newDocumentBuilder();

                    xmlDoc = loader.parse(inputStreamDoc);
                    // The stream is closed only when the license holds no stream of its own. A
                    // stream the license supplies is left open for that owner.
                    if (license.getLicenseStream() == null) inputStreamDoc.close();
                    blnValid = validateSignature(xmlDoc, new VerificationKey(tempKey));
                }
                catch (Exception ex)
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }

                    // The same ownership rule applies on the failure path, and it is guarded
                    // against a null stream.
                    if (license.getLicenseStream() == null && inputStreamDoc != null) inputStreamDoc.close();
                    // errorLog is only ever appended to, never cleared, so messages from earlier
                    // failed calls on this instance stay in later exceptions.
                    errorLog = errorLog + strHeader + "\n\r" + ex.getMessage();
                    throw new Exception(errorLog);
                }
            }

            if (!blnValid)
            {
                if (inputStream != null)
                {
                    if (inputStream instanceof InputStream)
                    {
                        ((InputStream)inputStream).close();
                    }
                    else
                    {
                        ((InputStreamReader)inputStream).close();
                    }
                }

                if (outputStream != null)
                {
                    if (outputStream instanceof OutputStream)
                    {
                        ((OutputStream)outputStream).close();
                    }
                    else
                    {
                        ((OutputStreamWriter)outputStream).close();
                    }
                }

                errorLog = errorLog + strHeader;
                throw new Exception(errorLog);
            }

            NodeList nodeLst = null;
            Element stepElement, firstRequiredElement, secondRequiredElement, thirdRequiredElement, expirationElement, flagsElement, licenseTypeElement, licensedToElement;
            String strActualName = "";
            String licensedTo = "", strFlags = "", strExpiration = "", strComp;
            boolean blnProductLicense = false;

            if (blnValid)
            {
                try
                {
                    nodeLst = xmlDoc.getElementsByTagName(decodeEdition("QLGHPXH"));
                    // Exactly one element with this tag is accepted. Zero or several make the
                    // license invalid.
                    if (nodeLst.getLength() == 1)
                    {
                        stepElement = (Element) nodeLst.item(0);
                        firstRequiredElement = domParser.findChild(stepElement, decodeEdition("QLGHPXHcNG^"));
                        secondRequiredElement = domParser.findChild(stepElement, decodeEdition("[DPLFNW]bVNPI"));
                        thirdRequiredElement = domParser.findChild(stepElement, decodeEdition("HRQSCS\\"));
                        // All three required children must be present. A missing one only clears
                        // blnValid, and the failure is then reported by the final check at the
                        // end.
                        if (firstRequiredElement != null && secondRequiredElement != null && thirdRequiredElement != null)
                        {
                            flagsElement = domParser.findChild(stepElement, decodeEdition("XHVLCQbRXOGHV"));
                            licenseTypeElement = domParser.findChild(stepElement, "TYPE");
                            expirationElement = domParser.findChild(stepElement, "UNTIL");
                            // The flags, type and expiration children are required as well, with
                            // the same outcome.
                            if (flagsElement != null && expirationElement != null && licenseTypeElement != null)
                            {
                                String strLicType;
                                strLicType = DomParser.getText(licenseTypeElement);
                                // These license types are bound to a product name, all others to a machine name
                                blnProductLicense = strLicType.equals(decodeEdition("THQ#Nnfiquj")) || strLicType.equals(decodeEdition("MD$Fnzvxht%Omfgsvi"));
                                if (!blnProductLicense)
                                {
                                    licensedToElement = domParser.findChild(stepElement, decodeEdition("RDGKKSHcQCRH"));
                                    if (licensedToElement != null)
                                    {
                                        licensedTo = DomParser.getText(licensedToElement);
                                    }
                                    else
                                    {
                                        // A license without its licensee element is invalid.
                                        blnValid = false;
                                    }
                                }
                                else
                                {
                                    licensedToElement = domParser.findChild(stepElement, decodeEdition("UUSGWHW"));
                                    if (licensedToElement != null)
                                    {
                                        licensedTo = DomParser.getText(licensedToElement);
                                    }
                                    else
                                    {
                                        blnValid = false;
                                    }
                                }
                                strExpiration = DomParser.getText(expirationElement);
                                strFlags = DomParser.getText(flagsElement);
                            }
                            else blnValid = false;
                        }
                        else blnValid = false;
                    }
                    else
                    {
                         blnValid = false;
                    }
                }
                catch (Exception ex)
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }
                    errorLog = errorLog + strHeader + "\n\r" + ex.getMessage();
                    throw new Exception(errorLog);
                }
            }

            if (blnValid)
            {
                if (!blnProductLicense)
                {
                    strActualName = license.getMachineName();
                    strComp = strActualName;
                    // The comparison trims and ignores case, so a licensee of " HOST1 " matches a
                    // machine name of "host1". One fixed decoded value is also accepted in place
                    // of the machine name.
                    if (!licensedTo.trim().toLowerCase().equals(decodeEdition("yumdn%pefjnqi"))&&
                        !licensedTo.trim().toLowerCase().equals(strComp.trim().toLowerCase()))
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }
                        strComp = productName + " " + productVersion + ": " + decodeEdition(this.encodedText);
                        // The message shows both the licensed name and the actual name, separated
                        // by " / ".
                        errorLog = errorLog + strComp + licensedTo + " / " + strActualName + ".";
                        throw new Exception(errorLog);
                    }
                }
                else
                {
                    strActualName = license.getProductName();
                    strComp = productName + " " + productVersion + ": " + decodeEdition(this.encodedNoticeF);
                    // A product license needs getProductName() to be non-null. Null is rejected
                    // before trim() is called on it.
                    if (strActualName == null)
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }

                        errorLog = errorLog + strComp;
                        throw new Exception(errorLog);
                    }
                    else if (!licensedTo.trim().toLowerCase().equals(strActualName.trim().toLowerCase()))
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }

                        errorLog = errorLog + strComp;
                        throw new Exception(errorLog);
                    }
                }
            }

            if (blnValid)
            {
                // "-" stands for no expiration date
                if (!strExpiration.equals("-"))
                {
                    Date expirationDate, strDate;
                    long curTime;
                    try
                    {
                        // The pattern is set on the shared static formatter right before each
                        // parse, so this parse always uses yyyy-MM-dd.
                        DateConversion.dateFormat.applyPattern("yyyy-MM-dd");
                        // A value that is not in yyyy-MM-dd form is rejected with the generic
                        // header.
                        strDate = DateConversion.dateFormat.parse(strExpiration);
                    }
                    catch (Exception ex)
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }
                        errorLog = errorLog + strHeader;
                        throw new Exception(errorLog);
                    }

                    expirationDate  = strDate;
                    curTime = (new Date()).getTime();
                    // The parsed date is the start of that day, and the test is strict. A license
                    // dated 2030-01-31 is therefore refused from the first moment of 2030-01-31
                    // onward.
                    if (expirationDate.getTime() < curTime)
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }

                        strComp = productName + " " + productVersion + ": " + decodeEdition(this.encodedNoticeC);
                        errorLog = errorLog + strComp;
                        throw new Exception(errorLog);
                    }
                }
            }

            if (blnValid)
            {
                // Only some flag slots are used here: slot 0 replaces strFlags, slot 1 permits
                // reading, slot 2 permits writing, and slot 5 selects the mode ("D", "T" or
                // anything else).
                String[] flags = parseLicenseKey(strFlags);
                strFlags = flags[0];
                strComp = flags[5];

                // A non-null stream counts as a request for that direction. The read permission is
                // checked first, so a call passing both streams fails on reading before writing is
                // ever checked. "TRUE" and "True" also grant access.
                if (inputStream != null && !flags[1].toLowerCase().equals("true"))
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }
                    errorLog = errorLog + strHeader + "\n\r";
                    // Only the header is thrown here, while errorLog records it as well with a
                    // line break.
                    throw new Exception(strHeader);
                }
                else if (outputStream != null && !flags[2].toLowerCase().equals("true"))
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }
                    errorLog = errorLog + strHeader + "\n\r";
                    throw new Exception(strHeader);
                }
                else if (strComp.equals("D") || strComp.equals("T"))
                {
                    try
                    {
                        synchronized (this)
                        {
                            if (strComp.equals("D"))
                            {
                                synchronized (lock)
                                {
                                    // checkCount is static, so checks from every instance of this
                                    // class add to one shared count.
                                    checkCount++;
                                }

                                // sheetNames is cleared on every "D" check, so it holds the notice
                                // only after the check that reaches the count.
                                sheetNames = null;
                                // Every 20th check puts a notice sheet in front of the workbook
                                if (checkCount == 20)
                                {
                                    synchronized (lock)
                                    {
                                        // Resetting to zero makes the notice repeat on checks 20,
                                        // 40, 60 and so on, counted across all instances.
                                        checkCount = 0;
                                    }

                                    sheetNames = new String[] {
                                                          productName + " " + productVersion,
                                                          decodeEdition(encodedLabel)
                                                                };

                                    // The notice sheet is added only when writing into a workbook
                                    // that already has at least one sheet.
                                    if (outputStream != null)
                                    {
                                        if (this.SheetCount() != 0)
                                        {
                                            ExcelWorksheet currentWorksheet;
                                            ExcelTable currentTable;
                                            currentWorksheet = new ExcelWorksheet();
                                            currentWorksheet.setSheetName("License Information");
                                            currentTable = currentWorksheet.easy_getExcelTable();
                                            currentTable.easy_getCell(0, 0).setValue(sheetNames[0]);
                                            currentTable.easy_getCell(0, 0).setFontSize(16);
                                            currentTable.easy_getCell(0, 0).setBold(true);
                                            currentTable.easy_getCell(0, 0).setDataType("string");
                                            currentTable.easy_getCell(2, 0).setValue(sheetNames[1]);
                                            currentTable.easy_getCell(2, 0).setWrap(true);
                                            currentTable.easy_getCell(2, 0).setItalic(true);
                                            currentTable.easy_getCell(2, 0).setDataType("string");
                                            currentWorksheet.setSheetSelected(true);
                                            try
                                            {
                                                // Inserting at index 0 moves every existing sheet up
                                                // by one. If the insert fails, the error is dropped
                                                // and sheet 0 is still made current.
                                                easy_insertWorksheet(0, currentWorksheet);
                                            }
                                            catch (Exception ex2)
                                            {
                                            }
                                            setCurrentSheet(0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        int index = 0;
                        errorLog = errorLog + ex.getMessage() + "\n\r";
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }

                        // Only the message is carried on; the original exception type and stack
                        // are not.
                        throw new Exception(ex.getMessage());
                    }
                }
            }


            // This reports the structural failures found above, the ones that only cleared
            // blnValid without throwing.
            if (!blnValid)
            {
                if (inputStream != null)
                {
                    if (inputStream instanceof InputStream)
                    {
                        ((InputStream)inputStream).close();
                    }
                    else
                    {
                        ((InputStreamReader)inputStream).close();
                    }
                }

                if (outputStream != null)
                {
                    if (outputStream instanceof OutputStream)
                    {
                        ((OutputStream)outputStream).close();
                    }
                    else
                    {
                        ((OutputStreamWriter)outputStream).close();
                    }
                }
                errorLog = errorLog + strHeader + "\n\r";
                throw new Exception(errorLog);
            }
        }
        catch (Throwable thrown)
        {
            // Every failure, including the Exceptions built above, leaves through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Signature elements are looked up by tag name. Exactly one must exist; none or more than one
     * throws. Otherwise the result of full signature validation against the given key is returned.
     */
    private Boolean validateSignature(Document xmlDoc, VerificationKey key) throws Exception
    {
        if (xmlDoc == null)
            throw new Exception("xmlDoc");

        if (key == null)
            throw new Exception("key");

        final NodeList nl = xmlDoc.getElementsByTagName("Signature");

        if (nl.getLength() <= 0)
        {
            throw new Exception("Verification failed: No Signature was found in the document.");
        }
        else if (nl.getLength() >= 2)
        {
            throw new Exception("Verification failed: More that one signature was found for the document.");
        }

        // Create a DOMValidateContext from the key and the signature node.
        DOMValidateContext valContext = new DOMValidateContext(key, nl.item(0));

        // Unmarshal the XMLSignature.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The signature is unmarshalled from the single node found, within the same context that
        // holds the key.
        XMLSignature signature = fac.unmarshalXMLSignature(valContext);

        // Validate the XMLSignature.
        return signature.validate(valContext);
    }





	private String						encodedEdition	= "Jdw|ZQV$okhhrvg%imog%lw#ptw$ycqlh$";

	/**
	 * Decodes a license key into its fields; throws if the key is malformed.
	 */
	private String[] parseLicenseKey(String licenseKey) throws Exception {
		String errMsg = productName + " " + productVersion + ": " + decodeEdition(this.encodedEdition);
		String keyStrip = "";
		int p = 0;
		// Every sixth character (indexes 5, 11, 17, …) must be '-' and is dropped; all others are
		// kept, so "ABCDE-FGHIJ" becomes "ABCDEFGHIJ".
		for (p = 0; p < licenseKey.length(); p++) {
			if (p == 0 || (p + 1) % 6 != 0) {
				keyStrip = keyStrip + licenseKey.toCharArray()[p];
			} else if (licenseKey.toCharArray()[p] != '-') {
				this.errorLog = this.errorLog + errMsg + "\n\r";
				throw new Exception(errMsg);
			}
		}
		String revPolish = "";
		int n = 3;
		int inc = 3;
		char[] strArr = keyStrip.toCharArray();

		// Token positions start at 3 and advance by 1 plus 5, 2, 3 in turn (3, 9, 12, 16, …),
		// counted in the dash-free key.
		for (p = 0; p < keyStrip.length(); p++) {
			// At a token position two characters collapse into one: a digit pair is read as a
			// decimal character code, or a doubled character is kept once; anything else fails.
			if (p == n) {

				if (strArr[p] >= 48 && strArr[p] <= 57) {
					try {
						String chTrans = strArr[p] + "" + strArr[(p + 1)]; // get the character translated
						p += 2;
						revPolish = revPolish + (char) Integer.parseInt(chTrans);
					} catch (Exception e) {
						this.errorLog = this.errorLog + errMsg + "\n\r";
						throw new Exception(errMsg);
					}
				} else if (strArr[p] == strArr[(p + 1)]) {
					revPolish = revPolish + strArr[p];
					p += 2;
				} else {
					this.errorLog = this.errorLog + errMsg + "\n\r";
					throw new Exception(errMsg);
				}
				if (inc == 3) {
					inc = 5;
				} else if (inc == 5) {
					inc = 2;
				} else if (inc == 2) {
					inc = 3;
				}
				n += 1 + inc;
				// The decrement and the loop increment leave p just past the two consumed
				// characters.
				p--;
			} else {
				revPolish = revPolish + strArr[p];
			}
		}
		short[] shiftC1 = { 1, 5, 8, 4, 3, 7, 9, 1, 6, 1 };
		String str1 = "";
		char[] strArr2 = revPolish.toCharArray();
		for (p = 0; p < revPolish.length(); p++) {
			short x = 0;
			// Even positions shift down and odd positions shift up by the repeating table.
			if (p % 2 == 0) {
				x = (short) (strArr2[p] - shiftC1[(p % shiftC1.length)]);
			} else {
				x = (short) (strArr2[p] + shiftC1[(p % shiftC1.length)]);
			}
			if (strArr2[p] >= 'A' && strArr2[p] <= 'Z') {
				// Letters wrap within A-Z, so 'B' shifted down by 5 gives 61 and becomes 91 - (65
				// - 61) = 87, 'W'.
				if (x > 90) {
					x = (short) (64 + (x - 90));
				}
				if (x < 65) {
					x = (short) (91 - (65 - x));
				}
			} else if (strArr2[p] >= '0' && strArr2[p] <= '9') {
				if (x > 57) {
					x = (short) (47 + (x - 57));
				}
				if (x < 48) {
					x = (short) (58 - (48 - x));
				}
			} else if (strArr2[p] == '!') {
				x = 33;
			} else if (strArr2[p] == '?') {
				x = 63;
			} else {
				x = (short) strArr2[p];
			}
			str1 += (char) x;
		}
		short[] shiftC2Values = new short[11];
		shiftC2Values[0] = 4;
		shiftC2Values[1] = 5;
		shiftC2Values[2] = 6;
		shiftC2Values[3] = 5;
		shiftC2Values[4] = 9;
		shiftC2Values[5] = 9;
		// Index 6 keeps its default 0, so every eleventh character passes through this stage
		// unchanged.
		shiftC2Values[7] = 9;
		shiftC2Values[8] = 5;
		shiftC2Values[9] = 9;
		shiftC2Values[10] = 4;

		short[] shiftC2 = shiftC2Values;
		String str3 = "";
		char[] strArr3 = str1.toCharArray();
		for (p = 0; p < str1.length(); p++) {
			short x = (short) (strArr3[p] - shiftC2[(p % shiftC2.length)]);
			if (strArr3[p] >= 'A' && strArr3[p] <= 'Z') {
				if (x < 65) {
					x = (short) (91 - (65 - x));
				}
			} else if (strArr3[p] >= '0' && strArr3[p] <= '9') {
				if (x < 48) {
					x = (short) (58 - (48 - x));
				}
			} else if (strArr3[p] == '!') {
				x = 33;
			} else if (strArr3[p] == '?') {
				x = 63;
			} else {
				x = (short) strArr3[p];
			}
			str3 += (char) x;
		}
		short[] shiftC3 = { 5, 5, 2, 9, 3, 9, 3, 4, 5, 9, 3 };
		String str2 = "";
		char[] strArr4 = str3.toCharArray();
		for (p = 0; p < str3.length(); p++) {
			short x = (short) (strArr4[p] - shiftC3[(p % shiftC3.length)]);
			if (strArr4[p] >= 'A' && strArr4[p] <= 'Z') {
				if (x < 65) {
					x = (short) (91 - (65 - x));
				}
			} else if (strArr4[p] >= '0' && strArr4[p] <= '9') {
				if (x < 48) {
					x = (short) (58 - (48 - x));
				}
			} else if (strArr4[p] == '!') {
				// Only this last stage maps '!', '$' and '%' to other characters; the earlier
				// stages keep them as they are.
				x = 32;
			} else if (strArr4[p] == '?') {
				x = 63;
			} else if (strArr4[p] == '$') {
				x = 44;
			} else if (strArr4[p] == '%') {
				x = 46;
			} else {
				x = (short) strArr4[p];
			}
			str2 += (char) x;
		}
		// The decoded text holds '?'-separated fields; indexOf <= 0 rejects both a missing
		// separator and an empty field.
		int stopPos1 = str2.indexOf("?");
		if (stopPos1 <= 0) {
			this.errorLog = this.errorLog + errMsg + "\n\r";
			throw new Exception(errMsg);
		}
		String s1 = str2.substring(0, 0 + stopPos1);
		String s3 = str2.substring(stopPos1 + 1);

		int stopPos2 = s3.indexOf("?");
		if (stopPos2 <= 0) {
			this.errorLog = this.errorLog + errMsg + "\n\r";
			throw new Exception(errMsg);
		}
		String s4 = s3.substring(0, 0 + stopPos2);
		String s5 = s3.substring(stopPos2 + 1);
		int stopPos3 = s5.indexOf("?");
		if (stopPos3 <= 0) {
			this.errorLog = this.errorLog + errMsg + "\n\r";
			throw new Exception(errMsg);
		}
		String s6 = s5.substring(0, 0 + stopPos3);
		String s7 = s5.substring(stopPos3 + 1);
		try {
			Integer.parseInt(s6);
		} catch (Exception e) {
			this.errorLog = this.errorLog + errMsg + "\n\r";
			throw new Exception(errMsg);
		}

		int stopPos5 = s7.indexOf("?");
		if (stopPos5 <= 0) {
			throw new Exception(errMsg);
		}
		String s9 = s7.substring(0, 0 + stopPos5);
		String s10 = s7.substring(stopPos5 + 1);
		// The number words are replaced by digits before parsing, so "ONETWO" parses as 12.
		s9 = s9.replaceAll("ZERO", "0").replaceAll("ONE", "1").replaceAll("TWO", "2").replaceAll("THREE", "3").replaceAll("FOUR", "4").replaceAll("FIVE", "5").replaceAll("SIX", "6").replaceAll("SEVEN", "7").replaceAll("EIGHT", "8").replaceAll("NINE", "9");
		try {
			Integer.parseInt(s9);
		} catch (Exception e) {
			this.errorLog = this.errorLog + errMsg + "\n\r";
			throw new Exception(errMsg);
		}
		// This field must be exactly eight characters, checked as two four-character halves.
		if (s4.length() != 8) {
			this.errorLog = this.errorLog + errMsg + "\n\r";
			throw new Exception(errMsg);
		}
		String s = s4.substring(0, 4);
		if (s.equals("PD0C") || s.equals("LNS0")) {
		} else {
			this.errorLog = this.errorLog + errMsg + "\n\r";
			throw new Exception(errMsg);
		}
		boolean isPortable = s.equals("PD0C");
		boolean isSpd = s4.substring(4, 4 + s4.length() - 4).equals("VPHS");
		if (s4.substring(4, 4 + s4.length() - 4).equals("VPHS") || s4.substring(4, 4 + s4.length() - 4).equals("LNS0")) {
		} else {
			this.errorLog = this.errorLog + errMsg + "\n\r";
			throw new Exception(errMsg);
		}
		int stopPos4 = s10.indexOf("?");
		if (stopPos4 <= 0) {
			throw new Exception(errMsg);
		}
		String subscription = s10.substring(0, 0 + stopPos4);
		String s11 = s10.substring(stopPos4 + 1);
		String editionChar;
		if (subscription.equalsIgnoreCase("RDP"))
			editionChar = "S";
		else if (subscription.equalsIgnoreCase("CDU"))
			editionChar = "D";
		else {
			if (subscription.equalsIgnoreCase("SPH"))
				editionChar = "T";
			else {
				this.errorLog = this.errorLog + errMsg + "\n\r";
				throw new Exception(errMsg);
			}
		}
		String expYear = s11.replaceAll("ZERO", "0").replaceAll("ONE", "1").replaceAll("TWO", "2").replaceAll("THREE", "3").replaceAll("FOUR", "4").replaceAll("FIVE", "5").replaceAll("SIX", "6").replaceAll("SEVEN", "7").replaceAll("EIGHT", "8").replaceAll("NINE", "9");
		try {
			Integer.parseInt(expYear);
		} catch (Exception e) {
			this.errorLog = this.errorLog + errMsg + "\n\r";
			throw new Exception(errMsg);
		}
		// Field order is name, portable flag, second flag, numeric field, digit field, edition
		// letter, year; callers index by position.
		String[] toReturn = { s1, isPortable + "", isSpd + "", s6, s9, editionChar, expYear };
		return toReturn;
	}

	private String unshiftChars(String arg) {
		String decoded = "";
		for (int i = 0; i < arg.length(); i++) {
			short c = (short) arg.toCharArray()[i];
			c = (short) (c - 1);
			char s = (char) c;
			decoded = decoded + s;
		}
		return decoded;
	}

	private String decodeEdition(String arg) {
		// Every character is first lowered by one, then by a repeating five-step shift.
		arg = unshiftChars(arg);
		String decoded = "";
		short[] shifts = { 4, 2, 3, 2, 1 };
		for (int i = 0; i < arg.length(); i++) {
			short c = (short) arg.toCharArray()[i];
			c = (short) (c - shifts[(i % 5)]);
			char s = (char) c;
			decoded = decoded + s;
		}
		return decoded;
	}

	/**
	 * Releases the allocated resources
	 */
	public void Dispose() {
		if (this.workbook != null) {
			this.workbook.Dispose();
		}

		if (this.ExcelTabs != null) {
			for (int t = 0; t < this.ExcelTabs.size(); t++) {
				((ExcelSheet) this.ExcelTabs.elementAt(t)).Dispose();
			}
			this.ExcelTabs.clear();
		}
		this.ExcelTabs = null;
		this.options = null;
		this.VB = null;
		// The fields are cleared above, so this document should not be reused after disposal.
		System.gc();
	}

	private int getLastUsedColumn(ExcelWorksheet ews) {
		ExcelTable table = ews.easy_getExcelTable();
		int lastCol = 0;
		boolean found = false;
		// Scans columns from the right and stops at the first one that holds any cell; an empty
		// table also returns 0.
		for (int j = table.ColumnCount() - 1; j >= 0 && !found; j--) {
			for (int i = 0; i < table.RowCount(); i++) {
				if (table.easy_getCellAt(i, j) != null) {
					lastCol = j;
					found = true;
					break;
				}
			}
		}
		return lastCol;
	}

	/**
	 * Creates a copy of this document.
	 */
	public ExcelDocument Clone() {
		// The static buffer limits are saved and put back so that constructing the copy leaves
		// them as they were.
		int firstLimitBk = BufferLimits.maxRows;
		int secondLimitBk = BufferLimits.maxColumns;
		ExcelDocument copy = new ExcelDocument();
		BufferLimits.maxRows = firstLimitBk;
		BufferLimits.maxColumns = secondLimitBk;
		copy.easy_setOptions(this.easy_getOptions().Clone());
		copy.setSummaryInformation(getSummaryInformation());
		copy.setDocumentSummaryInformation(getDocumentSummaryInformation());
		copy.setTheme(getTheme());
		// The workbook is copied only when present; otherwise the copy keeps whatever its
		// constructor set.
		if (this.workbook != null) {
			copy.workbook = this.workbook.copy();
		}
		copy.structureProtected = this.structureProtected;
		copy.windowProtected = this.windowProtected;
		int nr = SheetCount();
		for (int i = 0; i < nr; i++) {
			ExcelSheet es = easy_getSheetAt(i);
			// Only worksheets and chart sheets are cloned; any other sheet type is left out of the
			// copy.
			if ((es instanceof ExcelWorksheet)) {
				copy.easy_addWorksheet((ExcelWorksheet) es.Clone());
			} else if ((es instanceof ExcelChartSheet)) {
				copy.easy_addChart((ExcelChartSheet) es.Clone());
			}
		}
		copy.setCurrentSheet(getCurrentSheet());
		// The VB and cache trees are not cloned; both documents refer to the same objects.
		copy.VB = this.VB;
		copy.chartTree = this.chartTree;

		return copy;
	}

	/**
	 * Throws t unchanged, also when it is a checked exception, so callers write
	 * "throw rethrow(t)" in methods that declare nothing. It never returns.
	 */
	private static RuntimeException rethrow(Throwable t) {
		ExcelDocument.<RuntimeException>throwUnchecked(t);
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * After a counting licence check reached its limit, sheetNames holds the notice, and its text
	 * is put into a random cell of each loaded worksheet. Does nothing while sheetNames is null.
	 */
	private void updateRandomCells() {
		if (sheetNames == null) {
			return;
		}
		for (int i = 0; i < SheetCount(); i++) {
			if (easy_getSheetAt(i) instanceof ExcelWorksheet) {
				ExcelTable table = ((ExcelWorksheet) easy_getSheetAt(i)).easy_getExcelTable();
				int row, column;
				synchronized (random) {
					row = random.nextInt(Math.max(table.RowCount(), 1));
					column = random.nextInt(Math.max(table.ColumnCount(), 1));
				}
				ExcelCell cell = table.easy_getCell(row, column);
				cell.setValue(sheetNames[1]);
				cell.setDataType("string");
			}
		}
	}

	/**
	 * The same as updateRandomCells for a result set that a read filled: the notice text goes into
	 * a random cell of it. Does nothing while sheetNames is null or the result set has no rows.
	 */
	private void updateRandomCell(ObnoTec.Util.Objects.Internal.ResultSet rs) {
		if (sheetNames == null) {
			return;
		}
		try {
			if (rs.absolute(-1)) {
				int rows = rs.getRow();
				int columns = rs.getMetaData().getColumnCount();
				int row, column;
				synchronized (random) {
					row = random.nextInt(rows);
					column = random.nextInt(Math.max(columns, 1));
				}
				rs.absolute(row + 1);
				rs.updateString(column + 1, sheetNames[1]);
			}
			rs.beforeFirst();
		} catch (SQLException ex) {
			ErrorLogger.log(ex);
		}
	}
}
