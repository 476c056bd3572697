/*
 * Turns the preview panel into a page viewer for choosing where a visual PDF signature goes. The
 * content becomes a SignatureContent tied to this panel, the renderer runs in signature mode, and
 * the page controls are docked under the page together with confirm and cancel buttons.
 * configureFromItem takes the page properties and the PDF file from a signing item.
 * configurePosition then resets the page, the offsets and the signature before showing the
 * resolved page. The confirm button is enabled whenever content is shown, and disabled again when
 * the placeholder replaces it.
 */
package lv.synerix.signanywhere.pdf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import lv.eparaksts.pdf.PdfPageProperties;
import lv.eparaksts.pdf.PdfVisualSignature;
import lv.synerix.signable.PdfSignable;
import lv.synerix.signanywhere.Messages;
import lv.synerix.signanywhere.PositionWindow;
import lv.synerix.signanywhere.SigningItem;
import lv.synerix.signanywhere.preview.PreviewContent;
import lv.synerix.signanywhere.preview.PreviewFit;
import lv.synerix.signanywhere.preview.PreviewPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signature position control panel.
 * 
 */
public class SignaturePositionControlPanel extends PreviewPanel {
	static final Logger log = LogManager.getLogger(SignaturePositionControlPanel.class);
	ParentWindow parent;
	private Button cancelButton;
	private Button confirmButton;
	/**
	 * currentPage, the offsets and visualSignature are reset by configurePosition for each new
	 * document.
	 */
	int currentPage = 0;
	double offsetX;
	double offsetY;
	PdfVisualSignature visualSignature;
	List<PdfPageProperties> pageProperties;
	lv.synerix.signable.SignatureSettings signData;
	static boolean loaded = false;
	private PositionWindow positionWindow;
	
	/**
	 * Signature position control panel instance.
	 */
	public SignaturePositionControlPanel(ParentWindow parent) {
		this.parent = parent;
		// Set after the superclass constructor has already run applyFit and buildLayout. applyFit
		// then runs again with FIT_SIZE.
		this.renderer.signatureMode = true;
		this.applyFit(PreviewFit.FIT_SIZE);
	}
	
	/* (non-Javadoc)
	 * @see lv.synerix.signanywhere.preview.PreviewPanel#createContent()
	 */
	@Override
	protected PreviewContent createContent() {
		// Runs inside the PreviewPanel constructor, before parent is assigned, so SignatureContent
		// receives only this panel.
		return new SignatureContent(this);
	}
	
	/**
	 * The cast holds because createContent always returns a SignatureContent.
	 */
	final SignatureContent getPreviewContent() {
		return (SignatureContent) content;
	}
	
	/* (non-Javadoc)
	 * @see lv.synerix.signanywhere.preview.PreviewPanel#buildLayout()
	 */
	@Override
	protected void buildLayout() {
		StackPane stack = new StackPane();
		// Only the content and the spinner are stacked; the controls sit at the bottom of the
		// BorderPane instead of floating over the page.
		stack.getChildren().addAll(content, progressIndicator);
		
		HBox box = new HBox();
		box.setPadding(new Insets(4));
		Label l = new Label(Messages.getString("SignaturePositionControlPanel.0")); //$NON-NLS-1$
		box.getChildren().add(l);
		
		confirmButton = new Button(Messages.getString("SignaturePositionControlPanel.1")); //$NON-NLS-1$
		confirmButton.setMinWidth(80);
		confirmButton.setOnAction(new ConfirmHandler(this));
		cancelButton = new Button(Messages.getString("SignaturePositionControlPanel.2")); //$NON-NLS-1$
		cancelButton.setMinWidth(80);
		cancelButton.setOnAction(new CancelHandler(this));
		
		BorderPane layout = new BorderPane();
		layout.setTop(box);
		layout.setCenter(stack);
		layout.setBottom(controls);
		BorderPane.setAlignment(controls, Pos.BOTTOM_CENTER);
		setCenter(layout);
	
		controls.setFloating(false);
		// The separator and the two buttons go after the controls' existing paging items.
		controls.getChildren().addAll(
				new Separator(Orientation.VERTICAL),
				confirmButton, cancelButton);
		controls.setDocked(true);
		// Drops the floating style class so the docked controls do not take on the overlay look.
		controls.getStyleClass().removeAll("preview-panel-controls-floating"); //$NON-NLS-1$

	}
	
	/**
	 * Created once, on the first call with create set to true, with this panel as its center.
	 * Calls with false made before that return null.
	 */
	public synchronized PositionWindow getPositionWindow(boolean create) {
		if(positionWindow == null && create) {
			positionWindow = new PositionWindowPane(this, true);
			positionWindow.setCenter(this);
		}
		return positionWindow;
	}
	
	/**
	 * For a non-PDF signable, the item's own file is used and pageData stays null, which
	 * configurePosition replaces with an empty list.
	 */
	public void configureFromItem(SigningItem item, lv.synerix.signable.SignatureSettings cd) {
		List<PdfPageProperties> pageData = null;
		File pdfFile = item.getFile();
		lv.synerix.signable.Signable si = item.getSignable();
		if(si instanceof PdfSignable) {
			pageData = ((PdfSignable)si).getPageProperties();
			pdfFile = ((PdfSignable)si).getPdfFile();
		}
		this.configurePosition(pdfFile, pageData, cd);
	}
	
	public void configurePosition(File pdfFile,
			List<PdfPageProperties> pageData,
			lv.synerix.signable.SignatureSettings cd) {
		if(pageData == null) {
			log.warn("configurePosition: pageData invalid"); //$NON-NLS-1$
			pageData = new ArrayList<>();
		}
		this.pageProperties = pageData;
		this.signData = cd;
		this.currentPage = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.visualSignature = null;
		SignatureContent sp = this.getPreviewContent();
		sp.marker.setAppearance(cd.appearance);
		// PageResolver resolves the configured page number against the page count. The result is
		// treated as 1-based, so subtracting 1 gives the index passed to showFile.
		int pageNr = new lv.synerix.signable.PageResolver().resolve(cd.position.getPageNumber(), pageData.size());
		// The file's own name serves as the display name, and no separate PDF file is passed.
		this.showFile(pdfFile, pdfFile.getName(), null, pageNr - 1);
	}
	
	@Override
	protected void showContent(Object content) {
		// A shown page may be confirmed again; the placeholder blocks it once more.
		this.confirmButton.setDisable(false);
		super.showContent(content);
	}

	@Override
	protected void showPlaceholder() {
		super.showPlaceholder();
		// Keeps paging visible with index 0 and count 1 even when nothing is loaded. Confirm is
		// disabled because no page is shown.
		this.controls.setPagingVisible(true);
		this.controls.setPage(0, 1);
		this.confirmButton.setDisable(true);

	}
	
}
