package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Themes.ExcelTheme;
import ObnoTec.Util.List;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.biff.ProtectRecord;
import ObnoTec.biff.TabCountRecord;
import ObnoTec.biff.CalcModeRecord;
import ObnoTec.biff.PasswordRecord;
import ObnoTec.biff.WindowProtectRecord;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.io.biff.BufferLimits;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * </p><div class="ja">
 * Clasa care modeleaza structura generica a unui document Excel.
 * </div><div class="en">
 * Class which models the generic structure of an Excel document.
 * </div>
 */
public class ExcelDocument
{
    //region Members
    protected String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Collects one message per reported failure, each ending in "\n\r". The message is appended
     * before the matching exception is thrown, so the text remains even when the caller catches
     * the exception.
     */
    private String errorLog = "";
    private String outputLog = "";
    /**
     * openLicenseStream declares a local of the same name, so the license lookup neither reads nor
     * writes this field.
     */
    private License license;
    // Trace of the license lookup
    String diagnosticLog = "";

    /**
     * Created by initWorkbook when first needed. The add, chart-add and protection methods create
     * it when it is null. Insert, remove and macro removal dereference it directly, so a workbook
     * must already exist before they are called.
     */
    protected BiffWorkbook workbook;
    private ExcelOptions options;
    protected List lstCircularReferences;

    //proprietati document
    private SummaryInformation summaryInformation;
    private DocumentSummaryInformation documentSummaryInformation;

    /** Root of the VB macros tree*/
    protected TreeNode VB;
    /** List of sheets from the document*/
    protected List ExcelTabs;
    /** Index of the active sheet from the document*/
    private int currentSheet;
    private ExcelTheme theme;
    private ExternalLinks externalLinks;

