/*
 * Builds a form page that shows a Paros pressure sensor's description from a logger dataset. It
 * lists the serial number, calibration date and pressure range, then two three-column tables of
 * pressure and temperature calibration coefficients. The sensor's factory configuration is added
 * only in developer mode or when the factory authentication preference is set. createFormContent
 * builds these sections once, in that order, into a two-column grid. Each table is filled through
 * a JFace viewer: the content provider passes a CalibrationTableItem array straight through, and
 * the label provider picks the item field for each column. Coefficient arrays are paired by index
 * with the TemperatureCoefficientInfo or PressureCoefficientInfo constants, which supply each
 * row's symbol and unit.
 */
package com.jalrivio.ruskin.ui.editors.pages.l2;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RSKDatasetParosParametersPropertyPage extends FormPage {
	
	/**
	 * Display.getCurrent() returns null off the UI thread, so the page has to be constructed on
	 * the SWT UI thread.
	 */
	private Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	
	private String calDatePattern = "dd/MMM/yyyy";
	/**
	 * Prints dates as the day, the abbreviated month name and a four-digit year, separated by
	 * slashes.
	 */
	final DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern(calDatePattern);

	protected L2Dataset dataset;
	
	protected Composite parentComposite;
		
	/**
	 * Built in createFECalibrationSection and handed to the two viewers as their input.
	 */
	private CalibrationTableItem[] pressureTableConent,temperatureTableConent;	

	/**
	 * Set once in the constructor and read in createFormContent to decide whether the
	 * configuration group is built.
	 */
	private Boolean showDetails = false;
	
	public RSKDatasetParosParametersPropertyPage(FormEditor editor, String id, String title, IDataset dataset) {
		super(editor, id, title);
		// The cast requires an L2Dataset, and any other IDataset fails here with
		// ClassCastException.
		this.dataset = (L2Dataset) dataset;
		this.showDetails = CommandLine.getSingleton().isSet(CommandLine.DEVELOPER) || store.getBoolean("FACTORYAUTHENTICATION");
	}
	

	@Override
	protected void createFormContent(final IManagedForm aMform) {
		super.createFormContent(aMform);		
		
		final ScrolledForm form = aMform.getForm();
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Every section is a child of this two-column composite, which is also made the form's
		// content.
		parentComposite = new Composite(form.getBody(), SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parentComposite.setLayout(layout);
		parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		parentComposite.setBackground(WHITE);
		
		form.setContent(parentComposite);
		
		createUserDisplaySelectionSection(parentComposite);
		createFECalibrationSection(parentComposite);
		if(showDetails) {
			createSensorConfigurationDisplay(parentComposite);
		}
	}	
	
	private void createUserDisplaySelectionSection(Composite aParent)
	{
		Composite compos = new Composite(aParent, SWT.NONE);
		compos.setBackground(WHITE);
		compos.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth=0;
		layout.marginHeight=0;
		compos.setLayout(layout);
		
		Label sensorSerialNumberLabel = new Label(compos, SWT.NONE);
		sensorSerialNumberLabel.setText("Sensor serial number:");
		sensorSerialNumberLabel.setBackground(WHITE);
		Label sensorSerialNumberTextContent = new Label(compos ,SWT.NONE);
		sensorSerialNumberTextContent.setText(this.dataset.getParosDescription().getSerialID());
		sensorSerialNumberTextContent.setBackground(WHITE);

		Label calibrationDateLabel = new Label(compos, SWT.NONE);
		calibrationDateLabel.setText("Calibration date:");
		calibrationDateLabel.setBackground(WHITE);
		Label calibrationDateTextContent = new Label(compos ,SWT.NONE);
		calibrationDateTextContent.setText(datetimeformatter.print(this.dataset.getParosDescription().getCalibrationDate()));
		calibrationDateTextContent.setBackground(WHITE);
		
		Label pressureRangeLabel = new Label(compos, SWT.NONE);
		pressureRangeLabel.setText("Pressure range:");
		pressureRangeLabel.setBackground(WHITE);
		Label pressureRangeTextContent = new Label(compos ,SWT.NONE);
		// The range array is read by position with the lower bound first, so {0, 20} displays "0
		// to 20 dBar". It must hold at least two elements.
		final Integer[] rangeString =this.dataset.getParosDescription().getRange();
		pressureRangeTextContent.setText(rangeString[0].toString() + " to " + rangeString[1].toString() + " dBar");
		pressureRangeTextContent.setBackground(WHITE);
	}

	private void createFECalibrationSection(Composite parent) {
		Group pressureCoefficientGroup = new Group(parent, SWT.NONE);
		pressureCoefficientGroup.setText("Pressure coefficients");
		pressureCoefficientGroup.setBackground(WHITE);
		// With its vertical span of two, the pressure group takes the right column of the first
		// two rows. The temperature group then lands in the left column of the second row, under
		// the serial-number block.
		pressureCoefficientGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false,1,2));
		pressureCoefficientGroup.setLayout(new GridLayout());
		
		Table pressureCoeffTable = new Table(pressureCoefficientGroup, 2064);
		pressureCoeffTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		pressureCoeffTable.setFont(FontConstants.getDefaultUnicodeFont());
		layoutFECalibrationTable(pressureCoeffTable);
		TableViewer pressureViewer = new TableViewer(pressureCoeffTable);
		pressureViewer.setContentProvider(new ContentProvider());
		pressureViewer.setLabelProvider(new FETableLabelProvider());
		
		Group temperatureCoefficientGroup = new Group(parent, SWT.NONE);
		temperatureCoefficientGroup.setText("Temperature coefficients");
		temperatureCoefficientGroup.setBackground(WHITE);
		temperatureCoefficientGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		temperatureCoefficientGroup.setLayout(new GridLayout());
		
		Table tempCoeffTable = new Table(temperatureCoefficientGroup, 2072);
		tempCoeffTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		tempCoeffTable.setFont(FontConstants.getDefaultUnicodeFont());
		layoutFECalibrationTable(tempCoeffTable);
		TableViewer temperatureViewer = new TableViewer(tempCoeffTable);
		temperatureViewer.setContentProvider(new ContentProvider());
		temperatureViewer.setLabelProvider(new FETableLabelProvider());
		temperatureTableConent = getTemperatureTableEntries(this.dataset.getParosDescription().getTemperatureCoefficients());
		pressureTableConent = getPressureTableEntries(this.dataset.getParosDescription().getPressureCoefficients());
		
		// JFace requires the content provider to be set before setInput. The viewer then asks it
		// for the elements, and asks the label provider for each cell's text.
		pressureViewer.setInput(pressureTableConent);
		temperatureViewer.setInput(temperatureTableConent);
	}

	private void createSensorConfigurationDisplay(Composite parent) {
		Group sensorConfiginsComposite = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		sensorConfiginsComposite.setLayout(layout);
		sensorConfiginsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		sensorConfiginsComposite.setText("Paros configuration");
		sensorConfiginsComposite.setBackground(WHITE);
		
		Label settlingTimeLabel = new Label(sensorConfiginsComposite, SWT.NONE);
		settlingTimeLabel.setText("Sensor settling time (ms):");
		settlingTimeLabel.setBackground(WHITE);
		Label settlingTimeTextContent = new Label(sensorConfiginsComposite ,SWT.NONE);
		settlingTimeTextContent.setBackground(WHITE);
		
		Label crystalTimeLabel = new Label(sensorConfiginsComposite, SWT.NONE);
		crystalTimeLabel.setText("Crystal settling time (ms):");
		crystalTimeLabel.setBackground(WHITE);
		Label crystalTimeTextContent = new Label(sensorConfiginsComposite ,SWT.NONE);
		crystalTimeTextContent.setBackground(WHITE);
		
		Label measuringPeriodLabel = new Label(sensorConfiginsComposite, SWT.NONE);
		measuringPeriodLabel.setText("Measurement period (ms):");
		measuringPeriodLabel.setBackground(WHITE);
		Label measuringPeriodTextContent = new Label(sensorConfiginsComposite ,SWT.NONE);
		measuringPeriodTextContent.setBackground(WHITE);

		Label averagingLabel = new Label(sensorConfiginsComposite, SWT.NONE);
		averagingLabel.setText("Measurement average:");
		averagingLabel.setBackground(WHITE);
		Label averagingTextContent = new Label(sensorConfiginsComposite ,SWT.NONE);
		averagingTextContent.setBackground(WHITE);
		
		Label potSettingLabel = new Label(sensorConfiginsComposite, SWT.NONE);
		potSettingLabel.setText("Pot setting:");
		potSettingLabel.setBackground(WHITE);
		
		Label potSettingLabelContent = new Label(sensorConfiginsComposite, SWT.NONE);
		potSettingLabelContent.setBackground(WHITE);
		
		// Values are filled in after all the label pairs exist, because row order in the
		// two-column group follows creation order, not the order text is set.
		settlingTimeTextContent.setText(this.dataset.getParosFactoryDescription().getSensorSettlingTime().toString());

		crystalTimeTextContent.setText(this.dataset.getParosFactoryDescription().getCrystalSettlingTime().toString());

		measuringPeriodTextContent.setText(this.dataset.getParosFactoryDescription().getMeasurementPeriod().toString());
		
		averagingTextContent.setText(Integer.valueOf(this.dataset.getParosFactoryDescription().getMeasurementAverage()).toString());
		
		// Masking with 0xff keeps only the low eight bits, so -56 becomes 200 while 10 stays 10.
		Integer potSettingInt = Integer.valueOf(this.dataset.getParosFactoryDescription().getPotSetting());
		//this repackages as an unsigned int
		potSettingInt&=0xff;
		
		potSettingLabelContent.setText(potSettingInt.toString());
		
		// The hex text is upper-case and padded to two digits. For example, 10 gives "a", which
		// becomes "A" and then "0A", so the label reads "Pot setting (0x0A):"; 200 gives "C8".
		String hexText = Integer.toHexString(potSettingInt).toUpperCase();
		
		if(hexText.length()< 2){
			hexText="0"+hexText;
		}
		
		potSettingLabel.setText("Pot setting (" + "0x" + hexText + "):");
		}

	/**
	 * Adds three fixed, non-resizable 80-pixel columns whose order matches the column indexes
	 * handled by FETableLabelProvider.getColumnText.
	 */
	private void layoutFECalibrationTable(Table table)
		{
			table.setFont(FontConstants.getDefaultUnicodeFont());

	       TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
	       tableColumn.setText("Coefficient");
	       tableColumn.setResizable(false);
	       tableColumn.setWidth(80);
	       
	       tableColumn = new TableColumn(table, SWT.LEFT);
	       tableColumn.setText("Value");
	       tableColumn.setResizable(false);
	       tableColumn.setWidth(80);
	       
	       tableColumn = new TableColumn(table, SWT.LEFT);
	       tableColumn.setText("Unit");
	       tableColumn.setResizable(false);
	       tableColumn.setWidth(80);
	       
	       table.setHeaderVisible(true);
	       table.setLinesVisible(true);
		}
	
	
	
	/**
	 * Gives the symbol and unit for each row of the temperature table, in the order the
	 * coefficient array is indexed. The escapes produce subscript digits, the micro sign and the
	 * degree sign.
	 */
	public enum TemperatureCoefficientInfo {

	    U0("U\u2080", "\u00B5sec"),
	    Y1("Y\u2081", "\u00B0C/\u00B5sec"),
	    Y2("Y\u2082", "\u00B0C/\u00B5sec\u00b2"),
	    Y3("Y\u2083", " ");

	    private String type, unit;

	    TemperatureCoefficientInfo(String type, String unit) {
	      this.type = type;
	      this.unit = unit;
	    }

	    public String getType() {
	      return type;
	    }

	    public String getUnit() {
	      return unit;
	      }
	    }
	
	/**
	 * Pairs the i-th coefficient with the i-th constant. A null array is replaced by one null per
	 * constant, so every row shows a blank value, and any null entry shows a single space. A
	 * longer array throws ArrayIndexOutOfBoundsException, while a shorter one yields fewer rows.
	 */
	public CalibrationTableItem[] getTemperatureTableEntries(Float[] temperatureCoefficients)
	{
		if(temperatureCoefficients == null){
			temperatureCoefficients = new Float[TemperatureCoefficientInfo.values().length];
		}
		CalibrationTableItem[] result = new CalibrationTableItem[temperatureCoefficients.length];
		for (int i = 0; i < result.length; i++) {
		    result[i] = new CalibrationTableItem(TemperatureCoefficientInfo.values()[i].getType(), temperatureCoefficients[i]==null?" ":temperatureCoefficients[i].toString(), TemperatureCoefficientInfo.values()[i].getUnit());
		}
		return result;
	}
	
	
	
	/**
	 * Enum representing RSK pressure coefficients along 
	* with their respective Unit
	*/
	public enum PressureCoefficientInfo {
		
		/**
		 * Order matters here, because getPressureTableEntries matches coefficients to these ten
		 * constants by position.
		 */
		C1("C₁", "psia"),
		C2("C₂", "psia/µsec"),
		C3("C₃", "psia/µsec²"),
		D1("D₁", " "),
		D2("D₂", " "),
		T1("T₁", "µsec"),
		T2("T₂", "µsec/µsec"),
		T3("T₃", "µsec/µsec²"),
		T4("T₄", "µsec/µsec³"),
		T5("T₅", " ");
	
	    private String type, unit;
	
	    PressureCoefficientInfo(String type, String unit) {
	      this.type = type;
	      this.unit = unit;
	    }
	
	    public String getType() {
	 return type;
	}
	
	    public String getUnit() {
	 return unit;
	}
	}
	
	/**
	 * Uses the same pairing as getTemperatureTableEntries, against the pressure constants, with
	 * the same rules for null input and array length.
	 */
	public CalibrationTableItem[] getPressureTableEntries(Float[] pressureCoefficients) {
		if(pressureCoefficients == null){
			pressureCoefficients = new Float[PressureCoefficientInfo.values().length];
		}
		CalibrationTableItem[] result = new CalibrationTableItem[pressureCoefficients.length];
		for (int i = 0; i < result.length; i++) {
		    result[i] = new CalibrationTableItem(PressureCoefficientInfo.values()[i].getType(), pressureCoefficients[i]==null?" ":pressureCoefficients[i].toString(), PressureCoefficientInfo.values()[i].getUnit());
		}
		return result;
	}



	private class ContentProvider implements IStructuredContentProvider {
		
		@Override
		public Object[] getElements(Object aElement){
		// The viewer input must be an array, here a CalibrationTableItem[], and its elements
		// become the rows as they are.
		return (Object[])aElement;
		}

		@Override
		public void dispose() {
		// Ignore
		}

		@Override
		public void inputChanged(Viewer aElement, Object aElement2, Object aElement3) {
		// Ignore
		}
	}
	
	private class FETableLabelProvider implements ITableLabelProvider {
		
		  @Override
		  public Image getColumnImage(Object element, int columnIndex) {
		    return null;
		  }

		  @Override
		  public String getColumnText(Object element, int columnIndex) {
		    String result = "";
		    // Each element is a CalibrationTableItem: column 0 shows the symbol, 1 the value text
		    // and 2 the unit.
		    CalibrationTableItem item = (CalibrationTableItem) element;
		    switch (columnIndex) {
		    case 0:
		    	
		      result = item.type;
		      break;
		      
		    case 1:
		    	
		      result = item.coefficient;
		      break;
		      
		    case 2:
		    	
		    	result = item.unit;
		    	break;
		      
		    default:
		      // Reached only if the table had more than the three columns laid out by
		      // layoutFECalibrationTable.
		      result = "Invalid column: " + columnIndex;
		    }
		    return result;
		  }

		  @Override
		  public void addListener(ILabelProviderListener listener) {
		    // Ignore
		  }

		  @Override
		  public void dispose() {
		    // Ignore
		  }

		  @Override
		  public boolean isLabelProperty(Object element, String property) {
		  // Returning false means no property change requires a row's label to be refreshed.
		  return false;
		  }

		  @Override
		  public void removeListener(ILabelProviderListener listener) {
		  // Ignore
		  }
		}

			/**
			 * A non-static inner class, so each instance belongs to a page, and the label provider
			 * reads its public fields directly.
			 */
			public class CalibrationTableItem
		{
			public String type;
			
			public String coefficient;
			
			public String unit;
			
			public CalibrationTableItem(String aType, String aCoeff, String aUnit)
			{
				type = aType;
				coefficient = aCoeff;
				unit = aUnit;
			}
			
			/**
			 * The no-argument form fills every field with a single space, the same blank
			 * placeholder used for missing coefficients.
			 */
			public CalibrationTableItem()
			{
				type = " ";
				coefficient = " ";
				unit = " ";
			}
	}
}
