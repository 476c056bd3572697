/*
 * Provides a document-signing certificate and remote signatures through a login in an embedded
 * browser, acting as a KeyAccessor whose local key operations are unsupported. Certificate lookups
 * call initialize, which shows the browser and lets onLoaded and handleUrl follow the redirects
 * until an authorization code arrives. completeAuthentication then exchanges the code for an
 * access token, loads the account and picks a sign identity. requestSignatures repeats the browser
 * round with the digests attached, and completeAuthentication then collects signatures instead of
 * an identity. Browser callbacks, background tasks and the blocking methods share state through
 * instance fields, while the active account and the logged-in accounts are held in static fields
 * shared by all instances.
 */
package lv.synerix.signanywhere.flow;

import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;

import lv.synerix.signable.SignableDocDigest;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.SmartCardCallback;
import lv.synerix.signanywhere.AppPreferences;
import lv.synerix.signanywhere.dialog.MapChoiceDialog;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.dialog.SecurityCodeDialog;
import lv.synerix.signanywhere.util.HttpUtils;
import lv.synerix.signanywhere.util.SystemUtils;
import lv.synerix.signanywhere.util.TextUtils;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.tsp.TimeStampGenerator;
import lv.pasts.eme.util.HttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key accessor that obtains the signing certificate and signatures from the TrustedX service
 * through an embedded browser session.
 */


public final class TxKeyAccessor implements TxBrowserCallback, KeyAccessor {
	static final Logger LOG = LogManager.getLogger(TxKeyAccessor.class);

	public static final String RETURN_URL = "https://eparakstitajs3/return";
	public static final String LOGOUT_URL = "https://eparakstitajs3/logout";
	/**
	 * Matches the custom-scheme URL, with an optional dev or demo suffix on the scheme, that
	 * onLoaded passes to startMobileEidAuth.
	 */
	public static final String MOBILE_EID_URL_PATTERN = "^mobile-eid(|-dev|-demo):\\/\\/authenticate\\?.*";

	private static final boolean ENABLED = true;

	final Stage stage;
	final SmartCardCallback session;
	final TxApiClient txApi;
	final TxBrowserDialog browser;

	private SignatureFlow flow;

	X509Certificate clientCertificate;
	/**
	 * Set while a MobileEidAuthTask runs so that a repeated navigation to the card URL does not
	 * start a second card session; the task clears it on the FX thread.
	 */
	boolean authInProgress;

	//Certificate selected for signing
	CertificateEntry certificateEntry;
	//Account selected in the browser
	private String selectedAccountId;
	private TxUserAccount account;
	/**
	 * Taken from the current time in milliseconds and regenerated on each initialize and
	 * requestSignatures; onLoaded rejects a return redirect whose state differs.
	 */
	private String requestState;
	/**
	 * Set by onLoaded from the return redirect; completeAuthentication exchanges it once for
	 * accessToken, and both are reset when a new round starts.
	 */
	private String authCode;
	String accessToken;

	//Digests requested to be signed
	private List<SignableDocDigest> digests;

	//Result of signing
	List<byte[]> signatures;

	//Failure to be reported
	Throwable failure;

	/**
	 * Static, so an account logged in through the browser stays active across instances; handleUrl
	 * logs it out before a new login, and onLoaded clears it once the logout redirect arrives.
	 */
	private static String activeAccountId;
	/**
	 * Accounts that have completed a login; handleUrl tells buildCodeUrl whether the chosen
	 * account is missing from this map.
	 */
	private static final Map<String, TxUserAccount> accountCache = new HashMap<>();

	public TxKeyAccessor(Stage stage, SmartCardCallback session, SignatureFlow flow) {
		this.stage = stage;
		this.session = session;
		txApi = new TxApiClient();
		browser = new TxBrowserDialog(this, flow);
		this.flow = flow;

	}

