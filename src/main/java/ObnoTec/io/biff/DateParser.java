package ObnoTec.io.biff;

import java.util.Date;

/**
 * A date formula result, and the parser of date text.
 */
public class DateParser extends FormulaResult {
    public static Date parse(String text) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
