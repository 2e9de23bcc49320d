package ObnoTec.Util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the sectors of a compound file to a stream.
 */
public class CompoundFileWriter {
    public CompoundFileWriter(OutputStream out) {
    }

    public void flush() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
