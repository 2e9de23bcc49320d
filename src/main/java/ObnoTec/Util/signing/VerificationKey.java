/*
 * Parses the key text with DOM, builds an RSA public key from its first Modulus and Exponent
 * elements through the platform KeyFactory, and forwards each RSAPublicKey getter to that key.
 */
package ObnoTec.Util.signing;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

/**
 * The public key that checks a licence signature, read from an XML-DSig RSAKeyValue (Modulus and
 * Exponent in base64).
 */
public class VerificationKey implements RSAPublicKey {

    private final RSAPublicKey key;

    /**
     * Reads the key text; throws when it is not an RSAKeyValue.
     */
    public VerificationKey(String keyText) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(keyText.getBytes(StandardCharsets.UTF_8)));
        // Only the first element of each name counts, wherever it stands; when one is missing,
        // item(0) is null and the constructor throws a NullPointerException.
        BigInteger modulus = readNumber(doc, "Modulus");
        BigInteger exponent = readNumber(doc, "Exponent");
        // Holding the generated key lets this class be an RSAPublicKey while every getter below
        // delegates to it.
        key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    private static BigInteger readNumber(Document doc, String name) {
        // White space is stripped because the basic Base64 decoder rejects it, and base64 inside
        // XML is often wrapped over lines.
        String text = doc.getElementsByTagName(name).item(0).getTextContent().replaceAll("\\s", "");
        // Signum 1 reads the bytes as an unsigned big-endian number, so a first byte of 0x80 or
        // more does not make the modulus negative.
        return new BigInteger(1, Base64.getDecoder().decode(text));
    }

    public BigInteger getModulus() {
        return key.getModulus();
    }

    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
