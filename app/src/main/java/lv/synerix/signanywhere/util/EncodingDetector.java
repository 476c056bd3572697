/*
 * Guesses a text encoding from raw bytes, answering UTF-8, windows-1251, windows-1257 or null. A
 * detector instance builds up byte counts across successive feed calls, and getEncoding turns
 * those counts into a verdict at the end. The static entry points create one fresh instance and
 * feed it the whole stream in 4096-byte chunks. They log any exception and return null. A UTF-8
 * byte order mark at the start decides at once. Otherwise UTF-8 sequence validity is weighed
 * first, then the two single-byte code pages by how many bytes fall in their sets.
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

public class EncodingDetector {
	private static final Logger LOG = LogManager.getLogger(EncodingDetector.class);

	/**
	 * Total bytes examined across all feed calls; feed treats 0 as meaning the first chunk.
	 */
	private int byteCount;

	/**
	 * ASCII letters seen; the cp1251, cp1257 and UTF-8 counters below change only for bytes 0x80
	 * and above.
	 */
	private int latinCount;
	private int cp1251Count;
	private int cp1257Count;
	private int cp1257UndefinedCount;

	private boolean utf8Bom;
	/**
	 * Continuation bytes still expected for the current UTF-8 sequence; kept between feed calls,
	 * so a sequence split across chunks is still tracked.
	 */
	private int utf8Pending;
	private int utf8Valid;
	private int utf8Invalid;

	public static String detectFile(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return detectStream(in);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			// The stream is opened here, so it is closed here on every path; detectStream leaves
			// closing to its caller.
			FileUtils.closeQuietly((Closeable) in);
		}
		return null;
	}

	public static String detectStream(InputStream in) {
		try {
			EncodingDetector ed = new EncodingDetector();
			byte[] buff = new byte[4096];
			// feed returns true only when it finds a BOM, so without one the whole stream is read.
			for (int bytesRead = -1; (bytesRead = in.read(buff)) != -1;) {
				if (ed.feed(buff, 0, bytesRead)) {
					break;
				}
			}
			return ed.getEncoding();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	public boolean feed(byte[] chunk, int offset, int count) {
		// The BOM is only looked for at the offset of the first chunk, which must hold at least
		// three bytes. Once found, feeding stops at once.
		if (byteCount == 0 && count >= 3 && (0xFF & chunk[offset]) == 0xEF && (0xFF & chunk[offset + 1]) == 0xBB
				&& (0xFF & chunk[offset + 2]) == 0xBF) {
			utf8Bom = true;
			return true;
		}
		for (int i = offset; i < offset + count; i++) {
			byteCount++;
			byte b = chunk[i];
			if (b < 0) {
				// Negative Java bytes stand for 0x80 to 0xFF; adding 256 gives the unsigned value
				// used as a set key, e.g. -1 becomes 255.
				int bi = 256 + b;
				// One byte can count toward several sets at once, and each set is tested
				// regardless of the UTF-8 state.
				if (cp1251Chars.contains(bi)) {
					cp1251Count++;
				}
				if (cp1257Chars.contains(bi)) {
					cp1257Count++;
				}
				if (cp1257UndefinedChars.contains(bi)) {
					cp1257UndefinedCount++;
				}
				// Lead bytes of 2-, 3- and 4-byte UTF-8 sequences set how many continuation bytes
				// must follow; a new lead byte replaces any count still pending.
				if ((b & 0xE0) == 0xC0) {
					utf8Pending = 1;
				} else if ((b & 0xF0) == 0xE0) {
					utf8Pending = 2;
				} else if ((b & 0xF8) == 0xF0) {
					utf8Pending = 3;
				} else {
					// Any other high byte completes part of a sequence only if one is open and it
					// has the 10xxxxxx continuation pattern.
					if (utf8Pending > 0) {
						if ((b & 0xC0) != 0x80) {
							utf8Invalid++;
						} else {
							utf8Pending--;
							if (utf8Pending == 0) {
								utf8Valid++;
							}
						}
					} else {
						// A high byte with no sequence open cannot be valid UTF-8.
						utf8Invalid++;
						utf8Pending = 0;
					}
				}
			} else {
				if (latinLetters.contains((int) b)) {
					latinCount++;
				}
			}
		}
		return false;
	}

	public String getEncoding() {
		logStats();
		if (utf8Bom) {
			return "UTF-8";
		}
		// Share of non-letter bytes in the cp1251 set: 100 bytes with 60 letters and 20 hits gives
		// 20 / 40 = 0.5. Empty or all-letter input gives 0 instead of dividing by zero.
		double cp1251Confidence = byteCount == latinCount ? 0 : cp1251Count / ((double) byteCount - latinCount);
		LOG.debug("cp1251Confidence: " + BigDecimal.valueOf(cp1251Confidence));
		// Hits plus letters over all bytes, forced to 0 once more than 3 undefined bytes appear:
		// 100 bytes, 60 letters and 5 hits give 0.65.
		double cp1257Confidence = cp1257UndefinedCount > 3 || byteCount == 0 ? 0 : (cp1257Count + latinCount) / (double) byteCount;
		LOG.debug("cp1257Confidence: " + BigDecimal.valueOf(cp1257Confidence));
		// UTF-8 needs valid sequences to outnumber invalid bytes more than tenfold: 1 valid and 0
		// invalid passes, 0 and 0 fails.
		if (utf8Valid > utf8Invalid * 10) {
			return "UTF-8";
		} else if (cp1251Confidence > 0.3 && cp1251Confidence > cp1257Confidence) {
			return "windows-1251";
		} else if (cp1257Confidence > 0.3 && cp1257Confidence > cp1251Confidence) {
			return "windows-1257";
		}
		return null;
	}

	private void logStats() {
		LOG.debug("count: " + byteCount);
		LOG.debug("latinSet: " + latinCount);
		LOG.debug("cp1251set: " + cp1251Count);
		LOG.debug("cp1257set: " + cp1257Count);
		LOG.debug("cp1257undefined: " + cp1257UndefinedCount);
		LOG.debug("utf8bom: " + utf8Bom);
		LOG.debug("utf8valid: " + utf8Valid);
		LOG.debug("utf8invalid: " + utf8Invalid);
	}

	/**
	 * Letter codes counted only for bytes below 0x80.
	 */
	private static final Set<Integer> latinLetters = new HashSet<>();
	static {
		latinLetters.add(65); //A
		latinLetters.add(66); //B
		latinLetters.add(67); //C
		latinLetters.add(68); //D
		latinLetters.add(69); //E
		latinLetters.add(70); //F
		latinLetters.add(71); //G
		latinLetters.add(72); //H
		latinLetters.add(73); //I
		latinLetters.add(74); //J
		latinLetters.add(75); //K
		latinLetters.add(76); //L
		latinLetters.add(77); //M
		latinLetters.add(78); //N
		latinLetters.add(79); //O
		latinLetters.add(80); //P
		latinLetters.add(81); //Q
		latinLetters.add(82); //R
		latinLetters.add(83); //S
		latinLetters.add(84); //T
		latinLetters.add(85); //U
		latinLetters.add(86); //V
		latinLetters.add(87); //W
		latinLetters.add(88); //X
		latinLetters.add(89); //Y
		latinLetters.add(90); //Z
		latinLetters.add(97); //a
		latinLetters.add(98); //b
		latinLetters.add(99); //c
		latinLetters.add(100); //d
		latinLetters.add(101); //e
		latinLetters.add(102); //f
		latinLetters.add(103); //g
		latinLetters.add(104); //h
		latinLetters.add(105); //i
		latinLetters.add(106); //j
		latinLetters.add(107); //k
		latinLetters.add(108); //l
		latinLetters.add(109); //m
		latinLetters.add(110); //n
		latinLetters.add(111); //o
		latinLetters.add(112); //p
		latinLetters.add(113); //q
		latinLetters.add(114); //r
		latinLetters.add(115); //s
		latinLetters.add(116); //t
		latinLetters.add(117); //u
		latinLetters.add(118); //v
		latinLetters.add(119); //w
		latinLetters.add(120); //x
		latinLetters.add(121); //y
		latinLetters.add(122); //z
	}

	/**
	 * More than three bytes from this set force the cp1257 confidence to zero.
	 */
	private static final Set<Integer> cp1257UndefinedChars = new HashSet<>();
	static {
		cp1257UndefinedChars.add(0x81);
		cp1257UndefinedChars.add(0x83);
		cp1257UndefinedChars.add(0x88);
		cp1257UndefinedChars.add(0x8A);
		cp1257UndefinedChars.add(0x8C);
		cp1257UndefinedChars.add(0x90);
		cp1257UndefinedChars.add(0x98);
		cp1257UndefinedChars.add(0x9A);
		cp1257UndefinedChars.add(0x9C);
		cp1257UndefinedChars.add(0x9F);
		cp1257UndefinedChars.add(0xA1);
		cp1257UndefinedChars.add(0xA5);
	}

	private static final Set<Integer> cp1257Chars = new HashSet<>();
	static {
		cp1257Chars.add(0xC2);
		cp1257Chars.add(0xC7);
		cp1257Chars.add(0xC8);
		cp1257Chars.add(0xCC);
		cp1257Chars.add(0xCD);
		cp1257Chars.add(0xCE);
		cp1257Chars.add(0xCF);
		cp1257Chars.add(0xD0);
		cp1257Chars.add(0xD2);
		cp1257Chars.add(0xDB);
		cp1257Chars.add(0xDE);
		cp1257Chars.add(0xE2);
		cp1257Chars.add(0xE7);
		cp1257Chars.add(0xE8);
		cp1257Chars.add(0xEC);
		cp1257Chars.add(0xED);
		cp1257Chars.add(0xEE);
		cp1257Chars.add(0xEF);
		cp1257Chars.add(0xF0);
		cp1257Chars.add(0xF2);
		cp1257Chars.add(0xFB);
		cp1257Chars.add(0xFE);
	}

	private static final Set<Integer> cp1251Chars = new HashSet<>();
	static {
		cp1251Chars.add(0xA8);
		cp1251Chars.add(0xB8);
		cp1251Chars.add(0xC0);
		cp1251Chars.add(0xC1);
		cp1251Chars.add(0xC2);
		cp1251Chars.add(0xC3);
		cp1251Chars.add(0xC4);
		cp1251Chars.add(0xC5);
		cp1251Chars.add(0xC6);
		cp1251Chars.add(0xC7);
		cp1251Chars.add(0xC8);
		cp1251Chars.add(0xC9);
		cp1251Chars.add(0xCA);
		cp1251Chars.add(0xCB);
		cp1251Chars.add(0xCC);
		cp1251Chars.add(0xCD);
		cp1251Chars.add(0xCE);
		cp1251Chars.add(0xCF);
		cp1251Chars.add(0xD0);
		cp1251Chars.add(0xD1);
		cp1251Chars.add(0xD2);
		cp1251Chars.add(0xD3);
		cp1251Chars.add(0xD4);
		cp1251Chars.add(0xD5);
		cp1251Chars.add(0xD6);
		cp1251Chars.add(0xD7);
		cp1251Chars.add(0xD8);
		cp1251Chars.add(0xD9);
		cp1251Chars.add(0xDA);
		cp1251Chars.add(0xDB);
		cp1251Chars.add(0xDC);
		cp1251Chars.add(0xDD);
		cp1251Chars.add(0xDE);
		cp1251Chars.add(0xDF);
		cp1251Chars.add(0xE0);
		cp1251Chars.add(0xE1);
		cp1251Chars.add(0xE2);
		cp1251Chars.add(0xE3);
		cp1251Chars.add(0xE4);
		cp1251Chars.add(0xE5);
		cp1251Chars.add(0xE6);
		cp1251Chars.add(0xE7);
		cp1251Chars.add(0xE8);
		cp1251Chars.add(0xE9);
		cp1251Chars.add(0xEA);
		cp1251Chars.add(0xEB);
		cp1251Chars.add(0xEC);
		cp1251Chars.add(0xED);
		cp1251Chars.add(0xEE);
		cp1251Chars.add(0xEF);
		cp1251Chars.add(0xF0);
		cp1251Chars.add(0xF1);
		cp1251Chars.add(0xF2);
		cp1251Chars.add(0xF3);
		cp1251Chars.add(0xF4);
		cp1251Chars.add(0xF5);
		cp1251Chars.add(0xF6);
		cp1251Chars.add(0xF7);
		cp1251Chars.add(0xF8);
		cp1251Chars.add(0xF9);
		cp1251Chars.add(0xFA);
		cp1251Chars.add(0xFB);
		cp1251Chars.add(0xFC);
		cp1251Chars.add(0xFD);
		cp1251Chars.add(0xFE);
		cp1251Chars.add(0xFF);
	}

	/**
	 * Prints each of the 256 single-byte values decoded with the named charset to standard output;
	 * an unknown name throws from Charset.forName.
	 */
	public static void printCharset(String charsetName) {
		Charset charset = Charset.forName(charsetName);
		for (int i = 0; i < 256; i++) {
			byte j = (byte) i;
			CharBuffer cb = charset.decode(ByteBuffer.wrap(new byte[] {
					j
			}));
			System.out.println("dec: " + i + ", hex: " + Integer.toHexString(i) + ", char: " + cb.toString());
		}
	}
}
