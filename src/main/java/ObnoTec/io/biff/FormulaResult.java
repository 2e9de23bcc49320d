package ObnoTec.io.biff;

/**
 * The cached result of a formula: its data type and value.
 */
public class FormulaResult {
    public String getDataType() {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getNumericValue() {
        throw new UnsupportedOperationException("not written yet");
    }
}
