/*
 * Exports an L2 logger dataset to a MATLAB .mat file that holds one 1×1 structure named RBR.
 * writeData builds the fields in order: instrument name, comment, periods, start and end times
 * both as text and as MATLAB date numbers, the engineering data matrix, calibration coefficients,
 * channel names and units, and events. Wave datasets also get a WAVES substructure of per-burst
 * results. checkForL2DerivedChannels then sets the instance flags that decide which entries go
 * into an optional PARAMETERS substructure, and missing values there come from the plugin
 * preference store. The finished structure is passed to MatFileWriter, which writes the file.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLStructure;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.database.sqlite.DBVersion;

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
 * Each call to writeData builds every MATLAB array again from the dataset, so the ml* fields only
 * hold the values of the last export.
 */
public class L2MatlabFileDataWriter extends AbstractRBRFileDataWriter{

	private L2Dataset dataset;
	private MLChar mlName = null;
	private MLDouble mlSamplePeriod = null;
	private MLChar mlComment = null;
	private MLChar mldatasetfilename = null;
	private MLDouble mlAveragingPeriod = null;
	private MLChar mlStartTime = null;
	private MLDouble mlStartTimeserial = null;
	private MLChar mlEndTime = null;
	private MLDouble mlEndTimeserial = null;
	private MLDouble mlSamples = null;
	private MLDouble mlcoeffs = null;
	private MLCell mlChannelNames = null;
	private MLCell mlChannelUnits = null;
	private MLCell mlEventdetails = null;
        

        
        /**
         * Both are set at the start of writeData from the sampling mode, before any field that
         * depends on them is built.
         */
        private Boolean isAveraging;
        private Boolean hasWaves;
	
	//caches
        Boolean depth = false;
        Boolean conductivity = false;
        Boolean salinity = false;
        Boolean dOOxyguard = false;
        Boolean dOOxyguardConcentration = false;
        Boolean dOOptodeStaturation = false;
        Boolean density = false;
        String speedOfSound = null;
        
