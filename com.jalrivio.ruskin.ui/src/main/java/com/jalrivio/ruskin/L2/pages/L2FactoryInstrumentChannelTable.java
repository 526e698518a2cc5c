/*
 * Shows a factory instrument's channels in a JFace table and writes user edits back to the
 * instrument model. The constructor builds six columns and attaches a content provider, a label
 * provider and a cell modifier, then fills the rows from the model's parallel channel arrays. Each
 * row is an inner item that holds its values as strings. An edit changes the row, then the model
 * at the row's 0-based position. Latency and read-time edits also make the owning tab recompute
 * its system totals.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.factory.L2FactoryModel;
import com.jalrivio.ruskin.L2.factory.L2VoltageChannels;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class L2FactoryInstrumentChannelTable {

	private Composite parent;
	private TableViewer channelTableViewer;
	
	// Column labels
	private static final String INDEX_PROPERTY 		= "#";
	private static final String MODULE_PROPERTY 	= "Module";
	private static final String KEY_PROPERTY 		= "Key";
	private static final String NAME_PROPERTY 		= "Channel name";
	private static final String LATENCY_PROPERTY	= "Latency";
	private static final String READTIME_PROPERTY	= "Read time";
	
	/**
	 * Choices offered by the channel-name combo, computed once when the class loads.
	 */
	private static final String[] VALUE_SET = L2VoltageChannels.getAllVoltageChannelNames();
	/**
	 * Pixel widths, in the same order as the columns built below.
	 */
	private Integer[] columnWidths = new Integer[] {30,50,60,140,60,70};
	private Table table;
	private L2FactoryModel instrument;
	private L2FactoryInstrumentTab factoryTab;
	/**
	 * Current rows; a slot stays null when its channel type matches no enum key.
	 */
	private Object[] tableConent;
	
	/**
	 * Decides whether the latency and read-time columns get text editors.
	 */
	private Boolean isDeveloper = false;
	
	public L2FactoryInstrumentChannelTable(Composite parent, L2FactoryModel instrument, L2FactoryInstrumentTab factoryTab) {
		this.instrument = instrument;
		this.parent = parent;
		this.factoryTab = factoryTab;
		// Must be read before buildControls, because attachCellEditors checks it.
		this.isDeveloper = CommandLine.getSingleton().isSet(CommandLine.DEVELOPER);
		buildControls();
	}
	
	/**
	 * The content provider must be attached before updateTable calls setInput, since a JFace
	 * viewer requires one when it receives input.
	 */
	private void buildControls() {
		table = new Table(this.parent, SWT.BORDER | SWT.FULL_SELECTION);
		
		channelTableViewer = buildAndLayoutTable(table);
		attachContentProvider(channelTableViewer);
		attachLabelProvider(channelTableViewer);
		
		attachCellEditors(channelTableViewer, table);		
		updateTable();
	}

	private TableViewer buildAndLayoutTable(Table table) 
	{
		TableViewer viewer = new TableViewer(table);

		// No grab in either direction, so the table keeps a 100-pixel height hint rather than
		// filling the parent.
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.heightHint = 100;

		table.setLayoutData(data);

		TableColumn column1 = new TableColumn(table, SWT.CENTER);
		column1.setText(L2FactoryInstrumentChannelTable.INDEX_PROPERTY);
		column1.setWidth(columnWidths[0]);

		TableColumn column2 = new TableColumn(table, SWT.CENTER);
		column2.setText(L2FactoryInstrumentChannelTable.MODULE_PROPERTY);
		column2.setWidth(columnWidths[1]);

		TableColumn column3 = new TableColumn(table, SWT.CENTER);
		column3.setText(L2FactoryInstrumentChannelTable.KEY_PROPERTY);
		column3.setWidth(columnWidths[2]);

		TableColumn column4 = new TableColumn(table, SWT.CENTER);
		column4.setText(L2FactoryInstrumentChannelTable.NAME_PROPERTY);
		column4.setWidth(columnWidths[3]);
		
		TableColumn column5 = new TableColumn(table, SWT.CENTER);
		column5.setText(L2FactoryInstrumentChannelTable.LATENCY_PROPERTY);
		column5.setWidth(columnWidths[4]);
		
		TableColumn column6 = new TableColumn(table, SWT.CENTER);
		column6.setText(L2FactoryInstrumentChannelTable.READTIME_PROPERTY);
		column6.setWidth(columnWidths[5]);
		
		table.setHeaderVisible(true);
		table.setLinesVisible (true);

		return viewer;
	}
	
	/**
	 * Reads four parallel arrays from the model and expects the addresses, latencies and read
	 * times to be at least as long as the channel types.
	 */
	public void updateTable() {
		
        String[] channelTypes = this.instrument.getChannelTypes();
        Integer[] channelAddresses = this.instrument.getChannelAddresses();
        Integer[] channelLatencies = this.instrument.getChannelLatencies();
        Integer[] channelReadTimes = this.instrument.getChannelReadTimes();

        // Only the types array is checked for null; a null here gives an empty table.
        if(channelTypes == null){
            tableConent = new Object[0];
            channelTableViewer.setInput(tableConent);
            return;
        }

        tableConent = new Object[channelTypes.length];
                         
        // Each type is matched against every enum key. Position i becomes the 1-based row index
        // i+1, so the third channel shows "3". The name is the voltage channel's name when the key
        // maps to one, otherwise the enum's calibration name.
        for(int i=0; i<channelTypes.length; i++) {
            for(L2ChannelKeyEnum lcke : L2ChannelKeyEnum.values()) {
                if(lcke.getKey().equals(channelTypes[i])) {
                	tableConent[i] = new EditableTableItem(
                										i+1,
                										channelAddresses[i],
                										lcke.getKey(),
														L2VoltageChannels.getVoltageChannelFromKey(lcke.getKey()) != null
																? L2VoltageChannels.getVoltageChannelFromKey(lcke.getKey()).getName()
																: lcke.getCalibrationName(),
														channelLatencies[i],
														channelReadTimes[i]
											);                                       
                }
            }
        }

     
        channelTableViewer.setInput(tableConent);
    }

	
	private void attachLabelProvider(TableViewer viewer) 
	{
		viewer.setLabelProvider(new ITableLabelProvider() {

			public Image getColumnImage(Object element, int columnIndex) { return null; }
			// All six values are already strings, converted when the row was built.
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) return "";

				switch (columnIndex) {
					case 0: return ((EditableTableItem)element).index;
					case 1: return ((EditableTableItem)element).module;
					case 2: return ((EditableTableItem)element).key;
					case 3: return ((EditableTableItem)element).name;
					case 4: return ((EditableTableItem)element).latency;
					case 5: return ((EditableTableItem)element).readTime;
					default:
						return "Invalid column: " + columnIndex;
				}
			}
			
			public void addListener(ILabelProviderListener listener) {}
			
			public void dispose() {}
			
			public boolean isLabelProperty(Object element, String property) { return false; }
			
			public void removeListener(ILabelProviderListener listener) {}
			
		});
	}
	
	private void attachContentProvider(TableViewer viewer) 
	{
		viewer.setContentProvider(new IStructuredContentProvider() {

			public Object[] getElements(Object inputElement) {
				// Input is the Object array set by updateTable; any other input type fails the
				// cast.
				return (Object[]) inputElement;
			}

			public void dispose() {}
			
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
			
		});
	}
	
	private void attachCellEditors(final TableViewer viewer, Composite parent) 
	{
		viewer.setCellModifier(new ICellModifier() {
			
			// Property strings are the column headers, because setColumnProperties registers those
			// same strings. Name is editable only while the row's key is a voltage channel. Index,
			// module and key never are. Latency and read time return true, but they can only be
			// edited when developer mode gave them an editor.
			public boolean canModify(Object element, String property)
			{
				if(element == null || property == null)
					return false;
				
				if(NAME_PROPERTY.equals(property))
				{	
					if(L2VoltageChannels.containsChannel(((EditableTableItem)element).key))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				
				if (property.equals(INDEX_PROPERTY) ||
					property.equals(MODULE_PROPERTY) ||
					property.equals(KEY_PROPERTY)) 
				{
					return false; // These columns identify the channel, they are not editable.
				}
								
				return true;
			}

			// Values go to the editors as the row's strings: the combo selects the matching name
			// and the text editor shows the number.
			public Object getValue(Object element, String property) 
			{
				if (element == null || property == null) 
					return "";
				
				if (NAME_PROPERTY.equals(property)) 
				{
					return ((EditableTableItem)element).name;
				}
				else if (LATENCY_PROPERTY.equals(property)) 
				{
					return ((EditableTableItem)element).latency;
				}
				else if (READTIME_PROPERTY.equals(property)) 
				{
					return ((EditableTableItem)element).readTime;
				}
				
				return "";
			}
			
			public void modify(Object element, String property, Object newValue) 
			{
				if(newValue == null || element == null || property == null)
					return;
				
				// Unlike canModify and getValue, modify receives the TableItem itself, so the row
				// object is taken from its data.
				EditableTableItem data = (EditableTableItem)((TableItem)element).getData();

				if (NAME_PROPERTY.equals(property))
				{
					data.name = newValue.toString(); // Set the name from the value
					// The combo only offers names from VALUE_SET, so the name is looked up to get
					// the key stored in the row and the model.
					data.key = L2VoltageChannels.getVoltageChannelFromName(data.name).getKey();
					// The model takes the new key at the row's 0-based position, as for latency.
					String[] types = instrument.getChannelTypes();
					// A row index of "3" writes position 2 of the model's type array.
					types[Integer.parseInt(data.index) - 1] = data.key;
					instrument.setChannelTypes(types);
				}
				else if(LATENCY_PROPERTY.equals(property))
				{
					try{
						
						// Non-numeric text is dropped by the empty catch, and zero or negative
						// numbers fail the check below. Either way the row and model keep their
						// old values: "0" is ignored, while "12" is stored.
						Integer number = Integer.parseInt(newValue.toString());
						
						if(number.intValue() > 0)
						{
							data.latency = number.toString();
							instrument.setChannelLatency(Integer.parseInt(data.index) - 1, number);
							// The tab recomputes its total from the updated per-channel latencies.
							factoryTab.updateSystemLatency();
						}
					}catch(NumberFormatException e){}
				}
				else if(READTIME_PROPERTY.equals(property))
				{
					try{
						
						Integer number = Integer.parseInt(newValue.toString());
						
						if(number.intValue() > 0)
						{
							data.readTime = number.toString();
							instrument.setChannelReadTime(Integer.parseInt(data.index) - 1, number);
							// Same rule as latency, and the tab then recomputes its read-time
							// total.
							factoryTab.updateSystemReadTime();
						}
					}catch(NumberFormatException e){}
				}

            	// Refreshes even when an edit was rejected, so the row shows its unchanged value
            	// again.
            	viewer.refresh(data);
            }
        });
	 
		// The Name column only allows a list of strings; latency and read time are free text for developers
	    ComboBoxViewerCellEditor cellEditor = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
	    cellEditor.setContentProvider(new ArrayContentProvider());
	    cellEditor.setLabelProvider(new LabelProvider());
	    cellEditor.setInput(VALUE_SET);
	    // Positions match the columns, and null means the column has no editor.
	    viewer.setCellEditors(new CellEditor[] {null, null, null, cellEditor, 
	    		isDeveloper ? new TextCellEditor(parent) : null, 
	    		isDeveloper ? new TextCellEditor(parent) : null
	    });
	        
	    // These strings are what the cell modifier receives as property, tying each column to a
	    // branch in canModify, getValue and modify.
	    viewer.setColumnProperties(new String[] {INDEX_PROPERTY, 
	    											MODULE_PROPERTY, 
	    											KEY_PROPERTY, 
	    											NAME_PROPERTY,
	    											LATENCY_PROPERTY,
	    											READTIME_PROPERTY
	    });
	}
	
    /**
     * Holds one displayed row. Index is 1-based and is the only link back to the row's position in
     * the model arrays.
     */
    private class EditableTableItem 
	{
		public String module;
		public String index;
		public String key;
		public String name;
		public String latency;
		public String readTime;

        public EditableTableItem(Integer index, Integer address, String key, String name, Integer latency, Integer readTime) 
        {
            this.index = index.toString();
            // The module column shows the channel's address.
            this.module = address.toString();
            this.key = key;
            this.name = name;
            this.latency =latency.toString();
            this.readTime =readTime.toString();
        }
    }
}
