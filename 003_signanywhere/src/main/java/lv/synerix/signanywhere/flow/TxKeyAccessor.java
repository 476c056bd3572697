/*
 * Acts as a KeyAccessor whose certificate and signatures come from a remote TrustedX service
 * reached through an embedded browser flow, with no local private key, so the key-store,
 * private-key and raw signData methods throw UnsupportedOperationException. Certificate queries
 * run refreshSession until a certificate is set; it opens the flow and then calls
 * processAuthentication to pick a signing identity, and signDigests later reopens the flow to
 * authorize and sign. Between those steps the callbacks beginAuthentication, handleBrowserLocation
 * and setError fill in the session key, access token and error that processAuthentication reads.
 * The active session key and the per-session account cache are static and shared by every
 * instance.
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

import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;

import lv.synerix.signable.SignableDocDigest;
import lv.synerix.signable.SmartCardSession;
import lv.synerix.signanywhere.Localization;
import lv.synerix.signanywhere.SessionRegistry;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.SignatureController;
import lv.synerix.signanywhere.ui.Alerts;
import lv.synerix.signanywhere.ui.DeviceSignDialog;
import lv.synerix.signanywhere.ui.IdentityChooser;
import lv.synerix.signanywhere.util.StringFormatter;
import lv.synerix.signanywhere.util.SystemUtils;
import lv.synerix.signanywhere.util.UrlQueryParser;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.tsp.TimeStampGenerator;
import lv.pasts.eme.util.HttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TxKeyAccessor implements TrustedXClient, KeyAccessor {

    static final Logger log = LogManager.getLogger(TxKeyAccessor.class);

    /**
     * Navigation to any URL starting with this prefix is intercepted in handleBrowserLocation as
     * the authorization redirect carrying code, state or error query parameters; the same value is
     * passed as the redirect address when building authorization URLs and when exchanging the code
     * for a token.
     */
    public static final String RETURN_URL = "https://eparakstitajs3/return";
    /**
     * A location starting with this prefix signals that logout finished; handleBrowserLocation
     * then clears the active session and either closes the flow in signing mode or restarts
     * authentication.
     */
    public static final String LOGOUT_URL = "https://eparakstitajs3/logout";

    public static final String AUTHENTICATE_URL_PATTERN = "^mobile-eid(|-dev):\\/\\/authenticate\\?.*";

    private static final boolean ENABLED = true;

    final Stage stage;
    final SignatureController signatureController;

    final TrustedXApi trustedXApi;

    private final FlowController flowController;

    /**
     * Millisecond clock value issued before each flow and sent in the authorization URL; the
     * redirect must return the same value, otherwise the code is rejected.
     */
    private String state;
    /**
     * Session key from the latest beginAuthentication call; it becomes activeSessionKey once the
     * authorization page loads or refreshSession succeeds.
     */
    private String pendingSessionKey;
    private TxUserAccount userAccount;
    /**
     * Chosen signing identity; while it is null, every certificate query reruns the login flow.
     * Package-visible so DeviceSignTask can read its alias.
     */
    CertificateEntry certificateEntry;
    /**
     * Null while choosing an identity and set by signDigests; hasDigests uses it to decide whether
     * a fresh token is used for signing or for reading the account.
     */
    private List<SignableDocDigest> digests;
    /**
     * Result of remote or device signing; DeviceSignTask writes it directly.
     */
    List<byte[]> signatures;
    String accessToken;
    /**
     * Failure recorded by the callbacks or by processAuthentication, rethrown wrapped in
     * TxApiException when a flow ends without a result.
     */
    private Throwable error;

    private SignatureFlow flow;
    private X509Certificate clientCertificate;

    /**
     * Shared by all instances: non-null means a TrustedX login is considered live, so
     * beginAuthentication logs out before authorizing again.
     */
    private static String activeSessionKey;
    /**
     * Account cache keyed by session key; only the first account per key is stored, and a missing
     * entry makes beginAuthentication pass true as the authorizationUrl flag.
     */
    private static final Map<String, TxUserAccount> userAccounts = new HashMap();

    public TxKeyAccessor(Stage stage, SignatureController controller, SignatureFlow flow) {
        this.stage = stage;
        this.signatureController = controller;
        this.trustedXApi = new TrustedXApi();
        this.flowController = new FlowController(this, flow);

        this.flow = flow;
    }

    @Override
    public boolean containsAlias(String alias) {
        // Triggers login when no certificate exists yet; true only when the chosen identity's
        // alias equals the argument.
        refreshSession();
        return certificateEntry != null && certificateEntry.getAlias().equals(alias);
    }

    @Override
    public X509Certificate getCertificate(String alias) {
        refreshSession();
        if (certificateEntry != null && certificateEntry.getAlias().equals(alias)) {
            return certificateEntry.getCertificate();
        } else {
            return null;
        }
    }

    @Override
    public CertificateEntry[] getClientAuthenticationCertificateEntries() {
        throw new UnsupportedOperationException("getClientAuthenticationCertificateEntries");
    }

    @Override
    public CertificateEntry[] getDocumentSigningCertificateEntries() {
        refreshSession();
        // Returns null rather than an empty array when login was canceled or ended without a
        // certificate.
        return certificateEntry != null ? new CertificateEntry[]{certificateEntry} : null;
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
        refreshSession();
        return certificateEntry != null ? certificateEntry.getAlias() : null;
    }

    @Override
    public byte[] signData(byte[] data, String alias) {
        throw new UnsupportedOperationException("signData");
    }

    /**
     * Resets the per-login fields, issues a new state, opens the flow and then lets
     * processAuthentication turn the access token into certificateEntry; once a certificate is
     * set, later calls return at once.
     */
    @SneakyThrows
    private synchronized void refreshSession() {
        if (certificateEntry != null) {
            return;
        }

        this.error = null;
        this.pendingSessionKey = null;
        this.accessToken = null;
        this.userAccount = null;
        // Clearing digests makes processAuthentication and the return-URL handler treat this run
        // as identity selection, not signing.
        this.digests = null;
        this.state = String.valueOf(System.currentTimeMillis());
        this.flowController.open(stage);
        processAuthentication();

        // A cancel from the user or from processAuthentication (no matching identity) ends here
        // with certificateEntry possibly still null.
        if (signatureController.isCanceled()) {
            return;
        }

        // Incomplete results are an error only when one was recorded; otherwise they count as a
        // cancel.
        if (pendingSessionKey == null || userAccount == null || certificateEntry == null) {
            if (error != null) {
                throw new TxApiException(error);
            }
            signatureController.setCanceled(true);
            return;
        }

        // Promotes the pending key so later signDigests calls include it in the signing
        // authorization URL.
        TxKeyAccessor.activeSessionKey = pendingSessionKey;
        SessionRegistry.setActiveSession(TxKeyAccessor.activeSessionKey);

        if (!userAccounts.containsKey(TxKeyAccessor.activeSessionKey)) {
            userAccounts.put(TxKeyAccessor.activeSessionKey, this.userAccount);
        }
    }

    /**
     * Hashes data locally with the document digest algorithm that SignableDocDigest derives from
     * the given signature algorithm, wraps it as one digest and signs it through signDigests.
     * signDigests returns null instead of an empty list, so a non-null result always has an
     * element 0.
     */
    @SneakyThrows
    public byte[] prepareSignature(byte[] data, String digestAlgorithm) {
        String docAlgorithm = SignableDocDigest.digestAlgorithm(digestAlgorithm);
        log.debug("prepareSignature: digestAlg=" + docAlgorithm);
        MessageDigest messageDigest = MessageDigest.getInstance(docAlgorithm);
        SignableDocDigest objDigest = new SignableDocDigest(messageDigest.digest(data), docAlgorithm);
        objDigest.setSignatureAlgorithm(digestAlgorithm);

        List<byte[]> result = signDigests(Collections.singletonList(objDigest));
        if (result != null) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * Requires a prior successful refreshSession, since certificateEntry's alias goes into the
     * URL. All digests are combined by TrustedXApi.hashDigests into one SHA-256 value, independent
     * of their own algorithms, and that value goes into the authorization URL; the flow then
     * yields a fresh token that processAuthentication uses to sign the stored digests.
     */
    @SneakyThrows
    public List<byte[]> signDigests(List<SignableDocDigest> objDigests) {
        // Setting digests first switches the return-URL handler into signing mode, where logout
        // follows the token exchange.
        this.digests = objDigests;

        List<byte[]> byteDigests = new ArrayList();

        for (SignableDocDigest baDigest : objDigests) {
            byteDigests.add(baDigest.getDigest());
        }

        String digestAlgorithm = "SHA-256";
        String digestsHash = TrustedXApi.hashDigests(byteDigests, digestAlgorithm);

        this.error = null;
        this.accessToken = null;
        // Cleared so a result from an earlier call cannot be returned if this flow yields nothing.
        this.signatures = null;

        this.state = String.valueOf(System.currentTimeMillis());

        String language = Localization.LATVIAN.equals(Localization.getLocale()) ? "lv" : "en";

        String url = null;

        // QSealC accepts mobile ID, smart-card plugin or mobile eID authentication; eID scan uses
        // its own URL builder with mobile eID only; other flows allow mobile ID only.
        if (SignatureFlow.TX_QSEALC.equals(flow)) {
            url = TrustedXApi.signAuthorizationUrl(state, TxKeyAccessor.RETURN_URL, language, TxKeyAccessor.activeSessionKey, this.certificateEntry.getAlias(), digestsHash, digestAlgorithm, "urn:eparaksts:authentication:flow:mobileid|urn:eparaksts:authentication:flow:sc_plugin|urn:eparaksts:authentication:flow:mobile-eid");
        } else if (SignatureFlow.TX_EIDSCAN.equals(flow)) {
            url = TrustedXApi.eidSignAuthorizationUrl(state, TxKeyAccessor.RETURN_URL, language, TxKeyAccessor.activeSessionKey, this.certificateEntry.getAlias(), digestsHash, digestAlgorithm, "urn:eparaksts:authentication:flow:mobile-eid");
        } else {
            url = TrustedXApi.signAuthorizationUrl(state, TxKeyAccessor.RETURN_URL, language, TxKeyAccessor.activeSessionKey, this.certificateEntry.getAlias(), digestsHash, digestAlgorithm, "urn:eparaksts:authentication:flow:mobileid");
        }

        this.flowController.openAt(stage, url);

        processAuthentication();

        // No signatures and no error, as after access denied or the alert for more than 50
        // digests, is reported as a cancel and null.
        if (signatures == null || signatures.size() == 0) {
            if (error != null) {
                throw new TxApiException(error);
            }
            signatureController.setCanceled(true);
            return null;
        } else {
            return signatures;
        }

    }

    /**
     * Builds responder headers from the state left by the login and signing flows (userAccount,
     * accessToken, clientCertificate), then asks the responder named in the signing certificate
     * for a timestamp over data.
     */
    @SneakyThrows
    public TimeStamp requestTimeStamp(String digestAlgorithm, byte[] data) {
        Map<String, String> headers = new HashMap();

        if (flow.equals(SignatureFlow.TX_QSEALC)) {

            String identity = userAccount.getAuthenticationFlow();

            // A certificate captured during smart-card authentication takes precedence; the MIME
            // encoder breaks lines with CRLF every 76 characters, which are stripped so the header
            // value stays on one line.
            if (clientCertificate != null) {
                headers.put("X-Client-Cert", Base64.getMimeEncoder().encodeToString(clientCertificate.getEncoded()).replaceAll("\r\n", ""));

            } else if (identity.equals("urn:eparaksts:authentication:flow:mobileid")) {

                // Header form is "TrustedX <accessToken>:<identityId>", with the identity id
                // picked from the account according to the authentication flow used.
                String tsignId = TrustedXApi.authIdentityId(userAccount.getIdentities());
                log.debug("requestTimeStamp: txAuthIdentityId: " + tsignId);
                headers.put("Authorization", "TrustedX " + accessToken + ":" + tsignId);

            } else if (identity.equals("urn:eparaksts:authentication:flow:mobile-eid")) {

                String tsignId = TrustedXApi.eidIdentityId(userAccount.getIdentities());
                log.debug("requestTimeStamp: txeIDIdentityId: " + tsignId);
                headers.put("Authorization", "TrustedX " + accessToken + ":" + tsignId);

            } else {
                // Any other authentication flow has no header form here, so the request fails.
                throw new RuntimeException(StringFormatter.format("Can't get Timestamp - unknown timestamp identity", new String[0]));
            }
        } else if (flow.equals(SignatureFlow.TX_EIDSCAN)) {
            String tsignId = TrustedXApi.eidIdentityId(userAccount.getIdentities());
            log.debug("requestTimeStamp: txeIDIdentityId: " + tsignId);
            headers.put("Authorization", "TrustedX " + accessToken + ":" + tsignId);

        } else {
            String tsignId = TrustedXApi.authIdentityId(userAccount.getIdentities());
            log.debug("requestTimeStamp: txAuthIdentityId: " + tsignId);
            headers.put("Authorization", "TrustedX " + accessToken + ":" + tsignId);
        }

        SSLSocketFactory factory = HttpClient.createTrustedSocketFactory();
        String resonderUrl = TimeStampGenerator.getTimeStampResponderURL(certificateEntry.getCertificate());
        return TimeStampGenerator.requestTimeStamp(digestAlgorithm, data, resonderUrl, factory, headers);
    }

    //
    // Authentication callback
    //
    @Override
    public void beginAuthentication(String sessionKey) {
        this.pendingSessionKey = sessionKey;
        if (sessionKey != null) {
            if (activeSessionKey != null) {
                if (sessionKey.equals(activeSessionKey)) {

                }
                flowController.load(TrustedXApi.logoutUrl(TxKeyAccessor.LOGOUT_URL));
            } else {
                String language = Localization.LATVIAN.equals(Localization.getLocale()) ? "lv" : "en";
                String url = null;
                if (SignatureFlow.TX_QSEALC.equals(flow)) {
                    String params = "urn:eparaksts:authentication:flow:mobileid|urn:eparaksts:authentication:flow:sc_plugin|urn:eparaksts:authentication:flow:mobile-eid";
                    // The flag is true when no account has been cached for this session key yet.
                    url = TrustedXApi.authorizationUrl(state, TxKeyAccessor.RETURN_URL, language, sessionKey, !userAccounts.containsKey(sessionKey), params);
                } else if (SignatureFlow.TX_EIDSCAN.equals(flow)) {
                    url = TrustedXApi.authorizationUrl(state, TxKeyAccessor.RETURN_URL, language, sessionKey, !userAccounts.containsKey(sessionKey), "urn:eparaksts:authentication:flow:mobile-eid");
                } else {
                    url = TrustedXApi.authorizationUrl(state, TxKeyAccessor.RETURN_URL, language, sessionKey, !userAccounts.containsKey(sessionKey), "urn:eparaksts:authentication:flow:mobileid");
                }
                flowController.load(url);
            }
        }
    }

    @Override
    public void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public void handleBrowserLocation(String location, boolean loading) {
        log.debug("handleBrowserLocation: " + location +", loading: "+loading);
        try {
            if (!loading) {
                // A finished TrustedX error page is turned into an error.
                if (location.matches("https://.*/trustedx-authserver/.*" + "/error.xhtml.*")) {
                    throw new RuntimeException("invalid request");
                }
                if (TrustedXApi.requiresRestart(location)) {
                    flowController.restart(true);
                }
                return;
            }

            if (location.startsWith(TxKeyAccessor.RETURN_URL)) {
                // Stops the redirect from loading, since the return address is only a marker.
                flowController.load(null);
                Map<String, String> params = UrlQueryParser.parse(new URL(location));
                log.debug("handleBrowserLocation: return: " + params);
                String code = params.get("code");
                String state = params.get("state");
                String error = params.get("error");

                // The redirect is rejected when state differs from the value issued for this flow
                // or code is missing or empty; error=access_denied without a description counts as
                // a user cancel, any other error is raised with its description.
                if (!this.state.equals(state) || code == null || code.length() == 0) {
                    if (error == null || error.length() == 0) {
                        throw new RuntimeException("invalid state: " + code);
                    } else {
                        String errDesc = params.get("error_description");
                        if (!"access_denied".equals(error) || (errDesc != null && errDesc.length() != 0)) {
                            throw new RuntimeException(StringFormatter.format(", ", error, errDesc));
                        } else {
                            // Access denied
                            this.signatureController.setCanceled(true);
                        }
                    }
                    flowController.close();
                    return;
                }

                // Exchanges the code for a token. In signing mode the session is logged out next
                // and the logout redirect closes the flow; in identity mode the flow closes at
                // once.
                this.accessToken = this.trustedXApi.requestAccessToken(code, TxKeyAccessor.RETURN_URL);
                if (this.hasDigests()) {
                    flowController.load(TrustedXApi.logoutUrl(TxKeyAccessor.LOGOUT_URL));
                } else {
                    flowController.close();
                }
            } else if (location.matches(TxKeyAccessor.AUTHENTICATE_URL_PATTERN)) {
                // A mobile-eid authenticate link is answered with the local smart card: a separate
                // controller provides the card accessor, the card signs the data AuthResponse
                // extracts from the link with the algorithm it names, and the built response is
                // submitted back to the flow. The card certificate is kept for the timestamp
                // header.
                SignatureController ctrl = new SignatureController(this.signatureController.getOwner(), null, false, false);
                try {
                    SmartCardSession s = new SmartCardSession(ctrl.getKeyAccessor(SignatureFlow.SC));
                    // When unlock returns false the flow closes without recording an error.
                    if (s.unlock(false, true)) {
                        clientCertificate = s.getCertificate();
                        AuthResponse response = new AuthResponse(location, clientCertificate);
                        byte[] signedData =  response.getDataToSign();
                        String algorithm = response.getAlgorithm();
                        String authResponse = response.build(
                                s.sign(
                                        s.getKey(),
                                        signedData,
                                        algorithm
                                )
                        );
                        log.info(authResponse);
                        flowController.submitResponse(authResponse);
                    } else {
                        log.info("Canceled");
                        flowController.load(null);
                        flowController.close();
                    }
                } catch (Exception ex) {
                    // Exceptions after a cancel on the card controller close the flow quietly;
                    // others are rethrown and recorded by the outer catch.
                    if (ctrl.isCanceled()) {
                        flowController.load(null);
                        flowController.close();
                    } else {
                        log.error(ex.getMessage(), ex);
                        throw new RuntimeException(ex.getMessage());
                    }
                }
            } else if (location.startsWith(TxKeyAccessor.LOGOUT_URL)) {
                // In signing mode the flow is done; otherwise authorization restarts with the
                // pending key, now that no session is active.
                TxKeyAccessor.activeSessionKey = null;
                if (hasDigests()) {
                    flowController.close();
                } else {
                    beginAuthentication(pendingSessionKey);
                }
            } else if (location.matches("https://www.eparaksts.lv/.*")) {
                flowController.load(null);
                flowController.close();
                SystemUtils.openInBrowser(location);
            } else if (location.matches("https://.*/trustedx-authserver/.*" + "/authorization.*")) {
                // Reaching the authorization page marks the pending key as active.
                TxKeyAccessor.activeSessionKey = pendingSessionKey;
            }
        } catch (Throwable thro) {
            log.error(thro.getMessage(), thro);
            this.error = thro;
            this.flowController.close();
        }
    }

    /**
     * Does nothing without an access token. With digests it signs them; without, it reads the
     * account and sets certificateEntry from the chosen identity. Errors are stored in error
     * rather than thrown, for the caller to rethrow.
     */
    private void processAuthentication() {
        try {
            if (accessToken != null) {
                if (hasDigests()) {
                    // Signing
                    if (SignatureFlow.TX_EIDSCAN.equals(this.flow)) {

                        // eID scan signs only the first digest; its control code is shown in a
                        // progress dialog while DeviceSignTask signs on a separate thread and
                        // writes signatures.
                        byte[] data = digests.iterator().next().getDigest();
                        String hash = SignatureController.computeControlCode(data);
                        DeviceSignDialog progressDialog = new DeviceSignDialog(hash);

                        DeviceSignTask task = new DeviceSignTask(this, data, hash, progressDialog);
                        new Thread(task).start();

                        DeviceSignDialog.showDialog(stage, Modality.WINDOW_MODAL, progressDialog);

                    } else {
                        try {
                            signatures = trustedXApi.signDigests(accessToken, certificateEntry.getAlias(), digests);
                        } catch (Exception ex) {
                            String errMsg = ex.getMessage();
                            // A SignatureException with more than 50 digests shows an explanatory
                            // alert instead of failing; signatures stay null, so signDigests
                            // reports a cancel.
                            if (errMsg != null && errMsg.contains("\"error\":\"SignatureException\"") && digests.size() > 50) {
                                Alerts.showWithDetails(stage, SignAnywhere.getAppTitle(), Localization.getString("TxKeyAccessor.1"), Localization.getString("TxKeyAccessor.2"), 3, 1);
                            } else {
                                throw new RuntimeException(ex.getMessage(), ex);
                            }
                        }
                    }
                } else {
                    userAccount = trustedXApi.getUserAccount(accessToken);
                    String certAlias = null;

                    Map<String, String> accIds = new HashMap();

                    if (SignatureFlow.TX_QSEALC.equals(flow)) {

                        // For QSealC, identities filtered by qsealc are offered as id mapped to
                        // description, the user picks one, and the chosen identity's certificate
                        // is fetched.
                        List<TxSignIdentity> signerIds = TrustedXApi.filterIdentities(userAccount.getIdentities(), null, new String[]{"qsealc"});
                        if (!signerIds.isEmpty()) {
                            for (TxSignIdentity item : signerIds) {
                                accIds.put(item.getId(), TrustedXApi.describe(item));
                            }
                            certAlias = IdentityChooser.choose(accIds, stage, Modality.WINDOW_MODAL);

                            TxSignIdentity signerId = trustedXApi.getSignIdentity(accessToken, certAlias);
                            certificateEntry = new CertificateEntry(signerId.getId(), signerId.getCertificate());
                        } else {
                            Alerts.show(stage, SignAnywhere.getAppTitle(), Localization.getString("TxKeyAccessorQsealC.0"), 3, 1);
                            signatureController.setCanceled(true);
                        }

                    } else {
                        // Other flows take the identity matching the flow; when none is found an
                        // alert is shown and the operation is canceled.
                        certAlias = TrustedXApi.findIdentityAlias(userAccount.getIdentities(), flow);
                        if (certAlias != null) {
                            TxSignIdentity signerId = trustedXApi.getSignIdentity(accessToken, certAlias);
                            certificateEntry = new CertificateEntry(signerId.getId(), signerId.getCertificate());
                        } else {
                            Alerts.show(stage, SignAnywhere.getAppTitle(), Localization.getString("TxKeyAccessor.0"), 3, 1);
                            signatureController.setCanceled(true);
                        }
                    }
                }
            }
        } catch (Throwable thro) {
            log.error(thro.getMessage(), thro);
            error = thro;
        }
    }

    private boolean hasDigests() {
        return digests != null;
    }

}
