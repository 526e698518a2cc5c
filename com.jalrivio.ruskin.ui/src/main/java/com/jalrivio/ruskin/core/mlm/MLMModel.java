/*
 * Keeps a client-side cache of one instrument's HEM description and of per-channel SSM
 * descriptions, filled through an MLMProxy built from the server model. The get methods contact
 * the instrument only when nothing is cached yet, while the read methods always go to the proxy
 * and replace what is cached. Each setX calls its writeX, which sends the value through the proxy,
 * and then changes the cached description, so a write that throws leaves the cache as it was.
 * Discovery, polling, time and simulation calls go straight to the proxy and are never cached.
 */
package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.core.MLMProxy;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import java.net.MalformedURLException;
import java.util.HashMap;

import org.joda.time.LocalDateTime;

/**
 * The MLMModel and MLMProxy associated with every instrument,
 * contains the raw detailed model data associated with an instruments
 * hem and ssm details.  It also provides the server model
 * read and write methods to grab/set data from the instrument.
 */
public class MLMModel  {
		
    /**
     * Created once in the constructor; every instrument read and write in this class goes through
     * it.
     */
    protected MLMProxy proxy = null;
	protected HashMap initialMap;
	
	// raw hem and ssm data
	protected HEMDescription hemDescription;
	/**
	 * Trimmed names from the last readSSMChannels. It is null before the first read and after a
	 * read where the proxy returned no list, and in both cases getSSMChanels asks the proxy again.
	 */
	protected String[] ssmChannels;
	/**
	 * Keyed by trimmed channel name. A key may map to null: readSSMChannels adds names without
	 * descriptions, and getSSMDetails treats a null value the same as a missing key.
	 */
	protected HashMap<String, SSMDescription> ssmMap = new HashMap<String, SSMDescription>();
	
    /**
     * Package-private, so only code in this package creates models. Only building the proxy can
     * throw MalformedURLException here, and when it does no model is returned.
     */
    MLMModel(MLMServerModel model, HashMap initialMap) throws MalformedURLException {
    	proxy = new MLMProxy(model);
        this.initialMap = initialMap;
    }
    
