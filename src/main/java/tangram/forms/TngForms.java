/*
 * Loads a form structure from an XML resource named after the format and placed beside this class,
 * parsed with DOM. It reads every script element into an operator first, then each page with its
 * objects. Any object named as the left side of a script is flagged as calculated. Parse and
 * number errors are wrapped in a TngException carrying the format name; a missing resource is
 * reported separately.
 */
package tangram.forms;

import java.awt.Rectangle;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tangram.exception.TngException;
import tangram.forms.struct.TngForm;
import tangram.forms.struct.TngFormObject;
import tangram.forms.struct.TngFormOperator;
import tangram.forms.struct.TngFormPage;
import tangram.forms.struct.TngFormScript;
import tangram.library.Nat;

/**
 * Štruktúry formulárov zo zdrojov programu (formát.xml v tomto balíku).
 */
public class TngForms
{
   public static TngForm loadStruct(String format) throws TngException
   {
      // The resource path is relative to the tangram/forms package, so format "DOCH" loads
      // tangram/forms/DOCH.xml.
      InputStream in = TngForms.class.getResourceAsStream(format + ".xml");
      if (in == null)
         throw new TngException(Nat.x("Neznámy formát formulára %1", format));
      // try-with-resources on the existing variable closes the stream on success and on failure.
      try (in)
      {
         Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
         TngForm form = new TngForm();
         NodeList scripts = root.getElementsByTagName("script");
         for (int i = 0; i < scripts.getLength(); i++)
         {
            Element script = (Element)scripts.item(i);
            // The right attribute is trimmed and split on whitespace, so " R01  -R02 " gives
            // ["R01", "-R02"].
            form.getScripts().add(new TngFormScript(new TngFormOperator(script.getAttribute("left"), script.getAttribute("right").trim().split("\\s+"))));
         }
         // Scripts are collected before any page, so the check below can flag calculated objects.
         NodeList pages = root.getElementsByTagName("page");
         for (int i = 0; i < pages.getLength(); i++)
         {
            Element pageElement = (Element)pages.item(i);
            TngFormPage page = new TngFormPage(number(pageElement, "width"), number(pageElement, "height"), pageElement.getAttribute("image"));
            // getElementsByTagName searches the whole subtree, so objects nested at any depth
            // under the page count.
            NodeList objects = pageElement.getElementsByTagName("object");
            for (int j = 0; j < objects.getLength(); j++)
            {
               Element o = (Element)objects.item(j);
               TngFormObject object = new TngFormObject(o.getAttribute("name"), new Rectangle(number(o, "x"), number(o, "y"), number(o, "width"), number(o, "height")));
               for (TngFormScript script: form.getScripts())
                  if (script.getOperator().getLeft().equals(object.getName()))
                     object.setScriptLeft(true);
               page.getObjects().add(object);
            }
            form.getPages().add(page);
         }
         return form;
      }
      catch (Exception e)
      {
         // Also catches NumberFormatException from number(), so a bad coordinate is reported with
         // the format name.
         throw new TngException(Nat.x("Chyba v štruktúre formulára %1: %2", format, e.getMessage()), e);
      }
   }

   private static int number(Element element, String attribute)
   {
      // A missing attribute reads as "", which makes parseInt throw.
      return Integer.parseInt(element.getAttribute(attribute));
   }
}
