package tangram.forms;

import tangram.exception.TngExceptionAbort;
import tangram.interfaces.TngProgressable;

/**
 * Vypĺňa formulár z jeho údajov a ukladá ich.
 */
public class TngFormFiller
{
   private final TngFormDataAccessor dataAccessor;
   private TngProgressable worker;

   public TngFormFiller(TngFormDataAccessor dataAccessor)
   {
      this.dataAccessor = dataAccessor;
   }

   public TngFormDataAccessor getDataAccessor()
   {
      return dataAccessor;
   }

   public void setWorker(TngProgressable worker)
   {
      this.worker = worker;
   }

   /**
    * Prenesie vypočítané hodnoty formulára do údajov.
    */
   public void transformDataBeforeFormSave()
   {
      dataAccessor.getData().getCache().applyCalculated();
   }

   /**
    * Zapíše údaje do databázy, ak užívateľ prácu nezrušil.
    */
   public void save() throws Exception
   {
      if (worker != null && worker.isProgressCanceled())
         throw new TngExceptionAbort();
      dataAccessor.getData().write();
   }
}
