/*
 * Shows the properties of the object behind the editor input as a tabbed form editor, choosing its
 * tab pages by the model's type, by command-line flags and by two preferences. init stores the
 * input, and createPages registers the editor as a part listener and lets the form editor call
 * addPages. addPages unwraps the input through getModel and adds the pages, tab texts, icons and
 * part name. reloadPage and the property listener both remove every page and run addPages again,
 * and performRequest passes mediator requests on to the analysis page. Mediators are joined in
 * addPages and left in removeColleague, which reloadPage and partClosed call while the old model
 * can still be read.
 */
package com.jalrivio.ruskin.ui.editors;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.pages.L2DownloadPage;
import com.jalrivio.ruskin.L2.pages.L2FactoryPage;
import com.jalrivio.ruskin.L2.pages.L2InformationPage;
import com.jalrivio.ruskin.L2.pages.L2InitialisationPage;
import com.jalrivio.ruskin.L2.pages.L2SetupPage;
import com.jalrivio.ruskin.L2.pages.L2TCalDownloadPage;
import com.jalrivio.ruskin.L2.pages.L2UnconfiguredInstrumentPage;
import com.jalrivio.ruskin.L2.pages.UnsupportedL2PropertyPage;
import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.calibration.TCalCalibrationModel;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.core.dbc.DBCModel;
import com.jalrivio.ruskin.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.UILoggerModel;
import com.jalrivio.ruskin.core.mediator.IColleague;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.database.sqlite.DBVersion;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.DataSetEditorInput;
import com.jalrivio.ruskin.ui.EditorManager;
import com.jalrivio.ruskin.ui.IReloadableEditor;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;
import com.jalrivio.ruskin.ui.ObjectEditorInput;
import com.jalrivio.ruskin.ui.UIConstants;
import com.jalrivio.ruskin.ui.editors.L2.pages.L2CalibrationPage;
import com.jalrivio.ruskin.ui.editors.L2.pages.L2ParosCalibrationPage;
import com.jalrivio.ruskin.ui.editors.L2.pages.L2TCalCalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.DBCPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.DatasetOverviewPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.DatasetParametersPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.DownloadPage;
import com.jalrivio.ruskin.ui.editors.pages.EmptyPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentCalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentGenericSerialCardPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentInformationPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentInitialisationPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentSetupPage;
import com.jalrivio.ruskin.ui.editors.pages.LocalServerPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.UnsupportedInstrumentPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.cal.CCalDatabaseSearchPage;
import com.jalrivio.ruskin.ui.editors.pages.cal.CCalSetupPage;
import com.jalrivio.ruskin.ui.editors.pages.ccal.CCalConfigurationPage;
import com.jalrivio.ruskin.ui.editors.pages.l2.RSKDataAnalysisPage;
import com.jalrivio.ruskin.ui.editors.pages.l2.RSKDatasetOverviewPage;
import com.jalrivio.ruskin.ui.editors.pages.l2.RSKDatasetParametersPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.l2.RSKDatasetParosParametersPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.microsalinometer.MS310CalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.microsalinometer.MS310ConfigurationPage;
import com.jalrivio.ruskin.ui.editors.pages.microsalinometer.MS310InformationPage;
import com.jalrivio.ruskin.ui.editors.pages.microsalinometer.MicroSalinometerStandardisationPage;
import com.jalrivio.ruskin.ui.editors.pages.mlm.MLMHemPage;
import com.jalrivio.ruskin.ui.editors.pages.mlm.PollPage;
import com.jalrivio.ruskin.ui.editors.pages.mlm.SSMPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.CalibrationDatasetOverviewPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.HartSavePage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalCalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalConfigurationPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalDownloadPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalInformationPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalNodeDatabaseSearchPage;
import com.jalrivio.ruskin.ui.factory.pages.InstrumentFactoryPage;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

public class PropertiesEditor extends FormEditor implements IReloadableEditor, IPartListener2, IPropertyChangeListener, IColleague {

	/**
	 * Page id given to the analysis page in addPages; performRequest finds that page by this id,
	 * so the two must stay equal.
	 */
	private static final String ANALYSIS_PAGE_ID = "Analysis";

