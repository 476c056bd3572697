/*
 * Answers smart card requests during one signing run: PIN prompts, the choice of
 * client-authentication and document-signing certificates, and a country check on the signing
 * certificate. Any user cancel sets a cancelled flag, after which PIN requests return null.
 * selectedEntry keeps the first chosen certificate row that is marked as a warning. Entered PINs
 * are kept in a per-instance cache and, when the remember-PIN preference is on, also in a static
 * cache shared with later instances until clearPinCache empties it.
 */
package lv.synerix.signanywhere;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.flow.SignatureFlow;
import lv.synerix.signanywhere.flow.TxKeyAccessor;
import lv.synerix.signanywhere.security.CertificateChooser;
import lv.synerix.signanywhere.security.CertificateRow;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SmartCardCallback implements CardAccessorCallback {
	private final static Logger LOG = LogManager.getLogger(SmartCardCallback.class);
	
	public static final Object LOCK = new Object();
	/**
	 * Shared across instances. Every access synchronizes on this map, and where both caches are
	 * needed it is taken inside pinCache's monitor, so the lock order stays the same.
	 */
	private static final Map<String, char[]> sharedPinCache = new HashMap<>();

	private final Map<String, char[]> pinCache = new HashMap<>();
	
	private final SignatureContext context;
	private Class<?> flowType;
	private boolean sealing;
	private boolean dualPin;
	private boolean cancelled = false;
	private CertificateRow selectedEntry;
	private boolean confirmed = false;

	public SmartCardCallback(SignatureContext context, Class<?> flowType, boolean sealing, boolean dualPin) {
		this.context = context;
		this.flowType = flowType;
		this.sealing = sealing;
		this.dualPin = dualPin;
	}
	
	public SignatureContext getContext() {
		return context;
	}

	@Override
	public char[] getCardPIN(String readerName, String cardSerial, long keySetKey, X509Certificate signingCert, boolean canSign) {
		if (cancelled) {
			return null;
		}
		char[] password;
		synchronized (pinCache) {
			synchronized (sharedPinCache) {
				// The cache handed to PinDialog thus includes PINs remembered by earlier
				// instances.
				pinCache.putAll(sharedPinCache);
			}
			password = PinDialog.getPin(LocalizedStrings.getString("PasswordDialog.0"), context.getStage(), readerName, cardSerial, keySetKey, signingCert, canSign, dualPin, pinCache);
			if (password == null) {
				LOG.debug("getCardPIN: taskCancelled");
				// Stays set until setCancelled(false), so later PIN requests in this run return
				// null without a prompt.
				cancelled = true;
			} else {
				synchronized (sharedPinCache) {
					if (AppPreferences.isRememberPin()) {
						sharedPinCache.putAll(pinCache);
					}
				}
			}
		}
		return password;
	}

	@Override
	public CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] options) {
		CertificateRow result = CertificateChooser.selectCertificate(context, false, options,
				LocalizedStrings.getString("CertificateChooser.2"));
		if (result != null) {
			// Only the first warning row is kept; later choices do not overwrite it.
			if (result.isWarning() && selectedEntry == null) {
				selectedEntry = result;
			}
			return result.getEntry();
		} else {
			cancelled = true;
			return null;
		}
	}

	@Override
	public CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] options) {
		CertificateRow result = CertificateChooser.selectCertificate(context, true, options,
				LocalizedStrings.getString("CertificateChooser.3"));
		if (result != null) {
			if (result.isWarning() && selectedEntry == null) {
				selectedEntry = result;
			}
			CertificateEntry chosen = result.getEntry();
			// A true result from confirmCertificate cancels the run and returns null whichever
			// button the user pressed; the answer is left in confirmed.
			if (chosen != null && confirmCertificate(chosen.getCertificate())) {
				cancelled = true;
				return null;
			}
			return result.getEntry();
		} else {
			cancelled = true;
			return null;
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public CertificateRow getSelectedEntry() {
		return selectedEntry;
	}
	
	public boolean isConfirmed() {
		return confirmed;
	}
	
	// Returns true when an EE or LT certificate was chosen; the user is then asked how to proceed
	private boolean confirmCertificate(X509Certificate certificate) {
		try {
			// Returns false with no dialog when flowType is null or is a supertype of
			// Edoc2SignableDoc or PdfSignableDocument, since isAssignableFrom tests whether those
			// classes can be assigned to it.
			if (flowType == null || flowType.isAssignableFrom(Edoc2SignableDoc.class) ||
					flowType.isAssignableFrom(PdfSignableDocument.class)) {
				return false;
			}
			// The subject's C value is upper-cased, so "ee" also matches; a null value throws in
			// toUpperCase, and the catch then returns false.
			String countryCode = ((String) X509CertificateInfo.getValues(certificate.getSubjectX500Principal())
					.get("C")).toUpperCase();
			if ("EE".equals(countryCode) || "LT".equals(countryCode)) {
				String contentText = sealing ? LocalizedStrings.getString("SignatureTask.1") :
					LocalizedStrings.getString("SignatureTask.0");
				MessageDialog dialog = new MessageDialog(LocalizedStrings.getString("SignatureTask.6"),
						contentText, 4, 2);
				dialog.buttonLabels = new String[] { LocalizedStrings.getString("SignatureTask.4"), LocalizedStrings.getString("SignatureTask.5") };
				if (sealing) {
					dialog.expandTitle = LocalizedStrings.getString("SignatureTask.2");
					dialog.expandText = LocalizedStrings.getString("SignatureTask.3");
				}
				// Button result 1 sets confirmed, but the method returns true for either button.
				if ((Integer) dialog.showAndGetResult(context.getStage()) == 1) {
					confirmed = true;
				}
				return true;
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return false;
	}

	static void clearPinCache() {
		synchronized (sharedPinCache) {
			sharedPinCache.clear();
		}
	}

	public KeyAccessor createAccessor(SignatureFlow flow) {
		// The three TX flows get a TxKeyAccessor bound to this callback and flow; every other flow
		// is delegated to the context.
		if (SignatureFlow.TX.equals(flow) || SignatureFlow.TX_QSEALC.equals(flow) || SignatureFlow.TX_EIDSCAN.equals(flow)) {
			return new TxKeyAccessor(context.getStage(), this, flow);
		} else {
			return context.createAccessor(this);
		}
	}

	public static String buildPinRequest(String requestCode, String message) {
		JsonObject request = new JsonObject();
		request.addProperty("code", requestCode);
		request.addProperty("message", message);

		JsonObject params = new JsonObject();
		params.addProperty("transaction_type", "signature");
		params.addProperty("force_pin", true);
		// The deadline is the current time in milliseconds plus 120000, which is two minutes
		// ahead.
		params.addProperty("deadline", System.currentTimeMillis() + 120000L);

		request.add("params", params); 
		request.addProperty("api_level", 1);

		return "=" + Base64.encode(request.toString().getBytes(StandardCharsets.UTF_8));
	}

	// Four-digit code taken from the last two bytes of the SHA-256 digest
	public static String digestToCode(byte[] data) {
		try {
			MessageDigest digester = MessageDigest.getInstance("SHA-256");
			ByteBuffer digest = ByteBuffer.wrap(digester.digest(data));
			// Reads the last two digest bytes as an unsigned value from 0 to 65535 and keeps its
			// last four digits, zero-padded. For example, 42 becomes "000042".substring(2) =
			// "0042", while 65535 becomes "000065535".substring(5) = "5535".
			String code = String.valueOf(digest.getShort(digest.limit() - 2) & 0xffff);
			return ("0000" + code).substring(code.length()); 
		} catch (Throwable e) {
			// MessageDigest.getInstance throws a checked exception, which this rethrows unchanged
			// without declaring it.
			throw uncheckedRethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException uncheckedRethrow(Throwable t) throws T {
		throw (T) t;
	}
}
