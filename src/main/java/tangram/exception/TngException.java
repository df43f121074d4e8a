package tangram.exception;

/**
 * Výnimka programu, ktorú volajúci musí ošetriť.
 */
public class TngException extends Exception
{
	public TngException(String message)
	{
		super(message);
	}

	public TngException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
