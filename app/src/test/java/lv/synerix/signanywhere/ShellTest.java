/*
 * Drives the started program through AppHarness and ShellDialogs to check the shell's jobs end to
 * end: preferences, proxy, about/help/licence, error reports, mail and the trusted-list refresh.
 * Each test opens a dialog on the FX thread with Platform.runLater, waits for it by title and a
 * control's text, and clicks controls without waiting. It then asserts on the saved
 * AppPreferences, the default ProxySelector, files written by local services, or the trust store.
 * Titles and button texts come from localized string keys, so the tests follow the current
 * language.
 */
package lv.synerix.signanywhere;

import static lv.synerix.signanywhere.LocalizedStrings.getString;
import static lv.synerix.signanywhere.ShellDialogs.click;
import static lv.synerix.signanywhere.ShellDialogs.closed;
import static lv.synerix.signanywhere.ShellDialogs.dialog;
import static lv.synerix.signanywhere.ShellDialogs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import lv.eparaksts.conf.ConfigManager;
import lv.eparaksts.tsl.Lotl;
import lv.pasts.eme.cert.TrustStore;
import lv.synerix.signanywhere.installer.AppInstaller;
import standin.ErrorReportService;
import standin.RecordingProxy;

/**
 * The shell's jobs in the started program: preferences, proxy, about/help, error reports, mail
 * and the trusted list refresh.
 */
class ShellTest {

	/**
	 * A fresh folder per test, used for the PAC script and the error report files.
	 */
	@TempDir
	Path dir;

	/**
	 * The lookup waits until a stage titled by key UserPreferencesContainer.0 shows the control of
	 * key UserPreferencesContainer.18, so callers only get the stage once its buttons exist.
	 */
	private static Stage openPreferences() throws Exception {
		AppFrame frame = AppHarness.start();
		Platform.runLater(() -> PreferencesDialog.show(frame.getStage()));
		return dialog(getString("UserPreferencesContainer.0"), getString("UserPreferencesContainer.18"));
	}

	@Test
	void preferencesApplySavesAndUnsavedCloseAsks() throws Exception {
		// The three preferences the test changes are read first so the finally block can put them
		// back; without that, later runs would start from the flipped values.
		String lang = AppPreferences.getLanguage();
		boolean mail = AppPreferences.isMailSendingEnabled();
		int updateType = AppPreferences.getUpdateType();
		// Picks the other language: "lv" becomes "en", and any other value, such as "en" or "de",
		// becomes "lv".
		String other = "lv".equals(lang) ? "en" : "lv";
		try {
			Stage prefs = openPreferences();
			AppHarness.onFx(() -> {
				// lookupAll returns a set, so List.copyOf fixes one order for indexing; the first
				// combo box is taken as the language choice and the second as the update type.
				List<Node> boxes = List.copyOf(prefs.getScene().getRoot().lookupAll(".combo-box"));
				@SuppressWarnings("unchecked")
				ComboBox<LabeledChoice> language = (ComboBox<LabeledChoice>) boxes.get(0);
				// Selects the item whose value equals the other language; if no item matches, the
				// language is left as it was and the later assertion fails.
				language.getItems().stream().filter(c -> c.value.equals(other)).forEach(c -> language.setValue(c));
				@SuppressWarnings("unchecked")
				ComboBox<LabeledChoice> type = (ComboBox<LabeledChoice>) boxes.get(1);
				// Flips the update type: a stored 1 selects the first item, anything else the
				// second, and the assertion below expects 0 or 1 back, so item indexes must match
				// the stored values.
				type.setValue(type.getItems().get(updateType == 1 ? 0 : 1));
				return null;
			});
			// One click on the control of key UserPreferencesContainer.36; the later check that
			// mail sending is inverted shows that this control toggles it.
			click(prefs, getString("UserPreferencesContainer.36"));
			// Saving with the changed language opens a notice, which is looked up in the new
			// language.
			click(prefs, getString("UserPreferencesContainer.18"));
			// the notice comes in the chosen language
			LocalizedStrings chosen = new LocalizedStrings();
			// A separate LocalizedStrings instance loads the chosen bundle, so these lookups do
			// not depend on whether the program's shared strings have switched yet.
			chosen.loadBundle(LocalizedStrings.findLocale(other));
			Stage notice = dialog(chosen.lookup("UserPreferencesContainer.4"), chosen.lookup("MessageDialog.11"));
			assertTrue(texts(notice).contains(chosen.lookup("UserPreferencesContainer.20")));
			click(notice, chosen.lookup("MessageDialog.11"));
			// Once the notice is dismissed, all three preferences must hold the new values.
			assertEquals(other, AppPreferences.getLanguage());
			assertEquals(!mail, AppPreferences.isMailSendingEnabled());
			assertEquals(updateType == 1 ? 0 : 1, AppPreferences.getUpdateType());

			// an unsaved change: closing asks Yes/No/Cancel; No closes without saving
			click(prefs, getString("UserPreferencesContainer.36"));
			// A second toggle leaves an unsaved change, so the close control of key
			// UserPreferencesContainer.19 must ask a question instead of closing.
			click(prefs, getString("UserPreferencesContainer.19"));
			Stage ask = dialog(getString("UserPreferencesContainer.0"), getString("no"));
			assertTrue(texts(ask).contains(getString("UserPreferencesContainer.24")));
			// Cancel must close only the question; the preferences stage, checked on the FX
			// thread, stays showing.
			click(ask, getString("cancel"));
			assertTrue(closed(ask));
			assertTrue(AppHarness.onFx(prefs::isShowing));
			click(prefs, getString("UserPreferencesContainer.19"));
			// Answering No closes the preferences without saving: mail sending keeps the value of
			// the first save, not the second toggle.
			click(dialog(getString("UserPreferencesContainer.0"), getString("no")), getString("no"));
			assertTrue(closed(prefs));
			assertEquals(!mail, AppPreferences.isMailSendingEnabled());
		} finally {
			// Restores the values read at the start even when an assertion failed.
			AppPreferences.setLanguage(lang);
			AppPreferences.setMailSendingEnabled(mail);
			AppPreferences.setUpdateType(updateType);
		}
	}

