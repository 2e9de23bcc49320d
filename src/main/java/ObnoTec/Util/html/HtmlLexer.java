package ObnoTec.Util.html;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Splits an HTML page into tokens: start tags with their attributes, end tags, text and
 * comments. Character and entity references are decoded in text and attribute values; the
 * doctype, processing instructions and the content of script and style are skipped.
 */
public class HtmlLexer {

    /**
     * One token: a start or end tag with its lower-case name, text, or a comment.
     */
    public static class Token {
        public static final int START = 0;
        public static final int END = 1;
        public static final int TEXT = 2;
        public static final int COMMENT = 3;

        private final int type;
        private final String name;
        private final String text;
        private final Map<String, String> attributes;

        Token(int type, String name, String text, Map<String, String> attributes) {
            this.type = type;
            this.name = name;
            this.text = text;
            this.attributes = attributes;
        }

        public int getType() {
            return type;
        }

        /**
         * The tag name of a START or END token, else null.
         */
        public String getName() {
            return name;
        }

        /**
         * The decoded text of a TEXT token, or the text of a COMMENT, else null.
         */
        public String getText() {
            return text;
        }

        /**
         * The decoded value of the start tag's attribute (name in lower case), "" for an
         * attribute without a value, null when it is absent.
         */
        public String getAttribute(String attribute) {
            return attributes == null ? null : attributes.get(attribute);
        }
    }

    /**
     * The names of the characters 160 to 255, in order.
     */
    private static final String LATIN1 = "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
            + "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
            + "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
            + "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
            + "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
            + "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";
    private static final Map<String, Integer> ENTITIES = new HashMap<>();

    static {
        String[] names = LATIN1.split(" ");
        for (int i = 0; i < names.length; i++) {
            ENTITIES.put(names[i], 160 + i);
        }
        ENTITIES.put("amp", (int) '&');
        ENTITIES.put("lt", (int) '<');
        ENTITIES.put("gt", (int) '>');
        ENTITIES.put("quot", (int) '"');
        ENTITIES.put("apos", (int) '\'');
        ENTITIES.put("euro", 0x20AC);
    }

    private final Reader reader;
    private List<Token> tokens;
    private String html;
    private int pos;

    public HtmlLexer(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads the whole page on the first call and returns its tokens; later calls return the same
     * list.
     */
    public List<Token> tokenize() throws IOException {
        if (tokens != null) {
            return tokens;
        }
        StringBuilder all = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) > 0; ) {
            all.append(buffer, 0, n);
        }
        html = all.toString();
        tokens = new ArrayList<>();
        pos = 0;
        while (pos < html.length()) {
            int lt = html.indexOf('<', pos);
            if (lt < 0) {
                lt = html.length();
            }
            if (lt > pos) {
                tokens.add(new Token(Token.TEXT, null, decode(html.substring(pos, lt)), null));
                pos = lt;
            } else if (html.startsWith("<!--", pos)) {
                int end = find("-->", pos + 4);
                tokens.add(new Token(Token.COMMENT, null, html.substring(pos + 4, end), null));
                pos = Math.min(end + 3, html.length());
            } else if (html.startsWith("<!", pos) || html.startsWith("<?", pos)) {
                pos = find(">", pos) + 1;
            } else if (pos + 1 < html.length() && (Character.isLetter(html.charAt(pos + 1)) || html.charAt(pos + 1) == '/')) {
                tag();
            } else {
                // A "<" that opens no tag is text
                tokens.add(new Token(Token.TEXT, null, "<", null));
                pos++;
            }
        }
        return tokens;
    }

    /**
     * The index of the text from start on, or the end of the page.
     */
    private int find(String text, int start) {
        int i = html.indexOf(text, start);
        return i < 0 ? html.length() : i;
    }

    /**
     * Reads the tag at pos; after a script or style start tag, skips to its end tag.
     */
    private void tag() {
        boolean end = html.charAt(pos + 1) == '/';
        pos += end ? 2 : 1;
        String name = word().toLowerCase(Locale.ROOT);
        Map<String, String> attributes = new HashMap<>();
        while (pos < html.length() && html.charAt(pos) != '>') {
            String attribute = word().toLowerCase(Locale.ROOT);
            if (attribute.isEmpty()) {
                pos++;
                continue;
            }
            String value = "";
            skipSpace();
            if (pos < html.length() && html.charAt(pos) == '=') {
                pos++;
                skipSpace();
                char quote = pos < html.length() ? html.charAt(pos) : ' ';
                if (quote == '"' || quote == '\'') {
                    int close = find(String.valueOf(quote), pos + 1);
                    value = html.substring(pos + 1, close);
                    pos = close + 1;
                } else {
                    int start = pos;
                    while (pos < html.length() && !Character.isWhitespace(html.charAt(pos)) && html.charAt(pos) != '>') {
                        pos++;
                    }
                    value = html.substring(start, pos);
                }
            }
            attributes.put(attribute, decode(value));
        }
        pos++;
        if (name.isEmpty()) {
            return;
        }
        tokens.add(new Token(end ? Token.END : Token.START, name, null, end ? null : attributes));
        if (!end && (name.equals("script") || name.equals("style"))) {
            while (pos < html.length() && !html.regionMatches(true, pos, "</" + name, 0, name.length() + 2)) {
                pos++;
            }
        }
    }

    /**
     * A tag or attribute name at pos, after any white space; it ends at white space, "=", "/" or
     * ">".
     */
    private String word() {
        skipSpace();
        int start = pos;
        while (pos < html.length() && "=/>".indexOf(html.charAt(pos)) < 0 && !Character.isWhitespace(html.charAt(pos))) {
            pos++;
        }
        return html.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < html.length() && Character.isWhitespace(html.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Replaces the character and entity references of the text; an unknown or malformed one
     * stays as written.
     */
    private static String decode(String text) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int amp = text.indexOf('&', i);
            int semi = amp < 0 ? -1 : text.indexOf(';', amp);
            if (amp < 0) {
                break;
            }
            out.append(text, i, amp);
            i = amp + 1;
            if (semi < 0 || semi - amp > 10) {
                out.append('&');
                continue;
            }
            String ref = text.substring(amp + 1, semi);
            Integer code = ENTITIES.get(ref);
            try {
                if (ref.startsWith("#x") || ref.startsWith("#X")) {
                    code = Integer.parseInt(ref.substring(2), 16);
                } else if (ref.startsWith("#")) {
                    code = Integer.parseInt(ref.substring(1));
                }
            } catch (NumberFormatException ex) {
                code = null;
            }
            if (code == null || !Character.isValidCodePoint(code)) {
                out.append('&');
                continue;
            }
            out.appendCodePoint(code);
            i = semi + 1;
        }
        return out.append(text.substring(i)).toString();
    }
}
