/*
 * Button handler that opens the certificate viewer for the signature held by a
 * SignatureDetailsDialog, with that dialog's stage as owner.
 */
package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import lv.synerix.signanywhere.CertificateViewer;

/**
 * Export object certificate.
 *
 */
class ShowCertificateHandler implements EventHandler<ActionEvent> {

	final SignatureDetailsDialog container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 */
	ShowCertificateHandler(final SignatureDetailsDialog container) {
		super();
		this.container = container;
	}

	@Override
	public void handle(final ActionEvent event) {
		// Both fields are read at click time, so the dialog's stage and signature must be set
		// before the button is pressed.
		CertificateViewer.showCertificate(container.stage, container.signature.getCertificate());
	}
}
