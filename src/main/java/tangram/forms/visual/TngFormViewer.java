/*
 * Shows a paged form in a scrollable panel, with a toolbar for paging, zooming, refresh, save,
 * export and exit. setData must run before loadForm, because loadForm's worker reads the filler's
 * data accessor to pick and load the form structure. It then builds formPanel, copies each
 * component's value from the accessor and runs the form scripts. Saving goes the other way:
 * component values are written back through the accessor, then the filler transforms and saves
 * them. Refresh, export and exit first go through saveOnDemand, which can save first or cancel the
 * action.
 */
package tangram.forms.visual;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import tangram.dm.buffer.TngDmBufferCached;
import tangram.exception.TngException;
import tangram.exception.TngExceptionAbort;
import tangram.forms.TngFormDataAccessor;
import tangram.forms.TngFormDataAccessorDoch;
import tangram.forms.TngFormDataAccessorDphPriznania;
import tangram.forms.TngFormViewerData;
import tangram.forms.TngForms;
import tangram.forms.struct.TngForm;
import tangram.forms.struct.TngFormScript;
import tangram.library.Nat;
import tangram.report.visual.TngReportPanelPageJumpTo;
import tangram.swing.TngSwing;
import tangram.swing.component.TngLabel;
import tangram.swing.component.button.TngButtonToolbar;
import tangram.swing.container.TngScrollPane;
import tangram.swing.icon.TngIcon;
import tangram.swing.mdi.TngMdiChild;
import tangram.swing.mdi.TngMdiMain;
import tangram.swing.panel.TngDlg;
import tangram.swing.panel.TngPanel;
import tangram.swing.panel.TngProgressableWorker;

/**
 * Subclasses can override the protected hooks (formConfig, formSave, saveForm, the export methods,
 * isLocked) and reach the protected toolbar buttons and formPanel.
 */
public class TngFormViewer extends TngPanel
{
   protected JPanel jPanelToolbar = new JPanel();
   protected TngButtonToolbar jPagePrevious = new TngButtonToolbar();
   protected TngButtonToolbar jPageNext = new TngButtonToolbar();
   protected TngButtonToolbar jPageFirst = new TngButtonToolbar();
   protected TngButtonToolbar jPageLast = new TngButtonToolbar();
   protected TngButtonToolbar jPageJumpTo = new TngButtonToolbar();
   protected TngButtonToolbar jZoomOut = new TngButtonToolbar();
   protected TngButtonToolbar jZoomIn = new TngButtonToolbar();
   protected TngButtonToolbar jZoomDefault = new TngButtonToolbar();
   protected TngButtonToolbar jRefresh = new TngButtonToolbar();
   protected TngButtonToolbar jConfig = new TngButtonToolbar();
   protected TngButtonToolbar jSave = new TngButtonToolbar();
   protected TngButtonToolbar jExportPdf = new TngButtonToolbar();
   protected TngButtonToolbar jExportXml = new TngButtonToolbar();
   protected TngButtonToolbar jExit = new TngButtonToolbar();
   private BorderLayout borderLayout1 = new BorderLayout();
   private JPanel jPanelTop = new JPanel();
   private GridBagLayout gridBagLayout3 = new GridBagLayout();
   private GridBagLayout gridBagLayout4 = new GridBagLayout();
   private TngLabel jPosition = new TngLabel();
   private TngScrollPane jScrollPane1 = new TngScrollPane();
   /**
    * Viewport view of jScrollPane1 and target of the arrow-key bindings; every paging and zoom
    * action goes through it.
    */
   protected TngFormPanel formPanel = new TngFormPanel();

   /**
    * Null until loadForm's worker loads the structure; loadData runs its scripts after component
    * values are set.
    */
   protected TngForm form;
   /**
    * Set by setData; most actions use it without a null check, so setData must run before loadForm
    * or any toolbar action.
    */
   protected TngFormViewerData viewerData;
   /**
    * Created in jbInit, added in addNotify and removed in removeNotify.
    */
   private PropertyChangeListener focusOwnerListener;

