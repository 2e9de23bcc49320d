package ObnoTec.Util.html;

import java.io.Reader;

/**
 * Splits an HTML page into tokens.
 */
public class HtmlLexer {
    public HtmlLexer(Reader reader) {
    }

    public java.util.List<Object> tokenize() throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
