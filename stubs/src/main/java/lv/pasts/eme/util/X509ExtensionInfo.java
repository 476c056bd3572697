/*
 * Stand-in for the PKI library's certificate extension reader, written for this project from its callers:
 * readable names and values of the critical and non-critical extensions of a certificate.
 */
package lv.pasts.eme.util;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1OctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Primitive;
import lv.eparaksts.org.bouncycastle.v170.asn1.util.ASN1Dump;

public class X509ExtensionInfo {

    private static final Map<String, String> NAMES = new HashMap<>();

    private static final String[] KEY_USAGES = {"Digital Signature", "Non-Repudiation", "Key Encipherment",
        "Data Encipherment", "Key Agreement", "Certificate Signing", "CRL Signing", "Encipher Only",
        "Decipher Only"};

    static {
        NAMES.put("2.5.29.9", "Subject Directory Attributes");
        NAMES.put("2.5.29.14", "Subject Key Identifier");
        NAMES.put("2.5.29.15", "Key Usage");
        NAMES.put("2.5.29.17", "Subject Alternative Name");
        NAMES.put("2.5.29.18", "Issuer Alternative Name");
        NAMES.put("2.5.29.19", "Basic Constraints");
        NAMES.put("2.5.29.31", "CRL Distribution Points");
        NAMES.put("2.5.29.32", "Certificate Policies");
        NAMES.put("2.5.29.35", "Authority Key Identifier");
        NAMES.put("2.5.29.37", "Extended Key Usage");
        NAMES.put("1.3.6.1.5.5.7.1.1", "Authority Information Access");
        NAMES.put("1.3.6.1.5.5.7.1.3", "Qualified Certificate Statements");
        NAMES.put("1.3.6.1.5.5.7.3.1", "Server Authentication");
        NAMES.put("1.3.6.1.5.5.7.3.2", "Client Authentication");
        NAMES.put("1.3.6.1.5.5.7.3.3", "Code Signing");
        NAMES.put("1.3.6.1.5.5.7.3.4", "Secure Email");
        NAMES.put("1.3.6.1.5.5.7.3.8", "Time Stamping");
        NAMES.put("1.3.6.1.5.5.7.3.9", "OCSP Signing");
        NAMES.put("1.3.6.1.4.1.311.20.2.2", "Smart Card Logon");
        NAMES.put("2.5.29.37.0", "Any Extended Key Usage");
    }

    private final String name;
    private final String value;

    private X509ExtensionInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The readable name of an extension or key purpose OID, or the OID itself when unknown. */
    public static String getName(String oid) {
        return NAMES.getOrDefault(oid, oid);
    }

    public static List<X509ExtensionInfo> getCriticalExtensionInfo(X509Certificate cert) {
        return infos(cert, cert.getCriticalExtensionOIDs());
    }

    public static List<X509ExtensionInfo> getNonCriticalExtensionInfo(X509Certificate cert) {
        return infos(cert, cert.getNonCriticalExtensionOIDs());
    }

    private static List<X509ExtensionInfo> infos(X509Certificate cert, Set<String> oids) {
        List<X509ExtensionInfo> list = new ArrayList<>();
        if (oids != null) {
            for (String oid : oids) {
                list.add(new X509ExtensionInfo(getName(oid), describe(cert, oid)));
            }
        }
        return list;
    }

    private static String describe(X509Certificate cert, String oid) {
        try {
            if ("2.5.29.15".equals(oid)) {
                StringBuilder sb = new StringBuilder();
                boolean[] ku = cert.getKeyUsage();
                for (int i = 0; i < ku.length && i < KEY_USAGES.length; i++) {
                    if (ku[i]) {
                        sb.append(sb.length() > 0 ? ", " : "").append(KEY_USAGES[i]);
                    }
                }
                return sb.toString();
            }
            if ("2.5.29.37".equals(oid)) {
                StringBuilder sb = new StringBuilder();
                for (String purpose : cert.getExtendedKeyUsage()) {
                    String n = getName(purpose);
                    sb.append(sb.length() > 0 ? ", " : "").append(n.equals(purpose) ? purpose : n + " (" + purpose + ")");
                }
                return sb.toString();
            }
            if ("2.5.29.19".equals(oid)) {
                int len = cert.getBasicConstraints();
                return len < 0 ? "Subject Type=End Entity" : "Subject Type=CA, Path Length Constraint="
                        + (len == Integer.MAX_VALUE ? "None" : String.valueOf(len));
            }
            byte[] ext = cert.getExtensionValue(oid);
            ASN1Primitive inner = ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets());
            return ASN1Dump.dumpAsString(inner).trim();
        } catch (CertificateParsingException | java.io.IOException | RuntimeException e) {
            return e.getMessage();
        }
    }
}
