package ObnoTec.io.biff;

/**
 * An error formula result, such as "#DIV/0!".
 */
public class ErrorFormulaResult extends FormulaResult {

    public ErrorFormulaResult(String errorText) {
        super("error", errorText);
    }
}
