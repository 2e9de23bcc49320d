package ObnoTec.Util.Conversion;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Date conversions: the shared formatter, the text form of the dates that cells hold, serial
 * numbers of the 1900 and 1904 date systems, and the test for a date number format.
 */
public class DateConversion {

    /**
     * Shared formatter; callers apply their pattern before each use.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final LocalDateTime BASE_1900 = LocalDateTime.of(1899, 12, 30, 0, 0);
    private static final LocalDateTime BASE_1904 = LocalDateTime.of(1904, 1, 1, 0, 0);

    /**
     * The text form of a date in a cell: "yyyy-MM-dd", with " HH:mm:ss" after it when the time
     * is not midnight.
     */
    public static String format(Date date) {
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        String pattern = time.toLocalTime().toSecondOfDay() == 0 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Whether the number format shows a date or a time: it holds y, m, d, h or s outside quoted
     * text, escaped characters and bracketed sections.
     */
    public static boolean isDateFormat(String format) {
        if (format == null) {
            return false;
        }
        String plain = format.replaceAll("\"[^\"]*\"", "").replaceAll("\\\\.", "").replaceAll("\\[[^\\]]*\\]", "");
        if (plain.equalsIgnoreCase("General")) {
            return false;
        }
        return plain.matches("(?is).*[ymdhs].*");
    }

    /**
     * The date of a serial number: days since 1899-12-30 (1900 system, where serial 60 is the
     * 29 February 1900 that did not exist) or since 1904-01-01, the fraction being the time.
     */
    public static Date fromSerial(double serial, boolean date1904) {
        double days = serial;
        if (!date1904 && serial < 61) {
            days = serial + 1;
        }
        LocalDateTime base = date1904 ? BASE_1904 : BASE_1900;
        long millis = Math.round(days * 86400000.0);
        LocalDateTime time = base.plus(millis, ChronoUnit.MILLIS);
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The serial number of a date in the 1900 or 1904 system; the inverse of fromSerial.
     */
    public static double toSerial(Date date, boolean date1904) {
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        LocalDateTime base = date1904 ? BASE_1904 : BASE_1900;
        double days = ChronoUnit.MILLIS.between(base, time) / 86400000.0;
        if (!date1904 && days < 61) {
            days -= 1;
        }
        return days;
    }
}
