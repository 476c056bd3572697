/*
 * Single-selection list of a document's signatures that forwards user actions to its SignPanel
 * owner: a primary double-click on a cell asks for signature details, and a selection change asks
 * for a summary. showSignatures rebuilds the items from a document, taking statuses from the
 * owner's SignatureValidationState. refreshStatuses reapplies statuses to the existing items by
 * signature id.
 */
package lv.synerix.signanywhere;

import javafx.event.EventHandler;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignatureInfo;
import lv.synerix.signanywhere.dialog.NodeUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class SignatureListView extends ListView<SignatureItem> implements EventHandler<MouseEvent> {
	private static final Logger LOG = LogManager.getLogger(SignatureListView.class);

	private SignPanel owner;

	public SignatureListView(SignPanel owner) {
		this.owner = owner;

		getStyleClass().add("inspector-list");
		getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		getSelectionModel().selectedItemProperty().addListener(new SelectionListener(this));

		setCellFactory(new CellFactory(this));
	}

	@Override
	public void handle(MouseEvent event) {
		if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
			if (event.getSource() instanceof SignatureListCell) {
				SignatureListCell cell = (SignatureListCell) event.getSource();
				SignatureItem item = cell.getItem();
				if (item != null) {
					owner.showSignatureDetails(item.getSignatureId());
				}
			}
		}
	}

	void onSelectionChanged(SignatureItem item) {
		LOG.debug("selectionChanged: " + item);
		// A cleared selection reaches the owner as a null signature id.
		owner.showSignatureSummary(item != null ? item.getSignatureId() : null);
	}

	public void showSignatures(SignableDoc doc) {
		// Because the list is cleared first, a null document leaves it empty; when signatures are
		// present, the last one ends up selected.
		getItems().clear();
		getSelectionModel().clearSelection();
		if (doc != null) {
			SignatureValidationState controller = owner.getSignatureController();
			for (SignatureInfo info : doc.getSignatures()) {
				SignatureItem item = new SignatureItem(info);
				item.setStatus(controller.getStatus(info.getSignatureId()));
				getItems().add(item);
			}
			if (!getItems().isEmpty()) {
				getSelectionModel().selectLast();
			}
		}
		NodeUtils.refreshList(this);
	}

	public void refreshStatuses() {
		SignatureValidationState controller = owner.getSignatureController();
		for (SignatureItem item : getItems()) {
			// Statuses are looked up by signature id, the same key showSignatures uses.
			item.setStatus(controller.getStatus(item.getSignatureId()));
		}
		NodeUtils.refreshList(this);
	}
}
