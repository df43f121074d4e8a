/*
 * Immutable bundle of a form filler and its PDF and XML exporters, all set in the constructor.
 * TngExample passes a null PDF exporter for both viewers and an XML exporter only for the tax
 * return.
 */
package tangram.forms;

/**
 * Údaje pre prehliadač formulára; exportér môže byť null.
 */
public class TngFormViewerData
{
   private final TngFormFiller filler;
   private final TngFormExporter exporterPdf;
   private final TngFormExporter exporterXml;

   public TngFormViewerData(TngFormFiller filler, TngFormExporter exporterPdf, TngFormExporter exporterXml)
   {
      this.filler = filler;
      this.exporterPdf = exporterPdf;
      this.exporterXml = exporterXml;
   }

   public TngFormFiller getFiller()
   {
      return filler;
   }

   public TngFormExporter getExporterPdf()
   {
      return exporterPdf;
   }

   public TngFormExporter getExporterXml()
   {
      return exporterXml;
   }
}