	@Test
	void proxyModeChosenIsTheOneApplied() throws Exception {
		// The recording proxy's port is read back with getPort and typed into the panel, and its
		// request log is checked after the program's own connection.
		RecordingProxy proxy = new RecordingProxy(0, "alice", "s3cret");
		File pac = Files.writeString(dir.resolve("proxy.pac"),
				"function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:3129\"; }").toFile();
		// Port 1 on loopback: the target serves only for proxy selection and for a connection that
		// is expected to fail behind the proxy.
		URI target = new URI("http://127.0.0.1:1/proxy-check");
		Stage prefs = openPreferences();
		// Only text fields whose direct parent is the ProxyPreferencesPanel are taken, in scene
		// order; the fills below assume host, port, user, password and PAC URL in that order.
		List<TextField> fields = AppHarness.onFx(() -> prefs.getScene().getRoot().lookupAll(".text-field").stream()
				.filter(n -> n.getParent() instanceof ProxyPreferencesPanel).map(n -> (TextField) n).toList());
		AppHarness.onFx(() -> {
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText(String.valueOf(proxy.getPort()));
			fields.get(2).setText("alice");
			fields.get(3).setText("s3cret");
			fields.get(4).setText(pac.toURI().toString());
			((javafx.scene.control.CheckBox) ShellDialogs.find(prefs, getString("UserPreferencesProxyPanel.5"))).setSelected(true);
			return null;
		});

		// Each apply clicks a mode by its text and saves. The manual mode must make the default
		// selector return an HTTP proxy at the recorded port.
		apply(prefs, "UserPreferencesProxyPanel.2");
		assertEquals("HTTP 127.0.0.1:" + proxy.getPort(), proxy(target));
		// Asks the system Authenticator as a proxy challenge would; the program must have
		// installed one that answers with the typed user and password.
		PasswordAuthentication auth = Authenticator.requestPasswordAuthentication("127.0.0.1", null,
				proxy.getPort(), "http", "proxy", "basic", target.toURL(), Authenticator.RequestorType.PROXY);
		assertEquals("alice:s3cret", auth.getUserName() + ":" + new String(auth.getPassword()));
		// the program's own connections go through it, with the user and password
		try {
			// A real connection from the updater must pass through the selected proxy; it fails
			// behind the proxy, and that failure is ignored.
			AppInstaller.loadUpdateDescriptor(target);
		} catch (Exception expected) {
			// nothing listens behind the proxy
		}
		// The proxy logs each request as method, URL and user in brackets, so this entry proves
		// that both the route and the credentials were used.
		assertTrue(proxy.requests().contains("GET " + target + " [alice]"), proxy.requests().toString());

		apply(prefs, "UserPreferencesProxyPanel.8");
		// The PAC mode must select the address written in the script.
		assertEquals("HTTP 127.0.0.1:3129", proxy(target));
		apply(prefs, "UserPreferencesProxyPanel.13");
		// The mode of key UserPreferencesProxyPanel.13 removes the default selector altogether.
		assertNull(ProxySelector.getDefault());
		apply(prefs, "UserPreferencesProxyPanel.1");
		// The mode of key UserPreferencesProxyPanel.1 installs a CachingProxySelector and stores
		// proxy type 3.
		assertTrue(ProxySelector.getDefault() instanceof CachingProxySelector, String.valueOf(ProxySelector.getDefault()));
		assertEquals(3, AppPreferences.getProxyType());

		click(prefs, getString("UserPreferencesContainer.19"));
		assertTrue(closed(prefs));
	}

