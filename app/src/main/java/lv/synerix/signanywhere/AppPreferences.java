/*
 * Keeps the application's settings in java.util.prefs under one node path, with static getters and
 * setters grouped by feature. Most getters read the per-user node with a hard-coded default.
 * readString, readInt and readBoolean instead let a value in the system node act as the default
 * that a user value then overrides, and systemPreferences falls back to the user node when the
 * system root cannot be opened. Every write goes to the user node, and flushPreferences forces
 * pending user-node writes to the backing store. Some settings are keyed per id by appending the
 * id to a fixed prefix, a few values come from environment variables, and the build methods
 * assemble signing options from the stored signature settings.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import lv.eparaksts.pdf.PdfVisualSignature;
import lv.eparaksts.validation.SignatureProfile;
import lv.synerix.signable.PlacementRequest;
import lv.synerix.signable.SignOptions;
import lv.synerix.signanywhere.security.SigningProfile;
import lv.synerix.signanywhere.util.SystemUtils;
import lv.pasts.eme.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Has only static members, and every accessor looks the preference node up again on each call, so
 * no node reference is kept between calls.
 */
public final class AppPreferences {
    private static final Logger LOGGER = LogManager.getLogger(AppPreferences.class);
    /**
     * The same relative path is used under both the user root and the system root, which is what
     * lets the read helpers layer one over the other.
     */
    private static final String PREFS_NODE_PATH = "lv/synerix/signanywhere";

    private static final String KEY_DIR_OPEN = "dirOpen";
    private static final String KEY_DIR_IMAGE = "dirImage";
    private static final String KEY_DIR_ATTACHMENT = "dirAttachment";
    private static final String KEY_DIR_BATCH_TARGET = "dirBatchTarget";
    private static final String KEY_APP_LANGUAGE = "appLanguage";
    private static final String KEY_APP_UPDATE_TYPE = "appUpdateType";
    private static final String KEY_APP_UPDATE_URI = "appUpdateURI";
    private static final String KEY_APP_UPGRADE_URI = "appUpgradeURI";
    private static final String KEY_APP_LICENSE_ACCEPTED = "appLicenseAccepted";
    /**
     * Used as a prefix: getVersionAccepted and setVersionAccepted append the version name, so each
     * version gets its own entry.
     */
    private static final String KEY_APP_VERSION_ACCEPTED = "appVersionAccepted";
    private static final String KEY_APP_REMEMBER_PIN = "appRememberPIN";
    private static final String KEY_ERROR_SERVICE_URL = "errorServiceURL";
    private static final String KEY_XRA_SERVICE_URL = "xraServiceURL";
    private static final String KEY_TX_HOST = "txHost";
    private static final String KEY_TX_USER = "txUser";

