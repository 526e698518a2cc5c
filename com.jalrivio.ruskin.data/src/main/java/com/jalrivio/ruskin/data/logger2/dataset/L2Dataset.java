package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.DerivedChannelUtils;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.database.sqlite.DBVersion;
import com.jalrivio.ruskin.database.sqlite.SampleComment;
import com.jalrivio.ruskin.database.sqlite.SampleData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jfree.chart.util.HexNumberFormat;
import org.joda.time.LocalDateTime;

/**
 * Dataset whose samples, bursts and comments come from an RSKDBReader. Its derived channels
 * (depth, salinity, specific conductivity, density anomaly, speed of sound, oxygen, tidal slope
 * and wave statistics) are computed here from the measured channels found by initializeTypes.
 */
public class L2Dataset extends RuskinDataset implements IDataset 
{
	static Logger debugLogger = Logger.getLogger("ruskin.client");
	private Boolean isDeveloperFirmwareVersion;
	/**
	 * Null means the comments have not been read yet. The getters below treat that as the signal
	 * to go to the database, and refreshSampleCommentsFromDB resets it to force a reload.
	 */
	private TreeMap<Long,SampleComment> sampleCommentsMap = null;
	private List<RuskinEvent> commentEvents = new ArrayList<RuskinEvent>();
	/** A reference to the plotter canvas */
	private IStaticPlotView plotView;
	private Integer firstSampleIndex = 0;
	/** cached since it's a common find */
	private Boolean containsTempType = false;
	/**
	 * The contains...Type flags are rewritten for each type while their channel is still unset.
	 * After initializeTypes, each is true only if a matching channel was found.
	 */
	private L2MeasuredChannel temperatureChannel;
	/** cached since it's a common find */
	private Boolean containsPresType = false;
	private L2MeasuredChannel pressureChannel;
	
	/** cached since it's a common find */
	private Boolean containsDoxyType = false;
	private Boolean containsDoxyOxyguardSatType = false;
	private Boolean containsDoxyOptodeSatType = false;
	private Boolean containsDoxyOptodeConcType = false;
	private Boolean containsDoxyRinkoSatType = false;
	private L2MeasuredChannel dissolvedOxygenOxySatChannel;
	private L2MeasuredChannel dissolvedOxygenOptodeConChannel;
	private L2MeasuredChannel dissolvedOxygenOptodeSatChannel;
	private L2MeasuredChannel dissolvedOxygenRinkoChannel;
	/** Flag indicating if this dataset contains a conductivity measurement channel */	
	private Boolean containsCondType = false;
	private L2MeasuredChannel conductivityChannel;
	/** For extension. The depth channel derived  */
	private L2DerivedChannel depthChannel;
	/** For extension. The salinity channel derived */
	private L2DerivedChannel salinityChannel;
	/** For extension. The St. Conductance channel derived */
	private L2DerivedChannel specificConductivityChannel;
	/** For extension. The density anomaly channel derived */
	private L2DerivedChannel densityAnomalyChannel;
	/** For extension. The Speed Of Sound channel derived */
	private L2DerivedChannel speedOfSoundChannel;
	/** For derivation of the oxygen concentration using oxyguard instrument. */	
	private L2DerivedChannel oxygenConcentrationOxyguardChannel;
	/** To derive oxygen concentration for Optodes */	
	private L2DerivedChannel oxygenConcentrationOptodeChannel;
	/** To derive oxygen saturation for Optodes */	
	private L2DerivedChannel oxygenSaturationOptodeChannel;
	/** To derive oxygen for Rinko */	
	private L2DerivedChannel oxygenConcentrationRinkoChannel;
	/** For derivation of the tidal slope */
	private L2DerivedChannel tidalSlopeChannel;
	/** For extension. The signagicant wave height channel derived */
	private L2DerivedChannel significantWaveHeightChannel;
	/** For extension. The maximum wave height channel derived */
	private L2DerivedChannel maximumWaveHeightChannel;
	/** For extension. The average wave height channel derived */
	private L2DerivedChannel averageWaveHeightChannel;
	/** For extension. The 1/10 wave height channel derived */
	private L2DerivedChannel oneTenthWaveHeightChannel;
	/** For extension. The wave energy channel derived */
	private L2DerivedChannel waveEnergyChannel;
	
	/** The stored speed of sound type index <br />
	 * <b>0</b>=Unesco <b>1</b>=Delgrosso <b>2</b>=Wilson <br /> */
	private int speedOfSoundMethod;
	/**
	 * Set only when a conductivity channel is found. It is unboxed only in the specific
	 * conductivity code, which runs only when that channel exists.
	 */
	private Boolean isInductiveCell;
	private LocalDateTime chunkStart;
	private LocalDateTime chunkEnd;
	private L2SamplingMode mode;
	private Integer burstingCount = 0;
	private Integer burstingInterval = 0;
	/**
	 * Filled lazily by getBurstingDuration and never cleared, so changes to the bursting count or
	 * sample period after the first call are not reflected.
	 */
	private Integer averagingDuration;
	// The list of bursts for each channel
	private List<List<IBurst>> bursts;
	private Integer activeBurstIndex = 0;
	private L2ThumbnailDataset thumbnailDataset;
	private DBVersion dbVersion;
	L2ParosDescription parosDescription;
	L2ParosFactoryDescription parosFactoryDescription;
	
	// handler for reading samples etc. from the dataset (if its a database)
	private RSKDBReader dataReader;
	
	public void addThumbnailDataset(L2ThumbnailDataset thumbnailDataset) 
	{
		this.thumbnailDataset = thumbnailDataset;
	}

	public L2ThumbnailDataset getThumbnailDataset() 
	{
		return thumbnailDataset;
	}

	public void setParosDescription(L2ParosDescription paros) 
	{
		this.parosDescription = paros;		
	}

	public L2ParosDescription getParosDescription() 
	{
		return parosDescription;
	}

	public void setParosFactoryDescription(L2ParosFactoryDescription paros) 
	{
		this.parosFactoryDescription = paros;
	}

	public L2ParosFactoryDescription getParosFactoryDescription() 
	{
		return parosFactoryDescription;
	}

	/**
	 * Constructor.
	 */
	public L2Dataset() 
	{
		// addChannel adds one burst list per measured channel, so this list's indexes follow the
		// measured channel order.
		bursts = new ArrayList<List<IBurst>>();
		// Set the ruskin version
		initDefaultRuskinVersion();
	}

	private void initDefaultRuskinVersion()	
	{
		String ruskinVersion = Activator.getDefault().getVersion();
		// Strip from the last '.' char to the end
		ruskinVersion = ruskinVersion.substring(0,ruskinVersion.lastIndexOf(".")); 
		setVersion(ruskinVersion);
	}
	
	@Override
	/**
	 * Get ruskin version as a text string
	 */
	public String getDescriptiveVersion()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("  (Ruskin version number - ");
		buffer.append(version);
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Set the sampling mode for this dataset
	 * @param samplingMode the sampling mode
	 */
	public void setSamplingMode(L2SamplingMode samplingMode) 
	{
		this.mode = samplingMode;
	}
	
	/**
	 * Get the sampling mode for this dataset
	 */
	public L2SamplingMode getSamplingMode() 
	{
		return mode;
	}

	/**
	 * Get the averaging duration
	 * @return
	 */
	public Integer getBurstingDuration() 
	{
		// The result is in milliseconds and cached after the first success. Below one second, the
		// period must match a SubSecondPeriod entry. If none matches, null is returned and the
		// calculation is tried again on the next call.
		if(averagingDuration == null) 
		{
			if(getSamplePeriod().getMillis() < 1000) 
			{
				for(SubSecondPeriod sub : SubSecondPeriod.values()) 
				{
					if(sub.getPeriod().equals((int)getSamplePeriod().getMillis())) 
					{
						// For example, 20 samples at 8 samples per second give 20 × 1000 / 8 =
						// 2500 ms.
						averagingDuration = getBurstingCount() * 1000 / sub.getSamplesPerSecond();
						break;
					}
				}
			}
			else
			{
				// The cast applies to the period before the multiply, so the product is an int.
				// For example, a 2000 ms period with a count of 5 gives 10000 ms.
				averagingDuration = (int) getSamplePeriod().getMillis() * getBurstingCount();
			}
		}
		return averagingDuration;
	}
	
	/**
	 * Set the bursting count
	 * @param burstingCount
	 */
	public void setBurstingCount(Integer burstingCount) 
	{
		this.burstingCount = burstingCount;
	}

	/**
	 * Get the bursting count
	 * @return
	 */
	public Integer getBurstingCount() 
	{
		return burstingCount;
	}
	
	/**
	 * Set the bursting interval
	 * @param burstingInterval
	 */
	public void setBurstingInterval(Integer burstingInterval) 
	{
		this.burstingInterval = burstingInterval;
	}

	/**
	 * Get the bursting interval
	 * @return
	 */
	public Integer getBurstingInterval() 
	{
		return burstingInterval;
	}
	
	/**
	 * Set the object for the database reading
	 * @param rskreader
	 */
	public void setDataReader(RSKDBReader rskreader) 
	{
		dataReader = rskreader;
	}

	/**
	 * Populates the dataset with samples.
	 * @param start - start time stamp as long
     * @param end - end time stamp as long
	 */
	public void populateSamples(long start, long end) 
	{
		// Without a reader these database calls do nothing, and the retrieve methods below return
		// null.
		if(dataReader!=null)
		{
			dataReader.populateSamples(start,end);
		}
		
	}

	/**
	 * populates the dataset with event markers (profile & sample events)
	 */
	public void populateEvents() 
	{
		if(dataReader!=null)
		{
			dataReader.populateEvents();
		}
		
	}