	/**
	 * Default tab icon. Like the other images it is looked up once, when the class loads, and is
	 * shared by every editor instance.
	 */
	private static Image batteryImage = Activator.getDefault().getImageRegistry().get("icons/duracell.png");

	/**
	 * Tab icon for the calibration tab when at least one calibration is reported as required.
	 */
	private static Image OrangeCalImage = Activator.getDefault().getImageRegistry().get("icons/OrangeExclamation.png");
	
	/**
	 * Tab icon for the download tab when the instrument's download schedule is enabled.
	 */
	private static Image clockImage = Activator.getDefault().getImageRegistry().get("icons/alarm_clock.png");
	
	/**
	 * True only while partClosed runs its cleanup, so a reloadPage call made meanwhile does
	 * nothing.
	 */
	private boolean isClosing;
	
	/**
	 * Static, so one reference is shared by all editors; updateSourceTabContent does nothing while
	 * it is null.
	 */
	private static SimpleTextEditor textEditor;

	/**
	 * Localised tab and hint texts, read from the message bundle once, when the class loads.
	 */
	private static String DATASET_OVERVIEW = Messages.PropertiesEditor_DATASET_OVERVIEW;

	private static String DATASET_PARAMETERS = Messages.PropertiesEditor_DATASET_PARAMETERS;

	private static String DBC_PROPERTIES_TAB = Messages.PropertiesEditor_DBC_PROPERTIES_TAB;

	private static String INSTRUMENT_CALIBRATION_TAB = Messages.PropertiesEditor_INSTRUMENT_CALIBRATION_TAB;
	
	private static String INSTRUMENT_STANDARDISATION_TAB = Messages.PropertiesEditor_INSTRUMENT_STANDARDISATION_TAB;

	private static String INSTRUMENT_CONFIGURATION_TAB = Messages.PropertiesEditor_INSTRUMENT_CONFIGURATION_TAB;

	private static String INSTRUMENT_DOWNLOAD_TAB = Messages.PropertiesEditor_INSTRUMENT_DOWNLOAD_TAB;

	private static String INSTRUMENT_INFORMATION_TAB = Messages.PropertiesEditor_INSTRUMENT_INFORMATION_TAB;

	private static String INSTRUMENT_PROPERTIES_TAB = Messages.PropertiesEditor_INSTRUMENT_PROPERTIES_TAB;

	private static String INSTRUMENT_SCHEDULE_TAB = Messages.PropertiesEditor_INSTRUMENT_SCHEDULE_TAB;

	private static String LOCAL_SERVER_PAGE_TAB = Messages.PropertiesEditor_LOCAL_SERVER_PAGE_TAB;

	private static String LOCAL_SERVER_TAB = Messages.PropertiesEditor_LOCAL_SERVER_TAB;

	private static String SELECT_FROM_NAVIGATOR_OR_REFRESH = Messages.PropertiesEditor_SELECT_FROM_NAVIGATOR_OR_REFRESH;

	private static String SELECT_SOMETHING_FROM_NAVIGATOR = Messages.PropertiesEditor_SELECT_SOMETHING_FROM_NAVIGATOR;

	/**
	 * Label for the analysis tab of an L2 dataset, taken from the burst overview message.
	 */
	private static String ANALYSIS_OVERVIEW = Messages.PropertiesEditor_BURST_OVERVIEW;
	
	/**
	 * Preference store of the data plugin. addPages reads it for the calibration expiry check and
	 * the factory tab switch, and getBoolean reads the current value on each call.
	 */
	private final IPreferenceStore dataStore;
	
