/*
 * Answers every external resource request made while a word document loads: it logs the resource's
 * original URI as skipped and returns 1.
 */
package lv.synerix.signanywhere.preview;

import com.aspose.words.IResourceLoadingCallback;
import com.aspose.words.ResourceLoadingArgs;

class WordResourceLoadingCallback implements IResourceLoadingCallback {
	final WordDocumentProvider owner;

	WordResourceLoadingCallback(WordDocumentProvider owner) {
		this.owner = owner;
	}

	@Override
	public int resourceLoading(ResourceLoadingArgs args) {
		WordDocumentProvider.log.debug("resourceLoading SKIP: " + args.getOriginalUri()); //$NON-NLS-1$
		return 1;
	}

}