	/**
     * Retrieves samples from the open database connection.
     * @param start - start time stamp as long
     * @param end - end time stamp as long
     * @return Vector of SampleData
     */
	public Vector<SampleData> retrieveSamples(long start, long end) 
	{
		if(dataReader!=null)
		{
			return dataReader.retrieveSamples(start,end);
		}
		else
		{
			return null;
		}
		
	}

	public L2Burst retrieveBurst(int chanIndex, int burstIndex) 
	{
		if(dataReader!=null)
		{
			return dataReader.retrieveBurst(chanIndex,burstIndex);
		}
		else
		{
			return null;
		}
	}
	
	public L2Burst retrieveBurst(int chanIndex, long time) 
	{
		if(dataReader!=null)
		{
			return dataReader.retrieveBurst(chanIndex,time);
		}
		else
		{
			return null;
		}
	}
	/**
     * Update the deployment comment only
     * @param deplcom
     */
	public void updateDeploymentComment(String deplcom)
	{
		if(dataReader!=null)
		{
			dataReader.updateDeploymentComment(deplcom);
		}
		
	}
	
	/**
	 * Closes the dataset.
	 */
	@Override
	public void close() 
	{
		// The base dataset is closed before the reader is disposed.
		super.close();
		if(dataReader!=null)
		{
			dataReader.dispose();
		}
	}
	
	@Override
	/** 
	 * Integer values are not converted as for format 1 files.
	 * These are handled within the relevant reader
	 */
	public void int2dataset() 
	{
		// No values are converted here. The progress listener is only told that a channel was
		// added.
		if(progressListener != null) 
		{
			progressListener.IOProgress(new IOProgressEvent(this, IOProgressEventType.PARSING_CHANNEL_ADDED));
		}
	}
	
	/**
	 * Set the flag indicating if this is development firmware.
	 * @param isDeveloperFirmwareVersion true if this is development firmware, else false
	 */
	public void setDeveloperFirmwareVersion(Boolean isDeveloperFirmwareVersion)
	{
		this.isDeveloperFirmwareVersion = isDeveloperFirmwareVersion;
	}
	
	/**
	 * Return true if this is development firmware
	 * @return
	 */
	public Boolean isDeveloperFirmwareVersion()
	{
		return this.isDeveloperFirmwareVersion;
	}
	
	/**
	 * Get the populated sample comment events as a list
	 * @return
	 */
	public List<RuskinEvent> getPopulatedSampleCommentEvents() 
	{
		// If it's not null then it's already been populated
		if(sampleCommentsMap==null)
		{
			populateSampleCommentsFromDB();
		}
		return commentEvents;
	}
	
	/** Get the sample comment events (possibly not populated).
	 * 
	 * @return The list of current comment events.
	 */
	public List<RuskinEvent> getSampleCommentEvents() 
	{
		return commentEvents;
	}
	
	/**
	 * Return a collection of ordered sample comments<br />
	 * 
	 * Return a collection of time-ordered sample comments. 
	 * Reads the database for sample comments on first use. Populates 
	 * the sampleCommentsMap with each SampleComment ordered by the 
	 * timestamp (when the sample was taken).
	 * 
	 * @return Collection - a collection of ordered sample comments
	 */
	public Collection<SampleComment> getOrderedSampleComments() 
	{
		// If it's not null then it's already been populated
		if(sampleCommentsMap==null)
		{
			populateSampleCommentsFromDB();
		}
		return sampleCommentsMap.values();
	}
	
	/**
	 * The method which actually goes to the database for the
	 * SampleComments, each of which is then used to create a 
	 * RuskinEvent.
	 */
	private void populateSampleCommentsFromDB()
	{
		boolean visible = false;
		// The visibility of the first existing event is applied to every rebuilt event, so a shown
		// or hidden state survives a reload. With no previous events, the new ones start hidden.
		if(commentEvents.size()>0)
		{
			visible = (commentEvents.get(0)).isVisible();
		}
		// Keyed by sample time, so of two comments at the same time only the later is kept in the
		// map, though both still get an event.
		sampleCommentsMap = new TreeMap<Long,SampleComment>();
		// Simpler to just create a new list if things have been deleted etc.
		commentEvents = new ArrayList<RuskinEvent>();
		
		// Needs a reader. The new event list replaces the old one, so a list obtained earlier from
		// getSampleCommentEvents no longer reflects the dataset.
		for(SampleComment sampleComment:dataReader.retrieveSampleComments())
		{
			sampleCommentsMap.put(sampleComment.getSampleDateTime(),sampleComment);
			RuskinEvent rue = new RuskinEvent(sampleComment.getSampleDateTime(),sampleComment.getindex());
			rue.setVisible(visible);
			commentEvents.add(rue);
		}
	}
	
	/**
	 * Sends the new and changed sample comments to the database.
	 * 
	 * @param newSampleComments 
	 * @param changesByIndex - which changes are candidates for being sent to the database
	 * @param originalValuesByIndex - used to associate changes with originals when looking up the SampleComments. 
	 */
	public void updateSampleComments(Vector<SampleComment> newSampleComments,
									 Vector<SampleComment> changesByIndex,
									 Vector<Integer> originalValuesByIndex) 
	{
		// Needs a reader, which is dereferenced directly.
		dataReader.updateSampleComments(newSampleComments,
					                    changesByIndex,
					                    originalValuesByIndex,
					                    getFileFullPath(),
					                    getFilenamePlain());
	}
	
	/**
	 * A method that clears the SampleComments and Events and repopulates them, then
	 * adds them back onto the plot view as annotations.
	 */
	public void refreshSampleCommentsFromDB()
	{
		sampleCommentsMap = null;
		populateSampleCommentsFromDB();
		// Needs a plot view to have been set.
		this.getPlotView().addDBAnnotations(this);
	}
	
	/**
	 * Set the associated plotter view using the view interface
	 * @param plotView
	 */
	public void setPlotView(IStaticPlotView plotView) 
	{
		this.plotView = plotView;
	}

	/**
	 * Get the associated plotter view
	 * @return
	 */
	public IStaticPlotView getPlotView() 
	{
		return plotView;
	}
	
	@Override
	/**
	 * String representation of the input value in hex,
	 * scaled by the L2 full scale value.
	 * 
	 * @param num - the value to be converted
	 * @return string - the hex representation of the input value
	 */
	public String valueToHex(double num) 
	{
		// After scaling by the full-scale constant, negative values are truncated toward zero and
		// positive ones rounded to nearest.
		double num2;
	    if(num < 0) // attempt to keep exponent consistent for negative numbers
	      num2 = (int) ( DataSize.L2_FULLSCALE.intValue() * num);
	    else
	      num2 = (int) ( DataSize.L2_FULLSCALE.intValue() * num + 0.5);
	    
	    HexNumberFormat hnf = new HexNumberFormat(8);
	    String output = hnf.format(num2);
	    // Only the first two characters and the last eight of the formatted text are kept, so
	    // output longer than ten characters loses its middle digits.
	    return output.substring(0,2)+output.substring(output.length()-8);
	 }

	/**
	 * Add a channel to the dataset
	 * @param channel
	 */
	@Override
	public void addChannel(IRuskinChannel channel) 
	{
		// A measured channel also gets a raw channel with the same type and key, plus an empty
		// burst list. This keeps the measured, raw and burst lists index aligned. Anything that is
		// not measured is cast to L2DerivedChannel, so any other channel class throws
		// ClassCastException.
		if ( channel instanceof L2MeasuredChannel ) 
		{
			measuredChannels.add(channel);
			// And the corresponding raw channel type
			L2RawChannel rawChannel = new L2RawChannel(channel.getType());
			rawChannel.setKey(((L2MeasuredChannel) channel).getKey());
			rawChannels.add(rawChannel);
			// Add the bursts list (which may be empty)
			bursts.add(new ArrayList<IBurst>());
		} 
		else 
		{
			derivedChannels.add((L2DerivedChannel)channel);
		}
	}
	
	/**
	 * Remove a channel from the dataset
	 * Only derived channels can be removed
	 * @param channel
	 */
	@Override
	public void removeChannel(IRuskinChannel channel) 
	{
		// Measured channels are left in place, since removing one would misalign the raw channel
		// and burst lists built alongside it.
		if (channel instanceof L2MeasuredChannel) 
		{
			
		}
		else 
		{
			boolean matchFound = false;
			// Matching is by equals, and only the first match is removed.
			for(int i=0;i < getDerivedChannelCount() && !matchFound ;i++)
			{
				if(getDerivedChannel(i).equals(channel))
				{
					derivedChannels.remove(i);
					matchFound = true;// Remove the first match only
				}
			}
		}
	}
	
