/*
 * Decides whether this build may still be used and warns the user before it stops working.
 * getStatus classifies the CORE update component as VALID, UPDATING or EOL. It uses the
 * minimum-version requirement and the day count, and AppPreferences records whether today's
 * warning was already shown. resolveStatus shows the matching dialog, stores today's warning date
 * and turns the dialog answer into the final status. handleStatus then opens the update dialog for
 * EOL or UPDATING. getLifecycleStatus chains the first two steps with an editable dialog.
 */
package lv.synerix.signanywhere;

import java.text.MessageFormat;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.installer.UpdateComponent;
import lv.synerix.signanywhere.installer.UpdateDialog;
import lv.synerix.signanywhere.util.DateUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lietotnes dzīvotspējas pārbaudes utilītas.
 *
 */
public class LifecycleManager {

	private static final Logger LOG = LogManager.getLogger(LifecycleManager.class);
	
	public enum LifecycleStatus {
		/**
		 * Lietotne derīga, dialogs nav jārāda.
		 */
		VALID, 
		/**
		 * Līdz darbības beigām atlikušas ne vairāk kā 30 dienas.
		 */
		UPDATING, 
		/**
		 * Lietotnes versija vairs nav derīga.
		 */
		EOL; 
	}
	
	/**
	 * Novērtē lietotnes dzīvotspēju.
	 * 
	 * @param core klienta pamatkomponente
	 * @return lietotnes dzīvotspēju raksturojošs objekts
	 */
	public static LifecycleResult getStatus(UpdateComponent core) {
		
		// Any component other than CORE counts as valid, with code 0.
		if (!"CORE".equals(core.getKey())) {
			return new LifecycleResult(LifecycleStatus.VALID, 0);
		}
		
		// A required minimum version ends the lifecycle at once, whatever the day count.
		if (core.isMinVersionRequired()) {
			
	       String warnMsg = "getStatus: minVersion required: " + core.getMinVersion();
	       LOG.warn(warnMsg);
			
			return new LifecycleResult(LifecycleStatus.EOL, 0);
		}
		
		// A value of 0 or less means EOL, 1 to 30 means a warning, and anything higher means
		// VALID. For example, 12 gives UPDATING unless the warning was already shown today, and 45
		// gives VALID with code 45.
		int daysLeft = core.getDaysSinceInstall();
		LOG.info("getStatus: daysLeft: " + daysLeft);
		if (daysLeft <= 0) {
			
			return new LifecycleResult(LifecycleStatus.EOL, daysLeft);
			
		} else if (daysLeft <= 30) {
			
			Date lastAccessDate = null;
			// A preference that cannot be read or parsed is ignored and treated as never warned,
			// so the warning is shown.
			try {
				String warningDatePreference = AppPreferences.getLifecycleWarningDate();
				if (!(warningDatePreference == null || warningDatePreference.length() == 0)) {
					LOG.debug("getStatus: warningDatePreference: " + warningDatePreference);
					lastAccessDate = DateUtils.parseDate(warningDatePreference);
				}
			} catch (Exception e) {
				// ignore
			}
			
			Date today = DateUtils.truncateToDay(new Date());			
			// The warning appears at most once per calendar day. A stored date equal to today, or
			// later, suppresses it; an earlier date or no date triggers it again.
			if (lastAccessDate == null || lastAccessDate.before(today)) {
				
				return new LifecycleResult(LifecycleStatus.UPDATING, daysLeft);
			}
		}
		return new LifecycleResult(LifecycleManager.LifecycleStatus.VALID, daysLeft);
	}
	
	public static LifecycleStatus getLifecycleStatus(UpdateComponent core) {
		return resolveStatus(getStatus(core), false);
	}
	
	public static LifecycleStatus resolveStatus(LifecycleResult result, boolean readonly) {
		
		// EOL returns EOL whichever button the user presses.
		if (LifecycleStatus.EOL.equals(result.status)) {
			showStatusDialog(result, readonly);
			return LifecycleStatus.EOL;
			
		} else if (LifecycleStatus.UPDATING.equals(result.status)) {
			int status = showStatusDialog(result, readonly);
			
			Date today = DateUtils.truncateToDay(new Date());
			// The date is stored whichever button closed the dialog, so getStatus does not report
			// UPDATING again until the next day.
			AppPreferences.setLifecycleWarningDate(DateUtils.DATE_FORMAT.format(today));
			AppPreferences.flushPreferencesQuietly();
			
			// Only dialog result 1 keeps UPDATING, which makes handleStatus open the update
			// dialog. Any other result becomes VALID.
			if (status == 1) {
				return LifecycleStatus.UPDATING;
			}
		}
		return LifecycleStatus.VALID;
	}

