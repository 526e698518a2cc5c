/*
 * Exports a dataset to a MATLAB .mat file holding one structure named RBR. The structure carries a
 * logger description, timing and averaging settings, a samples-by-channels data matrix,
 * calibration coefficients, channel names and units, an event table and sample plotting code, plus
 * wave-burst data and a PARAMETERS substructure when these apply. writeData builds every field in
 * one pass and passes the structure to MatFileWriter, which writes the file. Before the PARAMETERS
 * section, writeData calls one of two channel scanners, chosen by whether the dataset is an
 * L2Dataset; the scanner sets the instance flag fields that decide which parameters appear.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLStructure;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.eclipse.jface.preference.IPreferenceStore;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The filename, dataset and debugLogger used here are inherited from AbstractRBRFileDataWriter.
 */
public class MatlabFileDataWriter extends AbstractRBRFileDataWriter {

  /*Creates a .mat file containing logged data and limited meta*/

  Boolean depth           =     false;
  /**
   * The flags in these fields are set only by checkForDerivedChannels or
   * checkForL2DerivedChannels. A scan sets flags to true but never back to false unless the
   * dataset has no derived channels, so values carry over between writeData calls on the same
   * instance.
   */
  Boolean conductivity    =     false;
  Boolean salinity        =     false;
  Boolean dOOxyguard      =     false;
  Boolean dOOxyguardConcentration = false;
  Boolean dOOptodeStaturation = false;
  Boolean density         =     false;
  /**
   * Holds the key of the last speed-of-sound derived channel seen in the scan; any non-null value
   * makes writeData add the speedofsound parameter.
   */
  String speedOfSound     =     null;
  Boolean measuredTemperature  = false;
  Boolean measuredPressure     = false;
  Boolean measuredConductivity = false;
  
  /**
   * Checked IOException comes only from the superclass constructor; nothing is written until
   * writeData runs.
   */
  public MatlabFileDataWriter(String filename, IDataset dataset) throws IOException {
    super(filename, dataset);
    
  }
  
