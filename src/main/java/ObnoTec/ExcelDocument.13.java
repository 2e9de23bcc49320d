package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Parser.TreeNode;
import ObnoTec.Util.List;
import ObnoTec.biff.BiffWorkbook;
import ObnoTec.io.biff.BufferLimits;

/**
 * Excel document holding worksheets and chart sheets.
 */
public class ExcelDocument {

	private String	productName		= "ObnoTec Professional for JAVA";
	private String	productVersion	= "9.3.0";

	private String	errorLog		= "";
	private String	outputLog		= "";

	protected BiffWorkbook				workbook;

	private ExcelOptions				options;													// Xls options

	private DocumentSummaryInformation	documentSummaryInformation;
	protected TreeNode					VB;
	protected List						ExcelTabs;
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
		int firstLimitBk = BufferLimits.firstLimit;
		int secondLimitBk = BufferLimits.secondLimit;
		ExcelDocument copy = new ExcelDocument();
		BufferLimits.firstLimit = firstLimitBk;
		BufferLimits.secondLimit = secondLimitBk;
		copy.easy_setOptions(this.easy_getOptions().Clone());
		copy.setSummaryInformation(getSummaryInformation());
		copy.setDocumentSummaryInformation(getDocumentSummaryInformation());
		copy.setTheme(getTheme());
		// The workbook is copied only when present; otherwise the copy keeps whatever its
		// constructor set.
		if (this.workbook != null) {
			copy.workbook = this.workbook.copy();
		}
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
		// The VB tree is not cloned; both documents refer to the same object.
		copy.VB = this.VB;

		return copy;
	}
}
