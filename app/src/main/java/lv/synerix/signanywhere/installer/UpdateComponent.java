/*
 * Holds the update state of one component identified by a key: the version it runs, the latest and
 * minimum versions offered, a download URL, checksum and file, a local copy's version, URL,
 * checksum and file, an install date and the last error. Setters fill these fields in and the
 * decision methods read them back. isUpdateRequired builds on isMinVersionRequired and
 * getDaysSinceInstall, and only for the "CORE" key. getDisplayName maps the key to the product
 * name or a localized label.
 */
package lv.synerix.signanywhere.installer;

import java.io.File;
import java.net.URL;
import java.util.Date;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.util.DateUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UpdateComponent {

	private static final Logger logger = LogManager.getLogger(UpdateComponent.class);
	
	public static final int MAX_AGE_DAYS = 365;
	public static final int GRACE_DAYS = 30;
	
	/**
	 * key and currentVersion are fixed at construction; every other field except status starts
	 * null and is set later.
	 */
	private final String key;
	private final String currentVersion;
	
	private String latestVersion;
	private String minVersion;
	
	private URL downloadUrl;   
	private String downloadChecksum;
	private File downloadFile;
	
	private String localVersion;
	private URL localUrl;
	private String localChecksum;
	private File localFile;

	/**
	 * Created eagerly, so getStatus never returns null.
	 */
	private DependencyInfo status = new DependencyInfo();
	
	private Date installDate;
	
	private Exception lastError;
	
	public UpdateComponent(String key, String currentVersion) {
		this.key = key;
		this.currentVersion = currentVersion;
	}
	
	public String getKey() {
		return key;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}
	
	public String getLatestVersion() {
		return latestVersion;
	}
	
	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}
	public String getMinVersion() {
		return minVersion;
	}
	
	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}
	
	public URL getDownloadUrl() {
		return downloadUrl;
	}
	
	public String getDownloadChecksum() {
		return downloadChecksum;
	}

	public void setDownload(URL downloadUrl, String checksum) {
		this.downloadUrl = downloadUrl;
		this.downloadChecksum = checksum;
	}
	
	public File getDownloadFile() {
		return downloadFile;
	}
	
	public void setDownloadFile(File downloadFile) {
		this.downloadFile = downloadFile;
	}
	
	public String getLocalVersion() {
		return localVersion;
	}
	
	public void setLocalVersion(String localVersion) {
		this.localVersion = localVersion;
	}
	
	public URL getLocalUrl() {
		return localUrl;
	}
	
	public String getLocalChecksum() {
		return localChecksum;
	}
	
	public void setLocal(URL localUrl, String localChecksum) {
		this.localUrl = localUrl;
		this.localChecksum = localChecksum;
	}
	
	public File getLocalFile() {
		return localFile;
	}
	
	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	public DependencyInfo getStatus() {
		return status;
	}
	
	public Date getInstallDate() {
		return installDate;
	}
	
	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}
	
	/**
	 * Truncates the current time to the day before asking DateUtils for the day difference to
	 * installDate. With no install date the result is 0.
	 */
	public int getDaysSinceInstall() {
		if (installDate != null) {
			Date today = DateUtils.truncateToDay(new Date());
			return DateUtils.daysBetween(today, installDate);
		}
		return 0;
	}
	
	public Exception getLastError() {
		return lastError;
	}
	
	public void setLastError(Exception e) {
		this.lastError = e;
	}
	
	public String getDisplayName() {
		return lookupDisplayName(key);
	}
	
	/**
	 * Any other key, including null, returns null, so callers must handle a missing label.
	 */
	public static String lookupDisplayName(String key) {
		if ("CORE".equals(key)) {
			return SignAnywhere.getProductName();
		} else if ("EID".equals(key)) {
			return LocalizedStrings.getString("UpdateInfo.1"); 
		} else if ("GEMALTO".equals(key)) {
			return LocalizedStrings.getString("UpdateInfo.2");
		} else if ("OBERTHUR".equals(key)) {
			return LocalizedStrings.getString("UpdateInfo.4");
		} else if ("PLUGIN".equals(key)) {
			return LocalizedStrings.getString("UpdateInfo.3");
		} else {
			return null;
		}
	}
	
	public boolean isMinVersionRequired() {
		// Delegates to AppInstaller.isNewerVersion with the running version first and the minimum
		// second. A null minVersion is passed through unchanged.
		boolean needUpdate = AppInstaller.isNewerVersion(currentVersion, minVersion);
		logger.info("isUpdateMinVersionRequired: " + needUpdate);
		
		return needUpdate;
	}

	/**
	 * Only the "CORE" key can ever need an update; every other key returns false. A required
	 * minimum version wins outright. Otherwise the result is whether getDaysSinceInstall is at
	 * most GRACE_DAYS (30), so 30 gives true and 31 gives false. With no install date the day
	 * count is 0, which also gives true.
	 */
	public boolean isUpdateRequired() {
		if ("CORE".equals(key)) {
			if (isMinVersionRequired()) {
				return true;
			}
			
			return getDaysSinceInstall() <= GRACE_DAYS;
		}
		
		return false;
	}
}
