/*
 * Stand-in for the PKI library's certificate reader, written for this project from its callers:
 * names and attributes of X.500 principals, and the purpose of a certificate from its extensions.
 */
package lv.pasts.eme.util;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Encodable;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1OctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Sequence;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1String;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.AttributeTypeAndValue;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.RDN;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.style.BCStyle;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.qualified.QCStatement;

public final class X509CertificateInfo {

    private static final String EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    /** ETSI EN 319 412-5 QcType "electronic seal". */
    private static final String QCT_ESEAL = "0.4.0.1862.1.6.2";
    private static final String QCS_QCTYPE = "0.4.0.1862.1.6";

    private X509CertificateInfo() {
    }

    public static String getCommonName(X500Principal principal) {
        return getValues(principal).get("CN");
    }

    /** Attribute values by short name (C, CN, O, SERIALNUMBER, GIVENNAME, SURNAME ...); a repeated attribute keeps its first value. */
    public static Map<String, String> getValues(X500Principal principal) {
        Map<String, String> values = new LinkedHashMap<>();
        for (AttributeTypeAndValue atv : attributes(principal)) {
            values.putIfAbsent(shortName(atv.getType()), text(atv.getValue()));
        }
        return values;
    }

    /** The attributes most specific first (CN first), joined by separator; withKeys adds the "CN=" prefixes. */
    public static String getName(X500Principal principal, boolean withKeys, String separator) {
        List<AttributeTypeAndValue> atvs = attributes(principal);
        StringBuilder sb = new StringBuilder();
        for (int i = atvs.size() - 1; i >= 0; i--) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            if (withKeys) {
                sb.append(shortName(atvs.get(i).getType())).append('=');
            }
            sb.append(text(atvs.get(i).getValue()));
        }
        return sb.toString();
    }

    /** Key usage nonRepudiation (contentCommitment). */
    public static boolean isDocumentSigningCertificate(X509Certificate cert) {
        boolean[] ku = cert.getKeyUsage();
        return ku != null && ku.length > 1 && ku[1];
    }

    /** Key usage digitalSignature without nonRepudiation, or extended key usage clientAuth. */
    public static boolean isClientAuthenticationCertificate(X509Certificate cert) {
        boolean[] ku = cert.getKeyUsage();
        if (ku != null && ku[0] && !(ku.length > 1 && ku[1])) {
            return true;
        }
        try {
            List<String> eku = cert.getExtendedKeyUsage();
            return eku != null && eku.contains(EKU_CLIENT_AUTH);
        } catch (CertificateParsingException e) {
            return false;
        }
    }

    /** A qualified certificate statement of type "electronic seal". */
    public static boolean isDigitalSealCertificate(X509Certificate cert) {
        byte[] ext = cert == null ? null : cert.getExtensionValue(Extension.qCStatements.getId());
        if (ext == null) {
            return false;
        }
        ASN1Sequence statements = ASN1Sequence.getInstance(ASN1OctetString.getInstance(ext).getOctets());
        for (ASN1Encodable e : statements) {
            QCStatement st = QCStatement.getInstance(e);
            if (QCS_QCTYPE.equals(st.getStatementId().getId()) && st.getStatementInfo() != null) {
                for (ASN1Encodable type : ASN1Sequence.getInstance(st.getStatementInfo())) {
                    if (QCT_ESEAL.equals(ASN1ObjectIdentifier.getInstance(type).getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static List<AttributeTypeAndValue> attributes(X500Principal principal) {
        List<AttributeTypeAndValue> list = new java.util.ArrayList<>();
        for (RDN rdn : X500Name.getInstance(principal.getEncoded()).getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                list.add(atv);
            }
        }
        return list;
    }

    private static String shortName(ASN1ObjectIdentifier oid) {
        String name = BCStyle.INSTANCE.oidToDisplayName(oid);
        return name != null ? name.toUpperCase() : oid.getId();
    }

    private static String text(ASN1Encodable value) {
        return (value instanceof ASN1String) ? ((ASN1String) value).getString() : value.toString();
    }
}
