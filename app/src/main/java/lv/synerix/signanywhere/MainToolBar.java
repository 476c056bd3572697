/*
 * Builds the main toolbar, whose buttons depend on the current document. The constructor creates
 * every button once, and updateItems clears the toolbar and adds back only the buttons that fit
 * the document type and its capabilities, followed by a spacer and, on 32-bit Linux, a warning
 * label. Every button routes to onAction, which calls the host's open, save, sign or validate
 * actions, MailSender, or SigningActions. Most buttons bind their preferred height to the mobile
 * button so the row keeps one height.
 */
package lv.synerix.signanywhere;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import lv.synerix.signable.BatchSignableDoc;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.TemplateSignableDoc;
import lv.synerix.signanywhere.flow.SignatureFlow;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Toolbar with Sign Anywhere workflow actions (open, save, sign, etc.)
 */
public final class MainToolBar extends ToolBar implements EventHandler<ActionEvent> {
	
	private static final Logger logger = LogManager.getLogger(MainToolBar.class);
	
	private SignPanel host;
	
	private Button openButton;
	protected Button saveButton;
	protected Button validateButton;
	protected Button cardButton;
	protected Button mobileButton;
	protected Button mailButton;
	protected Button qsealcButton;
	protected Button eidscanButton;
	protected Button edocButton;
	protected Button pdfButton;
	protected Button copyButton;
	protected Button asiceButton;
	
	/**
	 * Constructs instance
	 */
	public MainToolBar(SignPanel host) {
		this.host = host;
		
		setId("SA_ToolBar");

		mobileButton = createButton(LocalizedStrings.getString("AppToolBar.17"), "toolbar_mobile.png", null);
		// Passing mobileButton binds this button's preferred height to the mobile button's height.
		qsealcButton = createButton(LocalizedStrings.getString("AppToolBar.18"), "toolbar_qsealc.png", null, mobileButton);
		eidscanButton = createButton(LocalizedStrings.getString("AppToolBar.19"), "toolbar_eidscan.png", null, mobileButton);
		openButton = createButton(LocalizedStrings.getString("AppToolBar.1"), "open.png", LocalizedStrings.getString("action_open.tooltip"), mobileButton);
		saveButton = createButton(LocalizedStrings.getString("AppToolBar.3"), "toolbar_save.png", LocalizedStrings.getString("action_save.tooltip"), mobileButton);
		cardButton = createButton(LocalizedStrings.getString("AppToolBar.7"), "toolbar_card.png", null, mobileButton);
		validateButton = createButton(LocalizedStrings.getString("AppToolBar.11"), "toolbar_check.png", LocalizedStrings.getString("action_validate.tooltip"), mobileButton);
		validateButton.setDisable(true);
		mailButton = createButton(LocalizedStrings.getString("AppToolBar.4"), "toolbar_mail.png", LocalizedStrings.getString("AppToolBar.8"), mobileButton);
		edocButton = createButton(LocalizedStrings.getString("AppToolBar.0"), "toolbar_edoc.png", null);
		asiceButton = createButton(LocalizedStrings.getString("AppToolBar.13"), "toolbar_asice.png", null);
		pdfButton = createButton(LocalizedStrings.getString("AppToolBar.2"), "toolbar_pdf.png", null);
		copyButton = createButton(LocalizedStrings.getString("AppToolBar.12"), "toolbar_copy.png", null);

		// Starts in the no-document layout.
		updateItems((SignableDoc) null);
	}
	
