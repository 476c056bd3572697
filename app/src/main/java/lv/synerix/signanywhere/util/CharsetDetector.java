/*
 * Guesses whether byte input is UTF-8, windows-1251 or windows-1257 by counting byte statistics,
 * and returns null when no guess clears its thresholds. An instance accumulates counters across
 * successive feed calls, and result then turns them into a charset name, so each input needs a
 * fresh instance and all feeding must come before result. The static detect methods do this over
 * 4096-byte chunks and stop early only when feed reports a UTF-8 byte order mark. dumpCharset
 * prints how a named charset decodes each single byte value.
 */
package lv.synerix.signanywhere.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CharsetDetector {

    private static final Logger LOGGER = LogManager.getLogger(CharsetDetector.class);

    /**
     * Total bytes examined across all feed calls; it stays 0 when the input starts with a byte
     * order mark.
     */
    private int count;

    /**
     * ASCII letters A–Z and a–z only; digits, spaces and punctuation count only in count.
     */
    private int latinCount;
    /**
     * High bytes found in each table; one byte can raise several of these counters at once.
     */
    private int cp1251Count;
    private int cp1257Count;
    private int cp1257Undefined;

    private boolean utf8Bom;
    /**
     * Continuation bytes still expected after the last UTF-8 lead byte; ASCII bytes leave it
     * unchanged.
     */
    private int utf8Remaining;
    /**
     * Complete multi-byte sequences, counted when their last continuation byte arrives.
     */
    private int utf8Valid;
    /**
     * High bytes that fit no pending sequence: continuation bytes with nothing pending, and bytes
     * 0xF8–0xFF.
     */
    private int utf8Invalid;

    /**
     * Returns null after logging if the file cannot be opened or read; the stream is closed in
     * every case.
     */
    public static String detect(File file) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            return detect(fileInputStream);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return null;
        } finally {
            FileUtils.closeQuietly((Closeable) fileInputStream);
        }
    }

    /**
     * Reads until end of stream or until feed reports a byte order mark. The stream is not closed
     * here, and any exception yields null.
     */
    public static String detect(InputStream inputStream) {
        try {
            CharsetDetector detector = new CharsetDetector();

            int m;
            byte[] b = new byte[4096];
            while ((m = inputStream.read(b)) != -1) {
                if (detector.feed(b, 0, m)) {
                    break;
                }
            }

            return detector.result();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns true only when detection can stop. The byte order mark is checked only in the very
     * first chunk, and only if that chunk holds at least three bytes.
     */
    public boolean feed(byte[] b, int off, int len) {

        if (count == 0 && len >= 3) {
            if ((b[off] & 0xFF) == 0xEF && (b[off + 1] & 0xFF) == 0xBB && (b[off + 2] & 0xFF) == 0xBF) {
                utf8Bom = true;
                return true;
            }
        }

        for (int i = off; i < off + len; i++) {
            count++;
            byte p = b[i];
            if (p >= 0) {
                if (LATIN_LETTERS.contains((int) p)) {
                    latinCount++;
                }
            } else {
                // Maps the signed byte to 128..255 for the table lookups, e.g. byte -56 becomes
                // 200 (0xC8).
                int n = p + 256;
                if (CP1251_CHARS.contains(n)) {
                    cp1251Count++;
                }
                if (CP1257_LETTERS.contains(n)) {
                    cp1257Count++;
                }
                if (CP1257_UNDEFINED.contains(n)) {
                    cp1257Undefined++;
                }

                // A lead byte always starts a new expectation and discards any sequence still
                // pending.
                if ((p & 0xE0) == 0xC0) {
                    // 2 bytes
                    utf8Remaining = 1;
                } else if ((p & 0xF0) == 0xE0) {
                    // 3 bytes
                    utf8Remaining = 2;
                } else if ((p & 0xF8) == 0xF0) {
                    // 4 bytes
                    utf8Remaining = 3;
                } else if (utf8Remaining > 0) {
                    if ((p & 0xC0) != 0x80) {
                        utf8Invalid++;
                    } else {
                        // Example: 0xC4 sets one pending byte, then 0x81 brings it to zero and
                        // counts one valid sequence.
                        if (--utf8Remaining == 0) {
                            utf8Valid++;
                        }
                    }
                } else {
                    utf8Invalid++;
                    utf8Remaining = 0;
                }
            }

        }

        return false;
    }

    /**
     * Checks in a fixed order: byte order mark, then the UTF-8 ratio, then windows-1251, then
     * windows-1257.
     */
    public String result() {
        logState();

        if (utf8Bom) {
            return "UTF-8";
        }

        // Share of non-letter bytes that fall in the 1251 table. Example: 100 bytes, 60 letters,
        // 30 table hits gives 30/40 = 0.75. Text that is all letters scores 0 rather than dividing
        // by zero.
        double cp1251Confidence = (count == latinCount) ? 0d : (double) cp1251Count / (count - latinCount);
        LOGGER.debug("cp1251Confidence: " + BigDecimal.valueOf(cp1251Confidence));

        // Table hits plus Latin letters over all bytes, forced to 0 once more than three undefined
        // bytes are seen. Example: 100 bytes, 60 letters, 10 hits gives 0.70.
        double cp1257Confidence = (cp1257Undefined > 3 || count == 0) ? 0d : (double) (cp1257Count + latinCount) / count;
        LOGGER.debug("cp1257Confidence: " + BigDecimal.valueOf(cp1257Confidence));

        // With no high bytes both sides are 0, so this fails. Example: plain ASCII text of 100
        // bytes with 70 letters scores 0 for 1251 and 0.70 for 1257, and yields windows-1257.
        if (utf8Valid > utf8Invalid * 10) {
            return "UTF-8";
        }

        if (cp1251Confidence > 0.3 && cp1251Confidence > cp1257Confidence) {
            return "windows-1251";
        }

        if (cp1257Confidence > 0.3) {
            // Only an exact tie gives null here, because a higher 1251 score above 0.3 would
            // already have returned.
            return (cp1257Confidence > cp1251Confidence) ? "windows-1257" : null;
        }

        return null;
    }

    private void logState() {
        LOGGER.debug("count: " + count);

        LOGGER.debug("latinSet: " + latinCount);
        LOGGER.debug("cp1251set: " + cp1251Count);
        LOGGER.debug("cp1257set: " + cp1257Count);
        LOGGER.debug("cp1257undefined: " + cp1257Undefined);

        LOGGER.debug("utf8bom: " + utf8Bom);
        LOGGER.debug("utf8valid: " + utf8Valid);
        LOGGER.debug("utf8invalid: " + utf8Invalid);
    }

    /**
     * The three high-byte tables hold values in 0x80–0xFF; they are filled by the static block
     * below during class initialization, before any instance can use them.
     */
    private static final Set<Integer> LATIN_LETTERS;
    private static final Set<Integer> CP1257_LETTERS;
    private static final Set<Integer> CP1257_UNDEFINED;
    private static final Set<Integer> CP1251_CHARS;

    static {
        LATIN_LETTERS = new HashSet<Integer>();
        LATIN_LETTERS.add((int) 'A');
        LATIN_LETTERS.add((int) 'B');
        LATIN_LETTERS.add((int) 'C');
        LATIN_LETTERS.add((int) 'D');
        LATIN_LETTERS.add((int) 'E');
        LATIN_LETTERS.add((int) 'F');
        LATIN_LETTERS.add((int) 'G');
        LATIN_LETTERS.add((int) 'H');
        LATIN_LETTERS.add((int) 'I');
        LATIN_LETTERS.add((int) 'J');
        LATIN_LETTERS.add((int) 'K');
        LATIN_LETTERS.add((int) 'L');
        LATIN_LETTERS.add((int) 'M');
        LATIN_LETTERS.add((int) 'N');
        LATIN_LETTERS.add((int) 'O');
        LATIN_LETTERS.add((int) 'P');
        LATIN_LETTERS.add((int) 'Q');
        LATIN_LETTERS.add((int) 'R');
        LATIN_LETTERS.add((int) 'S');
        LATIN_LETTERS.add((int) 'T');
        LATIN_LETTERS.add((int) 'U');
        LATIN_LETTERS.add((int) 'V');
        LATIN_LETTERS.add((int) 'W');
        LATIN_LETTERS.add((int) 'X');
        LATIN_LETTERS.add((int) 'Y');
        LATIN_LETTERS.add((int) 'Z');

        LATIN_LETTERS.add((int) 'a');
        LATIN_LETTERS.add((int) 'b');
        LATIN_LETTERS.add((int) 'c');
        LATIN_LETTERS.add((int) 'd');
        LATIN_LETTERS.add((int) 'e');
        LATIN_LETTERS.add((int) 'f');
        LATIN_LETTERS.add((int) 'g');
        LATIN_LETTERS.add((int) 'h');
        LATIN_LETTERS.add((int) 'i');
        LATIN_LETTERS.add((int) 'j');
        LATIN_LETTERS.add((int) 'k');
        LATIN_LETTERS.add((int) 'l');
        LATIN_LETTERS.add((int) 'm');
        LATIN_LETTERS.add((int) 'n');
        LATIN_LETTERS.add((int) 'o');
        LATIN_LETTERS.add((int) 'p');
        LATIN_LETTERS.add((int) 'q');
        LATIN_LETTERS.add((int) 'r');
        LATIN_LETTERS.add((int) 's');
        LATIN_LETTERS.add((int) 't');
        LATIN_LETTERS.add((int) 'u');
        LATIN_LETTERS.add((int) 'v');
        LATIN_LETTERS.add((int) 'w');
        LATIN_LETTERS.add((int) 'x');
        LATIN_LETTERS.add((int) 'y');
        LATIN_LETTERS.add((int) 'z');

        // Any value here counts against windows-1257; more than three occurrences zero its
        // confidence.
        CP1257_UNDEFINED = new HashSet<Integer>();
        CP1257_UNDEFINED.add(0x81);
        CP1257_UNDEFINED.add(0x83);
        CP1257_UNDEFINED.add(0x88);
        CP1257_UNDEFINED.add(0x8A);
        CP1257_UNDEFINED.add(0x8C);
        CP1257_UNDEFINED.add(0x90);
        CP1257_UNDEFINED.add(0x98);
        CP1257_UNDEFINED.add(0x9A);
        CP1257_UNDEFINED.add(0x9C);
        CP1257_UNDEFINED.add(0x9F);
        CP1257_UNDEFINED.add(0xA1);
        CP1257_UNDEFINED.add(0xA5);

        // Every value here lies in 0xC0–0xFE, so it also appears in CP1251_CHARS, and such a byte
        // raises both counts.
        CP1257_LETTERS = new HashSet<Integer>();
        CP1257_LETTERS.add(0xC2);
        CP1257_LETTERS.add(0xC7);
        CP1257_LETTERS.add(0xC8);
        CP1257_LETTERS.add(0xCC);
        CP1257_LETTERS.add(0xCD);
        CP1257_LETTERS.add(0xCE);
        CP1257_LETTERS.add(0xCF);
        CP1257_LETTERS.add(0xD0);
        CP1257_LETTERS.add(0xD2);
        CP1257_LETTERS.add(0xDB);
        CP1257_LETTERS.add(0xDE);
        CP1257_LETTERS.add(0xE2);
        CP1257_LETTERS.add(0xE7);
        CP1257_LETTERS.add(0xE8);
        CP1257_LETTERS.add(0xEC);
        CP1257_LETTERS.add(0xED);
        CP1257_LETTERS.add(0xEE);
        CP1257_LETTERS.add(0xEF);
        CP1257_LETTERS.add(0xF0);
        CP1257_LETTERS.add(0xF2);
        CP1257_LETTERS.add(0xFB);
        CP1257_LETTERS.add(0xFE);

        // Holds 0xA8, 0xB8 and the whole range 0xC0–0xFF.
        CP1251_CHARS = new HashSet<Integer>();
        CP1251_CHARS.add(0xA8);
        CP1251_CHARS.add(0xB8);
        CP1251_CHARS.add(0xC0);
        CP1251_CHARS.add(0xC1);
        CP1251_CHARS.add(0xC2);
        CP1251_CHARS.add(0xC3);
        CP1251_CHARS.add(0xC4);
        CP1251_CHARS.add(0xC5);
        CP1251_CHARS.add(0xC6);
        CP1251_CHARS.add(0xC7);
        CP1251_CHARS.add(0xC8);
        CP1251_CHARS.add(0xC9);
        CP1251_CHARS.add(0xCA);
        CP1251_CHARS.add(0xCB);
        CP1251_CHARS.add(0xCC);
        CP1251_CHARS.add(0xCD);
        CP1251_CHARS.add(0xCE);
        CP1251_CHARS.add(0xCF);
        CP1251_CHARS.add(0xD0);
        CP1251_CHARS.add(0xD1);
        CP1251_CHARS.add(0xD2);
        CP1251_CHARS.add(0xD3);
        CP1251_CHARS.add(0xD4);
        CP1251_CHARS.add(0xD5);
        CP1251_CHARS.add(0xD6);
        CP1251_CHARS.add(0xD7);
        CP1251_CHARS.add(0xD8);
        CP1251_CHARS.add(0xD9);
        CP1251_CHARS.add(0xDA);
        CP1251_CHARS.add(0xDB);
        CP1251_CHARS.add(0xDC);
        CP1251_CHARS.add(0xDD);
        CP1251_CHARS.add(0xDE);
        CP1251_CHARS.add(0xDF);
        CP1251_CHARS.add(0xE0);
        CP1251_CHARS.add(0xE1);
        CP1251_CHARS.add(0xE2);
        CP1251_CHARS.add(0xE3);
        CP1251_CHARS.add(0xE4);
        CP1251_CHARS.add(0xE5);
        CP1251_CHARS.add(0xE6);
        CP1251_CHARS.add(0xE7);
        CP1251_CHARS.add(0xE8);
        CP1251_CHARS.add(0xE9);
        CP1251_CHARS.add(0xEA);
        CP1251_CHARS.add(0xEB);
        CP1251_CHARS.add(0xEC);
        CP1251_CHARS.add(0xED);
        CP1251_CHARS.add(0xEE);
        CP1251_CHARS.add(0xEF);
        CP1251_CHARS.add(0xF0);
        CP1251_CHARS.add(0xF1);
        CP1251_CHARS.add(0xF2);
        CP1251_CHARS.add(0xF3);
        CP1251_CHARS.add(0xF4);
        CP1251_CHARS.add(0xF5);
        CP1251_CHARS.add(0xF6);
        CP1251_CHARS.add(0xF7);
        CP1251_CHARS.add(0xF8);
        CP1251_CHARS.add(0xF9);
        CP1251_CHARS.add(0xFA);
        CP1251_CHARS.add(0xFB);
        CP1251_CHARS.add(0xFC);
        CP1251_CHARS.add(0xFD);
        CP1251_CHARS.add(0xFE);
        CP1251_CHARS.add(0xFF);
    }

    /**
     * Writes all 256 lines to standard output; Charset.forName throws for an unknown or
     * unsupported name.
     */
    public static void dumpCharset(String name) {
        Charset charset = Charset.forName(name);
        for (int i = 0; i < 256; i++) {
            int b = i;
            CharBuffer cb = charset.decode(ByteBuffer.wrap(new byte[]{(byte) (b & 0xFF)}));
            System.out.println("dec: " + i + ", hex: " + Integer.toHexString(i) + ", char: " + cb.toString());
        }
    }

}
