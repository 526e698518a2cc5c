package com.jalrivio.ruskin.navigator.view;

import com.jalrivio.ruskin.actions.ConfigureSimulatedInstrumentAction;
import com.jalrivio.ruskin.actions.logger.DisconnectInstrumentAction;
import com.jalrivio.ruskin.actions.logger.DownloadInstrumentAction;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mediator.IColleague;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.core.mediator.Request.RequestType;
import com.jalrivio.ruskin.core.mediator.ViewMediator;
import com.jalrivio.ruskin.data.actions.DeveloperSelectedDatasetSaveAsFileAction;
import com.jalrivio.ruskin.data.actions.SelectedDatasetSaveAsFileAction;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.navigator.controller.NavigatorLabelProvider;
import com.jalrivio.ruskin.navigator.model.DatabaseGroupNode;
import com.jalrivio.ruskin.navigator.model.DatasetGroupNode;
import com.jalrivio.ruskin.navigator.model.DatasetTreeNode;
import com.jalrivio.ruskin.navigator.model.HEMInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.model.LocalInstrumentGroupNode;
import com.jalrivio.ruskin.navigator.model.MLMGroupNode;
import com.jalrivio.ruskin.navigator.model.NavigatorViewContentProvider;
import com.jalrivio.ruskin.navigator.model.RootNode;
import com.jalrivio.ruskin.navigator.model.TCalGroupNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ICCalTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.IGroupNode;
import com.jalrivio.ruskin.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.IRootNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITCalTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.navigator.view.actions.AddDatasetAction;
import com.jalrivio.ruskin.navigator.view.actions.AddTCalInstrumentAction;
import com.jalrivio.ruskin.navigator.view.actions.AutosearchAction;
import com.jalrivio.ruskin.navigator.view.actions.RemoveDatasetAction;
import com.jalrivio.ruskin.navigator.view.actions.RemoveSimulatedInstrumentAction;
import com.jalrivio.ruskin.navigator.view.actions.RemoveTCalInstrumentAction;
import com.jalrivio.ruskin.ui.views.l10n.Messages;
import com.jalrivio.ruskin.ui.views.tcal.RefreshBathListAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

/**
 * This class instantiates the TreeViewer to be viewed within the Navigator view.
 * It also sets up the various Actions used by the context menu to handle actions
 * initiated by the user.
 *
 */
public class NavigatorView extends ViewPart implements IColleague {

  private Logger debugLogger = Log4JLogger.getClientLogger();

  public static final String ID = "com.jalrivio.ruskin.navigator.view";  //$NON-NLS-1$

  // Tree Viewer
  private TreeViewer treeViewer;

  // Action items
  private DisconnectInstrumentAction disconnectInstrumentAction;
  private Action addDatasetAction; // Open Dataset File(s)
  private SelectedDatasetSaveAsFileAction saveasExcelFileAction;
  private SelectedDatasetSaveAsFileAction saveasMatlabFileAction;
  private SelectedDatasetSaveAsFileAction saveasRTextRawFileAction;
  private SelectedDatasetSaveAsFileAction saveasRTextEUFileAction;
  private SelectedDatasetSaveAsFileAction saveasRTextBurstFileAction;
  private SelectedDatasetSaveAsFileAction saveasWaveFileAction;
  private SelectedDatasetSaveAsFileAction saveasTideFileAction;
  private SelectedDatasetSaveAsFileAction saveasODVFileAction;
  private DeveloperSelectedDatasetSaveAsFileAction saveAsBinaryAction;
  private DeveloperSelectedDatasetSaveAsFileAction saveAsRSKAction;

  private Action simulatedInstruments; // Configure Simulated Instruments
  private RemoveSimulatedInstrumentAction removeSimulatedInstrumentAction;
  private DownloadInstrumentAction downloadInstrumentAction;
  private RemoveDatasetAction removeDatasetAction;

  /** The root node in the TreeViewer */
  private IRootNode rootNode;
  private RemoveTCalInstrumentAction removeTCalInstrumentAction;
  private AddTCalInstrumentAction addTCalInstrumentAction;

