package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.eme.pkcs11.CryptoTokenException;
import lv.eme.pkcs11.TokenManager;
import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.AppPreferences;
import lv.synerix.signanywhere.DateFormats;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.util.DateUtils;
import lv.synerix.signanywhere.util.SystemUtils;
import lv.synerix.signanywhere.util.TextUtils;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorException;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Monitor certificate or token status and show reminders for
 * certificates about which the user should be notified.
 */
public class CertificateStatusMonitor extends Service<List<CertificateRow>> {

    /**
     * Package-visible so StatusLoadTask can log task failures through it.
     */
    static final Logger LOG = LogManager.getLogger(CertificateStatusMonitor.class);

    
    /**
     * Certificates with this many days or less left until expiry get a warning status.
     */
    private static final long WARNING_DAYS = 30L;
    
    protected static final int DEFAULT_REMIND_DAYS = 7;
    
    /**
     * Reminder time meaning "no reminder". Any other value of zero or below means notify at every
     * check, so this sentinel must be tested first.
     */
    protected static final long NEVER = -1L;
    
    /**
     * Tag names inside the stored per-token string: the token label and the hexadecimal
     * certificate serial.
     */
    private static final String TOKEN_KEY = "T";
    private static final String CERT_KEY = "C";
    /**
     * The certificate's encoded bytes are stored in a file named after the token serial with this
     * extension.
     */
    private static final String CERT_EXTENSION = ".cer";

