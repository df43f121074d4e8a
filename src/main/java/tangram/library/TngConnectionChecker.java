/*
 * Starts a daemon Timer that runs "select 1 from dual" on the connection every DEF_PERIOD
 * milliseconds, after a first delay of the same length. The first failure is logged and cancels
 * the timer, so checks stop until startCheck runs again. startCheck first cancels any earlier
 * timer, and both methods are synchronized on the checker.
 */
package tangram.library;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Počas pripojenia občas overí pripojenie ľahkým dotazom.
 */
public class TngConnectionChecker
{
	public static long DEF_PERIOD = 5*60*1000; // milisekundy

	private Timer timer;

	public synchronized void startCheck(final TngConnection connection)
	{
		stopCheck();
		final Timer checkTimer = new Timer("TngConnectionChecker", true);
		checkTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					connection.queryObject("select 1 from dual");
				}
				catch (Exception e)
				{
					TngUtilities.exceptionLog(e);
					// Cancelling from inside the task stops all later runs of this timer only.
					checkTimer.cancel();
				}
			}
		}, DEF_PERIOD, DEF_PERIOD);
		timer = checkTimer;
	}

	public synchronized void stopCheck()
	{
		if (timer != null) timer.cancel();
		timer = null;
	}
}
