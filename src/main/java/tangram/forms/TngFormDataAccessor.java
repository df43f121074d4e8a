/*
 * Pairs a table record with the name of the form format that describes its layout. Reads go
 * through the record, which loads the row on first access. setValue only changes the record's
 * cache; nothing reaches the database until the record's write runs.
 */
package tangram.forms;

import tangram.dm.TngDmRecord;
import tangram.dm.buffer.TngDmBufferCached;
import tangram.library.TngUtilities;

/**
 * Údaje formulára: záznam tabuľky, hodnota podľa mena; formát určuje štruktúru formulára.
 */
public abstract class TngFormDataAccessor
{
   public static final String LOCK_COLUMN = "UZAMKNUTY";

   private final TngDmRecord data;
   private final String format;

   protected TngFormDataAccessor(TngDmRecord data, String format)
   {
      this.data = data;
      this.format = format;
   }

   public TngDmRecord getData()
   {
      return data;
   }

   public String getFormat()
   {
      return format;
   }

   public Object getValue(String name) throws Exception
   {
      return data.getValue(name);
   }

   public void setValue(String name, Object value, TngDmBufferCached.FCalc calc)
   {
      data.getCache().setValue(name, value, calc);
   }

   public boolean isLocked() throws Exception
   {
      // A number is used as is, and text is parsed. Null or unparsable text yields 0, meaning
      // unlocked. For example, "1" means locked and "ano" means unlocked.
      return TngUtilities.strToInt(getValue(LOCK_COLUMN), 0) != 0;
   }
}
