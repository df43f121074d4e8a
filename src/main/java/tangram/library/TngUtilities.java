package tangram.library;

import java.io.Writer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pomocné funkcie programu.
 */
public class TngUtilities
{
	/**
	 * Názov programu (modul session na databázovom serveri).
	 */
	public static String application = "Tangram";

	private static final SecureRandom random = new SecureRandom();
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static void exceptionLog(Throwable e)
	{
		e.printStackTrace();
	}

	/**
	 * Vráti najviac length znakov zľava, null ostáva null.
	 */
	public static String strLeft(String text, int length)
	{
		if (text == null || text.length() <= length) return text;
		return text.substring(0, length);
	}

	/**
	 * Vráti celé číslo z objektu, alebo defValue ak ho nemožno previesť.
	 */
	public static int strToInt(Object value, int defValue)
	{
		if (value instanceof Number) return ((Number)value).intValue();
		try
		{
			return Integer.parseInt(value.toString().trim());
		}
		catch (Exception e)
		{
			return defValue;
		}
	}

	/**
	 * Vráti náhodný reťazec veľkých písmen, použiteľný v SQL mene.
	 */
	public static String randomString(int length)
	{
		StringBuilder h = new StringBuilder();
		for (int i=0; i<length; i++)
			h.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		return h.toString();
	}

	public static String dateToStr(Date date)
	{
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	public static String dateTimeToStr(Date date)
	{
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
	}

	public static String dateTimeToStr(long time, SimpleDateFormat format)
	{
		synchronized (format)
		{
			return format.format(new Date(time));
		}
	}

	/**
	 * Spojí a a b oddeľovačom, ak sú oba neprázdne, inak vráti neprázdny z nich.
	 */
	public static String strExt(String a, String separator, String b)
	{
		if (a == null || a.isEmpty()) return b;
		if (b == null || b.isEmpty()) return a;
		return a+separator+b;
	}

	/**
	 * Zatvorí writer, chybu len zaloguje.
	 */
	public static void closeSafe(Writer writer)
	{
		if (writer == null) return;
		try {writer.close();} catch (Exception e) {exceptionLog(e);}
	}
}
