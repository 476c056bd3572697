/*
 * Stand-in for the PKI library's smart card access, written for this project from its callers:
 * the certificates and keys of the card's tokens under card aliases, PINs asked through the callback.
 */
package lv.pasts.eme.smartcard;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.eme.pkcs11.CryptoTokenException;
import lv.eme.pkcs11.CryptoTokenInfo;
import lv.eme.pkcs11.TokenManager;
import lv.eme.pkcs11.TokenProvider;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CardAccessor implements KeyAccessor {

    private static final Logger log = LogManager.getLogger(CardAccessor.class);

    private CardAccessorCallback callback;
    /** Alias to token certificate, read once until reset. */
    private Map<String, CryptoTokenCertificate> entries;
    private final Map<String, CryptoToken> tokens = new HashMap<>();

    private CardAccessor(CardAccessorCallback callback) {
        this.callback = callback;
    }

    public static CardAccessor getInstance(CardAccessorCallback callback) {
        TokenProvider.install();
        return new CardAccessor(callback);
    }

    public synchronized void setCardAccessorCallback(CardAccessorCallback callback) {
        this.callback = callback;
    }

    /** Forgets the tokens; the card is read again on next use. */
    public synchronized void reset() {
        entries = null;
        tokens.clear();
    }

    @Override
    public boolean containsAlias(String alias) {
        return entries().containsKey(alias);
    }

    @Override
    public X509Certificate getCertificate(String alias) {
        CryptoTokenCertificate c = entries().get(alias);
        return c != null ? c.getCertificate() : null;
    }

    @Override
    public CertificateEntry[] getClientAuthenticationCertificateEntries() {
        return select(false);
    }

    @Override
    public CertificateEntry[] getDocumentSigningCertificateEntries() {
        return select(true);
    }

    @Override
    public String selectClientAuthenticationCertificate() {
        CertificateEntry e = callback.selectClientAuthenticationCertificate(requireCard(select(false)));
        return e != null ? e.getAlias() : null;
    }

    @Override
    public String selectDocumentSigningCertificate() {
        CertificateEntry e = callback.selectDocumentSigningCertificate(requireCard(select(true)));
        return e != null ? e.getAlias() : null;
    }

    /** The key of the alias after the PIN from the callback; null when cancelled or unknown. */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        CryptoTokenCertificate cert = entries().get(alias);
        if (cert == null) {
            return null;
        }
        CryptoToken token;
        CardAccessorCallback cb;
        synchronized (this) {
            token = tokens.get(alias);
            cb = callback;
        }
        return token.getPrivateKey(cert, (CryptoTokenInfo info, long keyID, X509Certificate c, boolean repeat) ->
                cb.getCardPIN(info.getSerialNumber(), info.getLabel(), keyID, c, repeat));
    }

    /** Signs with SHA-256 and the key's own scheme (RSA PKCS#1 v1.5 or ECDSA). */
    @Override
    public byte[] signData(byte[] data, String alias) {
        PrivateKey key = getPrivateKey(alias);
        if (key == null) {
            return null;
        }
        try {
            Signature s = Signature.getInstance("EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (Exception e) {
            throw new CryptoTokenException("signing failed: " + e.getMessage(), CryptoTokenException.GENERAL, null, e);
        }
    }

    @Override
    public KeyStore.Builder getKeyStoreBuilder(String alias) {
        return getKeyStoreBuilder();
    }

    /** A key store of the card aliases; getKey asks for the PIN (the password argument is not used). */
    public KeyStore.Builder getKeyStoreBuilder() {
        KeyStore ks = new KeyStore(new CardKeyStore(), null, "CARD") {
        };
        try {
            ks.load(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return KeyStore.Builder.newInstance(ks, new KeyStore.PasswordProtection(null));
    }

    private synchronized Map<String, CryptoTokenCertificate> entries() {
        if (entries == null) {
            Map<String, CryptoTokenCertificate> map = new LinkedHashMap<>();
            for (CryptoToken token : TokenManager.getInstance().getAvailableTokens(true)) {
                for (CryptoTokenCertificate c : token.getCertificates()) {
                    String alias = CertificateEntry.formatAlias(token.getTokenLabel(), token.getTokenSerial(), null,
                            c.getCertificate());
                    map.put(alias, c);
                    tokens.put(alias, token);
                }
            }
            log.debug("entries: " + map.keySet());
            entries = map;
        }
        return entries;
    }

    private CertificateEntry[] select(boolean signing) {
        List<CertificateEntry> list = new ArrayList<>();
        for (Map.Entry<String, CryptoTokenCertificate> e : entries().entrySet()) {
            X509Certificate cert = e.getValue().getCertificate();
            boolean match = signing ? X509CertificateInfo.isDocumentSigningCertificate(cert)
                    : X509CertificateInfo.isClientAuthenticationCertificate(cert);
            if (match) {
                list.add(new CertificateEntry(e.getKey(), cert));
            }
        }
        return list.toArray(new CertificateEntry[0]);
    }

    private CertificateEntry[] requireCard(CertificateEntry[] found) {
        if (entries().isEmpty()) {
            throw new CryptoTokenException("no card", CryptoTokenException.NO_TOKEN, null);
        }
        return found;
    }

    /** Read-only key store view of the card. */
    private final class CardKeyStore extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return getPrivateKey(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            X509Certificate c = getCertificate(alias);
            return c != null ? new Certificate[] {c} : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return getCertificate(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            X509Certificate c = getCertificate(alias);
            return c != null ? c.getNotBefore() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("the card is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the card is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("the card is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("the card is read-only");
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries().keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return containsAlias(alias);
        }

        @Override
        public int engineSize() {
            return entries().size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return containsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, CryptoTokenCertificate> e : entries().entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the card is read-only");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
