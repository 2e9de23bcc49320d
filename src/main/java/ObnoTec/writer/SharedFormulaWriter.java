package ObnoTec.writer;

/**
 * The state that the sheet writer and the shared strings writer share while a package is written.
 */
public class SharedFormulaWriter {
    public void finish() {
        throw new UnsupportedOperationException("not written yet");
    }
}
