/*
 * Keeps the double beside its formatted text, so getNumericValue returns the exact value instead
 * of parsing the text again.
 */
package ObnoTec.io.biff;

import ObnoTec.Util.Conversion.NumberConversion;

/**
 * A numeric formula result.
 */
public class NumberFormulaResult extends FormulaResult {

    private final double value;

    public NumberFormulaResult(double value) {
        super("numeric", NumberConversion.format(value));
        this.value = value;
    }

    public double getNumericValue() {
        return value;
    }
}