	public boolean containsAlias(String alias) {
		if (!ENABLED)
			return false;
		initialize();
		// The first call runs the browser login; after that only the alias of the single selected
		// certificate matches.
		return certificateEntry != null && certificateEntry.getAlias().equals(alias);
	}

	@Override
	public X509Certificate getCertificate(String alias) {
		if (!ENABLED)
			return null;
		initialize();
		if (certificateEntry != null && certificateEntry.getAlias().equals(alias)) {
			return certificateEntry.getCertificate();
		}
		return null;
	}

	public CertificateEntry[] getClientAuthenticationCertificateEntries() {
		throw new UnsupportedOperationException("getClientAuthenticationCertificateEntries");
	}

	public CertificateEntry[] getDocumentSigningCertificateEntries() {
		if (!ENABLED)
			return null;
		initialize();
		return certificateEntry != null ? new CertificateEntry[] {certificateEntry} : null;
	}

	@Override
	public KeyStore.Builder getKeyStoreBuilder(String alias) {
		throw new UnsupportedOperationException("getKeyStoreBuilder");
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		throw new UnsupportedOperationException("getPrivateKey");
	}

	@Override
	public String selectClientAuthenticationCertificate() {
		throw new UnsupportedOperationException("selectClientAuthenticationCertificate");
	}

	@Override
	public String selectDocumentSigningCertificate() {
		if (!ENABLED)
			return null;
		initialize();
		return certificateEntry != null ? certificateEntry.getAlias() : null;
	}

	public byte[] signData(byte[] data, String alias) {
		throw new UnsupportedOperationException("signData");
	}

	@SneakyThrows
	private synchronized void initialize() {
		//Already initialized
		if (certificateEntry != null) {
			return;
		}
		// Clears every value from a previous round so that a stale code, token, digest list or
		// failure cannot carry into this login.
		failure = null;
		selectedAccountId = null;
		accessToken = null;
		authCode = null;
		account = null;
		digests = null;
		authInProgress = false;
		requestState = String.valueOf(System.currentTimeMillis());

		//Show the browser so that the user can log in
		browser.show(stage);

		//Logon procedure is complete - obtain the signing identity
		completeAuthentication();

		// A cancel recorded in the browser or in completeAuthentication skips both the error and
		// the account bookkeeping below.
		if (!session.isCancelled()) {
			// If there is no account or signing identity and no recorded failure, the user closed
			// the browser, so this counts as a cancel.
			if (selectedAccountId == null || account == null || certificateEntry == null) {
				// A failure stored by onError, onLoaded or completeAuthentication is rethrown
				// wrapped in TxApiException.
				if (failure != null) {
					throw new TxApiException(failure);
				} else {
					session.setCancelled(true);
				}
			} else {
				//Store the account in preferences
				activeAccountId = selectedAccountId;
				// The chosen account is also written to the application preferences.
				AppPreferences.setTxUser(activeAccountId);
				//Remember accounts that have already logged in
				if (!accountCache.containsKey(activeAccountId)) {
					// Only the first account object seen for an id is kept; a later login with the
					// same id does not replace it.
					accountCache.put(activeAccountId, account);
				}
			}
		}
	}

	/**
	 * Digests the data and requests a signature for it via {@link #requestSignatures(List)}.
	 */
	@SneakyThrows
	public byte[] prepareSignature(byte[] data, String signatureAlgorithm) {
		String digestAlgorithm;
		// The hash name is derived from the signature algorithm name, and that name is also stored
		// on the digest as its key algorithm.
		digestAlgorithm = SignableDocDigest.extractDigestAlgorithm(signatureAlgorithm);
		LOG.debug("prepareSignature: digestAlg=" + digestAlgorithm);

		//Digest the data
		MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
		byte[] theDigest = md.digest(data);
		SignableDocDigest digest = new SignableDocDigest(theDigest, digestAlgorithm);
		digest.setKeyAlgorithm(signatureAlgorithm);
		List<byte[]> signatures = requestSignatures(Collections.singletonList(digest));
		// One digest yields one signature, so only element 0 is returned; null means the signing
		// was cancelled.
		return signatures != null ? signatures.get(0) : null;
	}