	/**
	 * Derive the other channels needed depending on the available types and mode
	 */
	@Override
	public void deriveChannels()
	{
		// initializeTypes must run first. It finds the source channels and creates the derived
		// channels that the blocks below fill. The flag stops it from running again.
		if(!areTypesInitialized)
		{
			initializeTypes();
		}
		L2DerivedChannelFactory factory = new L2DerivedChannelFactory(this);
		// Populate the derived data in the derived channels now
		// Add the conductivity correction channels if the factory allows it
		if(factory.checkCondCorr()) 
		{
			for(L2DerivedChannel deriver:factory.deriveCondCorr()) 
			{
				// The key is generated before the channel is added, as with the derived channels
				// created in initializeTypes.
				deriver.setKey(generateKey(deriver));
				addChannel(deriver);
			}
		}
		// The depth channel
		if(depthChannel!=null)
		{
			debugLogger.info("Adding data to Depth channel...");
			// Clear current contents in case we have to recalc  
			depthChannel.clear();
			
			// Each derived channel exists only when its source was found (depth only with a
			// pressure channel), so sources are not null-checked here. Temperature, pressure and
			// conductivity are all read at the same index i, which assumes equally long,
			// time-aligned channels.
			for(int i=0;i<pressureChannel.getItemCount();i++)
			{
				// add the dates in the channel itemcount loop
				Double depth = getDepth(getPressure(i));
				depthChannel.add(pressureChannel.getX(i), depth, false);
			}
		}
		// The salinity channel 
		if(salinityChannel!=null)
		{
			debugLogger.info("Adding data to Salinity channel...");
			// Clear current contents in case we have to recalc  
			salinityChannel.clear();			
			
			for(int i=0;i<conductivityChannel.getItemCount();i++)
			{
				// add the dates in the channel itemcount loop
				Double temp = getTemperature(i);
				Double pres = getPressure(i);
				
				// Here a missing conductivity value gives null salinity. The oxygen blocks call
				// getSalinity(int, ...) instead, which falls back to the preference salinity when
				// there is no conductivity sensor.
				Double salinity = getSalinity(getConductivity(i),temp,pres);
				salinityChannel.add(conductivityChannel.getX(i), salinity, false);
			}
		}
		// The Specific conductivity  channel
		if(specificConductivityChannel!=null)
		{
			debugLogger.info("Adding data to specific conductivity channel...");
			// Clear current contents in case we have to recalc  
			specificConductivityChannel.clear();			
			
			for(int i=0;i<conductivityChannel.getItemCount();i++)
			{
				// add the dates in the channel itemcount loop
				Double temp = getTemperature(i);
				Double cond = getConductivity(i);
				Double specCond = getSpecificConductivity(temp,cond);
				// isInductiveCell is never null here, because this channel is only created when a
				// conductivity channel was found.
				if(specCond!=null && isInductiveCell)// mS/cm -> uS/cm for inductive cells
				{
					specCond = specCond * 1000.0;
				}
				specificConductivityChannel.add(conductivityChannel.getX(i), specCond, false);
			}
		}
		// The Density anomaly channel 
		if(densityAnomalyChannel!=null)
		{
			debugLogger.info("Adding data to density anomaly channel...");
			// Clear current contents in case we have to recalc  
			densityAnomalyChannel.clear();			
			
			for(int i=0;i<conductivityChannel.getItemCount();i++)
			{
				// add the dates in the channel itemcount loop
				Double temp = getTemperature(i);
				Double pres = getPressure(i);
				Double sal = getSalinity(getConductivity(i),temp,pres);
				Double densAno = getDensityAnomaly(sal,temp,pres);
				densityAnomalyChannel.add(conductivityChannel.getX(i), densAno, false);
			}
		}
		// The Speed of Sound channel 
		if(speedOfSoundChannel!=null)
		{
			debugLogger.info("Adding data to speed of sound channel...");
			// Clear current contents in case we have to recalc  
			speedOfSoundChannel.clear();			
			
			for(int i=0;i<conductivityChannel.getItemCount();i++)
			{
				// add the dates in the channel itemcount loop
				Double temp = getTemperature(i);
				Double pres = getPressure(i);
				Double sal = getSalinity(getConductivity(i),temp,pres);
				Double sos = getSpeedOfSound(sal,temp,pres);
				speedOfSoundChannel.add(conductivityChannel.getX(i), sos, false);
			}
		}
		if(tidalSlopeChannel!=null)
		{
			debugLogger.info("Adding data to tidal slope channel...");
			// Clear current contents in case we have to recalc  
			tidalSlopeChannel.clear();			
			
			for(int i=0;i<pressureChannel.getItemCount();i++)
			{
				// add the dates in the channel itemcount loop
				Double tidalSlope = getTidalSlope(i);
				tidalSlopeChannel.add(pressureChannel.getX(i), tidalSlope, false);
			}
		}
		
		if(oxygenConcentrationOxyguardChannel!=null)
		{
			debugLogger.info("Adding data to oxyguard concentration channel...");
			// Clear current contents in case we have to recalc  
			oxygenConcentrationOxyguardChannel.clear();			
			
			for(int i=0;i<dissolvedOxygenOxySatChannel.getItemCount();i++)
			{
				// add the dates in the channel itemcount loop
				Double temp = getTemperature(i);
				Double pres = getPressure(i);
				Double sal = getSalinity(i,temp,pres);
				Double oxyguardDOC = getOxySatDissolvedOxygen(i);
				Double doxyOxyguardCon = getOxygenConcentration(sal,temp,oxyguardDOC);
				oxygenConcentrationOxyguardChannel.add(dissolvedOxygenOxySatChannel.getX(i), doxyOxyguardCon, false);
			}
		}
		
		if(oxygenConcentrationOptodeChannel!=null)
		{
			debugLogger.info("Adding data to optode concentration channel...");
			// Clear current contents in case we have to recalc  
			oxygenConcentrationOptodeChannel.clear();			
			
			for(int i=0;i<dissolvedOxygenOptodeConChannel.getItemCount();i++)
			{
				Double optodeConcDOC = getOptodeConcDissolvedOxygen(i);
				Double doxyOptodeCon = getOxygenConcentration(optodeConcDOC);
				oxygenConcentrationOptodeChannel.add(dissolvedOxygenOptodeConChannel.getX(i), doxyOptodeCon, false);
			}
		}
		
		if(oxygenSaturationOptodeChannel!=null)
		{
			debugLogger.info("Adding data to optode saturation channel...");
			// Clear current contents in case we have to recalc  
			oxygenSaturationOptodeChannel.clear();			
			
			// Saturation is derived from the optode concentration channel, so its length and times
			// come from that channel.
			for(int i=0;i<dissolvedOxygenOptodeConChannel.getItemCount();i++)
			{
				// add the dates in the channel itemcount loop
				Double temp = getTemperature(i);
				Double pres = getPressure(i);
				Double sal = getSalinity(i,temp,pres);
				Double optodeConcDOC = getOptodeConcDissolvedOxygen(i);
				Double doxyOptodeSat = getOxygenSaturation(sal,temp,optodeConcDOC);
				oxygenSaturationOptodeChannel.add(dissolvedOxygenOptodeConChannel.getX(i), doxyOptodeSat, false);
			}
		}
		
		if(oxygenConcentrationRinkoChannel!=null)
		{
			debugLogger.info("Adding data to Rinko concentraion channel...");
			// Clear current contents in case we have to recalc  
			oxygenConcentrationRinkoChannel.clear();			
			
			for(int i=0;i<dissolvedOxygenRinkoChannel.getItemCount();i++)
			{	
				Double temp = getTemperature(i);
				Double pres = getPressure(i);
				Double sal = getSalinity(i,temp,pres);
				Double rinkoDOC = getRinkoDissolvedOxygen(i);
				Double doxyOxyguardCon = getRinkoOxygenConcentration(sal,temp,rinkoDOC);
				oxygenConcentrationRinkoChannel.add(dissolvedOxygenRinkoChannel.getX(i), doxyOxyguardCon, false);
			}
		}

		// Wave mode
		if(getSamplingMode()!=null && getSamplingMode().equals(L2SamplingMode.WAVE))
		{			
			// May need to map RSK channel index to internal channel index
			Integer presIndex = getEngineeringTypes().indexOf(L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey()));
			L2Burst burst = null;
			// Clear current contents in case we have to recalc  
			significantWaveHeightChannel.clear();
			maximumWaveHeightChannel.clear();
			averageWaveHeightChannel.clear();
			oneTenthWaveHeightChannel.clear();
			waveEnergyChannel.clear();
			
			// Before database version 1.6.2, bursts are held in memory in the pressure channel's
			// list. Later versions read each burst from the reader by index, one per burst event.
			if(getDBVersion().isEarlierVersion(DBVersion.V_1_6_2))
			{
				for(int i=0;i<getBursts().size();i++)
				{
					burst = (L2Burst) getBursts().get(i);
					significantWaveHeightChannel.add(burst.getTime(), burst.getSigheight(), false);
					maximumWaveHeightChannel.add(burst.getTime(), burst.getMaxheight(), false);
					averageWaveHeightChannel.add(burst.getTime(), burst.getAvgheight(), false);
					oneTenthWaveHeightChannel.add(burst.getTime(), burst.getTenthHeight(), false);
					waveEnergyChannel.add(burst.getTime(), burst.getEnergy(), false);
				}
			}
			else
			{
				for(int i=0;i < getBstEvents().size();i++)
				{
					// Retrieve the burst at this index for the pressure channel
					burst = retrieveBurst(presIndex,i);
					significantWaveHeightChannel.add(burst.getTime(), burst.getSigheight(), false);
					maximumWaveHeightChannel.add(burst.getTime(), burst.getMaxheight(), false);
					averageWaveHeightChannel.add(burst.getTime(), burst.getAvgheight(), false);
					oneTenthWaveHeightChannel.add(burst.getTime(), burst.getTenthHeight(), false);
					waveEnergyChannel.add(burst.getTime(), burst.getEnergy(), false);
				}
			}
		}
	}
	
	/**
	 * Get the calculated values from this raw sample data
	 * @param sampleData
	 * @return
	 */
	public SampleData getDerivedSamples(SampleData sampleData) {
		// Builds one point with the input timestamp, holding one value for each derived channel
		// that matches a branch below. Values are appended in derived channel order.
		SampleData calculatedDataPoint = new SampleData(sampleData.getTstamp());	
		if(!areTypesInitialized)
		{
			initializeTypes();
		}
		// Fetched once per call for the first wave channel and reused for the others, since all of
		// them come from the same pressure burst.
		L2Burst burst = null;
		for(int i=0;i<getDerivedChannelCount();i++)
		{
			if(depthChannel!=null && getDerivedChannel(i).equals(depthChannel))
			{
				Double pres = getPressure(sampleData);
				Double depth = getDepth(pres);
				calculatedDataPoint.addMeasuredValue(depth);
			}
			else if(salinityChannel!=null && getDerivedChannel(i).equals(salinityChannel))
			{
				Double temp = getTemperature(sampleData);
				Double pres = getPressure(sampleData);
				Double cond = getConductivity(sampleData);
				calculatedDataPoint.addMeasuredValue(getSalinity(cond,temp,pres));
			}
			else if(specificConductivityChannel!=null && getDerivedChannel(i).equals(specificConductivityChannel))
			{
				Double temp = getTemperature(sampleData);
				Double cond = getConductivity(sampleData);
				Double spcond = getSpecificConductivity(temp,cond);				
				if(spcond!=null && isInductiveCell)// mS/cm -> uS/cm for inductive cells
				{
					spcond = spcond * 1000.0;
				}
				calculatedDataPoint.addMeasuredValue(spcond);
			}
			else if(densityAnomalyChannel!=null && getDerivedChannel(i).equals(densityAnomalyChannel))
			{
				Double temp = getTemperature(sampleData);
				Double pres = getPressure(sampleData);
				Double sal = getSalinity(getConductivity(sampleData),temp,pres);
				Double densAno = getDensityAnomaly(sal,temp,pres);
				calculatedDataPoint.addMeasuredValue(densAno);
			}
			else if(speedOfSoundChannel!=null && getDerivedChannel(i).equals(speedOfSoundChannel))
			{
				Double temp = getTemperature(sampleData);
				Double pres = getPressure(sampleData);
				Double sal = getSalinity(getConductivity(sampleData),temp,pres);
				Double sos = getSpeedOfSound(sal,temp,pres);
				calculatedDataPoint.addMeasuredValue(sos);				
			}
			else if(tidalSlopeChannel!=null && getDerivedChannel(i).equals(tidalSlopeChannel))
			{
				// Use Double.nan to prevent extra plot and annotation
				calculatedDataPoint.addMeasuredValue(Double.NaN);				
			}
			else if(oxygenConcentrationOxyguardChannel!=null && getDerivedChannel(i).equals(oxygenConcentrationOxyguardChannel))
			{
				// calculate the sal value It's needed for this o2 value
				Double temp = getTemperature(sampleData);
				Double pres = getPressure(sampleData);
				Double sal = null;
				// Without a conductivity sensor the salinity preference value is used, so oxygen
				// can still be derived.
				if(containsCondType)
				{
					sal = getSalinity(getConductivity(sampleData),temp,pres);
				}
				else 
				{
					sal = new Double(store.getFloat("SAL_NO_COND_SENSOR_KEY"));
				}
				Double oxyguardDOC = getOxySatDissolvedOxygen(sampleData);
				Double doxyOxyguardCon = getOxygenConcentration(sal,temp,oxyguardDOC);				
				calculatedDataPoint.addMeasuredValue(doxyOxyguardCon);								
			}
			else if(oxygenConcentrationOptodeChannel!=null && getDerivedChannel(i).equals(oxygenConcentrationOptodeChannel))
			{
				Double optodeConcDOC = getOptodeConcDissolvedOxygen(sampleData);
				Double doxyOptodeCon = getOxygenConcentration(optodeConcDOC);	
				calculatedDataPoint.addMeasuredValue(doxyOptodeCon);								
			}
			else if(oxygenSaturationOptodeChannel!=null && getDerivedChannel(i).equals(oxygenSaturationOptodeChannel))
			{
				// calculate the sal value It's needed for this o2 value
				Double temp = getTemperature(sampleData);
				Double pres = getPressure(sampleData);
				Double sal = null;
				if(containsCondType)
				{
					sal = getSalinity(getConductivity(sampleData),temp,pres);
				}
				else 
				{
					sal = new Double(store.getFloat("SAL_NO_COND_SENSOR_KEY"));
				}
				Double optodeConcDOC = getOptodeConcDissolvedOxygen(sampleData);
				Double doxyOptodeSat = getOxygenSaturation(sal,temp,optodeConcDOC);				
				calculatedDataPoint.addMeasuredValue(doxyOptodeSat);								
			}
			else if(oxygenConcentrationRinkoChannel!=null && getDerivedChannel(i).equals(oxygenConcentrationRinkoChannel))
			{
				Double temp = getTemperature(sampleData);
				Double pres = getPressure(sampleData);
				Double sal = null;
				if(containsCondType)
				{
					sal = getSalinity(getConductivity(sampleData),temp,pres);
				}
				else 
				{
					sal = new Double(store.getFloat("SAL_NO_COND_SENSOR_KEY"));
				}
				Double rinkoDOC = getRinkoDissolvedOxygen(sampleData);
				Double doxyRinkoCon = getRinkoOxygenConcentration(sal,temp,rinkoDOC);
				calculatedDataPoint.addMeasuredValue(doxyRinkoCon);								
			}
			// Wave mode
			else if(getSamplingMode()!=null && getSamplingMode().equals(L2SamplingMode.WAVE))
			{
				// May need to map RSK channel index to internal channel index
				Integer presIndex = getMeasuredChannels().indexOf(pressureChannel);
				// Here the burst is found by the sample's timestamp, not by burst index as in
				// deriveChannels.
				if(burst==null)
				{
					burst = retrieveBurst(presIndex,calculatedDataPoint.getTstamp()) ;
				}
				if(significantWaveHeightChannel!=null && getDerivedChannel(i).equals(significantWaveHeightChannel))
				{
					calculatedDataPoint.addMeasuredValue(burst.getSigheight());
				}
				if(maximumWaveHeightChannel!=null && getDerivedChannel(i).equals(maximumWaveHeightChannel))
				{
					calculatedDataPoint.addMeasuredValue(burst.getMaxheight());
				}
				if(averageWaveHeightChannel!=null && getDerivedChannel(i).equals(averageWaveHeightChannel))
				{
					calculatedDataPoint.addMeasuredValue(burst.getAvgheight());
				}
				if(oneTenthWaveHeightChannel!=null && getDerivedChannel(i).equals(oneTenthWaveHeightChannel))
				{
					calculatedDataPoint.addMeasuredValue(burst.getTenthHeight());
				}
				if(waveEnergyChannel!=null && getDerivedChannel(i).equals(waveEnergyChannel))
				{
					calculatedDataPoint.addMeasuredValue(burst.getEnergy());
				}				
			}
		}
		return calculatedDataPoint;
	}

	/**
	 * Get the temperature using the dynamic corrected
	 * or static (if no sensor) value 
	 * @param i
	 * @return
	 */
	private Double getTemperature(int i)
	{
		Double temp = null;
		if(temperatureChannel!=null)
		{
			// A null value stays null, so every calculation that uses this point returns null.
			temp = (temperatureChannel.getY(i)==null?null:(Double)temperatureChannel.getY(i) );
		}
		else
		{
			// With no temperature sensor, the same preference temperature is used for every
			// sample.
			temp = new Double(store.getFloat("TEMP_NO_SENSOR_KEY"));			
		}
		return temp;
	}

	/**
	 * Get the temperature using the dynamic corrected
	 * or static (if no sensor or no data) value 
	 * @param sampleData
	 * @return
	 */
	private Double getTemperature(SampleData sampleData)
	{
		Double temp = null;
		if(temperatureChannel!=null)
		{
			// SampleData values sit one position after the measured channel index. A channel not
			// present in the sample falls back to the preference temperature.
			int index = getMeasuredChannels().indexOf(temperatureChannel);
			if(index<0 || index >= sampleData.getChannelMeasuredValues().size())
			{
				temp = new Double(store.getFloat("TEMP_NO_SENSOR_KEY"));
			}
			else
			{
				//In case of bad measurements put in the bad value flag
				temp = (Double.isNaN(sampleData.getMeasuredValue(index+1))?null:sampleData.getMeasuredValue(index+1));
			}
		}
		else
		{
			temp = new Double(store.getFloat("TEMP_NO_SENSOR_KEY"));
		}
		return temp;
	}

	/**
	 * Get the pressure using the dynamic corrected
	 * or static (if no sensor) value 
	 * @param i the index of the value 
	 * @return
	 */
	private Double getPressure(int i)
	{
		Double pres = null;
		// Sensor readings have atmPressure subtracted, so initializeTypes must have set it first.
		// For example, 110.0 read with 10.1325 atmospheric gives about 99.8675.
		if(pressureChannel!=null)
		{
			// only if pres is missing !
			pres = pressureChannel.getY(i)==null?null:new Double( ((Double)pressureChannel.getY(i)).doubleValue() - atmPressure);
		}
		else
		{
			// Without a pressure sensor, the preference pressure is returned as is, with no
			// atmospheric subtraction.
			pres = new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY"));
		}
		return pres;
	}
	
	/**
	 * Get the pressure using the dynamic corrected
	 * or static (if no sensor or no data) value 
	 * @param sampleData 
	 * @return
	 */
	private Double getPressure(SampleData sampleData)
	{
		Double pres = null;
		if(pressureChannel!=null)
		{
			int index = getMeasuredChannels().indexOf(pressureChannel);
			if(index<0 || index >= sampleData.getChannelMeasuredValues().size())
			{
				pres = new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY"));
			}
			else
			{
				//In case of bad measurements put in the bad value flag
				pres = (Double.isNaN(sampleData.getMeasuredValue(index+1))?null:new Double( sampleData.getMeasuredValue(index+1) - atmPressure) );
			}
		}
		else
		{
			pres = new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY"));
		}
		return pres;
	}
	
	/**
	 * Get the conductivity value, or null if there is no sensor or no data
	 * @param i the index of the value 
	 * @return
	 */
	private Double getConductivity(int i)
	{
		Double cond = null;
		if(conductivityChannel!=null)
		{
			cond = (conductivityChannel.getY(i)== null ? null : (Double)conductivityChannel.getY(i)) ;
		}
		return cond;
	}
	
	/**
	 * Get the conductivity value, or null if there is no sensor or no data
	 * @return
	 */
	private Double getConductivity(SampleData sampleData)
	{
		Double cond = null;
		if(conductivityChannel!=null)
		{
			int index = getMeasuredChannels().indexOf(conductivityChannel);
			// A missing channel, or an index outside the sample, leaves null.
			if(index<0 || index >= sampleData.getChannelMeasuredValues().size())
			{
			
			}
			else
			{
				//In case of bad measurements put in the bad value flag
				cond = (Double.isNaN(sampleData.getMeasuredValue(index+1))?null:sampleData.getMeasuredValue(index+1));
			}
		}
		return cond;
	}
	
	/**
	 * Get the dissolved oxygen (oxysat version),
	 * or null if there is no sensor or no data
	 * @param i the index of the value 
	 * @return
	 */
	private Double getOxySatDissolvedOxygen(int i)
	{
		Double oxygenSat = null;
		if(dissolvedOxygenOxySatChannel!=null)
		{
			oxygenSat = (dissolvedOxygenOxySatChannel.getY(i)== null ? null : (Double)dissolvedOxygenOxySatChannel.getY(i)) ;
		}
		return oxygenSat;
	}
	
	/**
	 * Get the dissolved oxygen (oxysat version),
	 * or null if there is no sensor or no data
	 * @param sampleData
	 * @return
	 */
	private Double getOxySatDissolvedOxygen(SampleData sampleData)
	{
		Double oxygenSat = null;
		if(dissolvedOxygenOxySatChannel!=null)
		{
			int index = getMeasuredChannels().indexOf(dissolvedOxygenOxySatChannel);
			if(index<0 || index >= sampleData.getChannelMeasuredValues().size())
			{
			
			}
			else
			{
				//In case of bad measurements put in the bad value flag
				oxygenSat = (Double.isNaN(sampleData.getMeasuredValue(index+1))?null:sampleData.getMeasuredValue(index+1));
			}
		}
		return oxygenSat;
	}
	
	/**
	 * Get the dissolved oxygen saturation (optode version),
	 * or null if there is no sensor or no data
	 * @param i the index of the value 
	 * @return
	 */
	private Double getOptodeSatDissolvedOxygen(int i)
	{
		Double oxygenSat = null;
		if(dissolvedOxygenOptodeSatChannel!=null)
		{
			oxygenSat = (dissolvedOxygenOptodeSatChannel.getY(i)== null ? null : (Double)dissolvedOxygenOptodeSatChannel.getY(i)) ;
		}
		return oxygenSat;
	}
	
	/**
	 * Get the dissolved oxygen concentration (optode version),
	 * or null if there is no sensor or no data
	 * @param i the index of the value 
	 * @return
	 */
	private Double getOptodeConcDissolvedOxygen(int i)
	{
		Double oxygenConc = null;
		if(dissolvedOxygenOptodeConChannel!=null)
		{
			oxygenConc = (dissolvedOxygenOptodeConChannel.getY(i)== null ? null : (Double)dissolvedOxygenOptodeConChannel.getY(i)) ;
		}
		return oxygenConc;
	}
	
	/**
	 * Get the dissolved oxygen concentration (optode version),
	 * or null if there is no sensor or no data
	 * @param sampleData
	 * @return
	 */
	private Double getOptodeConcDissolvedOxygen(SampleData sampleData)
	{
		Double optodeConc = null;
		if(dissolvedOxygenOptodeConChannel!=null)
		{
			int index = getMeasuredChannels().indexOf(dissolvedOxygenOptodeConChannel);
			if(index<0 || index >= sampleData.getChannelMeasuredValues().size())
			{
			
			}
			else
			{
				//In case of bad measurements put in the bad value flag
				optodeConc = (Double.isNaN(sampleData.getMeasuredValue(index+1))?null:sampleData.getMeasuredValue(index+1));
			}
		}
		return optodeConc;
	}
	
	/**
	 * Get the dissolved oxygen (Rinko version),
	 * or null if there is no sensor or no data
	 * @param i the index of the value 
	 * @return
	 */
	private Double getRinkoDissolvedOxygen(int i)
	{
		Double oxygenSat = null;
		if(dissolvedOxygenRinkoChannel!=null)
		{
			oxygenSat = (dissolvedOxygenRinkoChannel.getY(i)== null ? null : (Double)dissolvedOxygenRinkoChannel.getY(i)) ;
		}
		return oxygenSat;
	}
	
	/**
	 * Get the dissolved oxygen (Rinko version),
	 * or null if there is no sensor or no data
	 * @param sampleData
	 * @return
	 */
	private Double getRinkoDissolvedOxygen(SampleData sampleData)
	{
		Double oxygenSat = null;
		if(dissolvedOxygenRinkoChannel!=null)
		{
			int index = getMeasuredChannels().indexOf(dissolvedOxygenRinkoChannel);
			if(index<0 || index >= sampleData.getChannelMeasuredValues().size())
			{
			
			}
			else
			{
				//In case of bad measurements put in the bad value flag
				oxygenSat = (Double.isNaN(sampleData.getMeasuredValue(index+1))?null:sampleData.getMeasuredValue(index+1));
			}
		}
		return oxygenSat;
	}
	
	/**
	 * Get the depth from the corrected pressure value
	 * @param pres
	 * @return
	 */
	private Double getDepth(Double pres)
	{
		// calc the depth only if pressure is ok
		Double depth = null;
		if(pres!=null)
		{
			depth = computeDepth(pres);
		}
		return depth;
	}

	/**
	 * Get the specific conductivity
	 * @param temperature
	 * @param conductivity
	 * @return
	 */
	private Double getSpecificConductivity(Double temperature,Double conductivity)
	{
		Double specCond = null;
		//if somethings missing get out
		if(temperature == null || conductivity == null)
		{
			// no data for this sample or temp
		}
		else 
		{
			specCond = computeSpecificConductance(conductivity,temperature);
		}
		return specCond;
	}
	
	/**
	 * Get the density anomaly
	 * @param salinity
	 * @param temperature
	 * @param pressure
	 * @return calculated density anomaly or null
	 */
	private Double getDensityAnomaly(Double salinity,Double temperature,Double pressure)
	{
		Double densAno = null;
		//if somethings missing get out
		if(temperature == null || pressure == null || salinity == null)
		{
			// no data for this sample or temp or sal
		}
		else 
		{
			densAno = computeDensityAnomaly(salinity,temperature,pressure);
		}
		return densAno;
	}
	
	/** 
	 * Get the Speed Of Sound <br />
	 * <b>0</b>=Unesco <b>1</b>=Delgrosso <b>2</b>=Wilson <br /> 
	 * 
	 * @param salinity
	 * @param temperature
	 * @param pressure
	 * @return the Speed Of Sound according to the configured method
	 */
	private Double getSpeedOfSound(Double salinity, Double temperature, Double pressure)
	{
		// Method determines which formula is used 	
		Double speedOfSound = null;
		//if somethings missing get out
		if(temperature == null || pressure == null || salinity == null)
		{
			// no data for this sample or temp or sal
		}
		else 
		{
			// The array from computeSpeedOfSound is indexed by method (0 Unesco, 1 Delgrosso, 2
			// Wilson), so the stored method must be within its bounds.
			speedOfSound = computeSpeedOfSound(salinity,temperature,pressure)[speedOfSoundMethod];
		}
		return speedOfSound;
		
	}
	/**
	 * Get the Oxygen considering the sensor type
	 * @param salinity
	 * @param temperature
	 * @param oxygen
	 * @return calculated oxygen or null
	 */
	private Double getOxygenConcentration(Double salinity,Double temperature,Double oxygen)
	{
		Double oxygenConc = null;
		//if somethings that can be missing is missing get out
		if(temperature == null || oxygen == null || salinity == null)
		{
			// no data for this sample or temp or sal
		}
		else 
		{
			oxygenConc = computeOxygenConcentration(temperature,salinity,oxygen);
		}
		return oxygenConc;
	}
	
	/**
	 * Get the Rinko oxygen concentration, in the unit of the Rinko preference
	 * @param salinity
	 * @param temperature
	 * @param oxygen
	 * @return calculated oxygen or null
	 */
	private Double getRinkoOxygenConcentration(Double salinity,Double temperature,Double oxygen)
	{
		Double oxygenConc = null;
		//if somethings that can be missing is missing get out
		if(temperature == null || oxygen == null || salinity == null)
		{
			// no data for this sample or temp or sal
		}
		else 
		{
			oxygenConc = computeRinkoOxygenConcentration(temperature,salinity,oxygen);
		}
		return oxygenConc;
	}
	
	/**
	 * Get the saturation  considering the sensor type
	 * @param salinity
	 * @param temperature
	 * @param oxygen
	 * @return calculated oxygen saturation or null
	 */
	private Double getOxygenSaturation(Double salinity,Double temperature,Double oxygen)
	{
		Double oxygenSat = null;
		//if somethings that can be missing is missing get out
		if(temperature == null || oxygen == null || salinity == null)
		{
			// no data for this sample or temp or sal
		}
		else 
		{
			oxygenSat = computeOxygenSaturation(temperature,salinity,oxygen);
		}
		return oxygenSat;
	}
	
	/**
	 * Get the oxygen concentration for the given the sensor type
	 * @param oxygen
	 * @return calculated oxygen or null
	 */
	private Double getOxygenConcentration(Double oxygen)
	{
		Double oxygenConc = null;
		//if somethings that can be missing is missing get out
		if(oxygen == null )
		{
			// no data for this sample
		}
		else 
		{
			oxygenConc = computeOxygenConcentration(oxygen);
		}
		return oxygenConc;
	}
	
	/**
	 * Get the tidal slope at the given index of the pressure channel
	 * @param i
	 * @return calculated tidal slope or null
	 */
	private Double getTidalSlope(Integer i)
	{
		Double tidalSlope = null;
		//if somethings that can be missing is missing get out
		if(pressureChannel!=null)
		{
			// Uses raw pressure with no atmospheric subtraction. That makes no difference, because
			// the filter coefficients sum to zero and so cancel a constant offset.
			tidalSlope = calculateTidalSlopeValue(i,pressureChannel);
		}
		return tidalSlope;
	}
	
	/**
	 * Get the salinity, or null if any input is missing
	 * @param conductivity
	 * @param temperature
	 * @param pressure
	 * @return salinity returned from the computeSalinity method
	 */
	private Double getSalinity(Double conductivity,Double temperature,Double pressure)
	{
		Double salinity = null;
		//if somethings missing get out
		if(temperature == null || pressure == null || conductivity == null)
		{
			// no data for this sample or temp or pres
		}
		else 
		{
			salinity = computeSalinity(conductivity,temperature,pressure,false);
		}
		return salinity;
	}
	
	/**
	 * Get the salinity using the dynamic corrected
	 * or static (if no cond sensor) value 
	 * @param i
	 * @return
	 */
	private Double getSalinity(int i,Double temperature,Double pressure)
	{
		Double salinity = null;
		// containsCondType is true only when conductivityChannel was set. Without a sensor, the
		// preference salinity is returned even if temperature or pressure is null.
		if(containsCondType)
		{
			// in case the data is corrupt
			if(conductivityChannel.getY(i)==null)
			{
				salinity = null;
			}
			else
			{
				salinity = computeSalinity((Double)conductivityChannel.getY(i),temperature,pressure,false);
			}
		}
		else
		{
			// if the instrument does not have salinity capability use the default
			salinity = new Double(store.getFloat("SAL_NO_COND_SENSOR_KEY"));
		}
		return salinity;
	}

	/**
	 * The depth formula
	 * @param totalPressure
	 * @return
	 */
	@Override
	public double computeDepth(double totalPressure) 
	{
		// The pressure passed in normally comes from getPressure, with atmospheric pressure
		// already taken off. The simple formula divides by density times 0.980665: 100 with a
		// density of 1.025 gives about 99.48. That path needs waterDensity, which initializeTypes
		// sets from preferences when it is null.
		double depth = 0, sin = 0, g = 0;
		// final result of the method should always be in metres 	
		
		// flag set for depth on the store is true if the simple depth equation is wanted
		if(Activator.getDefault().getPreferenceStore().getBoolean("DEPTH_SIMPLE_CALC_KEY")) 
		{
			// gives depth in metres
			depth = totalPressure /(waterDensity.floatValue() * 0.980665);
		}
		else // latitude corrected gravity
		{
			// This path needs a latitude set on the dataset. The sine is squared before it is
			// used. At latitude 0 and pressure 100, g is about 9.78043 and the polynomial about
			// 972.434, giving a depth of about 99.43.
			sin = Math.sin((getLatitude().floatValue() * Math.PI) / 180.0);
			sin = sin * sin;
			// Gravity increases with latitude and slightly with pressure.
			g    = 9.780318 * (1.0 + (5.2788e-3 + 2.36e-5 *sin)* sin) + 1.092e-6 * totalPressure;
			depth= (((-1.82e-15 * totalPressure + 2.279e-10)* totalPressure - 2.2512e-5) * totalPressure+9.72659) * totalPressure;
			depth /= g;
		}
		return depth;
	}

	/**
	 * Updates all derived channel values
	 * for the latest n samples
	 * @param n the number of samples from the end 
	 */
	@Override
	public void updateDerivedChannelSamples(Integer n) 
	{
		// The depth channel
		if(depthChannel!=null && pressureChannel!=null)
		{
			// Only the last n points are appended and nothing is cleared, so each new sample must
			// be passed in exactly once. n must not exceed the item count, or the index goes
			// negative. Tidal slope and wave channels are not updated here.
			int presChannelItemCount = pressureChannel.getItemCount();
			// i counts down, so points are appended oldest first, from count-n up to count-1.
			for(int i = n;i>0;i--)
			{
				Double depth = getDepth(getPressure(presChannelItemCount - i));
				depthChannel.add(pressureChannel.getX(presChannelItemCount-i), depth, false);
			}
		}

		// The salinity channel 
		if(salinityChannel!=null && conductivityChannel!=null)
		{
			int conductivityItemCount = conductivityChannel.getItemCount();
			for(int i = n;i>0;i--)
			{
				// add the dates in the channel itemcount loop
				Double temp = getTemperature(conductivityItemCount - i);
				Double pres = getPressure(conductivityItemCount - i);
				
				Double salinity = getSalinity(conductivityItemCount-i,temp,pres);
				salinityChannel.add(conductivityChannel.getX(conductivityItemCount-i), salinity, false);
			}
		}

		// The Specific conductivity  channel
		if(specificConductivityChannel!=null && conductivityChannel!=null)
		{
			int conductivityItemCount = conductivityChannel.getItemCount();
			for(int i = n;i>0;i--)
			{
				// add the dates in the channel itemcount loop
				Double temp = getTemperature(conductivityItemCount - i);
				Double cond = getConductivity(conductivityItemCount - i);
				Double specCond = getSpecificConductivity(temp,cond);
				if(specCond!=null && isInductiveCell)// mS/cm -> uS/cm for inductive cells
				{
					specCond = specCond * 1000.0;
				}
				specificConductivityChannel.add(conductivityChannel.getX(conductivityItemCount-i), specCond, false);
			}
		}

		// The Density anomaly channel 
		if(densityAnomalyChannel!=null && conductivityChannel!=null)
		{
			int conductivityItemCount = conductivityChannel.getItemCount();
			for(int i = n;i>0;i--)
			{
				// add the dates in the channel itemcount loop
				Double pres = getPressure(conductivityItemCount - i);
				Double temp = getTemperature(conductivityItemCount - i);
				Double sal = getSalinity(conductivityItemCount - i, temp,pres);
				Double densAno = getDensityAnomaly(sal,temp,pres);
				densityAnomalyChannel.add(conductivityChannel.getX(conductivityItemCount-i),densAno, false);
			}
		}
		
		// The Speed of Sound channel 
		if(speedOfSoundChannel!=null && conductivityChannel!=null)
		{
			int conductivityItemCount = conductivityChannel.getItemCount();
			for(int i = n;i>0;i--)
			{
				// add the dates in the channel itemcount loop
				Double pres = getPressure(conductivityItemCount - i);
				Double temp = getTemperature(conductivityItemCount - i);
				Double sal = getSalinity(conductivityItemCount - i, temp,pres);
				Double sos = getSpeedOfSound(sal,temp,pres);
				speedOfSoundChannel.add(conductivityChannel.getX(conductivityItemCount-i), sos, false);
			}
		}
		
		// Oxyuguard Oxygen concentration calculation
		if(oxygenConcentrationOxyguardChannel!=null && dissolvedOxygenOxySatChannel!=null)
		{
			int dissolvedOxygenOxyguardSatItemCount = dissolvedOxygenOxySatChannel.getItemCount();
			for(int i = n;i>0;i--)
			{
				// add the dates in the channel itemcount loop
				int index = dissolvedOxygenOxyguardSatItemCount-i;
				Double pres = getPressure(index);
				Double temp = getTemperature(index);
				Double sal = getSalinity(index, temp,pres);
				Double oxygenConc = getOxygenConcentration(sal,temp,getOxySatDissolvedOxygen(index));
				oxygenConcentrationOxyguardChannel.add(dissolvedOxygenOxySatChannel.getX(index),oxygenConc, false);
			}
		}
		// Optode Oxygen concentration calculation
		if(oxygenConcentrationOptodeChannel!=null && dissolvedOxygenOptodeConChannel!=null)
		{
			int dissolvedOxygenOptodeConItemCount = dissolvedOxygenOptodeConChannel.getItemCount();
			for(int i = n;i>0;i--)
			{
				// add the dates in the channel itemcount loop
				int index = dissolvedOxygenOptodeConItemCount-i;
				Double oxygenConc = getOxygenConcentration(getOptodeConcDissolvedOxygen(index));
				oxygenConcentrationOptodeChannel.add(dissolvedOxygenOptodeConChannel.getX(index),oxygenConc, false);
			}
		}
		// Optode Oxygen saturation calculation
		if(oxygenSaturationOptodeChannel!=null && dissolvedOxygenOptodeConChannel!=null)
		{
			int dissolvedOxygenOptodeConItemCount = dissolvedOxygenOptodeConChannel.getItemCount();
			for(int i = n;i>0;i--)
			{
				// add the dates in the channel itemcount loop
				int index = dissolvedOxygenOptodeConItemCount-i;
				Double pres = getPressure(index);
				Double temp = getTemperature(index);
				Double sal = getSalinity(index, temp,pres);
				Double oxygenSat = getOxygenSaturation(sal,temp,getOptodeConcDissolvedOxygen(index));
				oxygenSaturationOptodeChannel.add(dissolvedOxygenOptodeConChannel.getX(index),oxygenSat, false);
			}
		}
		
		// Rinko Oxygen concentration calculation
		if(oxygenConcentrationRinkoChannel!=null && dissolvedOxygenRinkoChannel!=null)
		{
			int dissolvedOxygenRinkoItemCount = dissolvedOxygenRinkoChannel.getItemCount();
			for(int i = n;i>0;i--)
			{
				// add the dates in the channel itemcount loop
				int index = dissolvedOxygenRinkoItemCount-i;
				Double pres = getPressure(index);
				Double temp = getTemperature(index);
				Double sal = getSalinity(index, temp,pres);
				Double oxygenConc = getOxygenConcentration(sal,temp,getRinkoDissolvedOxygen(index));
				oxygenConcentrationRinkoChannel.add(dissolvedOxygenRinkoChannel.getX(index),oxygenConc, false);
			}
		}
	}

	/**
	 * Initializes all the types required to do the derivation
	 * for speed considerations
	 */
	@Override
	public void initializeTypes() 
	{
		// May need to map RSK channel index to internal channel index
		List types = getEngineeringTypes();
		// The first matching type wins each role. The continue statements stop a type taken as
		// temperature from also being tested for pressure, conductivity or oxygen, so the check
		// order temp, pres, cond decides keys that contain more than one of these words.
		for(IChannelType chtype:(List<IChannelType>) types)
		{
			// temp
			if(temperatureChannel==null)
			{
				containsTempType = (chtype.getKey().contains("temp"));
				// only one temp sensor allowed
				if(containsTempType)
				{
					temperatureChannel =(L2MeasuredChannel)getEngineeringChannel(types.indexOf(chtype));
					continue;
				}
			}
			// pres
			if(pressureChannel==null)
			{
				containsPresType = chtype.getKey().contains("pres");
				// only one pres sensor possible
				if(containsPresType)
				{
					pressureChannel =(L2MeasuredChannel)getEngineeringChannel(types.indexOf(chtype));
					continue;
				}
			}
			// cond
			if(conductivityChannel==null)
			{
				// Conductivity is matched by the substring "cond", but the inductive cell flag
				// needs an exact key match.
				containsCondType = chtype.getKey().contains("cond");
				if(containsCondType)
				{
        			conductivityChannel = (L2MeasuredChannel) getEngineeringChannel(types.indexOf(chtype));
					//cell constant
					isInductiveCell = (chtype.getKey().equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()));            
					continue;
				}
			}
			// doxy
			if(containsDoxyType == false) 
			{
				// Set by the substring "doxy" and never reset once true. There is no continue
				// here, so the same type is still tested against the specific oxygen keys below.
				containsDoxyType = chtype.getKey().contains("doxy");				
			}

			// doxyoxysat
			if(dissolvedOxygenOxySatChannel==null)
			{
				containsDoxyOxyguardSatType = chtype.getKey().equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey());
				if(containsDoxyOxyguardSatType)
				{
					dissolvedOxygenOxySatChannel =(L2MeasuredChannel)getEngineeringChannel(types.indexOf(chtype));
					continue;
				}
			}
			
			// doxyoptodecon
			if(dissolvedOxygenOptodeConChannel==null)
			{
				containsDoxyOptodeConcType = chtype.getKey().equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON.getKey());
				if(containsDoxyOptodeConcType)
				{
					dissolvedOxygenOptodeConChannel =(L2MeasuredChannel)getEngineeringChannel(types.indexOf(chtype));
					continue;
				}
			}

			// doxyoptodesat
			if(dissolvedOxygenOptodeSatChannel==null)
			{
				containsDoxyOptodeSatType = chtype.getKey().equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT.getKey());
				if(containsDoxyOptodeSatType)
				{
					dissolvedOxygenOptodeSatChannel =(L2MeasuredChannel)getEngineeringChannel(types.indexOf(chtype));
					continue;
				}
			}

			// doxyRinko
			if(dissolvedOxygenRinkoChannel==null)
			{
				containsDoxyRinkoSatType = chtype.getKey().equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO.getKey());
				if(containsDoxyRinkoSatType)
				{
					dissolvedOxygenRinkoChannel =(L2MeasuredChannel)getEngineeringChannel(types.indexOf(chtype));
				}
			}
		}
		
		// A derived channel is created only when its source type was found above and the matching
		// preference is enabled. Each gets its key before addChannel.
		if(containsPresType && (store.getBoolean("ENABLE_DEPTH_KEY") == true))
		{
			debugLogger.info("Adding Depth channel");
			// allocate space for our depth channel
			depthChannel = new L2DerivedChannel(L2ChannelKeyEnum.DEPTH.getKey());
			depthChannel.setKey(generateKey(depthChannel));
			addChannel(depthChannel);
		}
		if(containsCondType)
		{
			if((store.getBoolean("ENABLE_SAL_KEY") == true))
			{
				debugLogger.info("Adding Salinity channel");
				// allocate space for our salinity channel
				salinityChannel = new L2DerivedChannel(L2ChannelKeyEnum.SALINITY.getKey());
				salinityChannel.setKey(generateKey(salinityChannel));
				addChannel(salinityChannel);
			}
			if((store.getBoolean("ENABLE_SPEC_COND_KEY") == true))
			{
				debugLogger.info("Adding Specific conductivity channel");
				// allocate space for our St. Conductance channel
				specificConductivityChannel = new L2DerivedChannel(L2ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey());
				specificConductivityChannel.setKey(generateKey(specificConductivityChannel));
				addChannel(specificConductivityChannel);
			}
			if((store.getBoolean("ENABLE_DENS_ANOMALY_KEY") == true))
			{
				debugLogger.info("Adding Density anomaly channel");
				// allocate space for our Density anomaly channel
				densityAnomalyChannel= new L2DerivedChannel(L2ChannelKeyEnum.DENSITY_ANOMOLY.getKey());
				densityAnomalyChannel.setKey(generateKey(densityAnomalyChannel));
				addChannel(densityAnomalyChannel);
			}
			if((store.getBoolean("ENABLE_SOS_KEY") == true))
			{
				debugLogger.info("Adding Speed of sound channel");
				// allocate space for our Speed of sound channel
				
				speedOfSoundMethod = store.getInt("SOS_METHOD_KEY");

				if(speedOfSoundMethod == DerivedChannelUtils.SOS_UNESCO) 
				{
					// Unesco
					speedOfSoundChannel= new L2DerivedChannel(L2ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey());
				}
				else  if(speedOfSoundMethod ==DerivedChannelUtils.SOS_DEL_GROSSO) 
				{
					// Delgrosso
					speedOfSoundChannel= new L2DerivedChannel(L2ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey());
				}
				else 
				{
					// Wilson
					speedOfSoundChannel= new L2DerivedChannel(L2ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey());
				}
				speedOfSoundChannel.setKey(generateKey(speedOfSoundChannel));
				addChannel(speedOfSoundChannel);
			}
		}
		
		if(containsDoxyType)
		{
			if((store.getBoolean("DIS_O2_OXY_CONC_KEY") == true) && containsDoxyOxyguardSatType)
			{
				debugLogger.info("Adding Oxygen concentration (from oxyguard) channel");
				// allocate space for our Oxygen concentration channel
				oxygenConcentrationOxyguardChannel= new L2DerivedChannel(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_CON_DERIVED.getKey());
				oxygenConcentrationOxyguardChannel.setKey(generateKey(oxygenConcentrationOxyguardChannel));
				IChannelType oxyguardType = null;
				// The unit is set on a copy of the type, so the change stays with this channel's
				// own type object.
				try 
				{
					oxyguardType = oxygenConcentrationOxyguardChannel.type.clone();
				} catch (CloneNotSupportedException e) 
				{
					debugLogger.error("Code fault while cloning");
				}
				oxygenConcentrationOxyguardChannel.type = oxyguardType;
				
				String unit = "";
				// 1 gives mg/L, 2 gives mL/L, and 0 or any other value gives µmol/L. The Rinko
				// unit below uses the same numbering.
				switch (store.getInt("DIS_O2_OXY_CONC_UNIT_KEY")) 
				{	
					case  1:
						unit ="mg/L";  
                    	break;                                                                  
					case  2:                                                                   
						unit ="mL/L"; 
                    	break;                                                                  
					case  0:// umol/litre
					default:                                                                   
						unit ="\u00b5Mol/L"; 
					break;                                                                  
				}  
				
				oxygenConcentrationOxyguardChannel.type.setUnit(unit);
				addChannel(oxygenConcentrationOxyguardChannel);
			}
			if((store.getBoolean("DIS_O2_OPT_CONC_KEY") == true) && containsDoxyOptodeConcType)
			{
				debugLogger.info("Adding Oxygen concentration (from optode conc) channel");
				// allocate space for our Oxygen concentration channel
				oxygenConcentrationOptodeChannel= new L2DerivedChannel(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_DERIVED.getKey());
				oxygenConcentrationOptodeChannel.setKey(generateKey(oxygenConcentrationOptodeChannel));
				IChannelType optodeType = null;
				try 
				{
					optodeType = oxygenConcentrationOptodeChannel.type.clone();
				} catch (CloneNotSupportedException e) 
				{
					debugLogger.error("Code fault while cloning");
				}
				oxygenConcentrationOptodeChannel.type = optodeType;
				
				String unit = "";
				// This preference numbers units differently from the oxyguard one: 0 gives mg/L, 1
				// gives mL/L, and any other value leaves the unit as an empty string.
				switch (store.getInt("DIS_O2_OPT_CONC_UNIT_KEY")) 
				{
					case  0: 
						unit = "mg/L";
					break;
					case  1:
						unit = "mL/L";  
                    	break;                                                                  					
					default:                                                                   
						// Nothing to do.
						break;                                                                  
				}  

				oxygenConcentrationOptodeChannel.type.setUnit(unit);
				addChannel(oxygenConcentrationOptodeChannel);
			}
			if((store.getBoolean("DIS_O2_SATURATION_KEY") == true) && containsDoxyOptodeConcType)
			{
				debugLogger.info("Adding Oxygen saturation (from optode conc)channel");
				// allocate space for our Oxygen saturation channel
				oxygenSaturationOptodeChannel= new L2DerivedChannel(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_DERIVED.getKey());
				oxygenSaturationOptodeChannel.setKey(generateKey(oxygenSaturationOptodeChannel));
				addChannel(oxygenSaturationOptodeChannel);
			}
			
			if((store.getBoolean("DIS_O2_RINKO_CONC_KEY") == true) && containsDoxyRinkoSatType)
			{
				debugLogger.info("Adding Oxygen concentration (from Rinko)channel");
				// allocate space for our Oxygen concentration channel
				oxygenConcentrationRinkoChannel= new L2DerivedChannel(L2ChannelKeyEnum.DISSOLVED_02_RINKO_CON_DERIVED.getKey());
				oxygenConcentrationRinkoChannel.setKey(generateKey(oxygenConcentrationRinkoChannel));
				IChannelType rinkoType = null;
				try 
				{
					rinkoType = oxygenConcentrationRinkoChannel.type.clone();
				} catch (CloneNotSupportedException e) 
				{
					debugLogger.error("Code fault while cloning");
				}
				oxygenConcentrationRinkoChannel.type = rinkoType;
				
				String unit = "";
				switch (store.getInt("DIS_O2_RINKO_CONC_UNIT_KEY")) 
				{	
					case  1:                                                                   
						unit ="mg/L";  
                    	break;                                                                  
					case  2:                                                                   
						unit ="mL/L"; 
                    	break;                                                                  
					case  0:// umol/litre
					default:                                                                   
						unit ="\u00b5Mol/L"; 
					break;                                                                  
				}  
				
				oxygenConcentrationRinkoChannel.type.setUnit(unit);
				addChannel(oxygenConcentrationRinkoChannel);
			}
		}

		
		// The tidal slope channel is added in TIDE and WAVE modes, the wave statistic channels
		// only in WAVE mode.
		if(getSamplingMode()!=null && 
		  (getSamplingMode().equals(L2SamplingMode.TIDE) || 
		   getSamplingMode().equals(L2SamplingMode.WAVE)   ) )
		{
			tidalSlopeChannel= new L2DerivedChannel(L2ChannelKeyEnum.TIDAL_SLOPE.getKey());
			tidalSlopeChannel.setKey(generateKey(tidalSlopeChannel));
			addChannel(tidalSlopeChannel);
		}
		
		// wave mode - statistic channels per burst
		if(getSamplingMode()!=null && getSamplingMode().equals(L2SamplingMode.WAVE))
		{			
			significantWaveHeightChannel= new L2DerivedChannel(L2ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT.getKey());
			significantWaveHeightChannel.setKey(generateKey(significantWaveHeightChannel));
			addChannel(significantWaveHeightChannel);
			
			maximumWaveHeightChannel= new L2DerivedChannel(L2ChannelKeyEnum.MAX_WAVE_HEIGHT.getKey());
			maximumWaveHeightChannel.setKey(generateKey(maximumWaveHeightChannel));
			addChannel(maximumWaveHeightChannel);

			averageWaveHeightChannel= new L2DerivedChannel(L2ChannelKeyEnum.AVG_WAVE_HEIGHT.getKey());
			averageWaveHeightChannel.setKey(generateKey(averageWaveHeightChannel));
			addChannel(averageWaveHeightChannel);
			
			oneTenthWaveHeightChannel= new L2DerivedChannel(L2ChannelKeyEnum.ONETENTH_WAVE_HEIGHT.getKey());
			oneTenthWaveHeightChannel.setKey(generateKey(oneTenthWaveHeightChannel));
			addChannel(oneTenthWaveHeightChannel);

			waveEnergyChannel= new L2DerivedChannel(L2ChannelKeyEnum.WAVE_ENERGY.getKey());
			waveEnergyChannel.setKey(generateKey(waveEnergyChannel));
			addChannel(waveEnergyChannel);
		}
		
		// for extension to get the most current value for atm pressure
		if(atmPressure==null)
		{
				 
			// Preferences are used only when no value was set on the dataset beforehand. This must
			// happen before any derivation, because getPressure subtracts atmPressure from every
			// sensor reading.
			atmPressure = (store.getFloat("ATMOSPHERIC_PRESSURE_KEY"));
			setAtmPressure(atmPressure);
		}
		debugLogger.info("ATM pressure = "+atmPressure);

		// for extension to get the most current value for water density
		if(waterDensity==null)
		{
				 
			waterDensity = (store.getFloat("DENSITY_KEY"));
			setWaterDensity(waterDensity);
		}
		debugLogger.info("Water density = "+waterDensity);
		
		// Set last, so a later call through the guards in deriveChannels or getDerivedSamples does
		// not add the derived channels a second time.
		areTypesInitialized = true;
	}

	/**
	 * Get the starting timestamp of this chunk of data
	 * @return
	 */
	public LocalDateTime getChunkStart() 
	{
		return chunkStart;
	}

	/**
	 * Set the starting timestamp of this chunk of data
	 * @param chunkStart - the timestamp as a LocalDateTime
	 */
	public void setChunkStartTime(LocalDateTime chunkStart) 
	{
		this.chunkStart = chunkStart;
	}

	/**
	 * Get the ending timestamp of this chunk of data
	 * @return
	 */
	public LocalDateTime getChunkEnd() 
	{
		return chunkEnd;
	}

	/**
	 * Set the ending timestamp of this chunk of data
	 * @param chunkEnd the timestamp as a LocalDateTime
	 */
	public void setChunkEndTime(LocalDateTime chunkEnd) 
	{
		this.chunkEnd = chunkEnd;
	}

	/**
	 * Get all the bursts for all channels
	 * @return the list of bursts for each channel
	 */
	public List<List<IBurst>> getAllBursts() 
	{
		return bursts; 
	}
	
	/**
	 * Get the burst data for the pressure channel only
	 * @return
	 */
	@Override
	public List<IBurst> getBursts() 
	{
		// May need to map RSK channel index to internal channel index
		Integer presIndex = getEngineeringTypes().indexOf(L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey()));
		// The burst lists must be in engineering type order for this index to select the pressure
		// bursts. With no pressure type an empty list is returned.
		if(presIndex==null || presIndex == -1)
		{
			// The channel is not present
			return new ArrayList<IBurst>();
		}
		else 
		{
			// we only use the pressure bursts
			return getAllBursts().get(presIndex);
		}
	}

	/**
	 * Set the index of the last (i.e. active) burst set
	 * Used as a flag when drawing that burst
	 * @param index
	 */
	public void setActiveBurstIndex(Integer index) 
	{
		this.activeBurstIndex = index;
	}

	/**
	 * Get the index of the active (i.e. last-read)
	 * burst set
	 * @return
	 */
	public Integer getActiveBurstIndex() 
	{
		return this.activeBurstIndex;
	}

	/**
	 * Sets the database version.
	 * @param parseMajorVersion
	 */
	public void setDBVersion(DBVersion parseMajorVersion) 
	{
		this.dbVersion = parseMajorVersion;	
	}

	/**
	 * Get the database version for this dataset
	 * @return
	 */
	public DBVersion getDBVersion() 
	{
		return this.dbVersion;
	}
	
	/**
	 * Calculates the fifteen point tidal slope
	 * @param index
	 * @param linearPTChannel
	 * @return The weighted fifteen point slope, or null if there is not enough data
	 */
	public Double calculateTidalSlopeValue(int index, IRuskinChannel linearPTChannel) 
	{
		// Weighted filter over the 15 points centred on index
		double result = 0;

		// Coefficients are antisymmetric about the centre and sum to zero, so a constant pressure
		// gives 0. A steady rise of 1 per sample gives 2 × (0.010292142×7 + 0.014320589×5 +
		// 0.032075668×3 + 0.260125065×1), about 1.0, before scaling.
		double[] coeffs = new double[] 
		{-0.010292142, 0, -0.014320589, 0, -0.032075668, 0, -0.260125065, 
				0,  0.260125065, 0, 0.032075668,  0,  0.014320589, 0,  0.010292142};

		// index is the current point which is the 8th point in the centre of the sequence.
		// Only the points with non-zero coefficients are used
		for(int i =0;i<coeffs.length;i+=2) 
		{
			// The even positions are offsets -7, -5, -3, -1, +1, +3, +5, +7 from index, so the
			// centre point itself is never read. The first and last seven points of a channel
			// therefore get null, as does any window with a missing value.
			if( (index + i - 7 ) < 0 || (index + i - 7) >= linearPTChannel.getItemCount())// not enough values for this point
			{
				return null;
			}
			else
			{
				Number pressureData = linearPTChannel.getY(index + i - 7);
				if( pressureData == null) // no data not calculatable
				{
					return null;
				}
				else
				{
					result += (pressureData.doubleValue() * coeffs[i]);
				}
			}
		}
		// Scale according to the bursting interval (in ms)
		result *= 60 ;
		// The interval is in milliseconds. For example, 30000 ms is 0.5 minutes, so the filter
		// output is multiplied by 60 / 0.5 = 120. A zero interval gives an infinite or NaN result,
		// not null.
		double calcMinutes = getBurstingInterval() / (1000.0 * 60.0);
		result /= calcMinutes;

		return result; 
	}

	public void setFirstSampleIndex(Integer firstSample) 
	{
		this.firstSampleIndex = firstSample;
	}
	
	public Integer getFirstSampleIndex() 
	{
		return this.firstSampleIndex;
	}
}