	public static void handleStatus(LifecycleStatus lifecycleStatus) {
		// VALID does nothing.
		if (LifecycleStatus.EOL.equals(lifecycleStatus)) {
			UpdateDialog.showDialog(null, true);			
		} else if (LifecycleStatus.UPDATING.equals(lifecycleStatus)) {
			UpdateDialog.show((Stage) null);
		}
	}
	
	private static int showStatusDialog(LifecycleResult result, boolean readonly) {
		
		// EOL builds a single-button error message. Otherwise the dialog is a days-left warning
		// with one OK button in readonly mode, or two buttons when not readonly.
		MessageDialog dialog = new MessageDialog(SignAnywhere.getTitle(), null, 3, 2);
		
		VBox vbox = new VBox(4);
		vbox.setMinWidth(360);
		vbox.setPadding(new Insets(0, 20, 10, 20));
		vbox.getStyleClass().add("about-box");
		
		if (LifecycleStatus.EOL.equals(result.status)) {
			
			dialog.setButtonMode(1);
			dialog.setIconType(4);
			dialog.buttonLabels = new String[] {LocalizedStrings.getString("LifecycleManager.0")};
			
			Label eolLabel1 = new Label(MessageFormat.format(LocalizedStrings.getString("LifecycleManager.1"),
					SignAnywhere.getTitle()));
			eolLabel1.setWrapText(true);
			eolLabel1.getStyleClass().addAll("lifecycle-error");
			
			Label eolLabel2 = new Label(MessageFormat.format(LocalizedStrings.getString("LifecycleManager.2"),
					SignAnywhere.getTitle()));
			eolLabel2.setWrapText(true);
			
			eolLabel2.getStyleClass().addAll("title", "padding-top-10");
			
			vbox.getChildren().addAll(eolLabel1, eolLabel2);
			
		} else {
			
			if (readonly) {
				dialog.setButtonMode(1);
				dialog.buttonLabels = new String[] {LocalizedStrings.getString("ok")};
			} else {
				dialog.buttonLabels = new String[] {LocalizedStrings.getString("LifecycleManager.3"),
						LocalizedStrings.getString("cancel")};
			}
			
			String prefix = LocalizedStrings.getString("LifecycleManager.4");
			String suffix = LocalizedStrings.getString("LifecycleManager.5");
			
			// Code 1 uses strings 6 and 7. Codes such as 11 or 21 use 8 and 9, because code % 10
			// == 1. A code such as 5 keeps 4 and 5. The count goes into {0} as a string, so
			// MessageFormat adds no number grouping.
			if (result.code == 1) {
				prefix = LocalizedStrings.getString("LifecycleManager.6");
				suffix = LocalizedStrings.getString("LifecycleManager.7");
				
			} else if (result.code % 10 == 1) {
				prefix = LocalizedStrings.getString("LifecycleManager.8");
				suffix = LocalizedStrings.getString("LifecycleManager.9");
			}
			
			Text eolText1 = new Text(prefix + " ");
			eolText1.getStyleClass().add("lifecycle-warning");
			
			Text eolText2 = new Text(MessageFormat.format(suffix, String.valueOf(result.code)));
			eolText2.getStyleClass().add("lifecycle-error");			
			eolText2.setFill(Color.web("#E05B25"));
			
			Text eolText3 = new Text(MessageFormat.format(LocalizedStrings.getString("LifecycleManager.10"),
					SignAnywhere.getTitle()));
			eolText3.getStyleClass().add("lifecycle-warning");
			
			TextFlow eolStatement = new TextFlow(eolText1, eolText2, eolText3);
			
	    	Text eolText4 = new Text(MessageFormat.format(LocalizedStrings.getString("LifecycleManager.11"),
	    			SignAnywhere.getTitle()));
			// The menu path is built from the two localized menu labels joined as " {0} > {1}".
			Text eolText5 = new Text(MessageFormat.format(" {0} > {1}",  
					LocalizedStrings.getString("AppMenu.help"),
					LocalizedStrings.getString("AppMenu.update")
					));
			eolText5.getStyleClass().add("lifecycle-warning");
			
			TextFlow eolUpdateStatement = new TextFlow(eolText4, eolText5);
			eolUpdateStatement.getStyleClass().add("padding-top-10");
			
			vbox.getChildren().addAll(eolStatement, eolUpdateStatement);
		}
		
		dialog.content = vbox;
		dialog.buttonAlignment = Pos.CENTER_RIGHT;
		
		// The dialog result is cast to Integer and returned as the pressed button's code.
		return (Integer) dialog.showAndGetResult(null);
	}

}
