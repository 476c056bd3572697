/*
 * Stand-in for a smart card, written for this project from its callers: a folder of software tokens.
 *
 * The folder is the setting "card.dir" (default ~/.euso/card); no folder means no card. Files:
 *   card.properties        optional: label, serial, pin.min.length (4), pin.max.length (12),
 *                          pin.tries (3), puk.tries (10)
 *   auth.p12, sign.p12     PKCS#12 with the key of PIN 1 (authentication) / PIN 2 (signing); password = PIN
 *   auth-puk.p12, sign-puk.p12  the same key with password = PUK, used by unlockPIN
 *   auth.cer, sign.cer     the certificates, readable without a PIN (DER or PEM)
 *   state.properties       retry counters, kept by this stand-in
 */
package lv.eme.pkcs11;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import lv.eparaksts.conf.ConfigManager;

final class SoftCard {

    static final String DIR_SETTING = "card.dir";

    /** All token state changes of all cards go through this lock. */
    static final Object LOCK = new Object();

    final File dir;
    final String label;
    final String serial;
    final int minPinLen;
    final int maxPinLen;
    final int pinTries;
    final int pukTries;

    private SoftCard(File dir, Properties p) {
        this.dir = dir;
        this.label = p.getProperty("label", dir.getName());
        this.serial = p.getProperty("serial", dir.getName());
        this.minPinLen = Integer.parseInt(p.getProperty("pin.min.length", "4"));
        this.maxPinLen = Integer.parseInt(p.getProperty("pin.max.length", "12"));
        this.pinTries = Integer.parseInt(p.getProperty("pin.tries", "3"));
        this.pukTries = Integer.parseInt(p.getProperty("puk.tries", "10"));
    }

    static File directory() {
        String def = new File(new File(System.getProperty("user.home"), ".euso"), "card").getPath();
        return new File(ConfigManager.getProperty(DIR_SETTING, def));
    }

    /** The card in the configured folder, or null when there is none. */
    static SoftCard open() {
        File dir = directory();
        if (!dir.isDirectory()) {
            return null;
        }
        return new SoftCard(dir, load(new File(dir, "card.properties")));
    }

    File file(String name) {
        return new File(dir, name);
    }

    /** Tries left for a counter; a counter never written is full. */
    int triesLeft(String counter, int max) {
        synchronized (LOCK) {
            String v = load(file("state.properties")).getProperty(counter);
            return v != null ? Integer.parseInt(v) : max;
        }
    }

    void setTriesLeft(String counter, int left) {
        synchronized (LOCK) {
            Properties state = load(file("state.properties"));
            state.setProperty(counter, String.valueOf(left));
            File tmp = file("state.properties.tmp");
            try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
                state.store(out, "retry counters");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            replace(tmp, file("state.properties"));
        }
    }

    static void replace(File tmp, File target) {
        try {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Properties load(File f) {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }
}