  @Override
  public void writeData() {
    // The MatFileWriter call at the end turns a write IOException into a RuntimeException, so
    // callers must catch unchecked exceptions to detect a failed export.
    debugLogger.info("Creating Matlab file");
  
    /*Generate the fields for the RBR structure*/
    /*********************************************************************************************************/
    //A string containing header information
    String loggerDescr = new String("RBR " + this.dataset.getLoggerModel()
        + " " + String.format(Locale.ENGLISH,"%2.02f", this.dataset.getLoggerFirmware()) + " " + this.dataset.getLoggerSerial());
    // Firmware uses %2.02f in the English locale, so the decimal separator is always '.', and a
    // firmware of 1.1 prints as "1.10".
    MLChar RBRField = new MLChar("char_array", loggerDescr);
    //A field containing the sampling period
    Double[] sPeriod = {this.dataset.getSamplePeriod().getMillis()/1000d};
    // Sample period is converted from milliseconds to seconds, e.g. 500 ms gives 0.5; passing 1 as
    // the row count with one value makes a 1x1 array.
    MLDouble samplePeriodField = new MLDouble(null,sPeriod ,1);
    //A field containing the comment
    String commentStr = new String(dataset.getComment());
    MLChar commentField = new MLChar("char_array",commentStr);
    //A field containing the filename
    String filenameStr = new String(this.dataset.getFilenamePlain());
    MLChar dataFilenameField = new MLChar("char_array",filenameStr);
    //A Field containing averaging enabled
    String averagingStr;
    // Only the exact string "NONE" means averaging is off; any other value, including unexpected
    // text, counts as enabled.
    if(this.dataset.getAveraging().equals("NONE")){averagingStr = "False";}
    else{averagingStr = "True";}
    MLChar averaginEnabledField = new MLChar("char_array",averagingStr);
    MLDouble averaginPeriodField;
    if(averagingStr.equals("True")){
      String temp = new String(this.dataset.getAveraging());
      // Drops the last 8 characters and parses the rest as the period, e.g. "12" followed by any 8
      // characters gives 12.0. A shorter string throws StringIndexOutOfBoundsException, and a
      // non-numeric prefix throws NumberFormatException.
      String temp2 = temp.substring(0, temp.length()-8);
      Double[] avP = {Double.parseDouble(temp2)};
      averaginPeriodField = new MLDouble(null,avP ,1);
    }
    else{
      // NaN keeps the averagingperiod field present, so readers can always access it even when
      // averaging is off.
      Double[] avP = {Double.NaN};
      averaginPeriodField = new MLDouble(null,avP ,1);
    }

    // The profiling flag is stored as the text "True" or "False", not as a MATLAB logical.
    MLChar trackingField = null;
    //Field containing 6hz profiling
    if(this.dataset.isProfiling()){trackingField = new MLChar("char_array","True");}
    else{trackingField = new MLChar("char_array","False");}
    //Field containing thresholding details
    String thresholdStr = new String(this.dataset.getLoggerStart());
    // Copied verbatim from the dataset; getLoggerStart must not be null, or the String constructor
    // throws.
    MLChar thresholdField = new MLChar("char_array",thresholdStr);

    // hh is a 12-hour clock and aa the am/pm marker, so 14:05:09 prints as 02:05:09 PM. The marker
    // text follows the JVM default locale because no locale is set.
    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss aa");
    //Field containing start
    MLChar startTimeField = new MLChar("char_array", formatter.print(this.dataset.getLoggingStart()));
    //Field containing serial start time
    MLDouble startMatDateStringField = M2Jodadateconverter(this.dataset.getLoggingStart());

    //Field containing end
    MLChar endTimeField = new MLChar("char_array",formatter.print(this.dataset.getLoggingEnd()));
    //Field containing serial end time
    MLDouble endMatDateStringField = M2Jodadateconverter(this.dataset.getLoggingEnd());

    //Get all the engineering channels (missing values become NaN)
    double[] data = new double[this.dataset.getEngineeringChannelCount()*this.dataset.getNSamples()];

    // Fills data column-major to match MATLAB storage: every sample of channel 0 comes first, then
    // every sample of channel 1, and so on.
    for(int idx = 0; idx < this.dataset.getEngineeringChannelCount(); idx++){
      IRuskinChannel chan = this.dataset.getEngineeringChannel(idx);   // chan is a column

      for(int kdx = 0; kdx < this.dataset.getNSamples(); kdx++){
        // Linear index for sample kdx of channel idx; with 100 samples, sample 5 of channel 2
        // lands at 5 + 2*100 = 205.
        int linearArrayIndexInc = kdx + idx*this.dataset.getNSamples();

        // Channels shorter than getNSamples are padded with NaN, so every column has the same
        // length.
        if (chan.getItemCount() <= kdx) {
          data[linearArrayIndexInc] = Double.NaN;
        }
        else {
          Number y_data = chan.getY(kdx);
          // Missing readings become NaN rather than 0, so gaps stay distinguishable in MATLAB.
          if (y_data == null) {
            data[linearArrayIndexInc] = Double.NaN;
          }
          else {
            data[linearArrayIndexInc] = y_data.doubleValue();
          }
        }
      }// for each measurement
    }// for each engineering channel

    // Row count is getNSamples, which gives a samples-by-channels matrix where RBR.data(:,1) is
    // the first engineering channel, as the sample code assumes.
    MLDouble dataField = new MLDouble(null,data, this.dataset.getNSamples());
    //Create a Cal coefficient field 4 x number of measuredChannel Doubles
    double[] calData = new double[4*this.dataset.getMeasuredChannelCount()];

    // The dataset type decides the measured-channel class to cast to; a channel of any other class
    // throws ClassCastException.
    if(this.dataset instanceof L2Dataset){
      
      for(int idx = 0; idx < this.dataset.getMeasuredChannelCount(); idx++){
        
        // Only the first four coefficients are read: a shorter array throws
        // ArrayIndexOutOfBoundsException, and a null element throws NullPointerException on
        // unboxing.
        Double[] coeffs = ((L2MeasuredChannel) this.dataset.getMeasuredChannel(idx)).getCalibration().getCoefficients();

        for(int jdx = 0; jdx <4 ;jdx++){
          calData[idx*4+jdx] = coeffs[jdx];
        }
      }    
    }
    else{
      for(int idx = 0; idx < this.dataset.getMeasuredChannelCount(); idx++){
        
        Double[] coeffs = ((MeasuredChannel) this.dataset.getMeasuredChannel(idx)).getCalibration().getCoefficients();

        for(int jdx = 0; jdx <4 ;jdx++){
          calData[idx*4+jdx] = coeffs[jdx];
        }
      }
    }
    // Four rows make a 4-by-channel matrix whose column j holds measured channel j's coefficients,
    // e.g. index idx*4+jdx = 1*4+2 = 6 is row 3 of column 2.
    MLDouble calDataField = new MLDouble(null,calData ,4);
    //Create an array of cell channel names
    MLCell nameCell = new MLCell(null, new int[] {this.dataset.getEngineeringChannelCount(),1});

    MLCell unitsCell  = new MLCell(null, new int[] {this.dataset.getEngineeringChannelCount(),1});

    for(int index=0; index < this.dataset.getEngineeringChannelCount(); index++){
      nameCell.set(new MLChar(null,this.dataset.getEngineeringChannel(index).getType().getCalibrationName()),index);
      unitsCell.set(new MLChar(null, this.dataset.getEngineeringChannel(index).getType().getUnit()), index);
    }

    //Assign event list
    List<RuskinEvent> timeStamps =this.dataset.getTimestamps();
    // An events-by-3 cell whose columns hold the label, the formatted time and the sample index.
    // set takes a column-major linear index, so with 3 events the time of event 1 goes to 1+3 = 4
    // and its sample index to 1+6 = 7.
    MLCell eventCell = new MLCell(null, new int[] {timeStamps.size(), 3});

    if(!timeStamps.isEmpty()){
      for(int index=0; index<timeStamps.size(); index++){
        MLChar event;

        // L2 events are labelled by their event abbreviation, others by the string form of their
        // timestamp.
        if (this.dataset instanceof L2Dataset) {
          event = new MLChar(null, timeStamps.get(index).getL2Event().getAbbreviation() );
        }
        else {
          event = new MLChar(null, timeStamps.get(index).getTimeStamp().toString() );
        }
        eventCell.set(event,index);

        MLChar dayTime      =  new MLChar(null, formatter.print(timeStamps.get(index).getTime()));
        eventCell.set(dayTime,index+(timeStamps.size()));
        //Array index
        double[] index2     = {timeStamps.get(index).getSampleIndex()};
        MLDouble arIndex    = new MLDouble(null,index2 ,1);
        // Sample index goes in the third column as a 1x1 double.
        eventCell.set(arIndex, index+(timeStamps.size()) + (timeStamps.size()));
      }
    }

    // The structure name "RBR" becomes the variable name when the file is loaded in MATLAB.
    MLStructure rbrStruct = new MLStructure("RBR",new int[] {1,1});
    rbrStruct.setField("name",RBRField);
    rbrStruct.setField("comment",commentField);
    rbrStruct.setField("datasetfilename",dataFilenameField);
    rbrStruct.setField("sampleperiod",samplePeriodField);
    rbrStruct.setField("channelnames",nameCell);
    rbrStruct.setField("channelunits",unitsCell);
    rbrStruct.setField("isaveraging",averaginEnabledField);
    rbrStruct.setField("averagingperiod", averaginPeriodField);
    rbrStruct.setField("is6Hzprofiling",trackingField);
    rbrStruct.setField("thresholding",thresholdField);
    rbrStruct.setField("starttime",startTimeField);      
    rbrStruct.setField("endtime",endTimeField);
    rbrStruct.setField("serialstarttime",startMatDateStringField);  
    rbrStruct.setField("serialendtime",endMatDateStringField);   
    rbrStruct.setField("coefficients",calDataField);
    rbrStruct.setField("data", dataField); 
    rbrStruct.setField("events",eventCell);
    // The sample code is stored in the file as the samplecode text field and gains a wave line
    // when wave data exists.
    String sCode = "Plot the first channel of data:\n   plot(RBR.data(:,1))\n"
        + "Plot all channels:\n   plot(RBR.data(:,:))\n";

    // Wave settings are written whenever hasWaveData is true, even if the dataset holds no bursts.
    if (this.dataset.hasWaveData()) {

      Double[] bSR = {(double)this.dataset.getWaveBurstSampleRate()};
      MLDouble burstSamplingRate = new MLDouble(null, bSR, 1);

      Double[] bSL = {(double)this.dataset.getWaveBurstSampleLength()};
      MLDouble burstSamplingLength = new MLDouble(null, bSL, 1);

      Double[] waveHeight = {(double)this.dataset.getLoggerHeight()};
      MLDouble waveHeightField = new MLDouble(null, waveHeight, 1);

      MLStructure waveStruct = new MLStructure("WAVES",new int[] {1,1});
      // The structure object is attached before its fields are set, and the fields set afterwards
      // are still written with it.
      rbrStruct.setField("wavedata",waveStruct);
      waveStruct.setField("burstsamplingrate", burstSamplingRate);
      waveStruct.setField("burstsamplinglength", burstSamplingLength);
      waveStruct.setField("height", waveHeightField);

      if (this.dataset.getBursts().size() > 0) {
        List<IBurst> brsts = this.dataset.getBursts();

        double[] avPsignal = new double[brsts.size()];
        double[] sPsignal = new double[brsts.size()];
        double[] sHsignal = new double[brsts.size()];
        // Both arrays are burst-length by burst-count, column-major; with a burst length of 1024,
        // sample 10 of burst 2 goes to 10 + 2*1024 = 2058.
        double[] burstWdata = new double[brsts.size()*this.dataset.getWaveBurstSampleLength()];
        double[] burstAd = new double[brsts.size()*this.dataset.getWaveBurstSampleLength()];

        for (int bIdx = 0; bIdx < brsts.size(); bIdx++) {

          avPsignal[bIdx] = brsts.get(bIdx).getAvgperiod();
          sPsignal[bIdx] = brsts.get(bIdx).getSigperiod();
          sHsignal[bIdx] = brsts.get(bIdx).getSigheight();

          double[] wdata = ((Burst) brsts.get(bIdx)).getWave();
          double[][] adata = ((Burst) brsts.get(bIdx)).getData();

          // A burst without wave or raw data is logged, and its column stays at the zero values
          // Java gives a new double array.
          if (wdata == null || adata == null) {
            debugLogger.error("No wave data for burst " + bIdx);
          } else {
            for (int wIdx = 0; wIdx < this.dataset.getWaveBurstSampleLength(); wIdx++) {

              Integer oIdx = wIdx + (bIdx * this.dataset.getWaveBurstSampleLength());

              burstWdata[oIdx] = wdata[wIdx];
              // Only column 1 of each raw data row is exported as burstdata.
              burstAd[oIdx] = adata[wIdx][1];
            }
          }
        }

        // The per-burst statistics become column vectors with one row per burst.
        MLDouble avPsignalArray = new MLDouble(null, avPsignal, brsts.size());
        MLDouble sPsignalArray = new MLDouble(null, sPsignal, brsts.size());
        MLDouble sHsignalArray = new MLDouble(null, sHsignal, brsts.size());
        // Burst length rows make each column one burst, so burstwave(:,1) is the first burst,
        // matching the sample code.
        MLDouble burstWdataArray = new MLDouble(null, burstWdata, this.dataset.getWaveBurstSampleLength());
        MLDouble burstAdArray = new MLDouble(null, burstAd, this.dataset.getWaveBurstSampleLength());

        waveStruct.setField("burstheight", sHsignalArray);
        waveStruct.setField("burstperiod", sPsignalArray);
        waveStruct.setField("averageperiod", avPsignalArray);
        waveStruct.setField("burstdata", burstAdArray);
        waveStruct.setField("burstwave", burstWdataArray);
      }
      // Appended for every wave dataset, even when no burstwave field was written.
      sCode = sCode + "Plot first wave burst:\n   plot(RBR.wavedata.burstwave(:,1))\n";
    }
    
    // Must run before the PARAMETERS section below, since that section reads the flags this call
    // sets.
    if(this.dataset instanceof L2Dataset){
      checkForL2DerivedChannels();
    }
    else{
      checkForDerivedChannels();
    }
    

    // Preference values act as fallbacks when the dataset lacks a value; JFace returns 0.0 for an
    // unset float key.
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    
    Float pres = this.dataset.getAtmPressure();
    Double[] atmPresA = new Double[1];
    if (pres == null) {
        // getFloat returns a primitive that is autoboxed, so pres is never null here, and only a
        // NaN preference yields NaN.
        pres = store.getFloat("ATMOSPHERIC_PRESSURE_KEY");

        if (pres == null || pres.isNaN()) {
            atmPresA[0] = Double.NaN;
        }
        else {
            atmPresA[0] = pres.doubleValue();
        }
    }
    else {
        atmPresA[0] = pres.doubleValue();
    }

    MLDouble atmosphericPressureField  = new MLDouble(null, atmPresA , 1);
    
    String waterDensityType = this.dataset.isSimplifiedWaterDensity() ? "Simplified" : "Seawater";    
    MLChar waterDensityTypeField = new MLChar("char_array", waterDensityType);

    Float densityValue = this.dataset.getWaterDensity();
    Double[] densityA = new Double[1];
    // Unlike pressure, a NaN density from the dataset also falls back to the preference.
    if ((densityValue == null) || densityValue.isNaN()) {
        densityValue = store.getFloat("DENSITY_KEY");
        if (densityValue == null || densityValue.isNaN()) {
            densityA[0] = Double.NaN;
        }
        else {
            densityA[0] = densityValue.doubleValue();
        }
    }
    else {
        densityA[0] = densityValue.doubleValue();
    }
    MLDouble waterDensity  = new MLDouble(null, densityA, 1);

    Float latitude = this.dataset.getLatitude();
    Double[] latitudeA = new Double[1];
    MLDouble latitudeDouble = null;
    // A null array here later hides both coordinates, since the latitude/longitude fields are
    // written only when both are present.
    if (latitude == null) {
      latitudeA = null;
    }
    else {
      latitudeA[0] = latitude.doubleValue();
      latitudeDouble = new MLDouble(null, latitudeA, 1);
    }

    Float longitude = this.dataset.getLongitude();
    Double[] longitudeA = new Double[1];
    MLDouble longitudeDouble = null;
    if (longitude == null) {
      longitudeA = null;
    }
    else {
      longitudeA[0] = longitude.doubleValue();
      longitudeDouble = new MLDouble(null, longitudeA, 1);
    }

    // Only the first four correction coefficients are copied; a shorter source array throws
    // ArrayIndexOutOfBoundsException.
    Double[] condCorrCoefficientsA = new Double[4];
    Double[] condCorrCoefficients = this.dataset.getCondCorrCoefficients();
    MLDouble condCorrCoefficientsDouble = null;
    if (condCorrCoefficients == null) {
      condCorrCoefficientsA = null;
    }
    else {
      condCorrCoefficientsA[0] = condCorrCoefficients[0];
      condCorrCoefficientsA[1] = condCorrCoefficients[1];
      condCorrCoefficientsA[2] = condCorrCoefficients[2];
      condCorrCoefficientsA[3] = condCorrCoefficients[3];
      condCorrCoefficientsDouble = new MLDouble(null, condCorrCoefficientsA, 4);
    }

    // Later matching channels overwrite earlier ones, so the last speed-of-sound channel in
    // derived order names the method.
    String sos = "n/a";
    if(this.dataset instanceof L2Dataset){
      for(int idx = 0; idx < this.dataset.getDerivedChannelCount(); idx++){
        String type = this.dataset.getDerivedChannel(idx).getType().getKey();
        
        if (type.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey())) {
          sos = "UNESCO";
        }
        else if (type.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey())) {
          sos = "del Grosso";
        }
        else if (type.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey())) {
          sos = "Wilson";
        }
      }
    }
    else{
      for (int idx = 0; idx < this.dataset.getDerivedChannelCount(); idx++) {
        String type = this.dataset.getDerivedChannel(idx).getType().getKey();

        if (type.equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey())) {
          sos = "UNESCO";
        }
        else if (type.equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey())) {
            sos = "del Grosso";
        }
        else if (type.equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey())) {
            sos = "Wilson";
        }
      }
    }

    // Falls back to the stored preference text when no speed-of-sound channel was found.
    if (sos.equals("n/a")) {
      sos = store.getString("SOS_METHOD_KEY");
    }

    MLChar sosField = new MLChar("char_array", sos);
    
    MLChar densityAnomalyUnitsField = new MLChar("char_array", "kg/m\u00b3");

    MLChar conductivityUnitsField = new MLChar("char_array","25\u00b0C");

    MLChar dissolvedOxygenField = new MLChar("char_array","Weiss");
   
    String dOUnit = store.getString("DIS_O2_OXY_CONC_UNIT_KEY");
    // The preference holds a numeric code as text; a non-numeric value throws
    // NumberFormatException.
    Integer value = Integer.parseInt(dOUnit);

    // Codes 0 to 2 are mapped to unit names; any other code leaves its digit string as the unit
    // text.
    if (value == 0) {
        dOUnit = "\u00b5Mol/L";
    }
    else if (value == 1) {
        dOUnit = "mg/L";
    }
    else if (value == 2) {
        dOUnit = "mL/L";
    }
    MLChar oxyGuardField = new MLChar("char_array",dOUnit);
    
    MLChar dissolvedOptoField = new MLChar("char_array","Garcia and Gordon");
  
    String dOOptUnit = store.getString("DIS_O2_OPT_CONC_UNIT_KEY");
    Integer valueT = Integer.parseInt(dOOptUnit);

    // This unit preference maps only codes 0 and 1; other codes are written as their digit string.
    if (valueT == 0) {
        dOOptUnit = "mg/L";
    }
    else if (valueT == 1) {
        dOOptUnit = "mL/L";
    }
    MLChar optGuardField = new MLChar("char_array", dOOptUnit);
    
    //Get the default no cond salinity
    Double[] noCondArray = {(double)store.getFloat("SAL_NO_COND_SENSOR_KEY")};
    // The salinity, pressure and temperature defaults are read as floats and stored as 1x1
    // doubles.
    MLDouble noCondField = new MLDouble(null, noCondArray, 1);

    //Get the default pressure
    Double[] noPresArray = {(double)store.getFloat("PRES_NO_SENSOR_KEY")};
    MLDouble noPresField = new MLDouble(null, noPresArray, 1);

    //Get the default temp
    Double[] noTempArray = {(double)store.getFloat("TEMP_NO_SENSOR_KEY")};
    MLDouble noTempField = new MLDouble(null, noTempArray, 1);

    // PARAMETERS holds only the fields the flags call for; numPara counts them so an empty
    // structure is never attached.
    MLStructure parameters = new MLStructure("PARAMETERS",new int[] {1,1});
    
    Integer numPara = 0;
    //Conditional fields
    if(depth){
      // Example: derived depth and salinity with a measured pressure sensor add atmpressure,
      // waterdensitytype and waterdensity for numPara = 3, and nopressuresensorpressure stays out.
      parameters.setField("atmpressure",atmosphericPressureField );
      numPara++;
    }

    // Density settings are written only when a pressure sensor is measured.
    if(measuredPressure){
      parameters.setField("waterdensitytype", waterDensityTypeField);
      parameters.setField("waterdensity", waterDensity);
      numPara += 2;
    }

    // Both coordinates are required; a dataset with only one of them writes neither.
    if ((latitudeA != null) && (longitudeA != null)) {
      parameters.setField("latitude", latitudeDouble);
      parameters.setField("longitude", longitudeDouble);
      numPara += 2;
    }

    if (condCorrCoefficientsA != null) {
      parameters.setField("conductivitycorrcoeffs", condCorrCoefficientsDouble);
      numPara += 1;
    }

    // Tests the scan flag, not sos, so a preference fallback alone never adds speedofsound.
    if (speedOfSound != null){
      parameters.setField("speedofsound", sosField);
      numPara++;
    }
    if(density){
      parameters.setField("denistyanomolyunits",densityAnomalyUnitsField);
      numPara++;
    }
    if(conductivity){
      parameters.setField("conductivitycorrectedat",conductivityUnitsField);
      numPara++;
    }
    if(dOOxyguardConcentration){
      parameters.setField("oxydoconcentrationequation",dissolvedOxygenField);
      parameters.setField("oxydoconcentrationunits",oxyGuardField);
      numPara +=2;
    }
    if(dOOptodeStaturation){
      parameters.setField("optdoconcentrationequation",dissolvedOptoField);
      parameters.setField("optdoconcentrationunits",optGuardField);
      numPara +=2;
    }
    // The default salinity is reported only when a derived channel would need salinity and no
    // conductivity sensor was measured.
    if((dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation || density) && !(measuredConductivity)){
      parameters.setField("nocondsensorsalinity",noCondField);
      numPara++;
    }
    // The default pressure is reported when salinity or specific conductivity is derived without a
    // measured pressure sensor.
    if((salinity || conductivity) && !(measuredPressure)){
      parameters.setField("nopressuresensorpressure",noPresField);
      numPara++;
    }
    // The default temperature is reported when a dissolved-oxygen quantity is derived without a
    // measured temperature sensor.
    if((dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation) && !(measuredTemperature)){
      parameters.setField("nothermistortemperature",noTempField);
      numPara++;
    }

    //Only show PARAMETERS field if it would be populated 
    if(numPara>0)
      rbrStruct.setField("parameters",parameters);


    // Set last so it includes the wave line appended earlier.
    rbrStruct.setField("samplecode", new MLChar("char_array", sCode));

    // The file holds this single top-level variable.
    ArrayList<MLArray> fields = new ArrayList<>();
    fields.add(rbrStruct);
    //create the part of the file which contains the just one Structure (RBR)
    try {
      // Constructing the writer writes the file; an IOException is printed and then rethrown
      // unchecked so the caller sees that the export failed.
      new MatFileWriter(this.filename, fields);
      debugLogger.info("Done");
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Works on milliseconds since the Java epoch in UTC. Example: 43,200,000 ms at zero offset gives
   * 43,200,000 / 86,400,000 + 719529 = 719529.5.
   */
  private MLDouble M2Jdateconverter(Date date){
    /*Converts a java.util.Date to a Matlab date number*/

    TimeZone tz = TimeZone.getDefault();
    // The offset is taken at this instant, so daylight-saving shifts are applied per date.
    Double offset = (double)tz.getOffset(date.getTime());
    //Shift to local time before converting to days since Matlab's epoch
    Double[] d = {((((double)date.getTime())+offset)/(60*60*24*1000))+719529.00};
    return new MLDouble(null,d ,1);   //epoch time:719529.00

  }

  /**
   * toDateTime uses the default zone, and M2Jdateconverter adds that zone's offset back, so the
   * day number reflects the local wall-clock fields; 10:00 local gives a fraction of 10/24.
   */
  private MLDouble M2Jodadateconverter(LocalDateTime date){
    /*Converts a Joda LocalDateTime to a Matlab date number*/

    DateTime dt = date.toDateTime();

    return M2Jdateconverter(dt.toDate());

  }

  /**
   * Sets flags from ChannelKeyEnum keys and is used for every dataset that is not an L2Dataset.
   * Each derived channel sets at most one flag because the tests are chained with else-if.
   */
  private void checkForDerivedChannels(){
    /*Examines the channels in Dataset and sets a true flag for the relevant calculations*/

    Integer channelCount = this.dataset.getDerivedChannelCount();
    Integer measuredChannelCount = this.dataset.getMeasuredChannelCount();

    // With no derived channels the measured-channel scan is skipped too, so the sensor flags end
    // false even when sensors exist.
    if(channelCount != 0){
      debugLogger.info("DerivedChannels.....");

      for(int idx = 0; idx < channelCount; idx++){

        String type = this.dataset.getDerivedChannel(idx).getType().getKey();

        if(type.equals(ChannelKeyEnum.DEPTH.getKey())){
          depth = true;
        }
        else if(type.equals(ChannelKeyEnum.SALINITY.getKey())){
          salinity = true;
        }
        else if(type.equals(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey())){
          conductivity = true;
        }
        else if (type.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON_DERIVED.getKey())) {
          dOOxyguardConcentration = true;
        }
        else if (type.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED.getKey())) {
          dOOptodeStaturation = true;
        }
        else if(type.equals(ChannelKeyEnum.DENSITY_ANOMOLY.getKey())){
          density = true;
        }
        else if (type.equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey()) ||
                 type.equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()) ||
                 type.equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey())) {
          speedOfSound = type;
        }

      debugLogger.info("Key is "+type);
      }

      debugLogger.info("MeasuredChannels.....");

      // Records which physical sensors exist, so PARAMETERS can add defaults for missing ones.
      for(int idx = 0; idx < measuredChannelCount; idx++){

        String type = this.dataset.getMeasuredChannel(idx).getType().getKey();

        if(type.equals(ChannelKeyEnum.TEMPERATURE.getKey())){
          measuredTemperature = true;
        }
        else if(type.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())||
            type.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())){
          // Electrode and inductive conductivity sensors both count as measured conductivity.
          measuredConductivity = true;
        }
        else if(type.equals(ChannelKeyEnum.PRESSURE.getKey())){
          measuredPressure = true;
        }

      debugLogger.info("Key is "+type);
      }
    }
    else{
      // Clears every flag, including those left by an earlier writeData call on this instance.
      this.depth               = false;
      this.conductivity        = false;
      this.salinity            = false;
      this.dOOxyguard          = false;
      this.dOOxyguardConcentration = false;
      this.dOOptodeStaturation = false;
      this.density             = false;
      this.speedOfSound        = null;
      this.measuredTemperature = false;
      this.measuredConductivity = false;
      this.measuredPressure    = false;
    }
  }

  /**
   * Same scan as checkForDerivedChannels but against L2ChannelKeyEnum keys, used when the dataset
   * is an L2Dataset.
   */
  private void checkForL2DerivedChannels() {
    /*Examines the channels in Dataset and sets a true flag for the relevant calculations*/

    Integer channelCount = this.dataset.getDerivedChannelCount();
    Integer measuredChannelCount = this.dataset.getMeasuredChannelCount();

    // As in the other scanner, zero derived channels skips the sensor scan and resets all flags.
    if(channelCount != 0){
      debugLogger.info("DerivedChannels.....");

      for(int idx = 0; idx < channelCount; idx++){

        String type = this.dataset.getDerivedChannel(idx).getType().getKey();

        if (type.equals(L2ChannelKeyEnum.DEPTH.getKey())) {
          depth = true;
        }
        else if (type.equals(L2ChannelKeyEnum.SALINITY.getKey())) {
          salinity = true;
        }
        else if (type.equals(L2ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey())) {
          conductivity = true;
        }
        else if (type.equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_DERIVED.getKey())) {
          dOOxyguardConcentration = true;
        }
        else if (type.equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_DERIVED.getKey())) {
          dOOptodeStaturation = true;
        }
        else if (type.equals(L2ChannelKeyEnum.DENSITY_ANOMOLY.getKey())) {
          density = true;
        }
        else if (type.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey()) ||
                 type.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()) ||
                 type.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey())) {
          speedOfSound = type;
        }

        debugLogger.info("Key is "+type);
      }

      debugLogger.info("MeasuredChannels.....");

      for(int idx = 0; idx < measuredChannelCount; idx++){

        String type = this.dataset.getMeasuredChannel(idx).getType().getKey();

        if (type.equals(L2ChannelKeyEnum.TEMPERATURE.getKey())) {
          measuredTemperature = true;
        }
        else if (type.equals(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())||
                 type.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey())) {
          measuredConductivity = true;
        }
        else if (type.equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
          measuredPressure = true;
        }

        debugLogger.info("Key is "+type);
      }
    }
    else{
      // Clears flags set by any earlier call, so nothing from a previous dataset reaches
      // PARAMETERS.
      this.depth               = false;
      this.conductivity        = false;
      this.salinity            = false;
      this.dOOxyguard          = false;
      this.dOOxyguardConcentration = false;
      this.dOOptodeStaturation = false;
      this.density             = false;
      this.speedOfSound        = null;
      this.measuredTemperature = false;
      this.measuredConductivity = false;
      this.measuredPressure    = false;
    }
  }
}
