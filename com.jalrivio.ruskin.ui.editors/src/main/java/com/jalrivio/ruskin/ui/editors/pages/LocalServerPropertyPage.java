/*
 * Shows the transports reported by RBRManager as a checkable table, one row per port with its
 * status, an RF latency spinner, an RS-485 checkbox and, when the FACTORYAUTHENTICATION preference
 * is true, a factory checkbox. createFormContent builds the section and table, then starts a
 * polling runnable that calls updateUI about every half second. updateUI queues work on the
 * display thread: it rebuilds the table whenever the set of port names changes, then refreshes
 * check states and status text. Checking a row or changing an editor writes per-port entries into
 * the plugin preference store and calls into RBRManager. runthreads, refreshvalues and
 * pauseRefresh are shared with the polling thread, and dispose or widgetDisposed clear the first
 * two to end polling.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportEnum;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class LocalServerPropertyPage extends FormPage implements DisposeListener {
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Display.getCurrent returns null off the UI thread, so this class must first be loaded on the
	 * display thread or this initializer fails.
	 */
	private static Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	private static String NO_PORTS_AVAILABLE = Messages.LocalServerPropertyPage_NO_PORTS_AVAILABLE;
	private static String PORT_HEADING = Messages.LocalServerPropertyPage_PORT_HEADING;
	private static String SERIAL_PORTS_HEADING = Messages.LocalServerPropertyPage_SERIAL_PORTS_HEADING;
	private static String STATUS_HEADING = Messages.LocalServerPropertyPage_STATUS_HEADING;
	private static String RFLATENCY_HEADING = Messages.LocalServerPropertyPage_RFLATENCY_HEADING;
	private static String FACTORY_HEADING = "Factory";
	private static String RS485_HEADING = Messages.LocalServerPropertyPage_RS485_HEADING;

	/**
	 * Keys in this store include each port name (enabled flag), name plus RF_KEY (latency), name
	 * plus RS485_KEY, name plus FACTORY_KEY, and the indexed list port0..portN-1 counted by
	 * NUMBER_OF_PORTS.
	 */
	private static final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
	public static String RF_KEY = "RF";
	/**
	 * The spinner maximum is 8 by default and 2 when the port's instrument name contains "HEM".
	 */
	private static int RF_LATENCY_LOGGERMAX = 8;
	private static int RF_LATENCY_HEMMAX = 2;
	public static String FACTORY_KEY = "FACTORY";
	public static String RS485_KEY = "485";

	/**
	 * Both flags are written on the UI thread and read by the polling thread, hence volatile;
	 * runthreads ends the loop, refreshvalues only skips updateUI calls.
	 */
	private volatile boolean runthreads;
	private volatile boolean refreshvalues;
	private MonitorSerialPortsThread monitorSerialPortsThread;

	private Display display;
	private Table table;
	private Composite parentComposite;
	private Section portSection;
	private boolean valueChanged = false;
	/**
	 * Set on the UI thread and read by the polling thread after its sleep, adding one extra second
	 * of delay once.
	 */
	private volatile boolean pauseRefresh = false;

	public LocalServerPropertyPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	@Override
	protected void createFormContent(IManagedForm mform) {
		ScrolledForm form = mform.getForm();
		display = PlatformUI.getWorkbench().getDisplay();

		form.getBody().setLayout(new GridLayout(1, true));
		form.getBody().setLayoutData(new GridData());

		parentComposite = new Composite(form.getBody(), SWT.NONE);
		parentComposite.setLayout(new GridLayout(1, true));
		GridData parentdata = new GridData(SWT.LEFT, SWT.TOP, true, false);
		parentdata.heightHint = 300;
		parentComposite.setLayoutData(parentdata);
		parentComposite.setBackground(WHITE);

		portSection = this.getManagedForm().getToolkit().createSection(parentComposite, Section.TITLE_BAR);
		portSection.setText(SERIAL_PORTS_HEADING);
		GridData portsectiondata = new GridData(SWT.FILL, SWT.FILL, true, false);
		portsectiondata.horizontalSpan = 1;
		portSection.setLayoutData(portsectiondata);
		portSection.setLayout(new FillLayout());

		// The table must exist before any queued updateUI runnable runs, because that runnable
		// starts by calling table.isDisposed.
		createTable();

		runthreads = true;
		refreshvalues = true;
		monitorSerialPortsThread = new MonitorSerialPortsThread();
		new Thread(monitorSerialPortsThread).start();
		updateUI();

	}


	/**
	 * Create a table
	 */
	private void createTable() {
		// Column widths are estimated at 7 pixels per character; for a longest name "COM12" the
		// port column is 5*7+40 = 75, the status column is always 30*7+20 = 230, and with no
		// transports the name length stays 10, giving 110.
		int CHAR_WIDTH = 7;
		Integer nameLength = 10;
		Integer statusLength = 30;

		Object[] transportStatus = null;
		transportStatus = RBRManager.getInstance().getTransportsStatus();
		// With transports present the length restarts at 0, so the widest real name decides the
		// width even when shorter than 10.
		if (transportStatus.length != 0) {
			nameLength = 0;
		}
		for (int i = 0; i < transportStatus.length; i++) {
			Object[] result = (Object[]) transportStatus[i];

			if (((String) result[0]).length() > nameLength) {
				nameLength = ((String) result[0]).length();
			}
		}
		Integer nameColWidth = (nameLength * CHAR_WIDTH) + 40;
		Integer statusColWidth = (statusLength * CHAR_WIDTH) + 20;

		int sectionHeight = portSection.getSize().y;
		int sectionWidth = portSection.getSize().x;
		int sectionY = portSection.getLocation().y;
		int sectionX = portSection.getLocation().x;

		table = this.getManagedForm().getToolkit().createTable(parentComposite, SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION);
		GridData tableData = new GridData(SWT.FILL, SWT.TOP, false, false);
		tableData.heightHint = 500;
		table.setLayoutData(tableData);
		table.setLocation(sectionX, sectionHeight + sectionY + 1);
		// Gives NUMBER_OF_PORTS a default of 0 so the uncheck path reads 0 before any port has
		// been recorded.
		dataStore.setDefault("NUMBER_OF_PORTS", 0);

		// The listener detaches itself while handling and reattaches at the end, so no nested
		// Selection event reaches it meanwhile.
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				table.removeListener(SWT.Selection, this);
				if (event.detail == SWT.CHECK) {
					// Makes the next refresh pass leave the checked state of the first row it
					// reaches untouched, then makes the polling thread pause for one second.
					valueChanged = true;
					TableItem item = (TableItem) event.item;

					String comPort = item.getText(0);
					String preferenceName = comPort;
					int numberOfPorts;
					String comPortKey;
					int comPortFound;

					if (item.getChecked()) {
						debugLogger.info("Enabling use of " + comPort);
						RBRManager.getInstance().enableTransportByName(comPort);
						dataStore.setValue(preferenceName, true);
					} else {
						debugLogger.info("Disabling use of " + comPort);
						// Simulated transports are removed outright instead of disabled, so the
						// next refresh drops their row and rebuilds the table.
						if (comPort.toLowerCase().contains("simulated")) {
							RBRManager.getInstance().removeTransportByName(comPort);
						} else {
							RBRManager.getInstance().disableTransportByName(comPort);
						}
						// Unchecked ports are kept in an indexed list; e.g. with NUMBER_OF_PORTS
						// 2, port0 COM3 and port1 COM5, unchecking COM7 finds no case-insensitive
						// match, writes port2=COM7 and COM7=false, and sets the count to 3.
						numberOfPorts = dataStore.getInt("NUMBER_OF_PORTS");
						comPortKey = "port" + numberOfPorts;
						comPortFound = 0;
						// The search stops at the first match, so a port already listed is only
						// marked false and never added twice.
						for (int i = 0; i < numberOfPorts && comPortFound == 0; i++) {
							if (comPort.equalsIgnoreCase(dataStore.getString("port" + i))) {
								comPortFound = 1;
								dataStore.setValue(preferenceName, false);
							}
						}
						if (comPortFound == 0) {
							// Create port in data store for checking next load of dmm
							dataStore.setDefault(comPortKey, "");
							dataStore.setValue(comPortKey, comPort);
							// Making true the default keeps false a non-default value, so the
							// store records it explicitly.
							dataStore.setDefault(preferenceName, true);
							dataStore.setValue(preferenceName, false);
							numberOfPorts++;
							dataStore.setValue("NUMBER_OF_PORTS", numberOfPorts);
						}
					}
				}
				table.addListener(SWT.Selection, this);
			}
		});

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// Column indexes matter to the editors: 0 port, 1 status, 2 RF latency, 3 RS-485, and 4
		// factory only when FACTORYAUTHENTICATION is true.
		TableColumn column1 = new TableColumn(table, SWT.LEFT);
		column1.setText(PORT_HEADING);
		column1.setWidth(nameColWidth);

		TableColumn column2 = new TableColumn(table, SWT.LEFT);
		column2.setText(STATUS_HEADING);
		column2.setWidth(statusColWidth);

		TableColumn column3 = new TableColumn(table, SWT.LEFT);
		column3.setText(RFLATENCY_HEADING);
		column3.setWidth(100);

		TableColumn column4 = new TableColumn(table, SWT.LEFT);
		column4.setText(RS485_HEADING);
		column4.setWidth(60);

		if (dataStore.getBoolean("FACTORYAUTHENTICATION")) {
			TableColumn column5 = new TableColumn(table, SWT.LEFT);
			column5.setText(FACTORY_HEADING);
			column5.setWidth(60);
		}
		table.setSize(sectionWidth, 275);
	}

	/**
	 * synchronized only covers posting the runnable; the work itself runs later on the display
	 * thread.
	 */
	public synchronized void updateUI() {
		display.asyncExec(new Runnable() {
			public void run() {
				// The page may have been closed between posting and running, leaving the table
				// disposed.
				if (table.isDisposed()) {
					return;
				}

				Object[] transportStatus = null;
				transportStatus = RBRManager.getInstance().getTransportsStatus();

				// With no transports a single grayed placeholder row with an empty name is shown;
				// finding that row on later passes avoids rebuilding the table every half second.
				if (transportStatus.length == 0) {
					if (getTableItem("") == null) {
						table.dispose();
						createTable();
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(0, "");
						item.setChecked(false);
						item.setText(1, NO_PORTS_AVAILABLE);
						item.setGrayed(true);
					}
					return;
				}

				// Check if the statusList is the same as the table
				TableItem[] items = table.getItems();
				boolean addItems = false;
				Vector<String> itemsinstatuslist = new Vector<String>(0);

				// Check if all of the ports in statusList are in that table
				for (int i = 0; i < transportStatus.length; i++) {
					Object[] result = (Object[]) transportStatus[i];
					String name = (String) result[0];
					itemsinstatuslist.add(name);
					boolean found = false;
					for (int j = 0; j < items.length; j++) {
						if (items[j].getText(0).equals(name)) {
							found = true;
							break;
						}
					}
					if (!found) {
						addItems = true;
					}
				}

				// Check if all of the ports in the table are in the statusList
				boolean removeItems = false;
				for (int j = 0; j < items.length; j++) {
					if (!itemsinstatuslist.contains(items[j].getText(0))) {
						removeItems = true;
					}
				}

				// Need to remove items or add them
				if (removeItems || addItems) {
					table.dispose();
					createTable();
				}

				for (int i = 0; i < transportStatus.length; i++) {

					Object[] result = (Object[]) transportStatus[i];
					String name = (String) result[0];

					// Find the item; if not found, add it
					TableItem item = getTableItem(name);

					// Only new rows get editors, each initialized from its stored preference and
					// tied to a listener that writes back under the same key.
					if (item == null) {
						int rfLatencyMax = RF_LATENCY_LOGGERMAX;
						// An HEM instrument on this port gets a smaller maximum latency
						ITransport transport = RBRManager.getInstance().getTransportByName(name);
						// The transport looked up by name is dereferenced directly, so every
						// listed name must resolve to a transport.
						if (transport.getInstrument() != null && transport.getInstrument().getInstrumentName().contains("HEM")) {
							rfLatencyMax = RF_LATENCY_HEMMAX;
						}

						item = new TableItem(table, SWT.NONE);
						item.setText(0, name);

						TableEditor rfeditor = new TableEditor(table);
						Spinner sb = new Spinner(table, SWT.CHECK);
						sb.setMinimum(0);
						sb.setMaximum(rfLatencyMax);
						sb.pack();
						rfeditor.minimumWidth = sb.getSize().x;
						rfeditor.horizontalAlignment = SWT.LEFT;
						rfeditor.setEditor(sb, item, 2);
						sb.addModifyListener(new SpinnerModifyListener(name));

						String preferencename = name + RF_KEY;
						sb.setSelection(dataStore.getInt(preferencename));
						TableEditor rs485editor = new TableEditor(table);
						Button rs485Button = new Button(table, SWT.CHECK);
						preferencename = name + RS485_KEY;
						rs485Button.setSelection(dataStore.getBoolean(preferencename));
						rs485Button.pack();
						rs485editor.minimumWidth = rs485Button.getSize().x;
						rs485editor.horizontalAlignment = SWT.LEFT;
						rs485editor.setEditor(rs485Button, item, 3);
						rs485Button.addSelectionListener(new RS485CheckListener(name));

						if (dataStore.getBoolean("FACTORYAUTHENTICATION") && !name.toLowerCase().contains("simulated")) {
							TableEditor factoryeditor = new TableEditor(table);
							Button factoryButton = new Button(table, SWT.CHECK);
							preferencename = name + FACTORY_KEY;
							factoryButton.setSelection(dataStore.getBoolean(preferencename));
							factoryButton.pack();
							factoryeditor.minimumWidth = factoryButton.getSize().x;
							factoryeditor.horizontalAlignment = SWT.LEFT;
							factoryeditor.setEditor(factoryButton, item, 4);
							factoryButton.addSelectionListener(new FactoryCheckListener(name));
						}
					} else if (dataStore.getBoolean("FACTORYAUTHENTICATION") && !name.toLowerCase().contains("simulated")) {
						String preferencename = name + FACTORY_KEY;
						Object[] objects = (Object[]) item.getData();
						if (objects != null && ((Button) objects[4]).getSelection() != dataStore.getBoolean(preferencename)) {
							RBRManager.getInstance().switchToFromFactory(name);
							((Button) objects[4]).setSelection(dataStore.getBoolean(preferencename));
						}
					}
					// After a user toggle only the first row processed skips its check update;
					// clearing the flag here means later rows are updated as usual.
					if (!valueChanged) {
						String status = (String) result[2];
						if (status == null) {
							// A null status is replaced in the result array, so the text written
							// below shows DISABLED while the checked state comes from the Boolean
							// at index 1.
							result[2] = (TransportEnum.DISABLED).toString();
						}
						if (status != null && status.toLowerCase().contains("port in use")) {
							item.setChecked(true);
						} else {
							item.setChecked(((Boolean) result[1]).booleanValue());
						}
					} else {
						valueChanged = false;
						pauseRefresh = true;
					}

					item.setText(1, (String) result[2]);

				}
			}
		});
	}


	/**
	 * Linear search on exact column-0 text; returns null when no row matches, which callers treat
	 * as "add a row".
	 */
	private TableItem getTableItem(String comPort) {
		TableItem[] items = table.getItems();
		TableItem item = null;
		for (TableItem i : items) {
			if (comPort.equals(i.getText(0))) {
				item = i;
				break;
			}
		}
		return item;
	}


	/**
	 * Clearing the flags lets the polling thread exit at its next loop check instead of queuing
	 * work for a dead table.
	 */
	@Override
	public void dispose() {
		super.dispose();
		refreshvalues = false;
		runthreads = false;
		if (parentComposite != null && !parentComposite.isDisposed()) {
			parentComposite.dispose();
		}
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		refreshvalues = false;
		runthreads = false;
	}

	/**
	 * Each pass sleeps 500 ms, plus one extra second once after pauseRefresh; interruptions are
	 * ignored and the loop simply continues.
	 */
	private class MonitorSerialPortsThread implements Runnable {
		public void run() {
			while (runthreads && !display.isDisposed()) {
				if (refreshvalues) {
					updateUI();
				}
				try {
					Thread.sleep(500);
					if (pauseRefresh) {
						pauseRefresh = false;
						Thread.sleep(1000);
					}
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	private class SpinnerModifyListener implements ModifyListener {
		private String port;

		public SpinnerModifyListener(String port) {
			this.port = port;
		}

		public synchronized void modifyText(final ModifyEvent e) {
			Spinner spinner = (Spinner) e.widget;
			if (spinner.isDisposed()) {
				return;
			}
			int rflatency = spinner.getSelection();
			String preferencename = port + RF_KEY;

			// Make sure something has changed before setting
			if (dataStore.getInt(preferencename) != rflatency) {
				dataStore.setValue(preferencename, rflatency);
				RBRManager.getInstance().setPortRFLatency(port, rflatency);
			}
		}
	}

	private class RS485CheckListener extends SelectionAdapter {
		private String port;

		RS485CheckListener(String port) {
			this.port = port;
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			String preferencename = port + RS485_KEY;
			dataStore.setValue(preferencename, ((Button) event.widget).getSelection());
		}
	}

	private class FactoryCheckListener extends SelectionAdapter {
		private String port;

		FactoryCheckListener(String port) {
			this.port = port;
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			String preferencename = port + FACTORY_KEY;
			dataStore.setValue(preferencename, ((Button) event.widget).getSelection());
			RBRManager.getInstance().switchToFromFactory(port);
		}
	}

}
