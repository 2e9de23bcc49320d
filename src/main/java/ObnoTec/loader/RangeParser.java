package ObnoTec.loader;

import ObnoTec.Util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses cell ranges in A1 notation.
 */
public class RangeParser {

    /**
     * A cell ("B2", "$B$2") or an area of two cells ("A1:C3"); letters in either case.
     */
    private static final Pattern AREA = Pattern.compile(
            "\\$?([A-Za-z]{1,3})\\$?(\\d{1,7})(?::\\$?([A-Za-z]{1,3})\\$?(\\d{1,7}))?");

    /**
     * "B2", "A1:C3" or a union "A1:B2,D4:E5" (or with ";") as 0-based
     * int[]{startRow, startCol, endRow, endCol}, one per area, corners in order; "$" is allowed.
     * Null for text that is not a range, such as null, "", "A0" or "Sheet1!A1".
     */
    public static List parse(String range) {
        if (range == null) {
            return null;
        }
        List ranges = new List();
        for (String part : range.split("[,;]", -1)) {
            Matcher m = AREA.matcher(part.trim());
            if (!m.matches()) {
                return null;
            }
            int row1 = Integer.parseInt(m.group(2)) - 1;
            int col1 = column(m.group(1));
            int row2 = m.group(3) == null ? row1 : Integer.parseInt(m.group(4)) - 1;
            int col2 = m.group(3) == null ? col1 : column(m.group(3));
            if (row1 < 0 || row2 < 0) {
                return null;
            }
            ranges.addElement(new int[]{Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2)});
        }
        return ranges;
    }

    /**
     * The 0-based index of column letters: A is 0, Z 25, AA 26.
     */
    public static int column(String letters) {
        int column = 0;
        for (char c : letters.toUpperCase().toCharArray()) {
            column = column * 26 + c - 'A' + 1;
        }
        return column - 1;
    }

    /**
     * The letters of a 0-based column index: 0 is A, 26 AA.
     */
    public static String columnName(int column) {
        String name = "";
        for (int c = column + 1; c > 0; c = (c - 1) / 26) {
            name = (char) ('A' + (c - 1) % 26) + name;
        }
        return name;
    }
}
