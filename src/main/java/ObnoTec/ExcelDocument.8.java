package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Util.List;
import ObnoTec.Util.security.DomParser;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.html.HtmlLexer;
import ObnoTec.loader.RangeParser;
import ObnoTec.loader.TextFileReader;
import ObnoTec.loader.HtmlConverter;
import ObnoTec.loader.XmlSpreadsheetImporter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;

import org.w3c.dom.Document;

/**
 * Public entry points that load text, CSV, HTML and XML Spreadsheet data into this document, write
 * a sheet out as text, CSV or HTML, and read XLSB sheets as lists or XML. Most I/O and import
 * failures are logged, appended to errorLog and reported as a false return or a silent return. An
 * unparsable range string and equal row and column delimiters throw instead.
 */
public class ExcelDocument {

    /**
     * Instance field, not static, read from the JVM once per object. Used both to split paths and
     * to build them, so a path written with the other platform's separator is not recognised as
     * having a directory part.
     */
    protected String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Holds ExcelSheet elements in tab order; the HTML export looks sheets up by their position in
     * this list.
     */
    protected List ExcelTabs;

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
        List list = RangeParser.parseRanges(range);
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
        // The all-zero range is paired with the true flag in the fifth argument below. That flag
        // is true only in the overloads that take no range from the caller, and false wherever a
        // range was given or parsed. The list therefore always holds at least one range.
        list.addElement(new int[]{0, 0, 0, 0});
        // The last argument is true in every read and write call in this class.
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
        List list = RangeParser.parseRanges(range);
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
        List list = RangeParser.parseRanges(range);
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
        // The argument order is source, sheet name, destination, ranges, whole-sheet flag,
        // exportCellFormat, and the final flag. Overloads without exportCellFormat always pass
        // false.
        return writeXmlFromFile(sourceFile, sheetName, destFile, list, false, false, true);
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
        return writeXmlFromFile(sourceFile, sheetName, destFile, list, true, false, true);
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
        List list = RangeParser.parseRanges(range);
        if (list != null) {
            return writeXmlFromFile(sourceFile, sheetName, destFile, list, false, false, true);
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
        List list = RangeParser.parseRanges(range);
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
        return writeXmlFromFile(sourceFile, sheetName, destFile, list, false, exportCellFormat, true);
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
        return writeXmlFromFile(sourceFile, sheetName, destFile, list, true, exportCellFormat, true);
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
        List list = RangeParser.parseRanges(range);
        if (list != null) {
            return writeXmlFromFile(sourceFile, sheetName, destFile, list, false, exportCellFormat, true);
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
        List list = RangeParser.parseRanges(range);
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
        return writeXmlFromFile(sourceFile, null, destFile, list, false, false, true);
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
        return writeXmlFromFile(sourceFile, null, destFile, list, true, false, true);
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
        List list = RangeParser.parseRanges(range);
        if (list != null) {
            return writeXmlFromFile(sourceFile, null, destFile, list, false, false, true);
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
        List list = RangeParser.parseRanges(range);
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
        return writeXmlFromFile(sourceFile, null, destFile, list, true, exportCellFormat, true);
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
        List list = RangeParser.parseRanges(range);
        if (list != null) {
            return writeXmlFromFile(sourceFile, null, destFile, list, false, exportCellFormat, true);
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
        List list = RangeParser.parseRanges(range);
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
        return writeXmlFromFile(sourceFile, null, destFile, list, false, exportCellFormat, true);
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
     * Accumulates messages, each ending in "\n\r". Some loaders clear it on entry and others only
     * append, so its contents depend on which method ran last.
     */
    private String errorLog = "";
    private String outputLog = "";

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
        return easy_LoadTXTFile(fin, rowSep, colSep);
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
        InputStreamReader inRead = new InputStreamReader(new FileInputStream(
                filename), charsetName);
        return easy_LoadTXTFile(inRead, rowSep, colSep);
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
        InputStreamReader inRead = new InputStreamReader(new FileInputStream(
                sFile), charsetName);
        return easy_LoadTXTFile(inRead, "\r\n", ",");
    }

    /**
     * The path handed to the HTML importer and exporter along with FILE_SEPARATOR. Every HTML path
     * resets it to "" when it finishes, so the next call does not inherit it.
     */
    protected String sDocumentFilePath = "";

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
        InputStreamReader isr = new InputStreamReader(
                new FileInputStream(sFile), charsetName);

        return easy_LoadHTMLFile(isr);
    }

    private String[] sheetNames = null;

    private final Object lock = new Object();
    /**
     * One parser per document, reused by every XML Spreadsheet load on this instance.
     */
    private DomParser domParser = new DomParser();
    private DocumentSummaryInformation documentSummaryInformation;

    /**
     * Loads an XML Spreadsheet file and populates this object.
     *
     * @param sFileName the file to be read
     * @return true on success, false otherwise.
     */
    public boolean easy_LoadXMLSpreadsheetFile(String sFileName)
            throws IOException {
        removeAllSheets();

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
        return easy_LoadXMLSpreadsheetFile(fin);
    }

    /**
     * Loads an XML Spreadsheet file and populates this object.
     *
     * @param fin the stream to be read
     * @return true on success, false otherwise.
     */
    public boolean easy_LoadXMLSpreadsheetFile(InputStream fin) {
        // errorLog is not cleared in this method, so its messages append to those of earlier
        // calls.
        removeAllSheets();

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
        OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(
                sFile), charsetName);
        easy_WriteTXTFile(fout, sWorksheetName, "\r\n", ",");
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
        // takes an explicit one.
        easy_WriteTXTFile(new OutputStreamWriter(fout),
                sWorksheetName, rowSep, colSep);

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
        easy_WriteHTMLFile(new OutputStreamWriter(fout), sWorksheetName);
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

}
