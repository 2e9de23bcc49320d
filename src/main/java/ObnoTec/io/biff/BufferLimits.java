package ObnoTec.io.biff;

/**
 * The row and column limits of the format being read or written: 65536 by 256 for XLS, 1048576
 * by 16384 for XLSX and XLSB. They are static, so they hold for every document.
 */
public class BufferLimits {

    public static int maxRows = 1048576;
    public static int maxColumns = 16384;

    /**
     * Sets both limits.
     */
    public static void setLimits(int rows, int columns) {
        maxRows = rows;
        maxColumns = columns;
    }

    /**
     * Whether the 0-based cell lies within the limits.
     */
    public static boolean isValidCellPosition(int row, int column) {
        return row >= 0 && column >= 0 && row < maxRows && column < maxColumns;
    }

    /**
     * Throws IllegalArgumentException when the 0-based cell lies outside the limits.
     */
    public static void checkRowColumn(int row, int column) {
        if (!isValidCellPosition(row, column)) {
            throw new IllegalArgumentException("Invalid cell position: row " + row + ", column " + column + "!");
        }
    }
}
