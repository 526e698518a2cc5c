/*
 * Holds one logger dataset: header and timing fields, a byte memory image, measured channels
 * paired with raw-channel records, derived channels, events, errors and wave bursts. int2dataset
 * passes the memory image and the dataset itself to a standard or wave-burst parser.
 * initializeTypes caches which sensor types are present, the index of each type's first channel
 * and shortcut channel references. performDataCompensation, deriveChannels and
 * deriveDissolvedOxygenChannels then read that cache and the preference store to build derived
 * channels point by point. For live data, updateDerivedChannelSamples and
 * updateMS310DerivedChannelSamples append the newest nSamples points to derived channels that
 * already exist, finding each by its type key. Most compute* methods are plain formulas, but
 * several read units or pressures from the preference store, and computeDepth also fills null
 * atmPressure and waterDensity fields.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.jfree.chart.util.HexNumberFormat;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Each instance owns its channel lists and caches. The channel-type fields and the
 * preference-derived defaults below are filled once, when the object is constructed.
 */
public class RuskinDataset implements IDataset {

	/**
	 * Static, so every dataset writes to the same "ruskin.client" logger. initializeTypes and
	 * deriveChannels log progress at info level, and computeDensityAnomaly logs rejected inputs at
	 * trace level.
	 */
	static Logger debugLogger = Logger.getLogger("ruskin.client");
	
	private static final long serialVersionUID = 8660740046967338619L;
	
	// time breaks (aka time stamps / events)
	private List<RuskinEvent> timestamps, bstEvents;

	/**
	 * Starts empty from the constructor. setErrors may replace it with any list, including null,
	 * in which case addErrors adopts the next list it is given instead of appending to it.
	 */
	private List<RuskinError> errors;
	
	// channels
	protected List<IRuskinChannel> rawChannels;
	/**
	 * Order matters: getAllEngineeringChannels puts these before the derived channels, so the
	 * cached index fields and getEngineeringChannel positions depend on the order in which
	 * channels were added.
	 */
	protected List<IRuskinChannel> measuredChannels;
	/**
	 * Holds DerivedChannel objects, because addChannel casts anything that is not a
	 * MeasuredChannel. The live update methods find entries here by type key, and the list order
	 * decides which earlier results, such as salinity, are available to later ones.
	 */
	protected List<IRuskinChannel> derivedChannels;
	
	/**
	 * computeCondCor reads four entries. Entry 2 is subtracted from temperature, entry 1 scales
	 * the offset removed from conductivity, and entries 0 and 3 scale the temperature and
	 * gauge-pressure terms of the divisor.
	 */
	private Double[] condCorrCoefficients;

	/**
	 * Package-visible and replaceable through setBreaks, which may store null; getBreaks covers
	 * that case.
	 */
	ArrayList<Break> timeBreaks = new ArrayList<Break>();
	
	// wave bursts, empty if none were found
	private List<IBurst> bursts;
	
	private boolean isInstrumentEU = true; // default to instrument in EU mode

