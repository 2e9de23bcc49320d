package ObnoTec.writer;

/**
 * Writes the shared strings part of a package.
 */
public class SharedStringsWriter {
    public void write(String folder, String separator, SharedFormulaWriter shared, boolean macros, boolean binary) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
