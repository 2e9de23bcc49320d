package ObnoTec.Util.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the sectors of a compound file to a stream, front to back, counting the bytes written.
 */
public class CompoundFileWriter extends OutputStream {

    private final OutputStream out;
    private long position;

    public CompoundFileWriter(OutputStream out) {
        this.out = new BufferedOutputStream(out);
    }

    public void write(int b) throws IOException {
        out.write(b);
        position++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        position += len;
    }

    /**
     * Writes v as a little-endian integer of n bytes.
     */
    public void writeInt(long v, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            write((int) (v >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The number of bytes written so far.
     */
    public long getPosition() {
        return position;
    }

    /**
     * Writes zeros up to the next multiple of unit.
     */
    public void pad(int unit) throws IOException {
        while (position % unit != 0) {
            write(0);
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Flushes and closes the wrapped stream.
     */
    public void close() throws IOException {
        out.close();
    }
}
