package ObnoTec;

/**
 * Options of a document: the password to open it and the type of encryption it is written with
 * (0 none).
 */
public class ExcelOptions {

    private static boolean displayErrors = false;
    private String passwordToOpen = "";
    private int encryptionType = 0;

    /**
     * Whether errors are also printed to standard output.
     */
    public static boolean DisplayErrors() {
        return displayErrors;
    }

    public static void setDisplayErrors(boolean display) {
        displayErrors = display;
    }

    /**
     * The password to open; "" means none.
     */
    public String getPasswordToOpen() {
        return passwordToOpen;
    }

    public int getEncryptionType() {
        return encryptionType;
    }

    /**
     * Sets the encryption type and the password to open; a null password counts as "".
     */
    public void setEncryptionOptions(int encryptionType, String passwordToOpen) {
        this.encryptionType = encryptionType;
        this.passwordToOpen = passwordToOpen == null ? "" : passwordToOpen;
    }

    public ExcelOptions Clone() {
        ExcelOptions copy = new ExcelOptions();
        copy.setEncryptionOptions(encryptionType, passwordToOpen);
        return copy;
    }
}
