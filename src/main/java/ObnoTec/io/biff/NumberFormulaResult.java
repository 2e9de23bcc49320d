package ObnoTec.io.biff;

/**
 * A numeric formula result.
 */
public class NumberFormulaResult extends FormulaResult {
}
