package tangram.forms;

/**
 * Export vyplneného formulára; dodáva ho volajúci.
 */
public interface TngFormExporter
{
   public void export(TngFormFiller filler) throws Exception;
}
