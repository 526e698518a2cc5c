package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.database.sqlite.SampleComment;
import com.jalrivio.ruskin.ui.IReloadableEditor;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.jfree.chart.plot.XYPlot;

/**
 * A Form-Editor page.  It is provided to allow users to modify 
 * all of the sample comments for the active dataset.
 * 
 */
public class DatasetSampleCommentsPage extends FormPage
{
    /**
     * The id of this page.
     */
    private static final String ID = "SampleCommentID";
    
    /**
     * The title of this page.
     */
    private static final String TITLE = Messages.DatasetSampleCommentsPage_TITLE;
    
    /**
     * The width of the "Add", "Remove", "Save", and "Cancel" buttons.
     */
    private static final int BUTTON_WIDTH = 75;    

    /**
     * The dataset of interest.
     */
    private L2Dataset dataset;
    
    /**
     * The UI.
     */
    private Composite parent;
    
    /**
     * The <b>TableViewer</b>.  This is a wrapper for the SWT <b>Table</b>.
     */
    private TableViewer tableViewer;
    
    /**
     * The <b>Table</b>.
     */
    private Table table;
    
    /**
     * The "Save" <b>Button</b>.
     */
    private Button saveButton;
    
    /**
     * The "Cancel" <b>Button</b>.
     */
    private Button cancelButton;
    
    /**
     * The "Add" <b>Button</b>.
     */
    private Button addButton;
    
    /**
     * The "Remove" <b>Button</b>.
     */
    private Button removeButton;
    
    /**
     * The number of samples <b>Text</b> entry.  This is a read-only
     *   field.
     */
    private Text numSamplesText;
    
    /**
     * Flag indicating whether this table is dirty or not.
     */
    private boolean isTableDirty = false;
    
    /**
     * A vector which holds the ids of the SampleComment objects we want to 
     *   remove from the database.
     */
    private Vector<Integer> toDeleteIDs = new Vector<Integer>();

    /**
     * SimpleDateFormat object which will perform the formatting of the sample comment
     *   times.
     */
    private SimpleDateFormat formatter;
    
    /**
     * A String which represents the sample time format pattern.
     */
    private static String TIMEPATTERN = "HH:mm:ss.SSS, dd-MMM-yyyy";

    /**
     * Constructor.
     */
    public DatasetSampleCommentsPage(FormEditor editor, L2Dataset dataset)
    {
        super(editor, ID, TITLE);
        this.dataset = dataset;
        this.formatter = new SimpleDateFormat(TIMEPATTERN);
        // Times are formatted in the dataset's normalized time zone, so the Time column does not
        // depend on the default zone of the machine showing it.
        this.formatter.setTimeZone(dataset.getNormalizedTimeZone());
    }
    
    /**
     * @see FormPage#createFormContent(IManagedForm)
     */
    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
    	super.createFormContent(managedForm);
    	
        // Set the title of this page to show that we're "loading".  Then,
        //   query to get the comments and put them in the table.  Afterwards,
        //   revert page to its normal name
        ((IReloadableEditor)this.getEditor()).setPageName(this.getIndex(), 
        		Messages.DatasetSampleCommmentsPage_TITLE_LOAD + "...");
        
        ScrolledForm form = managedForm.getForm();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        parent = new Composite(form.getBody(), SWT.NULL);
        parent.setLayout(new GridLayout());
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        form.setContent(parent);
        
        // Create info section but add a separator below it to make it stick out 
        createInfoSection(this.parent);
        FormToolkit toolkit = managedForm.getToolkit();
        Label sep = toolkit.createSeparator(parent, SWT.HORIZONTAL);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Create the section for the Table and one for the edit buttons.
        createCommentsTableSection(this.parent);
        createEditSection(this.parent);
        
        // Create another section with a separator above it
        sep = toolkit.createSeparator(parent, SWT.HORIZONTAL);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        createSaveSection(this.parent);
        
