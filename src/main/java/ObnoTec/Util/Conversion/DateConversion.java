package ObnoTec.Util.Conversion;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date conversions: the shared formatter, and the tests and formats the readers apply to cells.
 */
public class DateConversion {

    /**
     * Shared formatter; callers apply their pattern before each use.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Formats a date as the readers write it.
     */
    public static String format(Date date) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Whether the number format shows a date.
     */
    public static boolean isDateFormat(String format) {
        throw new UnsupportedOperationException("not written yet");
    }
}