   public TngFormViewer()
   {
      try
      {
         // Any failure while building the UI is shown to the user instead of thrown, so the
         // constructor always returns a viewer, which may be partly built.
         jbInit();
      }
      catch(Exception e)
      {
         TngSwing.exceptionShow(e);
      }
   }

   private void jbInit() throws Exception
   {
      this.setLayout(borderLayout1);
      this.setSize(new Dimension(1024, 600));

      this.addComponentListener(new ComponentAdapter()
      {
         @Override
         public void componentResized(ComponentEvent evt)
         {
            // On each resize the form panel first handles the new size, then redraws the current
            // page.
            if (formPanel != null)
            {
               formPanel.componentResized();
               formPanel.refreshPage();
            }
         }
      });

      // WHEN_IN_FOCUSED_WINDOW makes the arrow keys scroll whenever the window has focus, not only
      // when formPanel does; each press moves the scrollbar by SCROLL pixels, e.g. Left from 100
      // goes to 52.
      formPanel.registerKeyboardAction(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            scrollLeftRight(-1);
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
      formPanel.registerKeyboardAction(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            scrollLeftRight(1);
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

      formPanel.registerKeyboardAction(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            scrollUpDown(-1);
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
      formPanel.registerKeyboardAction(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            scrollUpDown(1);
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

      jPanelToolbar.setLayout(gridBagLayout4);
      // Each toolbar button forwards its click to one form* method; the icons are loaded from the
      // report and toolbar icon paths.
      jPagePrevious.setIcon(TngIcon.getIcon("report/page_previous.png"));
      jPagePrevious.setToolTipText(Nat.x("Predchádzajúca stránka"));
      jPagePrevious.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formPreviousPage();
         }
      });
      jPageNext.setIcon(TngIcon.getIcon("report/page_next.png"));
      jPageNext.setToolTipText(Nat.x("Nasledujúca stránka"));
      jPageNext.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formNextPage();
         }
      });
      jPageFirst.setIcon(TngIcon.getIcon("report/page_first.png"));
      jPageFirst.setToolTipText(Nat.x("Prvá stránka"));
      jPageFirst.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formFirstPage();
         }
      });
      jPageLast.setIcon(TngIcon.getIcon("report/page_last.png"));
      jPageLast.setToolTipText(Nat.x("Posledná stránka"));
      jPageLast.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formLastPage();
         }
      });
      jPageJumpTo.setIcon(TngIcon.getIcon("report/page_jump_to.png"));
      jPageJumpTo.setToolTipText(Nat.x("Skok na stránku"));
      jPageJumpTo.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formToPage();
         }
      });
      jZoomOut.setIcon(TngIcon.getIcon("report/zoom_out.png"));
      jZoomOut.setToolTipText(Nat.x("Zmenšiť"));
      jZoomOut.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formZoomOut();
         }
      });
      jZoomIn.setIcon(TngIcon.getIcon("report/zoom_in.png"));
      jZoomIn.setToolTipText(Nat.x("Zväčšiť"));
      jZoomIn.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formZoomIn();
         }
      });
      jZoomDefault.setIcon(TngIcon.getIcon("report/zoom_default.png"));
      jZoomDefault.setToolTipText(Nat.x("Pôvodná veľkosť"));
      jZoomDefault.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formFitClear();
         }
      });
      jRefresh.setIcon(TngIcon.getIcon("report/refresh.png"));
      jRefresh.setToolTipText(Nat.x("Obnoviť obsah obrazovky") + " <F9>");
      jRefresh.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            refreshForm();
         }
      });
      // F9 alone refreshes, while Ctrl+F9 below exports XML; only the modifier mask tells the two
      // shortcuts apart.
      jRefresh.setHitKey(KeyEvent.VK_F9, 0);
      jConfig.setIcon(TngIcon.getIcon("report/filter.png"));
      jConfig.setToolTipText(Nat.x("Výberová podmienka a ďalšie parametre") + " <F5>");
      jConfig.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formConfig();
         }
      });
      jConfig.setHitKey(KeyEvent.VK_F5, 0);
      jSave.setIcon(TngIcon.getIcon("toolbar/file_write.png"));
      jSave.setToolTipText(Nat.x("Uložiť") + " <F6>");
      jSave.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formSave();
         }
      });
      jSave.setHitKey(KeyEvent.VK_F6, 0);
      jExportPdf.setIcon(TngIcon.getIcon("report/export_pdf.png"));
      jExportPdf.setToolTipText(Nat.x("Export do PDF") + " <Ctrl+F8>");
      jExportPdf.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formExportPdf();
         }
      });
      jExportPdf.setHitKey(KeyEvent.VK_F8, ActionEvent.CTRL_MASK);
      jExportXml.setIcon(TngIcon.getIcon("report/export_xml.png"));
      jExportXml.setToolTipText(Nat.x("Export do XML") + " <Ctrl+F9>");
      jExportXml.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formExportXml();
         }
      });
      jExportXml.setHitKey(KeyEvent.VK_F9, ActionEvent.CTRL_MASK);
      jExit.setIcon(TngIcon.getIcon("report/exit.png"));
      jExit.setToolTipText(Nat.x("Ukončenie") + " <Esc>");
      jExit.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            formExit();
         }
      });
      jExit.setHitKey(KeyEvent.VK_ESCAPE, 0);
      jPanelTop.setLayout(gridBagLayout3);
      // Placeholder until scrollAndRefreshPage writes the current page and page count.
      jPosition.setText(Nat.nox("0/0"));
      jPosition.setHorizontalAlignment(SwingConstants.LEFT);
      // Grid columns hold paging in 0 to 4, zoom in 5 to 7 and actions in 10 to 15; a 10-pixel
      // left inset separates the groups, and empty columns 8 and 9 take no width.
      jPanelToolbar.add(jPagePrevious, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jPageNext, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jPageFirst, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jPageLast, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jPageJumpTo, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jZoomOut, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
      jPanelToolbar.add(jZoomIn, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jZoomDefault, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jRefresh, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
      jPanelToolbar.add(jConfig, new GridBagConstraints(11, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jSave, new GridBagConstraints(12, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jExportPdf, new GridBagConstraints(13, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jExportXml, new GridBagConstraints(14, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelToolbar.add(jExit, new GridBagConstraints(15, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
      // Only the position label has weightx 1.0, so it takes all spare width and keeps the buttons
      // packed to the left.
      jPanelToolbar.add(jPosition, new GridBagConstraints(16, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
      jPanelTop.add(jPanelToolbar, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
      this.add(jPanelTop, BorderLayout.NORTH);
      this.add(jScrollPane1, BorderLayout.CENTER);
      // A null background makes these panels inherit the background of their parent.
      jPanelTop.setBackground(null);
      // BorderLayout.NORTH uses only the preferred height, so the width of 0 is stretched to the
      // viewer's width.
      jPanelTop.setPreferredSize(new Dimension(0, 36));
      jPanelToolbar.setBackground(null);


      jScrollPane1.setOpaque(false);
      jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // With the vertical scrollbar always present, the viewport width stays the same whether or
      // not the page overflows vertically.
      jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      jScrollPane1.getVerticalScrollBar().setUnitIncrement(16);

      jScrollPane1.setViewportView(formPanel);


      // After each focus change, if the new focus owner lies inside formPanel and is not fully
      // visible (its visible rectangle is smaller than its size), formPanel scrolls to that
      // component's bounds.
      focusOwnerListener = new PropertyChangeListener()
      {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
             // A null new value (focus lost) or a non-Swing component is ignored.
             if (!(evt.getNewValue() instanceof JComponent)) return;

             JComponent focused = (JComponent)evt.getNewValue();
             if (formPanel.isAncestorOf(focused))
             {
                if (!focused.getVisibleRect().getSize().equals(focused.getSize()))
                     formPanel.scrollRectToVisible(focused.getBounds());
             }
         }
       };
   }

   /**
    * Listener fokusu je registrovaný, len kým je prehliadač zobrazený.
    */
   @Override
   public void addNotify()
   {
      super.addNotify();
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", focusOwnerListener);
   }

   @Override
   public void removeNotify()
   {
      // The listener sits on the global focus manager, so it is removed before detaching;
      // otherwise the manager would keep calling this viewer after it is gone.
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusOwner", focusOwnerListener);
      super.removeNotify();
   }

   /**
    * Export buttons are enabled only when the matching exporter exists; the export methods check
    * for a null exporter again.
    */
   public void setData(TngFormViewerData viewerData)
   {
      this.viewerData = viewerData;
      jExportXml.setEnabled(viewerData.getExporterXml() != null);
      jExportPdf.setEnabled(viewerData.getExporterPdf() != null);
   }

   /**
    * Loads the structure, data and first view in a cancelable progress worker. The filler gets the
    * worker so it can report progress. If starting it fails, a TngException shows only its message
    * and any other exception shows the full exception dialog.
    */
   public void loadForm()
   {
      TngProgressableWorker worker = new TngProgressableWorker(Nat.x("Načítavanie formulára"))
      {
         @Override
         public void compute() throws Exception
         {
            viewerData.getFiller().setWorker(this);

            setProgressStatus(Nat.x("Načítavanie štruktúry"));
            // The accessor's format selects which form structure is loaded.
            form = TngForms.loadStruct(viewerData.getFiller().getDataAccessor().getFormat());

            formPanel.loadForm(form, this);

            setProgressStatus(Nat.x("Načítavanie údajov"));
            loadData(this);

            // Validating first lets the scroll pane take the new panel size before scrolling to
            // the top and redrawing.
            jScrollPane1.validate();
            scrollAndRefreshPage();
         }
      };

      try
      {
         worker.setProgressCancelable(true);
         worker.start();
      }
      catch(TngException e)
      {
         TngSwing.msgError(e.getMessage());
      }
      catch(Exception e)
      {
         TngSwing.exceptionShow(e);
      }
   }

   /**
    * Warns and returns true when there is no form panel or it has no pages.
    */
   protected boolean isFormEmpty()
   {
      if (formPanel == null || !formPanel.hasPages())
      {
         TngSwing.msgWarning(Nat.x("Formulár je prázdny"));
         return true;
      }
      return false;
   }

   private void scrollLeftRight(int step)
   {
      int val = jScrollPane1.getHorizontalScrollBar().getModel().getValue();
      // No clamping is done here; the scrollbar's range model keeps the value within its limits.
      val += step * SCROLL;
      jScrollPane1.getHorizontalScrollBar().getModel().setValue(val);
   }

   private void scrollUpDown(int step)
   {
      int val = jScrollPane1.getVerticalScrollBar().getModel().getValue();
      val += step * SCROLL;
      jScrollPane1.getVerticalScrollBar().getModel().setValue(val);
   }

   /**
    * Zero-size rectangle at the origin; scrolling to it brings the top-left corner of the page
    * into view.
    */
   private final Rectangle topLeftRect = new Rectangle(0, 0);
   /**
    * Pixels moved per arrow-key press.
    */
   private static final int SCROLL = 48;

   /**
    * Cancelling the save prompt aborts the refresh; otherwise the whole form, including its
    * structure, is loaded again.
    */
   private void refreshForm()
   {
      if (!saveOnDemand())
         return;
      loadForm();
   }

   private void refreshPage()
   {
      formPanel.refreshPage();
   }

   /**
    * Updates the buttons and the 1-based position label, e.g. page index 0 of 3 shows "1/3", then
    * scrolls to the top-left and redraws.
    */
   private void scrollAndRefreshPage()
   {
      resolvePaginator();
      jPosition.setText((formPanel.getPageIndex() + 1) + "/" + formPanel.getPageCount());
      formPanel.scrollRectToVisible(topLeftRect);
      refreshPage();
   }

   private void resolvePaginator()
   {
      // With 3 pages at index 0, previous and first are disabled and next and last are enabled; at
      // index 2 this is reversed; with 1 page all four are disabled. With no pages, all four stay
      // enabled and only jump is disabled.
      jPagePrevious.setEnabled(!formPanel.hasPages() || formPanel.getPageIndex() != 0);
      jPageFirst.setEnabled(!formPanel.hasPages() || formPanel.getPageIndex() != 0);
      jPageNext.setEnabled(!formPanel.hasPages() ||  formPanel.getPageIndex() != formPanel.getPageCount() - 1);
      jPageLast.setEnabled(!formPanel.hasPages() || formPanel.getPageIndex() != formPanel.getPageCount() - 1);
      jPageJumpTo.setEnabled(formPanel.hasPages());
   }

   private void formPreviousPage()
   {
      // The index is not range-checked here; resolvePaginator disables this button on the first
      // page, and next and last on the final page.
      loadPage(formPanel.getPageIndex() - 1);
   }

   private void formNextPage()
   {
      loadPage(formPanel.getPageIndex() + 1);
   }


   private void formFirstPage()
   {
      loadPage(0);
   }

   private void formLastPage()
   {
      loadPage(formPanel.getPageCount() - 1);
   }

   /**
    * The dialog is limited to 1 through the page count, and its 1-based answer is turned into an
    * index and checked again, e.g. entering 5 with 4 pages gives index 4, above 3, so nothing
    * happens.
    */
   private void formToPage()
   {
      TngReportPanelPageJumpTo jumpDialog = new TngReportPanelPageJumpTo();
      jumpDialog.setRestriction(1, formPanel.getPageCount());
      if (!TngDlg.runModal(jumpDialog))
         return;

      int page = jumpDialog.getPage() - 1;
      if (page < 0 || page > formPanel.getPageCount() - 1)
         return;

      loadPage(page);
   }

   /**
    * Every page change goes through here, so the buttons, label, scroll position and drawing stay
    * in step with the panel.
    */
   private void loadPage(int pageIndex)
   {
      formPanel.loadPage(pageIndex);
      scrollAndRefreshPage();
   }

   private void formZoomOut()
   {
      if (!canZoom())
         return;
      // Each click passes a step of 0.15 to the panel's zoom ratio, then redraws.
      formPanel.addZoomRatio(-0.15f);
      refreshPage();
   }

   private void formZoomIn()
   {
      if (!canZoom())
         return;
      formPanel.addZoomRatio(0.15f);
      refreshPage();
   }

   private void formFitClear()
   {
      if (!canZoom())
         return;
      // Resets zoom by having the panel recompute its zoom ratios rather than setting a fixed
      // value.
      formPanel.calcZoomRatios();
      refreshPage();
   }

   /**
    * Zoom actions do nothing when the panel has no pages.
    */
   private boolean canZoom()
   {
      return formPanel.hasPages();
   }

   /**
    * Does nothing in this class and returns false; subclasses override it to provide the F5
    * action.
    */
   protected boolean formConfig()
   {
      return false;
   }

   /**
    * The success message appears only when saveForm returns true.
    */
   protected void formSave()
   {
      if (saveForm())
         TngSwing.msgOK(Nat.x("Údaje boli úspešne uložené"));
   }

   /**
    * Refuses with a warning when the record is locked. Otherwise a cancelable worker writes every
    * component's value under its form object's name; values of objects with isScriptLeft are
    * flagged FCalc.C, the rest get null. Returns true when the worker starts without an exception,
    * false after showing the error.
    */
   protected boolean saveForm()
   {
      if (isLocked())
      {
         TngSwing.msgWarning(Nat.x("Operácia nie je povolená, záznam je uzamknutý"));
         return false;
      }

      TngProgressableWorker worker = new TngProgressableWorker(Nat.x("Ukladanie formulára"))
      {
         @Override
         public void compute() throws Exception
         {
            viewerData.getFiller().setWorker(this);

            setProgressStatus(Nat.x("Ukladanie údajov"));

            // hodnoty komponentov, vypočítané hodnoty aplikuje až transformDataBeforeFormSave
            for (TngFormComponent formComponent: formPanel.getFormComponents())
            {
               viewerData.getFiller().getDataAccessor().setValue(
                     formComponent.getFormObject().getName()
                     ,formComponent.getValue()
                     ,formComponent.getFormObject().isScriptLeft() ? TngDmBufferCached.FCalc.C : null);
            }

            // Runs only after every component value has been written, so the transform sees the
            // full set before save.
            viewerData.getFiller().transformDataBeforeFormSave();
            viewerData.getFiller().save();
         }
      };

      try
      {
         worker.setProgressCancelable(true);
         worker.start();
         return true;
      }
      catch(TngException e)
      {
         TngSwing.msgError(e.getMessage());
      }
      catch(Exception e)
      {
         TngSwing.exceptionShow(e);
      }

      return false;
   }

   /**
    * Warns when there is no PDF exporter, lets the user save or cancel, then exports from the
    * filler; the finally block clears cached values whether the export succeeds or fails.
    */
   protected void formExportPdf()
   {
      if (viewerData.getExporterPdf() == null)
      {
         TngSwing.msgWarning(Nat.x("Formulár nepodporuje export do PDF"));
         return;
      }

      if (!saveOnDemand())
         return;

      try
      {
         viewerData.getExporterPdf().export(viewerData.getFiller());
      }
      catch(Exception e)
      {
         TngSwing.exceptionShow(e);
      }
      finally
      {
         clearValues();
      }
   }

   /**
    * Same flow as the PDF export, but with the XML exporter.
    */
   protected void formExportXml()
   {
      if (viewerData.getExporterXml() == null)
      {
         TngSwing.msgWarning(Nat.x("Formulár nepodporuje export do XML"));
         return;
      }

      if (!saveOnDemand())
         return;

      try
      {
         viewerData.getExporterXml().export(viewerData.getFiller());
      }
      catch(Exception e)
      {
         TngSwing.exceptionShow(e);
      }
      finally
      {
         clearValues();
      }
   }

   /**
    * Returns whether the caller may continue. A locked record gives a warning that nothing will be
    * saved and returns true. Otherwise the three-button answer (default index 0) is compared with
    * JOptionPane constants: closing or the third choice returns false, the first saves and
    * continues only if saveForm succeeds, the second continues without saving.
    */
   private boolean saveOnDemand()
   {
      if (isLocked())
      {
         TngSwing.msgWarning(Nat.x("Záznam je uzamknutý, údaje nebudú uložené."));
         return true;
      }
      int ask = TngSwing.msgAsk(Nat.x("Želáte si pred vykonaním operácie uložiť údaje?")
            ,new String[]{Nat.x("Áno"), Nat.x("Nie"), Nat.x("Zrušiť")}, 0);
      if (ask == JOptionPane.CLOSED_OPTION || ask == JOptionPane.CANCEL_OPTION)
         return false;
      else if (ask == JOptionPane.YES_OPTION)
      {
         if (!saveForm())
            return false;
      }
      return true;
   }

   private void formExit()
   {
      if (!saveOnDemand())
         return;

      // How the viewer closes depends on its top-level container: an MDI main window closes its
      // active child, a JFrame is disposed and a TngDlg is cancelled.
      Container topLevelAncestor = getTopLevelAncestor();

      if (topLevelAncestor instanceof TngMdiMain)
      {
         TngMdiMain mdiMain = (TngMdiMain)topLevelAncestor;
         JInternalFrame child = mdiMain.getActiveChild();
         if (child instanceof TngMdiChild)
            ((TngMdiChild)child).close();
         else
            mdiMain.closeChild(child);
      }
      else if (topLevelAncestor instanceof JFrame)
      {
         ((JFrame) topLevelAncestor).dispose();
      }
      else if (topLevelAncestor instanceof TngDlg)
      {
         ((TngDlg)topLevelAncestor).buttonCancelAction();
      }

      // Runs after the close step for every container type, including one that matches none of the
      // branches.
      clearForm();
   }

   /**
    * Frees the page images, empties the panel, then drops cached accessor values.
    */
   private void clearForm()
   {
      formPanel.disposeImages();
      formPanel.clear();
      clearValues();
   }

   /**
    * Only the two accessor types checked here have their cached values cleared; any other accessor
    * is left untouched.
    */
   private void clearValues()
   {
      final TngFormDataAccessor dataAccessor = viewerData.getFiller().getDataAccessor();
      if (dataAccessor instanceof TngFormDataAccessorDoch)
         ((TngFormDataAccessorDoch)dataAccessor).getData().getCache().clearValues();

      else if (dataAccessor instanceof TngFormDataAccessorDphPriznania)
         ((TngFormDataAccessorDphPriznania)dataAccessor).getData().getCache().clearValues();
   }

   /**
    * Clears cached values first, so every value is read again from the accessor. The progress
    * maximum is the component count, and a cancel throws TngExceptionAbort before the next
    * component. Scripts run only after all values are set. Any exception, abort included, is shown
    * and swallowed, so loadForm still validates and scrolls afterwards.
    */
   private void loadData(TngProgressableWorker worker)
   {
      try
      {
         clearValues();

         worker.setProgressMax(formPanel.getFormComponents().size());
         for (TngFormComponent formComponent: formPanel.getFormComponents())
         {
            if (worker.isProgressCanceled())
               throw new TngExceptionAbort();

            worker.addProgressValue(1L);

            formComponent.setValue(viewerData.getFiller().getDataAccessor().getValue(formComponent.getFormObject().getName()));
         }

         for(TngFormScript formScript: form.getScripts())
            formScript.getOperator().executeScript(formPanel.getFormComponents());
      }
      catch(Exception e)
      {
         TngSwing.exceptionShow(e);
      }
   }

   /**
    * Any exception while asking the accessor is treated as not locked.
    */
   protected boolean isLocked()
   {
      try
      {
         return viewerData.getFiller().getDataAccessor().isLocked();
      }
      catch(Exception e)
      {
         return false;
      }
   }

   /**
    * setData must come before loadForm, because loading reads the filler from viewerData.
    */
   public static TngFormViewer createViewer(TngFormViewerData formViewerData)
   {
      TngFormViewer formViewer = new TngFormViewer();
      formViewer.setData(formViewerData);
      formViewer.loadForm();
      return formViewer;
   }

   /**
    * Wraps a fully created viewer in a new MDI child; adding it to a main window is left to the
    * caller.
    */
   public static TngMdiChild createViewerAsMdiChild(TngFormViewerData formViewerData)
   {
      TngFormViewer formViewer = createViewer(formViewerData);
      TngMdiChild mdiChild = new TngMdiChild();
      mdiChild.add(formViewer);
      return mdiChild;
   }

   /**
    * The frame is neither sized nor shown here; the caller must do both.
    */
   public static JFrame createViewerAsFrame(TngFormViewerData formViewerData)
   {
      TngFormViewer formViewer = createViewer(formViewerData);
      JFrame frame = new JFrame();
      frame.add(formViewer);
      return frame;
   }
}
