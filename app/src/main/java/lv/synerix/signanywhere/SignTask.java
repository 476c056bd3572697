package lv.synerix.signanywhere;

import lombok.SneakyThrows;

import lv.pasts.eme.security.KeyAccessor;
import lv.synerix.signable.CardSigner;
import lv.synerix.signable.SignOptions;
import lv.synerix.signanywhere.flow.SignatureFlow;

/**
 * The {@link SignTask} adds one signature to the document through the accessor of the chosen
 * flow, then marks the document modified and checks the signing certificate's status.
 */
class SignTask extends NestedLoopTask<String> {

	SignTask(final DocumentHandler owner, OverlayProvider op, final SmartCardCallback callback,
			final SignatureFlow flow, final SignOptions options) {
		super(op);
		this.owner = owner;
		this.callback = callback;
		this.flow = flow;
		this.options = options;
	}

	@Override
	@SneakyThrows
	public String compute() {
		synchronized (SmartCardCallback.LOCK) {
			KeyAccessor accessor = callback.createAccessor(flow);
			CardSigner cardSigner = new CardSigner(accessor);
			// As in batch signing, the certificates are chosen first; a cancel there signs nothing.
			if (!cardSigner.initialize(options.isTimestamped())) {
				return null;
			}
			return owner.document.getDataToSign(cardSigner, options);
		}
	}

	@Override
	public void onResult(final String signatureId) {
		// A null id means the signing was cancelled: nothing was added.
		if (signatureId == null) {
			return;
		}
		owner.setModified(true);
		owner.controller.handleDocChanged(owner.document, true, true);
		if (callback.getSelectedEntry() != null) {
			new CertificateCheckTask(owner, null, callback.getSelectedEntry()).executeAsync();
		}
	}

	@Override
	public void onError(final Throwable error) {
		DocumentHandler.LOG.error(error.getMessage(), error);
		if (!callback.isCancelled()) {
			ErrorReportDialog.showError(owner.controller.getStage(), null, error);
		}
	}

	final DocumentHandler owner;
	final SmartCardCallback callback;
	final SignatureFlow flow;
	final SignOptions options;
}
