package ObnoTec.Util.security;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small helpers over the JDK's DOM parser.
 */
public class DomParser {

    /**
     * Parses a namespace-aware XML document from the stream; external entities are not loaded.
     */
    public Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(in);
    }

    /**
     * Returns the first child element with the given tag name, or null.
     */
    public Element findChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name.equals(n.getNodeName()) || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Returns the text content of the element, or "" for null.
     */
    public static String getText(Element element) {
        return element == null ? "" : element.getTextContent();
    }
}
