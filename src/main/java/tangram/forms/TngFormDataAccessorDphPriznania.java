package tangram.forms;

import tangram.dm.TngDmRecord;
import tangram.library.TngConnection;

/**
 * Daňové priznanie k DPH: záznam tabuľky DPH_PRIZNANIA, formulár DPH_PRIZNANIE.
 */
public class TngFormDataAccessorDphPriznania extends TngFormDataAccessor
{
   public TngFormDataAccessorDphPriznania(TngConnection connection, long id)
   {
      super(new TngDmRecord(connection, "DPH_PRIZNANIA", id), "DPH_PRIZNANIE");
   }
}