  // Handles clicks on and exits from the tooltip label
  final Listener labelListener = new Listener() {
    public void handleEvent(final Event event) {
      final Label label = (Label) event.widget;
      final Shell shell = label.getShell();

      switch (event.type) {
        case SWT.MouseDown:
          final Event e = new Event();
          // The tip shell covers the tree cell, so a click lands on the label. The tree item
          // stored at hover time is reselected here, and SWT.Selection is fired by hand so tree
          // listeners react as if the row itself were clicked.
          e.item = (TreeItem) label.getData("_TREEITEM"); //$NON-NLS-1$

          treeViewer.getTree().setSelection(new TreeItem[] { (TreeItem) e.item });
          treeViewer.getTree().notifyListeners(SWT.Selection, e);
          // The tip is disposed before focus returns to the tree, so the tree gets the focus and
          // not the tip shell.
          shell.dispose();
          treeViewer.getTree().setFocus();
          break;

        case SWT.MouseExit:
          shell.dispose();
          break;
        default:
      }
    }
  };

  // Paints group node titles and shows item tooltips on hover
  final Listener treeListener = new Listener() {
    Shell tip = null;

    Label label = null;

    public void handleEvent(final Event event) {
      switch (event.type) {
        case SWT.PaintItem: {
          final Tree tree = (Tree) event.widget;
          final Color black = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
          final Color white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

          // the item being painted (a point probe inside the cell finds none on GTK)
          final TreeItem treeItem = (TreeItem) event.item;
          if (treeItem.getData() instanceof DatasetGroupNode) {
            final DatasetGroupNode tcn = (DatasetGroupNode) treeItem.getData();

			final String str = tcn.getText();
			final Rectangle rect = treeItem.getBounds(0);
			final int x = rect.x;
			final int y = rect.y;
			// The group title is drawn from column 0's left edge plus 25 pixels, but only while
			// columns 1 and up are painted. With four columns that means indexes 1 to 3, and the
			// text is drawn transparently so it can run across the narrow columns.
			if (event.index > 0 && event.index <= 6) {
				// Only the first selected item counts as selected. White text matches the
				// selection highlight, and black is used otherwise.
				if (tree.getSelectionCount() > 0 && tree.getSelection()[0].equals(treeItem)) {
					event.gc.setBackground(white);
					event.gc.setForeground(white);
				} else {
					event.gc.setBackground(black);
					event.gc.setForeground(black);
				}
				event.gc.drawString(str, x + 25, y + getYElevation(), true);
			}
            
          } else if (treeItem.getData() instanceof LocalInstrumentGroupNode) {
        	  final LocalInstrumentGroupNode tcn = (LocalInstrumentGroupNode) treeItem.getData();

			final String str = tcn.getText();
			final Rectangle rect = treeItem.getBounds(0);
			final int x = rect.x;
			final int y = rect.y;
			if (event.index > 0 && event.index <= 6) {
				if (tree.getSelectionCount() > 0 && tree.getSelection()[0].equals(treeItem)) {
					event.gc.setBackground(white);
					event.gc.setForeground(white);
				} else {
					event.gc.setBackground(black);
					event.gc.setForeground(black);
				}
				event.gc.drawString(str, x + 25, y + getYElevation(), true);
			}
            
          } 
        }
          break;
        case SWT.MouseHover: {
          final Display display = getSite().getShell().getDisplay();
          final Point point = new Point(event.x, event.y);
          final TreeItem item = treeViewer.getTree().getItem(point);
          // Stays 0 when the pointer is inside the row but outside every column's bounds, so the
          // first column's tooltip is shown.
          int i = 0;
          // The mouse is over a row
          if (item != null) {

            // Find the column the mouse is over
            for (int j = 0; j < treeViewer.getTree().getColumnCount(); j++) {
              final Rectangle rect = item.getBounds(j);
              if (rect.contains(point)) {
                i = j;
                break;
              }
            }

            // Dispose of the tooltip if it already exists
            if (tip != null && !tip.isDisposed()) {
              tip.dispose();
            }
            // NO_FOCUS and TOOL keep the tip from taking focus away from the tree while it floats
            // above it.
            tip = new Shell(getSite().getShell(), SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
            tip.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
            final FillLayout layout = new FillLayout();
            layout.marginWidth = 2;
            tip.setLayout(layout);
            label = new Label(tip, SWT.None);
            label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
            label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
            label.setData("_TREEITEM", item); //$NON-NLS-1$

            final Object obj = item.getData();
            if (obj instanceof ITreeNode) {
              final ITreeNode node = (ITreeNode) obj;

              // If the node has no tooltip for this column, the label stays empty and an empty tip
              // is still shown.
              if (node.getToolTip(i) != null) {
                label.setText(node.getToolTip(i));
              }
            } else {
              // Fallback text is the item text followed by the column index, e.g. "Logger" over
              // column 2 shows "Logger2".
              label.setText(item.getText() + i);
            }

            label.addListener(SWT.MouseExit, labelListener);
            label.addListener(SWT.MouseDown, labelListener);
            final Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            final Rectangle rect = item.getBounds(i);
            final Point pt = treeViewer.getTree().toDisplay(rect.x, rect.y);
            // The tip is placed 25 pixels above the hovered cell's top-left corner, in display
            // coordinates.
            tip.setBounds(pt.x, pt.y - 25, size.x, size.y);
            tip.setVisible(true);
          }
        }
          break;

        // KeyDown, MouseMove, MouseExit and Dispose all end up here, so any key, pointer movement,
        // leaving the tree or disposing it closes the current tip.
        default:
          if (tip == null) {
            break;
          }
          tip.dispose();
          tip = null;
          label = null;
          break;
      }
    }
  };
  protected boolean needTriggerMediator = true;

  /** Paint listeners of the added datasets, keyed by dataset. Used only on the UI thread. */
  private final Map<IDataset, Listener> lengthListeners = new HashMap<IDataset, Listener>();
  
  /**
   * Read once when the class loads and shared by every ChangeLengthListener.
   */
  private static String[] validFileExtensions = FileUtilities.getValidDatasetFileExtensions();  

  /**
   * Vertical offset for text drawn over a row: 1 pixel on Mac and 4 elsewhere.
   */
  private int getYElevation() {
    // vertical text offset differs on Mac
    if (System.getProperty("os.name").toLowerCase().contains("mac")) {
      return 1;
    } else {
      return 4;
    }
  }

  /**
   * Sets up all of the SWT components, listeners and actions for the navigator.
   *
   * @param parent The parent SWT container
   */
  @Override
  public void createPartControl(final Composite parent) {
    // Fill layout with the treeviewer as its contents
    parent.setLayout(new FillLayout(SWT.VERTICAL));


    // Setup the Treeviewer
    treeViewer = new TreeViewer(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    treeViewer.setContentProvider(new NavigatorViewContentProvider());
    treeViewer.setLabelProvider(new NavigatorLabelProvider());
    createColumns(treeViewer.getTree());

    // The root node receives the viewer and becomes its input. The content provider must already
    // be set when setInput runs.
    rootNode = new RootNode(treeViewer);
    treeViewer.setInput(rootNode);
    treeViewer.getTree().setToolTipText(""); //$NON-NLS-1$

    // A selection change listener initiates a request to the mediator
    treeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(final SelectionChangedEvent arg0) {
        // Determine which instrument has been selected.
        if (!needTriggerMediator) {
          return;
        }
        // Only the first selected element is forwarded. Instrument, dataset and calibration nodes
        // are mapped to their model object. MLM group nodes send null, and any other node is sent
        // as itself.
        final StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
        final Object selectionObject = selection.getFirstElement();
        Object selectedObject = null;
        if (selectionObject instanceof IInstrumentTreeNode) {
          selectedObject = ((IInstrumentTreeNode) selectionObject).getInstrument();
        } else if (selectionObject instanceof IDatasetTreeNode) {
          selectedObject = ((IDatasetTreeNode) selectionObject).getDataset();
        } else if (selectionObject instanceof ITCalTreeNode) {
          selectedObject = ((ITCalTreeNode) selectionObject).getInstrument();
        } else if (selectionObject instanceof ICCalTreeNode) {
          selectedObject = ((ICCalTreeNode) selectionObject).getInstrument();
        } else if (!(selectionObject instanceof MLMGroupNode)) {
          // MLM group nodes notify with no selected object
          selectedObject = selectionObject;
        }

        MediatorManager.getInstance().getMediator(selectedObject)
                .notifyRequest(new Request(NavigatorView.this, RequestType.SELECTION, selectedObject));
      }
    });

    // Add handling for selection and tooltip
    treeViewer.getTree().addListener(SWT.Dispose, treeListener);
    treeViewer.getTree().addListener(SWT.KeyDown, treeListener);
    treeViewer.getTree().addListener(SWT.MouseMove, treeListener);
    treeViewer.getTree().addListener(SWT.MouseHover, treeListener);
    treeViewer.getTree().addListener(SWT.MouseExit, treeListener);
    treeViewer.getTree().addListener(SWT.PaintItem, treeListener);

    // Publishes the tree selection to the workbench, so other parts can follow what is selected
    // here.
    getSite().setSelectionProvider(treeViewer);

    // Actions are created after the viewer, because the download action is given the viewer. The
    // menu listener uses these fields only once the menu is shown.
    createActions();
    createContextMenu();

    // Add this as a colleague
    ViewMediator.addGlobalColleague(this);
  }

