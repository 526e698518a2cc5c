/*
 * Builds an SWT options panel for simulating a logger and turns the user's choices into an
 * L2Description. populate() must run first, because it creates every button field that the other
 * methods read. Clicking a logger-type radio triggers ModelSelectionListener, which clears the
 * channel check boxes, ticks the ones that match the model and stores the model in
 * loggerSelection. getDescription() later reads loggerSelection, the link radios and the streaming
 * check boxes, builds the matching description and gives each of its channels default calibration
 * coefficients.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Duo;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Solo;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.DefaultCalibrationCoefficients;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.joda.time.LocalDateTime;

public class L2SimulationOptions {
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	/**
	 * Read once, when the object is built; populate() uses the FACTORYAUTHENTICATION flag from it
	 * to decide whether the virgin option exists.
	 */
	final IPreferenceStore dataStore = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore();
	/**
	 * Captions for the channel and option check boxes and the link radios.
	 */
	private static String COND_INDUCTIVE = "Conductivity - inductive";
	private static String TEMP = "Temperature";
	private static String PRESS_GENERIC = "Pressure - generic";
	private static String PRESS_PARO = "Pressure - Paroscientific";
	private static String DISOLVEDO2_OPTODE = "Dissolved oxygen - Optode";
	private static String DISOLVEDO2_OXYGUARD = "Dissolved oxygen - Oxyguard";
	private static String EXTERNAL_SERIAL_CONNECTOR = "External serial connector";
	private static String EXTERNAL_USB_CONNECTOR = "External USB connector";
	private static String SERIAL_LINK = "Serial link";
	private static String USB_LINK = "USB link";
	/**
	 * Logger types the panel can simulate; loggerSelection holds one of these, or null for the
	 * generic instrument.
	 */
	private enum Model { SOLOT, SOLOD, SOLODO, DUOTD, DUOTDO, DUOTIDE, DUOWAVE, DUOTTIDE, DUOTWAVE };
	
	//-- UI refs --//
	private Composite parent;
	
	/**
	 * Stays null unless the FACTORYAUTHENTICATION preference is set, so code that reads it must
	 * check for null first.
	 */
	private Button virginButton;

	private Button soloTButton;
	private Button soloDButton;
	private Button soloDOButton;

	private Button duoTDButton;
	private Button duoTDOButton;
	private Button duoWaveButton;
	private Button duoTideButton;
	private Button duoTWaveButton;
	private Button duoTTideButton;
	
	/**
	 * Channel check boxes that populate() disables; they only show which channels the chosen model
	 * has, and only ModelSelectionListener and deselectAllChannels change them.
	 */
	private Button conductivityInductiveButton;
	private Button temperatureButton;
	private Button pressureGeneralButton;
	private Button pressureParoscientificButton;
	private Button dissolvedO2OxyguardButton;
	private Button dissolvedO2OptodeButton;
	
	private Button externalSerialConnectorButton;
	private Button externalUSBConnectorButton;
	
	private Button linkSerialButton;
	private Button linkUSBButton;
	
	/**
	 * One listener instance shared by every logger-type radio; it reads all radio states rather
	 * than the event source, so it doesn't matter which button fired the event.
	 */
	private ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	
	/**
	 * Null means virgin or no model chosen yet; getDescription() then builds a
	 * CreateGenericL2Instrument.
	 */
	Model loggerSelection;
	
	public L2SimulationOptions(Composite parent) {
		this.parent = parent;
	}
	
	public class ModelSelectionListener extends SelectionAdapter {

		/**
		 * SWT fires selection events on both the radio being cleared and the one being chosen;
		 * each call rebuilds the same state from the current selections, so the final result
		 * doesn't depend on the order of those two events.
		 */
		public void widgetSelected(SelectionEvent e) {
			// Clear the ticks before setting new ones, so channels left over from the previous
			// model don't stay ticked.
			deselectAllChannels();
			
			// Checked first and only when the button exists; without the null check, the call
			// would throw whenever the factory preference is off.
			if (virginButton != null && virginButton.getSelection()) {
				loggerSelection = null;
			} else if (soloTButton.getSelection()) {
				temperatureButton.setSelection(true);
				loggerSelection = Model.SOLOT;
			} else if (soloDButton.getSelection()) {
				pressureGeneralButton.setSelection(true);
				loggerSelection = Model.SOLOD;
			} else if (soloDOButton.getSelection()) {
				dissolvedO2OxyguardButton.setSelection(true);
				loggerSelection = Model.SOLODO;
			} else if (duoTDButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				loggerSelection = Model.DUOTD;
			} else if (duoTDOButton.getSelection()) {
				temperatureButton.setSelection(true);
				dissolvedO2OxyguardButton.setSelection(true);
				loggerSelection = Model.DUOTDO;
			} else if (duoWaveButton.getSelection()) {
				pressureGeneralButton.setSelection(true);
				loggerSelection = Model.DUOWAVE; 
			} else if (duoTideButton.getSelection()) {
				pressureGeneralButton.setSelection(true);
				loggerSelection = Model.DUOTIDE;
			} else if (duoTWaveButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				loggerSelection = Model.DUOTWAVE;
			} else if (duoTTideButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				loggerSelection = Model.DUOTTIDE;
			}
		}
		
	}

	/**
	 * Must be called before deselectAllChannels(), getDescription() or any selection event,
	 * because those read the button fields created here.
	 */
	public void populate() {
		Composite mainComposite = new Composite(parent, SWT.NONE);
		GridLayout grid = new GridLayout();
		// Two columns: the logger-type group and the channel group sit side by side, and the
		// options group below them spans both.
		grid.numColumns = 2;
		grid.makeColumnsEqualWidth = false;
		GridData dataDec = new GridData(SWT.FILL, SWT.FILL, true, false);
		mainComposite.setLayout(grid);
		mainComposite.setLayoutData(dataDec);

		Group gLoggerType = new Group(mainComposite, SWT.NONE);
		GridLayout gridG1Dec = new GridLayout();
		// Each logger-type row has three cells: the radio, the italic family name and the variant
		// text.
		gridG1Dec.numColumns = 3;
		gridG1Dec.makeColumnsEqualWidth = false;
		GridData dataG1Dec = new GridData(SWT.FILL, SWT.FILL, false, false);
		gLoggerType.setLayout(gridG1Dec);
		gLoggerType.setLayoutData(dataG1Dec);
		gLoggerType.setText("Logger type");

		// When the preference is set, the virgin radio is added and selected by default, so
		// loggerSelection keeps its initial null until another model is clicked.
		if (dataStore.getBoolean("FACTORYAUTHENTICATION")) {
			virginButton = new Button(gLoggerType, SWT.RADIO);
			virginButton.setEnabled(true);
			virginButton.setSelection(true); //default
			final Label lblVirginInstrument = new Label(gLoggerType, SWT.NONE);
			// The label spans the two remaining columns, so the virgin entry fills a whole row and
			// the later rows stay aligned.
			lblVirginInstrument.setLayoutData(new GridData(GridData.FILL,
					GridData.FILL, false, false, 2, 1));
			lblVirginInstrument.setText("virgin");
			virginButton.addSelectionListener(modelSelectionListener);
		}

		// italic
		Font font = gLoggerType.getFont();
		// Builds the italic font from the first FontData of the group's current font, keeping its
		// name and height.
		FontData fontData = font.getFontData()[0];
		final Font italicFont = new Font(PlatformUI.getWorkbench().getDisplay(),
				new FontData(fontData.getName(), fontData.getHeight(),
						SWT.ITALIC));
		// Fonts created in code hold an OS resource and must be disposed explicitly; tying this to
		// the group's disposal frees the font once the labels that use it are gone.
		gLoggerType.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				italicFont.dispose();
			}
		});
		// ================================================
		soloTButton = new Button(gLoggerType, SWT.RADIO);
		soloTButton.setEnabled(true);
		soloTButton.addSelectionListener(modelSelectionListener);
		final Label lblSoloType = new Label(gLoggerType, SWT.NONE);
		lblSoloType.setText("solo");
		lblSoloType.setFont(italicFont); // italic
		final Label lblT = new Label(gLoggerType, SWT.NONE);
		lblT.setText("T");

		// ================================================
		soloDButton = new Button(gLoggerType, SWT.RADIO);
		soloDButton.setEnabled(true);
		soloDButton.addSelectionListener(modelSelectionListener);
		final Label lblDuoType = new Label(gLoggerType, SWT.NONE);
		lblDuoType.setText("solo");
		lblDuoType.setFont(italicFont); // italic
		final Label lblTD = new Label(gLoggerType, SWT.NONE);
		lblTD.setText("D");

		// ================================================
		soloDOButton = new Button(gLoggerType, SWT.RADIO);
		soloDOButton.setEnabled(true);
		soloDOButton.addSelectionListener(modelSelectionListener);
		final Label lblSoloDO = new Label(gLoggerType, SWT.NONE);
		lblSoloDO.setText("solo");
		lblSoloDO.setFont(italicFont); // italic
		final Label lblDO = new Label(gLoggerType, SWT.NONE);
		lblDO.setText("DO");

		// ================================================
		duoTDButton = new Button(gLoggerType, SWT.RADIO);
		duoTDButton.setEnabled(true);
		duoTDButton.addSelectionListener(modelSelectionListener);
		final Label lblDuoTDType = new Label(gLoggerType, SWT.NONE);
		lblDuoTDType.setText("duo");
		lblDuoTDType.setFont(italicFont); // italic
		final Label lblTD_er = new Label(gLoggerType, SWT.NONE);
		lblTD_er.setText("T.D");

		// ================================================
		duoTDOButton = new Button(gLoggerType, SWT.RADIO);
		duoTDOButton.setEnabled(true);
		duoTDOButton.addSelectionListener(modelSelectionListener);
		final Label lblDuoTDOType = new Label(gLoggerType, SWT.NONE);
		lblDuoTDOType.setText("duo");
		lblDuoTDOType.setFont(italicFont); // italic
		final Label lblTDO = new Label(gLoggerType, SWT.NONE);
		lblTDO.setText("T.DO");

		// ================================================
		duoWaveButton = new Button(gLoggerType, SWT.RADIO);
		// The wave, tide, T.wave and T.tide radios are created disabled, so the user can't select
		// them from this panel.
		duoWaveButton.setEnabled(false);
		duoWaveButton.addSelectionListener(modelSelectionListener);
		final Label lblDuoWaveType = new Label(gLoggerType, SWT.NONE);
		lblDuoWaveType.setText("duo");
		lblDuoWaveType.setFont(italicFont); // italic
		final Label lblWave_er = new Label(gLoggerType, SWT.NONE);
		lblWave_er.setText("wave");

		// ================================================
		duoTideButton = new Button(gLoggerType, SWT.RADIO);
		duoTideButton.setEnabled(false);
		duoTideButton.addSelectionListener(modelSelectionListener);
		final Label lblDuoTideType = new Label(gLoggerType, SWT.NONE);
		lblDuoTideType.setText("duo");
		lblDuoTideType.setFont(italicFont); // italic
		final Label lbltide_er = new Label(gLoggerType, SWT.NONE);
		lbltide_er.setText("tide");

		// ================================================
		duoTWaveButton = new Button(gLoggerType, SWT.RADIO);
		duoTWaveButton.setEnabled(false);
		duoTWaveButton.addSelectionListener(modelSelectionListener);
		final Label lblDuoTWaveType = new Label(gLoggerType, SWT.NONE);
		lblDuoTWaveType.setText("duo");
		lblDuoTWaveType.setFont(italicFont); // italic
		final Label lblTWave = new Label(gLoggerType, SWT.NONE);
		lblTWave.setText("T.wave");

		// ================================================
		duoTTideButton = new Button(gLoggerType, SWT.RADIO);
		duoTTideButton.setEnabled(false);
		duoTTideButton.addSelectionListener(modelSelectionListener);
		final Label lblDuoTTideType = new Label(gLoggerType, SWT.NONE);
		lblDuoTTideType.setText("duo");
		lblDuoTTideType.setFont(italicFont); // italic
		final Label lblTTide = new Label(gLoggerType, SWT.NONE);
		lblTTide.setText("T.tide");
		
		// ================================================================
		// ====== Channels //
		// ================================================================
		Group gLoggerChannels = new Group(mainComposite, SWT.NONE);
		GridLayout gridG2Dec = new GridLayout();
		gridG2Dec.numColumns = 1;
		gridG2Dec.makeColumnsEqualWidth = false;
		GridData dataG2Dec = new GridData(SWT.FILL, SWT.FILL, false, false);
		gLoggerChannels.setLayout(gridG2Dec);
		gLoggerChannels.setLayoutData(dataG2Dec);
		gLoggerChannels.setText("Logger channels");
		{
			// The channel group has one column, so the check boxes stack vertically in this order.
			conductivityInductiveButton = new Button(gLoggerChannels, SWT.CHECK);
			conductivityInductiveButton.setText(COND_INDUCTIVE);
			conductivityInductiveButton.setEnabled(false);
			
			temperatureButton = new Button(gLoggerChannels, SWT.CHECK);
			temperatureButton.setText(TEMP);
			temperatureButton.setEnabled(false);
			
			pressureGeneralButton = new Button(gLoggerChannels, SWT.CHECK);
			pressureGeneralButton.setText(PRESS_GENERIC);
			pressureGeneralButton.setEnabled(false);
			
			pressureParoscientificButton = new Button(gLoggerChannels, SWT.CHECK);
			pressureParoscientificButton.setText(PRESS_PARO);
			pressureParoscientificButton.setEnabled(false);
			
			dissolvedO2OxyguardButton = new Button(gLoggerChannels, SWT.CHECK);
			dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
			dissolvedO2OxyguardButton.setEnabled(false);
			
			dissolvedO2OptodeButton = new Button(gLoggerChannels, SWT.CHECK);
			dissolvedO2OptodeButton.setText(DISOLVEDO2_OPTODE);
			dissolvedO2OptodeButton.setEnabled(false);
		}
		

		// ================================================================
		// ====== Options //
		// ================================================================
		Group gLoggerOptions = new Group(mainComposite, SWT.NONE);
		GridLayout gridG3Dec = new GridLayout();
		gridG3Dec.numColumns = 1;
		gLoggerOptions.setLayout(gridG3Dec);
		gLoggerOptions.setText("Options");
		// Horizontal span 2 puts the options group on its own row beneath the two upper groups.
		GridData data3Dec = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		gLoggerOptions.setLayoutData(data3Dec);

		linkUSBButton = new Button(gLoggerOptions, SWT.RADIO);
		linkUSBButton.setSelection(false);
		linkUSBButton.setText(USB_LINK);
		// USB is the default link; both link radios share a parent, so choosing serial clears USB,
		// while the check boxes in the same group are independent.
		linkUSBButton.setSelection(true);
		
		linkSerialButton = new Button(gLoggerOptions, SWT.RADIO);
		linkSerialButton.setSelection(false);
		linkSerialButton.setText(SERIAL_LINK);
		
		externalSerialConnectorButton = new Button(gLoggerOptions, SWT.CHECK);
		externalSerialConnectorButton.setSelection(false);
		externalSerialConnectorButton.setText(EXTERNAL_SERIAL_CONNECTOR);

		externalUSBConnectorButton = new Button(gLoggerOptions, SWT.CHECK);
		externalUSBConnectorButton.setSelection(false);
		externalUSBConnectorButton.setText(EXTERNAL_USB_CONNECTOR);
	}

	/**
	 * Clears selection only; the boxes stay disabled.
	 */
	public void deselectAllChannels() {
		conductivityInductiveButton.setSelection(false);
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
		pressureParoscientificButton.setSelection(false);
		dissolvedO2OxyguardButton.setSelection(false);
		dissolvedO2OptodeButton.setSelection(false);
	}

	/**
	 * Each call builds a new description from the current widget state; the result depends on
	 * loggerSelection and on the link and streaming controls.
	 */
	public L2Description getDescription() {
		L2Description driverLogger = null;

		if (loggerSelection == null) {
			driverLogger = new CreateGenericL2Instrument();
		} else { 
			// Solo models pass a single channel key to L2D_Solo; duo models pass one or two keys
			// to L2D_Duo.
			switch(loggerSelection) {
				case SOLOT : 
					driverLogger = new L2D_Solo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() });
					if( driverLogger == null ) {
						debugLogger.debug("Simulate RBRsolo T - Failed to create the description");
					}
					break;
				case SOLOD : 
					driverLogger = new L2D_Solo(new String[] { L2ChannelKeyEnum.PRESSURE.getKey() });
					if( driverLogger == null ) {
						debugLogger.debug("Simulate RBRsolo D - Failed to create the description");
					}
					break;
				case SOLODO : 
					driverLogger = new L2D_Solo(new String[] { L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey() });
					if( driverLogger == null ) {
						debugLogger.debug("Simulate RBRsolo DO - Failed to create the description");
					}
					break;
				case DUOTD : 
					driverLogger = new L2D_Duo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() , L2ChannelKeyEnum.PRESSURE.getKey() });
					if( driverLogger == null ) {
						debugLogger.debug("Simulate RBRduo T.D - Failed to create the description");
					}
					break;
				case DUOTDO : 
					driverLogger = new L2D_Duo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() , L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey() });
					if( driverLogger == null ) {
						debugLogger.debug("Simulate RBRduo T.DO - Failed to create the description");
					}
					break;
				case DUOTIDE : 
					// Tide and wave both map to a pressure-only L2D_Duo; the T-prefixed variants
					// add temperature, giving the same key list as DUOTD.
					driverLogger = new L2D_Duo(new String[] { L2ChannelKeyEnum.PRESSURE.getKey() });
					if( driverLogger == null ) {
						debugLogger.debug("Simulate RBRduo T.tide - Failed to create the description");
					}
					break;
				case DUOWAVE : 
					driverLogger = new L2D_Duo(new String[] { L2ChannelKeyEnum.PRESSURE.getKey() });
					if( driverLogger == null ) {
						debugLogger.debug("Simulate RBRduo wave - Failed to create the description");
					}
					break;		
				case DUOTTIDE : 
					driverLogger = new L2D_Duo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() , L2ChannelKeyEnum.PRESSURE.getKey() });
					if( driverLogger == null ) {
						debugLogger.debug("Simulate RBRduo T.tide - Failed to create the description");
					}
					break;		
				case DUOTWAVE : 
					driverLogger = new L2D_Duo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() , L2ChannelKeyEnum.PRESSURE.getKey() });
					if( driverLogger == null ) {
						debugLogger.debug("Simulate RBRduo T.wave - Failed to create the description");
					}
					break;		
				// Not reachable with the present enum, since every constant has a case; it falls
				// back to the generic instrument.
				default: 
					driverLogger = new CreateGenericL2Instrument();
			}		
		}

		// The streaming flags come straight from the two connector check boxes, so both are false
		// unless the user ticks them.
		driverLogger.setHasUSBStreaming(externalUSBConnectorButton.getSelection());
		driverLogger.setHasRS232Streaming(externalSerialConnectorButton.getSelection());
		String linkStr;
		// Serial is used whenever the USB radio is not selected; the link is passed on as the Link
		// enum's string form.
		if(linkUSBButton.getSelection()) {
			linkStr = Link.USB.toString();
		} else {
			linkStr = Link.SERIAL.toString();
		}
		driverLogger.setLink(linkStr);
		
		// Setup default calibration coefficients per channel
		Object[] channels = driverLogger.getChannels();

		// One calibration slot per channel the description reports, with the same index; an empty
		// channel list gives an empty array.
		ICalibration[] t = new ICalibration[channels.length];
		for (int i = 0; i < channels.length; i++) {
			try {
				// Coefficients are looked up from the channel entry cast to String, stamped with
				// the current local time, and given the channel's index.
				t[i] = new L2GenericCalibration(DefaultCalibrationCoefficients.coeffsOfSuffix((String) channels[i]), new LocalDateTime(), i);
			} catch (Exception e) {
				// Any failure in the lookup or the cast falls back to the OTHERS coefficient set,
				// so every slot is filled and none is left null.
				t[i] = new L2GenericCalibration(DefaultCalibrationCoefficients.OTHERS.Coefficients(), new LocalDateTime(), i);
			}
		}
		// Applied after the channels are known, because the array length and indices come from
		// getChannels() on the description built above.
		driverLogger.setCalibrations(t);
		
		return driverLogger;
	}
}