        // Now start a thread to get all of the sample comments from the database
        PopulateTableThread th = new PopulateTableThread(this.dataset);
        // The thread is started last so that the table and buttons exist before its UI-thread
        // callback sets the input. The query itself runs off the UI thread.
        th.start();
        
    }
    
    /**
     * Method which creates the upper section of the form which shows
     *   the header and any other dataset specific information.
     * 
     * @param parent The parent <b>Composite</b>.   
     */
    private void createInfoSection(Composite parent)
    {
        // Section is called the info section
        Composite section = new Composite(parent, SWT.NULL);
        section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Two columns for the text field and label
        section.setLayout(new GridLayout(2, false));
        
        // Make the LABEL
        Label text = new Label(section, SWT.NULL);
        text.setText(Messages.DatasetSampleCommentsPage_SAMPLE_NUMBER_LABEL);
        
        // Read-only Text with the number of samples
        numSamplesText = new Text(section, SWT.READ_ONLY);
        numSamplesText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        // The sample count is read once, when the page is built.
        numSamplesText.setText(String.valueOf(this.dataset.getNSamples()));
    }
   
    /**
     * Method which assembles the Composite for the editor buttons.
     * @param parent The parent <b>Composite</b>.
     */
    private void createEditSection(Composite parent)
    {
        // Create a section 
        Composite editSection = new Composite(parent, SWT.NULL);
        // Two equal-width columns hold the Add and Remove buttons side by side.
        editSection.setLayout(new GridLayout(2, true));
        
        // The "add" button
        addButton = new Button(editSection, SWT.NONE);
        addButton.setText(Messages.DatasetSampleCommentsPage_ADD);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.widthHint = BUTTON_WIDTH;
        addButton.setLayoutData(gd);
        addButton.setEnabled(false);
        addButton.setToolTipText(Messages.DatasetSampleCommentsPage_ADD_TOOLTIP);
        
        // Adds a comment for the sample currently selected on the plot
        addButton.addSelectionListener(new SelectionAdapter()
        {
            // The new comment is for the sample selected on the plot. A value of -1 means none is
            // selected, and nothing is added.
            public void widgetSelected(SelectionEvent e)
            {
                // Determine which sample point is currently selected
                int curSample = dataset.getPlotView().getSelectedSampleIndex();
                
                // Check to see if valid sample
                if(curSample == -1)
                    return;
                
                // Create a new SampleComment     
                SampleComment s = createNewSampleComment(curSample);
                
                // Add it to the TableViewer
                int chosenRowIdx = 0;
                // getTableInput never returns null, so an empty table takes the else branch below.
                Object[] myInput = getTableInput();
                Object[] myOutput = null;
                if (myInput.length != 0)
                {
                    myOutput= new Object[myInput.length + 1 + 1];
                    TreeMap<Long,SampleComment> tm = new TreeMap<Long,SampleComment>();
                    
                    // Add the original items (which are already sorted) plus the new item
                    //   all to the TreeMap.  When we pull them out below, they will be
                    //   sorted in ASCENDING order
                    for (int i = 0; i < myInput.length; ++i)
                    {
                        SampleComment sc = (SampleComment) myInput[i];
                        // The TreeMap is keyed by sample time, so it keeps one comment per time. If
                        // a comment already exists at the new comment's time, that row is selected
                        // and nothing is added.
                        tm.put(sc.getSampleDateTime(), sc);
                    }
                    if (tm.containsKey(s.getSampleDateTime()))
                    {
                        table.select(tm.headMap(s.getSampleDateTime()).size());
                        return;
                    }
                    tm.put(s.getSampleDateTime(), s);

                    // Put all items in a new Object array and find out which row
                    //   corresponds to our new item
                    myOutput = tm.values().toArray();
                    for (int i=0; i < myOutput.length; ++i)
                    {
                        // Reference comparison finds the new object itself rather than an equal
                        // one, giving the row to select after the refresh.
                        if(((SampleComment) myOutput[i]) == s)
                        {
                            chosenRowIdx = i;
                            break;
                        }
                    }
                }
                else
                {
                    // This is the first comment in an empty table, so row 0 is the one selected.
                    myOutput = new Object[1];
                    myOutput[0] = s;
                }              
                
                // Set whether the table is dirty and enable buttons accordingly
                if(!isTableDirty)
                    setTableDirty(true);
                
                // Change the input and refresh
                tableViewer.setInput(myOutput);
                tableViewer.refresh(true);
                table.layout(true);
                table.redraw();
                // The new row is selected next, so the user can start typing its comment.
                getManagedForm().refresh();
                
                // Set selection to our new item
                table.select(chosenRowIdx);
            }
        });
        
        // The "remove" button
        removeButton = new Button(editSection, SWT.PUSH);
        removeButton.setText(Messages.DatasetSampleCommentsPage_REMOVE);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.widthHint = BUTTON_WIDTH;
        removeButton.setLayoutData(gd);
        // Remove stays disabled until the table's selection listener reports a selected row.
        removeButton.setEnabled(false);
        removeButton.setToolTipText(Messages.DatasetSampleCommentspage_REMOVE_TOOLTIP);

        // Listener for the Remove button
        removeButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Remove the currently selected item from the tableviewer
                Object[] myInput = getTableInput();
                // Row indexes map straight onto the input array because no sorter or filter is set
                // on the viewer. The array itself stays in ascending time order, as loaded and as
                // rebuilt by the Add handler.
                int chosenRow = table.getSelectionIndex();
                if (chosenRow == -1)
                    return;
                
                // If this is a linked item, we want its ID so we can remove
                //   it in the database at a later time.
                SampleComment sc = (SampleComment) myInput[chosenRow];
                // Only comments already stored in the database are queued for deletion. A row
                // added since the last load has no valid id and simply drops out of the table.
                if (sc.hasValidID())
                    toDeleteIDs.add(Integer.valueOf(sc.getId()));
                
                // remove the non-selected items and re-add them to a vector
                Vector<Object> temp = new Vector<Object>();
                for(int i=0; i < myInput.length; ++i)
                {
                    if (i != chosenRow)
                        temp.add(myInput[i]);
                }
                
                // Get new array of the rows we still want
                Object[] myOutput = temp.toArray();

                // Remove the row from the TableViewer
                tableViewer.setInput(myOutput);
                tableViewer.refresh(true);
                table.layout(true);
                table.redraw();
                getManagedForm().refresh();

                // Set whether the table is dirty and enable buttons accordingly
                if(!isTableDirty)
                    setTableDirty(true);
            }
        });
    }

    /**
     * Method which creates the buttons for saving or cancelling
     *   your edits.
     */
    private void createSaveSection(Composite parent)
    {
        // Create a section 
        Composite saveSection = new Composite(parent, SWT.NULL);
        saveSection.setLayout(new GridLayout(2, false));
        
        // The "Save" button
        saveButton = new Button(saveSection, SWT.NONE);
        saveButton.setText(Messages.DatasetSampleCommentsPage_SAVE);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.widthHint = BUTTON_WIDTH;
        saveButton.setLayoutData(gd);
        // Save starts disabled and is switched on only through setTableDirty.
        saveButton.setEnabled(false);
        saveButton.setToolTipText(Messages.DatasetSampleCommentsPage_SAVE_TOOLTIP);
        
        // Listener for the "Save" button.
        saveButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Call the method to save the sample comments
                saveSampleComments();
            }
        });
            
        // The "Cancel" button
        cancelButton = new Button(saveSection, SWT.NONE);
        cancelButton.setText(Messages.DatasetSampleCommentsPage_CANCEL);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.widthHint = BUTTON_WIDTH;
        cancelButton.setLayoutData(gd);
        // Cancel follows the same rule as Save.
        cancelButton.setEnabled(false);
        cancelButton.setToolTipText(Messages.DatasetSampleCommentsPage_CANCEL_TOOLTIP);
        
        // Listener for "cancel" button
        cancelButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Call the method to reset the table
                cancelEdits();
            }
        });
    }

    /**
     *  Method which assembles the comment table.
     *  
     *  @param parent The parent composite.
     */
    private void createCommentsTableSection(Composite parent)
    {
        // Create the actual table.
    	this.table = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER
    			| SWT.H_SCROLL | SWT.V_SCROLL);
        this.tableViewer = new TableViewer(this.table);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        this.tableViewer.getTable().setLayoutData(data);
        // Columns are created before the providers are set, so the column indexes used by the
        // label provider already exist.
        setupTable();
        this.tableViewer.setContentProvider(new CommentTableContentProvider());
        this.tableViewer.setLabelProvider(new CommentTableLabelProvider());
        // An empty array as the first input keeps getTableInput working before the load thread
        // finishes. The Add button is enabled once the load thread has set the input.
        this.tableViewer.setInput(new Object[0]);
    }
    
    /**
     * Retrieves the sample comments we've currently asked for.
     * A working copy of the <b>SampleComment</b> array is created
     *   from those retrieved in the backend.
     */
    private Object[] getWorkingCopySampleComments()
    {
        // This retrieves a collection of SampleComment objects
        //   from the dataset.
        Collection c = this.dataset.getOrderedSampleComments();
        
        // Copy the collection (of SampleComment objects) to a 
        //   working copy
        Vector<SampleComment> comments = new Vector<SampleComment>();
        // New SampleComment objects are built so that edits in the table change only these copies.
        // Cancel can then restore the stored values by building a fresh copy.
        for(Iterator i = c.iterator(); i.hasNext();)
        {
        	SampleComment sc = (SampleComment) i.next();
        	comments.add(new SampleComment(sc.getId(), sc.getindex(),
        			sc.getSampleDateTime(), sc.getComment()));
        }
        
        return comments.toArray();
    }
    
    /*
     * Retrieves the sample comments we've currently asked for.
     * A working copy of the <b>SampleComment</b> array is created
     *   from those retrieved in the backend.
     */
    private Object[] getWorkingCopySampleComments(L2Dataset ds)
    {
        // This retrieves a collection of SampleComment objects
        //   from the given dataset.
        Collection c = ds.getOrderedSampleComments();
        
        // Copy the collection (of SampleComment objects) to a 
        //   working copy
        Vector<SampleComment> comments = new Vector<SampleComment>();
        // This is the same copy as the method above, but for the given dataset.
        // PopulateTableThread calls it from its own thread and hands the array to the UI thread.
        for(Iterator i = c.iterator(); i.hasNext();)
        {
        	SampleComment sc = (SampleComment) i.next();
        	comments.add(new SampleComment(sc.getId(), sc.getindex(),
        			sc.getSampleDateTime(), sc.getComment()));
        }
        
        return comments.toArray();
    }
    /**
     * Updates the buttons when the table selection changes.
     */
    private void itemSelected(boolean isItemSelected)
    {
        // If we have a selected item, then enable the remove button.
        removeButton.setEnabled(isItemSelected);
    }
    
    /**
     * Sets up the Table by adding the columns, assigning sizes.  These columns correspond to the
     * Index column, the Time column and the Comment column. 
     */
    private void setupTable()
    {
    	// The Unicode font lets comments in any script display.
    	this.table.setFont(FontConstants.getDefaultUnicodeFont());
    	
        // A leading column with no header and no width; the label
        //   provider leaves column 0 empty.
        @SuppressWarnings("unused")
		TableViewerColumn dummyColumn1 = 
        	new TableViewerColumn(this.tableViewer, SWT.LEFT);

        // Add the index column
        TableViewerColumn indexTCol = new TableViewerColumn(tableViewer, SWT.LEFT);
        TableColumn c = indexTCol.getColumn();
        c.setText(Messages.DatasetSampleCommentsPage_INDEX);
        int width = 100;
        c.setWidth(width);
        
        // Add the timestamp column
        TableViewerColumn timeTCol = new TableViewerColumn(tableViewer, SWT.LEFT);
        c = timeTCol.getColumn();
        c.setText(Messages.DatasetSampleCommentsPage_TIME);
        width = 250;
        c.setWidth(width);
        
        // Add the comment column
        TableViewerColumn commentTCol = new TableViewerColumn(tableViewer, SWT.LEFT);
        c = commentTCol.getColumn();
        c.setText(Messages.DatasetSampleCommentsPage_COMMENT);
        width = 700;
        c.setWidth(width);
        commentTCol.setEditingSupport(new CommentCellEditingSupport(tableViewer));

        // Set up table properties
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // Add the listener for selection changes in the table
        table.addListener(SWT.Selection, 
        	new Listener() 
	        {
		        /* (non - Javadoc)
		         * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
		         */
		        public void handleEvent(Event event) 
		        {
		            // Get index for selected row
		            int chosenRow = table.getSelectionIndex();
		            
		            // If -1, then nothing is selected and we should disable the remove button
		            if (chosenRow == -1)
		                itemSelected(false);
		            else
		                itemSelected(true);
	
		            return;
		        }
	        }
        );
        
        // Add listener for when the mouse is pressed on the table
        table.addListener(SWT.MouseDown, 
    		new Listener()
	        {
				/* (non-Javadoc)
				 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
				 */
				public void handleEvent(Event event) 
				{
				    // Create the menu.  Add an item for making this the selected row on the plot
				    Menu oldMenu = table.getMenu();
				    if (oldMenu != null)
				        oldMenu.dispose();
				    Menu menu = new Menu(parent.getShell(), SWT.POP_UP);

				    // Add an item to select this sample on the graph.  
				    MenuItem item2 = new MenuItem(menu, SWT.PUSH);
				    // A fresh menu is built on every mouse press, so this item's enabled state
				    // follows the selection at the moment of the click.
				    item2.setText(Messages.DatasetSampleCommentsPage_SELECT1_MENUITEM);
				    item2.addSelectionListener(new SelectionAdapter()
				    {
				        public void widgetSelected(SelectionEvent e)
				        {
				            // Get the current table input
                            Object[] myInput = getTableInput();
                            // The selection is read again when the item is chosen, and nothing
                            // happens if no row is selected.
                            int chosenRow = table.getSelectionIndex();
                            if (chosenRow == -1)
                            	return;

                            // Grab the selected comment and select its sample index on the plot
                            SampleComment sc = (SampleComment) myInput[chosenRow];
                            // This moves the plot's selected sample to the one this comment
                            // belongs to.
                            dataset.getPlotView().updateSampleIndex(sc.getindex());
				        }
				    });
				    
				    // If no items are selected, disable this menu item.
				    if (table.getSelectionIndex() == -1)
				        item2.setEnabled(false);
				    
				    // Now assign the menu to the table
				    table.setMenu(menu);
				}
	        }
	    );
        
        
    }
    
    /**
     * Creates a new, dirty <b>SampleComment</b> with an empty comment for the
     * given sample index, using the sample's time stamp from the plot.
     */
    private SampleComment createNewSampleComment(int index)
    {
        // Get the current logical time stamp for the sample index.
    	XYPlot pl = dataset.getPlotView().getXYPlot();
    	// The X value of series 0 at the sample index is taken as the sample time in milliseconds.
    	double timeDouble = pl.getDataset(0).getX(0, index).doubleValue();
    	pl.getDataset(0).getY(0, index);
        // The cast drops any fraction, e.g. 1234.9 becomes 1234.
        Long date1 = new Long((long) timeDouble);
        
        // Create a new SampleComment
        SampleComment s = new SampleComment(index, date1, "");
        
        // Mark the sample comment is dirty.
        s.setIsDirty(true);

        // The comment is returned dirty and without a database id, so Save puts it in the add
        // list.
        return s;
    }
    
    
    
    /**
     * Converts a logical time to its string representation.
     * @param milliSeconds time in milliseconds 
     * 
     * @return The string representation of the date.
     */
    private String getTextForTime(Long milliSeconds)
    {    
        Date d = new Date(milliSeconds.longValue());
        return this.formatter.format(d);

    }
    
    //  Table/Viewer-specific things
    /**
     * Discard any edits the user has made.  Reset the table to  
     *   be the same as the data in the backend.
     */
    private void cancelEdits()
    {
        // Reset the table and set the dirty bit to false
        resetTable();
    }
    
    /**
     * Sets up a Save Thread and starts it.  The Save Thread will then update,
     *   add and delete the comments in the backend.
     */
    private void saveSampleComments()
    {
        // Disable the UI
        parent.setEnabled(false);
        // The parent composite was disabled just before, so Add, Remove and cell editing are
        // blocked along with Save and Cancel until SaveThread re-enables the page on the UI
        // thread.
        saveButton.setEnabled(false);
        cancelButton.setEnabled(false);
        
        // The table holds SampleComment objects which represent comments which
        //   need to be added as well as comments that need to be changed.  Therefore,
        //   go through the entire table and decide whether each SampleComment should be added
        //   or changed, and compile two lists.
        
        // Create a vector to hold the items to UPDATE
        Vector<SampleComment> toUpdate = new Vector<SampleComment>();
        
        // Create vector to hold items to ADD
        Vector<SampleComment> toAdd = new Vector<SampleComment>();
        
        Object[] temp = this.getTableInput();
        // Only dirty rows are sent. Removed rows are no longer in the input and reach the database
        // only through toDeleteIDs.
        for(int i=0; i< temp.length; ++i)
        {
            // Get corresponding SampleComment
            SampleComment sc = (SampleComment) temp[i];
            
            // Check the SampleComment to see if it's dirty
            if (sc.isDirty())
            {
                // Check if it's a linked (to the database) sample
                if(sc.hasValidID())
                    toUpdate.add(sc);
                else
                    toAdd.add(sc);
            }
        }
        
        // Start the Save Thread
        SaveThread th = new SaveThread(this.getEditor(), this.dataset, toUpdate, toAdd);
        th.start();

    }
    
    
    /**
     * Clears the sample comment table and populates again with the data in the
     *   backend.
     */
    private void resetTable()
    {
        // Get the data, reset the dirty bit
        this.tableViewer.setInput(this.getWorkingCopySampleComments());
        this.tableViewer.refresh();
        // Clearing the pending deletions here makes Cancel discard removals as well as edits.
        // After a save, it also stops ids that were already deleted from being sent again.
        this.toDeleteIDs.clear();
        // Save and Cancel stay disabled until the next add, remove or edit.
        setTableDirty(false);
    }
    
    /**
     * Set the dirty bit for the table.  This enables (disables) the 
     *   save and cancel buttons if the bit is set to true (false).
     */
    private void setTableDirty(boolean isDirty)
    {   
        // Set the bit
        this.isTableDirty = isDirty;
        
        // Enable or disable the save and cancel buttons
        this.saveButton.setEnabled(isDirty);
        // Save and Cancel are always enabled or disabled together, following the dirty flag.
        this.cancelButton.setEnabled(isDirty);
    }
    
    /**
     * Method which extracts the InputElements in the TableViewer.  If no input,
     *   the method returns a zero length array, never <b>null</b>
     * @return The InputElements.
     */
    private Object[] getTableInput()
    {
        // Every input set on this viewer is an Object[], so the cast below holds.
        Object[] retArray = null;
        
        // Test if we have any elements.
        if(this.tableViewer.getInput() == null)
        {
            retArray = new Object[0];
        }
        else
        {
            // Return our Input Elements
            retArray = (Object[]) this.tableViewer.getInput();                    
        }
        return retArray;
    }
    
    /**
     * This inner class defines a Thread which is used to load the sample comments
     *   shown in the table.  This is done because this operation involves a query in the backend.
     */
    private class PopulateTableThread extends Thread
    {
        /**
         * The L2Dataset.
         */
        private L2Dataset ds = null;
        
        /**
         * Constructor.
         */
        public PopulateTableThread(L2Dataset ds)
        {
            super("PopulateTableThread");
            this.ds = ds;
        }
        
        /**
         * @see Thread#run()
         */
        @Override
        public void run()
        {
            // Get a working copy of the comments from the backend
            final Object[] sampleComments = getWorkingCopySampleComments(this.ds); 
            
            // Work with the UI
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    // Check to see if the user has not exited yet
                    if((parent == null) || parent.isDisposed())
                        return;
                    
                    // Set the table input
                    DatasetSampleCommentsPage.this.tableViewer.setInput(sampleComments);
                    addButton.setEnabled(true);
                    
                    // Change title back
                    IReloadableEditor iRE = (IReloadableEditor) getEditor();
                    // This restores the title that createFormContent set to the loading text.
                    iRE.setPageName(getIndex(), TITLE);
                }
            });           
 
            return;     
        }
    }
    
    /**
     * Inner class which defines a Thread to save the comments to the database.
     */
    private class SaveThread extends Thread
    {        
        /**
         * The L2 Dataset we are working with.
         */
        private L2Dataset l2Dataset = null;
        
        /**
         * The FormEditor.
         */
        private FormEditor editor = null;
        
        /**
         * The SampleComment objects to update.
         */
        private Vector<SampleComment> toUpdate = null;
        
        /**
         * The SampleComment objects to add.
         */
        private Vector<SampleComment> toAdd = null;
        
        /**
         * Constructor.
         */
        public SaveThread(FormEditor editor, L2Dataset ds,
        		Vector<SampleComment> toUpdate, Vector<SampleComment> toAdd)
        {
            super("SaveCommentsThread");
            this.toUpdate = toUpdate;
            this.toAdd = toAdd;
            this.editor = editor;
            this.l2Dataset = ds;
        }
        
        /**
         * @see Thread#run()
         */
        @Override
        public void run()
        {
            // Call the database to update, add and delete the comments
            this.l2Dataset.updateSampleComments(this.toUpdate, this.toAdd, toDeleteIDs);
            
            // Reload the comments from the database
            l2Dataset.refreshSampleCommentsFromDB();

            // Handle the rest in the UI
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    // Check to see if the user has not exited yet
                    if((parent == null) || parent.isDisposed())
                    {
                    	// Find the page.
                    	IFormPage p = editor.findPage(ID);
                    	if (p == null)
                    		return;
                    	
                    	// Cast the page to our page.  
                    	DatasetSampleCommentsPage page = (DatasetSampleCommentsPage) p;
                    	
                    	// Enable the parent.
                    	page.parent.setEnabled(true);
                    	
                        // Reset the table
                        page.resetTable();
                        
                        // Re-enable the table.
                        page.table.setEnabled(true);
                        
                        return;
                    }

                    // Re-enable the UI
                    parent.setEnabled(true);
                    
                    // Reset the table
                    resetTable();        
                }
            });           
 
            return;     
        }
  
    }

    /**
     * Inner class which defines the Content Provider for this view or page.
     */
    private class CommentTableContentProvider implements IStructuredContentProvider
    {
        /**
         * Constructor.
         */
        public CommentTableContentProvider()
        {
            super();
        }
        
        /**
         * Method which disposes of this ContentProvider.
         */
        public void dispose() 
        {
        }

        /**
         * Method which returns an array of all of the Objects (rows) of the given input,
         *   or <b>null</b> if the input is not an Object[].
         */
        public Object[] getElements(Object inputElement) 
        {
            // Null is returned for any input that is not an Object[]. Every setInput call on this
            // page passes an Object[].
            Object[] retArray = null;
            
            // Check to see if we require the input to be an Object[]
            if (inputElement instanceof Object[])
                retArray = (Object[]) inputElement;
            
            return retArray;
        }

        /**
         * @see IContentProvider#inputChanged(Viewer, Object, Object)
         */
        public void inputChanged(Viewer view, Object oldInput, Object newInput) 
        {
            // Nothing to do when the input changes
        }
    }

    /**
     * Inner class which defines the Label Provider for this view.
     */
    private class CommentTableLabelProvider extends LabelProvider implements ITableLabelProvider
    {

        /*
         * (non-Javadoc)
         * @see ITableLabelProvider#getColumnImage(java.lang.Object, int)
         */
        public Image getColumnImage(Object element, int columnIndex)
        {
            // No images to set
            return null;
        }

        /*
         * (non-Javadoc)
         * @see ITableLabelProvider#getColumnText(java.lang.Object, int)
         */
        public String getColumnText(Object element, int columnIndex) 
        {
            // Simple sanity checking
            if (!(element instanceof SampleComment))
                return null;
    
            // Typecast it and retrieve the comment corresponding to that row and the proper column
            SampleComment sc = (SampleComment) element;
            
            // Return sample index
            if (columnIndex == 1)
            {
            	// Column 0 is the unlabelled leading column, so the index, time and comment
            	// columns are 1, 2 and 3.
            	return String.valueOf(sc.getindex());
            }
            
            // Return the timestamp
            if(columnIndex == 2)
            {
                // Avoid a null pointer exception
                Long date1 = sc.getSampleDateTime();
                if(date1 == null)
                {
                    // A comment with no time shows an empty cell instead of reaching
                    // getTextForTime.
                    return "";
                }

                return getTextForTime(date1);
            }
            // Return the comment
            else if (columnIndex == 3)
            {
                return sc.getComment();
            }

            // Column 0, and any other index, gets no text.
            return null;
        }
    }
    
    /**
     * Inner class which represents an Editing Support class for the comment column of our table.
     * Method <b>getCellEditor</b>:
     * <ul><li>Returns a TextCellEditor since that is what we need in this case.</li></ul>
     */
    private class CommentCellEditingSupport extends  EditingSupport
    {
        private CellEditor textEditor;
        
        /**
         * Constructor.
         * @param viewer The parent <b>TableViewer</b>
         */
        public CommentCellEditingSupport(TableViewer viewer)
        {
            super(viewer);
            // Create the cell editor
            textEditor = new TextCellEditor(viewer.getTable());

        }

        /**
         * The <b>canEdit<b> method.
         * @see EditingSupport#canEdit(Object)
         */
        @Override
        protected boolean canEdit(Object element)
        {
            // All cells in this column are editable.
            boolean retFlag = true;
            
            // Every row's comment can be edited, including rows added but not yet saved.
            return retFlag;
        }

        /**
         * The <b>getCellEditor</b> method.
         * @see EditingSupport#getCellEditor(Object)
         */
        @Override
        protected CellEditor getCellEditor(Object element)
        {
            // return an TextCellEditor
            return textEditor;
        }

        /**
         * The <b>getValue</b> method.
         * @see EditingSupport#getValue(Object)
         */
        @Override
        protected Object getValue(Object element)
        {
            // Return the text for this cell 
            SampleComment sc = (SampleComment) element;
            // The comment string is handed to the TextCellEditor, which works with String values.
            return sc.getComment();
        }

        /**
         * The <b>setValue</b> method.
         * @see EditingSupport#setValue(Object, Object)
         */
        @Override
        protected void setValue(Object element, Object value)
        {
            // Sanity check            
            if (element == null || value == null)
                return;

            // Inject the value here.
            SampleComment sc = (SampleComment) element;
            
            // Check if the new value is the same as the old value
            if (sc.getComment().equals((String) value))
                return;
            
            // If not already set, then set the table as "dirty".
            if(!isTableDirty)
                setTableDirty(true);
            
            // This is reached only when the text differs, so opening and closing the editor
            // without a change leaves both the row and the table clean.
            sc.setComment((String)value);
            // The row's own dirty flag, not the table flag, puts it in the update or add list on
            // Save. Without it, an edited stored comment would be skipped.
            sc.setIsDirty(true);
            // This refreshes the viewer so the edited text shows in its row.
            tableViewer.refresh();
            
            return;
        }
    }

}
