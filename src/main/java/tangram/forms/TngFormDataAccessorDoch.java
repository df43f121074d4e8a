package tangram.forms;

import tangram.dm.TngDmRecord;
import tangram.library.TngConnection;

/**
 * Záznam Doch: záznam tabuľky DOCH, formulár DOCH.
 */
public class TngFormDataAccessorDoch extends TngFormDataAccessor
{
   public TngFormDataAccessorDoch(TngConnection connection, long id)
   {
      super(new TngDmRecord(connection, "DOCH", id), "DOCH");
   }
}
