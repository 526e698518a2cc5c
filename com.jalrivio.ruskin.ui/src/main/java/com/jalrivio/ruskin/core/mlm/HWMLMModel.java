package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.core.MLMProxy;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.HEMDescription;

import java.util.Set;

/**
 * This is a base class for generically representing the state and behavior of MLM hardware.
 * Hardware access goes through the MLMProxy held by this model.
 */
public class HWMLMModel extends AbstractMLMModel {
	/**
	 * We have proxy for every MLM. This will take action according to the type of implementation we subcribe to 
	 */
	protected MLMProxy proxy = null;
	
	/**
	 * Every hardware call dereferences proxy, so it must be non-null before reads, writes or
	 * connection checks.
	 */
	HWMLMModel( MLMProxy proxy ) {
		super();
		this.proxy = proxy;
	}
	
	public MLMProxy getProxy(){
		return proxy;
	}
	
	public void setProxy( MLMProxy proxy ){
		this.proxy = proxy;
	}
	
	public void readFromProxy() throws RBRFatalException, RBRErrorException, RBRWarningException {
		readLoggerCommonInformation();
		readLoggerSpecialInformation();
		readLoggerConfiguration();	
	}
	
	/**
	 * Method to enact all cached changes to the MLM hardware
	 */
	public void writeToProxy() throws RBRFatalException, RBRErrorException, RBRWarningException {
		debugLogger.warn("**WRITING TO INSTRUMENT");
		writeLoggerConfiguration();
		debugLogger.warn("**DONE WRITING TO INSTRUMENT");
	}
	
	// dummy code
    private void readLoggerCommonInformation() {
    }

    private void readLoggerSpecialInformation() {
    }
    
    private void readLoggerConfiguration() throws RBRFatalException, RBRErrorException, RBRWarningException {
    }
    
