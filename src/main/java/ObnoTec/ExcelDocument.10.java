package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.Util.crypto.KeyDerivation;
import ObnoTec.Util.io.CompoundFileWriter;
import ObnoTec.Util.io.TempDirectoryDeleter;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.io.biff.BufferLimits;
import ObnoTec.ole.BiffRecordReader;
import ObnoTec.ole.CompoundFileHeader;
import ObnoTec.ole.DirectoryEntry;
import ObnoTec.ole.StorageEntry;
import ObnoTec.ole.encryption.EncryptionInfo;
import ObnoTec.writer.DocPropsWriter;
import ObnoTec.writer.ExtractedPackageLoader;
import ObnoTec.writer.PackageExtractor;
import ObnoTec.writer.SharedFormulaWriter;
import ObnoTec.writer.SharedStringsWriter;
import ObnoTec.writer.zip.ContainerFormatDetector;
import ObnoTec.xlsb.BinaryFormatPreparer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * Holds all ExcelTab objects and provides methods to write an Excel file from a list.
 */
public class ExcelDocument {
    /**
     * Empty means the temporary folder is made under the working directory. During a write this
     * holds the temporary package path, and the write resets it to "" when it finishes.
     */
    protected String sDocumentFilePath = "";
    protected String FILE_SEPARATOR = System.getProperty( "file.separator" );
    private String errorMessages = "";
    private String warningMessages = "";
    private License license;
    protected BiffWorkbook workbook;
    private ExcelOptions options;
    private DocumentSummaryInformation documentSummaryInformation;
    protected TreeNode VB;
    private TreeNode chartTree;
    protected List ExcelTabs;
    private int sheetIndex;
    /**
     * Shared by every ExcelDocument, so the suffix draws are synchronized on it. nextInt() may be
     * negative, giving names such as "_-42".
     */
    private static final Random tempDirRandom = new Random();
    
