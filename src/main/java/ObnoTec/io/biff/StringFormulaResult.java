package ObnoTec.io.biff;

/**
 * A text formula result.
 */
public class StringFormulaResult extends FormulaResult {

    public StringFormulaResult(String value) {
        super("string", value);
    }
}
