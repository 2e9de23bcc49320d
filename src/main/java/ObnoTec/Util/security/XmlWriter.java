package ObnoTec.Util.security;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Writes XML elements and text to a stream. Text and attribute values are escaped; characters
 * that XML 1.0 does not allow are left out.
 */
public class XmlWriter {

    private final Writer out;
    private final String encoding;
    /** Null for UTF-8, which writes every character. */
    private final CharsetEncoder encoder;
    /** A newLine() that waits for the next start tag, empty element or comment. */
    private boolean lineBreak;

    /**
     * Writes UTF-8.
     */
    public XmlWriter(OutputStream out) {
        this(out, null);
    }

    /**
     * Writes the named encoding (null: UTF-8); characters it cannot hold are written as
     * character references.
     */
    public XmlWriter(OutputStream out, String encoding) {
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        this.out = new BufferedWriter(new OutputStreamWriter(out, charset));
        this.encoding = charset.name();
        this.encoder = charset.equals(StandardCharsets.UTF_8) ? null : charset.newEncoder();
    }

    /**
     * Writes the XML declaration on a line of its own.
     */
    public void startDocument() throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
    }

    public void startElement(String name) throws IOException {
        markup("<" + name + ">");
    }

    public void endElement(String name) throws IOException {
        lineBreak = false;
        out.write("</" + name + ">");
    }

    /**
     * Writes an element with no content, with the namespace and the attribute when they are not
     * null.
     */
    public void writeEmptyElement(String name, String attribute, String value, String namespace) throws IOException {
        StringBuilder tag = new StringBuilder("<").append(name);
        if (namespace != null) {
            tag.append(" xmlns=\"").append(escape(namespace, true)).append('"');
        }
        if (attribute != null) {
            tag.append(' ').append(attribute).append("=\"").append(escape(value == null ? "" : value, true)).append('"');
        }
        markup(tag.append("/>").toString());
    }

    /**
     * Writes the text with {@code &}, {@code <} and {@code >} escaped.
     */
    public void writeText(String text) throws IOException {
        lineBreak = false;
        out.write(escape(text, false));
    }

    public void writeComment(String text) throws IOException {
        markup("<!--" + text + "-->");
    }

    /**
     * Starts a new line before the next start tag, empty element or comment; text or an end tag
     * written first drops it, so no element's text gains a line break.
     */
    public void newLine() {
        lineBreak = true;
    }

    /**
     * Ends the last line and flushes.
     */
    public void endDocument() throws IOException {
        lineBreak = false;
        out.write("\n");
        out.flush();
    }

    /**
     * Flushes and closes the stream.
     */
    public void close() throws IOException {
        out.close();
    }

    private void markup(String text) throws IOException {
        if (lineBreak) {
            out.write("\n");
            lineBreak = false;
        }
        out.write(text);
    }

    private String escape(String text, boolean attribute) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"' && attribute) {
                sb.append("&quot;");
            } else if (c == '\r') {
                sb.append("&#13;");
            } else if (c < 0x20 && c != '\t' && c != '\n' || c >= 0xD800 && c <= 0xDFFF || c == 0xFFFE || c == 0xFFFF) {
                continue;
            } else if (encoder != null && !encoder.canEncode(new String(Character.toChars(c)))) {
                sb.append("&#").append(c).append(';');
            } else {
                sb.appendCodePoint(c);
            }
        }
        return sb.toString();
    }
}