	/**
	 * Read during field initialisation, before the constructor body runs. The fields further down
	 * that call store.getDouble or store.getFloat rely on this declaration coming first, because
	 * Java runs field initialisers in textual order.
	 */
	protected IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	
	//channel types
	private IChannelType pType = ChannelMap.getInstance().get(ChannelKeyEnum.PRESSURE.getKey());
	private IChannelType cType = ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey());
	private IChannelType sType = ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
	private IChannelType tType = ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey());
	private IChannelType jType = ChannelMap.getInstance().get(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey());
	private IChannelType dType = ChannelMap.getInstance().get(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
	private IChannelType rinkodType = ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey());
	private IChannelType rinkotType = ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey());
	
	/**
	 * Unlike the types above, these three are looked up in getDerivedTypes, because
	 * conductivity-correction and salinity results exist here only as derived channels.
	 */
	private IChannelType sCondCorType = ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITY_CORRECTION_S.getKey());
	private IChannelType cCondCorType = ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITY_CORRECTION_C.getKey());
	private IChannelType salType = ChannelMap.getInstance().get(ChannelKeyEnum.SALINITY.getKey());
	

	// header-related information
	protected String version= "  (Ruskin version number - " + Activator.getDefault().getVersion() + ")";
	private String averaging = "NONE";
	/**
	 * loggerStart, extendedDataRange and comment start as empty strings, but loggerModel starts as
	 * null, so isMicroSalinometer needs a model to be set first.
	 */
	private String loggerModel, loggerStart = "", extendedDataRange = "", comment = "";
	private String loggerMemoryType;
	private Integer loggerSerial;
	private Double loggerFirmware;


	private int offset;
	private LocalDateTime hostTime, loggerTime, loggingStart, loggingEnd;
	private Duration samplePeriod;
	private boolean isProfiling;
	private int nSamples;
	private String mode;
	private boolean isSimulated;
	private String filename;
	private int nBytesInMemoryHeader;
	private int waveBurstSampleRate;
	private long waveBurstSamplingPeriod;
	private int waveBurstSampleLength;
	
	private float loggerHeight;

	/**
	 * One int per memory byte. int2dataset hands this array to the parser, so it must be set
	 * before parsing.
	 */
	private int[] memoryimage;


	// parameters required to calculate derived data

	protected Float atmPressure = null;
	/**
	 * atmPressure and waterDensity stay null until they are set. initializeTypes and computeDepth
	 * fill a null value from the preference store, and updateDerivedChannelSamples reloads both
	 * from the store on every call.
	 */
	protected Float waterDensity = null;
	/**
	 * latitude and longitude are read through getLatitude and getLongitude, which fall back to the
	 * preference store while the field is null.
	 */
	protected Float latitude  = null;  
	protected Float longitude = null;  

	/**
	 * Transient, so Java serialisation skips it. int2dataset sends one parsing event through it
	 * when it is set.
	 */
	protected transient IOProgressListener progressListener = null;

	private String path;
	
	/**
	 * Null until setLoggingStart builds it from the default time zone's offset.
	 */
	protected TimeZone normalizedTimeZone;

	private boolean hasWaveData;
	/**
	 * Overwritten for each averaged point in updateMS310DerivedChannelSamples, so after a call it
	 * holds the window size of the last point averaged.
	 */
	Integer sampleRateAVG;
	/**
	 * referenceTemperature and the two drift corrections below feed computeCondRatio, which
	 * unboxes them. All three must therefore be set before the MS310 live update computes
	 * salinity.
	 */
	Double referenceTemperature;
	
	Double temperatureSlopeDriftCorrection;
	Double temperatureZeroDriftCorrection;
	
	private boolean simplifiedWaterDesity;
	/**
	 * Running count kept by incrementNStreamedSamples and reset by clearNStreamedSamples.
	 */
	private int nStreamedSamples;
	private String cruise = "C1";
	private String station = "S1";
	


	/**
	 * The contains flags are Boolean objects that stay null until initializeTypes runs.
	 * getTemperature and getPressure unbox them, so calling those helpers earlier throws
	 * NullPointerException.
	 */
	private Boolean containsPType;
	private Boolean containsCType;
	private Boolean containsSType;
	private Boolean containsTType;
	private Boolean containsJType;
	private Boolean containsDType;
	private Boolean containsRinkoDType;
	private Boolean containsRinkoTType;
	/**
	 * Positions in getAllEngineeringChannels, or -1 when the type is absent. The code reads each
	 * one under a check of its matching contains flag.
	 */
	private int indexPType;
	private int indexCType;
	private int indexSType;
	private int indexTType;
	private int indexJType;
	private int indexDType;
	private int indexRinkoDType;
	private int indexRinkoTType;
	/**
	 * Starts at 1; initializeTypes raises it to 1000 when an electrode conductivity channel
	 * exists. Readings are divided by it before computeSalinity, so a reading of 45000 becomes 45.
	 */
	private int conductivityConversionFactor = 1;
	
	
	/**
	 * Weight given to the current temperature in getRinkoTemperature's blend; the remaining weight
	 * goes to the previous valid reading. Read once, at construction.
	 */
	private double rbrTempRinkoTempDriftConst = store.getDouble("COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP");
	/**
	 * The three no-sensor defaults are snapshots taken at construction, so later preference
	 * changes do not reach getTemperature or getPressure. getSalinity and
	 * updateDerivedChannelSamples read the store again instead.
	 */
	private Double noSensor_Temperature = new Double(store.getFloat("TEMP_NO_SENSOR_KEY"));
	private Double noSensor_Pressure_Hydrostatic = new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY"));
	private Double noSensor_Salinity = new Double(store.getFloat("SAL_NO_COND_SENSOR_KEY"));
	
	// required for derived channels
	private MeasuredChannel pressureChannel;
	/**
	 * initializeTypes sets these to the first engineering channel of each type. The private sample
	 * helpers, performDataCompensation and deriveChannels read them.
	 */
	private MeasuredChannel temperatureChannel;
	private MeasuredChannel rinkoTemperatureChannel;
	private MeasuredChannel optodeChannel;
	private MeasuredChannel conductivityChannel;
	/**
	 * Set by initializeTypes. performDataCompensation and deriveChannels call initializeTypes
	 * first while this is false, and nothing in this class sets it back to false.
	 */
	protected Boolean areTypesInitialized = false;
	/**
	 * Left null until setIsStreaming is called, so isStreaming can return null.
	 */
	private Boolean streaming;
	private Duration fetchingRate;
	private Boolean isLive = false;
	

	
	/**
	 * Returns the stored list itself, so changes made by callers affect the dataset. When the
	 * field is null, a new empty list is returned but not stored.
	 */
	public ArrayList<Break> getBreaks()
	{
		if (timeBreaks == null)
			return new ArrayList<Break>();
		return timeBreaks;
	}

	public void setBreaks(ArrayList<Break> brk) {
		this.timeBreaks = brk;
	}


	public boolean isProfiling() {
		return isProfiling;
	}

	public void setProfiling(boolean isProfiling) {
		this.isProfiling = isProfiling;
	}
	
	
	/**
	 * Sets the temperature from which computeCondRatio measures both drift terms.
	 */
	public void setReferenceTemprature(Double ref)
	{
		this.referenceTemperature  = ref;
	}

	public void setTemperatureSlopeDriftCorrection(Double drift)
	{
		this.temperatureSlopeDriftCorrection = drift;
	}
		
	public void setTemperatureZeroDriftCorrection(Double drift)
	{
		this.temperatureZeroDriftCorrection = drift;
	}

	
	/**
	 * All event, error, burst and channel lists start empty here. bstEvents is left null, and
	 * timeBreaks is already filled by its field initialiser.
	 */
	public RuskinDataset() {
		rawChannels = new ArrayList<IRuskinChannel>();
		measuredChannels = new ArrayList<IRuskinChannel>();
		derivedChannels = new ArrayList<IRuskinChannel>();
		timestamps = new ArrayList<RuskinEvent>();
		errors = new ArrayList<RuskinError>();
		bursts = new ArrayList<IBurst>(); // currently empty if no burst found..
	}

	/**
	 * Adds the channel straight to measuredChannels rather than through addChannel, so no matching
	 * raw channel is created for it.
	 */
	public RuskinDataset(MeasuredChannel channel){
		this();
		measuredChannels.add(channel);
	}
	
	
	/**
	 * Requires setMemoryImage and setHasWaveData to have been called first. The wave flag alone
	 * picks between the two parsers, and each parser receives this dataset to fill.
	 */
	public void int2dataset() {
		// the order of operations is handled by the StandardMemoryParser / TWRMemoryParser;
		// pass the memory image to the right parser and let it work

		if (progressListener != null) progressListener.IOProgress(new IOProgressEvent(this,IOProgressEventType.PARSING_CHANNEL_ADDED));
		
		if (!hasWaveData())	new StandardMemoryParser().parseMemory(getMemoryImage(), this);
		else                new TWRMemoryParser().parseMemory(getMemoryImage(), this);
	}


	/**
	 * This caches which sensor types are present, the index of each type's first engineering
	 * channel, and the channels used per sample. Callers run it only while areTypesInitialized is
	 * false, so channels added later are not picked up until it runs again.
	 */
	public void initializeTypes() {
		// Built from measured and derived channels together, so a rerun after derivation also sees
		// the derived types.
		List<IChannelType> engineeringTypes = getEngineeringTypes();
	
		containsPType = engineeringTypes.contains(pType);
		containsCType = engineeringTypes.contains(cType);
		containsSType = engineeringTypes.contains(sType);
		containsTType = engineeringTypes.contains(tType);
		containsJType = engineeringTypes.contains(jType);
		containsDType = engineeringTypes.contains(dType);
		containsRinkoDType = engineeringTypes.contains(rinkodType);
		containsRinkoTType = engineeringTypes.contains(rinkotType);
		
		
		// the index of each type's first channel, as getEngineeringChannel counts them
		List<IChannelType> channelTypes = new ArrayList<IChannelType>();
		for (IRuskinChannel c : getAllEngineeringChannels()) channelTypes.add(c.getType());
		indexPType = channelTypes.indexOf(pType);
		indexCType = channelTypes.indexOf(cType);
		indexSType = channelTypes.indexOf(sType);
		indexTType = channelTypes.indexOf(tType);
		indexJType = channelTypes.indexOf(jType);
		indexDType = channelTypes.indexOf(dType);
		indexRinkoDType = channelTypes.indexOf(rinkodType);
		indexRinkoTType = channelTypes.indexOf(rinkotType);
		

		if (containsCType) conductivityConversionFactor = 1000;
		
		// Each reference points at the first channel of its type, so a dataset with two
		// temperature channels uses the earlier one for every derivation.
		temperatureChannel = containsTType ? (MeasuredChannel) getEngineeringChannel(indexTType) : null;
		pressureChannel = containsPType ? (MeasuredChannel) getEngineeringChannel(indexPType) : null;
		rinkoTemperatureChannel = containsRinkoTType ? (MeasuredChannel) getEngineeringChannel(indexRinkoTType) : null;
		optodeChannel = containsJType ? (MeasuredChannel) getEngineeringChannel(indexJType) : null;

		//prefer electrode conductivity, fall back to inductive
		if (containsCType){
			// With both conductivity types present the electrode channel wins here, whereas the
			// salinity step in deriveChannels picks the inductive one. With neither type, this
			// field keeps its earlier value, which is null on a first run.
			conductivityChannel = (MeasuredChannel) getEngineeringChannel(indexCType);
		}
		else if (containsSType){
			conductivityChannel = (MeasuredChannel) getEngineeringChannel(indexSType);
		}

		// getting atmospheric pressure
		if (atmPressure == null) {
			// IPreferenceStore returns 0 for a key with no stored or default value, so an
			// unconfigured store yields an atmospheric pressure of 0.
			atmPressure = store.getFloat("ATMOSPHERIC_PRESSURE_KEY");
			setAtmPressure(atmPressure);
		}
		
		// getting water density
		if (waterDensity == null) {
			waterDensity = store.getFloat("DENSITY_KEY");
			setWaterDensity(waterDensity);
		}
		
		debugLogger.info("ATM pressure = " + atmPressure);
		debugLogger.info("Water density = " + waterDensity);
		
		areTypesInitialized = true;
	
	}
	
	/**
	 * Compensates the optode readings for salinity and pressure before any variables are derived.
	 */
	public void performDataCompensation() {
		// The loop below reads optodeChannel and the contains flags, so the cache must be filled
		// first.
		if (!areTypesInitialized){
			initializeTypes();
		}

		// If this runs before deriveChannels has added a salinity channel, salinity is computed
		// per sample in the loop below.
		Boolean hasDerivedSalinity = getDerivedTypes().contains(salType);
		if (containsJType){
			DerivedChannel salinityChannel = null;
			
			if(hasDerivedSalinity){//use the salinity channel if the dataset has one
				int salIndex = getDerivedTypes().indexOf(salType);
				salinityChannel = (DerivedChannel) getDerivedChannel(salIndex);
			}
			
			//coefficients
			Double A0 = -6.24097e-3;
			Double A1 = -6.93498e-3;
			Double A2 = -6.90358e-3;
			Double A3 = -4.29155e-3;
			Double A4 = -3.11680e-7;
			
			Double sal;
			double lnTemp;
			double smpl;
			
			Double y;
			Double temp;
			Double pres;
			// Values are overwritten in the optode channel itself, so calling this method twice
			// applies the correction twice.
			for (int i = 0; i < optodeChannel.getItemCount(); i++) {
				y = (Double)optodeChannel.getY(i);
				temp  = getTemperature(i);
				pres = getPressure(i);
				Double cond;
				if (conductivityChannel == null || conductivityChannel.getY(i) == null){
					cond = null;
				}
				else {
					cond = Double.valueOf(conductivityChannel.getY(i).doubleValue());
				}
				// The sample is left untouched when a present temperature or pressure sensor has
				// no reading, or when salinity must be computed from a conductivity sensor whose
				// reading is missing.
				if ((containsTType && temp == null)||(containsPType && pres == null)||(!hasDerivedSalinity && (containsCType || containsSType) && cond == null)){//leave the sample unchanged
					continue;
				}
				if (hasDerivedSalinity){//salinity derived channel is present, use its value
					sal = salinityChannel.getY(i).doubleValue();
				}
				else {//compute salinity
					if (containsCType || containsSType){//if there is conductivity data use it
						// Pressure goes in as read, without removing atmPressure. The conversion
						// factor is 1000 exactly when conductivityChannel is the electrode
						// channel, so inductive readings pass unchanged.
						sal = computeSalinity(conductivityChannel.getY(i).doubleValue() / conductivityConversionFactor, 
								temp.doubleValue(), pres.doubleValue(), false);
					}
					else {//use default salinity
						// noSensor_Salinity is the construction-time snapshot of
						// SAL_NO_COND_SENSOR_KEY.
						sal = noSensor_Salinity.doubleValue();
					}
				}
				// At 25 degrees the ratio is 273.15 / 298.15 ≈ 0.9162, so lnTemp ≈ -0.0875.
				lnTemp = Math.log((298.15 - temp)/(273.15 + temp));
				

				// With sal = 0 the exponent is 0 and the reading is unchanged. Otherwise the
				// reading is multiplied by exp(sal·(A0 + A1·L + A2·L² + A3·L³) + A4·sal²), where L
				// is lnTemp.
				smpl = (y.doubleValue() * Math.exp(sal * (A0 + A1 * lnTemp + A2 * Math.pow(lnTemp, 2) + A3 * Math.pow(lnTemp, 3)) + A4 * Math.pow(sal, 2)));
				// getPressure is called again here and returns the hydrostatic default when there
				// is no pressure sensor. A pressure of 1000 multiplies the value by 1.032.
				smpl *= 1 + 0.032 * getPressure(i) / 1000.0;//include compensation for pressure
				
				// The compensated value is written back at the sample's own x value.
				optodeChannel.update(optodeChannel.getX(i), Double.valueOf(smpl));	  
			}	
		}

	}

	
	
	/**
	 * adds derived channels, e.g. salinity, depth, etc.
	 * NOTE that any changes made to the channels here have to be reflected in the *update* methods. 
	 */
	public void deriveChannels() {
		debugLogger.info("Deriving channels....");
		
		if (!areTypesInitialized){
			initializeTypes();
		}
		
		DerivedChannelFactory factory = new DerivedChannelFactory(this); 	
		//keep this above the rest of the derived channels so that corrections happen first
		if (factory.checkCondCorr()){
			for (DerivedChannel dc : factory.deriveCondCorr()) {
				// generateKey counts the channels already added, so each key must be made before
				// its channel is added; adding first would skip a number.
				dc.setKey(generateKey(dc));
				addChannel(dc);
			}
		}
		
		// if pressure is available, depth can get derived
		if (store.getBoolean("ENABLE_DEPTH_KEY") && containsPType){
			debugLogger.info("Deriving Depth...");
			debugLogger.info("FRESH WATER? " + store.getBoolean("DEPTH_SIMPLE_CALC_KEY"));
			if (getEngineeringChannelByType(pType).size() > 1)
				debugLogger.warn("dataset contains multiple pressure channels, using first pressure channel to derive depth");
			
			DerivedChannel d = new DerivedChannel(ChannelKeyEnum.DEPTH.getKey());
			
			d.setKey(generateKey(d));
			
			Double pres;
			
			// Channels are walked by sample index, so index i is taken to mean the same sample in
			// the pressure, temperature and conductivity channels.
			for (int i = 0; i < pressureChannel.getItemCount(); i++) {
				pres = getPressure(i);
				// computeDepth removes atmPressure itself, so the raw reading is passed.
				Double dep = (pres == null)? null : Double.valueOf(computeDepth(pres.doubleValue()));
				d.add(pressureChannel.getX(i), dep);
			}
			
			addChannel(d);
		}
		
		// if conductivity and temperature are available, salinity can get derived as well
		if (store.getBoolean("ENABLE_SAL_KEY") && (containsSType || containsCType) && containsTType){//inductive is used if present
			MeasuredChannel prime = null;
			// Both are -1 when no correction channels were derived. They are used only when
			// checkCondCorr reports that correction is enabled.
			int cCondCorIndex = getDerivedTypes().indexOf(cCondCorType); 
			int sCondCorIndex = getDerivedTypes().indexOf(sCondCorType); 
			
			DerivedChannel condCor = null;
			
			// The inductive channel is chosen first here, while conductivityChannel in
			// initializeTypes prefers the electrode.
			if (containsSType){// if S channel exists
				prime = ((MeasuredChannel) getEngineeringChannel(indexSType)); 
				if(factory.checkCondCorr()){
					condCor = (DerivedChannel) getDerivedChannel(sCondCorIndex);
				}
			}
			
			if (prime == null){
				debugLogger.info("Deriving salinity from freshwater conductivity");
				prime = ((MeasuredChannel) getEngineeringChannel(indexCType));
				if(factory.checkCondCorr()){
					condCor = (DerivedChannel) getDerivedChannel(cCondCorIndex);
				}
			}
			else{//Channel from inductive conductivity
				debugLogger.info("Deriving salinity from inductive conductivity");
			}
			
			Double temp, pres;
			Number y;
			DerivedChannel d = new DerivedChannel(ChannelKeyEnum.SALINITY.getKey());
			d.setKey(generateKey(d));
			
			for (int i = 0; i < prime.getItemCount(); i++) {
				pres = getPressure(i);
				// Only a reading from a pressure channel has atmPressure removed; the no-sensor
				// default from getPressure is used as it is.
				if (containsPType  && pres != null) 
				{
					pres = pres - atmPressure.floatValue();//remove the atmospheric part of the measured pressure
				}
				temp = getTemperature(i);//substitutes default value when no temperature sensor
				y  = (prime.getY(i) == null)? null : Double.valueOf(prime.getY(i).doubleValue());
				
				Double salinity = null;
				// Any missing input gives a null point, so the salinity channel keeps one point
				// per sample of the conductivity channel.
				if ((y == null) || (pres == null) || (temp == null)){
					salinity = null;
				}
				else{
					Number condFreshWater = null;
					
					if(condCor == null){//conductivity correction is not enabled
						condFreshWater = y;
					}
					else condFreshWater = condCor.getY(i);
					
					// Electrode readings are divided by conductivityConversionFactor, which is
					// 1000 whenever an electrode channel exists; inductive readings are not.
					salinity = computeSalinity(condFreshWater.doubleValue()/(containsSType ? 1 : conductivityConversionFactor), 
							temp.doubleValue(), pres.doubleValue(), false);
				}
				d.add(prime.getX(i), salinity);
			}
			
			addChannel(d);
		}
		
		// Inductive results are multiplied by 1000 and the electrode results below are not;
		// updateDerivedChannelSamples applies the same rule through useInductive.
		if (store.getBoolean("ENABLE_SPEC_COND_KEY") && containsSType && containsTType){
			debugLogger.info("Deriving Specific conductivity...");
			MeasuredChannel s = ((MeasuredChannel) getEngineeringChannel(indexSType));
			DerivedChannel d = new DerivedChannel(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey());
			d.setKey(generateKey(d));
			
			Double temp;
			
			for (int i = 0; i < s.getItemCount(); i++) {
				temp = getTemperature(i);
 
				// For example, 50 at 15 degrees gives 50 / (1 + 0.0191·(-10)) = 50 / 0.809 ≈ 61.8,
				// which is stored as about 61805.
				d.add(s.getX(i), 
						(s.getY(i) == null || temp == null)? null : Double.valueOf(computeSpecificConductance(s.getY(i).doubleValue(),
								temp.doubleValue()) * 1000.0));
			}
			
			addChannel(d);
		}
		
		// Runs independently of the block above, so a dataset with both conductivity types gets
		// two channels under the same type key.
		if (store.getBoolean("ENABLE_SPEC_COND_KEY") && containsCType && containsTType){
			debugLogger.info("Deriving Specific conductivity...");
			MeasuredChannel c = ((MeasuredChannel) getEngineeringChannel(indexCType));
			DerivedChannel d = new DerivedChannel(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey());
			d.setKey(generateKey(d));
			
			Double temp;
			
			for (int i = 0; i < c.getItemCount(); i++) {
				temp = getTemperature(i);

				d.add(c.getX(i), 
						(c.getY(i) == null || temp == null)? null : Double.valueOf(computeSpecificConductance(c.getY(i).doubleValue(),
								temp.doubleValue())));
			}
			
			addChannel(d);
		}
		
		if (store.getBoolean("ENABLE_DENS_ANOMALY_KEY") && (containsCType || containsSType)){
			debugLogger.info("Deriving Density anomoly...");
			// The electrode is preferred here, the opposite of the salinity step.
			// conductivityConversionFactor is 1 when only inductive exists, so the division below
			// leaves inductive values unchanged.
			MeasuredChannel prime = (containsCType)? ((MeasuredChannel) getEngineeringChannel(indexCType)) : ((MeasuredChannel) getEngineeringChannel(indexSType));
			
			DerivedChannel d = new DerivedChannel(ChannelKeyEnum.DENSITY_ANOMOLY.getKey());
			d.setKey(generateKey(d));
			
			DerivedChannel salinityChannel = null;
			Double salinity;
			if (getDerivedTypes().contains(salType)){
				int salIndex = getDerivedTypes().indexOf(salType);
				salinityChannel = (DerivedChannel) getDerivedChannel(salIndex);
			}
			
			for (int i = 0; i < prime.getItemCount(); i++) {
				// A sample whose conductivity is null matches neither branch and adds no point.
				if (prime.getY(i) != null && (getTemperature(i) == null || getPressure(i) == null)) {
					d.add(prime.getX(i), null);//a missing temperature or pressure gives a null point
				}
				else if (prime.getY(i) != null) {
					double cond = prime.getY(i).doubleValue() / (conductivityConversionFactor*1.0);
					double temp = getTemperature(i);
					double pres2 = getPressure(i);
					
					if (salinityChannel != null){
						// The salinity channel added above, computed with gauge pressure, is used
						// when present. Without it, salinity is recomputed from conductivity and
						// the absolute pressure.
						salinity = salinityChannel.getY(i).doubleValue();
					}
					else{
						salinity =  computeSalinity(cond, temp, pres2, false);
					}
					
					d.add(prime.getX(i), 
							computeDensityAnomaly(salinity.doubleValue(), temp, 
									pres2 - atmPressure.floatValue()));//NOTE density anomaly requires gauge pressure
				}
			}
				
			addChannel(d);
		}
		
		
		if (store.getBoolean("ENABLE_SOS_KEY") && (containsCType || containsSType)) {
			debugLogger.info("Deriving Speed of sound...");
			MeasuredChannel prime = (containsCType)? ((MeasuredChannel) getEngineeringChannel(indexCType)) : ((MeasuredChannel) getEngineeringChannel(indexSType));

			// The stored method picks the channel key below and is also the index into the array
			// returned by computeSpeedOfSound.
			int SOS_method = store.getInt("SOS_METHOD_KEY");
			DerivedChannel d;
			if (SOS_method==DerivedChannelUtils.SOS_UNESCO) {
				d = new DerivedChannel(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey());
				d.setKey(generateKey(d));

			}
			else if (SOS_method==DerivedChannelUtils.SOS_DEL_GROSSO) {
				d = new DerivedChannel(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey());
				d.setKey(generateKey(d));
			} else {
				d = new DerivedChannel(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey());
				d.setKey(generateKey(d));
			}
			
			
			Double temp, pres;
			
			for (int i = 0; i < prime.getItemCount(); i++) {
				temp = getTemperature(i);
				pres = getPressure(i);

				d.add(prime.getX(i), 
						(prime.getY(i) == null || pres == null || temp == null)? null : 
							Double.valueOf(computeSpeedOfSound(
									computeSalinity(prime.getY(i).doubleValue() / (conductivityConversionFactor*1.0), 
											temp.doubleValue(),
											pres.doubleValue(),
											false),
									pres.doubleValue(), 
									temp.doubleValue()
									)[SOS_method]
							));
			}
				
			addChannel(d);
			
		}
		
		//HANDLE DISSOLVED OXYGEN!
		if (store.getBoolean("ENABLE_DIS_O2_KEY")){
			deriveDissolvedOxygenChannels();
		}
			
		debugLogger.info("Finished deriving channels....");	
	}
	
	/**
	 * Relies on the cached type fields, which deriveChannels sets up before calling it. Each
	 * sensor kind is gated by its own preference flag.
	 */
	private void deriveDissolvedOxygenChannels(){
		//optode
		if (containsJType){
			debugLogger.info("Deriving Dissolved Oxygen (Optode)");
			MeasuredChannel oxygen = ((MeasuredChannel) getEngineeringChannel(indexJType));
			
			//Oxygen - Concentration
			if (store.getBoolean("DIS_O2_OPT_CONC_KEY")){
				debugLogger.info("deriving Dissolved Oxygen channel (Optode)");
				DerivedChannel d = new DerivedChannel(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON_DERIVED.getKey());
				d.setKey(generateKey(d));
				
				ChannelType newType = null;
				try {
					// The type is cloned so that the unit set below changes this channel's own
					// copy, not the ChannelType object it was created with.
					newType = (ChannelType) d.type.clone();
				} catch (CloneNotSupportedException e) {
					debugLogger.error("Code fault while cloning");
				}
				d.type = newType;
				String unit = "";
				// Code 0 means mg/L and 1 means mL/L, the same codes
				// computeOxygenConcentration(double) uses to pick its factor. Any other code
				// leaves the unit empty.
				switch (store.getInt("DIS_O2_OPT_CONC_UNIT_KEY")) {
					case 0:
						unit = "mg/L";
						break;
					case 1:
						unit = "mL/L";
						break;
					default:
						break;
				}
				d.type.setUnit(unit);
										
				for (int i = 0; i < oxygen.getItemCount(); i++) {
					d.add(oxygen.getX(i), 
							(oxygen.getY(i) == null)? null : Double.valueOf(computeOxygenConcentration(oxygen.getY(i).doubleValue())));
				}
					
				addChannel(d);
			}
			
			//Derive saturation - (using same input as for concentration)
			if (store.getBoolean("DIS_O2_SATURATION_KEY")){
				DerivedChannel d = new DerivedChannel(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED.getKey());
				d.setKey(generateKey(d));
				
				Double temp, sal, opt;
				
				for (int i = 0; i < oxygen.getItemCount(); i++) {
					temp = getTemperature(i);
					// getSalinity subtracts atmPressure and gives null when the conductivity or
					// temperature it needs is missing, which makes the point null.
					sal = getSalinity(i, temp);
					opt = (oxygen.getY(i) == null)? null : Double.valueOf(oxygen.getY(i).doubleValue());

					d.add(oxygen.getX(i), 
							(oxygen.getY(i) == null || temp == null || sal == null)? null : Double.valueOf(computeOxygenSaturation(temp.doubleValue(), sal.doubleValue(), opt.doubleValue())));
				}			
				addChannel(d);
			}
		}
		

		//oxyguard saturation is given by the sensor, derive concentration
		if (containsDType && store.getBoolean("DIS_O2_OXY_CONC_KEY")){
			debugLogger.info("Deriving Dissolved Oxygen (Oxyguard)");
			MeasuredChannel oxySat = ((MeasuredChannel) getEngineeringChannel(indexDType));
			DerivedChannel d = new DerivedChannel(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_CON_DERIVED.getKey());
			d.setKey(generateKey(d));
			
			ChannelType newType = null;
			try {
				newType = (ChannelType) d.type.clone();
			} catch (CloneNotSupportedException e) {
				debugLogger.error("Code fault while cloning");
			}
			d.type = newType;

			//Oxygen-Concentration
			String unit;
			// Here code 1 means mg/L, 2 means mL/L and anything else µmol/L. This matches the
			// switch in computeOxygenConcentration(double, double, double), which reads the same
			// preference key.
			switch (store.getInt("DIS_O2_OXY_CONC_UNIT_KEY")) {
				case 1:
					unit = "mg/L";
					break;
				case 2:
					unit = "mL/L";
					break;
				default:
					unit = "\u00b5Mol/L";
					break;
			}
			
			d.type.setUnit(unit);
			
			Double pressure, temp, sal;
			
			for (int i = 0; i < oxySat.getItemCount(); i++) {
				
				if (oxySat.getY(i) == null)
					d.add(oxySat.getX(i), null);
				else {
					pressure = getPressure(i);
					temp = getTemperature(i);//substitutes default value when no temperature sensor
					sal = getSalinity(i, temp, pressure);

					if ((pressure == null)||(temp == null)||(sal == null)){
						d.add(oxySat.getX(i), null);
					}
					else{
						double o2Concentration = computeOxygenConcentration(temp.doubleValue(),sal.doubleValue(),oxySat.getY(i).doubleValue());
						d.add(oxySat.getX(i), o2Concentration);
					}
				}
			}
			
			addChannel(d);
		}
		

		// Same layout as the oxyguard block, but temperature comes from getRinkoTemperature and
		// the unit key is the Rinko one that computeRinkoOxygenConcentration reads.
		if (containsRinkoDType && store.getBoolean("DIS_O2_RINKO_CONC_KEY")){
			debugLogger.info("Deriving Dissolved Oxygen (Rinko)");
			MeasuredChannel rinkoDo = ((MeasuredChannel) getEngineeringChannel(indexRinkoDType));
			DerivedChannel d = new DerivedChannel(ChannelKeyEnum.DISOLVED_02_RINKO_CON_DERIVED.getKey());
			d.setKey(generateKey(d));
			
			ChannelType newType = null;
			try {
				newType = (ChannelType) d.type.clone();
			} catch (CloneNotSupportedException e) {
				debugLogger.error("Code fault while cloning");
			}
			d.type = newType;
			String unit;
			switch (store.getInt("DIS_O2_RINKO_CONC_UNIT_KEY")) {
				case 1:
					unit = "mg/L";
					break;
				case 2:
					unit = "mL/L";
					break;
				default:
					unit = "\u00b5Mol/L";
					break;
			}
			
			d.type.setUnit(unit);
			
			Double pressure, temp, sal;
			
			for (int i = 0; i < rinkoDo.getItemCount(); i++) {
				
				if (rinkoDo.getY(i) == null)
					d.add(rinkoDo.getX(i), null);
				else {
					pressure = getPressure(i);
					temp = getRinkoTemperature(i);
					sal = getSalinity(i, temp, pressure);

					if ((sal == null)||(temp == null)||(pressure == null)){
						d.add(rinkoDo.getX(i), null);
					}
					else{
						double o2Concentration = computeRinkoOxygenConcentration(temp.doubleValue(),sal.doubleValue(),rinkoDo.getY(i).doubleValue());
						d.add(rinkoDo.getX(i), o2Concentration);
					}
				}	
			}	

			addChannel(d);
		}
	}
	


	private Double getRinkoTemperature(int i) {
		Double ret;
		
		if (containsRinkoTType){
			// The sensor's own reading is used as it is and may be null.
			ret = (Double)rinkoTemperatureChannel.getY(i);
		}
		else {
			//no Rinko temperature sensor: blend the current temperature with the previous valid one
			ret = getTemperature(i);
			Double previousTemp = null;
			
			// For i of 0 or 1 no earlier sample is read, so the current temperature is returned
			// unblended. For i = 5 the loop tries samples 4, 3, 2 and 1 until one is non-null;
			// sample 0 is not read.
			int j = i-1;
			if (j>= 0){
				while ((j > 0) && (previousTemp == null)) {
					previousTemp = getTemperature(j);
					j--;
				}
				if ((previousTemp != null) && (ret != null)){
					// With a weight of 0.8, a current 10 and a previous 12 give 0.8·10 + 0.2·12 =
					// 10.4. Without a temperature sensor both inputs are the same default, so the
					// default comes back.
					ret = rbrTempRinkoTempDriftConst*ret + (1-rbrTempRinkoTempDriftConst)*previousTemp;
				}	
			}
		}
		return ret;
	}
	
	/**
	 * containsTType is unboxed, so initializeTypes must have run. A present sensor's null reading
	 * stays null; an absent sensor yields the construction-time default.
	 */
	private Double getTemperature(int i) {
		Double ret;
		if (containsTType) {
			ret = (temperatureChannel.getY(i) == null)? null : (Double)temperatureChannel.getY(i);
		}
		else {//default value when there is no sensor
			ret = noSensor_Temperature;
		}
		return ret;
	}
	

	/**
	 * Returns the raw reading of the first pressure channel, atmospheric part included, or the
	 * hydrostatic default when there is no pressure sensor. Callers differ on whether they
	 * subtract atmPressure.
	 */
	private Double getPressure(int i) {
		Double ret;
		if (containsPType) {
			ret = (pressureChannel.getY(i) == null)? null : (Double)pressureChannel.getY(i);
		}
		else {
			ret = noSensor_Pressure_Hydrostatic;
		}
		return ret;
	}
	
	/**
	 * Looks up the pressure for the same sample before delegating.
	 */
	private Double getSalinity(int i, Double temperature) {
		return getSalinity(i, temperature, getPressure(i));
	}

	/**
	 * Pressure is turned into gauge pressure by subtracting atmospheric pressure, and a null
	 * pressure falls back to the hydrostatic default as is. The conductivity-correction channel is
	 * used instead of raw conductivity when one exists, and electrode values are divided by 1000.
	 * The result is null when the chosen reading or, with a conductivity channel, the temperature
	 * is null.
	 */
	private Double getSalinity(int i, Double temperature, Double pressure) {
		Double ret;
		// Any non-null pressure is reduced here, including the hydrostatic default that
		// getPressure returns when there is no pressure sensor.
		if (pressure != null){
			pressure = pressure - atmPressure.floatValue();
		}
		else pressure = noSensor_Pressure_Hydrostatic;
		
		if (containsCType || containsSType) {
			int index;
			if (containsCType){
				// The correction channel follows the primary conductivity type, and electrode wins
				// when both types exist.
				index = getDerivedTypes().indexOf(cCondCorType);
			}
			else{ //If SType
				index = getDerivedTypes().indexOf(sCondCorType);
			}
			
			MeasuredChannel c;
			if (containsCType){
				c = (MeasuredChannel )getEngineeringChannel(indexCType);
			}
			else{ //If SType
				c = (MeasuredChannel )getEngineeringChannel(indexSType);
			}
			
			// indexOf gives -1 when no correction channel exists, and then the raw conductivity is
			// used.
			DerivedChannel condCor = index == -1? null : (DerivedChannel)getDerivedChannel(index);
			
			// Same scaling as conductivityConversionFactor: electrode values are divided by 1000
			// and inductive values are used as they are.
			double freshwaterDiv = 1;
			if (containsCType)
				freshwaterDiv = 1e3;
			
			if (condCor == null){
				ret = (c.getY(i) == null || temperature == null)? null : computeSalinity(((Double)c.getY(i)).doubleValue()/freshwaterDiv, temperature.doubleValue(), pressure.doubleValue(), false);
			}
			else{
				ret = (condCor.getY(i) == null || temperature == null)? null : computeSalinity(((Double)condCor.getY(i)).doubleValue()/freshwaterDiv, temperature.doubleValue(), pressure.doubleValue(), false);
			}
		}
		else {//default value when there is no conductivity sensor
			// Read from the store on each call, unlike the noSensor_Salinity snapshot.
			ret = new Double(store.getFloat("SAL_NO_COND_SENSOR_KEY"));
		}
		return ret;
	}

	/**
	 * Adds MS310 Derived channels
	 */
	public void deriveMS310channels() {

		// The three channels are created empty and filled by updateMS310DerivedChannelSamples.
		// That method needs SALINITY ahead of SALINITY_AVERAGED in the derived list, which this
		// order gives.
		DerivedChannel d = new DerivedChannel(ChannelKeyEnum.SALINITY.getKey());
		d.setKey(generateKey(d));
		addChannel(d);

		d = new DerivedChannel(ChannelKeyEnum.SALINITY_AVERAGED.getKey());
		d.setKey(generateKey(d));
		addChannel(d);

		d = new DerivedChannel(ChannelKeyEnum.TEMPERATURE_AVERAGED.getKey());
		d.setKey(generateKey(d));
		addChannel(d);

	}
	
	/**
	 * Adds the new samples to the data present (used for the MS310 Live)
	 * @param nSamples number of samples to add to the dataset
	 * @param AVG_SAMPLE_RATE number of samples to average over
	 */
	public void updateMS310DerivedChannelSamples(Integer nSamples, Integer AVG_SAMPLE_RATE) {
		// measured channel 0 is the conductivity, 1 the temperature and 2 the reference conductivity
		DerivedChannel salinity = null;
		// Channels are taken by position 0, 1 and 2, so the dataset must hold at least three
		// measured channels in that order.
		MeasuredChannel condChannel = ((MeasuredChannel)getMeasuredChannel(0));
		MeasuredChannel temperatureChannel = ((MeasuredChannel)getMeasuredChannel(1));
		MeasuredChannel referenceChannel = ((MeasuredChannel)getMeasuredChannel(2));
		
		for (int i = 0; i < getDerivedChannelCount(); i++) {
			if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SALINITY.getKey())) {
				salinity = (DerivedChannel)getDerivedChannel(i);
				
				if (temperatureChannel != null && condChannel != null && referenceChannel != null) {
					// The new samples are the last nSamples points. With 100 points and nSamples =
					// 3, k runs 3, 2, 1 and reads indexes 97, 98 and 99.
					int valLimitIndex = temperatureChannel.getItemCount();
					
					for ( int k = nSamples; k > 0; k--){
						Double condRatio = null;
						if ((condChannel.getY(valLimitIndex-k) != null) && (referenceChannel.getY(valLimitIndex-k) != null)){
							condRatio = computeCondRatio(condChannel.getY(valLimitIndex-k).doubleValue(), 
									referenceChannel.getY(valLimitIndex-k).doubleValue(), 
									temperatureChannel.getY(valLimitIndex-k).doubleValue());
						}
						
						if (condRatio != null){	
							// Pressure is 0 and isRatio is true, so computeSalinity uses the ratio
							// directly and skips its own temperature and pressure correction.
							Double sal = computeSalinity(condRatio, temperatureChannel.getY(valLimitIndex-k).doubleValue(), 0.0, true);
							salinity.add(temperatureChannel.getX(valLimitIndex-k), sal, false);
						}
						else {
							salinity.add(temperatureChannel.getX(valLimitIndex-k), null, false);
						}
					}
				}
			}
			else if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SALINITY_AVERAGED.getKey())) {
				DerivedChannel d = (DerivedChannel)getDerivedChannel(i);
				// salinity is set only if the SALINITY channel came earlier in the derived list
				// during this call.
				if (salinity != null) {
					int valLimitIndex = salinity.getItemCount();
					if (salinity.getItemCount() > 0) {
						for ( int k = nSamples; k > 0; k--){
							Double sum = 0.0;
							sampleRateAVG = AVG_SAMPLE_RATE;
							// The window ends at the new point and runs back sampleRateAVG points.
							// With 10 points, k = 1 and a rate of 4, it sums indexes 9 down to 6
							// and divides by 4.
							for (int z = salinity.getItemCount()-k; z > (salinity.getItemCount()-k-sampleRateAVG) ; z--) {
								if (salinity.getY(z) == null){// stop averaging at the first missing value
									// In that case a null at index 7 leaves indexes 9 and 8 summed
									// and sets the divisor to 2. A null at the newest point sets
									// the divisor to 0, and the division gives NaN.
									sampleRateAVG = salinity.getItemCount()-k - z;
									break;
								}
								sum += (Double)salinity.getY(z);
								if((z-1) < 0){
									// Reaching index 0 shortens the window: with 3 points, k = 1
									// and a rate of 4, indexes 2, 1 and 0 are summed and divided
									// by 3.
									sampleRateAVG = salinity.getItemCount()-k - z + 1;
									break;
								}
							}
							// The x value comes from the temperature channel at the salinity
							// channel's index, which assumes both channels hold the same number of
							// points.
							d.add(temperatureChannel.getX(valLimitIndex-k), sum / sampleRateAVG, false);
						}
					}
					else
					{
						d.add(salinity.getX(0), salinity.getY(0), false);
					}
				}
				else
					d.add(temperatureChannel.getX(temperatureChannel.getItemCount()-nSamples), null, false);
			}
			else if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.TEMPERATURE_AVERAGED.getKey())) {
				DerivedChannel d = (DerivedChannel)getDerivedChannel(i);
				if (temperatureChannel != null) {
					int valLimitIndex = temperatureChannel.getItemCount();
					if (temperatureChannel.getItemCount() > 0) {
						for ( int k = nSamples; k > 0; k--){
							Double sum = 0.0;
							sampleRateAVG = AVG_SAMPLE_RATE;
							// Same windowed average as for salinity, taken over the temperature
							// readings.
							for (int z = temperatureChannel.getItemCount()-k; z > (temperatureChannel.getItemCount()-k-sampleRateAVG) ; z--) {
								if (temperatureChannel.getY(z) == null){// stop averaging at the first missing value
									sampleRateAVG = temperatureChannel.getItemCount()-k - z;
									break;
								}
								sum += (Double)temperatureChannel.getY(z);
								if((z-1) < 0){
									sampleRateAVG = temperatureChannel.getItemCount()-k - z + 1;
									break;
								}
							}
							d.add(temperatureChannel.getX(valLimitIndex-k), sum / sampleRateAVG, false);
						}
					}
					else
					{
						d.add(temperatureChannel.getX(0), temperatureChannel.getY(0), false);
					}
				}
			}
		}
	}
	
	/**
	 * Window size used for the last averaged point. It can be below the requested rate after a
	 * null or near the start, and it is null before any averaging.
	 */
	public Integer getActualAvgSampleSize(){
		return sampleRateAVG;
	}
	

	/**
	 * Updates the derived channels with the added samples to the existing raw channels (used for the Live update)
	 * @param nSamples no. of samples to add to the Datasets
	 */
	public void updateDerivedChannelSamples(Integer nSamples) {
		// Both fields are reloaded from the store on every call, replacing any values given
		// through the setters.
		atmPressure    = store.getFloat("ATMOSPHERIC_PRESSURE_KEY");//could have changed
		waterDensity   = store.getFloat("DENSITY_KEY");
		// Used as the pressure, without subtracting atmPressure, wherever there is no pressure
		// channel.
		Double hp        = store.getDouble("HYDROSTATIC_PRESSURE_KEY");
		 
		// Obtained the same way as the store field.
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		MeasuredChannel conductivityChannel_Inductive = null;
		MeasuredChannel conductivityChannel_Electrode = null;
		MeasuredChannel prime = null;
		MeasuredChannel pressureChannel = null;
		MeasuredChannel temperatureChannel = null;
		MeasuredChannel oxyguardChannel = null;
		MeasuredChannel optodeConChannel = null;
		MeasuredChannel optodeSatChannel = null;
		MeasuredChannel rinkoChannel = null;
		 
		DerivedChannel salinity = null;
		Boolean useInductive = false;

		// Measured channels are matched by type key, and a later channel of a kind replaces an
		// earlier one. prime ends as whichever conductivity channel comes last, and useInductive
		// stays true once an inductive channel has been seen. The local pressureChannel and
		// temperatureChannel hide the fields of the same name.
		for (int i = 0; i < getMeasuredChannelCount(); i++) {

			if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey())) {
				pressureChannel = ((MeasuredChannel)getMeasuredChannel(i));
			}
			else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
				temperatureChannel = ((MeasuredChannel)getMeasuredChannel(i));
			}
			else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())) {
				conductivityChannel_Inductive = ((MeasuredChannel)getMeasuredChannel(i));
				prime = conductivityChannel_Inductive;
				useInductive = true;
			}
			else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())) {
				conductivityChannel_Electrode = ((MeasuredChannel)getMeasuredChannel(i));
				prime = conductivityChannel_Electrode;
			}
			else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey())) {
				oxyguardChannel = ((MeasuredChannel)getMeasuredChannel(i));
			}
			else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey())) {
				optodeConChannel = ((MeasuredChannel)getMeasuredChannel(i));
			}
			else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey())) {
				optodeSatChannel = ((MeasuredChannel)getMeasuredChannel(i));
			}
			else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
				rinkoChannel = ((MeasuredChannel)getMeasuredChannel(i));
			}
		}	
		

		// Each derived channel is extended according to its key. salinity is captured when its
		// channel is reached, so density anomaly, the oxygen channels and speed of sound can use
		// it only if they come after it in the derived list.
		for (int i = 0; i < getDerivedChannelCount(); i++) {
			
			if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey())){
				DerivedChannel depth = (DerivedChannel)getDerivedChannel(i);
				if (pressureChannel != null) {
					// As in the MS310 update, k runs from nSamples down to 1 and addresses the
					// last nSamples points.
					int valLimitIndex = pressureChannel.getItemCount();
					for (int k = nSamples; k > 0; k--){
						if(pressureChannel.getY(valLimitIndex-k) != null){
							depth.add(pressureChannel.getX(valLimitIndex-k), Double.valueOf(computeDepth(((Double)pressureChannel.getY(valLimitIndex-k)).doubleValue())));
						}
						else{
							depth.add(pressureChannel.getX(valLimitIndex-k), null);
						}
					}
				}
			}
			else if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SALINITY.getKey())) {

				salinity = (DerivedChannel)getDerivedChannel(i);

				// Inductive conductivity is used when present, otherwise electrode conductivity
				// divided by 1000. With no pressure channel, the hp default serves as gauge
				// pressure.
				if (temperatureChannel != null && ((conductivityChannel_Inductive != null) || (conductivityChannel_Electrode != null))) {
					int valLimitIndex = temperatureChannel.getItemCount();
					for ( int k = nSamples; k > 0; k--){
						Double sal;
						Double temperature;
						
						if (temperatureChannel.getY(valLimitIndex-k) != null){
							temperature = (Double)temperatureChannel.getY(valLimitIndex-k);

							if (conductivityChannel_Inductive != null){
								if (conductivityChannel_Inductive.getY(valLimitIndex-k) != null){
									if (pressureChannel != null){
										if (pressureChannel.getY(valLimitIndex-k) != null){
											sal = computeSalinity(((Double)conductivityChannel_Inductive.getY(valLimitIndex-k)).doubleValue(),
													temperature.doubleValue(), ((Double)pressureChannel.getY(valLimitIndex-k)).doubleValue() - atmPressure.floatValue(), false);
										}
										else{
											sal = null;
										}
									}
									else{
										sal = computeSalinity(((Double)conductivityChannel_Inductive.getY(valLimitIndex-k)).doubleValue(),
												temperature.doubleValue(), hp.doubleValue(), false);
									}
									// A NaN from computeSalinity is stored as null.
									if (sal != null && !sal.isNaN()){
										salinity.add(temperatureChannel.getX(valLimitIndex-k), sal);
									}
									else {
										salinity.add(temperatureChannel.getX(valLimitIndex-k), null);
									}
								}
								else{
									salinity.add(temperatureChannel.getX(valLimitIndex-k), null);
								}
							}
							else if (conductivityChannel_Electrode != null){
								if (conductivityChannel_Electrode.getY(valLimitIndex-k) != null){
									if (pressureChannel != null){
										if (pressureChannel.getY(valLimitIndex-k) != null){
											sal = computeSalinity(((Double)conductivityChannel_Electrode.getY(valLimitIndex-k)).doubleValue() / 1000.0,
													temperature.doubleValue(), ((Double)pressureChannel.getY(valLimitIndex-k)).doubleValue() - atmPressure.floatValue(), false);
										}
										else{
											sal = null;
										}
									}
									else{
										sal = computeSalinity(((Double)conductivityChannel_Electrode.getY(valLimitIndex-k)).doubleValue() / 1000.0,
												temperature.doubleValue(), hp.doubleValue(), false);
									}
									if (sal != null && !sal.isNaN()){
										salinity.add(temperatureChannel.getX(valLimitIndex-k), sal);
									}
									else {
										salinity.add(temperatureChannel.getX(valLimitIndex-k), null);
									}
								}
								else{
									salinity.add(temperatureChannel.getX(valLimitIndex-k), null);
								}
							}
							else{
								salinity.add(temperatureChannel.getX(valLimitIndex-k), null);
							}
						}
						else{
							salinity.add(temperatureChannel.getX(valLimitIndex-k), null);
						}
					}
				}
			}
			else if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey())) {
				DerivedChannel condSpecific = (DerivedChannel)getDerivedChannel(i);
				if (prime != null){
					int valLimitIndex = prime.getItemCount();
					for (int k = nSamples; k > 0; k--){
						
						// getTemperature reads the temperatureChannel field cached by
						// initializeTypes, not the local found above.
						Double temperature = getTemperature(valLimitIndex-k);
						if ((prime.getY(valLimitIndex-k) != null) && (temperature != null)){
							if (prime.getY(valLimitIndex-k) != null){
								Double specOutput = computeSpecificConductance(((Double)prime.getY(valLimitIndex-k)).doubleValue(), temperature.doubleValue());
								// Inductive output is multiplied by 1000, as in deriveChannels.
								// useInductive is true whenever an inductive channel exists, even
								// when prime is the electrode channel.
								condSpecific.add(prime.getX(valLimitIndex-k), Double.valueOf(useInductive ? specOutput.doubleValue() * 1000.0 : specOutput.doubleValue()));
							}
							else{
								condSpecific.add(prime.getX(valLimitIndex-k), null);
							}
						}
						else{
							condSpecific.add(prime.getX(valLimitIndex-k), null);
						}
					}
				}
			}
			else if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.DENSITY_ANOMOLY.getKey())) {
				DerivedChannel densityAnomaly = ((DerivedChannel)getDerivedChannel(i));
				if (salinity != null && ((conductivityChannel_Electrode != null) || (conductivityChannel_Inductive != null))) {
					int valLimitIndex = prime.getItemCount();
					for (int k = nSamples; k > 0; k--){
						Double temp = getTemperature(valLimitIndex-k);
						Double pres = getPressure(valLimitIndex-k);
						if (salinity.getY(valLimitIndex-k) != null && pres != null && temperatureChannel != null){
							densityAnomaly.add(prime.getX(valLimitIndex-k), computeDensityAnomaly(((Double)salinity.getY(valLimitIndex-k)).doubleValue(), temp.doubleValue(), pres.doubleValue() - atmPressure.floatValue()));//gauge pressure, as in deriveChannels
						}
						else{
							densityAnomaly.add(prime.getX(valLimitIndex-k), null);
						}
					}
				}
			}
			else if (!getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey())
					&& !getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey())
					&& !getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey())) {
				
				if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_CON_DERIVED.getKey())) {
					DerivedChannel dsolvedOxyChannelOxyg = ((DerivedChannel)getDerivedChannel(i));
					if (oxyguardChannel != null){
						int valLimitIndex = oxyguardChannel.getItemCount();
						for (int k = nSamples; k > 0; k--){
							if (oxyguardChannel.getY(valLimitIndex-k) != null){
								// Inductive conductivity first, then electrode conductivity scaled
								// by 1000. With neither, cond carries the default salinity instead
								// of a conductivity.
								double cond = conductivityChannel_Inductive != null
										? ((Double)conductivityChannel_Inductive.getY(valLimitIndex-k)).doubleValue()
										: conductivityChannel_Electrode != null
										? ((Double)conductivityChannel_Electrode.getY(valLimitIndex-k)).doubleValue() / 1000.0
										: (double) preferenceStore.getFloat("SAL_NO_COND_SENSOR_KEY");
								// Pressure is made gauge here, while the no-sensor default is used
								// as it is.
								double pres = pressureChannel != null
										? ((Double)pressureChannel.getY(valLimitIndex-k)).doubleValue() - atmPressure.floatValue()
										: (double) preferenceStore.getFloat("HYDROSTATIC_PRESSURE_KEY");
								double temp = temperatureChannel != null
										? (Double)temperatureChannel.getY(valLimitIndex-k)
										: (double) preferenceStore.getFloat("TEMP_NO_SENSOR_KEY");
								// When a salinity channel exists its value is used, and a null
								// there gives a null point rather than a recomputed salinity.
								if (salinity != null){
									if (salinity.getY(valLimitIndex-k) != null){
										Double sal = (Double)salinity.getY(valLimitIndex-k);
										dsolvedOxyChannelOxyg.add(oxyguardChannel.getX(valLimitIndex-k),
												Double.valueOf(computeOxygenConcentration(temp, sal.doubleValue(),
														((Double)oxyguardChannel.getY(valLimitIndex-k)).doubleValue())));
									}
									else{
										dsolvedOxyChannelOxyg.add(oxyguardChannel.getX(valLimitIndex-k), null);
									}
								}
								else{
									Double sal = (prime == null)? cond : computeSalinity(cond, temp, pres, false);//without conductivity, cond is the default salinity
									if (sal == null){
										dsolvedOxyChannelOxyg.add(oxyguardChannel.getX(valLimitIndex-k), null);
									}
									else{
										dsolvedOxyChannelOxyg.add(oxyguardChannel.getX(valLimitIndex-k),
												Double.valueOf(computeOxygenConcentration(temp, sal.doubleValue(),
														((Double)oxyguardChannel.getY(valLimitIndex-k)).doubleValue())));
									}
								}
							}
							else{
								dsolvedOxyChannelOxyg.add(oxyguardChannel.getX(valLimitIndex-k), null);
							}
						}
					}
				}
				else if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON_DERIVED.getKey())) {
					// Concentration comes from the optode concentration reading when that channel
					// exists, and otherwise from the saturation reading through the three-argument
					// concentration formula.
					DerivedChannel optodeConDrC = ((DerivedChannel)getDerivedChannel(i));
					if(optodeConChannel != null){
						int valLimitIndex = optodeConChannel.getItemCount();
						for (int k = nSamples; k > 0; k--){
							if (optodeConChannel.getY(valLimitIndex-k) != null){
								optodeConDrC.add(optodeConChannel.getX(valLimitIndex-k),
										Double.valueOf(computeOxygenConcentration(((Double)optodeConChannel.getY(valLimitIndex-k)).doubleValue())));
							}
							else{
								optodeConDrC.add(optodeConChannel.getX(valLimitIndex-k), null);
							}
						}
					}
					else if(optodeSatChannel != null){
						int valLimitIndex = optodeSatChannel.getItemCount();
						for (int k = nSamples; k > 0; k--){
							if (optodeSatChannel.getY(valLimitIndex-k) != null){
								double cond = conductivityChannel_Inductive != null
										? ((Double)conductivityChannel_Inductive.getY(valLimitIndex-k)).doubleValue()
										: conductivityChannel_Electrode != null
										? ((Double)conductivityChannel_Electrode.getY(valLimitIndex-k)).doubleValue() / 1000.0
										: (double) preferenceStore.getFloat("SAL_NO_COND_SENSOR_KEY");
								double pres = pressureChannel != null
										? ((Double)pressureChannel.getY(valLimitIndex-k)).doubleValue() - atmPressure.floatValue()
										: (double) preferenceStore.getFloat("HYDROSTATIC_PRESSURE_KEY");
								double temp = temperatureChannel != null
										? (Double)temperatureChannel.getY(valLimitIndex-k)
										: (double) preferenceStore.getFloat("TEMP_NO_SENSOR_KEY");
								if (salinity != null){
									if (salinity.getY(valLimitIndex-k) != null){
										Double sal = (Double)salinity.getY(valLimitIndex-k);
										optodeConDrC.add(optodeSatChannel.getX(valLimitIndex-k),
												Double.valueOf(computeOxygenConcentration(temp, sal.doubleValue(),
														((Double)optodeSatChannel.getY(valLimitIndex-k)).doubleValue())));
									}
									else{
										optodeConDrC.add(optodeSatChannel.getX(valLimitIndex-k), null);
									}
								}
								else{
									Double sal = (prime == null)? cond : computeSalinity(cond, temp, pres, false);//without conductivity, cond is the default salinity
									if (sal == null){
										optodeConDrC.add(optodeSatChannel.getX(valLimitIndex-k), null);
									}
									else{
										optodeConDrC.add(optodeSatChannel.getX(valLimitIndex-k),
												Double.valueOf(computeOxygenConcentration(temp, sal.doubleValue(),
														((Double)optodeSatChannel.getY(valLimitIndex-k)).doubleValue())));
									}
								}
							}
							else{
								optodeConDrC.add(optodeSatChannel.getX(valLimitIndex-k), null);
							}
						}
					}
				}
				else if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED.getKey())) {
					DerivedChannel optodeSatDrC = ((DerivedChannel)getDerivedChannel(i));
					if(optodeConChannel != null){
						int valLimitIndex = optodeConChannel.getItemCount();
						for (int k = nSamples; k > 0; k--){
							if (optodeConChannel.getY(valLimitIndex-k) != null){
								double cond = conductivityChannel_Inductive != null
										? ((Double)conductivityChannel_Inductive.getY(valLimitIndex-k)).doubleValue()
										: conductivityChannel_Electrode != null
										? ((Double)conductivityChannel_Electrode.getY(valLimitIndex-k)).doubleValue() / 1000.0
										: (double) preferenceStore.getFloat("SAL_NO_COND_SENSOR_KEY");
								double pres = pressureChannel != null
										? ((Double)pressureChannel.getY(valLimitIndex-k)).doubleValue() - atmPressure.floatValue()
										: (double) preferenceStore.getFloat("HYDROSTATIC_PRESSURE_KEY");
								double temp = temperatureChannel != null
										? (Double)temperatureChannel.getY(valLimitIndex-k)
										: (double) preferenceStore.getFloat("TEMP_NO_SENSOR_KEY");
								double o2sod = (Double)optodeConChannel.getY(valLimitIndex-k);
								// Proceeds when there is no salinity channel, using computed or
								// default salinity, or when that channel has a value for this
								// sample.
								if (salinity == null || salinity.getY(valLimitIndex-k) != null){
									Double sal = salinity != null
											? ((Double)salinity.getY(valLimitIndex-k)).doubleValue()
											: (prime == null)? cond : computeSalinity(cond, temp, pres, false);
									optodeSatDrC.add(optodeConChannel.getX(valLimitIndex-k),
											Double.valueOf(computeOxygenSaturation(temp, sal.doubleValue(), o2sod)));
								}
								else{
									optodeSatDrC.add(optodeConChannel.getX(valLimitIndex-k), null);
								}
							}
							else{
								optodeSatDrC.add(optodeConChannel.getX(valLimitIndex-k), null);
							}
						}
					}
				}
				else if (getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_02_RINKO_CON_DERIVED.getKey())){
					DerivedChannel dsolvedOxyChannelRinko = (DerivedChannel)getDerivedChannel(i);
					if (rinkoChannel != null){
						int valLimitIndex = rinkoChannel.getItemCount();
						for (int k = nSamples; k > 0; k--){
							if (rinkoChannel.getY(valLimitIndex-k) != null){
								// Unlike the other oxygen blocks, this one uses the field-based
								// helpers, so temperature may be a Rinko blend and salinity goes
								// through getSalinity.
								Double pres = getPressure(valLimitIndex-k);
								Double temp = getRinkoTemperature(valLimitIndex-k);
								if (temp != null && pres != null){
									Double sal = getSalinity(valLimitIndex-k, temp, pres);
									if (sal != null){
										dsolvedOxyChannelRinko.add(rinkoChannel.getX(valLimitIndex-k),
												Double.valueOf(computeRinkoOxygenConcentration(temp.doubleValue(), sal.doubleValue(),
														rinkoChannel.getY(valLimitIndex-k).doubleValue())));
									}
									else{
										dsolvedOxyChannelRinko.add(rinkoChannel.getX(valLimitIndex-k), null);
									}
								}
								else{
									dsolvedOxyChannelRinko.add(rinkoChannel.getX(valLimitIndex-k), null);
								}
							}
							else{
								dsolvedOxyChannelRinko.add(rinkoChannel.getX(valLimitIndex-k), null);
							}
						}
					}
				}
				// conductivity correction channels
				else if ((i == getDerivedTypes().indexOf(sCondCorType)) || (i == getDerivedTypes().indexOf(cCondCorType))){
					DerivedChannel condCorr = (DerivedChannel)getDerivedChannel(i);
					if (pressureChannel != null && temperatureChannel != null){
						int valLimitIndex = temperatureChannel.getItemCount();
						for (int k = nSamples; k > 0; k--){
							if (pressureChannel.getY(valLimitIndex-k) != null && temperatureChannel.getY(valLimitIndex-k) != null){
								double cond = conductivityChannel_Inductive != null
										? ((Double)conductivityChannel_Inductive.getY(valLimitIndex-k)).doubleValue()
										: conductivityChannel_Electrode != null
										? ((Double)conductivityChannel_Electrode.getY(valLimitIndex-k)).doubleValue() / 1000.0
										: (double) preferenceStore.getFloat("SAL_NO_COND_SENSOR_KEY");
								// Absolute pressure is passed because computeCondCor subtracts
								// atmospheric pressure itself.
								double pres = pressureChannel != null
										? ((Double)pressureChannel.getY(valLimitIndex-k)).doubleValue()
										: (double) preferenceStore.getFloat("HYDROSTATIC_PRESSURE_KEY");
								double temp = temperatureChannel != null
										? (Double)temperatureChannel.getY(valLimitIndex-k)
										: (double) preferenceStore.getFloat("TEMP_NO_SENSOR_KEY");
								condCorr.add(temperatureChannel.getX(valLimitIndex-k),
										computeCondCor(Double.valueOf(pres), Double.valueOf(temp), Double.valueOf(cond)));
							}
							else{
								condCorr.add(temperatureChannel.getX(valLimitIndex-k), null);
							}
						}
					}
				}
			}
			else {
				// speed of sound channels
				DerivedChannel soundSpeed = (DerivedChannel)getDerivedChannel(i);
				int SOS_method = preferenceStore.getInt("SOS_METHOD_KEY");
				
				if (salinity != null){
					int valLimitIndex = prime.getItemCount();
					for (int k = nSamples; k > 0; k--){ 
						Double temperature = getTemperature(valLimitIndex-k);
						Double pres = getPressure(valLimitIndex-k);
						
						if ((pres != null)&&(temperature != null)&&(salinity.getY(valLimitIndex-k) != null)) {
							soundSpeed.add(prime.getX(valLimitIndex-k), Double.valueOf(computeSpeedOfSound(((Double)salinity.getY(valLimitIndex-k)).doubleValue(), pres.doubleValue(), temperature.doubleValue())[SOS_method]));
						}
						else{
							soundSpeed.add(prime.getX(valLimitIndex-k), null);
						}	
					}
				}
			}
		}

	}
	
	/*********************Computes the conductivity ratio between conductivity and reference conductivity**************************/
	public Double computeCondRatio( Double cond, Double referenceCond, Double temperature){	
			// Returns null when either conductivity is null. temperature and the three fields are
			// unboxed, so they must be non-null. At the reference temperature both drift terms
			// vanish, so 40 and 42 give 0.952.
			if ((cond == null) || (referenceCond == null)) return null;
				else {return (Double.valueOf((cond.doubleValue()/referenceCond.doubleValue()) - temperatureZeroDriftCorrection * (temperature - referenceTemperature)  ) / (Double.valueOf(1+ temperatureSlopeDriftCorrection * (temperature - referenceTemperature)))); 
			}
	}
	
	
	
	/**
	 * Computes (cond - C1·(T - C2)) / (1 + C0·(T - C2) + C3·(p - atm)), where C is the array from
	 * setCondCorrCoefficients. At T = C2 and p equal to atmospheric pressure, the conductivity
	 * comes back unchanged; a null pressure uses the hydrostatic default without subtraction.
	 */
	public Double computeCondCor(Double pres, Double temp, Double cond){
			Double ret = null;
			Double[] CondCorrCoeBot = this.getCondCorrCoefficients();
			// Read from the store as a double on each call, not from the atmPressure field that
			// this local hides.
			double atmPressure = store.getDouble("ATMOSPHERIC_PRESSURE_KEY");
			double hp = store.getDouble("HYDROSTATIC_PRESSURE_KEY");
			ret = Double.valueOf((cond.doubleValue() - CondCorrCoeBot[1] * (temp.doubleValue()-CondCorrCoeBot[2])) / 
									(Double.valueOf(1.0) + CondCorrCoeBot[0] * (temp.doubleValue()-CondCorrCoeBot[2]) + 
									CondCorrCoeBot[3] * (pres == null ? hp : pres.doubleValue()-atmPressure)));//no pressure: use the hydrostatic default
			return ret;
	}


	/**
	 * With 3 measured and 2 derived channels this returns "6: " followed by the calibration name,
	 * so it must be called before the channel is added.
	 */
	protected String generateKey(IRuskinChannel channel) {
		 return (measuredChannels.size() + derivedChannels.size() + 1) + ": " + channel.getType().getCalibrationName();
	}

	public double computeDepth(double pr) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		
		// Fills the atmPressure and waterDensity fields from the store when they are null, so this
		// call can change the dataset's state.
		if (atmPressure == null)
			atmPressure = store.getFloat("ATMOSPHERIC_PRESSURE_KEY");
		pr = pr - atmPressure.floatValue();		// remove atmospheric pressure
		if (waterDensity == null) 
			waterDensity = store.getFloat("DENSITY_KEY");
		
		
		double depth;
		
		if (store.getBoolean("DEPTH_SIMPLE_CALC_KEY") == true) {
		// depth calculation for fresh water or estuarine waters
			Float loggerDensity = waterDensity.floatValue();
			// A gauge pressure of 10 with a density of 1.0 gives 10 / 0.980665 ≈ 10.2.
			depth = (pr) / (loggerDensity * 0.980665);         //Output is in metres.
		}else{
		 // latitude dependent depth calculation for sea water
		 double latcor;
		 double g2, g3, g4;
		
		 // getLatitude falls back to the stored default when no latitude has been set.
		 Float loggerLatitude = getLatitude();
	  	 latcor = Math.sin(loggerLatitude.floatValue() * Math.PI / 180.0);
	  	 latcor = latcor * latcor;
		 // At latitude 0 and a gauge pressure of 100, g2 ≈ 9.72434 and g3 ≈ 9.78043, so the depth
		 // is about 99.43.
		 g2 = ((-1.82e-15 * pr + 2.279e-10) * pr + -2.2512e-5) * pr + 9.72659;
		 g3 = (9.780318 * (1.0 + (5.2788e-3 + 2.36e-5 * latcor) * latcor) + 1.092e-6 * pr);
		 g4 = (g2 *pr)/ g3;
		 depth = g4;
	 }
		 
		return depth;
	}

    public double computeSpecificConductance(double cond, double temp) {
    	// 50 at 15 degrees gives 50 / 0.809 ≈ 61.8; at 25 degrees the value is unchanged.
    	return cond / (1 + 0.0191 * (temp  - 25)) ; 
    }
	

	/**
	 * Seawater density minus 1000 kg/m^3; returns NaN when an input is out of range.
	 */
	public Double computeDensityAnomaly(double sal, double temp, double pres) {
		double[] tPow = new double[6]; 
		double[] sPow = new double[4];
		double[] pPow = new double[4];
		
		double kw0 = 21582.27;
		double kw1 = 3.35940552;
		double kw2 = 5.03217e-05;
		double[] rhoW = {999.842594, 0.06793952, -0.00909529, 0.0001001685, -1.120083e-06, 6.536662e-09};
		double[] rhoS = {0.824493, -0.0040899, 7.6438e-05, -8.2467e-07, 5.3875e-09};
		double[] rhoS15 = {-0.00572466, 0.00010227, -1.6546e-06};
		double rhoS2 = 0.00048314;
		double[] kW = {19652.21, 148.4206, -2.327105, 0.01360477, -5.155288e-05};
		double[] kS = {54.6746, -0.603459, 0.0109987, -6.167e-05};
		double[] aW = {3.239908, 0.00143713, 0.000116092, -5.77905e-07};
		double[] kS15 = {0.07944, 0.016483, -0.00053009};
		double[] aS = {0.0022838, -1.0981e-05, -1.6078e-06};
		double aS15 = 0.000191075;
		double[] bW = {8.50935e-05, -6.12293e-06, 5.2787e-08};
		double[] bS = {-9.9348e-07, 2.0816e-08, 9.1697e-10};
		
		// The range checks apply to the pressure as given, so callers pass gauge pressure. An
		// out-of-range input returns NaN rather than throwing.
		if ((pres < 0) || (pres > 10000)){
			debugLogger.trace("Not calculating density anomaly: pressure out of range [0,10000]: "+pres);
			return Double.NaN;
		}
		if ((sal < 0) || (sal > 42)){
			debugLogger.trace("Not calculating density anomaly: salinity out of range [0,42]: "+sal);
			return Double.NaN;
		}
		if ((temp < -2) || (temp > 40)){
			debugLogger.trace("Not calculating density anomaly: temperature out of range [-2,40]: "+temp);
			return Double.NaN;
		}
		
		// Temperature is scaled by 1.00024, as in computeSalinity and the Wilson formula.
		tPow[1]	= temp * 1.00024;
		tPow[2] = tPow[1] * tPow[1];
		tPow[3] = tPow[2] * tPow[1];
		tPow[4] = tPow[3] * tPow[1];
		tPow[5] = tPow[4] * tPow[1];
		
		pPow[1]= pres / 10.0;
		pPow[2]= pPow[1] * pPow[1];

		sPow[1] = sal;
		// Slot 1 holds S, slot 2 holds S squared and slot 3 holds S to the power 1.5.
		sPow[3] = Math.pow(sal,1.5);
		sPow[2] = sal * sal;
		
		sPow[0]=1;
		pPow[0]=1;
		tPow[0]=1;
		
		double kw = kw0 + kw1 * pPow[0] + kw2 * pPow[1];
		double aw = aW[0] + aW[1] * tPow[1] + aW[2] * tPow[2] + aW[3] * tPow[3];
		double bw = bW[0] + bW[1] * tPow[1] + bW[2] * tPow[2];
		double a = aw + (aS[0] + aS[1] * tPow[1] + aS[2] * tPow[2]) * sPow[1] + aS15 * sPow[3];
		double b = bw + (bS[0] + bS[1] * tPow[1] + bS[2] * tPow[2]) * sPow[1];
		double k = kW[0] + kW[1] * tPow[1] + kW[2] * tPow[2] + kW[3] * tPow[3] + kW[4] * tPow[4]
				+ (kS[0] + kS[1] * tPow[1] + kS[2] * tPow[2] + kS[3] * tPow[3]) * sPow[1]
				+ (kS15[0] + kS15[1] * tPow[1] + kS15[2] * tPow[2]) * sPow[3] + a * pPow[1] + b * pPow[2];
		
		// At S = 0, T = 0 and pressure 0 the divisor is 1 and the result is 999.842594 - 1000 ≈
		// -0.157.
		return (rhoW[0] + rhoW[1] * tPow[1] + rhoW[2] * tPow[2] + rhoW[3] * tPow[3] + rhoW[4] * tPow[4] + rhoW[5] * tPow[5]
				+ (rhoS[0] + rhoS[1] * tPow[1] + rhoS[2] * tPow[2] + rhoS[3] * tPow[3] + rhoS[4] * tPow[4]) * sPow[1]
				+ (rhoS15[0] + rhoS15[1] * tPow[1] + rhoS15[2] * tPow[2]) * sPow[3] + rhoS2 * sPow[2]) / (1.0 - pPow[1] / k)
				- 1000.0;
	}

	/**
	 * Practical salinity; when isRatio is set, cond is already the conductivity ratio.
	 */
	public double computeSalinity(double cond, double temp, double pres, boolean isRatio) {
		// Negative conductivity returns 0 without further work.
		if (cond < 0.0) {
			return 0.0;
		}
		double t68 = temp * 1.00024;
		double c35 = 42.914;
		double k = 0.0162;
		double[] e = {2.07e-05, -6.37e-10, 3.989e-15};
		double[] d = {0.03426, 0.0004464, 0.4215, -0.003107};
		double[] a = {0.008, -0.1692, 25.3851, 14.0941, -7.0261, 2.7081};
		double[] b = {0.0005, -0.0056, -0.0066, -0.0375, 0.0636, -0.0144};
		double[] c = {0.6766097, 0.0200564, 0.0001104259, -6.9698e-07, 1.0031e-09};
		double rt;
		if (isRatio) {
			rt = cond;
		} else {
			// With cond 42.914 at 15 degrees and pressure 0, r = 1 and the temperature polynomial
			// is close to 1, so rt ≈ 1.
			double r = cond / c35;
			rt = r / ((1.0 + (e[0] + (e[1] + e[2] * pres) * pres) * pres
					/ (1.0 + (d[0] + d[1] * t68) * t68 + d[2] * r + d[3] * r * t68))
					* (c[0] + (c[1] + (c[2] + (c[3] + c[4] * t68) * t68) * t68) * t68));
		}
		double sum = 0.0;
		double deltaSum = 0.0;
		// The powers run rt^0, rt^0.5 and so on up to rt^2.5. At rt = 1 the a coefficients sum to
		// 35.0, so the example above gives a salinity of about 35.
		for (int i = 0; i < 6; i++) {
			deltaSum += b[i] * Math.pow(rt, i / 2.0);
			sum += a[i] * Math.pow(rt, i / 2.0);
		}
		// The deltaSum term vanishes when t68 equals 15.
		return sum + (t68 - 15.0) / (1.0 + k * (t68 - 15.0)) * deltaSum;
	}
	
	/**
	 * Speed of sound: [0] UNESCO, [1] Del Grosso, [2] Wilson
	 */
	public double[] computeSpeedOfSound(double sal, double pres, double temp) {
		double[] ret = new double[3];
		
		double[][] c = {{1402.388, 5.0383, -0.058109, 0.00033432, -1.47797e-06, 3.1419e-09},
						{0.153563, 0.00068999, -8.1829e-06, 1.3632e-07, -6.126e-10, 0.0},
						{3.126e-05, -1.7111e-06, 2.5986e-08, -2.5353e-10, 1.0415e-12, 0.0},
						{-9.7729e-09, 3.8513e-10, -2.3654e-12, 0.0, 0.0, 0.0}};
		
		double[][] cs = {{1.389, -0.01262, 7.166e-05, 2.008e-06, -3.21e-08},
						{9.4742e-05, -1.2583e-05, -6.4928e-08, 1.0515e-08, -2.0142e-10},
						{-3.9064e-07, 9.1061e-09, -1.6009e-10, 7.994e-12, 0.0},
						{1.1e-10, 6.651e-12, -3.391e-13, 0.0, 0.0}};
		
		double[][] csa = {{-0.01922, -4.42e-05},
						{7.3637e-05, 1.795e-07}};
		
		double b1 = 0.001727;
		double b2 = -7.9836e-06;
		
		double cw0 = 0.0;
		double cw1 = 0.0;
		double cw2 = 0.0;
		double cw3 = 0.0;
		// Horner loops evaluate each temperature polynomial from the highest coefficient down. The
		// shorter loops skip trailing zero coefficients.
		for (int i = 5; i >= 0; i--) {
			cw0 = cw0 * temp + c[0][i];
		}
		for (int i = 4; i >= 0; i--) {
			cw1 = cw1 * temp + c[1][i];
		}
		for (int i = 4; i >= 0; i--) {
			cw2 = cw2 * temp + c[2][i];
		}
		for (int i = 2; i >= 0; i--) {
			cw3 = cw3 * temp + c[3][i];
		}
		// Pressure is divided by 10 for UNESCO, multiplied by 1.019716 and divided by 10 for Del
		// Grosso, and divided by 100 for Wilson.
		double p = pres / 10.0;
		double cw = cw0 + (cw1 + (cw2 + cw3 * p) * p) * p;
		
		double a0 = 0.0;
		double a1 = 0.0;
		double a2 = 0.0;
		double a3 = 0.0;
		for (int i = 4; i >= 0; i--) {
			a0 = a0 * temp + cs[0][i];
		}
		for (int i = 4; i >= 0; i--) {
			a1 = a1 * temp + cs[1][i];
		}
		for (int i = 3; i >= 0; i--) {
			a2 = a2 * temp + cs[2][i];
		}
		for (int i = 2; i >= 0; i--) {
			a3 = a3 * temp + cs[3][i];
		}
		double unesco = cw + (a0 + (a1 + (a2 + a3 * p) * p) * p) * sal
				+ (csa[0][0] + csa[0][1] * temp + (csa[1][0] + csa[1][1] * temp) * p) * Math.pow(sal, 1.5)
				+ (b1 + b2 * p) * sal * sal;
		
		double pk = pres * 1.019716 / 10.0;
		double delGrosso = 1402.392 + (5.012285 * temp - 0.0551184 * temp * temp + 0.000221649 * temp * temp * temp)
				+ (1.32953 * sal + 0.0001288598 * sal * sal)
				+ (0.1560592 * pk + 2.449993e-05 * pk * pk - 8.833959e-09 * pk * pk * pk) + (0.006353509 * temp
				* pk - 4.383615e-07 * temp * temp * temp * pk - 1.593895e-06 * temp * pk * pk
				+ 2.656174e-08 * temp * temp * pk * pk + 5.222483e-10 * temp * pk * pk * pk - 0.01275936 * sal * temp
				+ 9.688441e-05 * sal * temp * temp - 0.0003406824 * sal * temp * pk + 4.857614e-06 * sal * sal * temp * pk
				- 1.616745e-09 * sal * sal * pk * pk);
		
		double t68 = temp * 1.00024;
		double pw = pres / 100.0;
		double wilson = 1449.14 + (4.5721 * t68 - 0.044532 * t68 * t68 - 0.00026045 * t68 * t68 * t68
				+ 7.9851e-06 * t68 * t68 * t68 * t68) + (1.39799 - 0.00169202 * (sal - 35.0)) * (sal - 35.0) + (1.63432
				* pw - 0.00106768 * pw * pw + 3.73403e-06 * pw * pw * pw - 3.6332e-08 * pw * pw * pw * pw)
				+ ((-1.1244e-10 * t68 + 7.7711e-07 * t68 * t68 + 0.000785344 * pw - 1.3458e-05 * pw * pw
				+ 3.2203e-07 * pw * t68 + 1.6101e-08 * t68 * t68 * pw) * (sal - 35.0)
				+ pw * (-0.0018974 * t68 + 7.6287e-05 * t68 * t68 + 4.6176e-07 * t68 * t68 * t68)
				+ pw * pw * (-2.6301e-05 * t68 + 1.9302e-07 * t68 * t68) - 2.0831e-07 * pw * pw * pw * t68);
		
		// At temperature, salinity and pressure all 0, the three results are 1402.388, 1402.392
		// and about 1398.14.
		ret[0] = unesco;
		ret[1] = delGrosso;
		ret[2] = wilson;
		return ret;		
	}

    /**
     * oxi is divided by 100, so it acts as a percent saturation. DIS_O2_OXY_CONC_UNIT_KEY picks
     * the unit, even when updateDerivedChannelSamples calls this for optode saturation.
     */
    public double computeOxygenConcentration(double temp, double sal, double oxi) {
        final double A0 = -173.4292;
        final double A1 = 249.6339;
        final double A2 = 143.3483;
        final double A3 = -21.8492;
        final double B0 = -0.033096;
        final double B1 = 0.014259;
        final double B2 = -0.0017;
        
        int oxysatunit = Activator.getDefault().getPreferenceStore().getInt("DIS_O2_OXY_CONC_UNIT_KEY");
        
        // t is the scaled temperature in kelvin divided by 100.
        double t = (temp *1.00024 + 273.15) / 100;
        double o2konz = oxi*Math.exp(A0 + A1 / t + A2 * Math.log(t) + A3 * t + sal * (B0 + B1 * t + B2 * t * t) )/100;
        // 1.4276 and 44.659 convert mL/L of oxygen to mg/L and to µmol/L.
        switch (oxysatunit) {
        	case 1:
        		return 1.4276 * o2konz;//mg/L
        	case 2:
        		return o2konz;//mL/L
        	default:
        		return 44.659 * o2konz;//umol/L
        }
    }

    /**
     * Same formula as computeOxygenConcentration(double, double, double); it differs only in the
     * preference key that picks the unit.
     */
    public double computeRinkoOxygenConcentration(double temp, double sal, double oxi) {
        final double A0 = -173.4292;
        final double A1 = 249.6339;
        final double A2 = 143.3483;
        final double A3 = -21.8492;
        final double B0 = -0.033096;
        final double B1 = 0.014259;
        final double B2 = -0.0017;
        
        int oxysatunit = Activator.getDefault().getPreferenceStore().getInt("DIS_O2_RINKO_CONC_UNIT_KEY");
      
        double t = (temp *1.00024 + 273.15) / 100;
        double o2konz = oxi*Math.exp(A0 + A1 / t + A2 * Math.log(t) + A3 * t + sal * (B0 + B1 * t + B2 * t * t) )/100;
        switch (oxysatunit) {
        	case 1:
        		return 1.4276 * o2konz;//mg/L
        	case 2:
        		return o2konz;//mL/L
        	default:
        		return 44.659 * o2konz;//umol/L
        }
    }
   
    
    /**
     * With code 0 or any unknown code, 250 becomes about 8.0; with code 1 it becomes about 5.6.
     */
    public double computeOxygenConcentration(double v){
        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();

        switch (prefs.getInt("DIS_O2_OPT_CONC_UNIT_KEY")) {
        	case 0:
        		return 0.031999 * v; //Convert to mg/l
        	case 1:
        		return 0.022392 * v; //Convert to ml/l
        	default:
        		return 0.031999 * v;
        }
    }
    
    /**
     * The result is oxi times 2.2414, divided by exp of the temperature polynomial plus the
     * salinity terms; lntemp and the B and C terms are the same as in performDataCompensation.
     */
    public double computeOxygenSaturation(double temp, double salinity, double oxi) {
        double A0 = 2.00856;
        double A1 = 3.224;
        double A2 = 3.99063;
        double A3 = 4.80299;
        double A4 = 0.978188;
        double A5 = 1.71069;
        double B0 = -6.24097e-3;
        double B1 = -6.93498e-3;
        double B2 = -6.90358e-3;
        double B3 = -4.29155e-3;
        double C0 = -3.1168e-7;
        double lntemp = Math.log((298.15 - temp) / (273.15 + temp));
        return oxi * 2.2414 / Math.exp(A0 + lntemp * (A1 + lntemp * (A2 + lntemp * (A3 + lntemp * (A4 + A5 * lntemp))))
        		+ (salinity * (B0 + lntemp * (B1 + lntemp * (B2 + lntemp * B3))) + salinity * salinity * C0));
    }
    
    public void setTimestamps(List<RuskinEvent> timestamps) {
    	this.timestamps = timestamps;
	}
	
	/**
	 * When no list is held, the given list object itself is adopted, so later calls append to the
	 * caller's list.
	 */
	public void addTimestamps(List<RuskinEvent> timestamps) {
		if (this.timestamps == null){
			setTimestamps(timestamps);
		}
		else{
			this.timestamps.addAll(timestamps);
		}
	}
	
	public List<RuskinEvent> getTimestamps() {
		return timestamps;
	}
	
	public void setErrors(List<RuskinError> errors) {
		this.errors = errors;
	}
	
	public List<RuskinError> getErrors() {
		return errors;
	}
	
	public void addErrors(List<RuskinError> errors) {
		if (this.errors == null){
			setErrors(errors);
		}
		else{
			this.errors.addAll(errors);
		}
	}
	
	/**
	 * Each measured channel gets a RawChannel with the same type and key, which keeps rawChannels
	 * aligned with measuredChannels for channels added here. Anything else is cast to
	 * DerivedChannel, so another channel class throws ClassCastException.
	 */
	public void addChannel(IRuskinChannel c) {
    	if (c instanceof MeasuredChannel) {
			measuredChannels.add(c);
			// memorize this channel by copying the channel type from the engineering channel
	        RawChannel rawch = new RawChannel(c.getType());
	        rawch.setKey(((MeasuredChannel) c).getKey()); // clone over the measured channel key
	        rawChannels.add(rawch);
		}
		else 
			derivedChannels.add((DerivedChannel)c);

	}
	

    /**
     * Measured channels are ignored. For a derived channel the first equal entry is removed, which
     * shifts later derived positions and the index fields cached by initializeTypes.
     */
    public void removeChannel(IRuskinChannel c) {
    	if (!(c instanceof MeasuredChannel)){
    		for (int i = 0, il = getDerivedChannelCount(); i < il; i++) {
    			if (getDerivedChannel(i).equals(c)) {
    				derivedChannels.remove(i);
    				break;
    			}
    		}
    	}
    }
	
	
	/**
	 * Types are listed without repeats in first-seen order, measured before derived.
	 */
	public List<IChannelType> getEngineeringTypes(){
		List<IChannelType> types = new ArrayList<IChannelType>();
		List<IRuskinChannel> channels = getAllEngineeringChannels();
		for (IRuskinChannel c : channels) {
			IChannelType t = c.getType();
			if(!types.contains(t)){
				types.add(t);
			}
		}
		return types;
		
	}
	
	/**
	 * Same first-seen, no-repeat listing as getEngineeringTypes, taken over the raw channels.
	 */
	public List<IChannelType> getRawTypes(){
		List<IChannelType> types = new ArrayList<IChannelType>();
		
		List<IRuskinChannel> channels = getAllRawChannels();
		for (IRuskinChannel c : channels) {
			IChannelType t = c.getType();
			if(!types.contains(t)){
				types.add(t);
			}
		}
		
		return types;
		
	}
	
	/**
	 * Each type is listed once, so an index here equals a getDerivedChannel index only while no
	 * type repeats before it.
	 */
	public List<IChannelType> getDerivedTypes(){
		List<IChannelType> types = new ArrayList<IChannelType>();
		for (IRuskinChannel c : getDerivedChannels()) {
			IChannelType t = c.getType();
			if(!types.contains(t)){
				types.add(t);
			}
		}
		
		return types;
	}

	/**
	 * Returns every matching channel in list order, measured channels first.
	 */
	public List<IRuskinChannel> getEngineeringChannelByType(IChannelType type) {
		List<IRuskinChannel> channels = new ArrayList<IRuskinChannel>();
		List<IRuskinChannel> eng = getAllEngineeringChannels();
		for (IRuskinChannel c : eng) {
			IChannelType t = c.getType();
			if (t.equals(type)) {
				channels.add(c);
			}
		}
		return channels;
	}

	/**
	 * Rebuilds the combined list on every call. Indexes at or beyond getMeasuredChannelCount
	 * address derived channels.
	 */
	public IRuskinChannel getEngineeringChannel(int i) {		
			return getAllEngineeringChannels().get(i);
	}

	@Override
	public String toString() {
		String ret = "";

		// The superclass is Object, so the first line holds the class name and hash code.
		ret += super.toString() + "\n";
	
		ret += ("\tlogger model: " + loggerModel + "\n");
		ret += ("\tlogger firmware: " + loggerFirmware + "\n");
		ret += ("\tlogger serial: " + loggerSerial + "\n");
		ret += ("\tMemory type: " + loggerMemoryType + "\n");
		ret += ("\tlogger time: " + loggerTime + "\n");
		ret += ("\tlogging start: " + loggingStart + "\n");
		ret += ("\tlogging end: " + loggingEnd + "\n");
		ret += ("\tsample period: " + samplePeriod + "\n");
		ret += ("\tnumber of samples: " + nSamples + "\n");
		ret += ("\tfilename: " + filename + "\n");
		ret += ("\tmode: " + mode + "\n");
		
		if (hasWaveData()) {
			ret += ("\twave burst sample rate: " + waveBurstSampleRate + "Hz\n");
			ret += ("\twave burst sampling period: " + waveBurstSamplingPeriod + " ms\n");
			ret += ("\twave burst sample length: " + waveBurstSampleLength + "\n");
			ret += ("\tlogger height: " + loggerHeight + "\n");
			ret += ("\tDataset contains " + getBursts().size() + " wave burst(s):\n");
		}
		ret += ("\theader size (bytes): " + nBytesInMemoryHeader + "\n");
		ret += ("\tDataset contains " + getMeasuredChannelCount() + " measured channel(s):\n");
		// getTimestamps and getErrors must be non-null here; the constructor gives both empty
		// lists.
		ret += ("\tDataset contains " + getTimestamps().size() + " time stamp(s):\n");
		ret += ("\tDataset contains " + getErrors().size() + " error(s):\n");
		
		return ret;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public LocalDateTime getHostTime() {
		return hostTime;
	}

	public void setHostTime(LocalDateTime hostTime) {
		this.hostTime = hostTime;
	}

	public LocalDateTime getLoggerTime() {
		return loggerTime;
	}

	public void setLoggerTime(LocalDateTime loggerTime) {
		this.loggerTime = loggerTime;
	}

	public LocalDateTime getLoggingEnd() {
		return loggingEnd;
	}

	public void setLoggingEnd(LocalDateTime loggingEnd) {
		this.loggingEnd = loggingEnd;
	}

	public LocalDateTime getLoggingStart() {
		return loggingStart;
	}

	public void setLoggingStart(LocalDateTime loggingStart) {
		this.loggingStart = loggingStart;
		// build a fixed GMT offset zone from the default zone's offset at the logging start
		int offset = TimeZone.getDefault().getOffset(loggingStart.toDateTime().getMillis());
		// Integer division truncates toward zero and % keeps the sign, so -3:30 (-12600000 ms)
		// gives hours -3 and minutes -30, and Math.abs below drops the second minus sign.
		int signedOffset = offset / (60 * 60 * 1000);
		Double remainingMinutes = (offset % (60 * 60 * 1000)) / (60 * 60 * 1000.0) * 60;
		// An offset of +5:30 gives "GMT+530", -5:00 gives "GMT-500" and -3:30 "GMT-330". Zero gives
		// "GMT000", which TimeZone does not recognise as a custom ID and so maps to GMT.
		normalizedTimeZone = TimeZone.getTimeZone("GMT" + ((signedOffset > 0) ? "+" : "") + String.format(Locale.ENGLISH, "%d%02d", signedOffset, Math.abs(remainingMinutes.intValue())));
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getNSamples() {
		return nSamples;
	}

	public void setNSamples(int nSamples) {
		this.nSamples = nSamples;
	}

	public Duration getSamplePeriod() {
		return samplePeriod;
	}

	public void setSamplePeriod(Duration samplePeriod) {
		this.samplePeriod = samplePeriod;
	}

	public String getFilenamePlain() { 
		// path-less filename
		return new File(filename).getName();
	}
	
	public String getFilename() { 
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getLoggerModel() {
		return loggerModel;
	}

	public void setLoggerModel(String loggerModel) {
		this.loggerModel = loggerModel;
	}


	public Boolean isMicroSalinometer(){
		// Case-insensitive prefix test; a null model throws NullPointerException.
		return loggerModel.toLowerCase().startsWith("ms-");
	}
	

	public Integer getLoggerSerial() {
		return loggerSerial;
	}

	public void setLoggerSerial(Integer loggerSerial) {
		this.loggerSerial = loggerSerial;
	}
	
	public Double getLoggerFirmware() {
		return loggerFirmware;
	}

	public void setLoggerFirmware(Double loggerFirmware) {
		this.loggerFirmware = loggerFirmware;
	}
	
	public String getLoggerMemoryType() {
		return loggerMemoryType;
	}

	public void setLoggerMemoryType(String loggerMemoryType) {
		this.loggerMemoryType = loggerMemoryType;
	}

	public int[] getMemoryImage() {
		// Returns the stored array itself, not a copy.
		return memoryimage;
	}
	
	public void setMemoryImage(int[] memoryimage) {
		// Copies element by element, so later changes to the caller's array do not reach the
		// dataset.
		this.memoryimage = new int[memoryimage.length];
		for (int i = 0; i < memoryimage.length; i++) this.memoryimage[i] = memoryimage[i];
	}
	
	public void setMemoryImage(String memoryimage) {
		// Two hex digits per entry, so "0AFF" becomes {10, 255}. An odd-length string throws
		// StringIndexOutOfBoundsException on its last digit.
		this.memoryimage = new int[memoryimage.length() / 2];
		for (int i = 0; i < memoryimage.length(); i+=2) this.memoryimage[i/2] = Integer.parseInt(memoryimage.substring(i, i+2), 16);
	}
	
	public int getNBytesInMemoryHeader() {
		return nBytesInMemoryHeader;
	}

	public void setNBytesInMemoryHeader(int bytesInMemoryHeader) {
		this.nBytesInMemoryHeader = bytesInMemoryHeader;
	}

	public Float getLatitude() {
		// fall back to the preference store default when no latitude was set
		if (latitude == null)  return Activator.getDefault().getPreferenceStore().getFloat("LATITUDE_KEY");
		return latitude;
	}
	
	
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	
	public float getLongitude() {
		// fall back to the preference store default when no longitude was set
		if (longitude == null)  return Activator.getDefault().getPreferenceStore().getFloat("LONGITUDE_KEY");
		// Unboxes the stored Float into a float, unlike getLatitude, which returns the object.
		return longitude;
	}

	public void setLongitude(float lon) {
		this.longitude = lon;
	}
	
	public Float getAtmPressure() {
		return atmPressure;
	}
	
	public void setAtmPressure(float val) {
		this.atmPressure = new Float(val);
	}
	
	public Float getWaterDensity() {
		return waterDensity;
	}
	
	public void setWaterDensity(float val) {
		this.waterDensity = new Float(val);
	}

	public List<IRuskinChannel> getAllEngineeringChannels() {
		List<IRuskinChannel> channels = new ArrayList<IRuskinChannel>();
		// A new list on each call with measured channels first, so its indexes are the ones
		// initializeTypes caches.
		channels.addAll(measuredChannels);
		channels.addAll(this.derivedChannels);
		
		return channels;
	}

	
	public List<IRuskinChannel> getMeasuredChannels(){
		// Returns the live list; additions made through it bypass addChannel and create no raw
		// channel.
		return measuredChannels;
	}
	
	public List<IRuskinChannel> getDerivedChannels(){
		return derivedChannels;
	}
	
	
	public IRuskinChannel getMeasuredChannel(int index){
		return measuredChannels.get(index);
	}
	
	public IRuskinChannel getDerivedChannel(int index){
		return derivedChannels.get(index);
	}


	public Iterator<IRuskinChannel> getMeasuredChannelIterator() {
		return getMeasuredChannels().iterator();
	}
	
	public Iterator<IRuskinChannel> getDerivedChannelIterator() {
		return getDerivedChannels().iterator();
	}
	
	public int getMeasuredChannelCount() {
		return measuredChannels.size();
	}
	
	public int getDerivedChannelCount() {
	  	return getDerivedChannels().size();
	}
	
	public int getEngineeringChannelCount() {
		return getMeasuredChannelCount() + getDerivedChannelCount();
	}
	
	
	public int getWaveBurstSampleRate() {
		return waveBurstSampleRate;
	}

	public void setWaveBurstSampleRate(int smpl) {
		this.waveBurstSampleRate = smpl;
	}
	
	public long getWaveBurstSamplingPeriod() {
		return waveBurstSamplingPeriod;
	}

	public void setWaveBurstSamplingPeriod(long p) {
		this.waveBurstSamplingPeriod = p;
	}

	public int getWaveBurstSampleLength() {
		return waveBurstSampleLength;
	}

	public void setWaveBurstSampleLength(int smpl) {
		this.waveBurstSampleLength = smpl;
	}
	
	public List<IBurst> getBursts() {
		return bursts;
	}

	
	public float getLoggerHeight() {
		return loggerHeight;
	}

	public void setLoggerHeight(float loggerHeight) {
		this.loggerHeight = loggerHeight;
	}
	
	
	public void setProgressListener(IOProgressListener l) {
		progressListener = l;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getDescriptiveVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAveraging() {
		return averaging;
	}

	public void setAveraging(String averaging) {
		this.averaging = averaging;
	}

	public String getLoggerStart() {
		return loggerStart;
	}

	public void setLoggerStart(String loggerStart) {
		this.loggerStart = loggerStart;
	}
	
	public String getExtendedDataRange() {
		return extendedDataRange;
	}

	public void setExtendedDataRange(String extendedDataRange) {
		this.extendedDataRange = extendedDataRange;
	}

	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}

	public void close() {
		// Only the channel lists are cleared; events, errors, bursts and header fields remain.
		rawChannels.clear();
		measuredChannels.clear();
		derivedChannels.clear();
	}


	public int getRawChannelCount() { 
		return rawChannels.size();
	}
	

	public IRuskinChannel getRawChannel(int index) {
		return rawChannels.get(index);
	}
	

	public List<IRuskinChannel> getAllRawChannels() {
        return rawChannels;
	}

	public String getFileFullPath() {
		// Gives an empty string rather than null when no path has been set.
		if (path != null) return path;
		return "";
	}
	
	public void setFileFullPath(String path) {
		this.path = path;
	}

	public void setCondCorrCoefficients(Double[] coeffs) {
		this.condCorrCoefficients = coeffs;
	}

	public Double[] getCondCorrCoefficients() {
		return condCorrCoefficients;
	}

	public TimeZone getNormalizedTimeZone() {
		return normalizedTimeZone;
	}
	
	public void setSimulated(boolean isSimulated) {
		this.isSimulated = isSimulated;
	}

	public boolean isSimulated() {
		return isSimulated;
	}
	
	public void setInstrumentEU(boolean eu) {
		isInstrumentEU = eu;
	}
	
	public boolean isInstrumentEU() {
		return isInstrumentEU;
	}

	public boolean hasWaveData() {
		return hasWaveData;
	}
	
	public void setHasWaveData(boolean hasWaveData) {
		this.hasWaveData = hasWaveData;
	}
	
	public List<RuskinEvent> getBstEvents(){
		return bstEvents;
	}
	
	public void setBstEvents(List<RuskinEvent> events){
		this.bstEvents = events;
	}

	public void setSimplifiedWaterDensity(boolean simplifiedWaterDesity) {
		this.simplifiedWaterDesity = simplifiedWaterDesity;
	}
	
	public boolean isSimplifiedWaterDensity() {
		return simplifiedWaterDesity;
	}

	public int getNStreamedSamples() {
			return nStreamedSamples;
	}
	
	public void incrementNStreamedSamples(int samples) {
		nStreamedSamples += samples;
	}
	
	public void clearNStreamedSamples(){
		nStreamedSamples = 0 ;
	}

	public void setCruise(String cruise) {
		this.cruise = cruise;
	}
	
	public String getCruise(){
		return cruise;
	}

	public void setStation(String station) {
		this.station = station;
	}
	
	public String getStation(){
		return station;
	}
	
	public Boolean isStreaming(){
		return streaming;
	}
	
	public Duration getfetchingRate(){
		return fetchingRate;
	}

	public void setIsStreaming(Boolean streaming) {
		this.streaming = streaming;
	}
	
	public void setFetchingRate(Duration interval){
		this.fetchingRate = interval;
	}

	public void setIsLive(Boolean isLive) {
		this.isLive = isLive;
	}
	
	public Boolean isLive() {
		return this.isLive;
	}
	
	
	/**
	 * scales a value to the full scale range and formats it as a hex string
	 * @param value
	 * @return
	 */
	public String valueToHex (double value) {
		// Negative values are scaled by L1_FULLSCALE and the others by L1_FULLSCALE_MINUS_1, then
		// truncated toward zero by the int cast.
		if (value<0){
			value = (int) (value * DataSize.L1_FULLSCALE.intValue());				
		} else{
			value = (int) (value * DataSize.L1_FULLSCALE_MINUS_1.intValue());	
		}
		
		// The text is padded to at least six hex digits.
		String hexString = new HexNumberFormat(6).format(value);
		
		// A negative value formats as a long two's-complement hex string, so text longer than
		// eight characters is cut to its first two and last six characters.
		if (hexString.length()>8){
			String s1,s2;
			s1 = hexString.substring(0, 2);
			s2 = hexString.substring(hexString.length()-6);
		
			hexString = s1 + s2;
		}
		
		return hexString;		
	}
}
