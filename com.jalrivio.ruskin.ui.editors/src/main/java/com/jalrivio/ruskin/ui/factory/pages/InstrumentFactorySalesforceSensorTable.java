/*
 * Builds an editable three-column SWT table of part, revision and serial values for a
 * ClientFactoryModel and writes edits back to the sub-assembly info of its sfDescription. The
 * constructor runs buildControls, which creates the table and its JFace viewer, attaches content,
 * label and cell-modifier support, loads rows from the model as viewer input, then adds a context
 * menu that inserts and removes rows. Rows are EditableTableItem objects shared by the viewer, the
 * label provider and the cell modifier. Each completed cell edit rebuilds the model's sub-assembly
 * list from every row currently in the table.
 */
package com.jalrivio.ruskin.ui.factory.pages;

import com.jalrivio.ruskin.core.factory.ClientFactoryModel;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class InstrumentFactorySalesforceSensorTable {
	private Composite parent;
	private TableViewer tableViewer;
	private static final String PART_PROPERTY = "Sensor";
	private static final String SERIAL_PROPERTY = "Serial";
	/**
	 * Pixel widths for the Sensor and Serial columns, read by index in buildAndLayoutTable; their
	 * sum, 160, equals the table's width hint.
	 */
	private Integer[] columnWidths  = new Integer[] {80,80};
	private IAction removeRowAction;
	private Table table;
	private ClientFactoryModel instrument;
	/**
	 * Sensor rows as arrays of name then serial, first read from the model and then rebuilt by
	 * modify after each edit.
	 */
	private Object[] sensorInfo;
	/**
	 * Viewer input holding the EditableTableItem rows built by getCurrentSensorInfo.
	 */
	private Object[] tableConent;
	public InstrumentFactorySalesforceSensorTable(Composite parent, ClientFactoryModel instrument){
		this.instrument = instrument;
		this.parent = parent;
		buildControls();
	}

	private void buildControls() {
		table = new Table(parent,SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer = buildAndLayoutTable(table);
		attachContentProvider(tableViewer);
        attachLabelProvider(tableViewer);
        attachCellEditors(tableViewer,table);
        // Rows must be loaded before setInput, and setInput must run before the item count below
        // so that Remove Row matches the loaded rows: one row leaves it disabled, two or more
        // enable it.
        getCurrentSensorInfo();
        tableViewer.setInput(tableConent);
		MenuManager contextMenuManager = new MenuManager();
		contextMenuManager.add(new NewRowAction());
		removeRowAction = new RemoveRowAction();
		if (table.getItems().length > 1){
			removeRowAction.setEnabled(true);
		} else {
			removeRowAction.setEnabled(false);
		}
		contextMenuManager.add(removeRowAction);
		Menu menu = contextMenuManager.createContextMenu(table);
		table.setMenu(menu);
	}
	private TableViewer buildAndLayoutTable(Table table) {
		TableViewer subAssembliesTableViewer = new TableViewer(table);
		// No extra space is grabbed in either direction, so the 160 by 100 hints decide the
		// table's size.
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.minimumWidth =160;
		data.widthHint = 160;
		data.heightHint = 100;
		table.setLayoutData(data);
		TableColumn partColumn = new TableColumn(table,SWT.CENTER);
		partColumn.setText("Sensor");
		partColumn.setWidth(columnWidths[0]);
		TableColumn serialColumn = new TableColumn(table,SWT.CENTER);
		serialColumn.setText("Serial");
		serialColumn.setWidth(columnWidths[1]);
		table.setHeaderVisible(true);		
		table.setLinesVisible(true);

		


		return subAssembliesTableViewer;
	}

	private void getCurrentSensorInfo() {
		// This value is only tested for null; sensor rows load only when both it and the sensor
		// info are non-null.
		Object subAssembly = instrument.sfDescription.getSubAssemlyInfo();
		
		// Each element must be an Object[] holding at least two Strings, name then serial; any
		// other shape fails on the casts or indexing below.
		sensorInfo = (Object[])(instrument.sfDescription.getSensorInfo());
		if (subAssembly != null && sensorInfo != null ){
			tableConent = new Object[sensorInfo.length];
			for (int i = 0; i < sensorInfo.length; i++){
			Object[] item = (Object[]) sensorInfo[i];			
			// A null name or serial becomes a single space, so the label provider and text editors
			// get a String for loaded rows.
			tableConent[i] = new EditableTableItem((item[0] != null ? (String) item[0] : " ") ,(item[1] != null ? (String) item[1] : " "));
			}
		} else {
			// With no model data the table starts with one placeholder row, which reaches the
			// model only after a cell edit.
			tableConent = new Object[] {new EditableTableItem("sensor","serial")};
			
		}
		
	}
	private void attachLabelProvider(final TableViewer tableViewer_In) {
		tableViewer_In.setLabelProvider(new ITableLabelProvider(){

			public void addListener(ILabelProviderListener listener) {
				
			}

			public void dispose() {
				
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
				
			}

			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			// Column 0 shows the name and column 1 the serial; the default text appears only for
			// an index beyond the two built columns.
			public String getColumnText(Object element, int columnIndex) {
				switch(columnIndex){
				case 0:
					return ((EditableTableItem)element).name;
				case 1:
					return ((EditableTableItem)element).serialNumber;
				default:
						return "Invalid column: " + columnIndex;
				}
			}
		});		
	}

	/**
	 * Mutable row object whose fields cell edits change in place; the viewer tracks each row by
	 * this instance.
	 */
	private class EditableTableItem {
        public String name;
        public String serialNumber;
        public EditableTableItem(String name, String serialNumber) {
            this.name = name;
            this.serialNumber = serialNumber;
           
        }        
    }

	private void attachContentProvider(final TableViewer tableViewer_In) {
		tableViewer_In.setContentProvider(new IStructuredContentProvider(){

			public void dispose() {
				
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				
			}

			// The input is the tableConent array itself, so its elements become the rows in order.
			public Object[] getElements(Object inputElement) {
				return (Object[]) inputElement;
			}

		});
	}

	
	
	private void attachCellEditors(final TableViewer tableViewer_In, Composite parent_In) {
		tableViewer_In.setCellModifier(new ICellModifier(){

			public boolean canModify(Object element, String property) {
				return true;
				 
			}

			// Any property other than Sensor, which in practice is Serial, returns the serial
			// number.
			public Object getValue(Object element, String property) {
				if (PART_PROPERTY.equals(property))
					return (((EditableTableItem)element).name);
				else 
					return (((EditableTableItem)element).serialNumber);
			}

			public void modify(Object element, String property, Object value) {
				// JFace passes the SWT TableItem here rather than the row, so the row is read from
				// its data.
				TableItem tableItem = (TableItem)element;
				EditableTableItem data = (EditableTableItem)tableItem.getData();
				if (PART_PROPERTY.equals(property)){
					data.name = value.toString();
				} else  {
					data.serialNumber = value.toString();
				}
				
				// Redraws the edited row with its new text.
				tableViewer_In.refresh(data);
				// Write all rows back to the model after every edit
				TableItem[] tableItems = table.getItems();
				// The model list is rebuilt in display order from every row, including menu-added
				// ones; two rows give two arrays of name and serial.
				sensorInfo = new Object[tableItems.length];
				for (int i = 0; i<tableItems.length; i++){
					EditableTableItem item = (EditableTableItem)tableItems[i].getData();
					
					sensorInfo[i] = (new String[] {item.name ,item.serialNumber});
				}
				instrument.sfDescription.setSensorInfo(sensorInfo);
				
			}

		});
		// One text editor per column, in the same order as the property names set next, which the
		// modifier compares against.
		tableViewer_In.setCellEditors(new CellEditor[] { new TextCellEditor(parent_In) , 
				                                new TextCellEditor(parent_In) });
		tableViewer_In.setColumnProperties(new String[] { PART_PROPERTY, SERIAL_PROPERTY});


	}

	private class NewRowAction extends Action{

		public NewRowAction() {
			super("Insert New Row");
			
		}

		@Override
		public void run() {
			// New rows carry placeholder text and go at the end; they reach the model only when a
			// later cell edit rewrites all rows.
			EditableTableItem item = new EditableTableItem("sensor", "serial");
			tableViewer.add(item);	
			if (table.getItems().length > 1){
				removeRowAction.setEnabled(true);
			}			
		}
		
	}
	private class RemoveRowAction extends Action{

		public RemoveRowAction() {
			super("Remove Row");
			
		}

		@Override
		public void run() {
			// Only the first selected row is removed; with nothing selected the action does
			// nothing.
			TableItem[] items = table.getSelection();
			if (items != null && items.length > 0 ){
				EditableTableItem item = (EditableTableItem) (table.getSelection()[0].getData());
				tableViewer.remove(item);
				// Disabling below two rows keeps at least one row: removing from two rows leaves
				// one and turns the action off.
				if (table.getItems().length < 2 ){
					removeRowAction.setEnabled(false);
				}			
			}
		}
		

	}
	
}
