package tangram.library;

/**
 * Národné texty.
 */
public class Nat
{
	/**
	 * Vráti text, v ktorom %1, %2... nahradí argumentmi.
	 */
	public static String x(String text, Object... args)
	{
		for (int i=args.length; i>0; i--)
			text = text.replace("%"+i, String.valueOf(args[i-1]));
		return text;
	}

	/**
	 * Označuje text, ktorý sa neprekladá.
	 */
	public static String nox(String text)
	{
		return text;
	}
}