    /**
     * Singleton instance.
     */
    private static CertificateStatusMonitor instance = null;
    
    
    private CertificateStatusMonitor() {
        
        LOG.debug("CertificateStatusMonitor(): init: created new service");
    }

    
    /**
     * Get singleton or create if required.
     * 
     * @return The instance
     */
    public static CertificateStatusMonitor getInstance() {
        
        // Locks on the class so concurrent first calls create only one service.
        synchronized (CertificateStatusMonitor.class) {
            
            if (instance == null) {
                instance = new CertificateStatusMonitor();
            }
            
            return instance;
        }
    }
    
        
    /*
     * (non-Javadoc)
     * @see javafx.concurrent.Service#createTask()
     */
    @Override
    protected Task<List<CertificateRow>> createTask() {
    
        LOG.debug("createTask()");
        
        // Service creates a fresh task for every start or restart, because a task runs only once.
        return new StatusLoadTask(this);
    }

    
    /**
     * Save reminder preference.
     * 
     * @param status A status entry for which the reminder should be saved
     */
    public static void setReminder(final CertificateRow status, long value) {        
        // Also updates the global reminder switch, so choosing NEVER for one token turns reminders
        // off for all tokens.
        saveReminder(status, value, true);
    }
    
    
    /**
     * All rows of one token share the key of its serial. Saving for one certificate replaces the
     * stored certificate and time of another certificate on the same token. A null or empty serial
     * saves nothing.
     */
    public static void saveReminder(
            final CertificateRow status, long value, boolean setGlobalPreference) {
        
        String serial = status.getTokenSerial();
        LOG.debug("saveCertificateStatusReminderPreference: " + serial);
        
        if (serial != null && serial.length() != 0) {
            
            String fname = serial + CERT_EXTENSION;
            
            // NEVER drops the stored string and certificate file, but NEVER is still recorded as
            // the time below, and isNotificationDue reads that first.
            if (value == CertificateStatusMonitor.NEVER) {

                // Remove previous certificate & token status
                AppPreferences.removeCertStatusReminderToken(serial);
                AppDirectories.removePref(fname);
                
                if (setGlobalPreference) {
                    
                    // Save settings
                    AppPreferences.setCertStatusReminderGlobal(false);
                }
            } else { // Any day count

                // Save the certificate status
                String val = TextUtils.wrapInTag(TOKEN_KEY, status.getTokenLabel());
                
                CertificateEntry entry = status.getEntry();
                // A row without a certificate stores only the token label. loadStatus needs both
                // the C tag and the file to restore a row.
                if (entry != null && entry.getCertificate() != null) {
                    
                    // Append certificate serial
                    X509Certificate cert = entry.getCertificate();
                    val += TextUtils.wrapInTag(CERT_KEY, StringUtilities.hex(cert.getSerialNumber()));

                    // Store file
                    try {
                        // A failed encode or write is only logged; the preference string and time
                        // are still saved.
                        byte[] encoded = cert.getEncoded();            
                        AppDirectories.putPref(fname, encoded);
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
                AppPreferences.setCertStatusReminderToken(serial, val);
                
                // Enable notifications
                if (setGlobalPreference) {
                    AppPreferences.setCertStatusReminderGlobal(true);
                }
            }
            
            // Request notification at the given time
            AppPreferences.setCertStatusReminderTime(serial, value);
            
            // Save settings
            AppPreferences.flushPreferencesQuietly();
        }
    }
      
    
    /**
     * Load from preferences entries for certificates or tokens about which the 
     * user should be notified now.
     * 
     * @return The result list
     */
    static List<CertificateRow> collectDue() {
                
        // Load from preferences all entries for certificates with notification required
        List<CertificateRow> result = new ArrayList<CertificateRow>();
        
        // Each id is a token serial as written by saveReminder.
        List<String> statusEntryIds = AppPreferences.listCertStatusReminderTokens();
        for (String serialNumber : statusEntryIds) {
            
            if (isNotificationDue(serialNumber)) {
                
                // A null result (missing, unreadable or mismatched certificate) skips the entry
                // but leaves its reminder stored.
                CertificateRow entry = loadStatus(serialNumber);
                // Revalidates remotely, which may wait on the network. This runs on the task
                // thread, not the JavaFX thread.
                if (entry != null) {
                    
                    // Explicit revalidation because the user did not do this
                    refreshStatus(entry, true);

                    // Tests only for tokens and certificates in the loaded preferences
                    if (entry.isError()) {
                        
                        // Cancel the notification for entries in error state
                        saveReminder(entry, CertificateStatusMonitor.NEVER, false);
                        
                    } else if (entry.isWarning()) {
                        // Only warning rows are returned. Rows that are neither in error nor in
                        // warning keep their reminder for a later check. Error rows have their
                        // reminder cancelled above without touching the global switch.
                        result.add(entry); // About to expire
                    }
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * Load stored token or certificate status.
     * 
     * @param serialNumber A token serial number to find the correct entry
     * @return The loaded entry or null if not found
     */
    @SuppressWarnings("nls")
    private static CertificateRow loadStatus(String serialNumber) {
                    
        LOG.debug("loadCertificateStatusReminderToken: " + serialNumber);

        // A null or empty serial yields null without reading preferences.
        if (serialNumber != null && serialNumber.length() != 0) {
            
            // Certificate reminder preference exists ?
            String stored = AppPreferences.getCertStatusReminderToken(serialNumber);
            if (stored != null && stored.length() != 0) {
     
                String tokenName = TextUtils.extractTag(TOKEN_KEY, stored);
                String certSerial = TextUtils.extractTag(CERT_KEY, stored);
                
                try {
                    // Load and parse file
                    byte[] bytes = AppDirectories.getPref(serialNumber + CERT_EXTENSION);
                    // The certificate comes from the stored file. The C tag only confirms it is
                    // still the one the reminder was saved for.
                    X509Certificate cert = CertValidator.parse(bytes);                
                    
                    // Certificate serial mismatch ?
                    String hex = StringUtilities.hex(cert.getSerialNumber());
                    // A different certificate in the file means the stored data no longer match,
                    // so no row is restored.
                    if (!hex.equals(certSerial)) {
                        return null;
                    }
                    
                    // Restore entry
                    return new CertificateRow(tokenName, serialNumber, cert);

                } catch (Exception e) {
                    // Missing or unparsable files end here and yield null.
                    LOG.error(e.getMessage(), e);
                }
            }
        }
        
        return null;
    }


    /**
     * Check if given certificate status is about to expire and whether 
     * notification for this expiration is required.
     * 
     * @param status A certificate status entry to check
     * @return true if 'certificate' needs notification.
     */
    public static boolean needsNotification(CertificateRow status) {
        
        if (status != null) {
            
            // Only rows already in warning state can need a notification. Whether it is due is
            // decided per token serial.
            if (status.isWarning()) {
            
                return isNotificationDue(status.getTokenSerial());
            }
        }
        
        return false;
    }

    
    /**
     * Check in application preferences if user reminder is set
     * and the reminder due time has come.
     * 
     * @return true if reminder is set (for the certificate) and overdue
     */
    @SuppressWarnings("nls")
    private static boolean isNotificationDue(String tokenSerial) { 
        
        LOG.debug("isUserNotificationRequired: " + tokenSerial);
        
        // Without a serial there is no stored reminder to read.
        if (tokenSerial == null || tokenSerial.length() == 0) {
            return false;
        }
        
        // Check if token or certificate reminder is NOT set
        long reminer = AppPreferences.getCertStatusReminderTime(tokenSerial);
        
        // Never notify
        if (reminer == CertificateStatusMonitor.NEVER) {
            // Tested before the non-positive check so that NEVER (-1) is not taken as "always".
            return false;
        }
        
        // Always notify
        if (reminer <= 0L) {
            // Zero or any other negative value notifies at every check, even when the global
            // switch is off.
            return true;
        }
        
        // Not while global setting is disabled
        if (!AppPreferences.isCertStatusReminderGlobal()) {
            return false;
        }
        
        // Message is now due
        if (System.currentTimeMillis() >= reminer) {
            // A time stored as expiry minus 7 days becomes due at that instant and stays due until
            // it is changed.
            return true;
        }
        
        // Message is set for future only
        return false;
    }

    
    /*
     * (non-Javadoc)
     * @see javafx.concurrent.Service#succeeded()
     */
    @Override
    protected void succeeded() {
        
        // Runs on the JavaFX application thread after the task returns.
        LOG.debug("succeeded()");
        
        // Send out all warning messages requested by this call
        List<CertificateRow> results = getValue();
        if (results != null) {
            for (CertificateRow entry : results) {

                // Check that notifications are still enabled
                // User may have disabled notifications while
                // validation was running
                if (!AppPreferences.isCertStatusReminderGlobal()) {
                    // Each dialog blocks until it is closed, and choosing NEVER in it clears the
                    // global switch. Any warnings still pending are then dropped.
                    return;
                }
                
                // Show message
                String warning = LocalizedStrings.getString("CertificateStatusService.20");
                // No owner window is passed for these warnings.
                CertificateStatusDialog.show(null, warning, entry);
            }
        }
    }

    
    // *************************************************************************
    // API for Status Monitor
    // *************************************************************************
    
    /**
     * Scan available tokens, get token and certificate information and
     * create a new list with loaded information. 
     * 
     * A CertificateRow is created from every certificate or alone token, 
     * if it does not contain any certificates. Tokens with 2 or more certs are 
     * presented with each certificate in separate entry.
     * 
     * @param emptyTokensOnly If true, list only tokens without certificates
     * @return A list of loaded and ready to use certificate status entries
     */
    public static List<CertificateRow> listTokenCertificates(
            boolean emptyTokensOnly) {
        
        // List all available certificates
        List<CertificateRow> result = new ArrayList<CertificateRow>();
        
        try {
            
            List<CryptoToken> tokens = TokenManager.getInstance().getAvailableTokens(true);
        
            for (CryptoToken token : tokens) {
                
                String name = TextUtils.trimToEmpty(token.getTokenLabel());
                String serial = TextUtils.trimToEmpty(token.getTokenSerial());
                LOG.debug("listCertificates: token: " + name + " : " + serial);
                
                // One row per certificate, all sharing the token's name and serial. An empty token
                // gets one row without a certificate. With emptyTokensOnly true, tokens holding
                // certificates are left out.
                List<CryptoTokenCertificate> list = token.getCertificates();
                if (list.isEmpty()) {
    
                    // Empty token
                    CertificateRow status = new CertificateRow(name, serial, null);
                    result.add(status);
                } else if (!emptyTokensOnly) {
    
                    // Token has certificates
                    for (CryptoTokenCertificate cert : list) {
                    
                        X509Certificate cer = cert.getCertificate();
                        CertificateRow status = new CertificateRow(name, serial, cer);
                        result.add(status);
                    }
                }
            }
            
        } catch (CryptoTokenException cte) {
            LOG.error(cte.getMessage(), cte);
            // Reason 12 is logged and swallowed, returning the rows gathered before it. Any other
            // reason is rethrown to the caller.
            if (cte.getReason() != 12) {
                throw cte;
            }
        }
        
        return result;
    }
    

    /**
     * Validate the certificate and add information about it's current status to 
     * the entry object.
     * 
     * @param status An entry to update with status information
     * @param remote Also check the revocation status
     */
    @SuppressWarnings("nls")
    public static void refreshStatus(CertificateRow status, boolean remote) { 
        
        // Local date checks come first, so expired or not yet valid certificates never reach
        // remote validation.
        CertificateEntry entry = status.getEntry();
        if (entry == null) { // Bad entry: no certificate
            
            status.setStatus(1);
            status.setPrimaryInfo(LocalizedStrings.getString("CertificateStatusService.21"));
            
        } else {
            
            X509Certificate cert = entry.getCertificate();
            Date current = new Date();
            
            // Check for expiry first
            if (cert.getNotAfter().before(current)) {

                status.setStatus(3);
                String expir = DateFormats.DATE_TIME.format(cert.getNotAfter());
                if (status.isLatviaId()) {
                    
                    String msg = LocalizedStrings.getString("CertificateStatusService.22");
                    String s = MessageFormat.format(msg, expir);
                    status.setPrimaryInfo(s);
                } else {
                    
                    String msg = LocalizedStrings.getString("CertificateStatusService.6");
                    String s = MessageFormat.format(msg, expir);
                    status.setPrimaryInfo(s);
                }
            } else if (cert.getNotBefore().after(current)) { // Not yet valid
                
                status.setStatus(3);
                String valid = DateFormats.DATE_TIME.format(cert.getNotBefore());
                if (status.isLatviaId()) {
                    
                    String msg = LocalizedStrings.getString("CertificateStatusService.24");
                    String s = MessageFormat.format(msg, valid);
                    status.setPrimaryInfo(s);
                } else {
                    
                    String msg = LocalizedStrings.getString("CertificateStatusService.7");
                    String s = MessageFormat.format(msg, valid);
                    status.setPrimaryInfo(s);
                }
            } else if (remote) {
                
                // Check revocation status only if remote validation is enabled
                try {

                    TrustStore store = TrustStore.getInstance(true);
                    CertificateUtils.validateStatus(store, cert, current);
                    // Status 2 is set on success and replaced with 6 below when expiry is near.
                    status.setStatus(2);                        

                    int days = status.daysUntilExpiry(current);
                    // With 31 days left the status stays 2; with 30 or fewer it becomes the
                    // warning status.
                    if (days > WARNING_DAYS) {

                        // All good
                        if (isRenewable(status)) {
                            status.setPrimaryInfo(LocalizedStrings.getString("CertificateStatusService.11"));
                        }
                    } else {

                        // Expiry warning
                        status.setStatus(6);
                        if (status.isLatviaId()) {
                            // The message depends on the certificate's length and, for two-year
                            // certificates, on the platform.
                            if (isTwoYearCertificate(status)) {

                                if (SystemUtils.isWindows) {
                                    String info = LocalizedStrings.getString("CertificateStatusService.25");
                                    String pri = MessageFormat.format(info, days);
                                    status.setPrimaryInfo(pri);
                                } else {
                                    String info = LocalizedStrings.getString("CertificateStatusService.36");
                                    String pri = MessageFormat.format(info, days);
                                    status.setPrimaryInfo(pri);
                                }
                            } else {
                                String info = LocalizedStrings.getString("CertificateStatusService.27");
                                String pri = MessageFormat.format(info, days);
                                status.setPrimaryInfo(pri);
                            }
                        } else {

                            String info = LocalizedStrings.getString("CertificateStatusService.8");
                            String pri = MessageFormat.format(info, days);
                            status.setPrimaryInfo(pri);
                            if (isRenewable(status)) {
                                status.setPrimaryInfo(LocalizedStrings.getString("CertificateStatusService.10"));
                            }
                        }
                    }

                } catch (CertValidatorException e) {

                    LOG.error(e.getMessage(), e);
                    // Reasons 11, 14 and 15 get specific messages: 14 formats the end date and 15
                    // the start date. Any other reason adds the exception trace as detail.
                    int error = e.getReason();
                    if (error == 11) {

                        status.setStatus(4); 
                        if (status.isLatviaId()) {
                            status.setPrimaryInfo(LocalizedStrings.getString("CertificateStatusService.28"));
                        } else {
                            status.setPrimaryInfo(LocalizedStrings.getString("CertificateStatusService.9"));
                        }
                    } else if (error == 14) {

                        status.setStatus(3);
                        String date = DateFormats.DATE_TIME.format(cert.getNotAfter());
                        if (status.isLatviaId()) {
                            
                            String msg = LocalizedStrings.getString("CertificateStatusService.29");
                            String s = MessageFormat.format(msg, date);
                            status.setPrimaryInfo(s);
                            status.setSecondaryInfo(LocalizedStrings.getString("CertificateStatusService.30"));
                        } else {
    
                            String msg = LocalizedStrings.getString("CertificateStatusService.31");
                            String s = MessageFormat.format(msg, date);
                            status.setPrimaryInfo(s);
                        }

                    } else if (error == 15) {

                        status.setStatus(3);
                        String date = DateFormats.DATE_TIME.format(cert.getNotBefore());
                        if (status.isLatviaId()) {

                            String msg = LocalizedStrings.getString("CertificateStatusService.32");
                            String s = MessageFormat.format(msg, date);
                            status.setPrimaryInfo(s);
                        } else {
    
                            String msg = LocalizedStrings.getString("CertificateStatusService.33");
                            String s = MessageFormat.format(msg, date);
                            status.setPrimaryInfo(s);
                        }
                    } else {

                        status.setStatus(5);
                        status.setTertiaryInfo(TextUtils.getMessageWithTrace(e, false));
                        if (status.isLatviaId()) {

                            status.setPrimaryInfo(LocalizedStrings.getString("CertificateStatusService.13"));
                        } else {
                            
                            status.setPrimaryInfo(LocalizedStrings.getString("CertificateStatusService.13"));
                        }
                    }

                } catch (Exception e) {

                    LOG.error(e.getMessage(), e);
                    // Any other exception also ends in status 5, with the trace as detail.
                    status.setStatus(5);
                    status.setPrimaryInfo(LocalizedStrings.getString("CertificateStatusService.12"));
                    status.setTertiaryInfo(TextUtils.getMessageWithTrace(e, false));
                }
            } else {
                
                // Local verification only
                status.setStatus(0);
                // Without remote checking, the days-left warning is never computed.
                status.setPrimaryInfo(LocalizedStrings.getString("CertificateStatusService.35"));
            }
        }
    }

    
    /**
     * Runs a status check for each certificate and fills the status entry
     * fields.
     * 
     * @param entries A list of entries with loaded certificates
     * @param remote Also check the revocation status
     */
    public static void refreshAll(
            final List<CertificateRow> entries, boolean remote) {
             
        // Runs sequentially. With remote true, each row may wait on the network.
        for (CertificateRow status : entries) {

            refreshStatus(status, remote);
        }
    }
    
    
    /**
     * Detect if this is a two year certificate.
     * 
     * @param status Required only to obtain the certificate
     * @return true if the certificate period lasts at most 731 days
     */
    public static boolean isTwoYearCertificate(CertificateRow status) {
        
        // Only Latvia ID certificates are considered; every other row returns false.
        if (status != null) {
            if (status.isLatviaId()) {
                if (status.getEntry() != null) {
                    X509Certificate cert = status.getEntry().getCertificate();
                    int days = DateUtils.daysBetween(cert.getNotBefore(), cert.getNotAfter());
                    // 731 = 2 × 365 + 1, which allows one leap day within a two-year period.
                    return (days <= 365 * 2 + 1);
                }
            }
        }
        
        return false;
    }


    /**
     * Determine if a free renewal is available for this certificate.     
     * 
     * @param status
     * @return true if a different certificate can be renewed for free
     */
    public static boolean isRenewable(CertificateRow status) {
        
        if (status != null) {            
            if (status.isEparakstsCard()) {                
                if (status.getEntry() != null) {
                    // No renewal check is performed
                }
            }
        }
       
        return false;
    }
    
}
