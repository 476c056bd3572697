/*
 * Reads Windows registry data through JNA's Advapi32Util: one string, a multi-string array, every
 * value of a key, or subkey names. Each method maps the hive number to a JNA root, makes one read
 * and, on any exception, logs it and returns a fallback rather than throwing.
 */
package lv.synerix.signanywhere.util;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.WinReg.HKEY;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegistryUtils {

	private static final Logger logger = LogManager.getLogger(RegistryUtils.class);

	public static final int hiveCurrentUser = 0x80000001; // HKEY_CURRENT_USER
	public static final int hiveLocalMachine = 0x80000002; // HKEY_LOCAL_MACHINE

	public static final int accessAll = 0xF003F; // KEY_ALL_ACCESS
	public static final int accessRead = 0x20019; // KEY_READ

	public static final int wow64Key32 = 0x0200; // KEY_WOW64_32KEY
	public static final int wow64Key64 = 0x0100; // KEY_WOW64_64KEY

	/**
	 * Gives null when the key or value cannot be read.
	 */
	public static String readStringValue(int hive, String key, String name, int wow64Flag) {
		String value = null;

		try {
			// Only hiveCurrentUser selects HKEY_CURRENT_USER; any other number reads
			// HKEY_LOCAL_MACHINE.
			HKEY regkey = (hive == hiveCurrentUser) ? WinReg.HKEY_CURRENT_USER : WinReg.HKEY_LOCAL_MACHINE;
			value = Advapi32Util.registryGetStringValue(regkey, key, name, wow64Flag);
		} catch (Exception err) {
			logger.error(err.getMessage(), err);
		}

		return value;
	}

	public static List<String> readStringArray(int hive, String key, String name) {
		String[] value = null;

		try {
			HKEY regkey = (hive == hiveCurrentUser) ? WinReg.HKEY_CURRENT_USER : WinReg.HKEY_LOCAL_MACHINE;
			// This overload takes no wow64 flag.
			value = Advapi32Util.registryGetStringArray(regkey, key, name);
		} catch (Exception err) {
			logger.error(err.getMessage(), err);
		}

		// Failure yields an empty list; neither result supports adding elements.
		return (value != null) ? Arrays.asList(value) : Collections.emptyList();
	}

	public static Map<String, String> readAllValues(int hive, String key, int wow64Flag) {
		// TreeMap keeps value names sorted; failure leaves it empty.
		Map<String, String> items = new TreeMap<String, String>();

		try {
			HKEY regkey = (hive == hiveCurrentUser) ? WinReg.HKEY_CURRENT_USER : WinReg.HKEY_LOCAL_MACHINE;

			TreeMap<String, Object> res;
			res = Advapi32Util.registryGetValues(regkey, key, wow64Flag);
			if (res != null) {
				for (String resKey : res.keySet()) {
					// String.valueOf turns non-string data to text, so a DWORD of 5 becomes "5".
					items.put(resKey, String.valueOf(res.get(resKey)));
				}
			}
		} catch (Exception err) {
			logger.error(err.getMessage(), err);
		}

		return items;
	}

	public static List<String> readKeys(int hive, String key, int wow64Flag) {
		String[] res = null;

		try {
			HKEY regkey = (hive == hiveCurrentUser) ? WinReg.HKEY_CURRENT_USER : WinReg.HKEY_LOCAL_MACHINE;
			res = Advapi32Util.registryGetKeys(regkey, key, wow64Flag);
		} catch (Exception err) {
			logger.error(err.getMessage(), err);
		}

		// Failure gives an empty list, never null.
		return res != null ? Arrays.asList(res) : Collections.emptyList();
	}

}
