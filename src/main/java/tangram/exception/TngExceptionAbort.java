/*
 * Checked exception for a long operation that the user cancelled; its message is fixed.
 */
package tangram.exception;

import tangram.library.Nat;

/**
 * Užívateľ prerušil dlhotrvajúcu operáciu.
 */
public class TngExceptionAbort extends TngException
{
	public TngExceptionAbort()
	{
		super(Nat.x("Operácia bola prerušená užívateľom"));
	}
}