	// methods to read an instrument's hem details memory
	// and store the details in the client core.
	public HEMDescription getHEMDetails() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Lazy load: the first call reads from the instrument, and later calls return the cached
		// object without contacting it. Call readHEMDetails to refresh.
		if (hemDescription == null) readHEMDetails();
		return hemDescription;
	}
	
	public HEMDescription readHEMDetails() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Stores whatever the proxy returns, null included; a null cache makes the next
		// getHEMDetails read again.
		hemDescription = proxy.getHEMDetails();
		return hemDescription;
	}
	
	public String[] readSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Cleared first so that a null channel list leaves null here rather than the previous
		// list.
		ssmChannels = null;
		Object[] channels = proxy.getSupportedChannels();
		
		// On a null list, the map keeps all entries from earlier reads.
		if (channels == null) return ssmChannels;
		
		// strip the surrounding whitespace off
		ssmChannels = new String[channels.length];
		// For example, " A1 " and "A1" both become "A1": the array then holds "A1" twice, while
		// the map has a single key.
		for (int i=0;i<channels.length;i++) {
			// The cast expects String elements. Any other type throws ClassCastException, and
			// ssmChannels is left holding a new array whose later slots are null.
			String temp = ((String)channels[i]).trim();
			ssmChannels[i] = temp;
			// Putting null replaces any description already cached under this name, so after each
			// channel re-read every listed channel is fetched again on its next getSSMDetails.
			ssmMap.put(temp, null);
		}
	    
		return ssmChannels;
	}
	
	public String[] getSSMChanels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Lazy like getHEMDetails; readSSMChannels forces a fresh list and clears the cached
		// descriptions of the listed channels.
		if (ssmChannels == null) readSSMChannels();
		return ssmChannels;
	}
	
	/**
	 * Returns the cached description for the channel. When the map holds none, it reads the
	 * details from the instrument, whether the channel was only listed by readSSMChannels or never
	 * seen. The name is trimmed to match the trimmed keys, so a null name throws
	 * NullPointerException. An interrupted read throws RBRErrorException.
	 */
	public SSMDescription getSSMDetails(String channel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		channel = channel.trim();
		SSMDescription details = ssmMap.get(channel);
		if (details == null) details = readSSMDetails(channel);
		return details;
	}
	
    /**
     * Hands out the live map, not a copy: callers see later reads, their own changes alter this
     * cache, and listed but unread channels appear with null values.
     */
    public HashMap<String, SSMDescription> getSSMMap() {
        return ssmMap;
    }
	
	
	// waits, checking once a second, until the instrument has delivered the channel's details
	public SSMDescription readSSMDetails(String channel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Trimmed so the proxy calls and the map key use the same form as getSSMDetails and
		// readSSMChannels.
		channel = channel.trim();
		// Only starts the request; the description is fetched below, once the proxy reports the
		// channel finished.
		proxy.startGettingSSMDetails(channel);
	    
		// The wait has no upper bound. It ends only when the proxy reports this channel finished,
		// or when a proxy call throws. On interrupt the method throws RBRErrorException and leaves the
		// map untouched, and the thread's interrupt status is set again for the caller.
		while (!proxy.isGetSSMDetailsFinished(channel)) {
            // With a one second sleep, a finished fetch is noticed up to about a second late, and
            // each check is one more proxy call.
            try { Thread.sleep(1000); } catch ( InterruptedException e ) { Thread.currentThread().interrupt(); throw new RBRErrorException("Interrupted ("+channel+")"); }
        }

		// Fetched only after the finished check is true, so the request started above has
		// completed on the proxy side.
		SSMDescription ssmDescription = proxy.getSSMDetails(channel);
		// Overwrites a null placeholder or an older description. A null result is stored as well,
		// so the next getSSMDetails reads again.
		ssmMap.put(channel, ssmDescription);
		return ssmDescription;
	}
	
	// individual hem set functions
	public void writeHEMBaud(Integer baud) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Each writeX only sends the value. The cached description is left as it was, so
		// getHEMDetails can return the old value until the matching setX or readHEMDetails runs.
		proxy.setHEMBaud(baud);
	}
	public void setHEMBaud(Integer baud) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Write first: if the proxy throws, the method ends before the cache changes. When nothing
		// is cached yet, getHEMDetails reads a description from the instrument and the new value
		// is then applied to it.
		writeHEMBaud(baud);
		getHEMDetails().setBaud(baud);
	}
	
	public void writeHEMChannelTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMChannelTimeout(timeout);
	}
	public void setHEMChannelTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMChannelTimeout(timeout);
		// Same write-then-cache order as setHEMBaud; every HEM setter below follows it.
		getHEMDetails().setChannelTimeout(timeout);
	}
	
	public void writeHEMCharTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMCharTimeout(timeout);
	}
	public void setHEMCharTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMCharTimeout(timeout);
		getHEMDetails().setCharacterTimeout(timeout);
	}
	
	public void writeHEMCharTimeoutEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMCharTimeoutEnable(enable);
	}
	public void setHEMCharTimeoutEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMCharTimeoutEnable(enable);
		getHEMDetails().setCharacterTimeoutEnable(enable);
	}
	
	public void writeHEMDisplayAckEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMDisplayAckEnable(enable);
	}
	public void setHEMDisplayAckEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMDisplayAckEnable(enable);
		getHEMDetails().setDisplayACKEnable(enable);
	}
	
	public void writeHEMDisplayNAckEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMDisplayNAckEnable(enable);
	}
	public void setHEMDisplayNAckEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMDisplayNAckEnable(enable);
		getHEMDetails().setDisplayNACKEnable(enable);
	}
	
	public void writeHEMEscapeCharCount(Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMEscapeCharCount(count);
	}
	public void setHEMEscapeCharCount(Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMEscapeCharCount(count);
		getHEMDetails().setEscapeCharacterCount(count);
	}
	
	public void writeHEMEscapeCharHex(String escapeChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMEscapeCharHex(escapeChar);
	}
	public void setHEMEscapeCharHex(String escapeChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMEscapeCharHex(escapeChar);
		getHEMDetails().setEscapeCharacter(escapeChar);
	}
	
	public void writeHEMHWFlowControlEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMHWFlowControlEnable(enable);
	}
	public void setHEMHWFlowControlEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMHWFlowControlEnable(enable);
		getHEMDetails().setHWFlowControl(enable);
	}
	
	public void writeHEMMaxCharacters(Integer maxChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMMaxCharacters(maxChar);
	}
	public void setHEMMaxCharacters(Integer maxChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMMaxCharacters(maxChar);
		getHEMDetails().setMaxCharacters(maxChar);
	}
	
	public void writeHEMMaxRetryCount(Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMMaxRetryCount(count);
	}
	public void setHEMMaxRetryCount(Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMMaxRetryCount(count);
		getHEMDetails().setMaxRetryCount(count);
	}
	
	public void writeHEMPollEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMPollEnable(enable);
	}
	public void setHEMPollEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The cached poll flag follows the value written here, not the polling state that
		// startPolling or isPollingFinished report.
		writeHEMPollEnable(enable);
		getHEMDetails().setPollEnable(enable);
	}
	
	public void writeHEMPollIntervalTime(Integer each) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMPollIntervalTime(each);
	}
	public void setHEMPollIntervalTime(Integer each) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMPollIntervalTime(each);
		getHEMDetails().setPollInterval(each);
	}
	
	public void writeHEMPollLatency(Integer timePerChannel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMPollLatency(timePerChannel);
	}
	public void setHEMPollLatency(Integer timePerChannel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMPollLatency(timePerChannel);
		getHEMDetails().setPollLatency(timePerChannel);
	}
	
	public void writeHEMRequestAckEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMRequestAckEnable(enable);
	}
	public void setHEMRequestAckEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMRequestAckEnable(enable);
		getHEMDetails().setRequestACKEnable(enable);
	}
	
	public void writeHEMSendCharAndEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMSendCharAndEnable(enable);
	}
	public void setHEMSendCharAndEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMSendCharAndEnable(enable);
		getHEMDetails().setSendCharAndEnable(enable);
	}
	
	public void writeHEMSendCharEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMSendCharEnable(enable);
	}
	public void setHEMSendCharEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMSendCharEnable(enable);
		getHEMDetails().setSendCharacterEnable(enable);
	}
	
	public void writeHEMSendCharHex(String sendChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMSendCharHex(sendChar);
	}
	public void setHEMSendCharHex(String sendChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMSendCharHex(sendChar);
		getHEMDetails().setSendCharacter(sendChar);
	}
	
	public void writeHEMSleepTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setHEMSleepTimeout(timeout);
	}
	public void setHEMSleepTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeHEMSleepTimeout(timeout);
		getHEMDetails().setSleepTimeout(timeout);
	}
	
	
	// individual ssm set functions
	public void writeSSMBaud(String channel, Integer baud) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Like the HEM writes, this changes nothing in ssmMap. The channel name goes to the proxy
		// exactly as given and is not trimmed.
		proxy.setSSMBaud(channel, baud);
	}
	public void setSSMBaud(String channel, Integer baud) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The write goes first with the untrimmed name. getSSMDetails then trims the name, and if
		// no description is cached it blocks in readSSMDetails until the instrument delivers one.
		writeSSMBaud(channel, baud);
		getSSMDetails(channel).setBaud(baud);
	}
	
	public void writeSSMCharTimeout(String channel, Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMCharTimeout(channel, timeout);
	}
	public void setSSMCharTimeout(String channel, Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMCharTimeout(channel, timeout);
		getSSMDetails(channel).setCharacterTimeout(timeout);
	}
	
	public void writeSSMCharTimeoutEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMCharTimeoutEnable(channel, enable);
	}
	public void setSSMCharTimeoutEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMCharTimeoutEnable(channel, enable);
		getSSMDetails(channel).setCharacterTimeoutEnable(enable);
	}
	
	public void writeSSMDisplayAckEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMDisplayAckEnable(channel, enable);
	}
	public void setSSMDisplayAckEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMDisplayAckEnable(channel, enable);
		getSSMDetails(channel).setDisplayACKEnable(enable);
	}
	
	public void writeSSMDisplayNAckEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMDisplayNAckEnable(channel, enable);
	}
	public void setSSMDisplayNAckEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMDisplayNAckEnable(channel, enable);
		getSSMDetails(channel).setDisplayNACKEnable(enable);
	}
	
	public void writeSSMEscapeCharCount(String channel, Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMEscapeCharCount(channel, count);
	}
	public void setSSMEscapeCharCount(String channel, Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMEscapeCharCount(channel, count);
		getSSMDetails(channel).setEscapeCharacterCount(count);
	}
	
	public void writeSSMEscapeCharHex(String channel, String escapeChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMEscapeCharHex(channel, escapeChar);
	}
	public void setSSMEscapeCharHex(String channel, String escapeChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMEscapeCharHex(channel, escapeChar);
		getSSMDetails(channel).setEscapeCharacter(escapeChar);
	}
	
	public void writeSSMGID(String channel, Integer number, Integer gid) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMGID(channel, number, gid);
	}
	public void setSSMGID(String channel, Integer number, Integer gid) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMGID(channel, number, gid);
		// May block in readSSMDetails when the channel has no cached description yet.
		SSMDescription ssmDescription = getSSMDetails(channel);
		
		// 1 sets GID1 and 2 sets GID2; any other number, 0 or 4 for example, sets GID3. A null
		// number throws NullPointerException on unboxing, and by then the write has already been
		// sent.
		if (number == 1) ssmDescription.setGID1(gid);
		else if (number == 2) ssmDescription.setGID2(gid);
		else ssmDescription.setGID3(gid);
	}
	
	public void writeSSMMaxCharacters(String channel, Integer maxChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMMaxCharacters(channel, maxChar);
	}
	public void setSSMMaxCharacters(String channel, Integer maxChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMMaxCharacters(channel, maxChar);
		getSSMDetails(channel).setMaxCharacters(maxChar);
	}
	
	public void writeSSMMaxRetryCount(String channel, Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMMaxRetryCount(channel, count);
	}
	public void setSSMMaxRetryCount(String channel, Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMMaxRetryCount(channel, count);
		getSSMDetails(channel).setMaxRetryCount(count);
	}
	
	public void writeSSMRequestAckEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMRequestAckEnable(channel, enable);
	}
	public void setSSMRequestAckEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMRequestAckEnable(channel, enable);
		getSSMDetails(channel).setRequestACKEnable(enable);
	}
	
	public void writeSSMSendCharAndEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMSendCharAndEnable(channel, enable);
	}
	public void setSSMSendCharAndEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMSendCharAndEnable(channel, enable);
		getSSMDetails(channel).setSendCharAndEnable(enable);
	}
	
	public void writeSSMSendCharEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMSendCharEnable(channel, enable);
	}
	public void setSSMSendCharEnable(String channel, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMSendCharEnable(channel, enable);
		getSSMDetails(channel).setSendCharacterEnable(enable);
	}
	
	public void writeSSMSendCharHex(String channel, String sendChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMSendCharHex(channel, sendChar);
	}
	public void setSSMSendCharHex(String channel, String sendChar) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMSendCharHex(channel, sendChar);
		getSSMDetails(channel).setSendCharacter(sendChar);
	}
	
	public void writeSSMSleepTimeout(String channel, Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setSSMSleepTimeout(channel, timeout);
	}
	public void setSSMSleepTimeout(String channel, Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		writeSSMSleepTimeout(channel, timeout);
		getSSMDetails(channel).setSleepTimeout(timeout);
	}
	
	
	// proxy driver polling
	public void startSSMDiscovery() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Discovery and polling are passed through as separate start and finished calls. Nothing
		// here waits, unlike readSSMDetails, so callers check isSSMDiscoveryFinished or
		// isPollingFinished themselves.
		proxy.startSSMDiscovery();
	}
	public Boolean isSSMDiscoveryFinished() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.isSSMDiscoveryFinished();
	}
	
	
	public void startPolling() throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.startPolling();
	}
	public Boolean isPollingFinished() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.isPollingFinished();
	}
	public Object[] getPollingResults() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Returned exactly as the proxy gives it; nothing is stored in the HEM or SSM
		// descriptions.
		return proxy.getPollingResults();
	}
	
	public Double readHEMBatteryVoltage() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Always asks the instrument, then stores the value in the cached description so that
		// getHEMBatteryVoltage returns it later without a proxy call.
		Double volt = proxy.getHEMBatteryVoltage();
		getHEMDetails().setBatteryVoltage(volt);
		return volt;
	}
	
	public Double readSSMBatteryVoltage(String channel) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The channel goes to the proxy untrimmed, while the cache update below trims it.
		Double volt = proxy.getSSMBatteryVoltage(channel);
		getSSMDetails(channel).setBatteryVoltage(volt);
		return volt;
	}
	
	public Double getHEMBatteryVoltage() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Returns the cached value. It contacts the instrument only when no HEM description is
		// cached yet, so the value can be older than a readHEMBatteryVoltage.
		return getHEMDetails().getBatteryVoltage();
	}
	
	public Double getSSMBatteryVoltage(String channel) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Same as getHEMBatteryVoltage for one channel; an uncached channel blocks in
		// readSSMDetails.
		return getSSMDetails(channel).getBatteryVoltage();
	}
	
	public LocalDateTime getHEMTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Not cached: each call asks the instrument.
		return proxy.getHEMTime();
	}
	
	public void setHEMTime(LocalDateTime time) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Unlike the other HEM setters, nothing is written into the cached description.
		proxy.setHEMTime(time);
	}
	
	public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException {
        return proxy.isSimulated();
    }
}
