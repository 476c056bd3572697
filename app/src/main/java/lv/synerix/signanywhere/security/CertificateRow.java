/*
 * Holds one certificate row for the chooser: the source token, the CertificateEntry, a status code
 * and up to three info texts filled in by others. The getters derive table texts from the X.509
 * certificate and return null when there is no entry. Status drives the status column text and the
 * error or warning checks used in row styling and confirmation.
 */
package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;
import java.util.Date;

import lv.synerix.signanywhere.DateFormats;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.util.DateUtils;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.util.X509CertificateInfo;

public final class CertificateRow {

    /**
     * Codes are not in severity order: EXPIRED is 3 and REVOKED is 4. Each row starts at
     * STATUS_NONE until setStatus is called.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_INVALID = 1;
    public static final int STATUS_VALID = 2;
    public static final int STATUS_REVOKED = 4;
    public static final int STATUS_EXPIRED = 3;
    public static final int STATUS_SUSPENDED = 5;
    public static final int STATUS_WARNING = 6;

    private String tokenLabel;
    private String tokenSerial;
    private CertificateEntry entry;
    private int status = STATUS_NONE;
    private String primaryInfo;
    private String secondaryInfo;
    private String tertiaryInfo;

    public CertificateRow(final CertificateEntry entry) {
        this.tokenLabel = entry.getTokenLabel();
        this.tokenSerial = entry.getTokenSerial();
        this.entry = entry;
    }

    /**
     * With a null certificate, entry stays null, so subject, issuer, expiry and purpose give null
     * and daysUntilExpiry gives 0.
     */
    public CertificateRow(final String tokenLabel, final String tokenSerial,
            final X509Certificate certificate) {
        this.tokenLabel = tokenLabel;
        this.tokenSerial = tokenSerial;
        if (certificate != null) {
            final String alias = CertificateEntry.formatAlias(
                tokenLabel, tokenSerial, null, certificate);
            entry = new CertificateEntry(alias, certificate);
        }
    }

    public String getTokenLabel() {
        return tokenLabel;
    }

    public String getTokenSerial() {
        return tokenSerial;
    }

    public CertificateEntry getEntry() {
        return entry;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    /**
     * STATUS_NONE and any unknown code share the default text.
     */
    public String getStatusText() {
        switch (status) {
        case STATUS_INVALID:
            return LocalizedStrings.getString("CertificateStatus.0");
        case STATUS_VALID:
            return LocalizedStrings.getString("CertificateStatus.1");
        case STATUS_REVOKED:
            return LocalizedStrings.getString("CertificateStatus.2");
        case STATUS_EXPIRED:
            return LocalizedStrings.getString("CertificateStatus.3");
        case STATUS_SUSPENDED:
            return LocalizedStrings.getString("CertificateStatus.4");
        case STATUS_WARNING:
            return LocalizedStrings.getString("CertificateStatus.5");
        default:
            return LocalizedStrings.getString("CertificateStatus.6");
        }
    }

    /**
     * The primary text is the first paragraph of the details pane and the body of confirm
     * messages; secondary goes to a link, tertiary to extra details.
     */
    public String getPrimaryInfo() {
        return primaryInfo;
    }

    public void setPrimaryInfo(final String text) {
        primaryInfo = text;
    }

    public String getSecondaryInfo() {
        return secondaryInfo;
    }

    public void setSecondaryInfo(final String text) {
        secondaryInfo = text;
    }

    public String getTertiaryInfo() {
        return tertiaryInfo;
    }

    public void setTertiaryInfo(final String text) {
        tertiaryInfo = text;
    }

    public String getSubjectName() {
        if (entry != null) {
            return X509CertificateInfo.getCommonName(
                entry.getCertificate().getSubjectX500Principal());
        }
        return null;
    }

    public String getIssuerName() {
        if (entry != null) {
            return X509CertificateInfo.getCommonName(
                entry.getCertificate().getIssuerX500Principal());
        }
        return null;
    }

    public String getExpiryText() {
        if (entry != null) {
            return DateFormats.DATE.format(
                entry.getCertificate().getNotAfter());
        }
        return null;
    }

    public String getPurpose() {
        if (entry != null) {
            return CertificateUtils.describePurpose(entry.getCertificate());
        }
        return null;
    }

    /**
     * Days from the given date to notAfter via DateUtils.daysBetween; with no entry it is 0, the
     * same as a certificate ending that day.
     */
    public int daysUntilExpiry(final Date date) {
        if (entry != null) {
            return DateUtils.daysBetween(date, entry.getCertificate().getNotAfter());
        }
        return 0;
    }

    /**
     * Invalid, revoked, expired and suspended count as errors; STATUS_NONE, valid and warning do
     * not.
     */
    public boolean isError() {
        return status == STATUS_INVALID || status == STATUS_REVOKED ||
            status == STATUS_EXPIRED || status == STATUS_SUSPENDED;
    }

    public boolean isWarning() {
        return status == STATUS_WARNING;
    }

    /**
     * Case-insensitive substring match on the token label, so a label like "LATVIA ID Card"
     * matches; a null label gives false.
     */
    public boolean isLatviaId() {
        return tokenLabel != null &&
                tokenLabel.toLowerCase().contains("latvia id");
    }

    public boolean isEparakstsCard() {
        return tokenLabel != null &&
                tokenLabel.toLowerCase().contains("eparaksts");
    }
}
