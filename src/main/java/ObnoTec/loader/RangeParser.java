package ObnoTec.loader;

import ObnoTec.Util.List;

/**
 * Parses cell ranges in A1 notation.
 */
public class RangeParser {
    /**
     * "B2", "A1:C3" or "A1:B2,D4:E5" as 0-based int[]{startRow, startCol, endRow, endCol}; null for text that is not a range.
     */
    public static List parse(String range) {
        throw new UnsupportedOperationException("not written yet");
    }
}