    private void writeLoggerConfiguration() throws RBRFatalException, RBRErrorException, RBRWarningException {
    }

	
	/**
	 * This getter implmentation looks up from the hardware or delegate, and updates the instance variable. If the 
	 * mlmDescription instance variable is not null, then we do no reading. Thius the user has to clear the
	 * description instance variable to force the hardware to be re-polled for the latest informaiton.
	 */
	@Override
	public HEMDescription getHEMDetails() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		// The proxy result is cached. A null result leaves the cache empty, so the next call asks
		// the proxy again.
		if( mlmDescription == null ){
			mlmDescription = proxy.getHEMDetails();
		}
		return mlmDescription;
	}
	
	/** 
	 * This getter implementation checks the ssmTable for the list of channels. If the table has elements 
	 * the method just returns the table keys. Otherwise the channels are read directly from the hardware
	 */
	@Override
	public Integer[] getSSMChannels() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		Integer result[] = (Integer[])null;
		
		// The hardware read fills ssmTable, so later calls return the table keys without going to
		// the proxy.
		if( ssmTable == null || ssmTable.size() == 0 ) {
			// the table is empty, so read the channels from the logger and populate (lazy table)
			result = readSSMChannels();
		} else {
			// the table has elements, so just return the table keys
			Set<Integer> tmp = ssmTable.keySet();
			// The keys come out in the table's iteration order, not the order the proxy reported
			// them.
			result = tmp.toArray(new Integer[ tmp.size() ]);
		}
		
		return result;
	}
	
	/**
	 * This read implementation always reads from the hardware
	 */
	public Integer[] readSSMChannels() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		Integer result[] = (Integer[])null;
		
		Object[] tmpChannels = proxy.getSupportedChannels();
		{
			// When the proxy gives no channel list, null is returned and ssmTable is left
			// untouched.
			if (tmpChannels == null) {
				// proxy could not get a list of channels
				return result;
			}
			result = new Integer[ tmpChannels.length ];
			for (int i = 0; i < tmpChannels.length; i++) {
				// The proxy must return Integer channels, or this throws ClassCastException.
				Integer channelI = (Integer)tmpChannels[i];     // cast the channel to the Integer subclass
				result[i] = channelI;
				// A hack: add the channel I discovered via a lazy table lookup to our table
				// Create an empty list of details to avoid reparsing the logger etc.
				Object[] smallSSMDetails = new Object[0];   // a "small" array
				// This overwrites any details already cached for the channel. The zero-length
				// array fails the five-entry check in writeSSMDetails and setSSMDetails, so both
				// skip the channel.
				ssmTable.put(channelI, smallSSMDetails);    
			}
		}
		return result;
	}
	
	/** 
	 * Returns the cached details for the channel, or null if the channel is not in the table
	 */
	public Object[] getSSMDetails( Integer channel ){
		// This returns null for a channel that was never added, and also for a channel that was
		// added with null details.
		return ssmTable.get( channel );
	}
	
	
	/**
	 * Not implemented; always returns null
	 */
	public Object[] readSSMDetails( Integer channel ) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return (Object[])null;
	}	
	
	
	// standalone MLM, can be overridden by sub-classes using proxy
	@Override
	public Double getFirmwareVersion() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		return firmwareVersion;
	}

	@Override
	public String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return model;
	}
	
	@Override
	public String getSerialID() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return serialID;
	}	
	
	@Override
	public boolean isHardwareConnected() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
	    return proxy.isHardwareConnected();
	}

	@Override
	public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The proxy is asked only once. After that, the cached Boolean is returned.
		if( isSimulated == null ){
			isSimulated = proxy.isSimulated();
		}
		return isSimulated;
	}

	@Override
	/**
	 * Getter method returns the HEM baud rate, or null if not available.
	 */
	public Integer getHEMBaud() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return hemBaud;
	}

	//TODO review timeouts units (nonstandard or just reversed)
	@Override
	/**
	 * Getter method returns the HEM channel timeout, or null if not available.
	 * 
	 * @return the timeout in seconds, or null
	 */
	public Double getHEMChannelTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hemChannelTimeout;
	}
	
	//TODO review timeouts units (nonstandard or just reversed)
	@Override
	/**
	 * Getter method returns the HEM sleep timeout, or null if not available.
	 * 
	 * @return the timeout in seconds, or null
	 */
	public Double getHEMSleepTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hemSleepTimeout;
	}

	@Override
	public void setHEMChannelTimeout( Double timeout ) {
		hemChannelTimeout = timeout;
	}

	/**
	 * Setter method sets the hardware (write-only) and also stores
	 * the value
	 */
    public void writeHEMChannelTimeout( Double timeout ) throws RBRFatalException, RBRErrorException, RBRWarningException {
        // The model is updated before the proxy. If the proxy throws, the model still holds the
        // new value.
        setHEMChannelTimeout( timeout );
        proxy.setHEMChannelTimeout( timeout );
    }

    public void writeHEMChannelTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {
        // Nothing is sent until a timeout has been cached.
        if (hemChannelTimeout == null) {
            return;
        } 
        proxy.setHEMChannelTimeout( hemChannelTimeout );
    }
	
	@Override
	/**
	 * Cache method sets the new sleep timeout.
	 */
	public void setHEMSleepTimeout( Double timeout ) {                            
		hemSleepTimeout = timeout;
	}                            

    /**
     * Setter method sets the MLM (write-only) and also stores the value
     * in the model
     */
    public void writeHEMSleepTimeout( Double timeout ) throws RBRFatalException, RBRErrorException, RBRWarningException {
        // The model is updated first, so it keeps the value even if the proxy call fails.
        setHEMSleepTimeout( timeout );
        proxy.setHEMSleepTimeout( timeout );
    }
    
    public void writeHEMSleepTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {
        // Nothing is sent until a sleep timeout has been cached.
        if (hemSleepTimeout == null) {
            return;
        } 
        proxy.setHEMSleepTimeout( hemSleepTimeout );
    }
	
    public void writeSSMDetails( Integer ssm ) throws RBRFatalException, RBRErrorException, RBRWarningException {
		Object[] ssmDetails = ssmTable.get( ssm );
		
		// Only entries with exactly five details are written. The placeholder arrays from
		// readSSMChannels have none.
		if( ssmDetails == null || ssmDetails.length != 5 ) {
			return; // nothing will happen if we try to write nothing back
		}
		
		Double ichnCalib = (Double)ssmDetails[4];
		Integer ichnRBRR0 = (Integer)ssmDetails[3];
	}

	public void setSSMDetails( Integer ssm, Integer calibCoeff, Integer rbrRZero ) {
		Object[] ssmDetails = ssmTable.get( ssm );
		
		// Channels without full five-entry details are left unchanged.
		if( ssmDetails == null || ssmDetails.length != 5 ) {
			return;
		}
		ssmDetails[3] = rbrRZero;
		ssmDetails[4] = calibCoeff == null ? null : Double.valueOf( calibCoeff.doubleValue() );
		
	}

	public Integer startConnectingToInstrument( Integer channel ) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return null;
	}

	public Integer isConnectedToInstrument( Integer job ) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return null;
	}
	
	public Integer startGettingSSMDetails( Integer channel ) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return null;
	}
	
	public Integer isGetSSMDetailsFinished( Integer job ) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return null;
	}
}