	/**
	 * Rebuilds the toolbar items from scratch. With no document the toolbar holds only an
	 * invisible edoc button. A TemplateSignableDoc gets open, the three wrapped creation buttons
	 * and copy. Any other document gets open plus save, signing, validate and mail buttons
	 * according to its flags. Example: a savable, file-based BatchSignableDoc shows open, save,
	 * mobile, card and qsealc, with no eidscan.
	 */
	public void updateItems(final SignableDoc doc) {
		List<Node> items = getItems();
		items.clear();
		
		if (doc == null) {
			edocButton.setVisible(false);
			items.add(edocButton);
			return;

		} else {
			edocButton.setVisible(true);
			items.add(openButton);

			if (doc instanceof TemplateSignableDoc) {
				items.add(wrapWithTooltip(edocButton, LocalizedStrings.getString("AppToolBar.14")));
				items.add(wrapWithTooltip(asiceButton, LocalizedStrings.getString("AppToolBar.15")));
				items.add(wrapWithTooltip(pdfButton, LocalizedStrings.getString("AppToolBar.16")));
				items.add(copyButton);

			} else {
				if (doc != null && doc.isSavable()) {
					items.add(saveButton);
				}
				if (doc != null && doc.isFileBased()) {
					items.add(mobileButton);
					// The eID scan option is not offered for batch documents.
					if (!(doc instanceof BatchSignableDoc)) {
						items.add(eidscanButton);
					}
					items.add(cardButton);
					items.add(qsealcButton);
				}
				if (doc != null && doc.supportsSignatures()) {
					items.add(validateButton);
				}
				if (doc != null && doc.canMail()) {
					items.add(mailButton);
				}
			}
		}

		// A growing spacer pushes any warning label to the right end of the toolbar.
		HBox box = new HBox();
		HBox.setHgrow(box, Priority.ALWAYS);
		items.add(box);

		if (SystemUtils.isLinux32) {
			addWarningLabel(items, LocalizedStrings.getString("AppToolBar.6"));
		}
	}
	
	private Button createButton(final String text, final String icon, final String tooltip) {
		return createButton(text, icon, tooltip, null);
	}
	
	/**
	 * When height is given, the button's preferred height follows that region's height.
	 */
	private Button createButton(final String text, final String icon, final String tooltip, final Region height) {
		Button button = new Button();
		button.setText(text);
		button.setGraphic(new ImageView(ImageResources.icon32(icon)));
		if (tooltip != null) {
			button.setTooltip(new Tooltip(tooltip));
		}
		button.setMinWidth(Region.USE_PREF_SIZE);
		button.setAlignment(Pos.TOP_CENTER);
		button.setTextAlignment(TextAlignment.CENTER);
		if (height != null) {
			button.prefHeightProperty().bind(height.heightProperty());
		}
		button.setOnAction(this);
		
		return button;
	}
	
	/**
	 * JavaFX does not show tooltips on disabled controls, so the tooltip is also installed on the
	 * wrapping pane. Each call creates a new pane, and adding the button moves it out of any
	 * earlier pane because a node can have only one parent.
	 */
	private Pane wrapWithTooltip(final Button button, final String tooltipText) {
		// the same tooltip is set on the button and installed on a wrapping pane
		Tooltip tooltip = new Tooltip(tooltipText);
		button.setTooltip(tooltip);
		Pane pane = new Pane();
		pane.getChildren().add(button);
		Tooltip.install(pane, tooltip);
		
		return pane;
	}
	
	private void addWarningLabel(final List<Node> items, final String text) {
		Label label = new Label(text);
        label.setStyle("-fx-text-fill: #FF0000;");
		label.setTextAlignment(TextAlignment.RIGHT);

		VBox box = new VBox();
		box.getChildren().add(label);
		box.setAlignment(Pos.BOTTOM_CENTER);
		box.setPadding(new Insets(5, 10, 3, 10));
		items.add(box);
	}
	
	/**
	 * The four signing buttons differ only in the SignatureFlow passed to host.sign. edoc and
	 * asice call the same action with a different flag, and copy starts SigningActions.batchSign.
	 */
	public void onAction(ActionEvent e) {
		final Object source = e.getSource();
		if (source == openButton) {
			host.openFile();
		} else if (source == saveButton) {
			host.saveDocument(false);
		} else if (source == cardButton) {
			host.sign(false, SignatureFlow.SC);
		} else if (source == mobileButton) {
			host.sign(false, SignatureFlow.TX);
		} else if (source == qsealcButton) {
			host.sign(false, SignatureFlow.TX_QSEALC);
		} else if (source == eidscanButton) {
			host.sign(false, SignatureFlow.TX_EIDSCAN);
		} else if (source == validateButton) {
			host.validateSignatures();
		} else if (source == mailButton) {
			MailSender.sendMail(host.getStage(), host.getDocumentController());
		} else if (source == edocButton) {
			SigningActions.signDocuments(host.getDocumentController(), false);
		} else if (source == asiceButton) {
			SigningActions.signDocuments(host.getDocumentController(), true);
		} else if (source == pdfButton) {
			SigningActions.signPdfFile(host.getDocumentController());
		} else if (source == copyButton) {
			SigningActions.batchSign(host.getDocumentController());
		}
	}

	@Override
	public void handle(ActionEvent event) {
		onAction(event);
	}
}
