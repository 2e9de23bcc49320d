package ObnoTec.io.biff;

/**
 * The cached result of a formula: its data type ("numeric", "string", "date", "boolean" or
 * "error") and its value as text. A boolean result is a plain FormulaResult of type "boolean"
 * holding "true" or "false".
 */
public class FormulaResult {

    private final String dataType;
    private final String text;

    public FormulaResult(String dataType, String text) {
        this.dataType = dataType;
        this.text = text;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * The value as a number; NaN when the text is not one.
     */
    public double getNumericValue() {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    public String toString() {
        return text;
    }
}
