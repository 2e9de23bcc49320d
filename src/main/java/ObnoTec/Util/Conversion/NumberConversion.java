package ObnoTec.Util.Conversion;

/**
 * Formats numbers as the readers write them.
 */
public class NumberConversion {
    public static String format(double value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