    private static final String KEY_APP_REMEMBER_TX_USER = "appRememberTxUser";
    private static final String KEY_SHOW_ABOUT_VERSION_INFO = "showAboutVersionInfo";
    private static final String KEY_APP_FRAME_POSITION = "appFramePosition";
    private static final String KEY_DOC_CREATOR = "docCreator";
    private static final String KEY_SIGNATURE_TIMESTAMP = "signatureTimestamp";
    private static final String KEY_EDOC_SIGNATURE_PLACE = "edocSignaturePlace";
    private static final String KEY_EDOC_SIGNATURE_ROLES = "edocSignatureRoles";
    private static final String KEY_PDF_SIGNATURE_VISIBLE = "pdfSignatureVisible";
    private static final String KEY_PDF_SIGNATURE_VISIBLE_PAGE = "pdfSignatureVisiblePage";
    private static final String KEY_PDF_SIGNATURE_VISIBLE_X = "pdfSignatureVisibleX";
    private static final String KEY_PDF_SIGNATURE_VISIBLE_Y = "pdfSignatureVisibleY";
    private static final String KEY_PDF_SIGNATURE_VISIBLE_W = "pdfSignatureVisibleW";
    private static final String KEY_PDF_SIGNATURE_VISIBLE_H = "pdfSignatureVisibleH";
    private static final String KEY_PDF_SIGNATURE_REASON = "pdfSignatureReason";
    private static final String KEY_PDF_SIGNATURE_LOCATION = "pdfSignatureLocation";
    private static final String KEY_PDF_SIGNATURE_IMAGE = "pdfSignatureImage";
    private static final String KEY_SIGNATURE_PREFERENCES_SAVE = "signaturePreferencesSave";
    private static final String KEY_BATCH_TARGET_OVERWRITE = "batchTargetOverwrite";
    private static final String KEY_PROXY_TYPE = "proxyType";
    private static final String KEY_PROXY_MANUAL_SERVER = "proxyManualServer";
    private static final String KEY_PROXY_MANUAL_PORT = "proxyManualPort";
    private static final String KEY_PROXY_MANUAL_AUTH = "proxyManualAuth";
    private static final String KEY_PROXY_MANUAL_USERNAME = "proxyManualUsername";
    private static final String KEY_PROXY_MANUAL_PASSWORD = "proxyManualPassword";
    private static final String KEY_PROXY_AUTO_URL = "proxyAutoUrl";
    private static final String KEY_TSL_PROXY_ENABLED = "tslProxyEnabled";
    /**
     * This key and the token key below are prefixes to which a token id is appended; the two
     * prefixes differ after "certStatusReminderT", so a startsWith test on one never matches keys
     * of the other.
     */
    private static final String KEY_CERT_STATUS_REMINDER_TIME = "certStatusReminderTime";
    private static final String KEY_CERT_STATUS_REMINDER_TOKEN = "certStatusReminderToken";
    private static final String KEY_CERT_STATUS_REMINDER_GLOBAL = "certStatusReminderGlobal";
    private static final String KEY_FILE_PREVIEW_TYPE_AUTO = "filePreviewTypeAuto";
    /**
     * Prefix followed by a numeric profile id; listSigningProfiles treats every user key starting
     * with this text as a profile entry, so a new key must not begin with the same text.
     */
    private static final String KEY_SIGNING_PROFILE = "signingProfile";
    private static final String KEY_SELECTED_PROFILE_ID = "selectedProfileId";

    private static final String KEY_MAIL_SENDING_ENABLED = "mailSendingEnabled";
    private static final String KEY_LIFECYCLE_WARNING_DATE = "lifecycleWarningDate";

    // Environment variable names
    private static final String ENV_CRL_BASE_URL = "EPARAKSTITAJS3_CRL_BASE_URL";
    private static final String ENV_CERT_BASE_URL = "EPARAKSTITAJS3_CERT_BASE_URL";
    private static final String ENV_SIGNATURE_PROFILE = "EPARAKSTITAJS3_SIGNATURE_PROFILE";

    /**
     * Preferences.node creates the node if it does not yet exist, so callers never see a missing
     * node here.
     */
    private static Preferences userPreferences() {
        return Preferences.userRoot().node(PREFS_NODE_PATH);
    }

    /**
     * Opening the system root can fail, for example when the process lacks access to it; the error
     * is logged and the user node is returned, so the layered reads then consult the user node
     * twice and end at the caller's default.
     */
    private static Preferences systemPreferences() {
        try {
            return Preferences.systemRoot().node(PREFS_NODE_PATH);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return Preferences.userRoot().node(PREFS_NODE_PATH);
        }
    }

    // user value overrides system value, which overrides the default
    private static String readString(String key, String def) {
        // The system value, or def when the system node has none, becomes the fallback for the
        // user lookup. Example: the system node holds "x", the user node nothing, so the result is
        // "x"; once the user stores "y" the result is "y".
        String sysValue = systemPreferences().get(key, def);
        return userPreferences().get(key, sysValue);
    }

    /**
     * Preferences.getInt also returns the default when the stored text is not a valid int, so an
     * unparseable user value falls back to the system value and an unparseable system value falls
     * back to def.
     */
    private static int readInt(String key, int def) {
        int sysValue = systemPreferences().getInt(key, def);
        return userPreferences().getInt(key, sysValue);
    }

    /**
     * Preferences.getBoolean accepts only "true" or "false" in any case; any other stored text is
     * treated as absent at that layer.
     */
    private static boolean readBoolean(String key, boolean def) {
        boolean sysValue = systemPreferences().getBoolean(key, def);
        return userPreferences().getBoolean(key, sysValue);
    }

    /**
     * Only the user node is flushed, because no method here writes to the system node; a failure
     * is passed to the caller as BackingStoreException.
     */
    public static void flushPreferences() throws BackingStoreException {
        userPreferences().flush();
    }

