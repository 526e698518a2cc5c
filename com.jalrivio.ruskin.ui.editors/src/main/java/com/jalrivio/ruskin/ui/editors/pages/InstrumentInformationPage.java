/*
 * Builds and refreshes a form-editor page that shows a connected instrument's details, battery
 * voltage, channel table, outgoing data-socket control and manual-disconnect button.
 * createFormContent builds the property section, the channel table and the socket/disconnect
 * section in that order, then calls populate to fill them from the ClientLoggerModel and size the
 * channel column. update queries ranging modes and calibration on the calling thread and posts the
 * widget changes to the display thread with asyncExec; updateDisconnectButton and the
 * battery-voltage thread follow the same pattern. Fields such as firmwareVersion, measuredChannels
 * and isCalibrated are written by one step and read by later ones, so the build order matters.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.properties.dataset.CalibrationCoefficientProvider;
import com.jalrivio.ruskin.views.properties.dataset.ChannelColumn;
import com.jalrivio.ruskin.views.properties.dataset.ChannelNameProvider;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class InstrumentInformationPage extends RBRInstrumentFormPage
{
	/**
	 * Preference store that keeps the outgoing socket port, keyed by the instrument's serial ID
	 * plus a fixed suffix.
	 */
	IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private Logger debugLogger = Log4JLogger.getClientLogger();

	private final static String LOGGER_NAME = Messages.InstrumentInformationPage_LOGGER_NAME;
	private final static String CHANNELS = Messages.InstrumentInformationPage_CHANNELS;
	private final static String FIRMWARE_VERSION = Messages.InstrumentInformationPage_FIRMWARE_VERSION;
	private final static String CONNECTION_SPEED = Messages.InstrumentInformationPage_CONNECTION_SPEED;
	private final static String MANUAL_DISCONNECT = Messages.InstrumentInformationPage_MANUAL_DISCONNECT;
	private final static String MANUAL_DISCONNECT_TOOLTIP = Messages.InstrumentInformationPage_MANUAL_DISCONNECT_TOOLTIP;
	private final static String FW_UNSUPPORTED = Messages.InstrumentInformationPage_FW_UNSUPPORTED;

	/**
	 * ORANGE is allocated by this page, so dispose() releases it; WHITE and RED are system colours
	 * owned by the display. Display.getCurrent() is null off a UI thread, so the page has to be
	 * constructed on the display thread.
	 */
	private final Color ORANGE = new Color(Display.getCurrent(),
			RGBConstants.ORANGE);
	private final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	private final Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);

	/**
	 * Static store read once per build for the FACTORYAUTHENTICATION flag that decides whether the
	 * factory-mode button appears.
	 */
	private static final IPreferenceStore dataStore = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore();

	private Text baudText;
	private Table channelTable;
	private TableViewer channelTableViewer;

	private ClientLoggerModel instrument;
	private FormToolkit ftk;
	private Composite parent;
	private Composite loggerSectionComposite;
	private Label updateRuskinLabel;
	private Label isNotCalibratedLabel;

	private Text socket;
	private Button socketButton;
	private Label socketOpenMessageLabel;

	private Button manualDisconnectButton;

	private SocketTextBoxListener socketTextBoxListener;
	/**
	 * Written by populate and update and read by the asyncExec runnable in update, which hides the
	 * uncalibrated warning when it is true.
	 */
	private boolean isCalibrated;

	/**
	 * Cached by populate and read by index in update to get each channel's current short name.
	 */
	RuskinChannel[] measuredChannels = null;
	/**
	 * Cached in createLoggerPopertySection and reused by populate for the text and the
	 * unsupported-firmware colouring.
	 */
	private Double firmwareVersion;
	private Group detailsGroup;
	private Group powerGroup;
	private Text nameText;
	private Text serialText;
	private Text firmwareVersionText;
	private Text intPowerText;
	/**
	 * Created only when the instrument reports a battery voltage; otherwise it stays null, as does
	 * intPowerText.
	 */
	protected Button internalVoltageButton;

	public InstrumentInformationPage(FormEditor editor, String id, String title, ClientLoggerModel instrument)
	{
		super(editor, id, title, instrument);
		this.instrument = instrument;
	}

	@Override
	public void dispose()
	{
		super.dispose();

		// Only the colour this page allocated is released; disposing a system colour would affect
		// every widget that shares it.
		if(ORANGE != null && !ORANGE.isDisposed())
		{
			ORANGE.dispose();
		}
	}

	@Override
	protected void createFormContent(IManagedForm managedForm)
	{

		super.createFormContent(managedForm);
		final ScrolledForm form = managedForm.getForm();
		ftk = managedForm.getToolkit();

		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		form.getBody().setLayout(layout);

		// The same layout object, with zero margins and spacing, is applied to both the form body
		// and the form's parent.
		form.getParent().setLayout(layout);

		final GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);

		form.getBody().setLayoutData(layoutData);

		// This composite holds all three sections; populate, update and the posted runnables test
		// whether it is disposed to detect that the page has closed.
		parent = ftk.createComposite(form.getBody());

		final GridLayout loggerLayout = new GridLayout();
		loggerLayout.marginTop = 0;
		parent.setLayout(loggerLayout);

		final GridData loggerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);

		parent.setLayoutData(loggerLayoutData);

		createLoggerPopertySection(parent);

		createChannelSection(parent);

		createLoggerDisconnectSection(parent);

		// Runs last because it writes into widgets that the three builders create and reads
		// columns that the channel table layout adds.
		populate();
	}

	private void createLoggerPopertySection(final Composite parent)
	{
		firmwareVersion = instrument.getFirmwareVersion();

		loggerSectionComposite = new Composite(parent, SWT.NONE);
		loggerSectionComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		loggerSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Three columns: the details group and the power group each take one column and span three
		// rows, and the uncalibrated label fills the next cell.
		final GridLayout sectionLayout = new GridLayout(3, false);
		sectionLayout.marginWidth = 0;
		sectionLayout.marginHeight = 0;
		loggerSectionComposite.setLayout(sectionLayout);

		detailsGroup = new Group(loggerSectionComposite, SWT.NONE);
		detailsGroup.setText(Messages.L2InformationPage_DETAILS_GROUP);
		detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				true, 1, 3));
		// Four columns hold two label/value pairs per row, so model and serial share the first row
		// and firmware and baud the second.
		detailsGroup.setLayout(new GridLayout(4, false));
		detailsGroup.setBackground(WHITE);

		Label modelLabel = new Label(detailsGroup, SWT.NONE);
		modelLabel.setText(Messages.L2InformationPage_MODEL + ":");

		nameText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);

		GridData layData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		nameText.setLayoutData(layData);

		Label serialLabel = new Label(detailsGroup, SWT.NONE);
		serialLabel.setText(Messages.L2InformationPage_SERIAL + ":");

		serialText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);

		layData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		serialText.setLayoutData(layData);

		Label firmwareLabel = new Label(detailsGroup, SWT.NONE);
		firmwareLabel.setText(Messages.L2InformationPage_FIRMWARE + ": ");

		firmwareVersionText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);

		layData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		firmwareVersionText.setLayoutData(layData);

		Label baudLabel = new Label(detailsGroup, SWT.NONE);
		baudLabel.setText(Messages.L2InformationPage_BAUD + ":");

		baudText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);

		layData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		baudText.setLayoutData(layData);
		// A placeholder that populate replaces with the instrument's connection speed when that
		// value is not null.
		baudText.setText("115200");

		// If hasBatteryVoltage throws, the power group is skipped and the error is only logged,
		// which leaves intPowerText and internalVoltageButton null.
		try
		{
			if(instrument.hasBatteryVoltage())
			{
				powerGroup = new Group(loggerSectionComposite, SWT.NONE);
				powerGroup.setText(Messages.L2InformationPage_POWER_GROUP);
				powerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
						true, 1, 3));
				powerGroup.setLayout(new GridLayout(3, false));
				powerGroup.setBackground(WHITE);

				Label batteryVoltageLabel = new Label(powerGroup, SWT.NONE);
				batteryVoltageLabel.setText(Messages.L2InformationPage_INTERNAL + ":");
				intPowerText = ftk.createText(powerGroup, "", SWT.READ_ONLY);
				GridData gdint = new GridData(SWT.FILL, SWT.CENTER, false, false);
				gdint.widthHint = 50;
				gdint.minimumWidth = 50;
				intPowerText.setLayoutData(gdint);

				internalVoltageButton = new Button(powerGroup, SWT.PUSH);
				internalVoltageButton.setImage(com.jalrivio.ruskin.ui.Activator.getDefault().getImageRegistry().get("icons/duracell.png"));

				GridData g = new GridData(SWT.LEFT, SWT.CENTER, false, false);

				internalVoltageButton.setLayoutData(g);

				if(isWindows())
				{
					batteryVoltageLabel.setBackground(WHITE);
				}

				// The voltage read runs on a separate thread so that querying the instrument does
				// not block the UI thread while the button is handled.
				internalVoltageButton.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						// launch thread.
						BatteryVoltageUpdateThread t = new BatteryVoltageUpdateThread();
						t.start();
					}

				});
			}
		}
		catch (RBRInstrumentException e)
		{
			debugLogger.error(e.getMessage());
		}

		// The warning label is always created; it is hidden by drawing white text on white, and
		// populate turns the text red when the instrument is not calibrated.
		isNotCalibratedLabel = new Label(loggerSectionComposite, SWT.NONE);
		final GridData data = new GridData();
		data.minimumWidth = 400;
		data.widthHint = 400;
		isNotCalibratedLabel.setLayoutData(data);
		isNotCalibratedLabel.setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.InstrumentInformationPage_INSTRUMENT_UNCALIBRATED);
		isNotCalibratedLabel.setForeground(WHITE);
		isNotCalibratedLabel.setBackground(WHITE);

		// The unsupported-firmware notice appears only when the version is above the maximum
		// supported. It is added to the page composite, not the property section, so it sits in
		// its own row below.
		if(firmwareVersion > Version.MAX_SUPPORTED_FIRMWARE_VERSION)
		{
			updateRuskinLabel = ftk.createLabel(parent, FW_UNSUPPORTED);
			updateRuskinLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			updateRuskinLabel.setForeground(WHITE);
			updateRuskinLabel.setBackground(WHITE);
			updateRuskinLabel.setForeground(ORANGE);
			updateRuskinLabel.setText(Messages.InstrumentInformationPage_FW_UNSUPPORTED);
		}

		if(isWindows())
		{
			detailsGroup.setBackground(WHITE);
			modelLabel.setBackground(WHITE);
			serialLabel.setBackground(WHITE);
			firmwareLabel.setBackground(WHITE);

			if(baudLabel != null)
				baudLabel.setBackground(WHITE);
		}

	}

	private void createChannelSection(final Composite parent)
	{
		// outer container ensures consistent widget height
		final Composite channelSection = getTableControlComposite(parent);

		final Section tableSection = ftk.createSection(channelSection, ExpandableComposite.NO_TITLE);
		tableSection.setText(CHANNELS);
		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		GridData sectionLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableSection.setLayoutData(sectionLayoutData);
		tableSection.setLayout(layout);

		channelTable = ftk.createTable(tableSection, SWT.H_SCROLL | SWT.V_SCROLL);

		tableSection.setClient(channelTable);

		channelTableViewer = new TableViewer(channelTable);
		channelTableViewer.setContentProvider(new ChannelNameProvider());
		channelTableViewer.setLabelProvider(new CalibrationCoefficientProvider());
		// Columns have to exist before populate, because populate sets widths by column index.
		layoutChannelDescriptionTable(channelTable);

		// Tooltip shows the full text of the cell under the pointer, which helps when the text is
		// wider than its column; it is cleared whenever the pointer is not over a cell.
		channelTable.addListener(SWT.MouseMove, new Listener()
		{
			public void handleEvent(Event e)
			{
				Point pt = new Point(e.x, e.y);
				TableItem item = channelTableViewer.getTable().getItem(pt);
				ViewerCell v = channelTableViewer.getCell(pt);

				if(item != null && v != null)
				{
					channelTable.setToolTipText(v.getText());
				}
				else
				{
					channelTable.setToolTipText(null);
				}
			}
		});
	}

	private void layoutChannelDescriptionTable(Table table)
	{
		table.setFont(FontConstants.getDefaultUnicodeFont());

		// An untitled leading column shifts the named columns to indices 1 to 4, so populate's
		// getColumn(1) is the number column and getColumn(2) is the channel column.
		new TableColumn(table, SWT.LEFT);

		final TableColumn numberColumn = new TableColumn(table, SWT.LEFT);
		numberColumn.setText(ChannelColumn.NUMBER.getLabel());
		numberColumn.setWidth(ChannelColumn.NUMBER.getWidth());

		final TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		nameColumn.setText(ChannelColumn.CHANNEL.getLabel());
		nameColumn.setWidth(ChannelColumn.CHANNEL.getWidth());

		final TableColumn unitColumn = new TableColumn(table, SWT.LEFT);
		unitColumn.setText(ChannelColumn.SENSOR.getLabel());
		unitColumn.setWidth(ChannelColumn.SENSOR.getWidth());

		final TableColumn bitColumn = new TableColumn(table, SWT.LEFT);
		bitColumn.setText(ChannelColumn.RANGING.getLabel());
		bitColumn.setWidth(ChannelColumn.RANGING.getWidth());

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	private void createLoggerDisconnectSection(final Composite parent)
	{
		// IPreferenceStore.getInt returns the store's default, 0 unless one is registered, when no
		// port has been saved for this serial ID.
		Integer port = store.getInt(instrument.getSerialID() + "OUTGOING_SOCKET_DATA_STREAM");

		Composite socketComposite = new Composite(parent, SWT.NONE);
		GridLayout sectionLayout = new GridLayout();
		sectionLayout.numColumns = 4;
		sectionLayout.makeColumnsEqualWidth = false;
		sectionLayout.marginHeight = 0;
		sectionLayout.marginTop = 0;
		sectionLayout.marginWidth = 0;
		GridData layout = new GridData(SWT.FILL, SWT.FILL, false, false);
		socketComposite.setLayout(sectionLayout);
		socketComposite.setLayoutData(layout);
		socketComposite.setBackground(WHITE);

		socketButton = new Button(socketComposite, SWT.CHECK);
		socketButton.setBackground(WHITE);
		socketButton.setText(Messages.InstrumentInformationPage_SOCKET_LABEL);
		socketButton.setSelection(instrument.isDataSocketOpen());
		socketButton.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				if(!socketButton.getSelection())
				{
					instrument.closeDataStreamSocket();
					socket.setEnabled(true);
				}
				else
				{
					// The verify listener admits only digits, at most five unless a selection is
					// being replaced, and the modify listener disables this box when the text is
					// empty, so the parsed value stays within int range.
					Integer port = Integer.parseInt(socket.getText());
					instrument.openDataStreamSocket(port);
					// The port is saved and the text box locked only after the socket actually
					// opens; on failure the box is unchecked and the model's error message is
					// shown in red.
					if(instrument.isDataSocketOpen())
					{
						store.setValue(instrument.getSerialID() + "OUTGOING_SOCKET_DATA_STREAM", port);
						socket.setEnabled(false);
						socketOpenMessageLabel.setText("");
					}
					else
					{
						socketButton.setSelection(false);
						socketOpenMessageLabel.setText(Messages.InstrumentInformationPage_SOCKET_OPEN_ERROR_LABEL + ": " + instrument.getOutgoingSocketErrorMessage());
					}

				}
			}
		});

		// Created after the check-box listener that refers to it; that listener runs only on user
		// selection, by which time this field is set.
		socket = new Text(socketComposite, SWT.BORDER);
		socket.setText(port.toString());
		// While the socket is open the port box stays disabled, so the port shown always matches
		// the one in use.
		socket.setEnabled(!instrument.isDataSocketOpen());

		layout = new GridData();
		layout.widthHint = 40;
		socket.setLayoutData(layout);

		socketTextBoxListener = new SocketTextBoxListener(this);
		socket.addModifyListener(socketTextBoxListener);
		socket.addVerifyListener(socketTextBoxListener);
		socketOpenMessageLabel = new Label(socketComposite, SWT.NONE);
		socketOpenMessageLabel.setBackground(WHITE);
		socketOpenMessageLabel.setForeground(RED);
		layout = new GridData();
		layout.widthHint = 330;
		socketOpenMessageLabel.setLayoutData(layout);

		Composite manualDisconnectComposite = new Composite(parent, SWT.NONE);
		sectionLayout = new GridLayout();
		sectionLayout.numColumns = 2;
		sectionLayout.makeColumnsEqualWidth = false;
		layout = new GridData(SWT.FILL, SWT.FILL, false, false);
		manualDisconnectComposite.setLayout(sectionLayout);
		manualDisconnectComposite.setLayoutData(layout);
		manualDisconnectComposite.setBackground(WHITE);

		manualDisconnectButton = new Button(manualDisconnectComposite, SWT.PUSH);
		manualDisconnectButton.setText(MANUAL_DISCONNECT);
		manualDisconnectButton.setToolTipText(MANUAL_DISCONNECT_TOOLTIP);
		// Starts disabled; updateDisconnectButton enables it from the instrument's streaming
		// state.
		manualDisconnectButton.setEnabled(false);
		manualDisconnectButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				debugLogger.info("Manual disconnect button pressed.");
				try
				{
					instrument.manualDisconnect();
				}
				catch (RBRInstrumentException rbrIE)
				{
					debugLogger.info(rbrIE.getMessage());
				}
			}
		});

		try
		{
			// The factory-mode button is added only when the preference flag is set and the
			// instrument is not simulated; if isSimulated throws, the button is skipped and the
			// error logged.
			if(dataStore.getBoolean("FACTORYAUTHENTICATION") && !instrument.isSimulated())
			{
				Button button = new Button(manualDisconnectComposite, SWT.PUSH);
				button.setText("Switch to factory mode");
				button.setToolTipText("Press to switch to factory mode to change a firmware setting");
				button.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						debugLogger.info("Manual disconnect button pressed.");
						try
						{
							instrument.switchToFactoryMode();
						}
						catch (RBRInstrumentException rbrIE)
						{
							debugLogger.error(rbrIE.getMessage());
						}
					}
				});
			}
		}
		catch (RBRInstrumentException ieex)
		{
			debugLogger.error(ieex.getMessage());
		}
	}

	/**
	 * Queries the instrument on the calling thread, then applies the result to the button on the
	 * display thread; any failure while querying leaves the button as it was.
	 */
	private void updateDisconnectButton()
	{
		if(manualDisconnectButton.isDisposed()) return;

		try
		{
			boolean isHWStreaming = instrument.isHWCurrentlyStreaming();
			boolean is6hzProfilingEnabled = instrument.is6HzProfilingEnabled();
			// Integer division truncates the sampling period: 5999 ms gives 5 seconds and 6000 ms
			// gives 6.
			Long seconds = instrument.getLoggingSamplingPeriod().getMillis()/1000L;

			if(display == null || display.isDisposed()) return;
			display.asyncExec(new Runnable()
			{
				public void run()
				{
					if(parent.isDisposed()) return;

					// Enabled only while hardware is streaming, except when 6 Hz profiling is on
					// with a period of 5 s or less; for example, streaming with profiling and a 5
					// s period stays disabled, and a 6 s period enables it.
					if(isHWStreaming && !(is6hzProfilingEnabled && seconds <= 5))
					{
						manualDisconnectButton.setEnabled(true);
					}
					else
					{
						manualDisconnectButton.setEnabled(false);
					}
				}
			});
		}
		catch (Exception e)
		{
			// leave the button state unchanged
		}
	}

	@Override
	public void populate()
	{
		// Does nothing when the page is inactive or already disposed, so the widgets are filled
		// only for a visible page.
		if(parent.isDisposed() || !isActive()) return;

		nameText.setText(instrument.getModel());
		serialText.setText(instrument.getSerialID());

		try
		{
			// If isCalibrated throws, the flag and the label colour keep their previous values and
			// only a warning is logged.
			if(instrument.isCalibrated())
			{
				isCalibrated = true;
				isNotCalibratedLabel.setForeground(WHITE);
			}
			else
			{
				isNotCalibratedLabel.setForeground(RED);
				isCalibrated = false;
			}
		}
		catch (RBRInstrumentException e)
		{
			debugLogger.warn(e.getMessage());
		}

		firmwareVersionText.setText(firmwareVersion.toString());

		// Unsupported firmware gets an orange background; otherwise a developer build gets orange
		// text, and a supported release build stays unstyled.
		if(firmwareVersion > Version.MAX_SUPPORTED_FIRMWARE_VERSION)
			firmwareVersionText.setBackground(ORANGE);
		else if(instrument.isDeveloperVersion())
			firmwareVersionText.setForeground(ORANGE);

		Double intbuV = 0.0;
		try
		{
			// The outer try covers hasBatteryVoltage and the inner try covers the read itself;
			// intPowerText exists only when the builder saw the same check succeed.
			if(instrument.hasBatteryVoltage())
			{
				try
				{
					// The integer reading is divided by 1000.0, so a reading of 3600 is shown as
					// "3.6V".
					intbuV = instrument.getBatteryVoltage().intValue() / 1000.0;
					String voltage = intbuV.toString();
					intPowerText.setText(voltage + "V");
				}
				catch (RBRInstrumentException r)
				{
					debugLogger.error(r.getMessage());
				}
			}
		}
		catch (RBRInstrumentException r)
		{
			debugLogger.error(r.getMessage());
		}

		Integer connSpeed = instrument.getConnectionSpeed();

		if(connSpeed != null) baudText.setText(connSpeed.toString());

		channelTableViewer.setInput(instrument);

		// Width is first measured in characters, with a floor of 13, and converted to pixels
		// below.
		int width = 13;
		try
		{
			measuredChannels = (RuskinChannel[]) instrument.getInstrumentChannels();

		}
		catch (RBRInstrumentException e)
		{
			e.printStackTrace();
			// If the channel read fails, the method returns only when no earlier array is cached;
			// otherwise it carries on sizing from the previous channels.
			if(measuredChannels == null) return;
		}

		TableColumn col = channelTableViewer.getTable().getColumn(2);
		TableColumn col2 = channelTableViewer.getTable().getColumn(1);

		for (int i = 0; i < measuredChannels.length; i++)
		{
			if(measuredChannels[i] != null)
			{
				String sensorName = measuredChannels[i].getType().getCalibrationName();
				// Each channel adds the length of its calibration name concatenated with its unit;
				// null entries are skipped.
				width = Math.max(width, (sensorName + measuredChannels[i].getType().getUnit()).length());
			}
		}

		// With more than nine channels the number column is set to 30 pixels.
		if(measuredChannels.length > 9) col2.setWidth(30);

		// Characters become pixels at 8 each, capped at 200, when os.name contains lowercase
		// "win"; otherwise at 9 each, capped at 220. For example, 20 characters gives 160 or 180
		// pixels, and 30 characters gives 200 or 220.
		if(System.getProperty("os.name").contains("win"))
		{
			width = width * 8;
			if(width > 200)
			{
				width = 200;
			}
		}
		else
		{
			width = width * 9;
			if(width > 220)
			{
				width = 220;
			}
		}
		col.setWidth(width);
	}

	/**
	 * Wraps the channel table in a scrolled form whose content composite has a fixed height hint,
	 * 150 pixels on Windows and 190 elsewhere, and returns that composite as the table's parent.
	 */
	private Composite getTableControlComposite(final Composite parent)
	{
		ScrolledForm scrolledForm = ftk.createScrolledForm(parent);
		final GridLayout headLayout = new GridLayout();
		headLayout.marginWidth = 0;
		headLayout.marginHeight = 0;
		scrolledForm.setLayout(headLayout);
		scrolledForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrolledForm.getBody().setLayout(headLayout);
		scrolledForm.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		GridData c = new GridData(SWT.FILL, SWT.FILL, true, false);

		if(isWindows())
			c.heightHint = 150;
		else
			c.heightHint = 190;

		Composite channelSection = ftk.createComposite(scrolledForm.getBody());
		channelSection.setLayout(headLayout);
		channelSection.setLayoutData(c);
		scrolledForm.setContent(channelSection);
		return channelSection;
	}

	@Override
	protected void update()
	{
		// Each update re-reads ranging modes and calibration from the instrument, then refreshes
		// the table and the disconnect button.
		if(parent.isDisposed()) return;

		try
		{
			MeasuredChannel[] instrumentChannels = instrument.getInstrumentChannels();

			for (int i = 0; i < instrumentChannels.length; i++)
			{
				// The name comes from the array cached by populate, paired by index with the
				// freshly read channels.
				String sensorName = measuredChannels[i].getType().getShortName();

				// Gain-switching modes 1 and 2 set MANUAL ranging and mode 3 sets AUTO; any other
				// mode leaves the ranging as it is. The contains check stops "-a" from being
				// appended again on later updates.
				if(instrument.getAutoRangingGainSwitchingMode(i).equals(1) || instrument.getAutoRangingGainSwitchingMode(i).equals(2))
				{
					instrumentChannels[i].getType().setRanging(ChannelType.Ranging.MANUAL);
					if(!sensorName.contains("-a"))
						((ChannelType) measuredChannels[i].getType()).setShortName(sensorName + "-a");
				}
				else if(instrument.getAutoRangingGainSwitchingMode(i).equals(3))
				{
					instrumentChannels[i].getType().setRanging(ChannelType.Ranging.AUTO);
					if(!sensorName.contains("-a"))
						((ChannelType) measuredChannels[i].getType()).setShortName(sensorName + "-a");
				}
			}

			// The flag only moves from false to true here; only populate can turn the warning red
			// again.
			if(!isCalibrated && instrument.isCalibrated()) isCalibrated = true;
		}
		catch (RBRInstrumentException e)
		{
			debugLogger.error(e.getMessage());
		}

		if(display == null || display.isDisposed()) return;

		display.asyncExec(new Runnable()
		{
			public void run()
			{
				if(parent.isDisposed()) return;

				if(isCalibrated)
				{
					isNotCalibratedLabel.setForeground(WHITE);
				}
				channelTableViewer.refresh();
			}
		});
		// Runs after the refresh is posted; it schedules its own runnable, so the button state is
		// applied after the table refresh.
		updateDisconnectButton();
	}

	/**
	 * Reads the battery voltage off the UI thread and posts the formatted text back to the
	 * display; a failed read is only logged and the text keeps its last value.
	 */
	private class BatteryVoltageUpdateThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				Double internalVoltage = instrument.getBatteryVoltage().intValue() / 1000.0;
				final String voltage = internalVoltage.toString();
				display.asyncExec(new Runnable()
				{
					public void run()
					{
						// The page may close between posting and running, so the text box is
						// checked before it is written.
						if(intPowerText.isDisposed()) return;

						intPowerText.setText(voltage + "V");
					}
				});
			}
			catch (RBRInstrumentException r)
			{
				debugLogger.error("Failed to read voltage: " + r.getMessage());
			}
		}
	}

	public static boolean isWindows()
	{
		// Case-sensitive match on "Windows" in the os.name system property.
		if((System.getProperty("os.name").contains("Windows"))) return true;
		else return false;
	}

	/**
	 * Restricts the port box to short numeric input and enables the socket check box only when the
	 * box is not empty.
	 */
	public class SocketTextBoxListener implements ModifyListener, VerifyListener
	{

		InstrumentInformationPage page;

		public SocketTextBoxListener(InstrumentInformationPage page)
		{
			this.page = page;
		}

		public void modifyText(ModifyEvent e)
		{
			Text widget = (Text) e.widget;
			// Empty text disables the socket check box, so its handler never parses an empty
			// string.
			page.socketButton.setEnabled(widget.getText().length() > 0);
		}

		public void verifyText(VerifyEvent e)
		{
			final Text widget = (Text) e.widget;
			// The modify listener is detached while this check runs and reattached at the end.
			widget.removeModifyListener(this);
			// Rules run in order and later ones override earlier ones: reject by default, accept
			// digits, reject anything when five or more characters are present with nothing
			// selected, and always accept backspace and delete. For example, with "8080" typed a
			// '1' is accepted, giving "80801", and a further '2' is rejected.
			e.doit = false;
			char c = e.character;
			String txt = ((Text) e.widget).getText();
			if(Character.isDigit(c))
			{
				e.doit = true;
			}
			String selectedText = ((Text) e.widget).getSelectionText();
			if(txt.length() >= 5 && selectedText.length() == 0)
			{
				e.doit = false;
			}
			if(c == '\b')
			{
				e.doit = true;
			}
			if(c == '\b' || c == '\u007F')
			{
				e.doit = true;
			}
			if(!txt.contains("."))
			{
				if(c == '.')
				{
					e.doit = false;
				}
			}
			widget.addModifyListener(this);
		}
	};

}
