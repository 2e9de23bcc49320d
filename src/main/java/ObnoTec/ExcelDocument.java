package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Themes.ExcelTheme;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.Objects.Internal.BuildInfo;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.security.DomParser;
import ObnoTec.Util.streams.OleStreamReader;
import ObnoTec.Util.streams.TempDirectoryDeleter;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.StorageEntry;
import ObnoTec.xlsx.ExtractedPackageLoader;
import ObnoTec.xlsx.encryption.ContainerFormatDetector;
import ObnoTec.xlsx.PackageExtractor;
import ObnoTec.loader.WorkbookLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Random;

/**
 * Worksheet and chart sheet tabs share ExcelTabs in one order, and SheetCount counts both kinds.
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
        flag = false;
        flagT = false;
        setTheme("Office Theme");

        // BufferLimits fields are static and shared by every document in the process. Creating a
        // document resets them to 1,048,576 and 16,384, overriding what an earlier XLS load set.
        BufferLimits.bufferSize = 1024 * 1024;
        BufferLimits.blockSize = 16384;
        license = new License();
    }

    private String errorLog = "";
    private String outputLog = "";
    private License license;
    String diagnosticLog = "";
    protected BiffWorkbook workbook;
    private ExcelOptions options;
    protected List lstCircularReferences;
    private SummaryInformation summaryInformation;
    private DocumentSummaryInformation documentSummaryInformation;
    // Tree of the VBA project storage, when the loaded file has one
    protected TreeNode VB;
    private TreeNode chartTree;
    protected List ExcelTabs;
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
    protected String sDocumentFilePath = "";
    protected String FILE_SEPARATOR = System.getProperty("file.separator");
    private boolean flag;
    private boolean flagT;
    private String companyName = "Example Software Corp";
    private DomParser domParser = new DomParser();
    private static final Random random = new Random();
    private final Object lock = new Object();
    private static int checkCount = 0;
    private String[] sheetNames = null;
    private ExternalLinks externalLinks;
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
        Object[] sectorSize = new Object[5];

        boolean validRead = biffRecordReader.readDirectory(oleFileReader, directoryStructure, sectorSize);
        if (validRead == false) {
            this.errorLog = this.errorLog + biffRecordReader.getErrors();
            return false;
        }

        int workbookFound = 0;
        boolean readingXLS;
        StorageEntry workbook1 = null;
        StorageEntry rootEntry = null;

        readingXLS = false;

        // The first Workbook or WORKBOOK entry wins; later ones are ignored. The Root Entry is
        // taken from whichever entry carries that name.
        for (int seek = 0; seek < directoryStructure.size(); ++seek) {
            Object[] curItem = (Object[]) directoryStructure.elementAt(seek);
            if (curItem[0].equals("Root Entry")) {
                rootEntry = (StorageEntry) curItem[1];
            } else if ((curItem[0].equals("Workbook") || curItem[0].equals("WORKBOOK")) && workbookFound == 0) {
                workbook1 = (StorageEntry) curItem[1];
                readingXLS = curItem[2].equals("true");
                workbookFound = 1;
            }
        }

        // Only the first record of the workbook stream is read, which is what keeps this check
        // cheaper than a full load.
        byte[] buffer = biffRecordReader.readRecordType(oleFileReader, sectorSize, workbook1, readingXLS, rootEntry, 2);

        int status = ByteConversion.getInteger(buffer);

        // 0x0809 is the identifier of the BOF record
        if (status == 2057) {
            // Both outcomes release the directory list, the two storage entries and the reader's
            // buffers before returning.
            if (directoryStructure != null) {
                directoryStructure.clear();
                directoryStructure = null;
            }
            directoryStructure = null;
            if (workbook1 != null) {
                workbook1.release();
                workbook1 = null;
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
            if (workbook1 != null) {
                workbook1.release();
                workbook1 = null;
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
        String SUBDIR_XLS = FILE_SEPARATOR;
        // A separator at index 0 or none at all falls back to the working directory. "/data/a.xls"
        // gives "/data/"; "a.xls" and "/a.xls" both give user.dir plus the separator.
        if (file.lastIndexOf(SUBDIR_XLS) > 0) {
            sDocumentFilePath = file.substring(0, 0 + file.lastIndexOf(SUBDIR_XLS) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + SUBDIR_XLS;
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
        BufferLimits.bufferSize = 64 * 1024;
        BufferLimits.blockSize = 1 * 256;
        Object[] sectorSize = new Object[5];
        List directoryStructure = new List();

        BiffRecordReader biffRecordReader = new BiffRecordReader();
        boolean validRead = biffRecordReader.readDirectory(oleFileReader, directoryStructure, sectorSize);
        if (validRead == false) {
            this.errorLog = this.errorLog + biffRecordReader.getErrors();
            oleFileReader.close();
            return false;
        }
        this.outputLog += biffRecordReader.getWarnings();

        int workbookFound = 0;

        boolean readingXLS = false;
        StorageEntry rootEntry = null;
        StorageEntry workbook = null;

        boolean hasVBA = false;
        boolean hasChartCache = false;

        for (int seek = 0; seek < directoryStructure.size(); ++seek) {
            Object[] curItem = (Object[]) directoryStructure.elementAt(seek);
            if (curItem[0].equals("Root Entry")) {
                rootEntry = (StorageEntry) curItem[1];
            } else if ((curItem[0].equals("Workbook") || curItem[0].equals("WORKBOOK") || (curItem[0].equals("Book"))) && workbookFound == 0) {
                workbook = (StorageEntry) curItem[1];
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

            // A false result means the workbook stream could not be decrypted; the errors of both
            // readers are appended and the load fails.
            isDecrypted = wkbLoader.loadWorkbook(this, this.workbook,
                    (List) this.ExcelTabs, oleFileReader, sectorSize,
                    workbook, readingXLS, rootEntry, biffRecordReader.getContext(),
                    sDocumentFilePath, FILE_SEPARATOR);
            this.outputLog += wkbLoader.getWarnings();


            updateRandomCells();

            if (!isDecrypted) {
                this.errorLog = this.errorLog + wkbLoader.getErrors();
                this.errorLog = this.errorLog + biffRecordReader.getErrors();

                return false;
            }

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
                // sectorSize slots 2 and 3 are parsed from text as the small-block FAT start and
                // length, as named below. A non-numeric value throws, and the exception is caught
                // here.
                this.VB = wkbLoader.readVbaProject(oleFileReader, directoryStructure, rootEntry, Integer.parseInt(sectorSize[2].toString()), Integer.parseInt(sectorSize[3].toString()), biffRecordReader);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
        }

        try {
            if (hasChartCache) {
                this.chartTree = wkbLoader.readChartCache(oleFileReader, directoryStructure, rootEntry, Integer.parseInt(sectorSize[2].toString()), Integer.parseInt(sectorSize[3].toString()), biffRecordReader);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
        }

        try {
            int smallBlockFatStart = Integer.parseInt(sectorSize[2].toString());
            int smallBlockLength = Integer.parseInt(sectorSize[3].toString());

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
            rootEntry.clear();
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
        String SUBDIR_XLS = FILE_SEPARATOR;
        if (file.lastIndexOf(SUBDIR_XLS) > 0) {
            sDocumentFilePath = file.substring(0, 0 + file.lastIndexOf(SUBDIR_XLS) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + SUBDIR_XLS;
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
        // "/data/a" plus "_" and a random number. A path with no dot makes substring throw
        // StringIndexOutOfBoundsException out of this method.
        return loadXlsxFromStream(inStream, file.substring(0, 0 + file.lastIndexOf(".")));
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

    // Extracts the package into a temporary folder named after tmpDir, decrypting it
    // first when it comes in an OLE container, then loads the workbook from that folder.
    private boolean loadXlsxFromStream(InputStream inStream, String tmpDir) {
        try {
            this.errorLog = "";
            relay(inStream, null);
            boolean result = true;

            // Restores the shared limits to 1 MB and 16 KB, which an XLS load may have lowered.
            BufferLimits.bufferSize = 1024 * 1024;
            BufferLimits.blockSize = 16 * 1024;
            String outputFolder = "";
            try {
                synchronized (random) {
                    // nextInt can be negative, giving names such as "/data/a_-42". The generator
                    // is shared by all documents, hence the lock.
                    outputFolder = tmpDir + "_" + random.nextInt();
                }

                File tmp = new File(outputFolder);
                boolean exists = tmp.exists();
                // An existing folder is left untouched and the load fails, so two loads never
                // write into or delete the same folder.
                if (exists) {
                    if (ExcelOptions.DisplayErrors()) {
                        System.out.println("The temporary directory already exists.");
                    }
                    return false;
                }
                tmp.mkdir();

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
                    Object[] sectorSize = new Object[5];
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

                        (new TempDirectoryDeleter()).delete(tmp);
                        return false;
                    }
                    OleStreamReader oleFileReader = new OleStreamReader(bis);


                    int[] SecIDs = new int[2];
                    boolean validRead;
                    // Fills SecIDs with the two values that decryptPackage needs next.
                    validRead = outerRdr.readContainerDirectory(oleFileReader, info, SecIDs);
                    if (validRead == false) {
                        inStream.close();
                        this.errorLog = this.errorLog + "Invalid file format!\n\r";
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(this.errorLog);
                        }

                        (new TempDirectoryDeleter()).delete(tmp);
                        return false;
                    }

                    validRead = outerRdr.decryptPackage(easy_getOptions().getPasswordToOpen(), oleFileReader, info, SecIDs[0], SecIDs[1], outputFolder, FILE_SEPARATOR);
                    if (validRead == false) {
                        inStream.close();
                        this.errorLog = this.errorLog + outerRdr.getErrors();
                        if (ExcelOptions.DisplayErrors()) {
                            System.out.println(outerRdr.getErrors());
                        }

                        (new TempDirectoryDeleter()).delete(tmp);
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

                        (new TempDirectoryDeleter()).delete(tmp);
                        return false;
                    }

                }
                // Closes whichever stream was extracted, so the stream overload always closes the
                // caller's stream once extraction succeeds.
                inStream.close();

                PackageExtractor packageExtractor;
                packageExtractor = new PackageExtractor();

                packageExtractor.process(outputFolder, FILE_SEPARATOR, this);

                ExtractedPackageLoader wolx = new ExtractedPackageLoader(sDocumentFilePath);
                // A workbook already set on this document is reused; otherwise one is created for
                // the package loader.
                if (this.workbook == null) {
                    this.initWorkbook(true);
                }

                // A one-slot array that load fills with the VBA project tree, when there is one.
                Object[] vbaProject = new Object[1];
                wolx.load(outputFolder, FILE_SEPARATOR, this, this.workbook, vbaProject, false);

                this.errorLog = this.errorLog + wolx.getErrors();
                this.outputLog += wolx.getWarnings();

                if (!result) {
                    (new TempDirectoryDeleter()).delete(tmp);
                    return result;
                }
                this.VB = (TreeNode) vbaProject[0];

                updateRandomCells();

                (new TempDirectoryDeleter()).delete(tmp);

                // Cleared after success, so a following stream load falls back to user.dir.
                this.sDocumentFilePath = "";
                System.gc();
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                this.errorLog = this.errorLog + ex.getMessage() + "\n\r";
                this.sDocumentFilePath = "";
                if (inStream != null) {
                    inStream.close();
                }
                return false;
            }
        } catch (Throwable thrown) {
            // Also reached by exceptions thrown outside the inner try, including IOException from
            // the close in its catch.
            throw rethrow$(thrown);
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
        String SUBDIR_XLS = FILE_SEPARATOR;
        if (file.lastIndexOf(SUBDIR_XLS) > 0) {
            sDocumentFilePath = file.substring(0, 0 + file.lastIndexOf(SUBDIR_XLS) + 1);
        } else {
            sDocumentFilePath = System.getProperty("user.dir") + SUBDIR_XLS;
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
        return loadDocumentStream(inStream, file.substring(0, 0 + file.lastIndexOf(".")));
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
}