	@SneakyThrows
	public List<byte[]> requestSignatures(List<SignableDocDigest> digests) {
		// A non-null digest list switches completeAuthentication and onLoaded into signing mode
		// through hasDigests, so it must be set before the browser is shown.
		this.digests = digests;

		//Combine all digests into one
		String hashType = "SHA-256";
		List<byte[]> rawDigests = new ArrayList<>();
		for (SignableDocDigest digest: digests) {
			rawDigests.add(digest.getDigest());
		}

		// All raw digests are hashed into one SHA-256 value, so the authorize URL carries a single
		// value however many documents the batch holds.
		String combinedDigest = TxApiClient.digestOfParts(rawDigests, hashType);

		String flowValues;

		//Clean up previous sign session
		failure = null;
		accessToken = null;
		authCode = null;
		signatures = null;
		authInProgress = false;
		requestState = String.valueOf(System.currentTimeMillis());

		String lang = LocalizedStrings.LOCALE_LV.equals(LocalizedStrings.getLocale()) ? "lv" : "en";

		String url = null;

		// The flow decides which login methods are offered and whether the server or the device
		// authorize URL is built; certificateEntry must already have been set by initialize.
		if(SignatureFlow.TX_QSEALC.equals(flow)) {

			flowValues = "urn:eparaksts:authentication:flow:mobileid"
					+ "|urn:eparaksts:authentication:flow:sc_plugin"
					+ "|urn:eparaksts:authentication:flow:mobile-eid";

			url = TxApiClient.buildServerAuthorizeUrl(
					requestState, RETURN_URL, lang, activeAccountId, certificateEntry.getAlias(), combinedDigest, hashType, flowValues);

		} else if(SignatureFlow.TX_EIDSCAN.equals(flow)){
			flowValues = "urn:eparaksts:authentication:flow:mobile-eid";

			url = TxApiClient.buildDeviceAuthorizeUrl(requestState, RETURN_URL, lang, activeAccountId, certificateEntry.getAlias(), combinedDigest, hashType, flowValues);
		} else {
			flowValues = "urn:eparaksts:authentication:flow:mobileid";

			url = TxApiClient.buildServerAuthorizeUrl(
					requestState, RETURN_URL, lang, activeAccountId, certificateEntry.getAlias(), combinedDigest, hashType, flowValues);
		}

		// As in initialize, the code after show runs only once the browser round is over, so the
		// results are read from the fields set during it.
		browser.show(stage, url);

		//Signing is complete now
		completeAuthentication();

		// An empty list is handled like null: a stored failure is rethrown, otherwise the session
		// is marked cancelled and null is returned.
		if (signatures != null && signatures.size() != 0) {
			return signatures;
		} else {
			if (failure != null) {
				throw new TxApiException(failure);
			} else {
				session.setCancelled(true);
			}
		}
		return null;
	}


