package ObnoTec.writer;

import ObnoTec.FileProperties.DocumentSummaryInformation;

/**
 * Writes docProps/app.xml and docProps/core.xml of a package.
 */
public class DocPropsWriter {
    public void write(String folder, String separator, DocumentSummaryInformation info, boolean binary) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
