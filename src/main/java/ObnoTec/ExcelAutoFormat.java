package ObnoTec;

/**
 * The formatting that the insert methods may apply to the cells they fill; null applies none.
 */
public class ExcelAutoFormat {
}
