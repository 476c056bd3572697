/*
 * Immutable pairing of a lifecycle status with an integer code, both fixed at construction.
 */
package lv.synerix.signanywhere;

/**
 * Lifecycle execution result
 */
public class LifecycleResult {
	public final LifecycleManager.LifecycleStatus status;
	public final int code;
	public LifecycleResult(LifecycleManager.LifecycleStatus status, int code) {
		this.status = status;
		this.code = code;
	}
}
