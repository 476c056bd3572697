/*
 * Keeps selected browser cookies between runs in an encrypted file under the application directory
 * and restores them into a CookieManager. storeCookies keeps only cookies named deviceid or
 * devicehello, in any letter case. It turns each one into a JSON object inside a "cookies" array,
 * encrypts the UTF-8 text and writes it Base64 (MIME) encoded. loadCookies undoes the same chain
 * in reverse. Both directions get their cipher from createCipher, so its password, salt and
 * iteration count must stay the same for a stored file to stay readable. Failures in either
 * direction are logged and not rethrown.
 */
package lv.synerix.signanywhere;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import lv.eparaksts.util.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Palīgs sīkdatņu glabāšanai šifrētā failā.
 *
 */
public class CookieStorage {
	
	private static final Logger LOG = LogManager.getLogger(CookieStorage.class);
	
	/**
	 * Ielādē saglabātās sīkdatnes no faila.
	 * 
	 * @param cookieManager pašreizējais sīkdatņu pārvaldnieks
	 */
	public static void loadCookies(CookieManager cookieManager) {		
		LOG.debug("load");
		try {
			File file = getCookieFile();
			// A missing file means nothing is loaded. Any I/O, decryption or JSON error is caught
			// below, so cookies added before the failure stay in the store and the rest are
			// dropped.
			if (file.exists()) {
				byte[] raw = Stream.readFile(file);
				
				JsonObject json = JsonParser.parseString(new String(decrypt(raw), StandardCharsets.UTF_8)).getAsJsonObject();				
				JsonArray cookies = json.getAsJsonArray("cookies");
				
				CookieStore cookieStore = cookieManager.getCookieStore();
				for (int i = 0; i < cookies.size(); ++ i) {
					HttpCookie cookie = jsonToCookie(cookies.get(i).getAsJsonObject());
					LOG.debug("load: " + cookie.getName());
					// Each cookie is registered under a URI built from its own stored domain.
					cookieStore.add(URI.create(cookie.getDomain()), cookie);
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Saglabā sīkdatnes `deviceid` un `devicehello` failā.
	 * 
	 * @param cookieManager pašreizējais sīkdatņu pārvaldnieks
	 */
	public static synchronized void storeCookies(CookieManager cookieManager) {
		LOG.debug("store");
		// The method is synchronized on the class, so two concurrent stores cannot interleave
		// their writes to the single cookie file.
		try {
			JsonArray jsonArray = new JsonArray();
			
			Gson gson = new GsonBuilder().create();
			List<HttpCookie> cookieList = cookieManager.getCookieStore().getCookies();
			for (HttpCookie cookie : cookieList) {
				String name = cookie.getName().toLowerCase();
				// Every other cookie is skipped. The file is still rewritten when nothing matches,
				// leaving an empty cookies array that replaces earlier content.
				if (!(name.equals("deviceid") || name.equals("devicehello"))) {
					continue;
				}
				
				LOG.debug("store: " + name);
				jsonArray.add(cookieToJson(gson, cookie));
			}			
			JsonObject json = new JsonObject();
			json.add("cookies", jsonArray);
			// The order is JSON text, then UTF-8 bytes, then encryption, then Base64 inside
			// encrypt. decrypt must undo these steps in the reverse order.
			byte[] encrypted = encrypt(json.toString().getBytes(StandardCharsets.UTF_8));
			
			Stream.writeTo(new ByteArrayInputStream(encrypted), getCookieFile());
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	/**
	 * The file name is fixed, so each store overwrites the previous file.
	 */
	private static File getCookieFile() {
		return new File(AppDirectories.getAppDir(true), "browser.dat");
	}
	
	private static byte[] encrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, 
	NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
		byte[] result = cipher.doFinal(data);
		// The MIME encoder splits its output into lines. The MIME decoder used in decrypt skips
		// those line separators, so both sides stay compatible.
		return Base64.getMimeEncoder().encode(result);
	}
	
	private static byte[] decrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, 
	NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] decoded = Base64.getMimeDecoder().decode(data);
		Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
		return cipher.doFinal(decoded);
	}
	
	private static Cipher createCipher(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, 
	NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		// A new cipher is built on every call. The password is the application bundle name, used
		// with a fixed salt and iteration count. Changing the bundle name or either constant makes
		// files written earlier unreadable, and load then only logs the error.
		String algorithm = "PBEWithMD5AndDES";
		PBEKeySpec pbeKeySpec = new PBEKeySpec(SignAnywhere.getBundleName().toCharArray());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
		SecretKey secretKey = keyFactory.generateSecret(pbeKeySpec);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(mode, secretKey, new PBEParameterSpec(Base64.getDecoder().decode("cGFyYWtzdHM"), 27));
		return cipher;
	}
	
	/**
	 * Copies every HttpCookie attribute. A null string attribute, such as a missing path or port
	 * list, becomes JSON null, which jsonToCookie later skips through hasValue.
	 */
	private static JsonObject cookieToJson(Gson gson, HttpCookie cookie) {
		JsonObject json = new JsonObject();
		
		json.addProperty("name", cookie.getName());
		json.addProperty("value", cookie.getValue());
		json.addProperty("domain", cookie.getDomain());
		json.addProperty("maxAge", cookie.getMaxAge());
		json.addProperty("path", cookie.getPath());
		json.addProperty("portlist", cookie.getPortlist());
		json.addProperty("version", cookie.getVersion());
		json.addProperty("secure", cookie.getSecure());
		json.addProperty("discard", cookie.getDiscard());
		json.addProperty("httpOnly", cookie.isHttpOnly());
		
		return json;
	}
	
	/**
	 * The name and value are read without any check. Every other attribute is applied only when it
	 * is present and not JSON null; otherwise the HttpCookie default stays.
	 */
	private static HttpCookie jsonToCookie(JsonObject jsonObject) {		
		
		String name = jsonObject.get("name").getAsString();
		String value = jsonObject.get("value").getAsString();
		
		HttpCookie cookie = new HttpCookie(name, value);
		
		if (hasValue(jsonObject, "domain"))
			cookie.setDomain(jsonObject.get("domain").getAsString());
		if (hasValue(jsonObject, "maxAge"))
			cookie.setMaxAge(jsonObject.get("maxAge").getAsLong());
		if (hasValue(jsonObject, "path"))
			cookie.setPath(jsonObject.get("path").getAsString());
		if (hasValue(jsonObject, "portlist"))
			cookie.setPortlist(jsonObject.get("portlist").getAsString());	
		if (hasValue(jsonObject, "version"))
			cookie.setVersion(jsonObject.get("version").getAsInt());
		if (hasValue(jsonObject, "secure"))
			cookie.setSecure(jsonObject.get("secure").getAsBoolean());
		if (hasValue(jsonObject, "discard"))
			cookie.setDiscard(jsonObject.get("discard").getAsBoolean());
		if (hasValue(jsonObject, "httpOnly"))
			cookie.setHttpOnly(jsonObject.get("httpOnly").getAsBoolean());
		
		return cookie;
	}
	
	/**
	 * Treats a missing key and an explicit JSON null the same way.
	 */
	private static boolean hasValue(JsonObject jsonObject, String key) {
		return jsonObject.has(key) && !jsonObject.get(key).isJsonNull();
	}

}
