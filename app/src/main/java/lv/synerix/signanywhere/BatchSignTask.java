/*
 * Signs a batch of input files with one card key session, as a background task. runSigning holds
 * SmartCardCallback.LOCK for the whole run. It opens each file as a signable document and collects
 * one digest per document. It then either asks a TxKeyAccessor for all signatures in a single
 * request, or signs each digest on the card, attaches the signatures and records the output files
 * in a ResultLog. pendingDocs tracks documents that are open and not yet released, and finishTask
 * releases any that remain. compute runs the signing, and onResult hands the log to finish, which
 * notifies the listener.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lv.eparaksts.edoc.EDoc2Builder;
import lv.synerix.signable.BatchSignableDoc;
import lv.synerix.signable.CardSigner;
import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.SignOptions;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocDigest;
import lv.synerix.signable.SignableDocUtils;
import lv.synerix.signanywhere.flow.SignatureFlow;
import lv.synerix.signanywhere.flow.TxKeyAccessor;
import lv.pasts.eme.security.KeyAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchSignTask extends NestedLoopTask {

	private static final Logger LOG = LogManager.getLogger(BatchSignTask.class);

	private final BatchTaskListener listener;

	private final SignOptions options;

	private final SignatureFlow signatureFlow;

	private final SmartCardCallback cardCallback;

	/**
	 * Read and written only inside synchronized(this), through isCancelRequested and
	 * setCancelRequested.
	 */
	private boolean cancelled = false;

	/**
	 * Keyed by BatchSignableDoc.getFileName of the input file. Two inputs that give the same name
	 * share one entry.
	 */
	private Map<String, SignableDoc> pendingDocs = new HashMap<String, SignableDoc>();

	public BatchSignTask(OverlayProvider overlayProvider, BatchTaskListener listener, SignOptions options,
			SignatureFlow signatureFlow) {
		super(overlayProvider);
		this.listener = listener;
		this.options = options;
		this.signatureFlow = signatureFlow;
		this.cardCallback = new SmartCardCallback(listener, options.getDocumentClass(), false, options.isTimestamped());
	}

	public boolean isCancelRequested() {
		synchronized (this) {
			return this.cancelled;
		}
	}

	/**
	 * Sets the cancelled flag read by isCancelRequested. True stops the signing loop at its next
	 * document.
	 */
	public void setCancelRequested(boolean cancelled) {
		synchronized (this) {
			this.cancelled = cancelled;
		}
	}

	public ResultLog runSigning() {
		LOG.debug("doInBackground");
		ResultLog result = new ResultLog();
		// Other code that synchronizes on the same LOCK waits until the whole batch has been
		// digested and signed.
		synchronized (SmartCardCallback.LOCK) {

			KeyAccessor signer = cardCallback.createAccessor(signatureFlow);

			CardSigner cardSigner = new CardSigner(signer);
			cardSigner.setInteractive(true);

			updateTitle(LocalizedStrings.getString("BatchTask.0"));

			// A null result means nothing was signed. finish then calls onCancel only if the
			// cardCallback was confirmed.
			if (!cardSigner.initialize(options.isTimestamped())) {
				setCancelRequested(true);
				return null;
			}

			List<File> files = options.getInputFiles();
			List<SignableDocDigest> digestList = new ArrayList<SignableDocDigest>();

			// First pass: open and digest each file. A file that fails here is recorded (or
			// treated as a cancel) and released, so it has no digest and the second pass skips it.
			for (File file : files) {
				String key = BatchSignableDoc.getFileName(file);

				SignableDoc doc = null;
				try {

					doc = createDocument(file, false);
					pendingDocs.put(key, doc);

					SignableDocDigest digest = doc.getDigest(cardSigner, options);
					// The lookup key is stored in the digest's algorithm field. The second loop
					// reads it back with getAlgorithm to find the document in pendingDocs, so that
					// value is the key and not an algorithm name.
					digest.setAlgorithm(key);
					digest.setFile(file);
					digestList.add(digest);

				} catch (Throwable th2) {
					handleDocError(result, key, doc, th2);
				}
			}

			LOG.debug("digestList: " + digestList.size());
			// A TxKeyAccessor gets every digest in one request. A null answer ends the run with a
			// null result, the same as a failed initialize.
			if (signer instanceof TxKeyAccessor) {
				updateTitle(LocalizedStrings.getString("BatchTask.1"));
				List<byte[]> signatureList = ((TxKeyAccessor) signer).requestSignatures(digestList);

				if (signatureList == null) {
					setCancelRequested(true);
					return null;
				}

				LOG.debug("signatureList: " + signatureList.size());
				// Signatures are paired with digests by position. The returned list therefore
				// needs one entry per digest, in the same order.
				for (int i = 0; i < digestList.size(); i++) {
					digestList.get(i).setSignature(signatureList.get(i));
				}
			}

			for (int i = 0; i < digestList.size(); i++) {
				SignableDocDigest digest = digestList.get(i);
				String key = digest.getAlgorithm();
				SignableDoc doc = pendingDocs.get(key);

				try {

					// Checked before each document. An early return keeps what has been signed so
					// far, and the remaining documents stay in pendingDocs until finishTask.
					if (isCancelRequested()) {
						return result;
					}

					File file = digest.getFile();

					updateTitle(file.getName());
					// Progress is counted against all input files, not against the digests. For
					// example, with 5 files of which 1 failed to open, the last update reads 4 /
					// 5.
					updateProgress(i + 1, files.size());
					updateMessage(MessageFormat.format("{0} / {1}", String.valueOf(i + 1), String.valueOf(files.size())));

					byte[] signatureValue = digest.getSignature();

					// Only non-Tx signers sign here, one digest at a time on the card. For a
					// TxKeyAccessor, a missing signature is not signed again.
					if (signatureValue == null && (!(signer instanceof TxKeyAccessor)))
						signatureValue = cardSigner.signData(digest.getSignedInfo(), digest.getKeyAlgorithm());

					if (signatureValue != null) {
						doc.addSignature(cardSigner, options, digest.getSignatureAlgorithm(), signatureValue);

						File resultFile = options.resolveOutputFile(file, false);
						LOG.debug("save: " + resultFile);
						doc.setFile(resultFile);

						result.putFile(key, resultFile);

					} else {
						// No signature for this document sets the cancel flag, so the next
						// iteration returns. The document is still released below.
						setCancelRequested(true);
					}

					releaseDoc(key, doc);

				} catch (Throwable th2) {
					handleDocError(result, key, doc, th2);
				}
			}

			return result;
		}
	}

	/**
	 * If the card callback reports a cancellation, the failure becomes a cancel request and is not
	 * recorded. Otherwise it is stored under the key. In both cases the document is released, and
	 * doc is null if createDocument threw.
	 */
	private void handleDocError(ResultLog result, String key, SignableDoc doc, Throwable th2) {
		if (cardCallback.isCancelled()) {
			setCancelRequested(true);
		} else {
			result.putError(key, th2);
		}
		releaseDoc(key, doc);
	}

	private void releaseDoc(String key, SignableDoc doc) {
		LOG.debug("releaseDoc: " + key);
		SignableDoc.closeQuietly(doc);
		pendingDocs.remove(key);
		doc = null;
	}

	/**
	 * A documentClass that is PdfSignableDocument or one of its supertypes opens the file as a
	 * PDF. forceEdoc2 opens it as eDoc 2; runSigning always passes false. Otherwise an existing
	 * signable eDoc 2 file is opened as is.
	 */
	private SignableDoc createDocument(File file, boolean forceEdoc2) {
		SignableDoc doc = null;
		if (options.getDocumentClass().isAssignableFrom(PdfSignableDocument.class)) {
			doc = PdfSignableDocument.open(file);
		} else if (forceEdoc2) {
			doc = Edoc2SignableDoc.open(file);
		} else {
			if (SignableDocUtils.isSignableFile(file, false)) {
				try {
					if (EDoc2Builder.isEDoc2(file, file.getName())) {
						doc = Edoc2SignableDoc.open(file);
					}
				} catch (Exception e) {
					LOG.warn(e.getMessage(), e);
				}
			}
			// Anything else, including a file whose eDoc 2 check threw, is wrapped as a content
			// file in a new version "2.0" container.
			if (doc == null) {
				doc = SignableDocUtils.createDocByVersion("2.0", false);
				doc.addFile(file);
			}
		}
		return doc;
	}

	public void finish(ResultLog result) {
		// A null result means signing stopped before any document was processed. onCancel fires
		// only when the card callback was confirmed; otherwise the listener is not notified here.
		if (result == null) {
			if (cardCallback.isConfirmed()) {
				listener.onCancel();
			}
			return;
		}
		listener.onResult(result);
	}

	@Override
	public void onError(Throwable th2) {
		// Once a cancel is requested, errors are not shown to the user.
		if (!isCancelRequested()) {
			ErrorReportDialog.showError(listener.getStage(), LocalizedStrings.getString("BatchTask.3"), th2);
		}
	}

	@Override
	protected void finishTask() {
		LOG.debug("taskDone: taskCancelled: " + isCancelRequested());

		// The keys are copied first because releaseDoc removes entries from pendingDocs. This
		// releases documents left open by an early return or a thrown error.
		super.finishTask();

		for (String key : new HashSet<String>(pendingDocs.keySet())) {
			releaseDoc(key, pendingDocs.get(key));
		}

		// Called last, after all documents are closed.
		listener.onComplete();
	}

	@Override
	public void onResult(Object result) {
		finish((ResultLog) result);
	}

	@Override
	public Object compute() {
		return runSigning();
	}
}
