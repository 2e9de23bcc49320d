package ObnoTec.Util.logging;

import ObnoTec.ExcelOptions;

/**
 * Logs exceptions that the library catches and reports through its error text instead.
 */
public class ErrorLogger {

    /**
     * Prints the exception's stack trace when errors are displayed; otherwise does nothing.
     */
    public static void log(Exception ex) {
        if (ExcelOptions.DisplayErrors()) {
            ex.printStackTrace();
        }
    }
}
