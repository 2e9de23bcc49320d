package ObnoTec.io.biff;

import ObnoTec.Util.Conversion.DateConversion;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date formula result, and the parser of the date text that cells hold.
 */
public class DateParser extends FormulaResult {

    /**
     * The forms parse accepts besides a serial number, longest first.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    public DateParser(Date value) {
        super("date", DateConversion.format(value));
    }

    /**
     * Parses a cell's date: a serial number of the 1900 date system, or "yyyy-MM-dd" with an
     * optional time "HH:mm:ss" after a space or "T"; a zone ("Z", "+hh:mm", "-hh:mm") after a
     * time "T.." is dropped, the date and time taken as written.
     */
    public static Date parse(String text) throws ParseException {
        String value = text.trim().replaceFirst("(T[0-9:.]+)(Z|[+-]\\d\\d:\\d\\d)$", "$1");
        try {
            return DateConversion.fromSerial(Double.parseDouble(value), false);
        } catch (NumberFormatException ex) {
            // not a serial number: one of the text forms
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                if (value.length() == pattern.replace("'", "").length()) {
                    return format.parse(value);
                }
            } catch (ParseException ex) {
                // try the next form
            }
        }
        throw new ParseException("Invalid date: " + text, 0);
    }
}
