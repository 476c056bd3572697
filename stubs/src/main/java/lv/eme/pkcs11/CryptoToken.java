/*
 * Stand-in for the PKCS#11 library's token, written for this project from its callers:
 * one PIN-protected half of the software card (see SoftCard) with real PIN/PUK checks and retry counters.
 */
package lv.eme.pkcs11;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CryptoToken {

    private static final Logger log = LogManager.getLogger(CryptoToken.class);

    private final SoftCard card;
    private final String name;
    private final int pinNumber;

    CryptoToken(SoftCard card, String name, int pinNumber) {
        this.card = card;
        this.name = name;
        this.pinNumber = pinNumber;
    }

    public String getTokenLabel() {
        return card.label + " (PIN " + pinNumber + ")";
    }

    public String getTokenSerial() {
        return card.serial;
    }

    /** The certificates on the token (public objects, no PIN needed); a new mutable list. */
    public List<CryptoTokenCertificate> getCertificates() {
        List<CryptoTokenCertificate> list = new ArrayList<>();
        X509Certificate cert = readCertificate();
        if (cert != null) {
            list.add(new CryptoTokenCertificate(this, cert));
        }
        return list;
    }

    public CryptoTokenInfo getTokenInfo() {
        return new CryptoTokenInfo(getTokenLabel(), getTokenSerial(), card.minPinLen, card.maxPinLen,
                card.triesLeft(pinCounter(), card.pinTries), card.pinTries,
                card.triesLeft(pukCounter(), card.pukTries), card.pukTries);
    }

    /** The JCA signature names the token key can do, from the key type of its certificate. */
    public Set<String> getSignatureAlgorithms() {
        X509Certificate cert = readCertificate();
        if (cert == null) {
            return Collections.emptySet();
        }
        String alg = cert.getPublicKey().getAlgorithm();
        Set<String> set = new LinkedHashSet<>();
        String suffix = "RSA".equals(alg) ? "RSA" : ("EC".equals(alg) ? "ECDSA" : null);
        if (suffix != null) {
            for (String digest : new String[] {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512"}) {
                set.add(digest + "with" + suffix);
            }
        }
        return set;
    }

    public void changePIN(char[] pin, char[] newPin) {
        synchronized (SoftCard.LOCK) {
            KeyStore ks = open(keyFile(), pin, pinCounter(), card.pinTries, "PIN");
            checkNewPin(newPin);
            write(keyFile(), ks, pin, newPin);
            log.info("changePIN: " + getTokenLabel());
        }
    }

    /** Sets a new PIN with the PUK and clears the PIN retry counter. */
    public void unlockPIN(char[] puk, char[] newPin) {
        synchronized (SoftCard.LOCK) {
            if (!pukFile().isFile()) {
                throw new CryptoTokenException("token has no PUK: " + getTokenLabel(), CryptoTokenException.GENERAL,
                        getTokenLabel());
            }
            KeyStore ks = open(pukFile(), puk, pukCounter(), card.pukTries, "PUK");
            checkNewPin(newPin);
            write(keyFile(), ks, puk, newPin);
            card.setTriesLeft(pinCounter(), card.pinTries);
            log.info("unlockPIN: " + getTokenLabel());
        }
    }

    /**
     * The key of the certificate, unlocked with the PIN the callback gives; asks again after a wrong PIN.
     * Null when the callback cancels. Like a card signing key that needs its PIN for every use, each call
     * asks the callback, which may answer from its own PIN cache.
     */
    public CryptoTokenPrivateKey getPrivateKey(CryptoTokenCertificate certificate, CryptoTokenCallback callback) {
        synchronized (this) {
            boolean repeat = false;
            while (true) {
                char[] pin = callback.getUserPIN(getTokenInfo(), 0, certificate.getCertificate(), repeat);
                if (pin == null) {
                    return null;
                }
                try {
                    return login(pin);
                } catch (CryptoTokenException e) {
                    if (e.getReason() != CryptoTokenException.PIN_INCORRECT) {
                        throw e;
                    }
                    repeat = true;
                }
            }
        }
    }

    /** Replaces the token certificate with a new one for the same key (checked by a test signature). */
    public void recertify(CryptoTokenPrivateKey key, X509Certificate certificate) {
        try {
            String alg = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            byte[] challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);
            Signature s = Signature.getInstance(alg);
            s.initSign(key.getKey());
            s.update(challenge);
            byte[] sig = s.sign();
            s.initVerify(certificate.getPublicKey());
            s.update(challenge);
            if (key.getToken() != this || !s.verify(sig)) {
                throw new CryptoTokenException("certificate does not match the token key", CryptoTokenException.GENERAL,
                        getTokenLabel());
            }
            synchronized (SoftCard.LOCK) {
                File tmp = card.file(name + ".cer.tmp");
                Files.write(tmp.toPath(), certificate.getEncoded());
                SoftCard.replace(tmp, certFile());
            }
            log.info("recertify: " + getTokenLabel() + ": " + certificate.getSubjectX500Principal());
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoTokenException("recertify failed: " + e.getMessage(), CryptoTokenException.GENERAL,
                    getTokenLabel(), e);
        }
    }

    private CryptoTokenPrivateKey login(char[] pin) {
        TokenProvider.install();
        synchronized (SoftCard.LOCK) {
            KeyStore ks = open(keyFile(), pin, pinCounter(), card.pinTries, "PIN");
            try {
                return CryptoTokenPrivateKey.of(this, (PrivateKey) ks.getKey(keyAlias(ks), pin));
            } catch (GeneralSecurityException e) {
                throw new CryptoTokenException("cannot read the token key: " + e.getMessage(),
                        CryptoTokenException.GENERAL, getTokenLabel(), e);
            }
        }
    }

    /** Opens a key file with a PIN or PUK, counting a wrong one down; the counter locks at zero. */
    private KeyStore open(File file, char[] secret, String counter, int tries, String what) {
        int left = card.triesLeft(counter, tries);
        if (left <= 0) {
            throw new CryptoTokenException(what + " is locked", CryptoTokenException.PIN_LOCKED, getTokenLabel());
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, secret != null ? secret : new char[0]);
            card.setTriesLeft(counter, tries);
            return ks;
        } catch (IOException e) {
            if (!(e.getCause() instanceof UnrecoverableKeyException)) {
                throw new CryptoTokenException("cannot read " + file.getName() + ": " + e.getMessage(),
                        CryptoTokenException.GENERAL, getTokenLabel(), e);
            }
            left--;
            card.setTriesLeft(counter, left);
            log.debug("open: wrong " + what + " for " + getTokenLabel() + ", tries left: " + left);
            if (left <= 0) {
                throw new CryptoTokenException("wrong " + what + ", " + what + " now locked",
                        CryptoTokenException.PIN_LOCKED, getTokenLabel());
            }
            throw new CryptoTokenException("wrong " + what, CryptoTokenException.PIN_INCORRECT, getTokenLabel());
        } catch (GeneralSecurityException e) {
            throw new CryptoTokenException("cannot read " + file.getName() + ": " + e.getMessage(),
                    CryptoTokenException.GENERAL, getTokenLabel(), e);
        }
    }

    private void checkNewPin(char[] newPin) {
        if (newPin == null || newPin.length < card.minPinLen || newPin.length > card.maxPinLen) {
            throw new CryptoTokenException("new PIN must have " + card.minPinLen + " to " + card.maxPinLen
                    + " characters", CryptoTokenException.PIN_LEN_RANGE, getTokenLabel());
        }
    }

    /** Writes the key of a key store opened with secret to the PIN key file, protected by the new PIN. */
    private void write(File target, KeyStore source, char[] secret, char[] newPin) {
        File tmp = card.file(target.getName() + ".tmp");
        try {
            String alias = keyAlias(source);
            Key key = source.getKey(alias, secret);
            writeKey(tmp, alias, (PrivateKey) key, source.getCertificateChain(alias), newPin);
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoTokenException("cannot write the key: " + e.getMessage(), CryptoTokenException.GENERAL,
                    getTokenLabel(), e);
        }
        SoftCard.replace(tmp, target);
    }

    private static void writeKey(File file, String alias, PrivateKey key, Certificate[] chain, char[] pin)
            throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(alias, key, pin, chain);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            ks.store(out, pin);
        }
    }

    private static String keyAlias(KeyStore ks) throws GeneralSecurityException {
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            if (ks.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new UnrecoverableKeyException("no key entry");
    }

    private X509Certificate readCertificate() {
        File f = certFile();
        if (!f.isFile()) {
            return null;
        }
        try (InputStream in = Files.newInputStream(f.toPath())) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoTokenException("cannot read " + f.getName() + ": " + e.getMessage(),
                    CryptoTokenException.GENERAL, getTokenLabel(), e);
        }
    }

    private File keyFile() {
        return card.file(name + ".p12");
    }

    private File pukFile() {
        return card.file(name + "-puk.p12");
    }

    private File certFile() {
        return card.file(name + ".cer");
    }

    private String pinCounter() {
        return name + ".pin.left";
    }

    private String pukCounter() {
        return name + ".puk.left";
    }

    @Override
    public String toString() {
        return getTokenLabel() + " [" + getTokenSerial() + "]";
    }
}
