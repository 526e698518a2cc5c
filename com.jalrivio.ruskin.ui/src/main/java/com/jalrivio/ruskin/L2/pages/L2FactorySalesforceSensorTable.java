/*
 * Builds an editable two-column SWT table of sensor name and serial pairs, loads it from the
 * model's sensor info, and writes the rows back to the model after each cell edit. The constructor
 * calls buildControls, which creates the table, attaches the content, label and cell-editing
 * support, loads the rows, sets them as the viewer input, and adds a right-click menu for
 * inserting and removing rows. Each row is an EditableTableItem. The "<sensor>" and "<serial>"
 * texts mark unfilled cells: they open blank in the editor, and they come back when an edit leaves
 * a cell empty. Every edit rebuilds the whole sensor array from the table's items in display
 * order.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.factory.L2FactoryModel;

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

public class L2FactorySalesforceSensorTable {
	private Composite parent;
	private TableViewer tableViewer;
	private static final String PART_PROPERTY = "Sensor";
	private static final String SERIAL_PROPERTY = "Serial";
	/**
	 * Column widths in pixels, in column order (Sensor, then Serial); together they add up to the
	 * 160 used as the layout width hint.
	 */
	private Integer[] columnWidths = { 80, 80 };
	private IAction removeRowAction;
	private Table table;
	private L2FactoryModel instrument;
	/**
	 * getValue and modify compare cells against these two strings, so a cell holding exactly this
	 * text opens empty in the editor, and a cell cleared by an edit gets the text back.
	 */
	private String defaultSensorText = "<sensor>";
	private String defaultSerialText = "<serial>";
	
	/**
	 * One entry per row, each an array whose first two elements are the sensor name and serial; it
	 * is read from the model on load and rebuilt before every write-back.
	 */
	private Object[] sensorInfo;
	/**
	 * Array of EditableTableItem rows given to the viewer as its input; getCurrentSensorInfo fills
	 * it before setInput.
	 */
	private Object[] tableConent;

	public L2FactorySalesforceSensorTable(Composite parent,
			L2FactoryModel instrument) {
		this.instrument = instrument;
		this.parent = parent;
		buildControls();
	}

	/**
	 * Creates the table viewer.
	 */
	private void buildControls() {
		table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);

		tableViewer = buildAndLayoutTable(table);
		attachContentProvider(tableViewer);
		attachLabelProvider(tableViewer);
		attachCellEditors(tableViewer, table);
		// Rows must be loaded after the providers and editors are attached and before setInput,
		// because setInput at once asks the content and label providers to render tableConent.
		getCurrentSensorInfo();
		tableViewer.setInput(tableConent);

		MenuManager manager = new MenuManager();
		manager.add(new NewRowAction());
		removeRowAction = new RemoveRowAction();
		// Remove is enabled only when there is more than one row; together with the checks in the
		// two actions, this keeps the menu from removing the last row. For example, a single
		// default row leaves Remove disabled.
		if (table.getItems().length > 1)
			removeRowAction.setEnabled(true);
		else
			removeRowAction.setEnabled(false);
		manager.add(removeRowAction);
		Menu menu = manager.createContextMenu(table);
		table.setMenu(menu);
	}

	private TableViewer buildAndLayoutTable(Table table) {
		TableViewer tableViewer = new TableViewer(table);
		// Fills its cell but takes no extra space; the width is fixed near 160 (two 80 px columns)
		// and the height hint is 100.
		GridData tableData = new GridData(SWT.FILL,
				SWT.FILL, false, false);
		tableData.minimumWidth = 160;
		tableData.widthHint = 160;
		tableData.heightHint = 100;
		table.setLayoutData(tableData);

		final TableColumn partColumn = new TableColumn(table, SWT.CENTER);
		partColumn.setText(PART_PROPERTY);
		partColumn.setWidth(columnWidths[0]);
		final TableColumn serialColumn = new TableColumn(table, SWT.CENTER);
		serialColumn.setText(SERIAL_PROPERTY);
		serialColumn.setWidth(columnWidths[1]);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		return tableViewer;
	}
	
	private void getCurrentSensorInfo() {
		// Saved rows are loaded only when both the sub-assembly info and the sensor info are
		// non-null; otherwise the table starts with one placeholder row. A null name or serial
		// becomes a single space; for example, {{"T1", null}} gives one row showing "T1" and " ".
		Object o = instrument.sfDescription.getSubAssemlyInfo();
		sensorInfo = (Object[])instrument.sfDescription.getSensorInfo();
		if (o != null && sensorInfo != null) {
			tableConent = new Object[sensorInfo.length];
			for (int i=0; i<sensorInfo.length; i++) {
				Object[] obj = (Object[])sensorInfo[i];
				tableConent[i] = new EditableTableItem(obj[0]!=null ? (String)obj[0] : " ", obj[1]!=null ? (String)obj[1] : " ");
			}
		}
		else {
			tableConent = new Object[]{new EditableTableItem(defaultSensorText, defaultSerialText)};
		}
	}

	/**
	 * Create the classes that renders the individual cells.
	 */
	@SuppressWarnings("rawtypes")
	private void attachLabelProvider(TableViewer tableViewer) {
		tableViewer.setLabelProvider(new ITableLabelProvider() {
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			// Column indexes follow the order the columns were created in: 0 is the name and 1 is
			// the serial.
			public String getColumnText(Object element, int columnIndex) {
				final EditableTableItem editableTableItem = (EditableTableItem) element;

				switch (columnIndex) {
				case 0:
					return editableTableItem.name;
				case 1:
					return editableTableItem.serialNumber;
				default:
					return "Invalid column: " + columnIndex;
				}
			}

			public void addListener(ILabelProviderListener arg0) {
			}

			public void dispose() {
			}

			public boolean isLabelProperty(Object arg0, String arg1) {
				return false;
			}

			public void removeListener(ILabelProviderListener arg0) {
			}
		});
	}

	/**
	 * Attach the provider that supplies the rows from the input array
	 */
	@SuppressWarnings("rawtypes")
	private void attachContentProvider(TableViewer tableViewer) {
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				// The input is the Object[] itself, so each element of the array becomes one row.
				return (Object[]) inputElement;
			}

			public void dispose() {
			}

			public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
			}
		});

	}

	/**
	 * Attach the TextCellEditors to each column
	 */
	private void attachCellEditors(final TableViewer viewer, Composite parent) {

		viewer.setCellModifier(new ICellModifier() {
			public boolean canModify(Object element, String property) {
				return true;
			}

			// The property is the column property string from setColumnProperties; any property
			// other than Sensor is treated as Serial.
			public Object getValue(Object element, String property) {
				if (PART_PROPERTY.equals(property)) {
					if (((EditableTableItem) element).name.equals(defaultSensorText))
						return "";
					else 
						return ((EditableTableItem) element).name;
				}else {
					if (((EditableTableItem) element).serialNumber.equals(defaultSerialText))
						return "";
					else 
						return ((EditableTableItem) element).serialNumber;
				}
			}

			public void modify(Object element, String property, Object value) {
				// The modifier receives the TableItem rather than the row object, so the row is
				// taken from its data.
				final EditableTableItem editableTableItem = (EditableTableItem) ((TableItem) element)
						.getData();
				if (PART_PROPERTY.equals(property)) {
					// Clearing a cell restores the placeholder; for example, deleting "T1" shows
					// "<sensor>" again.
					if (value.equals(""))
						value = defaultSensorText;
					editableTableItem.name = value.toString();

				}else {
					if (value.equals(""))
						value = defaultSerialText;
					editableTableItem.serialNumber = value.toString();
				}

				viewer.refresh(editableTableItem);
				TableItem[] tableItems = table.getItems();

				// Rebuilding from every table item also picks up rows that were inserted or
				// removed through the menu since the last edit; each entry becomes a two-element
				// String[] of name and serial.
				sensorInfo = new Object[tableItems.length];
				for (int i=0; i<tableItems.length; i++) {
					EditableTableItem temp = (EditableTableItem)tableItems[i].getData();
					sensorInfo[i] = new String[]{temp.name, temp.serialNumber};
				}
				instrument.sfDescription.setSensorInfo(sensorInfo);
			}
		});

		// The editor order must match the column properties, so column 0 is edited as Sensor and
		// column 1 as Serial.
		viewer.setCellEditors(new CellEditor[] {
				new TextCellEditor(parent), new TextCellEditor(parent) });
		viewer.setColumnProperties(new String[] { PART_PROPERTY,
				SERIAL_PROPERTY });
	}

	/**
	 * Mutable row object; modify changes its fields in place, and the label provider reads them.
	 */
	private class EditableTableItem {
		public String name;
		public String serialNumber;

		public EditableTableItem(String name, String serialNumber) {
			this.name = name;
			this.serialNumber = serialNumber;
		}
	}

	private class NewRowAction extends Action {
		public NewRowAction() {
			super("Insert New Row");
		}

		/**
		 * Adds a placeholder row at the end and enables Remove once there are at least two rows.
		 */
		public void run() {
			EditableTableItem item = new EditableTableItem(defaultSensorText, defaultSerialText);
			tableViewer.add(item);
			if (table.getItems().length > 1)
				removeRowAction.setEnabled(true);
		}
	}

	private class RemoveRowAction extends Action {
		public RemoveRowAction() {
			super("Remove Row");

		}

		/**
		 * Removes only the first selected row, and only from the viewer; the model's sensor info
		 * is rebuilt from the remaining rows at the next cell edit.
		 */
		public void run() {
			TableItem[] items = table.getSelection();
			if (items != null && items.length > 0) {

				EditableTableItem item = (EditableTableItem) table
						.getSelection()[0].getData();
				tableViewer.remove(item);
				// Disables Remove when a single row remains, so that row stays.
				if (table.getItems().length < 2)
					removeRowAction.setEnabled(false);
			}
		}
	}


}
