package ObnoTec.Util.Conversion;

import java.math.BigDecimal;

/**
 * Formats numbers as cells hold them.
 */
public class NumberConversion {

    /**
     * The shortest plain text of the value: 42 for 42.0, 0.1 for 0.1, no exponent.
     */
    public static String format(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        return text.equals("-0") ? "0" : text;
    }
}
