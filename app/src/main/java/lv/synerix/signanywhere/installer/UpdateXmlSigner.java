/*
 * Signs update descriptor XML files with an enveloped XML signature and checks such signatures.
 * main loads a JKS private key and picks XML files in a release directory by name, skipping those
 * already signed. For each remaining file it writes SHA-256 hashes of the referenced files into
 * the XML, signs the document and overwrites the file. The hashes are added before signing, so the
 * signature also covers them. validateSignature checks a document against a given public key or
 * against the certificate from UpdateExtractor.
 */
package lv.synerix.signanywhere.installer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import lv.eparaksts.util.Stream;
import lv.eparaksts.util.XmlDocument;
import lv.pasts.eme.util.DigestGenerator;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpdateXmlSigner {
    private final static Logger LOG = LogManager.getLogger(UpdateXmlSigner.class);

    private final static String SIGNATURE_TAG = "Signature";

    public static void main(String[] args) {
        // Expects exactly four arguments: keystore path, key alias, password and release
        // directory.
        if (args == null || args.length != 4) {
            throw new RuntimeException("usage: UpdateXmlSigner keystore alias password releaseDir");
        }

        try {
            PrivateKey key = loadPrivateKey(args[0], args[1], args[2].toCharArray());
            File releaseDir = new File(args[3]);

            // The name is lowercased and must match the whole pattern: one of the two prefixes at
            // the start and xml at the end.
            File[] filesToSign = releaseDir.listFiles((File dir, String name) -> {
                return name.toLowerCase().matches("(eparakstitajs3-update|eparaksts-token-signing).*.xml");
            });

            System.out.println("sign: " + releaseDir.getAbsolutePath() + ", files: " + filesToSign.length);

            for (File file : filesToSign) {
                System.out.println("sign: " + file.getAbsolutePath());

                Document doc = XmlDocument.parseDocument(file);
                // Skipping signed files lets the tool be rerun without adding a second signature
                // or changing covered hashes.
                if (isSigned(doc)) {
                    System.out.println("skip signed: " + file.getName());
                    continue;
                }

                addReferenceHashes(releaseDir, doc);

                byte[] signedXml = signDocument(doc, key);
                // The signed bytes replace the original file in place.
                Stream.writeTo(new ByteArrayInputStream(signedXml), file);
                System.out.println("signed: " + file.getName());
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Only a root element named update gets hashes: one for its own uri and one for its first
     * upgrade child, if present. Other documents are signed without added hashes.
     */
    private static void addReferenceHashes(File dir, Document doc) {
        Element docElem = doc.getDocumentElement();

        if ("update".equals(docElem.getNodeName())) {
            addHashAttribute(dir, docElem, "uri");

            Element upgradeElem = XmlDocument.getFirstElement(docElem, "upgrade");
            if (upgradeElem != null) {
                addHashAttribute(dir, upgradeElem, "uri");
            }
        }
    }

    /**
     * The attribute must exist but may be empty, and an empty value adds no hash. For example,
     * uri="setup.zip" hashes dir/setup.zip and stores the hex digest in a new attribute named
     * urihash.
     */
    private static void addHashAttribute(File dir, Element elem, String attrName) {
        if (!elem.hasAttribute(attrName)) {
            throw new RuntimeException("Missing attribute '" + attrName + "' in element: " + elem.getNodeName());
        }

        String fileName = elem.getAttribute(attrName);
        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        File file = new File(dir, fileName);
        String digest = hashFile(file);
        System.out.println("digest key: " + attrName + ", file: " + fileName + ", hash: " + digest);

        elem.setAttribute(attrName + "hash", digest);
    }

    public static String hashFile(File file) {
        byte[] hash = DigestGenerator.digest(file, "SHA-256");
        return StringUtilities.hex(hash);
    }

    /**
     * The same password opens the key store and the key entry. The whole store file is read into
     * memory before loading.
     */
    public static PrivateKey loadPrivateKey(String keyStorePath, String alias, char[] password) {
        try {
            KeyStore store = KeyStore.getInstance("JKS");

            byte[] jksBytes = Stream.readFile(new File(keyStorePath));
            store.load(new ByteArrayInputStream(jksBytes), password);

            PrivateKey privateKey = (PrivateKey) store.getKey(alias, password);

            LOG.info("loaded " + privateKey.getAlgorithm() + " key: " + alias);

            return privateKey;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The empty reference URI with the enveloped transform digests the whole document minus the
     * Signature element itself. It uses SHA-256, RSA-SHA256 and C14N 1.1 canonicalization, so the
     * key must be an RSA key. The Signature element is appended to the document element, so doc is
     * changed in place before it is serialized.
     */
    public static byte[] signDocument(Document doc, PrivateKey key) {
        try {
            Init.init();
            XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
            Transform trans = sigFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
            DigestMethod digest = sigFactory.newDigestMethod(DigestMethod.SHA256, null);
            Reference ref = sigFactory.newReference("", digest, Collections.singletonList(trans), null, null);

            SignatureMethod sigMethod = sigFactory.newSignatureMethod(
                    "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null);
            CanonicalizationMethod cMethod = sigFactory.newCanonicalizationMethod(
                    "http://www.w3.org/2006/12/xml-c14n11", (C14NMethodParameterSpec) null);

            SignedInfo si = sigFactory.newSignedInfo(cMethod, sigMethod, Collections.singletonList(ref));

            DOMSignContext signContext = new DOMSignContext(key, doc.getDocumentElement());
            XMLSignature signature = sigFactory.newXMLSignature(si, null);
            signature.sign(signContext);

            return XmlDocument.nodeToByteArray(doc);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Looks for a Signature element in the XML Signature namespace anywhere in the document, not
     * only under the root.
     */
    public static boolean isSigned(Document doc) {
        NodeList signElems = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", SIGNATURE_TAG);

        return signElems.getLength() > 0;
    }

    public static boolean verifySignature(Document doc) {
        return validateSignature(doc, null);
    }

    /**
     * Only the first Signature element is checked. A document without one makes DOMValidateContext
     * reject the null node, and that error, like any other, is logged and returned as false.
     */
    public static boolean validateSignature(Document doc, PublicKey publicKey) {
        try {
            if (publicKey == null) {
                publicKey = UpdateExtractor.loadUpdateCertificate().getPublicKey();
            }

            String namespaceURI = "http://www.w3.org/2000/09/xmldsig#";
            NodeList nl = doc.getElementsByTagNameNS(namespaceURI, SIGNATURE_TAG);
            DOMValidateContext valContext = new DOMValidateContext(publicKey, nl.item(0));

            Init.init();
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            XMLSignature signature = factory.unmarshalXMLSignature(valContext);

            return signature.validate(valContext);
        } catch (Exception ex) {
            LOG.warn(ex.getMessage(), ex);

            return false;
        }
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

}
