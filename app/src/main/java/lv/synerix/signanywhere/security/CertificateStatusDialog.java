/*
 * Builds and shows a window-modal dialog for one CertificateRow, with an icon for its error,
 * warning or info state, the caller's title, the primary info, optional longer detail, four status
 * fields and a reminder choice. show builds the content before display, because display uses the
 * stage that buildContent initializes. The OK handler calls applyReminder and then dismiss. Cancel
 * only dismisses. applyReminder turns the chosen day count into a time before the certificate's
 * expiry and stores it through CertificateStatusMonitor.setReminder.
 */
package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;
import java.util.Calendar;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.AppPreferences;
import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.pasts.eme.security.CertificateEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog for certificate status information.
 */
public class CertificateStatusDialog extends StageDialog {
    
    private static final Logger LOG = LogManager.getLogger(CertificateStatusDialog.class);

    
    /**
     * Certificate or token status shown in the dialog.
     */
    private CertificateRow status;    
    
    /**
     * Apply certificate status reminder.
     */
    RadioButton reminderRadio;
    
    /**
     * Not applying certificate status.
     */
    private RadioButton disabledRadio;
    
    /**
     * Reminder lead time in days before expiry. It offers 1, 2, 3, 7 or 14 and starts at 7, and
     * applyReminder unboxes its value.
     */
    private ComboBox<Integer> daysCombo;        
        

