package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.eparaksts.validation.SignatureProfile;
import lv.synerix.signanywhere.AppPreferences;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.OCSPClient;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.util.X509CertificateInfo;
import lv.pasts.eme.util.X509ExtensionInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * Certificate related helper methods.
 */
public class CertificateUtils {
    
    private static final Logger LOG = LogManager.getLogger(CertificateUtils.class);

    
    /**
     * Describe the certificate purpose.
     * 
     * @param cert A certificate to describe
     * @return A human readable purpose of the certificate
     */
    public static String describePurpose(X509Certificate cert) {
        
        // Document signing certificate
        if (X509CertificateInfo.isDocumentSigningCertificate(cert)) {
            
            // Document signing takes precedence when a certificate qualifies as both document
            // signing and client authentication.
            return LocalizedStrings.getString("CertificateUtils.9");
        }
        
        // Authentication
        if (X509CertificateInfo.isClientAuthenticationCertificate(cert)) {
            
            return LocalizedStrings.getString("CertificateUtils.5");
        }
        
        // When neither matches, falls back to listing the extended key usages, which may be empty.
        return describeExtendedKeyUsage(cert);
    }
    
    
    /**
     * Describe the extended key usages of the certificate as a comma separated list.
     * 
     * @param cert A certificate to describe
     * @return The description, empty if there is none
     */
    @SuppressWarnings("nls")
    private static String describeExtendedKeyUsage(X509Certificate cert) {
        
        // Stays empty when the certificate has no extended key usage extension, since
        // getExtendedKeyUsage then returns null.
        String s = "";
        
        try {
            // If it's not proper use and has some other EKU - describe those...
            List<String> ekus = cert.getExtendedKeyUsage();
            if (ekus != null) {
                Map<String, String> oids = oidNames();
                for (String oid : ekus) {
                    
                    // We have a know name or a placeholder to omit
                    String name = oids.get(oid);
                    if (name == null) {
                        
                        // Locate or create
                        name = X509ExtensionInfo.getName(oid);
                        // A name equal to the OID means no readable name was found, so the
                        // localized placeholder wraps the OID.
                        if (name == null || name.equals(oid)) {
                            
                            // Set custom
                            String tmp = LocalizedStrings.getString("CertificateUtils.1");
                            name = MessageFormat.format(tmp, oid);
                        }
                    } else if (name.length() == 0) {
                    
                        // An empty name in oidNames hides that usage entirely.
                        continue; // Omit
                    }
                    // Client authentication plus e-mail protection yields only the client
                    // authentication name. Two named usages are joined as "A, B".
                    s += ((s.length() == 0) ? "" : ", ") + name;
                }
            }
            
        } catch (Exception e) {
            // A parse failure keeps the names gathered so far.
            LOG.error(e.getMessage(), e);
        }
        
        return s;
    }

    
    /**
     * Names for known extended key usage OIDs; an empty name omits the usage.
     * 
     * @return The map of OIDs to names
     */
    @SuppressWarnings("nls")
    private static Map<String, String> oidNames() {
        
        // Built on each call, reading the localized strings at that time.
        Map<String, String> oids = new HashMap<String, String>();
        
        // Static names
        oids.put("1.3.6.1.5.5.7.3.2", LocalizedStrings.getString("CertificateUtils.5")); // Client authentication
        oids.put("1.3.6.1.5.5.7.3.4", ""); // E-mail protection, omitted
        oids.put("1.3.6.1.4.1.311.10.3.4", LocalizedStrings.getString("CertificateUtils.8")); // Encrypting file system
        oids.put("1.3.6.1.4.1.311.10.3.12", LocalizedStrings.getString("CertificateUtils.9")); // Document signing
       
        return oids;
    }

    
    /**
     * Validate using the configured method.
     * 
     * @param trust A TrustStore instance to use
     * @param cert A certificate to check
     * @param date A date for verifying expiry periods
     */
    public static void validateStatus(TrustStore trust, X509Certificate cert, Date date) {
        
        // Returns normally when the status is good. refreshStatus maps thrown exceptions to row
        // statuses.
        SignatureProfile profile = AppPreferences.getSignatureProfile();
        // The basic signature profile checks revocation by CRL; every other profile uses OCSP.
        if (SignatureProfile.BASIC_SIGNATURE.equals(profile)) {
     
            // CRL
            CertValidator validator = new CertValidator(trust);
            validator.setTargetCertCrlEnabled(true);
            validator.validateCertStatusUsingCRL(cert, date);            
        } else {
            
            // OCSP
            OCSPClient client = new OCSPClient(trust, false);
            CertValidator.validateCertStatusUsingOCSP(cert, date, client);
        }
    }
    
}
