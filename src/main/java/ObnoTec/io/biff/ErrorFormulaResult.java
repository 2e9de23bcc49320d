package ObnoTec.io.biff;

/**
 * An error formula result.
 */
public class ErrorFormulaResult extends FormulaResult {
}