	@SneakyThrows
	public TimeStamp requestTimeStamp(String digestAlgorithm, byte[] cmsHash) {
		Map<String,String> extraHeaders = new HashMap<>();

		// The Authorization header pairs the access token with an identity chosen by flow. In the
		// multi-method flow, a certificate from a card login is sent instead, or else the
		// account's acr picks the identity. account must be set, so initialize must have run.
		if(this.flow.equals(SignatureFlow.TX_QSEALC)) {
			String acr = account.getAcr();

			if (clientCertificate != null) {
				// The MIME encoder breaks lines with CRLF, which are removed so the certificate
				// fits on one header line.
				String clientCertEnc = Base64.getMimeEncoder().encodeToString(clientCertificate.getEncoded()).replaceAll("\r\n", "");
				extraHeaders.put("X-Client-Cert", clientCertEnc);
			} else if (acr.equals("urn:eparaksts:authentication:flow:mobileid")) {
				String txAuthIdentityId = TxApiClient.selectMobileIdIdentityId(account.getSignIdentities());
				LOG.debug("requestTimeStamp: txAuthIdentityId: " + txAuthIdentityId);
				extraHeaders.put("Authorization", "TrustedX " + accessToken + ":" + txAuthIdentityId);
			} else if (acr.equals("urn:eparaksts:authentication:flow:mobile-eid")) {
				String txeIDIdentityId = TxApiClient.selectEidIdentityId(account.getSignIdentities());
				LOG.debug("requestTimeStamp: txeIDIdentityId: " + txeIDIdentityId);
				extraHeaders.put("Authorization", "TrustedX " + accessToken + ":" + txeIDIdentityId);
			} else {
				throw new RuntimeException("Can't get Timestamp - unknown timestamp identity");
			}
		} else if(this.flow.equals(SignatureFlow.TX_EIDSCAN)) {
			String txeIDIdentityId = TxApiClient.selectEidIdentityId(account.getSignIdentities());
			LOG.debug("requestTimeStamp: txeIDIdentityId: " + txeIDIdentityId);
			extraHeaders.put("Authorization", "TrustedX " + accessToken + ":" + txeIDIdentityId);
		} else {
			String txAuthIdentityId = TxApiClient.selectMobileIdIdentityId(account.getSignIdentities());
			LOG.debug("requestTimeStamp: txAuthIdentityId: " + txAuthIdentityId);
			extraHeaders.put("Authorization", "TrustedX " + accessToken + ":" + txAuthIdentityId);
		}


		// The responder URL is taken from the signing certificate, so certificateEntry must be set
		// here as well.
		SSLSocketFactory sslSocketFactory = HttpClient.createTrustedSocketFactory();
		return TimeStampGenerator.requestTimeStamp(
				digestAlgorithm,
				cmsHash,
				TimeStampGenerator.getTimeStampResponderURL(certificateEntry.getCertificate()),
				sslSocketFactory,
				extraHeaders);

	}


	@Override
	public void handleUrl(String s) {
		// Receives the account id picked in the browser and stores it first, so that the logout
		// branch in onLoaded can resume the login for it.
		selectedAccountId = s;
		if (s != null) {
			// An active account is logged out first, even one with the same id; the logout
			// redirect then calls back here with activeAccountId cleared, which takes the login
			// branch.
			if (activeAccountId != null) {
				if(s.equals(activeAccountId)){
					//Already logged in with the same account
				}
				//Logout
				browser.loadUrl(TxApiClient.buildLogoutUrl(LOGOUT_URL));
			} else {
				//Login
				String lang = LocalizedStrings.LOCALE_LV.equals(LocalizedStrings.getLocale()) ? "lv" : "en";

				String flowValues;
				if(SignatureFlow.TX_QSEALC.equals(flow)) {
					flowValues = "urn:eparaksts:authentication:flow:mobileid"
							+ "|urn:eparaksts:authentication:flow:sc_plugin"
							+ "|urn:eparaksts:authentication:flow:mobile-eid";
				} else if(SignatureFlow.TX_EIDSCAN.equals(flow)){
					flowValues = "urn:eparaksts:authentication:flow:mobile-eid";
				} else {
					flowValues = "urn:eparaksts:authentication:flow:mobileid";
				}
				// The boolean tells buildCodeUrl whether this account has not yet logged in during
				// this run.
				browser.loadUrl(TxApiClient.buildCodeUrl(requestState, RETURN_URL, lang, s, !accountCache.containsKey(s), flowValues));
			}
		}
	}

	@Override
	public void onError(Throwable throwable) {
		// Only records the error; initialize or requestSignatures rethrow it after the browser
		// round ends.
		this.failure = throwable;
	}

