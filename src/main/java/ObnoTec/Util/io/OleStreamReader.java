package ObnoTec.Util.io;

import java.io.InputStream;

/**
 * Reads an OLE compound file ([MS-CFB]) from a stream and hands out the bytes of its streams.
 */
public class OleStreamReader {
    public OleStreamReader(InputStream in) {
    }

    /**
     * Drops the sectors read so far.
     */
    public void releaseBuffers() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Closes the underlying stream.
     */
    public void close() {
        throw new UnsupportedOperationException("not written yet");
    }
}
