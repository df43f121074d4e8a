/*
 * Shows one form page at a time. loadForm creates a component for every object of every page up
 * front and reads all page images. Field text therefore survives page changes: loadPage only swaps
 * which components are children. The layout is null, so refreshPage must run after loadPage or any
 * zoom change to place and size the children. paintComponent stretches the current page image to
 * the preferred size.
 */
package tangram.forms.visual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import tangram.exception.TngExceptionAbort;
import tangram.forms.TngForms;
import tangram.forms.struct.TngForm;
import tangram.forms.struct.TngFormObject;
import tangram.forms.struct.TngFormPage;
import tangram.interfaces.TngProgressable;

/**
 * Jedna stránka formulára: obrázok stránky v mierke a na ňom polia stránky.
 */
public class TngFormPanel extends JPanel
{
   private TngForm form;
   private List<TngFormComponent> formComponents = new ArrayList<TngFormComponent>();
   private List<Image> images = new ArrayList<Image>();
   private int pageIndex;
   private float zoomRatio = 1;

   public TngFormPanel()
   {
      setLayout(null);
      setBackground(Color.GRAY);
   }

   /**
    * Vytvorí polia všetkých stránok a otvorí prvú stránku.
    */
   public void loadForm(TngForm form, TngProgressable worker) throws Exception
   {
      // Clearing first keeps a reload from appending to the lists of the previous form.
      clear();
      for (TngFormPage page: form.getPages())
      {
         // Cancellation is checked before each page. On abort, form stays null, so hasPages is
         // false despite the partly filled lists.
         if (worker.isProgressCanceled())
            throw new TngExceptionAbort();
         // The image path is resolved against TngForms. Images are added in page order, so index i
         // holds page i's image.
         images.add(ImageIO.read(TngForms.class.getResource(page.getImage())));
         for (TngFormObject object: page.getObjects())
            formComponents.add(new TngFormComponent(object));
      }
      this.form = form;
      // Zoom is computed for page 0, since clear() reset pageIndex.
      calcZoomRatios();
      loadPage(0);
   }

   public boolean hasPages()
   {
      return getPageCount() > 0;
   }

   public int getPageIndex()
   {
      return pageIndex;
   }

   public int getPageCount()
   {
      return form == null ? 0 : form.getPages().size();
   }

   public void loadPage(int pageIndex)
   {
      this.pageIndex = pageIndex;
      removeAll();
      // contains compares TngFormObject instances by identity, since equals is not overridden.
      List<TngFormObject> objects = form.getPages().get(pageIndex).getObjects();
      for (TngFormComponent component: formComponents)
         if (objects.contains(component.getFormObject()))
            add(component);
   }

   /**
    * Mierka, pri ktorej šírka stránky vyplní viditeľnú šírku.
    */
   public void calcZoomRatios()
   {
      // With no parent, or a parent of width 0, the ratio is 1. A 900 px wide parent and a page
      // 600 wide give 1.5.
      int width = getParent() == null ? 0 : getParent().getWidth();
      zoomRatio = width > 0 && hasPages() ? (float)width / form.getPages().get(pageIndex).getWidth() : 1;
   }

   public void addZoomRatio(float ratio)
   {
      // The zoom floor is 0.1, so 0.15 plus -0.1 yields 0.1, not 0.05.
      zoomRatio = Math.max(0.1f, zoomRatio + ratio);
   }

   public void componentResized()
   {
      // Only recomputes the ratio; refreshPage must follow to apply it.
      calcZoomRatios();
   }

   public void refreshPage()
   {
      if (hasPages())
      {
         TngFormPage page = form.getPages().get(pageIndex);
         // At zoom 1.5, a page of 600x850 gets a preferred size of 900x1275.
         setPreferredSize(new Dimension(Math.round(page.getWidth() * zoomRatio), Math.round(page.getHeight() * zoomRatio)));
         for (Component component: getComponents())
         {
            // The cast holds because loadPage adds only TngFormComponent children.
            Rectangle r = ((TngFormComponent)component).getFormObject().getBounds();
            component.setBounds(Math.round(r.x * zoomRatio), Math.round(r.y * zoomRatio), Math.round(r.width * zoomRatio), Math.round(r.height * zoomRatio));
            // The font is 60% of the scaled field height, so a field 20 high at zoom 1.5 gets a
            // size of 18.
            component.setFont(component.getFont().deriveFont(r.height * zoomRatio * 0.6f));
         }
      }
      revalidate();
      repaint();
   }

   @Override
   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      // The size check keeps painting safe after disposeImages or an aborted load.
      if (hasPages() && pageIndex < images.size())
      {
         Dimension size = getPreferredSize();
         g.drawImage(images.get(pageIndex), 0, 0, size.width, size.height, this);
      }
   }

   public List<TngFormComponent> getFormComponents()
   {
      return formComponents;
   }

   public void disposeImages()
   {
      // Flushed images are also removed, so the page background stops painting while the form and
      // fields remain.
      for (Image image: images)
         image.flush();
      images.clear();
   }

   public void clear()
   {
      removeAll();
      formComponents.clear();
      // Images are dropped without flush; disposeImages is the method that flushes.
      images.clear();
      form = null;
      pageIndex = 0;
      setPreferredSize(new Dimension(0, 0));
      revalidate();
      repaint();
   }
}
