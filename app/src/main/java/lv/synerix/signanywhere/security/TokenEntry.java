package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.pasts.eme.util.X509CertificateInfo;

/**
 * Class that combines all certificates from one token, 
 * including PIN1 & PIN2 tokens.<br><br>
 * 
 * Presents PIN1 and PIN2 tokens and combines them for display in the GUI.
 */
public class TokenEntry {
    
    /**
     * Token with PIN 1.
     */
    private CryptoToken pin1Token;
    
    /**
     * Token with PIN2.
     */
    private CryptoToken pin2Token;

    /**
     * Every certificate from both tokens.
     */
    private List<CryptoTokenCertificate> certificates;

    /**
     * Token serial with appended certificate owner.
     */
    private String serial;
    
    /**
     * Token label with appended certificate owner.
     */
    private String label;

    
    /**
     * A token whose label carries the PIN 2 marker fills the PIN 2 slot; any other token fills PIN
     * 1.
     */
    public TokenEntry(CryptoToken token) {
        
        // Token data
        if (PinLabels.hasPin2Marker(token.getTokenLabel())) {
            pin2Token = token;
        } else {
            pin1Token = token;
        }
        
        serial = token.getTokenSerial();
        // Both PIN markers are stripped so the PIN 1 and PIN 2 tokens of one card end up with the
        // same label.
        label = token.getTokenLabel();
        
        // This is needed to create a label which represents both PINs
        label = label.replace("(PIN 1)", "").trim(); //$NON-NLS-1$
        label = label.replace("(PIN 2)", "").trim(); //$NON-NLS-1$

        // Certificates
        certificates = token.getCertificates();
        // The first certificate's common name is appended to both serial and label. For example,
        // serial 0001 and label "Card (PIN 2)" become "0001-X" and "Card (X)". Without a
        // certificate or common name, both stay as the token gives them.
        if (certificates != null && certificates.size() != 0) {

            // Append owner name
            X509Certificate cer = certificates.get(0).getCertificate();
            X500Principal subject = cer.getSubjectX500Principal();
            String cn = X509CertificateInfo.getCommonName(subject);
            if (cn != null) {
     
                serial = serial + "-" + cn; //$NON-NLS-1$
                label = label + " (" + cn + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
    
    
    public List<CryptoTokenCertificate> getCertificates() {
        return certificates;
    }
    
    public String getSerial() {        
        return serial;        
    }
    
    public String getLabel() {        
        return label;        
    }
    
    public CryptoToken getPin1Token() {        
        return pin1Token;        
    }
    
    public CryptoToken getPin2Token() {        
        return pin2Token;        
    }


    /**
     * Merge with a token from the same card.
     * 
     * @param te A token entry to merge with
     * @return true if merged successfully, false if not.
     */
    public boolean mergeWith(TokenEntry te) {

        // Entries merge only when the serial, including any appended common name, matches exactly.
        if (serial.equals(te.getSerial())) {
            
            // Different PINs, same card
            if (te.pin1Token != null) {
                if (pin1Token != null) {
                    // A card may supply at most one token per PIN; a second one is rejected.
                    throw new RuntimeException("PIN 1 ambiguous: " + label); //$NON-NLS-1$
                }
                
                pin1Token = te.pin1Token;
            }
            
            if (te.pin2Token != null) {
                if (pin2Token != null) {
                    throw new RuntimeException("PIN 2 ambiguous: " + label); //$NON-NLS-1$
                }
                
                pin2Token = te.pin2Token;
            }
            
            // The other entry's certificates are appended to the list held here.
            certificates.addAll(te.getCertificates());
            
            return true;
        }
        
        return false;
    }
    
    
    @Override
    public String toString() {
        return label;
    }
    
}