        /**
         * These three measured-channel flags are set only when the dataset also has at least one
         * derived channel, because checkForL2DerivedChannels scans measured channels only in that
         * branch.
         */
        Boolean measuredTemperature = false;
        Boolean measuredPressure = false;
        Boolean measuredConductivity = false;
	/**
	 * Any IDataset that is not an L2Dataset fails here with a ClassCastException, so this writer
	 * only works with L2 datasets.
	 */
	public L2MatlabFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
		this.dataset = (L2Dataset)dataset;
	}
	
	@Override
	public void writeData() {
		debugLogger.info("Creating Matlab file");
                
                
                // TIDE is handled like AVERAGE, so both modes write an averagingperiod field.
                isAveraging =  dataset.getSamplingMode().equals(L2SamplingMode.AVERAGE) || 
                        dataset.getSamplingMode().equals(L2SamplingMode.TIDE);
                
                hasWaves = dataset.getSamplingMode().equals(L2SamplingMode.WAVE);
                
		// The %2.02f format always prints the firmware version with two decimals in English
		// locale. For example, 1.5 becomes "1.50".
		String nameStr = "RBR " + dataset.getLoggerModel()+" "+ String.format(Locale.ENGLISH,"%2.02f",dataset.getLoggerFirmware()) +" " + dataset.getLoggerSerial();
		mlName = new MLChar("char_array", nameStr);
				
		// The period is converted from milliseconds to seconds, so 500 ms is stored as 0.5.
		Double[] samplePeriodArray = {(double) dataset.getSamplePeriod().getMillis() / 1000};
		mlSamplePeriod = new MLDouble(null, samplePeriodArray,1);
		
		String commentStr = new String(dataset.getComment());
		mlComment = new MLChar("char_array", commentStr);
		
		String datasetfilenamestr= new String(dataset.getFilenamePlain());
		this.mldatasetfilename = new MLChar("char_array",datasetfilenamestr);
		
		
		if(isAveraging){
			// The interval is parsed from its string form and converted from milliseconds to
			// seconds; a non-numeric string throws NumberFormatException.
			Double averagingPeriod = Double.parseDouble(dataset.getBurstingInterval().toString()) / 1000.0;
			Double[] AverageInterval = {averagingPeriod};
			this.mlAveragingPeriod = new MLDouble(null,AverageInterval, 1);
		}
		
		//Start and end times
		DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss aa");
		String StartTime = dtf.print(dataset.getLoggingStart());
		this.mlStartTime = new MLChar("char_array", StartTime);
		
		this.mlStartTimeserial = M2Jodadateconverter(dataset.getLoggingStart());
		
		String EndTime = dtf.print(dataset.getLoggingEnd());
		this.mlEndTime = new MLChar("char_array", EndTime);
		
		this.mlEndTimeserial = M2Jodadateconverter(dataset.getLoggingEnd());
		//END START/END TIMES
				
		double[] samples = new double[dataset.getEngineeringChannelCount() * dataset.getNSamples()];
		for (int c = 0; c < dataset.getEngineeringChannelCount(); c++) {
			IRuskinChannel channel = dataset.getEngineeringChannel(c);
			for (int i = 0; i < dataset.getNSamples(); i++){
				int		smpCount = i + c*dataset.getNSamples();
				if (channel.getItemCount() <= i)
					samples[smpCount] = Double.NaN;
				else{
					Number y_value = channel.getY(i);
					samples[smpCount] = y_value == null?Double.NaN:y_value.doubleValue();
				}
			}
		}
		// The last argument is the row count, so the flat array becomes an nSamples × channels
		// matrix.
		this.mlSamples = new MLDouble(null, samples, dataset.getNSamples());

		
				
		// The array gives a 4 × measured-channel matrix with one column per channel. Channel 2's
		// third coefficient goes to index 2*4 + 2 = 10. Only the first four entries of each
		// calibration array are read.
		double coeffsarr[] = new double[4*dataset.getMeasuredChannelCount()];	
		//There are 4 coeffs per measured channel
		for (int i=0;i<dataset.getMeasuredChannelCount();i++)
		{
			Double[] coeffarr = ((L2MeasuredChannel)dataset.getMeasuredChannel(i)).getCalibration().getCoefficients();
			for(int j=0;j<4;j++)
			{
			  coeffsarr[i*4+j]=coeffarr[j];
			}
		}
		
		//Calibration coefficients of the measured channels
		this.mlcoeffs = new MLDouble(null, coeffsarr, 4);
		
		
		//cellarrays for name and units
		this.mlChannelNames = new MLCell(null,new int[]{dataset.getEngineeringChannelCount(),1});
		this.mlChannelUnits = new MLCell(null,new int[]{dataset.getEngineeringChannelCount(),1});
				
		for (int i=0; i < dataset.getEngineeringChannelCount(); i++ ) 
		{
		  MLChar channelname = new MLChar(null, dataset.getEngineeringChannel(i).getType().getCalibrationName());
		  mlChannelNames.set(channelname,i);
		  MLChar channelunit = new MLChar(null, dataset.getEngineeringChannel(i).getType().getUnit());
		  mlChannelUnits.set(channelunit,i);
		}
				
		//EVENTS AS A CELL ARRAY
		List<RuskinEvent> events = dataset.getTimestamps();
		// The events × 3 cell is filled by linear, column-first index. Column 0 holds the
		// abbreviation at i, column 1 the formatted time at i+n, and column 2 the sample index at
		// i+2n. With 2 events, event 1's time goes to index 3. When there are no events, an empty
		// 0×3 cell is still written.
		this.mlEventdetails = new MLCell(null,new int[]{events.size(),3});
		if (!events.isEmpty()){			
			for (int i=0; i < events.size(); i++ ) 
			{

			  MLChar eventname = new MLChar(null, events.get(i).getL2Event().getAbbreviation());
			  mlEventdetails.set(eventname,i);
			  String timestr = new String(dtf.print(events.get(i).getTime()));
			  MLChar eventtime = new MLChar(null,timestr);
			  mlEventdetails.set(eventtime,i+events.size());
			  
			  double timestamparr[] = {events.get(i).getSampleIndex()};
			  MLDouble timestamp = new MLDouble(null,timestamparr,1);
			  mlEventdetails.set(timestamp,i+events.size()+events.size());
			}
		}
				
		//WRITE Measurement STRUCT
	  	
		MLStructure measurement = new MLStructure("RBR", new int[] { 1, 1 });
		measurement.setField("name",this.mlName);
		measurement.setField("comment", this.mlComment);
		measurement.setField("datasetfilename", this.mldatasetfilename);
		measurement.setField("sampleperiod", this.mlSamplePeriod);
		measurement.setField("channelnames", this.mlChannelNames);
		measurement.setField("channelunits", this.mlChannelUnits);
		
		if(isAveraging){
			measurement.setField("averagingperiod",this.mlAveragingPeriod);
		}
	
		measurement.setField("starttime", this.mlStartTime);
		measurement.setField("endtime", this.mlEndTime);
		measurement.setField("serialstarttime",this.mlStartTimeserial);
		measurement.setField("serialendtime",this.mlEndTimeserial);
		measurement.setField("coefficients",this.mlcoeffs);	
		measurement.setField("data", this.mlSamples);
		measurement.setField("events", this.mlEventdetails);
		
		
		// Example MATLAB commands are stored in the file as text. Later branches append to them,
		// and the result is written at the end as the samplecode field.
		String samplecode = "Plot the first channel of data:\n   plot(RBR.data(:,1))\n" + 		
 	                "Plot all channels:\n   plot(RBR.data(:,:))\n" ;
		
		if(hasWaves) {
                        
                        Boolean hasBursts = false;
                        //WRITE BURST DATA
			//HEADER INFO			
			Double[] burstinterval = {dataset.getBurstingInterval() / 1000.0};
			MLDouble MLburstinterval = new MLDouble(null, burstinterval,1);
			
			Double[] burstsamplinglength = {(double)(dataset.getBurstingCount())};
			MLDouble MLburstsamplinglength = new MLDouble(null, burstsamplinglength,1);
			
			Double[] height = {(double)(dataset.getLoggerHeight())};
			MLDouble MLheight = new MLDouble(null, height,1);
			
			MLStructure wavedata = new MLStructure("WAVES", new int[] { 1, 1 });
                        
			// wavedata is attached before it is filled. Fields set on it afterwards still show up
			// in the file, because only the reference is stored.
			measurement.setField("wavedata",wavedata);	
			wavedata.setField("burstinterval", MLburstinterval); 
			wavedata.setField("burstsamplinglength", MLburstsamplinglength);
			wavedata.setField("height", MLheight);
                        
                        
                        Integer nBursts = null;
                        
                        //Index of the pressure channel
                        Integer ch = dataset.getEngineeringTypes().indexOf(L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey()));
                       
                        // Older databases keep whole bursts in the dataset. Newer ones count
                        // bursts by burst events and load each one by channel and index through
                        // getBurst. The two branches must agree with getBurst on where the bursts
                        // come from.
                        if(dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)){
                            if (dataset.getBursts().size() > 0){
                                hasBursts = true;
                                nBursts = dataset.getBursts().size();
                            }
                        }else{
                            if (dataset.getBstEvents().size() > 0){
                                hasBursts = true;
                                nBursts = dataset.getBstEvents().size();
                            }
                        }
                        
			//END HEADER INFO
			if(hasBursts){
                                
                                // Per-burst values form 1 × nBursts rows. Wave and raw samples
                                // form burstingCount × nBursts matrices, with one column per
                                // burst.
                                double avgperiods[] = new double[nBursts]; 
                                double sigperiods[] = new double[nBursts]; 
                                double sigheights[] = new double[nBursts]; 
                                double burstwaves[] = new double[nBursts*dataset.getBurstingCount()];
                                double burstdata[] = new double[nBursts*dataset.getBurstingCount()];
				
                                //L2 Bursts
				for (int i=0; i < nBursts; i++ ) {
					//One for each burst
					L2Burst b = getBurst(ch, i);
                                        
                                        // When a burst's length does not match the expected count,
                                        // the loop stops. That burst and every later one keep the
                                        // zero values that Java gives new arrays.
                                        if(b.getData().size() != dataset.getBurstingCount()){
                                                debugLogger.error("Burst size of " + b.getData().size() +  " doesn't equal the expected length of " + dataset.getBurstingCount());
                                                break;
                                        }
                                        
                                        avgperiods[i] = b.getAvgperiod();
                                        sigperiods[i] = b.getSigperiod();
                                        sigheights[i] = b.getSigheight();
                                        
					//Process the Waves and raw_pressure if we have it
					double[] waveData = b.getWaveData();
                                        ArrayList<L2BurstSample> rawData = b.getData();
					// When wave or raw data are missing, that burst's column stays zero, but its
					// period and height values above are already stored.
					if (waveData != null && rawData != null && waveData.length > 0 && rawData.size() > 0) {
                                                for (int j=0; j<dataset.getBurstingCount(); j++){
                                                    // This is a column-first index. With 1024 samples
                                                    // per burst, sample 5 of burst 2 lands at 5 + 2*1024
                                                    // = 2053.
                                                    Integer k = j + i*dataset.getBurstingCount();
                                                    burstwaves[k] = waveData[j];
                                                    burstdata[k] = rawData.get(j).getMeasuredValue();
                                                }
                                                
					}
					else{
						debugLogger.error("No wave data for burst " + i);	
					}

                                }
                                
			
				// Using nBursts as the row count makes these nBursts × 1 columns.
				MLDouble MLavgperiod = new MLDouble(null, avgperiods,nBursts);
                                MLDouble MLsigperiod = new MLDouble(null, sigperiods,nBursts);
                                MLDouble MLsigheight = new MLDouble(null, sigheights,nBursts);
                                MLDouble MLburstwave = new MLDouble(null,burstwaves, dataset.getBurstingCount());
                                MLDouble MLburstdata = new MLDouble(null,burstdata, dataset.getBurstingCount());

                                //Add to the burst structure
                                wavedata.setField("burstheight", MLsigheight);
                                wavedata.setField("burstperiod",MLsigperiod);
                                wavedata.setField("averageperiod", MLavgperiod);
                                wavedata.setField("burstdata",MLburstdata);
                                wavedata.setField("burstwave",MLburstwave);
			}
		
                samplecode += "Plot first wave burst:\n   plot(RBR.wavedata.burstwave(:,1))\n";
		}
                
                
                // This must run before the parameters block below, because it sets every flag that
                // block reads.
                checkForL2DerivedChannels();        
                IPreferenceStore store = Activator.getDefault().getPreferenceStore(); 

                //set default atm press if there is no local
                Double atmp[] = new Double[1];
                // A value stored in the dataset takes priority. Only when it is null does the
                // preference store supply the default, and NaN is written if that default is NaN.
                Float datm = dataset.getAtmPressure();
                if(datm == null){
                    datm = store.getFloat("ATMOSPHERIC_PRESSURE_KEY");
                    if(datm != null && !datm.isNaN()){
                        atmp[0] = (double)datm;
                    }else{
                        atmp[0] = Double.NaN;
                    }
                }else{
                    atmp[0] = (double)datm;
                }
                MLDouble atm = new MLDouble(null,atmp,1); 
                
                
                //Depth stuff
                String wDensityType = "Simplified"; //default (depth output)
                // The type is Simplified unless the dataset says otherwise, in which case it is
                // Seawater. It is only written when pressure is a measured channel.
                if(dataset.isSimplifiedWaterDensity() == false){
                    wDensityType = "Seawater";
                 }
                 MLChar wDensityT = new MLChar("char_array",wDensityType);
                 
                Float df = dataset.getWaterDensity();
                Double densityParam[] = new Double[1];

                // Unlike atmospheric pressure, a NaN density in the dataset also falls back to the
                // preference store.
                if(df == null || df.isNaN()){
                    df = store.getFloat("DENSITY_KEY");             
                    if(df != null && !df.isNaN()){
                        densityParam[0]  = (double)df;
                    }else{
                        densityParam[0] = Double.NaN;
                    }
                }else{
                    densityParam[0] = (double)df;
                }
                MLDouble waterdensity = new MLDouble(null,densityParam,1);
                
                Float  f =  dataset.getLatitude();
                Double[]  latparam = new Double[1];
		MLDouble latitude = null;
                // latparam and lonparam are set to null when no coordinate exists. Later, that
                // null check decides whether both latitude and longitude are written, and neither
                // is written unless both exist.
                if (f == null){
                        latparam = null;
                }else{
                        latparam[0] = (double)f;
                        latitude = new MLDouble(null,latparam,1);
                }

                f =  dataset.getLongitude();
                Double[] lonparam = new Double[1];
		MLDouble longitude = null;
                if (f == null){
                    lonparam = null;
                }else{
                    lonparam[0] = (double)f;
                    longitude = new MLDouble(null,lonparam,1);
                }
                
                Double coeffs[] =  new Double[4];
		MLDouble MLcoeffs = null;
                Double[] ccorrCoeffs = dataset.getCondCorrCoefficients();
                // The first four correction coefficients become a 4 × 1 column. Without
                // coefficients, coeffs is null and the field is left out.
                if (ccorrCoeffs == null){
                        coeffs = null;
                }else{
                        coeffs[0] = ccorrCoeffs[0];
                        coeffs[1] = ccorrCoeffs[1];
                        coeffs[2] = ccorrCoeffs[2];
                        coeffs[3] = ccorrCoeffs[3];
                        MLcoeffs = new MLDouble(null,coeffs,4);
                }                
                
                String speedofsound = "n/a";
                // The last speed-of-sound channel found decides the method name. If none is found,
                // the name falls back to the preference store.
                for(int i=0;i<dataset.getDerivedChannelCount();i++){
                    String key = dataset.getDerivedChannel(i).getType().getKey();
                    if(key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey())){
                        speedofsound = "UNESCO";
                    }else if(key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey())){
                        speedofsound = "del Grosso";
                    }else if(key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey())){
                        speedofsound = "Wilson";
                    }
                }
                
                if (speedofsound.equals("n/a")){
                    speedofsound = store.getString("SOS_METHOD_KEY");
                }
                
                MLChar speedofsoundstr = new MLChar("char_array",speedofsound);
                
                String anomaly = "kg/m\u00B3";
                MLChar anomal_impstr = new MLChar("char_array",anomaly);
                
                String cel = "25\u00B0C";
                MLChar conductcorrattemp = new MLChar("char_array",cel);
                
                String oxymodel = "Weiss";
                MLChar concmodelimp = new MLChar("char_array",oxymodel);
                
                String ouint = store.getString("DIS_O2_OXY_CONC_UNIT_KEY");
                // The stored preference must be a number, or parseInt throws
                // NumberFormatException. 0, 1 and 2 map to unit labels, and any other number is
                // written as its own digits.
                int u = Integer.parseInt(ouint);
                if(u==0){
                        ouint = "\u00B5Mol/L";
                }else if (u==1){
                        ouint = "mg/L";
                }else if(u==2){
                    ouint = "mL/L";
                }
                
                MLChar concoxyunits = new MLChar("char_array",ouint);
                
                String optmodel = "Garcia and Gordon";
                MLChar concoptmodel = new MLChar("char_array",optmodel);
                
                String optuint = store.getString("DIS_O2_OPT_CONC_UNIT_KEY");
                // Here only 0 and 1 are mapped. Other numbers, including 2, are written as the raw
                // preference string.
                u = Integer.parseInt(optuint);
                if(u==0){
                        optuint = "mg/L";
                }else if(u==1){
                        optuint = "mL/L";
                }
                MLChar concoptunits = new MLChar("char_array",optuint);

                Double[] sal = {(double) store.getFloat("SAL_NO_COND_SENSOR_KEY")};
                MLDouble nocondsensorsal = new MLDouble(null,sal,1); 
                
                Double[] pres = {(double) store.getFloat("PRES_NO_SENSOR_KEY")};
                MLDouble nopressuresensorpres = new MLDouble(null,pres,1); 
                
                Double[] temp = {(double) store.getFloat("TEMP_NO_SENSOR_KEY")};
                MLDouble nothermpirstortemp = new MLDouble(null,temp,1); 
                // spc counts the fields added to params, so that the PARAMETERS structure is
                // attached only when it has at least one field.
                int spc = 0;
                MLStructure params = new MLStructure("PARAMETERS", new int[] { 1, 1 });
                
                                
                //is depth plotted?
                if (depth){
                    params.setField("atmpressure",atm);
                    spc++;
                }              
                
                //is pressure plotted
                if(measuredPressure){
                    params.setField("waterdensitytype",wDensityT);
                    params.setField("waterdensity", waterdensity);
                    spc+=2;
                }
                
		//Latitude/longitude
		if(latparam != null && lonparam != null){
                    params.setField("latitude",latitude);
                    params.setField("longitude",longitude);
                    spc+=2;
		}
                
                //coeffs
		if(coeffs != null)
		{
                    params.setField("conductivitycorrcoeffs", MLcoeffs);
                    spc++;
		}
                
                //speed of sound
                if (speedOfSound != null)
                {
                    params.setField("speedofsound", speedofsoundstr);
                    spc++;
                }
                               
                //anomalous density
                if(density){
                    params.setField("denistyanomolyunits",anomal_impstr);
                    spc++;
                }
                
                
                //conductivity
                if(conductivity){
                    params.setField("conductivitycorrectedat", conductcorrattemp);
                    spc++;
                }
                
                //oxymodels
                if(dOOxyguardConcentration){
                    params.setField("oxydoconcentrationequation", concmodelimp);
                    params.setField("oxydoconcentrationunits", concoxyunits);
                    spc+=2;
                }
		if(dOOptodeStaturation){
                    params.setField("optdoconcentrationequation", concoptmodel);
                    params.setField("optdoconcentrationunits", concoptunits);
                    spc+=2;
		}
                
                //No cond sensor Salinty
                if((dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation || density)
                        && !measuredConductivity){
                        params.setField("nocondsensorsalinity", nocondsensorsal);
                        spc++;
                }
                
                //No pressure sensor provided for salinity or conductivity    
                if( (salinity || conductivity) && !measuredPressure){
                        params.setField("nopressuresensorpressure", nopressuresensorpres);
                        spc++;
                }
                
                //No thermistor provided for oxygen models
                if((dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation) &&
                        !measuredTemperature){
                        params.setField("nothermistortemperature", nothermpirstortemp);
                        spc++;
                }
                
                if (spc > 0){
                    measurement.setField("parameters", params);
                }
                
                MLChar npc = new MLChar("char_array",samplecode);
                measurement.setField("samplecode", npc);
                
                
                //WRITE OUT FILE
		//Create the root for the tree and write the file
		ArrayList<MLArray> mfiledata = new ArrayList<MLArray>();
		mfiledata.add(measurement);

		// A write failure is printed and then rethrown unchecked so the caller sees that the
		// export failed.
		try {
                    // The MatFileWriter constructor writes the whole list to the file. No other
                    // call is needed.
                    new MatFileWriter(this.filename, mfiledata);
                    this.debugLogger.info("Done");
		} catch (IOException e) {
			e.printStackTrace();
			// A write failure is printed and then rethrown as an unchecked exception, so writeData
			// itself declares no exception.
			throw new RuntimeException(e);
		}
	}
	
	//used to convert a java date to a matlab date
	private MLDouble M2Jdateconverter(Date jdateobj){
		Double offset = new Double(TimeZone.getDefault().getOffset(jdateobj.getTime()));
		Double matlabtimeframe = ((jdateobj.getTime() + offset) / (24 * 60 * 60 * 1000)) + 719529;
		Double[] md = {matlabtimeframe};
		return new MLDouble(null, md,1);
	}
	
	/**
	 * Converts a Joda local time, taken in the default zone, to a Matlab date number as
	 * M2Jdateconverter does.
	 */
	private MLDouble M2Jodadateconverter(LocalDateTime date){
            // toDateTime reads the local time in the default zone, and M2Jdateconverter adds back
            // that same zone's offset. The resulting date number therefore matches the wall-clock
            // time.
            DateTime d = date.toDateTime();
            return M2Jdateconverter(d.toDate());
	}

	
	/**
	 * This sets the flags from the channel type keys. When there are no derived channels, every
	 * flag is reset instead and measured channels are not scanned.
	 */
	private void checkForL2DerivedChannels() {
		Integer nDchs = dataset.getDerivedChannelCount();
                Integer nMchs = dataset.getMeasuredChannelCount();
		if (nDchs != 0) {
			this.debugLogger.info("DerivedChannels.....");			
			for(int i=0;i<nDchs;i++) {
				final String key = dataset.getDerivedChannel(i).getType().getKey();
				// Each derived key sets at most one flag. Keys that are not listed here are only
				// logged.
				if (key.equals(L2ChannelKeyEnum.DEPTH.getKey())) {
					depth = true;
				}else if (key.equals(L2ChannelKeyEnum.SALINITY.getKey())) {
					salinity = true;
				}
				else if (key.equals(L2ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey())) {
					conductivity = true;
				}
				else if (key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_DERIVED.getKey())) {
					dOOxyguardConcentration = true;
				}
				else if (key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_DERIVED.getKey())) {
					dOOptodeStaturation = true;
				}
				else if (key.equals(L2ChannelKeyEnum.DENSITY_ANOMOLY.getKey())) {
					density = true;
				}
				else if (key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey()) ||
					key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()) ||
					key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey())) {
					speedOfSound = key;
				}
				this.debugLogger.info("Key is " +key);	
			}
			
			this.debugLogger.info("MeasuredChannels.....");
                        // Electrode and inductive conductivity both count as measured
                        // conductivity.
                        for(int i=0;i<nMchs;i++) {
				final String key = dataset.getMeasuredChannel(i).getType().getKey();					
                                if (key.equals(L2ChannelKeyEnum.TEMPERATURE.getKey())){
                                    measuredTemperature = true;
                                }else if(key.equals(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())
                                        || key.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey())){
                                    measuredConductivity = true;
                                }else if(key.equals(L2ChannelKeyEnum.PRESSURE.getKey())){
                                    measuredPressure = true;
                                }
				this.debugLogger.info("Key is " +key);
			}
		}else{   //no derived channels
                    depth = false;
                    conductivity = false;
                    salinity = false;
                    dOOxyguard = false;
                    dOOxyguardConcentration = false;
                    dOOptodeStaturation = false;
                    density = false;
                    speedOfSound = null;
		    measuredTemperature = false;
                    measuredConductivity = false;
                    measuredPressure = false;
                }
	}
	
        /**
         * bi is the zero-based burst index. ch is used only by retrieveBurst.
         */
        private L2Burst getBurst(Integer ch, Integer bi){
            L2Burst burst;
            
            //Before DB version 1.6.2 the dataset holds the bursts; later ones are retrieved per channel.
            if(dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)){
                burst = (L2Burst)(dataset.getBursts().get(bi));
            }else{
                burst = dataset.retrieveBurst(ch,bi);
            }
            return burst;
        }   
}