    /**
     * These hold the last structureProtection and windowProtection values passed to
     * setWorkbookProtection, and both are false until that is called. IsStructureProtected and
     * IsWindowsProtected return them, not the contents of the protection records.
     */
    private boolean flag;
    private boolean flagT;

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
        // This runs before the temporary sheet is created, so if checkBounds throws, the sheet
        // list and the record list are left as they were.
        BufferLimits.checkBounds(top, left);        
        ExcelWorksheet currentExcelWorksheet = new ExcelWorksheet();        
        currentExcelWorksheet.setSheetName(sheetName);
        currentExcelWorksheet.setSheetSelected(true);
        // Adding appends the sheet, so it is the last tab. The removal below depends on it still
        // being last when the write returns.
        easy_addWorksheet(currentExcelWorksheet);
        currentExcelWorksheet.easy_insertResultSet(resultSet, top, left, tableStyle, true);
        easy_WriteXLSBFile(filePath);
        // This undoes the add: it drops the tab and its sheet record and steps the calc-mode and
        // tab counts back. It runs only when the write returns normally.
        easy_removeSheet(SheetCount()-1);        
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
        excelWorksheet.easy_insertList(inputList, tableStyle);
        easy_WriteXLSBFile(fileOutputStream);
        easy_removeSheet(SheetCount()-1);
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
     * @param delimiter - parametru care defineste delimitatorul valorilor din lista;<br>
     *                     - parameter which defines the delimiter of the values from the list.
     * @param tableStyle - stilul de formatare a continutului worksheet-ului;<br>
     *                     - the formatting style of the worksheet content.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                     - parameter which defines the worksheet name.
     * </div><div class="en">
     * @param fileOutputStream - stream where the document will be written;
     * @param inputList - list from which the input data will be extracted;
     * @param delimiter - parameter which defines the delimiter of the values from the list;
     * @param tableStyle - formatting style of the worksheet content;
     * @param sheetName - parameter which defines the sheet name (string type value);
     * </div>
     */
    public void easy_WriteXLSBFile_FromList(java.io.OutputStream fileOutputStream, List inputList, String delimiter, ExcelAutoFormat tableStyle, String sheetName)
    {
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        excelWorksheet.easy_insertList(inputList, delimiter, tableStyle);
        easy_WriteXLSBFile(fileOutputStream);
        easy_removeSheet(SheetCount()-1);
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
        BufferLimits.checkBounds(top, left);
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        excelWorksheet.easy_insertList(inputList, top, left, tableStyle);
        easy_WriteXLSBFile(fileOutputStream);
        easy_removeSheet(SheetCount()-1);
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
        excelWorksheet.easy_insertList(inputList, format);
        easy_WriteXLSBFile(filePath);
        easy_removeSheet(SheetCount()-1);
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
     * @param delimiter - parametru care defineste delimitatorul elementelor din lista;<br>
     *                      - parameter that defines the delimiter of the list elements.
     * @param format - stilul de formatare a tabelului creat in documentul Excel;<br>
     *                      - formatting style for a table created in an Excel file.
     * @param sheetName - parametru care defineste numele worksheet-ului;<br>
     *                      - parameter which defines the worksheet name.
     * @throws IOException - exceptie pe care metoda poate sa o arunce in momentul accesarii/scrierii/citirii unui fisier;<br>
     *                      - exception which may be thrown when a file is read/accessed/written.
     * </div><div class="en">
     * @param filePath - defines the destination file path (including name and extension);
     * @param inputList - list from which the input data will be extracted;
     * @param delimiter - parameter that defines the delimiter of the list elements;
     * @param format - formatting style for a table created in an Excel file;
     * @param sheetName - parameter which defines the worksheet name (string type value);
     * @throws IOException - can be thrown when files are read/accessed/written;
     * </div>
     */
    public void easy_WriteXLSBFile_FromList(String filePath, List inputList, String delimiter, ExcelAutoFormat format, String sheetName)
            throws IOException
    {
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        excelWorksheet.easy_insertList(inputList, delimiter, format);
        easy_WriteXLSBFile(filePath);
        easy_removeSheet(SheetCount()-1);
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
        BufferLimits.checkBounds(top, left);
        ExcelWorksheet excelWorksheet = new ExcelWorksheet();
        excelWorksheet.setSheetName(sheetName);
        excelWorksheet.setSheetSelected(true);
        easy_addWorksheet(excelWorksheet);
        excelWorksheet.easy_insertList(inputList, top, left, format);
        easy_WriteXLSBFile(filePath);
        easy_removeSheet(SheetCount()-1);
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
        // This replaces any existing workbook together with its record list. All callers shown
        // here call it only when workbook is null.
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
            String excelSheet = ((ExcelSheet)ExcelTabs.elementAt(i)).getSheetName();

            // Names are compared ignoring case, so adding "Data" when "DATA" exists throws.
            // toLowerCase() follows the default locale's case rules. Lookups in
            // easy_getSheetPosition are case-sensitive, so the two checks can disagree.
            if (excelSheet.toLowerCase().equals(myExcelWorksheet.getSheetName().toLowerCase()))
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
            String excelSheet = ((ExcelSheet)ExcelTabs.elementAt(i)).getSheetName();

            // The case-insensitive duplicate check matches the one in easy_addWorksheet. It throws
            // before either list changes.
            if (excelSheet.toLowerCase().equals(myExcelWorksheet.getSheetName().toLowerCase()))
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
            ExcelSheet myExcelWorksheet = easy_getSheetAt(i);
            if (myExcelWorksheet.getSheetName().equals(name))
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
            String excelSheet = ((ExcelSheet)ExcelTabs.elementAt(i)).getSheetName();

            // Chart sheets share one name space with worksheets, and the comparison ignores case
            // in the same way.
            if (excelSheet.toLowerCase().equals(excelChartSheet.getSheetName().toLowerCase()))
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
            String excelSheet = ((ExcelSheet)ExcelTabs.elementAt(i)).getSheetName();

            if (excelSheet.toLowerCase().equals(excelChartSheet.getSheetName().toLowerCase()))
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
            ExcelSheet excelWorksheet = easy_getSheetAt(i);
            excelWorksheet.biffList().removeElement(excelWorksheet.biffList().findRecord(442));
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

        flag = structureProtection;
        // Record 18, read as a ProtectRecord, is created and appended if absent, so the structure
        // flag is always written.
        ProtectRecord protectRecord = (ProtectRecord)workbook.biffList().findRecord(18);

        if (protectRecord == null)
        {
            protectRecord = new ProtectRecord(true);
            workbook.biffList().addRecord(protectRecord);
        }
        protectRecord.setProtected(structureProtection);

        flagT = windowProtection;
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
            throw new RuntimeException("The woorkbook password cannot exceed 255 characters!");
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
        return flag;
    }

    public boolean IsWindowsProtected()
    {
        return flagT;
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
        checkLicense(obj1, obj2);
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
        diagnosticLog = locateEdition("Xhi#djosz\"|kiug%wlh\"qlghpxh$ikqh$zcx#whcwflhf?") + "\n\r";

        // Se cauta proprietatile licentei
        License license = this.getLicenseSetup();
        diagnosticLog += locateEdition("Hkifmjg$lh%wlh\"qlghpxh$ikqh$lu%viw\"fv$vvwhep\"tu$[OQ=$");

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
            licenceFile = locateEdition("qlghpxh2okh");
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
            diagnosticLog += locateEdition("Xheuemhh#vmh$okhhrvg%imog%dx#ezvxro%osfcylsq") + " '" + licenseFilePath + "': ";
            stream = openFile(licenseFilePath);

            if (stream != null)
            {
                return stream;
            }
            else
            {
                diagnosticLog += locateEdition("SRX#HTXRG") + ".\n\r";
                // Unlike the later misses, this one is also added to errorLog, together with the
                // full path that was tried.
                errorLog += locateEdition(encodedNoticeE) + licenseFilePath + ". ";
                // When a path is configured and the file is not found there, the lookup stops. The
                // working directory, library directory and classpath are not tried.
                return null;
            }
        }

        // daca fisierul-licenta nu este specificat pe cale si nume, atunci se cauta in directorul de lucru
        diagnosticLog += locateEdition("Xheuemhh#vmh$okhhrvg%imog%dx#fjiexny#vxpylqh\"ilvheyrv|") + " '" +
                System.getProperty("user.dir") + "': ";
        // This is a relative name, which File and FileInputStream resolve against user.dir, the
        // directory just logged.
        stream = openFile(licenceFile);
        if (stream != null)
        {
            return stream;
        }
        diagnosticLog += locateEdition("SRX#HTXRG") + ".\n\r";

        // se cauta fisierul-licenta in directorul bibliotecii
        String libraryPath = this.getLibraryPath();
        diagnosticLog += locateEdition("Xheuemhh#vmh$okhhrvg%imog%qidt%Hev{]OW1fqo3Hcx|\\OU3meu") + " '" + libraryPath + "': ";
        // The separator is added here unconditionally, unlike the trimming and check done for the
        // configured path above.
        stream = openFile(libraryPath + FILE_SEPARATOR + licenceFile);

        if (stream != null)
        {
            return stream;
        }
        diagnosticLog += locateEdition("SRX#HTXRG") + ".\n\r";

        // se cauta fisierul-licenta ca resursa in classpath
        diagnosticLog += locateEdition("Xheuemhh#vmh$okhhrvg%imog%dw#greigfjg$ugxryuej=$");
        // The leading "/" makes getResourceAsStream search from the classpath root rather than
        // this class's package. It returns null when no such resource exists.
        stream = this.getClass().getResourceAsStream("/" + licenceFile);
        if (stream != null)
        {
            return stream;
        }
        diagnosticLog += locateEdition("SRX#HTXRG") + ".\n\r";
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
}
