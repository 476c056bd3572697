/*
 * Builds and shows a modal About window. show creates the dialog, initStage lays out the labels,
 * links, dependency panel and button bar, and fillContent then sets their text from localized
 * strings, the system clock and system properties. That order is required, because fillContent
 * writes into controls that only initStage creates. The OK button's handler and the info button's
 * handler are each given the dialog itself, and dismiss closes its stage.
 */
package lv.synerix.signanywhere;

import java.text.MessageFormat;
import java.util.Calendar;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.dialog.UrlHyperlink;
import lv.synerix.signanywhere.installer.DependencyPanel;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Application About window
 *
 */
public class AboutDialog extends StageDialog {

    private static final Logger logger = LogManager.getLogger(AboutDialog.class);

    /**
     * Kept as a field because fillContent enables or disables it after layout, depending on
     * whether version info loads.
     */
    private Button btnInfo;
    private Label lblTitle;
    private Label lblCopyright;
    private Label lblCopyrightRange;
    private Label lblSystem;
    private UrlHyperlink txaDescription;
    private UrlHyperlink txaLegal;

    private DependencyPanel pnlInstaller;

    /**
     * initStage must run first, because it creates the controls that fillContent fills. center
     * then runs with the content in place. showAndWait blocks until the window closes.
     */
    public static void show(Stage owner) {
        AboutDialog dialog = new AboutDialog();
        dialog.initStage(owner, Modality.APPLICATION_MODAL);
        dialog.fillContent();
        dialog.center();
        dialog.stage.showAndWait();
    }

    AboutDialog() {
    }

    @Override
    protected void initStage(Stage owner, Modality modality) {
        super.initStage(owner, modality);
        stage.setTitle(SignAnywhere.getTitle());

        stage.setMinWidth(600);
        stage.setMinHeight(360);

        txaDescription = new UrlHyperlink();
        txaLegal = new UrlHyperlink();
        lblTitle = new Label();
        lblTitle.getStyleClass().add("title");
        lblCopyright = new Label();
        lblCopyright.getStyleClass().add("copyright");
        lblCopyrightRange = new Label();
        lblCopyrightRange.getStyleClass().add("copyright");
        lblSystem = new Label();
        lblSystem.getStyleClass().add("system");
        pnlInstaller = new DependencyPanel();

        VBox main = new VBox();
        main.getStyleClass().add("about-box");
        main.setPadding(new Insets(10, 10, 10, 10));
        main.getChildren().addAll(lblTitle, lblCopyright, txaDescription,
            lblCopyrightRange, txaLegal, pnlInstaller, lblSystem);
        // Lets the content area take any extra height of the outer box, so the button bar keeps
        // its preferred height.
        VBox.setVgrow(main, Priority.ALWAYS);

        Button btnOk = new Button(LocalizedStrings.getString("AboutContainer.1"));
        btnOk.setMinWidth(80);
        // As the cancel button it also fires when Escape is pressed in the window.
        btnOk.setCancelButton(true);
        btnOk.setOnAction(new DelegatingActionHandler(this));

        btnInfo = new Button(LocalizedStrings.getString("AboutContainer.6"));
        // USE_PREF_SIZE keeps the button from shrinking below its text width when the window is
        // narrow.
        btnInfo.setMinWidth(Button.USE_PREF_SIZE);
        btnInfo.setOnAction(new VersionInfoHandler(this));

        HBox bbox = new HBox();
        bbox.setAlignment(Pos.CENTER_RIGHT);
        bbox.getStyleClass().add("button-pane");
        bbox.setPadding(new Insets(10, 10, 10, 10));
        Region region = new Region();
        // The growing spacer pushes the info button to the left edge and OK to the right edge.
        HBox.setHgrow(region, Priority.ALWAYS);

        bbox.getChildren().addAll(btnInfo, region, btnOk);

        VBox box = new VBox();
        box.getChildren().addAll(main, bbox);

        // The theme class and the app stylesheet give the style classes set above their look.
        box.getStyleClass().add("SA_THEME");
        Scene scene = new Scene(box);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);
    }

    private void fillContent() {
        lblTitle.setText(MessageFormat.format(LocalizedStrings.getString("AboutContainer.2"),
            SignAnywhere.getTitle(), SignAnywhere.getProductVersion()));

        int startYear = 2013;
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Shows the single start year unless the clock's year is later than startYear, in which
        // case it shows start and current year joined by a hyphen. A clock year at or before
        // startYear still gives the single year.
        String years = (thisYear > startYear) ? startYear+"-"+thisYear : String.valueOf(startYear);
        lblCopyright.setText(MessageFormat.format(LocalizedStrings.getString("AboutContainer.3"), years));
        txaDescription.setText(LocalizedStrings.getString("AboutContainer.0"));

        // A fixed range that, unlike the one above, does not follow the clock.
        String range = startYear+"-2023";
        lblCopyrightRange.setText(MessageFormat.format(LocalizedStrings.getString("AboutContainer.4"), range));
        txaLegal.setText(LocalizedStrings.getString("AboutContainer.5"));

        String architecture = SystemUtils.getOsArchitecture();
        String name = SystemUtils.getOsName();
        String version = SystemUtils.getOsVersion();
        String sunArch = System.getProperty("os.arch");
        String vendor = System.getProperty("java.vendor");

        // Two CRLF-separated lines of OS and Java runtime details, followed by a fixed notice. A
        // missing system property appears as the text null, because string concatenation turns
        // null into "null".
        String systemInfo = name+" ("+version+") "+architecture+"\r\n" +
                "Java "+System.getProperty("java.version")+", " +
                "FX "+System.getProperty("javafx.runtime.version")+", " +
                vendor+", " + sunArch+"\r\n" +
                "Oracle and Java are registered trademarks of Oracle and/or its affiliates.";
        lblSystem.setText(systemInfo);

        pnlInstaller.startLoad(null);

        VersionInfo vinfo = VersionInfo.load(false);
        // The info button is usable only when VersionInfo.load returns a non-null value.
        btnInfo.setDisable(vinfo == null);
    }

    @Override
    public void dismiss() {
        stage.close();
    }
}
