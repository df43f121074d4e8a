package tangram.interfaces;

/**
 * Priebeh dlhotrvajúcej operácie, ktorú užívateľ môže zrušiť.
 */
public interface TngProgressable
{
	public void setProgressMax(long max);

	public void addProgressValue(long value);

	public boolean isProgressCanceled();
}
