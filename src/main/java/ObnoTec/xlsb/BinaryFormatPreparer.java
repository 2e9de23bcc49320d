package ObnoTec.xlsb;

import ObnoTec.ExcelDocument;

/**
 * Brings a document into the state the XLSB writers need.
 */
public class BinaryFormatPreparer {
    public void prepare(ExcelDocument document) {
        throw new UnsupportedOperationException("not written yet");
    }
}
