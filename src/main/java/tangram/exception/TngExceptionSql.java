package tangram.exception;

/**
 * Výnimka SQL príkazu, správa obsahuje aj SQL text.
 */
public class TngExceptionSql extends TngException
{
	public TngExceptionSql(String message, String sql)
	{
		super(message+"\n"+sql);
	}

	public TngExceptionSql(Throwable cause, String sql)
	{
		super(cause.getMessage()+"\n"+sql, cause);
	}
}