	@Override
	public void onLoaded(String location, boolean isLoading) {
		LOG.debug("handleBrowserLocation: " + location + ", loading: " + isLoading);
		try {
			// Finished loads only fail on the server error page or make the browser interactive on
			// its own pages; the redirect handling below runs when a load starts.
			if (!isLoading) {
				if (location.matches("https://.*/trustedx-authserver/.*/error.xhtml.*")) {
					throw new RuntimeException("invalid request");
				} else if (TxApiClient.isTxPageUrl(location)) {
					browser.setInteractive(true);
				}
				return;
			}
			// The return redirect carries the authorization code; the browser is blanked first,
			// and the state in the query must equal requestState.
			if (location.startsWith(RETURN_URL)) {
				browser.loadUrl(null);
				Map<String, String> map = HttpUtils.parseQuery(new URL(location));
				LOG.debug("handleBrowserLocation: return: " + map);
				String code = map.get("code");
				String state = map.get("state");
				String error = map.get("error");
				// For example, a mismatched state with no error throws invalid state,
				// access_denied with no description is a cancel, and any other error throws with
				// the error and description joined.
				if (!this.requestState.equals(state) || code == null || code.length() == 0) {
					if (error == null || error.length() == 0) {
						throw new RuntimeException("invalid state: " + code);
					} else {
						String desc = map.get("error_description");
						if ("access_denied".equals(error) && (desc == null || desc.length() == 0)) {
							//No description - this is cancel logon
							session.setCancelled(true);
						}
						else {
							throw new RuntimeException(TextUtils.joinNonEmpty(", ", error, desc));
						}
					}
					//Cancelled - close the browser
					browser.closeStoringCookies(true);
				} else {
					// With digests pending, the browser logs out before closing; the logout
					// redirect then closes it because hasDigests is true.
					this.authCode = code;
					if (hasDigests()) {
						browser.loadUrl(TxApiClient.buildLogoutUrl(LOGOUT_URL));
						return;
					}
					browser.closeStoringCookies(true);
				}
				return;
			}
			if (location.matches(MOBILE_EID_URL_PATTERN)) {
				// Mobile eID authentication continues with the locally connected card
				startMobileEidAuth(location);
				return;
			}
			// Clearing activeAccountId lets handleUrl start a fresh login for selectedAccountId
			// instead of logging out again.
			if (location.startsWith(LOGOUT_URL)) {
				activeAccountId = null;
				if (hasDigests()) {
					browser.closeStoringCookies(true);
				} else {
					handleUrl(selectedAccountId);
				}
				return;
			}
			// Links to the public site leave the embedded browser: the session window closes and
			// the link opens in the system browser.
			if (location.matches("https://www.eparaksts.lv/.*")) {
				//Open in the system browser
				browser.loadUrl(null);
				browser.close();
				SystemUtils.openLink(location);
				return;
			}
			// Reaching the authorization page makes the selected account the active one.
			if (location.matches("https://.*/trustedx-authserver/.*/authorization.*")) {
				activeAccountId = selectedAccountId;
			}
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);
			failure = e;
			browser.close();
		}
	}

	/**
	 * Blanks the browser and runs the card task on a daemon thread, so the thread does not keep
	 * the JVM running; the flag blocks re-entry until the task resets it.
	 */
	private void startMobileEidAuth(final String url) {
		if (authInProgress) {
			return;
		}
		authInProgress = true;
		browser.loadUrl(null);
		Task<Void> authTask = new MobileEidAuthTask(this, url);
		Thread thread = new Thread(authTask, "tx-mobile-eid-authn");
		thread.setDaemon(true);
		thread.start();
	}

	private void completeAuthentication() {
		try {
			// The code is exchanged only when no token is held yet, so a token from earlier in the
			// round is reused.
			if (accessToken == null && authCode != null) {
				accessToken = txApi.getAccessToken(authCode, RETURN_URL);
			}
			if (accessToken != null) {
				// With digests the token is used for signing; without them it loads the account
				// and its signing certificate.
				if (hasDigests()) {
					if(SignatureFlow.TX_EIDSCAN.equals(flow)){

						//For device scan - use the first digest
						byte[] digest0 = digests.iterator().next().getDigest();
						String challenge = SmartCardCallback.digestToCode(digest0);
						SecurityCodeDialog dialog = new SecurityCodeDialog(challenge);
						Task<Void> eidScanTask = new EidScanSignTask(this, digest0, challenge, dialog);
						new Thread(eidScanTask).start();
						//Show the code and block until the task closes the dialog
						SecurityCodeDialog.showBlocking(stage, Modality.WINDOW_MODAL, dialog);

					} else {
						try {
							List<byte[]> signatures = txApi.signDigestsBatch(accessToken, certificateEntry.getAlias(), digests);
							this.signatures = signatures;
						} catch (Exception e) {
							String message = e.getMessage();
							// A SignatureException for a batch of more than 50 digests is shown as
							// a message, not thrown, leaving signatures null so that
							// requestSignatures reports a cancel.
							if (message != null && message.contains("\"error\":\"SignatureException\"") && digests.size() > 50) {
								MessageDialog.showMessageWithDetails(
										stage,
										SignAnywhere.getTitle(),
										LocalizedStrings.getString("TxKeyAccessor.1"),
										LocalizedStrings.getString("TxKeyAccessor.2"),
										3,
										1);
							} else {
								throw new RuntimeException(e.getMessage(), e);
							}
						}
					}
				} else {
					//Get the user account
					account = txApi.getMe(accessToken);
					Map<String, String> activeIdentities = new HashMap<>();

					if(SignatureFlow.TX_QSEALC.equals(flow)) {

						//Here users should select a key to use (qsealc)
						List<TxSignIdentity> qsealcIdentities = TxApiClient.filterSignIdentities(account.getSignIdentities(), null, new String[]{"qsealc"});
						// Every identity that passes the qsealc filter is offered in a choice
						// dialog keyed by its id, and the chosen one supplies the certificate.
						if(!qsealcIdentities.isEmpty()) {
							for (TxSignIdentity identity : qsealcIdentities) {
								activeIdentities.put(identity.getId(), TxApiClient.findEzimogsLabel(identity));
							}

							String selectedKey = MapChoiceDialog.chooseKey(activeIdentities, stage, Modality.WINDOW_MODAL);

							TxSignIdentity signIdentity = txApi.getSignIdentity(accessToken, selectedKey);

							this.certificateEntry = new CertificateEntry(signIdentity.getId(), signIdentity.parseCertificate());

						} else {

							MessageDialog.showMessage(
									this.stage,
									SignAnywhere.getTitle(),
									LocalizedStrings.getString("TxKeyAccessorQsealC.0"),
									3,
									1);
							// Marking the session cancelled makes initialize skip both the rethrow
							// and the account bookkeeping.
							session.setCancelled(true);
						}

					} else {
						// Other flows take the identity that selectIdentityIdForFlow returns,
						// without asking the user.
						String txId = TxApiClient.selectIdentityIdForFlow(account.getSignIdentities(), flow);
						if (txId != null) {
							TxSignIdentity signIdentity = txApi.getSignIdentity(accessToken, txId);
							this.certificateEntry = new CertificateEntry(signIdentity.getId(), signIdentity.parseCertificate());
						} else {
							//No suitable identity available
							MessageDialog.showMessage(
									this.stage,
									SignAnywhere.getTitle(),
									LocalizedStrings.getString("TxKeyAccessor.0"),
									3,
									1);
							session.setCancelled(true);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Errors are stored, not thrown, so that the calling method decides between rethrowing
			// and cancelling.
			LOG.error(e.getMessage(), e);
			failure = e;
		}
	}

	/**
	 * Non-null digests mark a signing round; null marks a login round that fetches the
	 * certificate.
	 */
	private boolean hasDigests() {
		return digests != null;
	}
}
