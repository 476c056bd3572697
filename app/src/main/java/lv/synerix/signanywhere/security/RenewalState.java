package lv.synerix.signanywhere.security;

/**
 * Result of Legacy5gRenewalTool.initialize: CERTS_FOUND when both renewed certificates are
 * already stored on disk, INITIALIZED when the renewal service answered.
 */
public enum RenewalState {
	CERTS_FOUND,
	INITIALIZED
}
