/*
 * Button handler that opens the certificate viewer for the signature shown in a
 * SignatureDetailsContainer, with that container's stage as owner.
 */
package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import lv.synerix.signanywhere.CertificateViewer;

/**
 * Exports certificate.
 *
 */
class SignatureCertificateHandler implements EventHandler<ActionEvent> {

	final SignatureDetailsContainer container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 */
	SignatureCertificateHandler(final SignatureDetailsContainer container) {
		super();
		this.container = container;
	}

	@Override
	public void handle(final ActionEvent event) {
		// Reads stage and signature at click time, so the container must have both set before the
		// button can fire.
		CertificateViewer.showCertificate(container.stage, container.signature.getCertificate());
	}
}
