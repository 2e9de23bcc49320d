package ObnoTec.Util.security;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes XML elements and text to a stream.
 */
public class XmlWriter {
    public XmlWriter(OutputStream out) {
    }

    public void startDocument() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void startElement(String name) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void endElement(String name) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeEmptyElement(String name, String attribute, String value, String namespace) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeText(String text) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeComment(String text) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void newLine() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void endDocument() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
