/*
 * Shows one X509 certificate in a window-modal dialog with two tabs: a General tab of names,
 * validity dates and extended key usage, and a Details tab whose table lists chosen groups of
 * certificate fields above a text area. showCertificate creates the viewer and calls initStage.
 * initStage builds every control and then calls fillFields, which fills the text controls and
 * builds four row lists before updateFieldTable picks which lists appear. The mode combo's value
 * is a bit mask that chooses those groups. initStage ends in showAndWait, so the caller is blocked
 * until the window closes.
 */
package lv.synerix.signanywhere;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.LinkedList;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.security.auth.x500.X500Principal;

import lv.synerix.signanywhere.dialog.ReadOnlyTextField;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.pasts.eme.util.DigestGenerator;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;
import lv.pasts.eme.util.X509ExtensionInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CertificateViewer extends StageDialog {

    private static final Logger log = LogManager.getLogger(CertificateViewer.class);

    /**
     * Set once by the constructor and read by every fill and build method; a null certificate
     * fails on first use in fillFields.
     */
    private X509Certificate certificate;
    /**
     * The four row lists are built once per window in fillFields and then only read by
     * updateFieldTable, which joins the selected ones in this order: general, non-critical
     * extensions, critical extensions, thumbprints.
     */
    private LinkedList<DisplayItem> generalFields;
    private LinkedList<DisplayItem> extensionFields;
    private LinkedList<DisplayItem> criticalExtensionFields;
    private LinkedList<DisplayItem> thumbprintFields;
    private TableView<DisplayItem> fieldTable;
    private ComboBox<KeyUsageFlag> modeCombo;
    private ReadOnlyTextField notBeforeField;
    private ReadOnlyTextField notAfterField;
    private TextArea subjectNameArea;
    private TextArea issuerNameArea;

    /**
     * Lower half of the details split pane under the field table; it has package access while the
     * other controls are private.
     */
    TextArea fieldValueArea;
    private TextArea usageArea;
    private Button closeButton;

    /**
     * Because initStage ends in showAndWait, this returns only after the user closes the viewer.
     */
    public static void showCertificate(Stage parentStage, X509Certificate cert) {
        var dialog = new CertificateViewer(cert);
        dialog.initStage(parentStage, Modality.WINDOW_MODAL);
    }

    /**
     * Only stores the certificate; no controls exist until initStage runs, so updateFieldTable
     * must not be called before that.
     */
    public CertificateViewer(X509Certificate cert) {
        certificate = cert;
    }

    @Override
    protected void initStage(Stage parentStage, Modality modality) {
        super.initStage(parentStage, modality);
        stage.setTitle(LocalizedStrings.getString("CertificateContainer.0"));

        FormGrid generalGrid = new FormGrid();
        generalGrid.setPadding(new Insets(10.0d));
        generalGrid.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        generalGrid.addSectionHeader(LocalizedStrings.getString("CertificateViewer.0"), false);

        // The node that addLabeledRow returns is aligned to the top of its grid cell; the subject
        // area here is a three-row text area, taller than a single-line input.
        GridPane.setValignment(generalGrid.addLabeledRow(
                LocalizedStrings.getString("CertificateViewer.1"), subjectNameArea = createTextArea()),
                VPos.TOP
        );

        GridPane.setValignment(generalGrid.addLabeledRow(
                LocalizedStrings.getString("CertificateViewer.2"), issuerNameArea = createTextArea()),
                VPos.TOP
        );

        notBeforeField = generalGrid.addInput(LocalizedStrings.getString("CertificateViewer.3"));
        notAfterField = generalGrid.addInput(LocalizedStrings.getString("CertificateViewer.5"));

        generalGrid.addSectionHeader(LocalizedStrings.getString("CertificateContainer.6"), true);
        usageArea = createTextArea();
        int row = generalGrid.nextRow();
        // The usage area goes in column 1 of the next free row, spans two columns and grows
        // horizontally with the window.
        generalGrid.add(usageArea, 1, row, 2, 1);
        GridPane.setHgrow(usageArea, Priority.ALWAYS);

        VBox detailsVBox = new VBox(10.0d);
        detailsVBox.setPadding(new Insets(10.0d));

        GridPane modeGrid = new GridPane();
        modeGrid.setVgap(4.0d);
        modeGrid.setHgap(4.0d);
        modeGrid.add(new Label(LocalizedStrings.getString("CertificateViewer.7")), 1, 1);
        // Each option's value is the bit mask that updateFieldTable tests.
        modeCombo = new ComboBox<>(FXCollections.observableArrayList(KeyUsageFlag.getUsageOptions()));
        modeGrid.add(modeCombo, 2, 1);
        modeGrid.setMinWidth(Region.USE_PREF_SIZE);
        modeGrid.setMinHeight(Region.USE_PREF_SIZE);
        // A selection must exist before fillFields calls updateFieldTable, which reads the selected
        // item's value; an empty option list would fail there. Selecting before adding the
        // listener keeps the listener from firing for this initial choice.
        modeCombo.getSelectionModel().selectFirst();
        GridPane.setHgrow(modeCombo, Priority.ALWAYS);
        modeCombo.valueProperty().addListener(new FlagChangeListener(this));

        detailsVBox.getChildren().add(modeGrid);

        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.VERTICAL);
        splitPane.setDividerPositions(0.5d);
        VBox.setVgrow(splitPane, Priority.ALWAYS);

        detailsVBox.getChildren().add(splitPane);

        fieldTable = new TableView<>();
        TableColumn<DisplayItem, String> nameCol = new TableColumn<>(LocalizedStrings.getString("CertificateViewer.31"));
        TableColumn<DisplayItem, String> descCol = new TableColumn<>(LocalizedStrings.getString("CertificateViewer.32"));
        fieldTable.getColumns().add(0, nameCol);
        fieldTable.getColumns().add(1, descCol);
        fieldTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        fieldTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        fieldTable.setEditable(false);

        nameCol.setCellValueFactory(new NameColumnValueFactory(this));
        descCol.setCellValueFactory(new DescriptionColumnValueFactory(this));

        // Sorting is off on both columns so the table keeps the group order that updateFieldTable
        // builds.
        fieldTable.getColumns().get(0).setPrefWidth(100.0d);
        fieldTable.getColumns().get(0).setSortable(false);
        fieldTable.getColumns().get(1).setPrefWidth(200.0d);
        fieldTable.getColumns().get(1).setSortable(false);

        fieldTable.getSelectionModel().selectedItemProperty()
                .addListener(new ItemSelectionListener(this));

        splitPane.getItems().add(fieldTable);

        fieldValueArea = createTextArea();
        fieldValueArea.setPrefRowCount(6);
        splitPane.getItems().add(fieldValueArea);

        HBox buttonBar = new HBox();
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.getStyleClass().add("button-pane");
        buttonBar.setPadding(new Insets(10.0d));
        buttonBar.getChildren().add(closeButton = new Button(LocalizedStrings.getString("close")));
        closeButton.setMinWidth(80.0d);
        // As the cancel button it fires on the Escape key as well as on a click.
        closeButton.setCancelButton(true);
        closeButton.setOnAction(new ActionHandler(this));

        VBox rootVBox = new VBox();
        rootVBox.getStyleClass().add("certificate-viewer");
        rootVBox.setMinWidth(450.0d);
        rootVBox.setMinHeight(500.0d);

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        rootVBox.getChildren().add(tabPane);

        Tab generalTab = new Tab(LocalizedStrings.getString("CertificateViewer.10"));
        generalTab.setContent(generalGrid);

        Tab detailsTab = new Tab(LocalizedStrings.getString("details"));
        detailsTab.setContent(detailsVBox);

        tabPane.getTabs().addAll(generalTab, detailsTab);

        rootVBox.getChildren().add(buttonBar);

        rootVBox.getStyleClass().add("SA_THEME");

        fillFields();

        var scene = new Scene(rootVBox);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);
        // The stage takes the scene's preferred size, then showAndWait blocks until the window is
        // closed.
        stage.sizeToScene();
        stage.showAndWait();
    }

    /**
     * The name areas get X509CertificateInfo.getCommonName results and the date fields use
     * DateFormats.DATE, whereas the general rows built below carry full principal strings and
     * DateFormats.DATE_TIME values.
     */
    private void fillFields() {
        subjectNameArea.setText(X509CertificateInfo.getCommonName(certificate.getSubjectX500Principal()));
        issuerNameArea.setText(X509CertificateInfo.getCommonName(certificate.getIssuerX500Principal()));
        notBeforeField.setText(DateFormats.DATE.format(certificate.getNotBefore()));
        notAfterField.setText(DateFormats.DATE.format(certificate.getNotAfter()));

        // The four field lists are built before updateFieldTable, which reads all of them.
        generalFields = buildGeneralFields();

        // Stays null when no extension is named Extended Key Usage, which leaves the usage area
        // empty.
        X509ExtensionInfo extendedKeyUsageInfo = null;

        extensionFields = new LinkedList<>();
        for (X509ExtensionInfo info : X509ExtensionInfo.getNonCriticalExtensionInfo(certificate)) {
            extensionFields.add(new DisplayItem(this, info.getName(), info.getValue()));
            // Matching ignores case; if both lists held an extension with this name, the critical
            // loop runs second and its value wins.
            if (info.getName().equalsIgnoreCase("Extended Key Usage")) {
                extendedKeyUsageInfo = info;
            }
        }

        criticalExtensionFields = new LinkedList<>();
        for (X509ExtensionInfo info : X509ExtensionInfo.getCriticalExtensionInfo(certificate)) {
            criticalExtensionFields.add(new DisplayItem(this, info.getName(), info.getValue()));
            if (info.getName().equalsIgnoreCase("Extended Key Usage")) {
                extendedKeyUsageInfo = info;
            }
        }

        thumbprintFields = buildThumbprintFields();

        updateFieldTable();

        usageArea.setText(
                (extendedKeyUsageInfo != null) ? extendedKeyUsageInfo.getValue() : ""
        );
    }

    private LinkedList<DisplayItem> buildGeneralFields() {
        LinkedList<DisplayItem> list = new LinkedList<>();
        list.add(new DisplayItem(this, "Version", String.valueOf(certificate.getVersion())));

        // BigInteger.toByteArray gives the two's complement form, so a serial whose top bit is set
        // gains a leading zero byte; for example, 0x80 becomes the bytes 00 80.
        byte[] serial = certificate.getSerialNumber().toByteArray();
        list.add(new DisplayItem(this, "Serial number", StringUtilities.hexSplitted(serial)));

        list.add(new DisplayItem(this, "Signature algorithm", certificate.getSigAlgName()));

        X500Principal principal = certificate.getIssuerX500Principal();
        // Issuer and subject rows use the four-argument DisplayItem constructor, passing both the
        // principal's toString and X509CertificateInfo.getName output joined by CRLF.
        list.add(new DisplayItem(this, "Issuer", principal.toString(),
                X509CertificateInfo.getName(principal, true, "\r\n"))
        );

        list.add(new DisplayItem(this, "Valid from",
                DateFormats.DATE_TIME.format(certificate.getNotBefore()))
        );
        list.add(new DisplayItem(this, "Valid to",
                DateFormats.DATE_TIME.format(certificate.getNotAfter()))
        );

        principal = certificate.getSubjectX500Principal();
        list.add(new DisplayItem(this, "Subject", principal.toString(),
                X509CertificateInfo.getName(principal, true, "\r\n"))
        );

        PublicKey pk = certificate.getPublicKey();

        // The row starts with only the key algorithm; for RSA and EC keys its description and
        // label are then overwritten, and any other key type keeps just the algorithm.
        DisplayItem info = new DisplayItem(this, "Public key", pk.getAlgorithm());
        list.add(info);

        if (pk instanceof RSAPublicKey) {
            RSAPublicKey rsaPK = (RSAPublicKey) pk;
            // RSA size is the modulus bit length, so a 2048-bit modulus gives the description "RSA
            // (2048 Bits)"; the label becomes the hex of the encoded key, split with 15 as the
            // hexSplitted argument.
            int length = rsaPK.getModulus().bitLength();
            info.description = rsaPK.getAlgorithm() + " (" + length + " Bits)";
            info.label = StringUtilities.hexSplitted(rsaPK.getEncoded(), 15);
        } else if (pk instanceof ECPublicKey) {
            ECPublicKey ecPK = (ECPublicKey) pk;
            // EC size is the bit length of the curve's group order, for example 256 for P-256.
            int length = ecPK.getParams().getOrder().bitLength();
            info.description = ecPK.getAlgorithm() + " (" + length + " Bits)";
            info.label = StringUtilities.hexSplitted(ecPK.getEncoded(), 15);
        }

        return list;
    }

    private LinkedList<DisplayItem> buildThumbprintFields() {
        LinkedList<DisplayItem> list = new LinkedList<>();
        // The algorithm row is added before the try, so if encoding or hashing throws, the list
        // keeps only this row and the error is logged.
        list.add(new DisplayItem(this, "Thumbprint algorithm", "SHA-1"));
        try {
            byte[] encoded = certificate.getEncoded();
            byte[] digest = DigestGenerator.digestSHA1(encoded);
            list.add(new DisplayItem(this, "Thumbprint",
                    StringUtilities.hexSplitted(digest, 15))
            );
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return list;
    }

    public void updateFieldTable() {
        LinkedList<DisplayItem> list = new LinkedList<>();

        // Needs a selected option. For example, mode 5 (bits 1 and 4) shows the general rows
        // followed by the critical extensions, and 15 shows all four groups.
        int mode = modeCombo.getSelectionModel().getSelectedItem().value;

        if ((mode & 1) == 1) {
            list.addAll(generalFields);
        }

        if ((mode & 2) == 2) {
            list.addAll(extensionFields);
        }

        if ((mode & 4) == 4) {
            list.addAll(criticalExtensionFields);
        }

        if ((mode & 8) == 8) {
            list.addAll(thumbprintFields);
        }

        fieldTable.setItems(FXCollections.observableArrayList(list));
    }

    /**
     * Shared factory for read-only text areas with a preferred size of 10 columns by 3 rows; they
     * are also taken out of keyboard focus traversal.
     */
    private TextArea createTextArea() {
        TextArea area = new TextArea();
        area.setPrefColumnCount(10);
        area.setPrefRowCount(3);
        area.setEditable(false);
        area.setFocusTraversable(false);
        return area;
    }

    @Override
    public void dismiss() {
        stage.close();
    }
}
