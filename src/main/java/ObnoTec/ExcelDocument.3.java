package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Util.Conversion.DateConversion;
import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.Util.List;
import ObnoTec.Util.security.DomParser;
import ObnoTec.io.biff.DateParser;
import ObnoTec.io.biff.ErrorFormulaResult;
import ObnoTec.io.biff.FormulaResult;
import ObnoTec.io.biff.NumberFormulaResult;
import ObnoTec.io.biff.StringFormulaResult;
import ObnoTec.Util.logging.ErrorLogger;
import ObnoTec.Util.security.XmlWriter;
import ObnoTec.loader.RangeParser;
import ObnoTec.loader.TextFileReader;
import ObnoTec.loader.XmlSpreadsheetImporter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.ResultSet;

import org.w3c.dom.Document;

public class ExcelDocument {
	private String errorLog = "";
	private String outputLog = "";
	private SummaryInformation summaryInformation;
	private DocumentSummaryInformation documentSummaryInformation;
	private DomParser domParser = new DomParser();
	private final Object lock = new Object();
	private String[] sheetNames = null;
	private boolean initialized;

	public boolean easy_ReadExcelWorksheet_AsXML(OutputStream outStream, String sheetName, String range) throws Exception {
		ExcelWorksheet worksheet = null;
		try {
			// A missing sheet, or a sheet that is not an ExcelWorksheet, returns false with the
			// message in errorLog. A range that RangeParser cannot read yields null below and
			// throws a RuntimeException instead.
			int index = easy_getSheetPosition(sheetName);
			if (index < 0) {
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					errorLog += "Sheet not found!\n\r";
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			errorLog += ex.getMessage()+"\n\r";
			return false;
		}

		List ranges = RangeParser.parseRange(range);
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
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					errorLog += "Sheet not found!\n\r";
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			errorLog += ex.getMessage()+"\n\r";
			return false;
		}

		List ranges = RangeParser.parseRange(range);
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
		List ranges = RangeParser.parseRange(range);
		if (ranges != null)
			return writeWorksheetAsXML(outStream, worksheet, ranges, false);
		else
			throw new RuntimeException("Invalid range parameter! Must be a cell reference, range or union of ranges.");
	}

	public boolean easy_ReadExcelWorksheet_AsXML(String xmlfile, ExcelWorksheet worksheet, String range) throws Exception {
		List ranges = RangeParser.parseRange(range);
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
			ErrorLogger.logError(ex);
			errorLog += ex.getMessage()+"\n\r";
			if (outStream != null)
				outStream.close();
			return false;
		}
		return writeWorksheetAsXML(outStream, worksheet, ranges, allSheet);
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
		int max_col_last = 0;
		for (int i = 0; i < ranges.size(); i++) {
			int[] currentRange = (int[]) ranges.elementAt(i);
			int col1 = currentRange[1];
			// The span is the last column minus the first, one less than the cell count; for B1:D5
			// it is 3-1=2, which means three cells.
			max_col_last = Math.max(currentRange[3] - col1, max_col_last); 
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
						// (span 2) and E1:E2 (span 0) give max_col_last 2, so each E row gets two
						// extra empty Data elements and every row holds three.
						for (int d = 0; d < max_col_last - (col2 - col1); d++)
							xmlWriter.writeEmptyElement("Data", null, null, null);

						xmlWriter.endElement("Row");
					} else {
						xmlWriter.startElement("Row");
						// A row outside the table gets max_col_last+1 empty cells, the full width
						// of the widest range.
						for (int d = 0; d < max_col_last + 1; d++)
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
			ErrorLogger.logError(ex);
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
			ErrorLogger.logError(ex);
			errorLog += ex.getMessage()+"\n\r";
			if (inStream != null)
				inStream.close();
			return null;
		}
		return easy_ReadTXTFile_AsResultSet(inStream, delimiterLine, delimiterPart);	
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
		return easy_ReadTXTFile_AsResultSet(new InputStreamReader(new FileInputStream(filename), encoding), delimiterLine, delimiterPart);	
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
		return easy_ReadTXTFile_AsResultSet(new InputStreamReader(new FileInputStream(filename), encoding), "\r\n", ",");
	}

	public ResultSet easy_ReadXMLSpreadsheet_AsResultSet(String xmlFile, String sheetName) throws IOException {
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(xmlFile);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			errorLog += ex.getMessage()+"\n\r";
			if (inStream != null)
				inStream.close();
			return null;
		}
		return easy_ReadXMLSpreadsheet_AsResultSet(inStream, sheetName);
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
				ErrorLogger.logError(ex);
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
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			}
			resultset.beforeFirst();

			return resultset;
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			errorLog += ex.getMessage()+"\n\r";
			return null;
		}
	}

	public List easy_ReadXMLSpreadsheet_AsList(String xmlFile, String sheetName) throws IOException {
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(xmlFile);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			errorLog += ex.getMessage()+"\n\r";
			if (inStream != null)
				inStream.close();
			return null;
		}
		return easy_ReadXMLSpreadsheet_AsList(inStream, sheetName);
	}

	@SuppressWarnings("unchecked")
	public List easy_ReadXMLSpreadsheet_AsList(InputStream inStream, String sheetName) {
		errorLog = "";
		try {
			ResultSet resultSet = easy_ReadXMLSpreadsheet_AsResultSet(inStream, sheetName);
			int col = resultSet.getMetaData().getColumnCount();
			List list = new List();
			while (resultSet.next()) {
				List list_crtRow = new List(col);
				for (int y = 0; y < col; y++)
					list_crtRow.addElement(resultSet.getString(y + 1));
				list.addElement(list_crtRow);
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
		List ranges = RangeParser.parseRange(range);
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
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					errorLog += "Sheet not found!\n\r";
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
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
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					errorLog += "Sheet not found!\n\r";
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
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
				errorLog += "Sheet not found!\n\r";
				throw new Exception("Sheet not found!");
			} else {
				ExcelSheet sh = easy_getSheetAt(index);
				if (!(sh instanceof ExcelWorksheet)) {
					errorLog += "Sheet not found!\n\r";
					throw new Exception("Sheet not found!");
				}
				worksheet = (ExcelWorksheet)sh;
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			errorLog += ex.getMessage()+"\n\r";
			return null;
		}

		List ranges = RangeParser.parseRange(range);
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

}