    /**
     * Writes the XLSX file into an OutputStream.
     *
     * @param outputStream - java.io.OutputStream to write the XLSX file into.
     */
    public void easy_WriteXLSXFile(OutputStream outputStream) {
        try {
            this.errorMessages = "";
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
                synchronized (tempDirRandom) {
                    sDocumentFilePath += "_" + tempDirRandom.nextInt();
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
                this.errorMessages += ex.getMessage() + "\n\r";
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
                // The last argument is false for XLSX and true in the XLSB writer. The same flag
                // is passed to the loader and the strings writer below.
                xmlDocPropsWriter.write( sDocumentFilePath, FILE_SEPARATOR, getDocumentSummaryInformation(), false );
                PackageExtractor allXmlWriter = new PackageExtractor();
                allXmlWriter.write( sDocumentFilePath, FILE_SEPARATOR, this );
                ExtractedPackageLoader xlsxLoader = new ExtractedPackageLoader();
                // The same shrFmlaWriter goes to the loader, then to the strings writer, and
                // finish() is called only after both. Keep this order.
                xlsxLoader.write( sDocumentFilePath, FILE_SEPARATOR, this, this.workbook, shrFmlaWriter, this.VB, false );
                this.errorMessages += xlsxLoader.getErrors();
                // Only errorMessages is reset at the start of a write, so warnings keep
                // accumulating across calls.
                this.warningMessages += xlsxLoader.getWarnings();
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
                    long originalPackageSize = packageLength + 8 + padding;
                    easy_getOptions().getPasswordToOpen();
                    CompoundFileWriter cfw = new CompoundFileWriter( outputStream );
                    CompoundFileHeader header = new CompoundFileHeader( true );
                    long miniStreamCutoff = header.getMiniStreamCutoff();
                    int miniSectorSize = header.getMiniSectorSize();
                    int sectorSize = header.getSectorSize();
                    BiffRecordReader cfr = new BiffRecordReader();
                    // The directory and its sector layout depend on originalPackageSize. Changing
                    // the padding rule changes every stream position.
                    List directory = cfr.buildDirectory( originalPackageSize, miniStreamCutoff, miniSectorSize );
                    Object[] objArray = cfr.createStorageEntries( directory, header, this.VB );
                    cfr.writeHeader( cfw, objArray );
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
                            cfr.writeStreams( this, this.workbook, this.VB, cfw, (List) node, ((DirectoryEntry) ((Object[]) directory.elementAt( j ))[0]).getStartSector(), sectorSize, miniStreamCutoff, miniSectorSize, originalPackageSize, encryptionInfo, null );
                        else if (node != null)
                            cfr.writeStream( cfw, (short[]) node, sectorSize, miniStreamCutoff );
                    }
                    // The allocation tables and the directory are written only after every stream,
                    // in the order FAT, MiniFAT, DIFAT, directory, using objArray slots 3, 2 and
                    // 1.
                    encryptionInfo.finish();
                    cfr.writeFat( cfw, (StorageEntry) objArray[3], sectorSize );
                    cfr.writeMiniFat( cfw, (StorageEntry) objArray[2], sectorSize );
                    cfr.writeDifat( cfw, (StorageEntry) objArray[1], sectorSize );
                    cfr.writeDirectory( cfw, directory, sectorSize );
                    this.errorMessages += cfr.getErrors();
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
                // A failure is recorded in errorMessages rather than thrown, so the caller must
                // check the errors after each write.
                ErrorLogger.log( ex );
                this.errorMessages += ex.getMessage() + "\n\r";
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
                        this.errorMessages += "Error deleting temporary folder " + this.sDocumentFilePath + "! " + tempDirDeleter.getError() + ".";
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
     * @param numberFmtNm - format for the inserted data.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSXFile_FromResultSet(OutputStream outputStream, ResultSet rs,
            String numberFmtNm, ExcelAutoFormat autoFmt, String sheetName) throws SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, numberFmtNm, autoFmt, true );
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
     * @param numberFmtNm - format for the inserted data.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSXFile_FromResultSet(String sFileName, ResultSet rs,
            String numberFmtNm, ExcelAutoFormat autoFmt, String sheetName) throws IOException, SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, numberFmtNm, autoFmt, true );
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
     * @param numberFmtNm - format for the inserted data.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the list.
     */
    public void easy_WriteXLSXFile_FromList(OutputStream outputStream, List listVector,
            String numberFmtNm, ExcelAutoFormat autoFmt, String sheetName) {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertList( listVector, numberFmtNm, autoFmt );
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
     * @param numberFmtNm - format for the inserted data.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the list.
     */
    public void easy_WriteXLSXFile_FromList(String sFileName, List listVector,
            String numberFmtNm, ExcelAutoFormat autoFmt, String sheetName) throws IOException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertList( listVector, numberFmtNm, autoFmt );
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
            this.errorMessages += ex.getMessage() + "\n\r";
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
            this.errorMessages = "";
            relay( null, outputStream );
            BufferLimits.maxRows = 0x100000;
            BufferLimits.maxColumns = 0x4000;
            File targetDir = null;
            try {
                if (sDocumentFilePath.length() == 0)
                    sDocumentFilePath = System.getProperty( "user.dir" ) + FILE_SEPARATOR;
                // a random suffix keeps the temporary folder name unique
                synchronized (tempDirRandom) {
                    sDocumentFilePath += "_" + tempDirRandom.nextInt();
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
                this.errorMessages += ex.getMessage() + "\n\r";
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
                // true selects the binary variant in each writer below.
                xmlDocPropsWriter.write( sDocumentFilePath, FILE_SEPARATOR, getDocumentSummaryInformation(), true );
                PackageExtractor allXmlWriter = new PackageExtractor();
                allXmlWriter.write( sDocumentFilePath, FILE_SEPARATOR, this );
                ExtractedPackageLoader xlsxLoader = new ExtractedPackageLoader();
                xlsxLoader.write( sDocumentFilePath, FILE_SEPARATOR, this, this.workbook, shrFmlaWriter, this.VB, true );
                this.errorMessages += xlsxLoader.getErrors();
                this.warningMessages += xlsxLoader.getWarnings();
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
                    long originalPackageSize = packageLength + 8 + padding;
                    easy_getOptions().getPasswordToOpen();
                    CompoundFileWriter cfw = new CompoundFileWriter( outputStream );
                    CompoundFileHeader header = new CompoundFileHeader( true );
                    long miniStreamCutoff = header.getMiniStreamCutoff();
                    int miniSectorSize = header.getMiniSectorSize();
                    int sectorSize = header.getSectorSize();
                    BiffRecordReader cfr = new BiffRecordReader();
                    List directory = cfr.buildDirectory( originalPackageSize, miniStreamCutoff, miniSectorSize );
                    Object[] objArray = cfr.createStorageEntries( directory, header, this.VB );
                    cfr.writeHeader( cfw, objArray );
                    EncryptionInfo encryptionInfo = new EncryptionInfo( true );
                    for (int j = 0; j < directory.size(); j++) {
                        Object node = ((Object[]) directory.elementAt( j ))[1];
                        if (node instanceof String) {
                            if (node.equals( "EncryptedPackage stream" ))
                                cfr.writeEncryptedPackage( cfw, sectorSize, miniStreamCutoff, miniSectorSize, buffer, KeyDerivation.deriveKey( "SHA1", easy_getOptions().getPasswordToOpen(), encryptionInfo.getSalt(), encryptionInfo.getKeySize(), encryptionInfo.getSpinCount() ), encryptionInfo.getKeySize() );
                        }
                        else if (node instanceof List)
                            cfr.writeStreams( this, this.workbook, this.VB, cfw, (List) node, ((DirectoryEntry) ((Object[]) directory.elementAt( j ))[0]).getStartSector(), sectorSize, miniStreamCutoff, miniSectorSize, originalPackageSize, encryptionInfo, null );
                        else if (node != null)
                            cfr.writeStream( cfw, (short[]) node, sectorSize, miniStreamCutoff );
                    }
                    encryptionInfo.finish();
                    cfr.writeFat( cfw, (StorageEntry) objArray[3], sectorSize );
                    cfr.writeMiniFat( cfw, (StorageEntry) objArray[2], sectorSize );
                    cfr.writeDifat( cfw, (StorageEntry) objArray[1], sectorSize );
                    cfr.writeDirectory( cfw, directory, sectorSize );
                    this.errorMessages += cfr.getErrors();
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
                this.errorMessages += ex.getMessage() + "\n\r";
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
     * @param numberFmtNm - format for the inserted data.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSBFile_FromResultSet(OutputStream outputStream, ResultSet rs,
            String numberFmtNm, ExcelAutoFormat autoFmt, String sheetName) throws SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, numberFmtNm, autoFmt, true );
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
     * @param numberFmtNm - format for the inserted data.
     * @param autoFmt - AutoFormat for the inserted data.
     * @param sheetName - the name of the sheet to fill with the result set.
     */ 
    public void easy_WriteXLSBFile_FromResultSet(String sFileName, ResultSet rs,
            String numberFmtNm, ExcelAutoFormat autoFmt, String sheetName) throws IOException, SQLException {
        ExcelWorksheet sheet = new ExcelWorksheet();
        sheet.setSheetName( sheetName );
        sheet.setSheetSelected( true );
        easy_addWorksheet( sheet );
        sheet.easy_insertResultSet( rs, numberFmtNm, autoFmt, true );
        easy_WriteXLSBFile( sFileName );
        easy_removeSheet( SheetCount() - 1 );
    }
}