  protected void showToolTips(final MouseEvent event) {
  }

  /**
   * This method will create the columns in the navigator view.
   *
   * @param tree The TreeViewer to create the columns in.
   */
  private void createColumns(final Tree tree) {
    // Setup all of the column for the tree
    TreeColumn tc = new TreeColumn(tree, SWT.LEFT);
    tc.setText(NavigatorColumn.NODE.getLabel());
    // Column widths are 170, 70, 25 and 25 pixels. The headers are hidden, so the labels set here
    // are not shown.
    tc.setWidth(170);

    tc = new TreeColumn(tree, SWT.LEFT);
    tc.setText(NavigatorColumn.PROPERTY_1.getLabel());
    tc.setWidth(70);

    tc = new TreeColumn(tree, SWT.LEFT);
    tc.setText(NavigatorColumn.PROPERTY_3.getLabel());
    tc.setWidth(25);

    tc = new TreeColumn(tree, SWT.LEFT);
    tc.setText(NavigatorColumn.PROPERTY_4.getLabel());
    tc.setWidth(25);

    // Setup the properties for the tree
    tree.setHeaderVisible(false);
    tree.setLinesVisible(false);
  }

  /**
   * This method will create the actions for this view.
   */
  public void createActions() {
    final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    disconnectInstrumentAction = new DisconnectInstrumentAction(window, Messages.NavigatorView_5, "");

    addDatasetAction = new AddDatasetAction();

    this.saveasExcelFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.XLS);
    this.saveasMatlabFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.MAT);
    this.saveasRTextRawFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.RTEXT_RAW);
    this.saveasRTextEUFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.RTEXT_EU);
    this.saveasRTextBurstFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.RTEXT_PBURST);
    this.saveasWaveFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.WAVE);
    this.saveasTideFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.TIDE);
    this.saveasODVFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.ODV);
    this.saveAsBinaryAction = new DeveloperSelectedDatasetSaveAsFileAction(window, RBRFileTypeID.BINARY);
    this.saveAsRSKAction = new DeveloperSelectedDatasetSaveAsFileAction(window, RBRFileTypeID.RSK);

    removeDatasetAction = new RemoveDatasetAction();
    simulatedInstruments = new ConfigureSimulatedInstrumentAction(window);
    removeSimulatedInstrumentAction = new RemoveSimulatedInstrumentAction();
    removeTCalInstrumentAction = new RemoveTCalInstrumentAction();
    addTCalInstrumentAction = new AddTCalInstrumentAction(window);
    this.downloadInstrumentAction = new DownloadInstrumentAction(treeViewer);
  }

  /**
   * Run through the context menu.
   */
  private void createContextMenu() {
    // Force population of menu every time context request occurs
    final MenuManager menuManager = new MenuManager();
    // The menu is emptied and rebuilt from the current selection each time it opens.
    menuManager.setRemoveAllWhenShown(true);
    menuManager.addMenuListener(new IMenuListener() {

      public void menuAboutToShow(final IMenuManager manager) {
        fillContextMenu(manager);
      }
    });

    // Get the Tree Viewer's Control and hook the menu manager menus to it
    final Menu menu = menuManager.createContextMenu(treeViewer.getControl());
    treeViewer.getControl().setMenu(menu);

    // Register that menu with the site so that other plug-ins can import it
    getSite().registerContextMenu(menuManager, treeViewer);
  }

  /**
   * Fill the menu with items.
   *
   * @param manager The MenuManager for this context menu.
   */
  private void fillContextMenu(final IMenuManager manager) {
    // instrument menus (menu items are changeable for diff instrument type)

    // Initialize so that if the menu pops over a dataset group the file remove dataset
    // will be disabled
    removeDatasetAction.setDatasetToRemove(null);

    final IStructuredSelection ss = (IStructuredSelection) treeViewer.getSelection();
    final Object obj = ss.getFirstElement();

    // Download action for the selected instruments
    if (obj instanceof IInstrumentTreeNode) {
      final Object nodeArray[] = ss.toArray();
      final List<IInstrument> instrumentList = new ArrayList<IInstrument>();
      for (int i = 0; i < nodeArray.length; i++) {
        if (nodeArray[i] instanceof IInstrumentTreeNode) {
          instrumentList.add(((IInstrumentTreeNode) nodeArray[i]).getInstrument());
        }
      }
      final IInstrument instruments[] = instrumentList.toArray(new IInstrument[instrumentList.size()]);

	  downloadInstrumentAction.setText(com.jalrivio.ruskin.ui.l10n.Messages.InstrumentDownloadPage_DOWNLOAD);
	  downloadInstrumentAction.setInstruments(instruments);

      manager.add(downloadInstrumentAction);
      manager.add(new Separator());
    }

    // Dataset Item selection, multi-select
    if (obj instanceof DatasetTreeNode) {
        final Object nodeArray[] = ss.toArray();
        final List<IDataset> datasetList = new ArrayList<IDataset>();
        for (int i = 0; i < nodeArray.length; i++) {
          if (nodeArray[i] instanceof DatasetTreeNode) {
            datasetList.add(((DatasetTreeNode) nodeArray[i]).getDataset());
          }
        }
        final IDataset datasets[] = datasetList.toArray(new IDataset[datasetList.size()]);
        removeDatasetAction.setDatasetToRemove(datasets); 
        manager.add(removeDatasetAction);
    }

    // The checks below run in order and the first match wins. The group node checks come before
    // the instrument and dataset node checks.
    if (ss.size() == 1) {
      // Local Instrument group node adds the configure simulated instrument and autosearch menus
      if (obj instanceof LocalInstrumentGroupNode) {
        manager.add(simulatedInstruments);
        manager.add(new AutosearchAction());
      } else if (obj instanceof TCalGroupNode) {
        manager.add(addTCalInstrumentAction);
        manager.add(new RefreshBathListAction());
      } else if (obj == rootNode.getRemoteInstrumentGroup()) {
        // nothing fo group nodes
      } else if (obj instanceof DatasetGroupNode) {
        manager.add(addDatasetAction);
      } else if (obj instanceof DatabaseGroupNode) {
        // nothing for database group nodes
      } else if (obj instanceof IInstrumentTreeNode) {
        // For HEM nodes, only the simulated flag decides whether the remove entry is offered. The
        // local flag is not checked.
        if (obj instanceof HEMInstrumentTreeNode) {
          try {
            if (((HEMInstrumentTreeNode) obj).getInstrument().isSimulated()) {
              removeSimulatedInstrumentAction.setInstrument(((IInstrumentTreeNode) obj).getInstrument());
              manager.add(removeSimulatedInstrumentAction);
            }
          } catch (final RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
          }
        } else {
          // Remote instruments get a disconnect entry. Local instruments that are not simulated
          // get no instrument entry.
          if (((IInstrumentTreeNode) obj).getInstrument().isLocal()) {
            try {
              if (((IInstrumentTreeNode) obj).getInstrument().isSimulated()) {
                removeSimulatedInstrumentAction.setInstrument(((IInstrumentTreeNode) obj).getInstrument());
                manager.add(removeSimulatedInstrumentAction);
              }
            } catch (final RBRInstrumentException e) {
              debugLogger.error(e.getMessage());
            }
          } else {
            manager.add(disconnectInstrumentAction);
          }
        }
      } else if (obj instanceof IDatasetTreeNode) {

        final IDatasetTreeNode node = (IDatasetTreeNode) obj;

        final MenuManager fileManager = new MenuManager(Messages.NavigatorView_10);
        manager.add(fileManager);

        fileManager.add(saveasExcelFileAction);
        fileManager.add(saveasMatlabFileAction);

        final MenuManager rTextSubMenu = new MenuManager("Rtext", //$NON-NLS-1$                    
            FileUtilities.getImageDescription(RBRFileTypeID.RTEXT_RAW),
            IWorkbenchActionConstants.MB_ADDITIONS);    //$NON-NLS-1$
        rTextSubMenu.add(this.saveasRTextRawFileAction);
        rTextSubMenu.add(this.saveasRTextEUFileAction);
        rTextSubMenu.add(this.saveasRTextBurstFileAction);
        rTextSubMenu.add(this.saveasWaveFileAction);
        rTextSubMenu.add(this.saveasTideFileAction);

        
        IDataset dataset = node.getDataset();
        // The actions are shared objects, so this enabled state stays in effect until the next
        // single-dataset menu sets it again.
        if (dataset instanceof L2Dataset) { // No wave data type for L2 data
          saveasWaveFileAction.setEnabled(false);
          saveasTideFileAction.setEnabled(false);
        } else {
          saveasWaveFileAction.setEnabled(dataset.hasWaveData());
          saveasTideFileAction.setEnabled(dataset.hasWaveData());
        }

        fileManager.add(rTextSubMenu);
        
        CommandLine cmd = CommandLine.getSingleton();
        // Binary and RSK export appear only when the developer command-line flag is set.
        if (cmd.isSet(CommandLine.DEVELOPER)) {
          MenuManager devMenu = new MenuManager("Developer", IWorkbenchActionConstants.MB_ADDITIONS);
          devMenu.add(this.saveAsBinaryAction);
          devMenu.add(this.saveAsRSKAction);
          fileManager.add(devMenu);
          // for saving as binary file.
        }
        
        fileManager.add(saveasODVFileAction);

      } else if (obj instanceof ITCalTreeNode) {
        removeTCalInstrumentAction.setInstrument(((ITCalTreeNode) obj).getInstrument());
        manager.add(removeTCalInstrumentAction);

      }
    }

    // if multi datasets selected
    if (ss.size() > 1) {

      // The save submenu is offered for a multi-selection only when every selected node is a
      // dataset node.
      boolean keep = true;

      for (final Object obj1 : ss.toList()) {
        if (!(obj1 instanceof IDatasetTreeNode)) {
          keep = false;
          break;
        }
      }

      if (keep) {
        final MenuManager fileManager = new MenuManager(Messages.NavigatorView_10);
        manager.add(fileManager);

        fileManager.add(saveasExcelFileAction);
        fileManager.add(saveasMatlabFileAction);
        fileManager.add(saveasRTextRawFileAction);
        fileManager.add(saveasRTextEUFileAction);
        fileManager.add(saveasWaveFileAction);
        fileManager.add(saveasTideFileAction);
        fileManager.add(saveasODVFileAction);
        
        
        CommandLine cmd = CommandLine.getSingleton();
        if (cmd.isSet(CommandLine.DEVELOPER)) {
          fileManager.add(saveAsBinaryAction);
          fileManager.add(this.saveAsRSKAction);
        }
      }
    }
    // A trailing separator is always added, so contributions registered with the site follow a
    // separator.
    manager.add(new Separator());
  }

  /**
   * Clean up any items which need to be destroyed.
   */
  @Override
  public void dispose() {
    this.disconnectInstrumentAction = null;
    this.addDatasetAction = null;
    this.saveasExcelFileAction = null;
    this.saveasMatlabFileAction = null;
    this.saveasRTextEUFileAction = null;
    this.saveasRTextRawFileAction = null;
    this.saveasRTextBurstFileAction = null;
    this.saveasWaveFileAction = null;
    this.saveasTideFileAction = null;
    this.saveAsBinaryAction = null;
    this.saveAsRSKAction = null;
    this.removeDatasetAction = null;
    this.removeSimulatedInstrumentAction = null;
    this.removeTCalInstrumentAction = null;

    super.dispose();
  }

  /**
   * Sets the focus for the navigator
   */
  @Override
  public void setFocus() {
    // Set the focus to the treeviewer
    treeViewer.getControl().setFocus();
  }

  /**
   * Returns the DatasetGroupNode of this navigator.
   *
   * @return The node in the navigator which holds all dataset nodes.
   */
  public IGroupNode getDatasetGroupNode() {
    return this.rootNode.getDatasetGroup();
  }

  /**
   * @return The local instrument group from the treeviewer
   */
  public IGroupNode getLocalInstrumentGroupNode() {
    return this.rootNode.getLocalInstrumentGroup();
  }

  /**
   * @return The T Calibration group from the treeviewer
   */
  public IGroupNode getTCalGroupNode() {
    return this.rootNode.getTCalGroup();
  }

  /**
   * @return The C Calibration group from the treeviewer
   */
  public IGroupNode getCCalGroupNode() {
    return this.rootNode.getCCalGroup();
  }

  /**
   * This method handles requests passed to the Navigator
   *
   * @param request the request to be handled.
   */
  public void performRequest(final IRequest request) {

    // Do not update navigator with your own request
    if (request.getSource() == this) {
      return;
    }
    // Requests can still arrive after the workbench has closed the view.
    if (treeViewer.getTree().isDisposed()) {
      // workbench already closed
      return;
    }

    // Only the first selection object of the request is used, so every request reaching this point
    // must carry at least one object.
    final Object selection = request.getSelectionObject().get(0);

    ((UIJob) new UIJob("Refresh view...") {

      @Override
      public IStatus runInUIThread(final IProgressMonitor monitor) {

        // Refresh the TreeViewer if a dataset is added/found or
        // if an instrument has been added or removed
        if (request.getType() == RequestType.ADDITION && selection instanceof IDataset) {
          // One listener is added for each dataset addition. It stays on the tree and paints that
          // dataset's row on every PaintItem until the dataset is deleted.
          ChangeLengthListener lengthListener = new ChangeLengthListener((IDataset) selection);
          treeViewer.getTree().addListener(SWT.PaintItem, lengthListener);
          final Listener previous = lengthListeners.put((IDataset) selection, lengthListener);
          if (previous != null) {
            treeViewer.getTree().removeListener(SWT.PaintItem, previous);
          }
        }
        if (request.getType() == RequestType.DELETION && selection instanceof IDataset) {
          final Listener removed = lengthListeners.remove(selection);
          if (removed != null) {
            treeViewer.getTree().removeListener(SWT.PaintItem, removed);
          }
        }
        // The refresh runs before setSelection so that a newly added node already has a tree item
        // to select and reveal.
        if (request.getType() == RequestType.ADDITION || request.getType() == RequestType.DELETION) {
          treeViewer.refresh();
        }
        if (request.getType() == RequestType.ADDITION || request.getType() == RequestType.SELECTION) {
          // Suppress mediator notification while selecting programmatically
          needTriggerMediator = false;
          treeViewer.setSelection(new StructuredSelection(selection), true);

          if (request.getType() == RequestType.ADDITION) {
            // Focus moves to the tree only for additions. Selection requests change the selection
            // without taking focus.
            treeViewer.getTree().setFocus();
          }
          needTriggerMediator = true;
        }

        return Status.OK_STATUS;
      }
    }).schedule();
  }

  // Draws the dataset's display file name over its tree item
  class ChangeLengthListener implements Listener {
    private IDataset dataset;

    ChangeLengthListener(IDataset dataset) {
      this.dataset = dataset;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Listener#handleEvent (org.eclipse.swt.widgets. Event)
     */
    public void handleEvent(final Event event) {
      final TreeItem treeItem = (TreeItem) event.item;
      if (!(treeItem.getData() instanceof IDatasetTreeNode)) {
        return;
      }
      if (!((IDatasetTreeNode) treeItem.getData()).getDataset().equals(dataset)) {
        return;
      }
      String str = getDisplayFileName(dataset.getFilenamePlain());
      final Rectangle rect = treeItem.getBounds(0);
      final int x = rect.x;
      final int y = rect.y;
      // The event type is checked here, although the listener is only registered for PaintItem.
      if (event.type == SWT.PaintItem && event.index > 0 && event.index <= 6) {
        event.gc.drawString(str, x + 25, y + getYElevation(), true);
      }
    }

    private int getYElevation() {
      // vertical text offset differs on Mac
      if (System.getProperty("os.name").toLowerCase().contains("mac")) {
        return 1;
      } else {
        return 4;
      }
    }

    /**
     * Strips the file extension from the name if it is one of the valid dataset extensions.
     * 
     * @param fileName the file name
     * @return the file name to display
     */
    private String getDisplayFileName(String fileName) {
      // check if file extension is one of the valid extensions
      int idx = fileName.lastIndexOf(".");
      // The name is left unchanged when it has no dot or its only dot is the first character.
      if (idx > 0) {
        // The extension includes the dot and is compared without regard to case. Only the last
        // extension is removed, e.g. with ".xyz" in the list, "run.v2.XYZ" shows as "run.v2".
        String ext = fileName.substring(idx);
        for (int i = 0; i < validFileExtensions.length; i++) {
          if (ext.equalsIgnoreCase(validFileExtensions[i])) {
            fileName = fileName.substring(0, idx);
            break;
          }
        }

      }

      return fileName;

    }

  }

}
