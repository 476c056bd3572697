/*
 * Empty abstract base for the per-type document data that getInfo returns.
 */
package lv.synerix.signable;

public abstract class SignableDocInfo {
}
