/*
 * Mutable list of PinOperations that collectOperations fills in form order, PIN 1 before PIN 2,
 * and that performChange runs in that same order.
 */
package lv.synerix.signanywhere.security;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of PIN change operations.
 */
class PinOperationBatch
{
	final List<PinOperation> operations;
	@SuppressWarnings("unused")
	final PinChangeDialog controller;
	
	PinOperationBatch(PinChangeDialog controller)
	{
		this.controller = controller;
		this.operations = new ArrayList<>();
	}
	
}
