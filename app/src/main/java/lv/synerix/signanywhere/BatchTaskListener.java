/*
 * Receives a batch task's completion, result log or cancellation notice.
 */
package lv.synerix.signanywhere;

public interface BatchTaskListener extends SignatureContext {

	public void onComplete();

	public void onResult(ResultLog result);

	public void onCancel();

}