	public PropertiesEditor() {
		dataStore = com.jalrivio.ruskin.data.Activator.getDefault()
				.getPreferenceStore();
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.forms.editor.FormEditor#createPages()
	 */
	@Override
	protected void createPages() {
		// The form editor's page container is a CTabFolder, so this cast gives access to tab
		// placement and style.
		CTabFolder container = (CTabFolder) getContainer();
		container.setTabPosition(SWT.TOP);
		// Non-simple mode draws curved tabs instead of the flat style.
		container.setSimple(false);
		// Registered before the pages exist so that partClosed is called for this editor;
		// partClosed removes the listener again.
		getSite().getWorkbenchWindow().getPartService().addPartListener(this);
		// The superclass builds the pages by calling addPages, which reads the input that init
		// stored earlier.
		super.createPages();
	}

	/**
	 * Adds the correct pages to the editor and sets the correct text and icon
	 * for each tab. The listener is also added to the model so that the tabs
	 * can be updated whenever the state of the model changes.
	 */
	@Override
	protected void addPages() {
		// Without a recognised input there is no model, and the editor stays without pages.
		Object model = getModel();
		if (model == null) {
			return;
		}
		// Registers with the model's mediator so performRequest() receives its requests.
		// addPages() runs again on every reload and property-driven rebuild, and each run
		// registers again (a mediator keeps a colleague once). reloadPage() and partClosed() leave
		// the mediators through removeColleague().
		MediatorManager.getInstance().getMediator(model).addColleague(this);
		
		// Any one of the three TCal flags switches the logger and L2 branches to their TCal
		// download and calibration pages.
		boolean isTCal = CommandLine.getSingleton().isSet(CommandLine.TCAL) ||
				CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY) ||
				CommandLine.getSingleton().isSet(CommandLine.TCALSERVER);
		
		// The type checks below are separate if statements, not an else-if chain, so every
		// matching branch adds its pages, and the last setPartName reached sets the title.
		if (model instanceof IDataset) {
			try {
				if (model instanceof ITCalDataset) {
					int pageindex = addPage(new CalibrationDatasetOverviewPropertyPage(this, "DataSet",
							"Dataset Properties Page", (IDataset)model));
					setPageText(pageindex, DATASET_OVERVIEW);
				} else if (model instanceof L2Dataset) {
					// The thumbnail dataset's mediator is joined only for databases at version
					// 1.6.2 or later. removeColleague tests the same condition, so both must
					// change together.
					if (!((L2Dataset)model).getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)) {
						MediatorManager.getInstance().getMediator(((L2Dataset)model).getThumbnailDataset()).addColleague(this);	
					}							
					// The id "Analysis" is the one performRequest looks up through
					// ANALYSIS_PAGE_ID.
					int pageindex = addPage(new RSKDataAnalysisPage(this, "Analysis", "Analysis", (IDataset) model));
					setPageText(pageindex, ANALYSIS_OVERVIEW);
					// No tab text is set here for the overview page.
					pageindex = addPage(new RSKDatasetOverviewPage(this, (IDataset) model));
					// The sensor configuration tab appears only when the dataset has a Paros
					// description.
					if(((L2Dataset)model).getParosDescription() != null) {
						pageindex = addPage(new RSKDatasetParosParametersPropertyPage(this,  "DatasetParosParameters",
								"Dataset Paros Parameters Page", (IDataset) model));
						setPageText(pageindex, "Sensor Configuration");
					}
					pageindex = addPage(new RSKDatasetParametersPropertyPage(this, "DatasetParameters",
							"Dataset Parameters Page", (IDataset)model));
					setPageText(pageindex, DATASET_PARAMETERS);
				} else {
					int pageindex  = addPage(new DatasetOverviewPropertyPage(this, "DataSet",
							"Dataset Properties Page", (IDataset)model));
					setPageText(pageindex, DATASET_OVERVIEW);
					pageindex = addPage(new DatasetParametersPropertyPage(this, "DatasetParameters",
							"Dataset Parameters Page", (IDataset)model));
					setPageText(pageindex, DATASET_PARAMETERS);
				}
				// Reached only if every page above was added. A PartInitException skips the
				// remaining pages and this name, while the pages already added stay in place.
				setPartName(((IDataset) model).getFilename());
			} catch (PartInitException e) {
			}
		}
		if (model instanceof ClientTCalModel) {
			ClientTCalModel tCalModel = (ClientTCalModel) model;
			try {
				int pageIndex = 0;
				// Plain TCal use shows the information page. With the server or factory flag set,
				// the set point configuration page is shown in its place.
				if (!CommandLine.getSingleton().isSet(CommandLine.TCALSERVER) && !CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY)) {
					pageIndex = addPage(new TCalInformationPage(this, "TCal", "Add TCals Page", tCalModel));
					setPageText(pageIndex, "TCal Configuration");
				} else {
					pageIndex = addPage(new TCalConfigurationPage(this, "Instrument", "", tCalModel));
					setPageText(pageIndex, "Set point configuration");
				}
				setPartName(tCalModel.getServiceName());
				// The Hart export page is added in both cases, after the part name is set.
				pageIndex = addPage(new HartSavePage(this, "Instrument", "", tCalModel));
				setPageText(pageIndex, "Hart file export");
			} catch (PartInitException e) {
			}

		}
		if (model instanceof ClientLoggerModel) {
			try {
				ClientLoggerModel instModel = (ClientLoggerModel) model;
				if (instModel.isSupported()) {
					// While the instrument is still connecting, only a placeholder page is shown.
					// The editor listens to the model so that propertyChange can rebuild the pages
					// once initialisation ends.
					if (instModel.isInitialising()) {
						instModel.addPropertyChangeListener(this);
						int pageIndex = addPage(new InstrumentInitialisationPage(this, "Instrument", "", instModel));
						setPageText(pageIndex, "Connecting");
					} else {
						// Once the model is initialised the listener is dropped, so later property
						// events from this model no longer rebuild the pages.
						instModel.removePropertyChangeListener(this);
						if (!instModel.isMicroSalinometer()) {
							
							int pageIndex  = addPage(new InstrumentInformationPage(this, "Instrument", "", instModel));
							setPageText(pageIndex, INSTRUMENT_INFORMATION_TAB);
															
							// addPage appends, so pageIndex + 1 is the index this setup page is
							// about to receive; for example, information at 0 gives the setup page
							// 1.
							pageIndex = addPage(new InstrumentSetupPage(this, "InstrumentSchedule", "", instModel, pageIndex + 1));
							setPageText(pageIndex, INSTRUMENT_SCHEDULE_TAB);
							setPageImage(pageIndex, batteryImage);

							MeasuredChannel channels[] = instModel.getInstrumentChannels();
							// One Generic Serial tab is added when at least one channel has the
							// generic key. The break stops further generic channels from adding
							// more tabs.
							for (int i = 0; i < channels.length; i++) {
								if (channels[i].getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
									pageIndex = addPage(new InstrumentGenericSerialCardPage(this, "InstrumentMetaTable", "", instModel));
									setPageText(pageIndex, "Generic Serial");
									setPageImage(pageIndex, batteryImage);
									break;
								}
							}	
							
							if (isTCal) {
								// pageIndex now points at the setup page or the Generic Serial
								// page, so pageIndex + 1 is again the download page's own index.
								pageIndex = addPage(new TCalDownloadPage(this, "InstrumentDown", "", instModel, pageIndex + 1));
							} else {
								pageIndex = addPage(new DownloadPage(this, "InstrumentDown", "", instModel, pageIndex + 1));
							}
							
							setPageText(pageIndex, INSTRUMENT_DOWNLOAD_TAB);
							// The clock icon marks a scheduled download; otherwise the default
							// icon is used.
							if (instModel.isDownloadScheduleEnabled()){
								setPageImage(pageIndex, clockImage);
							}
							else{
								setPageImage(pageIndex, batteryImage);	
							}
							
							if (isTCal) {
								pageIndex = addPage(new TCalCalibrationPage(this, "InstrumentCalibration", "",
										instModel, pageIndex + 1));
							} else {
								pageIndex = addPage(new InstrumentCalibrationPage(this, "InstrumentCalibration", "",
										instModel, pageIndex + 1));
							}
							
							
							// The calibration tab turns orange only when the expiry check
							// preference is on and any entry from isCalibrationRequired is true;
							// for example, {false, true} stops at the second entry. An exception
							// counts as an empty result and leaves the default icon.
							Boolean isCalRequired = false;
							if (dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY")) {
								Boolean checkCal[] = null;
								try {
									checkCal = instModel.isCalibrationRequired();
								} catch (Exception e) {
									// With an empty array the loop below runs zero times, so
									// isCalRequired stays false.
									checkCal = new Boolean[0];
								}
								for (int i = 0; i < checkCal.length; i++) {
									if (checkCal[i]) {
										isCalRequired = true;
										break;
									}
								}
								if (isCalRequired){
									setPageImage(pageIndex, OrangeCalImage);
								}
								else {
									setPageImage(pageIndex, batteryImage);
								}
								setPageText(pageIndex, INSTRUMENT_CALIBRATION_TAB);
							}
							else {
								// With the expiry check off, the tab always gets the default icon.
								setPageText(pageIndex, INSTRUMENT_CALIBRATION_TAB);
								setPageImage(pageIndex, batteryImage);
							}
						} else {							
							// Microsalinometers get four pages of their own, with text but no
							// icons, in place of the information, schedule, download and
							// calibration pages.
							setPageText(addPage(new MS310InformationPage(this, "Information", "", instModel)),
									INSTRUMENT_INFORMATION_TAB);
							setPageText(addPage(new MicroSalinometerStandardisationPage(this, "InstrumentStandardisation",
									"",instModel)), INSTRUMENT_STANDARDISATION_TAB);
							setPageText(addPage(new MS310CalibrationPage(this, "InstrumentCalibration",
									"", instModel)), INSTRUMENT_CALIBRATION_TAB);
							setPageText(addPage(new MS310ConfigurationPage(this, "InstrumentConfig", "", instModel)),
									INSTRUMENT_CONFIGURATION_TAB);
						}
						
					}

				} else {
					// An unsupported instrument gets a single properties page; support is checked
					// before the initialisation state.
					setPageText(addPage(new UnsupportedInstrumentPropertyPage(this, "Instrument", "", instModel)),
							INSTRUMENT_PROPERTIES_TAB);
				}
				// Set for supported and unsupported instruments alike, unless an exception skipped
				// it.
				setPartName(instModel.getInstrumentName());
			} catch (PartInitException e) {
				// Either exception ends this branch after printing its stack trace, and the pages
				// added so far remain.
				e.printStackTrace();
			} catch (RBRInstrumentException e) {
				e.printStackTrace();
			}
		}

		if (model instanceof ClientFactoryModel) {
			ClientFactoryModel factoryModel = (ClientFactoryModel) model;
			try {
				// Factory models get a single page titled Factory.
				setPageText(addPage(new InstrumentFactoryPage(this, "InstrumentFactory", "", factoryModel)),
					"Factory");
				setPartName(factoryModel.getInstrumentName());
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		}

		if (model instanceof DBCModel) {
			try {
				setPageText(addPage(new DBCPropertyPage(this, "DBC", "DBC Properties Page", (DBCModel) model)),
						DBC_PROPERTIES_TAB);
				setPartName(((DBCModel) model).getInstrumentName());
			} catch (PartInitException e) {
			}
		}

		if (model instanceof ClientL2Model) {
			ClientL2Model l2Model = (ClientL2Model) model;
			try {
				if (l2Model.isSupported()) {
					// As with logger models, a connecting instrument gets a placeholder page and a
					// property listener.
					if (l2Model.isInitialising()) {
						l2Model.addPropertyChangeListener(this);
						int pageIndex = addPage(new L2InitialisationPage(this, "Instrument", "", l2Model));
						setPageText(pageIndex, "Connecting");
					} else {
						// An unconfigured ("virgin") instrument gets only the unconfigured page.
						// The property listener is removed for both, once the model has been
						// asked whether it is virgin.
						boolean virgin = l2Model.isVirgin();
						l2Model.removePropertyChangeListener(this);
						if (!virgin) {
							int pageIndex  = addPage(new L2InformationPage(this, "Instrument", "", l2Model));
							setPageText(pageIndex, INSTRUMENT_INFORMATION_TAB);
														
							// The setup page again receives its own index, one past the
							// information page.
							pageIndex = addPage(new L2SetupPage(this, "InstrumentSchedule", "", l2Model, pageIndex + 1));
							setPageText(pageIndex, INSTRUMENT_SCHEDULE_TAB);
							setPageImage(pageIndex, batteryImage);
							
							if (isTCal) {
								// The L2 download pages take no index argument, unlike the setup
								// and calibration pages.
								pageIndex = addPage(new L2TCalDownloadPage(this, "InstrumentDown", "", l2Model));
							} else {
								pageIndex = addPage(new L2DownloadPage(this, "InstrumentDown", "", l2Model));
							}							
							setPageText(pageIndex, INSTRUMENT_DOWNLOAD_TAB);
							setPageImage(pageIndex, batteryImage);
							
							if (isTCal) {
								// With a TCal flag set, the TCal calibration page is used whether
								// or not the instrument contains a Paros sensor.
								pageIndex = addPage(new L2TCalCalibrationPage(this, "InstrumentCalibration", "", l2Model, pageIndex + 1));
							} else {
								// Otherwise an instrument with a Paros sensor gets the Paros
								// calibration page, and any other gets the generic L2 calibration
								// page.
								if (l2Model.containsParos()) {
									pageIndex = addPage(new L2ParosCalibrationPage(this, "InstrumentParosCal", "",
											l2Model, pageIndex + 1));
								} else {
									pageIndex = addPage(new L2CalibrationPage(this, "InstrumentCal", "",
											l2Model, pageIndex + 1));
								}
							}							
							
							// The icon rule is the same as for logger instruments: orange only
							// with the expiry preference on and at least one true entry.
							Boolean isCalRequired = false;
							if (dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY")) {
								Boolean checkCal[] = null;
								try {
									checkCal = l2Model.isCalibrationRequired();
								} catch (Exception e) {
									checkCal = new Boolean[0];
								}
								for (int i = 0; i < checkCal.length; i++) {
									if (checkCal[i]) {
										isCalRequired = true;
										break;
									}
								}
								if (isCalRequired){
									setPageImage(pageIndex, OrangeCalImage);
								}
								else {
									setPageImage(pageIndex, batteryImage);
								}
								setPageText(pageIndex, INSTRUMENT_CALIBRATION_TAB);
							}
							else {
								setPageText(pageIndex, INSTRUMENT_CALIBRATION_TAB);
								setPageImage(pageIndex, batteryImage);
							}
						}
						else {
							setPageText(addPage(new L2UnconfiguredInstrumentPage(this, "InstrumentDown", "", l2Model)),
									INSTRUMENT_PROPERTIES_TAB); 	
						}
						
						// The factory tab depends only on the FACTORYAUTHENTICATION preference. It
						// is added for configured and unconfigured instruments alike, as the last
						// tab.
						if (dataStore.getBoolean("FACTORYAUTHENTICATION")) {
							setPageText(addPage(new L2FactoryPage(this, "Factory", "", l2Model)),
									"Factory");
						}
					}
				}
				else {
					setPageText(addPage(new UnsupportedL2PropertyPage(this, "Instrument", "", l2Model)),
							INSTRUMENT_PROPERTIES_TAB);
				}
				setPartName(l2Model.getInstrumentName());
			} catch (PartInitException e) {
				e.printStackTrace();
			} catch (RBRInstrumentException e) {
				e.printStackTrace();
			}
		}

		// Some inputs wrap a plain string instead of a model object; calling equals on the
		// constant works for any model type without a cast.
		if ("Local instruments".equals(model)) {
			try {
				setPageText(addPage(new LocalServerPropertyPage(this, "LocalServer", "Local Server Page")),
						LOCAL_SERVER_PAGE_TAB);
				setPartName(LOCAL_SERVER_TAB);
			} catch (PartInitException e) {
			}
		}
		if (UIConstants.AUTO_SEARCH.equals(model)) {
			try {
				// The two search states each show an empty page with a different hint text, and
				// both clear the part name.
				setPageText(addPage(new EmptyPage(this, "", "", SELECT_SOMETHING_FROM_NAVIGATOR)), "");
				setPartName("");
			} catch (PartInitException e) {
			}
		}
		if (UIConstants.NOT_AUTO_SEARCH.equals(model)) {
			try {
				setPageText(addPage(new EmptyPage(this, "", "", SELECT_FROM_NAVIGATOR_OR_REFRESH)), "");
				setPartName("");
			} catch (PartInitException e) {
			}
		}

		if ("TCal instruments".equals(model)) {
			try {
				// The TCal database search works on the shared calibration model singleton, not on
				// the editor's model.
				setPageText(addPage(new TCalNodeDatabaseSearchPage(this, "Instrument", "",
						TCalCalibrationModel.getSingleton())), "Search TCal Database");
				setPartName("Calibration Baths");
			} catch (PartInitException e) {
			}
		}

		if ("CCal instruments".equals(model)) {
			try {
				// The part name is set after the first page, so it stays unset if that page fails.
				setPageText(addPage(new CCalSetupPage(this, "CCal", "Setup")), "Configuration");
				setPartName("CCal");
				setPageText(addPage(new CCalDatabaseSearchPage(this, "CCal", "Query")), "CCal Query");
				setPageText(addPage(new CCalConfigurationPage(this, "CCal", "Configuration")),
						"Diagnostics");
			} catch (PartInitException e) {
			}
		}

		if (model instanceof ClientMLMModel) {
			// Here the part name is set before any page, so a failing page does not affect it. No
			// tab text is set for the three pages.
			setPartName(com.jalrivio.ruskin.ui.editors.l10n.Messages.PropertiesEditorMLMLabel);
			ClientMLMModel mlmModel = (ClientMLMModel) model;
			try {
				addPage(new MLMHemPage(this, mlmModel));
				addPage(new SSMPage(this, mlmModel));
				addPage(new PollPage(this, mlmModel));
			} catch (PartInitException e) {
			}
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	public void doSaveAs() {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		// The editor saves nothing, so Save As is never offered.
		return false;
	}

	/**
	 * Returns the content object which is currently used. This may return the
	 * Local instruments string if all instruments are displayed in a grid.
	 * Otherwise it will return the instrument or dataset object.
	 * 
	 * @return the model of the editor input, or null for an unknown input type
	 */
	Object getModel() {
		// The three wrapper types are checked in order, and addPages relies on the null result for
		// any other input.
		IEditorInput input = getEditorInput();
		if (input instanceof DataSetEditorInput) {
			return ((DataSetEditorInput) input).getDataset();
		} else if (input instanceof InstrumentEditorInput) {
			return ((InstrumentEditorInput) input).getInstrument();
		} else if (input instanceof ObjectEditorInput) {
			return ((ObjectEditorInput) input).getModel();
		} else {
			return null;
		}
	}

	/**
	 * Reloads and rebuilds all property pages with the new model.
	 * 
	 * @param input
	 *            the new editor input
	 */
	public void reloadPage(IEditorInput input) {
		
		// The check is by identity, so passing the same input object again keeps the current
		// pages. isClosing blocks a reload while partClosed runs.
		if (isClosing || getEditorInput() == input) {
			return;
		}	
		// The mediators of the model shown so far are left before the input changes.
		removeColleague(getModel());
		// The input is replaced only after the old mediators are left, because getModel reads the
		// current input.
		setInput(input);
		if (pages != null && getPageCount() > 0) {
			 // Pages are removed from the last index down, so the indices of the pages not yet
			 // removed stay valid.
			 for (int i = getPageCount() - 1; i >= 0; i--) {
				removePage(i);
			}
		}
		// addPages joins the new model's mediators, and then the first tab is shown.
		addPages();
		setActivePage(0);
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.ui.IPartListener2#partActivated(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partActivated(IWorkbenchPartReference partRef) {
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.ui.IPartListener2#partBroughtToTop(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.ui.IPartListener2#partClosed(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partClosed(IWorkbenchPartReference partRef) {
		// The listener hears about every part in the workbench window, so only this editor's own
		// closing is handled.
		if (partRef.getPart(false) == this) {
			isClosing = true;
			Object model = getModel();
			// getModel still reads the closing input here, so the mediators are left before the
			// rest of the cleanup.
			removeColleague(model);
			if (model instanceof IDataset) {
				// Closing a dataset editor also drops the dataset from the shared registry.
				IDatasetRegistry.INSTANCE.removeDataset((IDataset)model);			
			}
			// The editor is removed from the editor manager under a fixed id string.
			EditorManager.getManager().removeEditor("com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor");
			getSite().getWorkbenchWindow().getPartService().removePartListener(this);
			isClosing = false;
		}
	}

	/**
	 * Leaves the mediators that addPages() joined for the model, so their requests no longer
	 * reach this editor.
	 */
	private void removeColleague(Object model) {
		if (model == null) {
			return;
		}
		// The model's own mediator is always left. The thumbnail mediator is left only under the
		// same version condition that addPages used to join it.
		MediatorManager.getInstance().getMediator(model).removeColleague(this);
		if (model instanceof L2Dataset && !((L2Dataset)model).getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)) {
			MediatorManager.getInstance().getMediator(((L2Dataset)model).getThumbnailDataset()).removeColleague(this);
		}
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.ui.IPartListener2#partDeactivated(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.ui.IPartListener2#partHidden(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partHidden(IWorkbenchPartReference partRef) {
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.ui.IPartListener2#partInputChanged(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partInputChanged(IWorkbenchPartReference partRef) {
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.ui.IPartListener2#partOpened(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partOpened(IWorkbenchPartReference partRef) {
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.ui.IPartListener2#partVisible(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partVisible(IWorkbenchPartReference partRef) {
	}

	/**
	 * Tells the source tab to reload its content.
	 */
	public static void updateSourceTabContent() {
		// Nothing happens until a source text editor has been assigned.
		if (textEditor != null) {
			textEditor.updateEditor();
		}
	}

	/**
	 * Implementation for the {@link IPropertyChangeListener} interface. Calls
	 * the {@link #addPages()} method in async execution, so that it can be
	 * called from any thread context.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Events from other sources, or from a model that is still initialising, are ignored, so
		// the rebuild happens only once initialisation has ended.
		if (!(event.getSource() instanceof UILoggerModel) || ((UILoggerModel) event.getSource()).isInitialising()) {
			return;
		}
		// asyncExec queues the rebuild on the UI thread and returns at once, so the thread that
		// fired the event does not wait for it.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// This is the same teardown as in reloadPage, but the input stays the same and
				// addPages joins the same mediator again.
				if (pages != null && getPageCount() > 0) {
					for (int i = getPageCount() - 1; i >= 0; i--) {
						removePage(i);
					}
				}
				addPages();
				// After the rebuild the first tab is shown.
				setActivePage(0);
			}
		});
	}

	/**
	 * Sets the image shown on the tab of the page at the given index.
	 */
	public void setPageImageWarning(Integer index, Image img) {
		// Gives code outside the editor public access to the protected setPageImage, by page
		// index.
		this.setPageImage(index, img);		
	}
	
	/**
	 * Gives public access to the protected setPageText, by page index.
	 */
	public void setPageName(Integer index, String name) {
		this.setPageText(index, name);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.jalrivio.ruskin.core.mediator.IColleague#performRequest(com.jalrivio.ruskin.core.mediator.IRequest)
	 */
	@Override
	public void performRequest(IRequest request) {
		// Only chart sample selection, raw channel display and reload requests are acted on.
		if (!isIntrestedRequest(request)) {
			return;
		}
		// Within addPages only the L2 dataset branch adds a page with this id, and the cast below
		// relies on that.
		IFormPage page = findPage(ANALYSIS_PAGE_ID);
		// Requests reach the analysis page only while it is the active page; otherwise they are
		// dropped.
		if(page != null && page.isActive()) {
			setActivePage(ANALYSIS_PAGE_ID);
			((RSKDataAnalysisPage)page).updateAnalysisTabs(request);			
		}
	}

	private boolean isIntrestedRequest(IRequest request) {
		if(request.getType().equals(Request.RequestType.CHARTSAMPELSELECTION)
				|| request.getType().equals(Request.RequestType.RAWCHANNELDISPLAY)
				|| request.getType().equals(Request.RequestType.RELOAD)){
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// The site and input are stored here, before createPages and addPages read the model
		// through getEditorInput.
		setSite(site);
		setInput(input);
		// The selection provider is installed on the site, so the workbench takes this editor's
		// selection from it.
		site.setSelectionProvider(new PropertiesEditorSelectionProvider(this));
	}
}
