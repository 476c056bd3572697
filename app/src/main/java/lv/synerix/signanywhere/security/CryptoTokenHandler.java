/*
 * Supplies PINs and connection helpers for a PKCS#11 crypto token used through the card accessor.
 * Both PIN callbacks funnel into getCardPIN. getCardPIN shows a PIN dialog while holding a lock on
 * a shared PIN cache, and after the user cancels once it keeps answering null until clearCancelled
 * resets the flag. Both certificate selection callbacks return null. createCertRequest builds a
 * PEM-encoded PKCS#10 request from an existing certificate's subject and public key.
 * createSSLSocketFactory picks a TLS protocol from the token's signature algorithms, then builds a
 * socket factory from the card key store.
 */
package lv.synerix.signanywhere.security;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.Stage;

import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;
import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenCallback;
import lv.eme.pkcs11.CryptoTokenInfo;
import lv.eme.pkcs11.TokenProvider;
import lv.eparaksts.org.bouncycastle.v170.asn1.DEROctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.DERPrintableString;
import lv.eparaksts.org.bouncycastle.v170.asn1.pkcs.PKCSObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extensions;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.KeyUsage;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.SubjectPublicKeyInfo;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX500NameUtil;
import lv.eparaksts.org.bouncycastle.v170.openssl.jcajce.JcaPEMWriter;
import lv.eparaksts.org.bouncycastle.v170.operator.OperatorCreationException;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;
import lv.eparaksts.org.bouncycastle.v170.pkcs.PKCS10CertificationRequest;
import lv.eparaksts.org.bouncycastle.v170.pkcs.PKCS10CertificationRequestBuilder;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.PinDialog;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CryptoTokenHandler implements CryptoTokenCallback, CardAccessorCallback {

    static {
        // Runs once when the class loads, before any instance exists, so TokenProvider is set up
        // ahead of any token work done here.
        TokenProvider.install();
    }

    private static final Logger LOG = LogManager.getLogger(CryptoTokenHandler.class);

    /**
     * PINs keyed by string, handed to PinDialog on every prompt; the map also serves as the lock
     * that serialises prompts.
     */
    private final Map<String, char[]> pinCache = new HashMap<>();

    private Stage stage;

    /**
     * Sticky cancel flag, set when a PIN prompt returns null and cleared only by clearCancelled.
     */
    private boolean cancelled = false;

    public CryptoTokenHandler(Stage stage) {
        this.stage = stage;
    }

    @Override
    public char[] getUserPIN(CryptoTokenInfo info, long keyID, X509Certificate signingCert, boolean isRepeat) {
        // Adapts the token callback to the card callback, passing the token's serial number and
        // label as the card identifiers.
        return getCardPIN(info.getSerialNumber(), info.getLabel(), keyID, signingCert, isRepeat);
    }

    @Override
    public char[] getCardPIN(final String tokenSerial, final String tokenLabel, long keyID, X509Certificate signingCert, final boolean isRepeat) {
        // After one cancel, every further PIN request returns null without showing a dialog, so
        // repeated retries stop at the first cancel.
        if (cancelled) {
            return null;
        }
        char[] pin;
        // Holding the pinCache lock keeps two callers from prompting or touching the cache at the
        // same time.
        synchronized (pinCache) {
            pin = PinDialog.getPin(LocalizedStrings.getString("CryptoTokenHelper.0"), stage, tokenSerial, tokenLabel, keyID, signingCert, isRepeat, false, pinCache);
            // A null PIN means the user cancelled the dialog; the flag is set inside the lock so
            // the next caller sees it.
            if (pin == null) {
                LOG.debug("getCardPIN: taskCancelled");
                cancelled = true;
            }
        }
        return pin;
    }

    @Override
    public CertificateEntry selectClientAuthenticationCertificate(final CertificateEntry[] entries) {
        // Always null; this handler makes no certificate choice of its own.
        return null;
    }

    @Override
    public CertificateEntry selectDocumentSigningCertificate(final CertificateEntry[] entries) {
        return null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Must be called before starting a new operation that needs PINs, otherwise getCardPIN keeps
     * returning null.
     */
    public void clearCancelled() {
        cancelled = false;
    }

    public String createCertRequest(final X509Certificate x509Certificate, final PrivateKey privateKey, final String signatureAlgorithmName, final String password) throws IOException, OperatorCreationException {
        final X500Name subject = JcaX500NameUtil.getSubject(x509Certificate);
        // Subject and public key both come from the given certificate, so the request names the
        // same key pair it is signed with below.
        final SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(x509Certificate.getPublicKey().getEncoded());
        final PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(subject, subPubKeyInfo);
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(password));
        final List<Extension> extensions = new ArrayList<>();
        // Requested key usage is digitalSignature, replaced by nonRepudiation alone for document
        // signing certificates; the two bits are never combined.
        int keyUsageValue = KeyUsage.digitalSignature;

        if (X509CertificateInfo.isDocumentSigningCertificate(x509Certificate)) {
            keyUsageValue = KeyUsage.nonRepudiation;
        }
        // The extension is marked non-critical and goes into the request as a PKCS#9
        // extensionRequest attribute.
        extensions.add(new Extension(Extension.keyUsage, false, new DEROctetString(new KeyUsage(keyUsageValue))));
        final Extensions attributes = new Extensions(extensions.toArray(new Extension[0]));
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, attributes);
        // Signed with the given private key through the provider named EME-PKCS#11, so
        // signatureAlgorithmName must be one that provider supports.
        final PKCS10CertificationRequest request = builder.build(
                new JcaContentSignerBuilder(
                        signatureAlgorithmName
                ).setProvider("EME-PKCS#11")
                        .build(privateKey));
        LOG.debug("generateCertRequest: " + request.getSubject());
        return toPem(request);
    }

    public String toPem(Object o) throws IOException {
        final StringWriter str = new StringWriter();
        final JcaPEMWriter pemWrt = new JcaPEMWriter(str);
        pemWrt.writeObject(o);
        // Closing flushes the PEM writer; without it the StringWriter may not yet hold the full
        // PEM text.
        pemWrt.close();
        return str.toString();
    }

    public String resolveSSLProtocol(CryptoToken cryptoToken) {
        final Set<String> signatureAlgorithms = cryptoToken.getSignatureAlgorithms();
        LOG.debug("resolveSSLProtocol: signatureAlgorithms: " + signatureAlgorithms);
        // A token that lists SHA512withRSA gets the generic TLS protocol; any other token gets
        // TLSv1.1.
        final String sslProtocol = signatureAlgorithms.contains("SHA512withRSA")? "TLS" : "TLSv1.1";
        LOG.debug("resolveSSLProtocol: sslProtocol: " + sslProtocol);
        return sslProtocol;
    }

    /**
     * SneakyThrows lets checked key store exceptions escape without being declared.
     */
    @SneakyThrows
    public SSLSocketFactory createSSLSocketFactory(CryptoToken cryptoToken, X509Certificate authCert) {
        final String sslProtocol = resolveSSLProtocol(cryptoToken);
        // Passing this handler as the callback routes any PIN needed to open the key store through
        // getCardPIN.
        final KeyStore.Builder keystore = CardAccessor.getInstance(this).getKeyStoreBuilder();
        // The alias is looked up by certificate; KeyStore returns null when no entry matches
        // authCert.
        final String authCertAlias = keystore.getKeyStore().getCertificateAlias(authCert);
        LOG.debug("createSSLSocketFactory: authCertAlias: " + authCertAlias);
        return HttpClient.createSSLSocketFactory(keystore, authCertAlias, sslProtocol);
    }
}
