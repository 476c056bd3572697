/*
 * Carries the outcome of performChange to handleResult: all batch operations, labels of changed
 * PINs, a success flag that starts false, and on failure the failing operation, its exception and
 * any refresh exception.
 */
package lv.synerix.signanywhere.security;

import java.util.ArrayList;
import java.util.List;

import lv.eme.pkcs11.CryptoTokenException;

/**
 * PIN change operation results.
 */
class PinChangeResult
{
	@SuppressWarnings("unused")
	final PinChangeDialog owner;
	
	boolean success;
	PinOperation failedOperation;
	CryptoTokenException failure;
	CryptoTokenException followUpFailure;
	
	final List<PinOperation> operations;
	final List<String> changedPinLabels;
	
	PinChangeResult(PinChangeDialog owner)
	{
		this.owner = owner;
		this.success = false;
		this.operations = new ArrayList<>();
		this.changedPinLabels = new ArrayList<>();
	}
	
}
