// Stand-in for the eparaksts signature helper library, written for this project from its callers: texts (Latvian, else English) for a signature's qualification and its legal basis under eIDAS.
package lv.eparaksts.helpers;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Encodable;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1OctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Primitive;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Sequence;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.qualified.QCStatement;
import lv.eparaksts.validation.SignatureValidationResult;
import lv.eparaksts.validation.ValidationStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The qualification is read from the QC statements of the signing certificate kept in the result
 * (ETSI EN 319 412-5): QcCompliance with QcSSCD = qualified, QcCompliance alone = supported by a
 * qualified certificate, none = advanced; QcType eseal makes it a seal. Trusted lists are not
 * consulted; a result that is not PASSED is marked unconfirmed and gets only the general legal
 * basis. A null result, a failed signature or a result without certificate gives "".
 */
public class ValidationHelper {

    private static final Logger log = LogManager.getLogger(ValidationHelper.class);

    private static final ASN1ObjectIdentifier QC_COMPLIANCE = new ASN1ObjectIdentifier("0.4.0.1862.1.1");
    private static final ASN1ObjectIdentifier QC_SSCD = new ASN1ObjectIdentifier("0.4.0.1862.1.4");
    private static final ASN1ObjectIdentifier QC_TYPE = new ASN1ObjectIdentifier("0.4.0.1862.1.6");
    private static final ASN1ObjectIdentifier QC_TYPE_ESEAL = new ASN1ObjectIdentifier("0.4.0.1862.1.6.2");

    private enum Level { QUALIFIED, QC, ADVANCED }

    private ValidationHelper() {
    }

    public static String getSignatureQualificationText(Locale locale, SignatureValidationResult result) {
        X509Certificate certificate = usableCertificate(result);
        if (certificate == null) {
            return "";
        }
        boolean lv = isLatvian(locale);
        boolean seal = hasStatement(certificate, QC_TYPE_ESEAL);
        String unconfirmed = result.getStatus() == ValidationStatus.PASSED ? "" : (lv ? " (nav apstiprināts)" : " (unconfirmed)");
        return levelText(level(certificate), seal, lv) + unconfirmed;
    }

    private static String levelText(Level level, boolean seal, boolean lv) {
        switch (level) {
        case QUALIFIED:
            return seal
                    ? (lv ? "Kvalificēts elektroniskais zīmogs (QESeal)" : "Qualified electronic seal (QESeal)")
                    : (lv ? "Kvalificēts elektroniskais paraksts (QES)" : "Qualified electronic signature (QES)");
        case QC:
            return seal
                    ? (lv ? "Uzlabots elektroniskais zīmogs ar kvalificētu sertifikātu (AdESeal/QC)"
                            : "Advanced electronic seal with a qualified certificate (AdESeal/QC)")
                    : (lv ? "Uzlabots elektroniskais paraksts ar kvalificētu sertifikātu (AdES/QC)"
                            : "Advanced electronic signature with a qualified certificate (AdES/QC)");
        default:
            return seal
                    ? (lv ? "Uzlabots elektroniskais zīmogs (AdESeal)" : "Advanced electronic seal (AdESeal)")
                    : (lv ? "Uzlabots elektroniskais paraksts (AdES)" : "Advanced electronic signature (AdES)");
        }
    }

    public static String getLegalBasisText(Locale locale, SignatureValidationResult result) {
        X509Certificate certificate = usableCertificate(result);
        if (certificate == null) {
            return "";
        }
        boolean lv = isLatvian(locale);
        boolean seal = hasStatement(certificate, QC_TYPE_ESEAL);
        // Only a fully confirmed qualified signature gets the stronger article.
        boolean qualified = level(certificate) == Level.QUALIFIED && result.getStatus() == ValidationStatus.PASSED;
        if (seal) {
            return qualified
                    ? (lv ? "Saskaņā ar Regulas (ES) Nr. 910/2014 (eIDAS) 35. panta 2. punktu kvalificētam elektroniskajam zīmogam piemīt datu integritātes un to izcelsmes pareizības prezumpcija."
                            : "Under Article 35(2) of Regulation (EU) No 910/2014 (eIDAS), a qualified electronic seal enjoys the presumption of integrity and of correct origin of the data it is linked to.")
                    : (lv ? "Saskaņā ar Regulas (ES) Nr. 910/2014 (eIDAS) 35. panta 1. punktu elektroniskajam zīmogam nevar liegt tiesisko spēku un pieņemamību par pierādījumu tikai tāpēc, ka tas ir elektronisks vai nav kvalificēts."
                            : "Under Article 35(1) of Regulation (EU) No 910/2014 (eIDAS), an electronic seal may not be denied legal effect or admissibility as evidence only because it is electronic or not qualified.");
        }
        return qualified
                ? (lv ? "Saskaņā ar Regulas (ES) Nr. 910/2014 (eIDAS) 25. panta 2. punktu kvalificētam elektroniskajam parakstam ir tādas pašas tiesiskās sekas kā pašrocīgam parakstam."
                        : "Under Article 25(2) of Regulation (EU) No 910/2014 (eIDAS), a qualified electronic signature has the same legal effect as a handwritten signature.")
                : (lv ? "Saskaņā ar Regulas (ES) Nr. 910/2014 (eIDAS) 25. panta 1. punktu elektroniskajam parakstam nevar liegt tiesisko spēku un pieņemamību par pierādījumu tikai tāpēc, ka tas ir elektronisks vai nav kvalificēts."
                        : "Under Article 25(1) of Regulation (EU) No 910/2014 (eIDAS), an electronic signature may not be denied legal effect or admissibility as evidence only because it is electronic or not qualified.");
    }

    private static X509Certificate usableCertificate(SignatureValidationResult result) {
        if (result == null || result.getStatus() == ValidationStatus.FAILED) {
            return null;
        }
        return result.getSigningCertificate();
    }

    private static boolean isLatvian(Locale locale) {
        return locale != null && "lv".equals(locale.getLanguage());
    }

    private static Level level(X509Certificate certificate) {
        if (!hasStatement(certificate, QC_COMPLIANCE)) {
            return Level.ADVANCED;
        }
        return hasStatement(certificate, QC_SSCD) ? Level.QUALIFIED : Level.QC;
    }

    /**
     * True if the certificate has the QC statement, or (for a QcType value) lists that type.
     */
    private static boolean hasStatement(X509Certificate certificate, ASN1ObjectIdentifier oid) {
        byte[] value = certificate.getExtensionValue(Extension.qCStatements.getId());
        if (value == null) {
            return false;
        }
        try {
            ASN1Sequence statements = ASN1Sequence.getInstance(
                    ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets()));
            for (ASN1Encodable element : statements) {
                QCStatement statement = QCStatement.getInstance(element);
                if (statement.getStatementId().equals(oid)) {
                    return true;
                }
                if (statement.getStatementId().equals(QC_TYPE) && statement.getStatementInfo() != null) {
                    for (ASN1Encodable type : ASN1Sequence.getInstance(statement.getStatementInfo())) {
                        if (oid.equals(type)) {
                            return true;
                        }
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Unreadable QC statements: " + e.getMessage());
        }
        return false;
    }
}
