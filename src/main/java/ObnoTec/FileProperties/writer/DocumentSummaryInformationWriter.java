package ObnoTec.FileProperties.writer;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Util.io.CompoundFileWriter;
import java.io.IOException;

/**
 * Writes the summary property-set streams ([MS-OLEPS]) of an XLS file.
 */
public class DocumentSummaryInformationWriter {
    public void writeSummaryInformation(CompoundFileWriter writer, SummaryInformation info, int sectorSize, long miniStreamCutoff) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeDocumentSummaryInformation(CompoundFileWriter writer, DocumentSummaryInformation info, int sectorSize, long miniStreamCutoff) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