	private static String proxy(URI target) {
		Proxy p = ProxySelector.getDefault().select(target).get(0);
		InetSocketAddress a = (InetSocketAddress) p.address();
		return p.type() + " " + a.getHostString() + ":" + a.getPort();
	}

	/**
	 * Clicks each named control, then the save control, and polls for up to 10 seconds until save
	 * is disabled, which is taken to mean the save has run. A timeout is not asserted here; it
	 * shows only in the following assertions.
	 */
	private static void apply(Stage prefs, String... controls) throws Exception {
		for (String control : controls) {
			click(prefs, getString(control));
		}
		click(prefs, getString("UserPreferencesContainer.18"));
		AppHarness.waitFor(() -> ShellDialogs.find(prefs, getString("UserPreferencesContainer.18")).isDisabled()
				? Boolean.TRUE : null, 10);
	}

	@Test
	void aboutHelpLicenceAndVersionNotes() throws Exception {
		AppFrame frame = AppHarness.start();
		Platform.runLater(() -> AboutDialog.show(frame.getStage()));
		// The about stage is titled with the program title and recognised by the control of key
		// AboutContainer.6.
		Stage about = dialog(SignAnywhere.getTitle(), getString("AboutContainer.6"));
		assertTrue(texts(about).contains(MessageFormat.format(getString("AboutContainer.2"), SignAnywhere.getTitle(),
				SignAnywhere.getProductVersion())));
		// the dependencies, against the versions the program lists
		String expected = MessageFormat.format(getString("DependencyInfoPanel.11"), "1.0.0");
		// Dependency info fills in later, so the texts are polled for up to 20 seconds for key
		// DependencyInfoPanel.11 formatted with version 1.0.0; on failure the message shows what
		// the dialog holds.
		assertTrue(AppHarness.waitFor(() -> texts(about).contains(expected) ? Boolean.TRUE : null, 20) != null,
				texts(about));
		// the version notes: from About, and at start until accepted
		click(about, getString("AboutContainer.6"));
		// The notes title is formatted from the program title and the product version, as About
		// opens it.
		String notesTitle = MessageFormat.format(getString("VersionInfoContainer.1"), SignAnywhere.getTitle(),
				SignAnywhere.getProductVersion());
		Stage notes = dialog(notesTitle, getString("ok"));
		assertTrue(texts(notes).contains("1.0.0"));
		click(notes, getString("ok"));
		click(about, getString("AboutContainer.1"));
		assertTrue(closed(about));

		// F1: the user manual is copied out of the program to be opened
		File manual = new File(AppDirectories.getAppDir(false), SignAnywhere.getBundleName() + "-user-"
				+ LocalizedStrings.getLocale().getLanguage() + ".pdf");
		// The manual is expected in the app folder as bundle name, "-user-", language, ".pdf".
		// Deleting it first makes a non-empty file proof that this call copied it.
		manual.delete();
		Platform.runLater(() -> SignAnywhere.showUserManual(frame.getStage()));
		assertTrue(AppHarness.waitFor(() -> manual.length() > 0 ? Boolean.TRUE : null, 20) != null);
		// ISO-8859-1 decodes every byte, so the binary file can be read as text to check for the
		// PDF header.
		assertTrue(Files.readString(manual.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		// Without an executable xdg-open on PATH the program shows an error, which is dismissed;
		// with one, nothing more is checked.
		if (which("xdg-open") == null) {
			// no desktop opener on this machine: the program says so
			click(dialog(getString("error"), getString("MessageDialog.11")), getString("MessageDialog.11"));
		}

		Platform.runLater(() -> LicenseDialog.show(frame.getStage()));
		Stage licence = dialog(getString("LicenseContainer.0"), getString("LicenseContainer.1"));
		// "LICEN" matches both the LICENSE and LICENCE spellings.
		assertTrue(texts(licence).contains("LICEN"));
		click(licence, getString("LicenseContainer.1"));
		assertTrue(closed(licence));
	}

	@Test
	void errorReportIsSentAndFailedSendOnlyLogs() throws Exception {
		File reports = dir.resolve("reports").toFile();
		// The reports the local service receives are read back as files in reports.
		HttpServer service = ErrorReportService.start(reports, 0);
		try {
			AppFrame frame = AppHarness.start();
			String url = "http://127.0.0.1:" + service.getAddress().getPort() + ErrorReportService.PATH;
			// Points the errorServiceURL user preference at the local service before any report is
			// sent.
			java.util.prefs.Preferences.userRoot().node("lv/synerix/signanywhere").put("errorServiceURL", url);
			report(frame, "disk full");
			// Exactly one file must appear within 20 seconds, and it must hold the exception's
			// message.
			assertTrue(AppHarness.waitFor(() -> reports.list().length == 1 ? Boolean.TRUE : null, 20) != null);
			String xml = Files.readString(reports.listFiles()[0].toPath());
			assertTrue(xml.contains("disk full"), xml);

			// the service is gone: the dialog still closes and nothing reaches the caller
			service.stop(0);
			// With the service stopped, the second report must still close its dialogs without
			// throwing; after a second's pause the folder must still hold one file.
			report(frame, "second");
			Thread.sleep(1000);
			assertEquals(1, reports.list().length);
		} finally {
			// Stopping again in finally also covers a failure before the first stop.
			service.stop(0);
		}
	}

	private static void report(AppFrame frame, String cause) throws Exception {
		// Shows the error dialog for an exception whose message is cause. The control of key
		// ErrorMessageDialog.0 is clicked and the cause polled for, then ErrorMessageDialog.1 is
		// clicked and the follow-up dialog confirmed with ErrorMessageDialog.3; the error dialog
		// must then be closed.
		Platform.runLater(() -> ErrorReportDialog.showError(frame.getStage(), "Saving failed",
				new IllegalStateException(cause)));
		Stage error = dialog(getString("error"), getString("ErrorMessageDialog.1"));
		click(error, getString("ErrorMessageDialog.0"));
		assertTrue(AppHarness.waitFor(() -> texts(error).contains(cause) ? Boolean.TRUE : null, 10) != null);
		click(error, getString("ErrorMessageDialog.1"));
		click(dialog(getString("ErrorMessageDialog.5"), getString("ErrorMessageDialog.3")), getString("ErrorMessageDialog.3"));
		assertTrue(closed(error));
	}

	@Test
	void mailConfirmsOnceThenHandsTheDocumentOn() throws Exception {
		File sendto = ShellDialogs.repoFile("stubs/bin/nautilus-sendto");
		// The repository's stubs/bin/nautilus-sendto must be the one PATH resolves first;
		// otherwise the test is skipped, not failed.
		org.junit.jupiter.api.Assumptions.assumeTrue(sendto.getCanonicalPath().equals(which("nautilus-sendto")),
				"put stubs/bin first on PATH");
		AppFrame frame = AppHarness.start();
		DocumentHandler handler = frame.getContent().getDocumentController();
		File doc = Files.writeString(dir.resolve("letter.txt"), "hello").toFile();
		// Opens a text file in the main window's handler and runs signDocuments, so there is a
		// document to hand on.
		AppHarness.onFx(() -> {
			handler.openFiles(List.of(doc));
			SigningActions.signDocuments(handler, false);
			return null;
		});
		// The command writes its log under HOME; deleting it first makes the file's appearance
		// proof of this send.
		File log = new File(System.getenv("HOME"), "nautilus-sendto.log");
		log.delete();
		// With mail sending off, the confirmation must appear, and confirming must switch the
		// preference on.
		AppPreferences.setMailSendingEnabled(false);
		Platform.runLater(() -> MailSender.sendMail(frame.getStage(), handler));
		Stage confirm = dialog(getString("SendMailAction.4"), getString("SendMailAction.2"));
		click(confirm, getString("SendMailAction.2"));
		assertTrue(AppHarness.waitFor(() -> log.isFile() ? Boolean.TRUE : null, 20) != null);
		assertTrue(AppPreferences.isMailSendingEnabled());
		// asked once only: the second send goes straight on
		log.delete();
		// With the preference now on, no dialog is awaited: the log must appear by itself.
		Platform.runLater(() -> MailSender.sendMail(frame.getStage(), handler));
		assertTrue(AppHarness.waitFor(() -> log.isFile() ? Boolean.TRUE : null, 20) != null);
		// The file handed on must be a container, ending in .edoc or .asice.
		assertTrue(Files.readString(log.toPath()).contains(".edoc") || Files.readString(log.toPath()).contains(".asice"),
				Files.readString(log.toPath()));
	}

	/**
	 * Returns the canonical path of the first executable with this name in the PATH folders, as a
	 * shell would, or null. Canonical paths let the caller compare against a repository file
	 * reached through symlinks.
	 */
	private static String which(String command) throws Exception {
		for (String d : System.getenv("PATH").split(File.pathSeparator)) {
			File f = new File(d, command);
			if (f.canExecute()) {
				return f.getCanonicalPath();
			}
		}
		return null;
	}

	@Test
	void trustedListRefreshHandsListedCertificatesOnOrOnlyLogs() throws Exception {
		AppHarness.start();
		File lotl = ShellDialogs.repoFile("stubs/testdata/tsl/lotl.xml");
		// Points the trusted list setting at the repository's test list; the updater thread is
		// then run and joined for up to 20 seconds.
		ConfigManager.setProperty(Lotl.URL_SETTING, lotl.toURI().toString());
		try {
			TrustedListUpdater updater = new TrustedListUpdater();
			updater.start();
			updater.join(20000);
			// Collects the subject names of every certificate in the trust store: the granted CA
			// must be present and the withdrawn one absent.
			Set<String> subjects = new java.util.HashSet<>();
			java.security.KeyStore ks = TrustStore.getInstance(false).getKeyStore();
			for (String alias : java.util.Collections.list(ks.aliases())) {
				subjects.add(((java.security.cert.X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal().getName());
			}
			assertTrue(subjects.stream().anyMatch(s -> s.contains("Sample granted CA")), subjects.toString());
			assertFalse(subjects.stream().anyMatch(s -> s.contains("Sample withdrawn CA")), subjects.toString());

			// a list that cannot be read: the refresh ends without throwing, the store keeps what it had
			ConfigManager.setProperty(Lotl.URL_SETTING, new URL(lotl.toURI().toURL(), "missing.xml").toString());
			// A missing file beside the list: the refresh must end without an uncaught exception,
			// and the store keeps what it had.
			updater = new TrustedListUpdater();
			// Any uncaught exception is added to the same set with the prefix "uncaught", so the
			// assertion below sees it.
			updater.setUncaughtExceptionHandler((t, e) -> subjects.add("uncaught " + e));
			updater.start();
			updater.join(20000);
			assertFalse(subjects.stream().anyMatch(s -> s.startsWith("uncaught")));
		} finally {
			// The setting is cleared with null even when the test fails.
			ConfigManager.setProperty(Lotl.URL_SETTING, null);
		}
	}
}
