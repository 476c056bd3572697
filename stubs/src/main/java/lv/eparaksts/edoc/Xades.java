/*
 * Stand-in for the signing library's XAdES internals, written for this project from its callers:
 * namespaces, algorithm names, exclusive canonicalisation and small DOM helpers used by the eDoc 2.0 classes.
 */
package lv.eparaksts.edoc;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xades {

    static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    static final String ASIC = "http://uri.etsi.org/02918/v1.2.1#";
    static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    static final String SHA256_URI = "http://www.w3.org/2001/04/xmlenc#sha256";
    static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";

    private static final Map<String, String> SIGNATURE_METHODS = Map.of(
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "SHA256withRSA",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "SHA256withECDSA",
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA");

    private Xades() {
    }

    /** The JCA signature name of an XML-DSig signature method URI, or null if not supported. */
    static String jcaSignatureAlgorithm(String methodUri) {
        return SIGNATURE_METHODS.get(methodUri);
    }

    /** Exclusive canonical form (without comments) of the element, in its document context. */
    static byte[] canonicalize(Node node) {
        try {
            Init.init();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS).canonicalizeSubtree(node, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new EDoc2Exception("canonicalisation failed: " + e.getMessage(), EDoc2Exception.INVALID_FORMAT, e);
        }
    }

    static Element child(Element parent, String ns, String local) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI())
                    && local.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> children(Element parent, String ns, String local) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI())
                    && local.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** Follows a path of child elements; null if one is missing. */
    static Element path(Element start, String... steps) {
        Element e = start;
        for (int i = 0; e != null && i < steps.length; i += 2) {
            e = child(e, steps[i], steps[i + 1]);
        }
        return e;
    }

    static Element add(Element parent, String ns, String qname) {
        Element e = parent.getOwnerDocument().createElementNS(ns, qname);
        parent.appendChild(e);
        return e;
    }

    static Element add(Element parent, String ns, String qname, String text) {
        Element e = add(parent, ns, qname);
        e.setTextContent(text);
        return e;
    }

    static String text(Element e) {
        return e != null ? e.getTextContent().trim() : null;
    }

    /** Percent-encodes a container path for a Reference URI ("/" kept). */
    static String encodeUri(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return sb.toString();
    }

    /** Decodes a Reference URI made by encodeUri (or any percent-encoded path). */
    static String decodeUri(String uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c == '%' && i + 2 < uri.length()) {
                out.write(Integer.parseInt(uri.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** DER ECDSA-Sig-Value (SEQUENCE of r, s) to the XML-DSig form r||s, each fieldBytes long. */
    static byte[] ecdsaDerToPlain(byte[] der, int fieldBytes) {
        int pos = 2;
        if ((der[1] & 0x80) != 0) {
            pos = 2 + (der[1] & 0x7f);
        }
        byte[] out = new byte[2 * fieldBytes];
        for (int k = 0; k < 2; k++) {
            if (der[pos] != 0x02) {
                throw new EDoc2Exception("bad ECDSA signature value", EDoc2Exception.INVALID_FORMAT);
            }
            int len = der[pos + 1] & 0xff;
            byte[] v = new BigInteger(1, Arrays.copyOfRange(der, pos + 2, pos + 2 + len)).toByteArray();
            int skip = v.length > fieldBytes ? v.length - fieldBytes : 0;
            System.arraycopy(v, skip, out, (k + 1) * fieldBytes - (v.length - skip), v.length - skip);
            pos += 2 + len;
        }
        return out;
    }
}
