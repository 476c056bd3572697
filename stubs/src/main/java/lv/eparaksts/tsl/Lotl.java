// Stand-in for the eparaksts trusted-list library, written for this project from its callers: one list of trusted lists; update reads it from the address of setting "tsl.lotl.url" (eparaksts.properties), follows its pointers for the given territories and hands the certificates of the listed services in force to the trust store. The lists' XML signatures are not checked by this stand-in.
package lv.eparaksts.tsl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import lv.eparaksts.conf.ConfigManager;
import lv.pasts.eme.cert.TrustStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Lotl {

    private static final Logger log = LogManager.getLogger(Lotl.class);

    /** Setting holding the address of the list of trusted lists. */
    public static final String URL_SETTING = "tsl.lotl.url";

    static final String NS = "http://uri.etsi.org/02231/v2#";

    private final LotlId id;

    Lotl(LotlId id) {
        this.id = id;
    }

    /**
     * Refreshes the trusted lists of the given territories: the services whose status is granted
     * (or, before eIDAS, under supervision or accredited) give the certificates the trust store takes.
     */
    public void update(String[] territories) {
        String address = ConfigManager.getProperty(URL_SETTING, null);
        if (address == null || address.isEmpty()) {
            throw new IllegalStateException("no address for the trusted lists (" + id + "): setting " + URL_SETTING);
        }
        try {
            URL lotlUrl = new URL(address);
            Document lotl = read(lotlUrl);
            List<X509Certificate> certificates = new ArrayList<>();
            List<String> wanted = Arrays.asList(territories);
            NodeList pointers = lotl.getElementsByTagNameNS(NS, "OtherTSLPointer");
            for (int i = 0; i < pointers.getLength(); i++) {
                Element pointer = (Element) pointers.item(i);
                String territory = text(pointer, "SchemeTerritory");
                if (wanted.contains(territory)) {
                    URL location = new URL(lotlUrl, text(pointer, "TSLLocation"));
                    log.debug("trusted list " + territory + ": " + location);
                    certificates.addAll(listedCertificates(read(location)));
                }
            }
            TrustStore.setListedCertificates(certificates);
            log.info("trusted lists " + wanted + " (" + id + "): " + certificates.size() + " certificates");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("trusted list update (" + id + ") failed: " + e.getMessage(), e);
        }
    }

    private static List<X509Certificate> listedCertificates(Document tl) throws Exception {
        List<X509Certificate> result = new ArrayList<>();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        NodeList services = tl.getElementsByTagNameNS(NS, "ServiceInformation");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String status = text(service, "ServiceStatus");
            if (status == null || !(status.endsWith("/granted") || status.endsWith("/undersupervision")
                    || status.endsWith("/accredited"))) {
                continue;
            }
            NodeList certs = service.getElementsByTagNameNS(NS, "X509Certificate");
            for (int j = 0; j < certs.getLength(); j++) {
                byte[] der = Base64.getMimeDecoder().decode(certs.item(j).getTextContent().trim());
                result.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
            }
        }
        return result;
    }

    private static Document read(URL url) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try (InputStream in = url.openStream()) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(NS, name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