    /**
     * Create a new instance and show the dialog.
     * 
     * @param owner A stage window owning the dialog
     * @param title A title for the dialog
     * @param status A certificate or token status entry
     */
    public static void show(
            Stage owner,
            String title,            
            CertificateRow status) {

        // The private constructor only stores the row, so show must build the content before
        // display opens the stage.
        CertificateStatusDialog dialog = new CertificateStatusDialog(status);
        dialog.buildContent(owner, title);

        // Show dialog
        dialog.display();
    }

    
    private CertificateStatusDialog(CertificateRow status) {
        this.status = status;
    }
    
    
    /**
     * Lays out top to bottom the heading, a separator, the status grid, a separator, the reminder
     * pane and the button bar.
     */
    private void buildContent(Stage owner, String title) {

        // Initialize stage
        super.initStage(owner, Modality.WINDOW_MODAL);
        // The window title comes from a fixed localized key, while the caller's title appears as
        // the first heading label.
        stage.setTitle(LocalizedStrings.getString("CertificateStatusDialog.0"));
        stage.setWidth(500d);
        stage.setHeight(350d);

        // Dialog heading
        HBox box = new HBox(10d);
        box.setAlignment(Pos.TOP_LEFT);
        box.setPadding(new Insets(10d));
        String iname;
        // Error is checked before warning, so a row flagged as both shows the error icon. Any
        // other state gets the information icon.
        if (status.isError()) {
            iname = "error.png";
        } else if (status.isWarning()) {
            iname = "sign_warning.png";
        } else { // Info
            iname = "information.png";
        }
        ImageView icon = new ImageView(ImageResources.icon48(iname));
        box.getChildren().add(icon);
        VBox vb = new VBox(10d);
        box.getChildren().add(vb);
        // The text column takes all width left of the icon, so the wrapped labels can use it.
        HBox.setHgrow(vb, Priority.ALWAYS);
        
        Label label = new Label(title);
        label.getStyleClass().add("title");
        label.setWrapText(true);
        vb.getChildren().add(label);
        
        Label label2 = new Label(status.getPrimaryInfo());
        label2.getStyleClass().add("title");
        label2.setWrapText(true);
        vb.getChildren().add(label2);
        
        // Tertiary info holds longer detail, such as the message and trace that refreshStatus
        // stores on failure. The text area is added only when that text is non-null and non-empty.
        String smallText = status.getTertiaryInfo();
        if (smallText != null) {
            if (smallText.length() != 0) {
                TextArea area = new TextArea(smallText);
                // Pinning the minimum to the preferred size keeps the two-row area from shrinking
                // when the window is small.
                area.setMinHeight(Region.USE_PREF_SIZE);
                area.setEditable(false);
                area.setFocusTraversable(false);
                area.setPrefRowCount(2);
                area.setPrefColumnCount(40);
                vb.getChildren().add(area);
            }
        }
        
        // Certificate status fields
        FormGrid grid = new FormGrid();
        TextField field;
        // The cast assumes that addInput returns a TextField for each labelled row.
        field = (TextField) grid.addInput(LocalizedStrings.getString("token"));
        field.setText(status.getTokenLabel());
        field = (TextField) grid.addInput(LocalizedStrings.getString("CertificateStatusDialog.2"));
        field.setText(status.getSubjectName());
        field = (TextField) grid.addInput(LocalizedStrings.getString("CertificateStatusDialog.3"));
        field.setText(status.getExpiryText());
        field = (TextField) grid.addInput(LocalizedStrings.getString("CertificateStatusDialog.1"));
        field.setText(status.getStatusText());
        VBox.setVgrow(grid, Priority.NEVER);
        
        // Notification settings
        VBox pane = buildReminderPane();
        
        // Dialog buttons
        Button btnOk = new Button(LocalizedStrings.getString("ok"));
        btnOk.setMinWidth(80d);
        btnOk.setDefaultButton(true);
        // Because this is the default button, Enter also saves the reminder choice before the
        // dialog closes.
        btnOk.setOnAction(new SaveAndCloseHandler(this));
        
        Button btnCancel = new Button(LocalizedStrings.getString("CertificateStatusDialog.7"));
        btnCancel.setMinWidth(Region.USE_PREF_SIZE);
        // Cancel skips applyReminder, so the stored reminder for the token stays unchanged.
        btnCancel.setOnAction(new StatusCancelHandler(this));
        
        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));
        buttons.getStyleClass().add("button-pane");
        
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The growing spacer pushes Cancel to the left edge and OK to the right.
        buttons.getChildren().addAll(btnCancel, spacer, btnOk);

        // Main dialog
        VBox content = new VBox();
        content.getStyleClass().add("SA_THEME");
        content.getStyleClass().add("message-box");
        content.setPrefWidth(400d);

        Separator s1 = new Separator();
        Separator s2 = new Separator();
        content.getChildren().addAll(box, s1, grid, s2, pane, buttons);

        Scene scene = new Scene(content);        
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        
        stage.setScene(scene);
        // Fits the window to the scene's preferred size once the scene is attached.
        stage.sizeToScene();
    }
    
    
    /**
     * Creates the two exclusive reminder options, with the day combo placed between the reminder
     * radio and its trailing label, and sets the initial choice from preferences.
     */
    private VBox buildReminderPane() {
        reminderRadio = new RadioButton(LocalizedStrings.getString("CertificateStatusDialog.4"));

        Label label2 = new Label(LocalizedStrings.getString("CertificateStatusDialog.5"));
        
        daysCombo = new ComboBox<Integer>();
        daysCombo.getItems().addAll(1,2,3,7,14);
        daysCombo.setValue(7);
        // Choosing a day count also selects the reminder radio through SelectReminderHandler.
        daysCombo.setOnAction(new SelectReminderHandler(this));

        HBox box = new HBox(4d);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(reminderRadio, daysCombo, label2);
        
        disabledRadio = new RadioButton(LocalizedStrings.getString("CertificateStatusDialog.6"));
        
        ToggleGroup radioGroup = new ToggleGroup();        
        radioGroup.getToggles().addAll(reminderRadio, disabledRadio);
        // Reminders are on by default, so a token with no stored preference opens with a 7-day
        // reminder selected.
        radioGroup.selectToggle(reminderRadio);
        
        VBox pane = new VBox(5d);
        pane.setPadding(new Insets(4, 10, 4, 10));
        pane.getChildren().addAll(box, disabledRadio);
        pane.setMinWidth(Region.USE_PREF_SIZE);
        pane.setMinHeight(Region.USE_PREF_SIZE);
        VBox.setVgrow(pane, Priority.ALWAYS);
        
        // Initial value
        long reminder = AppPreferences.getCertStatusReminderTime(status.getTokenSerial());
        if (reminder == CertificateStatusMonitor.NEVER) {
            disabledRadio.setSelected(true);
        }
        
        return pane;
    }

    
    /**
     * Defaults to NEVER and keeps that if the reminder radio is unselected or the row has no entry
     * or certificate. Saving such a row therefore turns reminders off.
     */
    final void applyReminder() {
        
        long reminderTime = CertificateStatusMonitor.NEVER;
        
        if (reminderRadio != null) {
        
            if (reminderRadio.isSelected()) {
                
                // Status entry contains the required certificate
                int days = daysCombo.getValue();
                CertificateEntry entry = status.getEntry();
                if (entry != null) {
                    X509Certificate cert = entry.getCertificate();
                    if (cert != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(cert.getNotAfter());
                        // Calendar.add carries across month ends, so a certificate expiring on the
                        // 3rd with 7 days chosen gives a reminder at the same time of day on the
                        // 26th or 27th of the previous month.
                        cal.add(Calendar.DAY_OF_MONTH, (-1) * days);
                        reminderTime = cal.getTimeInMillis();
                    }
                }
            }
        }
        
        // Save the reminder
        CertificateStatusMonitor.setReminder(status, reminderTime);
    }
        
    
    /**
     * Both buttons close the dialog through this method.
     */
    @Override
    public void dismiss() {
        stage.close();
    }
    
    
    private void display() {
    
        center();        
        // showAndWait blocks until the dialog closes, so CertificateStatusMonitor.succeeded shows
        // its due entries one after another.
        stage.showAndWait();
    }
}