    /**
     * Same flush, but any failure is logged and swallowed, for callers that cannot handle a
     * checked exception.
     */
    public static void flushPreferencesQuietly() {
        try {
            userPreferences().flush();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Returns null, not an empty string, when no directory has been remembered, so callers must
     * check for null before building a File from it.
     */
    public static String getDirOpen() {
        return userPreferences().get(KEY_DIR_OPEN, null);
    }

    /**
     * Preferences.put throws NullPointerException on a null value, so a remembered directory
     * cannot be cleared by passing null; the same holds for every String setter here.
     */
    public static void setDirOpen(String value) {
        userPreferences().put(KEY_DIR_OPEN, value);
    }

    public static String getDirImage() {
        return userPreferences().get(KEY_DIR_IMAGE, null);
    }

    public static void setDirImage(String value) {
        userPreferences().put(KEY_DIR_IMAGE, value);
    }

    public static String getDirAttachment() {
        return userPreferences().get(KEY_DIR_ATTACHMENT, null);
    }

    public static void setDirAttachment(String value) {
        userPreferences().put(KEY_DIR_ATTACHMENT, value);
    }

    public static String getDirBatchTarget() {
        return userPreferences().get(KEY_DIR_BATCH_TARGET, null);
    }

    public static void setDirBatchTarget(String value) {
        userPreferences().put(KEY_DIR_BATCH_TARGET, value);
    }

    /**
     * Each non-null candidate is lowercased before the startsWith test, but lang is not, so lang
     * must already be lowercase. Null candidates are skipped, and an empty candidate list returns
     * false. Example: "LV_lv" becomes "lv_lv", which starts with "lv", so the result is true.
     */
    private static boolean matchesLanguagePrefix(String lang, String... values) {
        for (String value : values) {
            if (value != null && value.toLowerCase().startsWith(lang)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stored language is returned exactly as stored, without checking it. Only when nothing is
     * stored does the method look at several system sources, and in that case the result is always
     * either "lv" or "en".
     */
    public static String getLanguage() {
        String lang = userPreferences().get(KEY_APP_LANGUAGE, null);
        LOGGER.debug("getLanguage: preferences: " + lang);
        if (lang == null) {
            String sysLang = SystemUtils.userLanguage;
            LOGGER.debug("getLanguage: sysLang: " + sysLang);
            String sysLangDisplay = System.getProperty("user.language.display");
            LOGGER.debug("getLanguage: displayLang: " + sysLangDisplay);
            String sysLangFormat = System.getProperty("user.language.format");
            LOGGER.debug("getLanguage: regionalFormat: " + sysLangFormat);
            String sysCountry = SystemUtils.getWindowsGeoName();
            LOGGER.debug("getLanguage: sysCountry: " + sysCountry);
            String sysCulture = SystemUtils.getWindowsUserLanguage();
            LOGGER.debug("getLanguage: sysPreferredLang: " + sysCulture);

            // A match in any one of the five sources is enough. Example: user.language "en" and
            // user.language.format "lv_LV" still resolve to "lv", because the second source
            // matches.
            if (matchesLanguagePrefix("lv", sysLang, sysLangDisplay, sysLangFormat, sysCountry, sysCulture)) {
                lang = "lv";
            } else {
                lang = "en";
            }
        }
        LOGGER.debug("getLanguage: resolved: " + lang);
        return lang;
    }

    /**
     * Once a value is stored, getLanguage returns it and skips system detection entirely.
     */
    public static void setLanguage(String value) {
        userPreferences().put(KEY_APP_LANGUAGE, value);
    }

    /**
     * Layered read: a user value wins over a system value, and 0 is used when neither node holds a
     * valid int.
     */
    public static int getUpdateType() {
        return readInt(KEY_APP_UPDATE_TYPE, 0);
    }

    public static void setUpdateType(int value) {
        userPreferences().putInt(KEY_APP_UPDATE_TYPE, value);
    }

    /**
     * Reads the user node only, so a value placed in the system node is not seen by this getter or
     * by the three service getters below.
     */
    public static String getUpdateUri() {
        return userPreferences().get(KEY_APP_UPDATE_URI,
                "https://www.eparaksts.lv/files/ep3updates/"
        );
    }

    public static String getUpgradeUri() {
        return userPreferences().get(KEY_APP_UPGRADE_URI,
                "https://www.eparaksts.lv/files/ep3/"
        );
    }

    public static String getErrorServiceUrl() {
        return userPreferences().get(KEY_ERROR_SERVICE_URL,
                "https://epout.eparaksts.lv/error-service/error-handler"
        );
    }

    public static String getXraServiceUrl() {
        return userPreferences().get(KEY_XRA_SERVICE_URL,
                "https://epout.eparaksts.lv/xra-service/responder"
        );
    }

    public static String getTxHost() {
        return userPreferences().get(KEY_TX_HOST,
                "eidas.eparaksts.lv"
        );
    }

    /**
     * Returns an empty string whenever the remember flag is off, even if a user name was stored
     * while it was on.
     */
    public static String getTxUser() {
        if (isRememberTxUser()) {
            return userPreferences().get(KEY_TX_USER, "");
        } else {
            return "";
        }
    }

    /**
     * The write is silently skipped when the remember flag is off, so the remember flag must be
     * turned on before this call for the value to persist.
     */
    public static void setTxUser(String value) {
        if (isRememberTxUser()) {
            userPreferences().put(KEY_TX_USER, value);
        }
    }

    public static boolean isRememberTxUser() {
        return userPreferences().getBoolean(KEY_APP_REMEMBER_TX_USER, false);
    }

    public static String getLicenseAccepted() {
        return userPreferences().get(KEY_APP_LICENSE_ACCEPTED, "");
    }

    public static void setLicenseAccepted(String value) {
        userPreferences().put(KEY_APP_LICENSE_ACCEPTED, value);
    }

    /**
     * The version name is appended to the key prefix, so an empty string is returned for any
     * version that has never been accepted.
     */
    public static String getVersionAccepted(String versionName) {
        return userPreferences().get(KEY_APP_VERSION_ACCEPTED + versionName, "");
    }

    public static void setVersionAccepted(String versionName, String value) {
        userPreferences().put(KEY_APP_VERSION_ACCEPTED + versionName, value);
    }

    public static boolean isRememberPin() {
        return userPreferences().getBoolean(KEY_APP_REMEMBER_PIN, false);
    }

    public static void setRememberPin(boolean value) {
        userPreferences().putBoolean(KEY_APP_REMEMBER_PIN, value);
    }

    public static boolean isShowAboutVersionInfo() {
        return readBoolean(KEY_SHOW_ABOUT_VERSION_INFO, true);
    }

    public static void setShowAboutVersionInfo(boolean value) {
        userPreferences().putBoolean(KEY_SHOW_ABOUT_VERSION_INFO, value);
    }

    public static String getDocCreator() {
        String defCreator = System.getProperty("user.name");
        return userPreferences().get(KEY_DOC_CREATOR, defCreator);
    }

    public static void setDocCreator(String value) {
        userPreferences().put(KEY_DOC_CREATOR, value);
    }

    public static String getEdocSignaturePlace() {
        return userPreferences().get(KEY_EDOC_SIGNATURE_PLACE, "");
    }

    public static void setEdocSignaturePlace(String value) {
        userPreferences().put(KEY_EDOC_SIGNATURE_PLACE, value);
    }

    public static String getEdocSignatureRoles() {
        return userPreferences().get(KEY_EDOC_SIGNATURE_ROLES, "");
    }

    public static void setEdocSignatureRoles(String value) {
        userPreferences().put(KEY_EDOC_SIGNATURE_ROLES, value);
    }

    /**
     * isProEdition reads the environment on every call, so whether the stored choice is honoured
     * depends on the current process environment, not on anything saved in preferences.
     */
    public static boolean isSignatureTimestamp() {
        if (isProEdition()) {
            return userPreferences().getBoolean(KEY_SIGNATURE_TIMESTAMP, true);
        } else {
            return true; // always timestamped outside the PRO edition
        }
    }

    /**
     * The value is stored even outside the PRO edition, but isSignatureTimestamp only honours it
     * when isProEdition is true.
     */
    public static void setSignatureTimestamp(boolean value) {
        userPreferences().putBoolean(KEY_SIGNATURE_TIMESTAMP, value);
    }

    public static boolean isSignaturePreferencesSave() {
        return userPreferences().getBoolean(KEY_SIGNATURE_PREFERENCES_SAVE, true);
    }

    public static void setSignaturePreferencesSave(boolean value) {
        userPreferences().putBoolean(KEY_SIGNATURE_PREFERENCES_SAVE, value);
    }

    public static boolean isBatchTargetOverwrite() {
        return userPreferences().getBoolean(KEY_BATCH_TARGET_OVERWRITE, false);
    }

    public static void setBatchTargetOverwrite(boolean value) {
        userPreferences().putBoolean(KEY_BATCH_TARGET_OVERWRITE, value);
    }

    public static boolean isPdfSignatureVisible() {
        return userPreferences().getBoolean(KEY_PDF_SIGNATURE_VISIBLE, true);
    }

    public static void setPdfSignatureVisible(boolean value) {
        userPreferences().putBoolean(KEY_PDF_SIGNATURE_VISIBLE, value);
    }

    /**
     * Page, X, Y, W and H are read from the user node only and go unchanged into
     * buildPdfVisualSignature; with nothing stored they give page 1, x -60.0, y -60.0, width
     * 200.0, height 100.0.
     */
    public static int getPdfSignatureVisiblePage() {
        return userPreferences().getInt(KEY_PDF_SIGNATURE_VISIBLE_PAGE, 1);
    }

    public static void setPdfSignatureVisiblePage(int value) {
        userPreferences().putInt(KEY_PDF_SIGNATURE_VISIBLE_PAGE, value);
    }

    /**
     * Preferences.getDouble returns the default when the stored text does not parse as a double.
     */
    public static double getPdfSignatureVisibleX() {
        return userPreferences().getDouble(KEY_PDF_SIGNATURE_VISIBLE_X, -60.0);
    }

    public static void setPdfSignatureVisibleX(double value) {
        userPreferences().putDouble(KEY_PDF_SIGNATURE_VISIBLE_X, value);
    }

    public static double getPdfSignatureVisibleY() {
        return userPreferences().getDouble(KEY_PDF_SIGNATURE_VISIBLE_Y, -60.0);
    }

    public static void setPdfSignatureVisibleY(double value) {
        userPreferences().putDouble(KEY_PDF_SIGNATURE_VISIBLE_Y, value);
    }

    public static double getPdfSignatureVisibleW() {
        return userPreferences().getDouble(KEY_PDF_SIGNATURE_VISIBLE_W, 200.0);
    }

    public static void setPdfSignatureVisibleW(double value) {
        userPreferences().putDouble(KEY_PDF_SIGNATURE_VISIBLE_W, value);
    }

    public static double getPdfSignatureVisibleH() {
        return userPreferences().getDouble(KEY_PDF_SIGNATURE_VISIBLE_H, 100.0);
    }

    public static void setPdfSignatureVisibleH(double value) {
        userPreferences().putDouble(KEY_PDF_SIGNATURE_VISIBLE_H, value);
    }

    public static String getPdfSignatureReason() {
        return userPreferences().get(KEY_PDF_SIGNATURE_REASON, "");
    }

    public static void setPdfSignatureReason(String value) {
        userPreferences().put(KEY_PDF_SIGNATURE_REASON, value);
    }

    public static String getPdfSignatureLocation() {
        return userPreferences().get(KEY_PDF_SIGNATURE_LOCATION, "");
    }

    public static void setPdfSignatureLocation(String value) {
        userPreferences().put(KEY_PDF_SIGNATURE_LOCATION, value);
    }

    /**
     * Defaults to an empty string rather than null; getPdfSignatureImageFile maps that empty
     * string to "no image".
     */
    public static String getPdfSignatureImagePath() {
        return userPreferences().get(KEY_PDF_SIGNATURE_IMAGE, "");
    }

    /**
     * Example: "" gives null, while "sig.png" gives a File that, being relative, resolves against
     * the process working directory when it is used.
     */
    public static File getPdfSignatureImageFile() {
        String path = getPdfSignatureImagePath();
        return (path == null || path.length() == 0) ? null : new File(path);
    }

    public static void setPdfSignatureImagePath(String path) {
        userPreferences().put(KEY_PDF_SIGNATURE_IMAGE, path);
    }

    /**
     * Layered read, so an administrator value in the system node applies until the user stores a
     * proxy type; 3 is used when neither node has one.
     */
    public static int getProxyType() {
        return readInt(KEY_PROXY_TYPE, 3);
    }

    public static void setProxyType(int type) {
        userPreferences().putInt(KEY_PROXY_TYPE, type);
    }

    public static String getProxyManualServer() {
        return userPreferences().get(KEY_PROXY_MANUAL_SERVER, "");
    }

    public static void setProxyManualServer(String server) {
        userPreferences().put(KEY_PROXY_MANUAL_SERVER, server);
    }

    /**
     * Returns 0 when no port has been stored.
     */
    public static int getProxyManualPort() {
        return userPreferences().getInt(KEY_PROXY_MANUAL_PORT, 0);
    }

    public static void setProxyManualPort(int port) {
        userPreferences().putInt(KEY_PROXY_MANUAL_PORT, port);
    }

    public static boolean isProxyManualAuth() {
        return userPreferences().getBoolean(KEY_PROXY_MANUAL_AUTH, false);
    }

    public static void setProxyManualAuth(boolean auth) {
        userPreferences().putBoolean(KEY_PROXY_MANUAL_AUTH, auth);
    }

    public static String getProxyManualUsername() {
        return userPreferences().get(KEY_PROXY_MANUAL_USERNAME, "");
    }

    public static void setProxyManualUsername(String username) {
        userPreferences().put(KEY_PROXY_MANUAL_USERNAME, username);
    }

    /**
     * The password is stored as Base64 of its UTF-8 bytes; an empty string is returned if the key
     * is missing or the stored value cannot be decoded.
     */
    public static String getProxyManualPassword() {
        return readBase64String(KEY_PROXY_MANUAL_PASSWORD);
    }

    public static void setProxyManualPassword(String password) {
        writeBase64String(KEY_PROXY_MANUAL_PASSWORD, password);
    }

    /**
     * Unlike the manual proxy settings, the auto-configuration URL is a layered read, so a
     * system-node value applies until the user stores one.
     */
    public static String getProxyAutoUrl() {
        return readString(KEY_PROXY_AUTO_URL, "");
    }

    public static void setProxyAutoUrl(String url) {
        userPreferences().put(KEY_PROXY_AUTO_URL, url);
    }

    /**
     * Layered read, with false used when neither node holds a valid boolean.
     */
    public static boolean isTslProxyEnabled() {
        return readBoolean(KEY_TSL_PROXY_ENABLED, false);
    }

    public static void setTslProxyEnabled(boolean enabled) {
        userPreferences().putBoolean(KEY_TSL_PROXY_ENABLED, enabled);
    }

    /**
     * Returns the fixed prefix, which ends with an open "uri=" query parameter, when the flag is
     * on, and an empty string when it is off.
     */
    public static String getTslProxyUrl() {
        boolean enabled = isTslProxyEnabled();
        LOGGER.debug("getTslProxyURL: tslProxyEnabled: " + enabled);
        return enabled ? "https://epout.eparaksts.lv/tsl-proxy/responder?uri=" : "";
    }

    // certificate status change reminders;
    // per token id reminder time and token entry, plus a global flag

    public static long getCertStatusReminderTime(String tokenId) {
        // The key is the prefix followed by the token id; 0 is returned when no time has been
        // stored for that token.
        return userPreferences().getLong(KEY_CERT_STATUS_REMINDER_TIME + tokenId, 0);
    }

    public static void setCertStatusReminderTime(String tokenId, long millis) {
        userPreferences().putLong(KEY_CERT_STATUS_REMINDER_TIME + tokenId, millis);
    }

    /**
     * Returns null when no entry exists for that token, which is how a token without a reminder
     * entry is told apart.
     */
    public static String getCertStatusReminderToken(String tokenId) {
        return userPreferences().get(KEY_CERT_STATUS_REMINDER_TOKEN + tokenId, null);
    }

    public static void setCertStatusReminderToken(String tokenId, String label) {
        userPreferences().put(KEY_CERT_STATUS_REMINDER_TOKEN + tokenId, label);
    }

    public static void removeCertStatusReminderToken(String tokenId) {
        userPreferences().remove(KEY_CERT_STATUS_REMINDER_TOKEN + tokenId);
    }

    /**
     * Recovers token ids by stripping the prefix from every matching user key. If keys() fails,
     * the error is logged and an empty list is returned, because that failure happens before any
     * id is added.
     */
    public static List<String> listCertStatusReminderTokens() {
        List<String> list = new ArrayList<String>();
        try {
            String[] keys = userPreferences().keys();
            for (String key : keys) {
                if (key.startsWith(KEY_CERT_STATUS_REMINDER_TOKEN)) {
                    list.add(key.substring(KEY_CERT_STATUS_REMINDER_TOKEN.length()));
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return list;
    }

    public static boolean isCertStatusReminderGlobal() {
        return userPreferences().getBoolean(KEY_CERT_STATUS_REMINDER_GLOBAL, true);
    }

    /**
     * Only a change from off to on has a side effect: it sets every stored per-token reminder time
     * below 0 back to 0. Positive times are kept, and switching off or setting the same value
     * again changes only the flag.
     */
    public static void setCertStatusReminderGlobal(boolean enabled) {
        Preferences prefs = userPreferences();
        // The old state must be read before the put, since reading it afterwards would always
        // equal the new value and the reset would never run.
        boolean wasEnabled = isCertStatusReminderGlobal();
        prefs.putBoolean(KEY_CERT_STATUS_REMINDER_GLOBAL, enabled);

        // When switching on, reset every negative per-token reminder time to 0.
        if (enabled != wasEnabled && enabled) {
            try {
                for (String key : prefs.keys()) {
                    // Example: stored times of -1 and 5000 become 0 and 5000.
                    if (key.startsWith(KEY_CERT_STATUS_REMINDER_TIME)) {
                        long val = prefs.getLong(key, 0);
                        if (val < 0) {
                            prefs.putLong(key, 0);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Any exception during lookup or decoding is logged and turned into an empty string, so
     * callers never receive null from this helper.
     */
    private static String readBase64String(String key) {
        try {
            String encoded = userPreferences().get(key, "");
            byte[] decoded = Base64.decode(encoded);
            return new String(decoded, "UTF-8");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return "";
        }
    }

    private static void writeBase64String(String key, String plain) {
        try {
            // A null plain value makes getBytes throw; the exception is caught and logged, and
            // nothing is written, so any previously stored value remains.
            byte[] data = plain.getBytes("UTF-8");
            String encoded = Base64.encode(data);
            userPreferences().put(key, encoded);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * True only when the variable equals "true" in any case; an unset variable or any other text
     * gives false.
     */
    protected static boolean isProEdition() {
        return "true".equalsIgnoreCase(System.getenv("SIGNANYWHERE_PRO"));
    }

    // signing profiles (SigningProfileStore): one key per profile id holding its name, plus the
    // selected id (0 = none)

    public static List<SigningProfile> listSigningProfiles() {
        List<SigningProfile> list = new ArrayList<SigningProfile>();
        try {
            for (String key : userPreferences().keys()) {
                if (key.startsWith(KEY_SIGNING_PROFILE)) {
                    SigningProfile profile = new SigningProfile();
                    profile.setId(Long.parseLong(key.substring(KEY_SIGNING_PROFILE.length())));
                    profile.setName(userPreferences().get(key, null));
                    list.add(profile);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return list;
    }

    /**
     * Replaces the whole stored set. Example: stored ids {1, 2} and given ids {2, 3} leave entries
     * 2 and 3, and remove 1. The selected profile id is stored under its own key and is not
     * changed here. Each profile needs a non-null name, because put rejects null values.
     */
    public static void saveSigningProfiles(List<SigningProfile> profiles) {
        for (SigningProfile profile : listSigningProfiles()) {
            userPreferences().remove(KEY_SIGNING_PROFILE + profile.getId());
        }
        for (SigningProfile profile : profiles) {
            userPreferences().put(KEY_SIGNING_PROFILE + profile.getId(), profile.getName());
        }
    }

    public static long getSelectedProfileId() {
        return userPreferences().getLong(KEY_SELECTED_PROFILE_ID, 0);
    }

    public static void setSelectedProfileId(long id) {
        userPreferences().putLong(KEY_SELECTED_PROFILE_ID, id);
    }

    public static boolean isFilePreviewTypeAuto() {
        return userPreferences().getBoolean(KEY_FILE_PREVIEW_TYPE_AUTO, true);
    }

    public static void setFilePreviewTypeAuto(boolean filePreviewTypeAuto) {
        userPreferences().putBoolean(KEY_FILE_PREVIEW_TYPE_AUTO, filePreviewTypeAuto);
    }

    // mail sending feature

    public static boolean isMailSendingEnabled() {
        return userPreferences().getBoolean(KEY_MAIL_SENDING_ENABLED, false);
    }

    public static void setMailSendingEnabled(boolean enabled) {
        userPreferences().putBoolean(KEY_MAIL_SENDING_ENABLED, enabled);
    }

    // Window position persistence

    public static AppFramePosition getFramePosition() {
        // The position is stored as a JSON string, and null is returned when none has been saved;
        // parsing is delegated to AppFramePosition.fromJson.
        String json = userPreferences().get(KEY_APP_FRAME_POSITION, null);
        return json != null ? AppFramePosition.fromJson(json) : null;
    }

    public static void setFramePosition(AppFramePosition framePosition) {
        // A null position, or a null result from toJson, leaves the previously stored position in
        // place.
        if (framePosition != null) {
            String json = AppFramePosition.toJson(framePosition);
            if (json != null) {
                userPreferences().put(KEY_APP_FRAME_POSITION, json);
            }
        }
    }

    //
    // Signature defaults: clearing and building SignOptions/PdfVisualSignature
    // from preferences.
    //

    public static void clearSignatureDefaults() {
        // Removes only user-node values, so the matching getters return their hard-coded defaults
        // afterwards. The timestamp choice and the save-preferences flag are not among the keys
        // removed.
        Preferences p = userPreferences();
        p.remove(KEY_EDOC_SIGNATURE_PLACE);
        p.remove(KEY_EDOC_SIGNATURE_ROLES);
        p.remove(KEY_PDF_SIGNATURE_LOCATION);
        p.remove(KEY_PDF_SIGNATURE_REASON);
        p.remove(KEY_PDF_SIGNATURE_VISIBLE);
        p.remove(KEY_PDF_SIGNATURE_VISIBLE_PAGE);
        p.remove(KEY_PDF_SIGNATURE_VISIBLE_X);
        p.remove(KEY_PDF_SIGNATURE_VISIBLE_Y);
        p.remove(KEY_PDF_SIGNATURE_VISIBLE_W);
        p.remove(KEY_PDF_SIGNATURE_VISIBLE_H);
        p.remove(KEY_PDF_SIGNATURE_IMAGE);
    }

    /**
     * Build {@link SignOptions} from user preferences.
     */
    public static SignOptions buildSignatureOptions() {
        // Each setting is read fresh from preferences, so the options reflect the stored values at
        // the time of this call.
        SignOptions opts = new SignOptions();
        opts.setTimestamped(isSignatureTimestamp());
        opts.setLocation(getEdocSignaturePlace());
        opts.setRoles(getEdocSignatureRoles());
        opts.setPdfLocation(getPdfSignatureLocation());
        opts.setPdfReason(getPdfSignatureReason());
        opts.setVisible(isPdfSignatureVisible());

        // A placement is always attached, even when visibility is off; its imageFile is null when
        // no image path is stored.
        PlacementRequest placement = new PlacementRequest();
        placement.signature = buildPdfVisualSignature();
        placement.imageFile = getPdfSignatureImageFile();
        opts.setPlacement(placement);

        return opts;
    }

    /**
     * Build {@link PdfVisualSignature} (page, x, y, w, h) from preferences.
     */
    public static PdfVisualSignature buildPdfVisualSignature() {
        // Argument order is page, x, y, width, height, matching the five getters below.
        return new PdfVisualSignature(
                getPdfSignatureVisiblePage(),
                getPdfSignatureVisibleX(),
                getPdfSignatureVisibleY(),
                getPdfSignatureVisibleW(),
                getPdfSignatureVisibleH()
        );
    }

    // lifecycle warning date
    public static String getLifecycleWarningDate() {
        // The date is kept as a plain string in whatever form the caller supplied; null means it
        // has never been set.
        return userPreferences().get(KEY_LIFECYCLE_WARNING_DATE, null);
    }

    public static void setLifecycleWarningDate(String date) {
        userPreferences().put(KEY_LIFECYCLE_WARNING_DATE, date);
    }

    //
    // Environment variables (null if not set)
    //

    /** CRL base URL from system environment, or null if not set. */
    public static String getEnvCrlBaseUrl() {
        // The variable is read on every call and is not cached.
        return System.getenv(ENV_CRL_BASE_URL);
    }

    /** Certificate base URL from system environment, or null if not set. */
    public static String getEnvCertBaseUrl() {
        return System.getenv(ENV_CERT_BASE_URL);
    }

    /** Raw signature profile string from system environment, or null if not set. */
    public static String getEnvSignatureProfile() {
        return System.getenv(ENV_SIGNATURE_PROFILE);
    }

    /**
     * Returns the {@link SignatureProfile} to use for signing, or null.
     * When the env value contains "basic" (case-insensitive), returns {@code BASIC_SIGNATURE};
     * otherwise (including absent/null) returns null.
     */
    public static SignatureProfile getSignatureProfile() {
        String raw = getEnvSignatureProfile();
        // Example: "XAdES-BASIC" lowercases to "xades-basic", which contains "basic", so
        // BASIC_SIGNATURE is returned.
        if (raw != null && raw.toLowerCase().contains("basic")) {
            return SignatureProfile.BASIC_SIGNATURE;
        }
        return null;
    }
}
