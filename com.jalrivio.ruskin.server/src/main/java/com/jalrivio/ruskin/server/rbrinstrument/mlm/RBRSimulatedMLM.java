/*
 * Simulates a hub instrument for the server without real hardware: it keeps the hub's settings in
 * fields copied from a HEMDescription and holds ten simulated SSMs, each reached by using its
 * serial ID as the channel name. Hub getters and setters read and write those fields directly,
 * while channel calls find the SSM whose serial ID equals the channel and forward to it. Most
 * calls stamp lastSpokenTo with the current time, and the last-heard and last-spoken getters both
 * report that one field. Connection state is a single selected channel plus its SSM, switched by
 * connectToInstrument and probed by isConnectedToInstrument. After construction, initialise
 * reports the instrument to MLMServerModel as found and shutdown reports it lost; the start and
 * finished pairs for discovery, polling and details answer as finished at once.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.Date;

import org.apache.log4j.Logger;

public class RBRSimulatedMLM implements IProtocol, IRBRMLM
	{

		private Logger debugLogger = Log4JLogger.getServerLogger();
		/**
		 * The transport passed to this instance's constructor. isConnectedViaNetwork and the SSMs
		 * built by this simulator use it.
		 */
		private ITransport transport;
		private Boolean isPublic;
		private Boolean isKeptAwake;
		private String hardwareVersion;
		private String model;
		private String serialID;
		private Double firmwareVersion;
		private Integer baud;
		private Double sleepTimeout;
		private Double channelTimeout;
		private Double batteryVoltage;
		private Boolean hardwareFlowControlEnable;
		private Boolean pollEnable;
		private Integer pollIntervalTime;
		private Integer pollLatency;
		private Integer maxRetryCount;
		private Integer maxCharacters;
		private String sendCharHex;
		private Boolean sendChar;
		private Boolean sendCharAndEnable;
		private Double charTimeout;
		private Boolean charTimeoutEnable;
		private String escapeCharHex;
		private Integer escapeCharCount;
		private Boolean requestAckEnable;
		private Boolean displayAckEnable;
		private Boolean displayNAckEnable;
		/**
		 * Simulated hub clock, which is not copied from the description; it starts null and is set
		 * only by getHEMClock or setHEMClock.
		 */
		private Date hemClock;
		/**
		 * Server-side model built at the end of the constructor around this instance; initialise
		 * and shutdown report this simulator to it as found and lost.
		 */
		public IRBRIntrumentDetection serverMLMModel;

		/**
		 * Serial ID of the currently selected SSM, or null when none is selected;
		 * connectToInstrument sets and clears it together with connectedSSM, so the two are either
		 * both null or both set.
		 */
		private String connectedToChannel = null;

		private RBRSimulatedSSM connectedSSM = null;

		/**
		 * The simulated SSMs, ten after a complete constructor run; their serial IDs are the
		 * channel names that every channel-taking method matches with equals. It stays null if the
		 * description was incomplete.
		 */
		private RBRSimulatedSSM[] ssmList = null;
		
		/**
		 * Time of the most recent call that stamps it; it is null until such a call, so
		 * getLastHeardFrom and getLastSpokenTo can return null right after construction.
		 */
		protected Date lastSpokenTo;

		/**
		 * Copies each hub setting from the description, then builds the SSMs and the server model
		 * in that order; the hub clock is left unset.
		 */
		public RBRSimulatedMLM(HEMDescription hemDetails, ITransport connection)
			{
				
				transport = connection;
				
				// Only a complete description yields a usable instance: the early return below
				// leaves ssmList and serverMLMModel null, and the methods that use them
				// dereference them directly.
				if(hemDetails.isComplete())
					{
						this.model = hemDetails.getModel();
						this.serialID = hemDetails.getSerialNumber();
						this.firmwareVersion = hemDetails.getFirmwareVersion();
						this.hardwareVersion = hemDetails.getHWVersion();
						this.baud = hemDetails.getBaud();
						this.sleepTimeout = hemDetails.getSleepTimeout();
						this.channelTimeout = hemDetails.getChannelTimeout();
						this.batteryVoltage = hemDetails.getBatteryVoltage();
						this.hardwareFlowControlEnable = hemDetails.getHWFlowControl();
						this.pollEnable = hemDetails.getPollEnable();
						this.pollIntervalTime = hemDetails.getPollInterval();
						this.pollLatency = hemDetails.getPollLatency();
						this.maxRetryCount = hemDetails.getMaxRetryCount();
						this.maxCharacters = hemDetails.getMaxCharacters();
						this.sendCharHex = hemDetails.getSendCharacter();
						this.sendChar = hemDetails.getSendCharacterEnable();
						this.sendCharAndEnable = hemDetails.getSendCharAndEnable();
						this.charTimeout = hemDetails.getCharacterTimeout();
						this.charTimeoutEnable = hemDetails.getCharacterTimeoutEnable();
						this.escapeCharHex = hemDetails.getEscapeCharacter();
						this.escapeCharCount = hemDetails.getEscapeCharacterCount();
						this.requestAckEnable = hemDetails.getRequestACKEnable();
						this.displayAckEnable = hemDetails.getDisplayACKEnable();
						this.displayNAckEnable = hemDetails.getDisplayNACKEnable();
					}
				else
					{
						debugLogger.error("ID appears to be missing stuff");
						return;
					}
				
				// Each SSM is given the shared transport, and the pause after each one makes
				// construction take at least 2 seconds (10 × 200 ms).
				ssmList = new RBRSimulatedSSM[10];
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						ssmList[counter] = new RBRSimulatedSSM(transport);
						try
							{
								Thread.sleep(200);
							}
						catch(InterruptedException e)
							{
								// An interrupt only cuts that pause short and is logged; the loop
								// goes on building the rest, and the thread's interrupt status
								// stays cleared.
								debugLogger.error(e.getMessage());
							}
					}

				isKeptAwake = false;
				// Built last, after the SSMs and isKeptAwake are set, so the model is handed a
				// fully built instance.
				serverMLMModel = new MLMServerModel(this);
		}

		/**
		 * Meant to run after construction; it tells the server model the instrument was found, and
		 * any InstrCommException from that is only logged, so the caller never sees the failure.
		 */
		public void initialise()
			{
				try
					{
						serverMLMModel.instrumentFound();
					}
				catch(InstrCommException e)
					{
						debugLogger.error(e.getMessage());
					}
		}

		@Override
		public String[] getSupportedChannels()
			{
				// Returns the SSM serial IDs in ssmList order; these strings are the channel names
				// the other channel methods accept.
				String[] ssmSerialNumberList = new String[ssmList.length];
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						ssmSerialNumberList[counter] = ssmList[counter].getSerialID();
					}

				return ssmSerialNumberList;
		}

		@Override
		public Boolean isConnected()
			{
				// Always reports a live link and stamps lastSpokenTo as if the hub had answered.
				this.lastSpokenTo = new Date();
				
				return true;
		}

		@Override
		public void shutdown()
			{
				// Reports the instrument lost to the server model; any selected SSM is left
				// selected and is not disconnected here.
				this.serverMLMModel.instrumentLost();
		}

		@Override
		public Date getLastHeardFrom()
			{
				// This and getLastSpokenTo return the same field, so heard-from and spoken-to
				// times are always equal in the simulator.
				return lastSpokenTo;
		}

		@Override
		public Date getLastSpokenTo()
			{
				return lastSpokenTo;
			}
		

		@Override
		public String getInstrumentName()
			{
				lastSpokenTo = new Date();
				// Joins model and serial with one space, for example model "MLM" and serial "123"
				// give "MLM 123"; serialID.toString() throws NullPointerException if the serial is
				// null.
				return (this.model + " " + this.serialID.toString());
		}

		@Override
		public Boolean getWakeupFirst()
			{
				// Wake-up preference is not modelled: this returns null and setWakeupFirst stores
				// nothing.
				return null;
		}

		@Override
		public Boolean isPublic()
			{
				return null;
		}

		@Override
		public void setWakeupFirst(Boolean wakeupFirst)
			{

		}

		/**
		 * Selects and connects a channel in two steps. A call for a channel that is not selected
		 * drops any other selected SSM, selects the SSM whose serial ID matches, and returns false
		 * without connecting. A repeat call for the same channel, while that SSM reports not
		 * connected, returns the result of its connectToLogger. If it already reports connected,
		 * the loop reselects the same SSM and false is returned. The timeout is ignored.
		 */
		@Override
		public Boolean connectToInstrument(String channelName,
					@SuppressWarnings("unused") int timeout)
			{
				if(connectedToChannel != null)
					{
						if(connectedToChannel.equals(channelName))
							{
								if(connectedSSM.isConnectedToLogger() == false)
									return 	connectedSSM.connectToLogger();
							}
						else
							{
								// Switching channels disconnects the old SSM before the lookup, so
								// only one SSM is ever selected at a time.
								connectedSSM.disconnectFromLogger();
								connectedToChannel = null;
								connectedSSM = null;
							}

					}
				// There is no break, so with duplicate serial IDs the last match is selected; an
				// unknown channel leaves nothing selected.
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channelName))
							{
								connectedToChannel = ssmList[counter].getSerialID();
								connectedSSM = ssmList[counter];
							}
					}
				return false;
		}

		@Override
		public HEMDescription getHEMDetails()
			{
				this.lastSpokenTo = new Date();
				
				// A new description is built on each call from the current fields, so values
				// stored by the setters appear in the next call; developer version is always
				// reported as false.
				HEMDescription MLMDetails = new HEMDescription();
				
				MLMDetails.setModel(this.model);
				MLMDetails.setSerialNumber(this.serialID);
				MLMDetails.setFirmwareVersion(this.firmwareVersion);
				MLMDetails.setDeveloperVersion(false);
				MLMDetails.setBaud(this.baud);
				MLMDetails.setHWVersion(this.hardwareVersion);
				MLMDetails.setSleepTimeout(this.sleepTimeout);
				MLMDetails.setBatteryVoltage(this.batteryVoltage);
				MLMDetails.setCharacterTimeout(this.charTimeout);
				MLMDetails.setCharacterTimeoutEnable(this.charTimeoutEnable);
				MLMDetails.setDisplayACKEnable(this.displayAckEnable);
				MLMDetails.setDisplayNACKEnable(this.displayNAckEnable);
				MLMDetails.setEscapeCharacterCount(this.escapeCharCount);
				MLMDetails.setEscapeCharacter(this.escapeCharHex);
				MLMDetails.setMaxCharacters(this.maxCharacters);
				MLMDetails.setMaxRetryCount(this.maxRetryCount);
				MLMDetails.setRequestACKEnable(this.requestAckEnable);
				MLMDetails.setSendCharacterEnable(this.sendChar);
				MLMDetails.setSendCharAndEnable(this.sendCharAndEnable);
				MLMDetails.setSendCharacter(this.sendCharHex);
				MLMDetails.setHWFlowControl(this.hardwareFlowControlEnable);

				MLMDetails.setPollEnable(this.pollEnable);
				MLMDetails.setPollInterval(this.pollIntervalTime);
				MLMDetails.setPollLatency(this.pollLatency);
				MLMDetails.setChannelTimeout(this.channelTimeout);
				
				return MLMDetails;
		}

		@Override
		public Double getHEMFirmwareVersion()
			{
				this.lastSpokenTo = new Date();
				return firmwareVersion;
		}

		@Override
		public String getHEMModel()
			{
				this.lastSpokenTo = new Date();
				return model;
		}

		@Override
		public String getHEMSerialID()
			{
				this.lastSpokenTo = new Date();
				return serialID;
		}

		@Override
		public SSMDescription getSSMDetails(String channel)
			{
				this.lastSpokenTo = new Date();
				// Returns the details of the first SSM whose serial ID equals the channel, or null
				// when none matches; the SSMDescription comes from that SSM.
				for(int counter2 = 0; counter2 < ssmList.length; counter2++)
					{
						if(ssmList[counter2].getSerialID().equals(channel))
							{
								return ssmList[counter2].getSSMDetails();
							}
					}
				return null;
	
		}

		@Override
		public Integer getSSMBaud(String channel)
			{
			
				this.lastSpokenTo = new Date();
			
				for(int counter2 = 0; counter2 < ssmList.length; counter2++)
					{
						if(ssmList[counter2].getSerialID().equals(channel))
							{
								return ssmList[counter2].getBaudRate();
							}
					}
				return null;
		}

		@Override
		public Integer getHEMBaud()
			{
			
				this.lastSpokenTo = new Date();
				
				return baud;
		}

		@Override
		public Double getHEMChannelTimeout()
			{
			
				this.lastSpokenTo = new Date();
				
				return channelTimeout;
		}
		
		@Override
		public Double getHEMSleepTimeout()
			{
			
				this.lastSpokenTo = new Date();
				
				return sleepTimeout;
		}

		@Override
		public void setHEMSleepTimeout(Double timeout)
			{
			
				this.lastSpokenTo = new Date();
				
				// Hub setters store the value directly with no range check, so any value, null
				// included, is returned by the matching getter and by getHEMDetails.
				this.sleepTimeout = timeout;
		}

		@Override
		public void setHEMChannelTimeout(Double timeout)
			{
			
				this.lastSpokenTo = new Date();
				
				this.channelTimeout = timeout;
			}

		@Override
		public void setSSMBaud(String channel, Integer baud)
			{
			
				this.lastSpokenTo = new Date();
				
				// Channel setters walk the whole list without stopping, so every SSM with a
				// matching serial ID is changed and a channel matching none is silently ignored;
				// the other setSSM methods below follow the same pattern.
				for(int counter2 = 0; counter2 < ssmList.length; counter2++)
					{
						if(ssmList[counter2].getSerialID().equals(channel))
							{
								ssmList[counter2].setBaudRate(baud);
							}
					}
		}

		@Override
		public void setSSMSleepTimeout(String channel, Double timeout)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter2 = 0; counter2 < ssmList.length; counter2++)
					{
						if(ssmList[counter2].getSerialID().equals(channel))
							{
								ssmList[counter2].setSleepTimeout(timeout);
							}
					}
		}

		/**
		 * Reports a channel's state as a code: 0 when the channel is not the selected one, 1 when
		 * the selected SSM's connectToLogger returns true, 2 when it returns false. Each query
		 * calls connectToLogger, not isConnectedToLogger, so repeated queries keep trying to
		 * connect.
		 */
		public Integer isConnectedToInstrument(String channel)
			{
			
				this.lastSpokenTo = new Date();
				
				// The null check comes first so the unselected state returns 0 without touching
				// connectedSSM, which is null then.
				if((connectedToChannel != null) && (connectedToChannel.equals(channel)))
					{
						if(connectedSSM.connectToLogger() == true)
							{
									return 1;
							}	
						else
							{
								return 2;
							}
					}
				else
					{
						return 0;
					}
		}

		@Override
		public Boolean isGetSSMDetailsFinished(@SuppressWarnings("unused")
		String channel)
			{

				// Detail fetching completes at once here: startGettingSSMDetails only stamps the
				// time, and this always answers true.
				this.lastSpokenTo = new Date();
				
				return true;
		}

		public void startConnectingToInstrument(String channel)
			{
				this.lastSpokenTo = new Date();
				
				// The 2000 timeout is ignored and the Boolean result is dropped; because the first
				// call for a channel only selects it, a later isConnectedToInstrument query is
				// what calls connectToLogger.
				this.connectToInstrument(channel, 2000);
		}

		@Override
		public void startGettingSSMDetails(@SuppressWarnings("unused")
		String channel)
			{
				this.lastSpokenTo = new Date();
				
			}

		public void startSetSSMDetails(@SuppressWarnings("unused")
		String channel, @SuppressWarnings("unused")
		Integer ID4, @SuppressWarnings("unused")
		Integer channelValue)
			{
				// Accepts the request and stamps the time; none of the arguments change any state.
				this.lastSpokenTo = new Date();
					
			}

		public void startDiscovery()
			{
				this.lastSpokenTo = new Date();
				
			}

		@Override
		public void setSSMCharTimeout(String channel, Double timeout)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setCharTimeout(timeout);
							}
					}
		}

		@Override
		public void setSSMCharTimeoutEnable(String channel, Boolean enable)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setCharTimeoutEnable(enable);
							}
					}
		}

		@Override
		public void setSSMEscapeCharCount(String channel, Integer count)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setEscapeCharCount(count);
							}
					}
		}

		@Override
		public void setSSMEscapeCharHex(String channel, String charHexValue)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setEscapeCharHex(charHexValue);
							}
					}
		}

		@Override
		public void setSSMLoggerIDEnable(String channel, Boolean enable)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setLoggerIDEnable(enable);
							}
					}
		}

		@Override
		public void setSSMMaxCharacters(String channel, Integer count)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setMaxCharacters(count);
							}
					}
		}

		@Override
		public void setSSMMaxRetryCount(String channel, Integer count)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setMaxRetryCount(count);
							}
					}
		}

		@Override
		public void setSSMSendCharAndEnable(String channel, Boolean enable)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setSendCharAndEnable(enable);
							}
					}
		}

		@Override
		public void setSSMSendCharEnable(String channel, Boolean enable)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setSendChar(enable);
							}
					}
		}

		@Override
		public void setSSMSendCharHex(String channel, String charHexValue)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setSendCharHex(charHexValue);
							}
					}
		}

		@Override
		public void setSSMDisplayAckEnable(String channel, Boolean enable)
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setDisplayAckEnable(enable);
							}
					}
		}

		@Override
		public void setSSMDisplayNAckEnable(String channel, Boolean enable)
			{
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setDisplayNackEnable(enable);
							}
					}
		}

		@Override
		public void setSSMRequestAckEnable(String channel, Boolean enable)
			{
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								ssmList[counter].setRequestAckEnable(enable);
							}
					}
		}

		@Override
		public void setHEMCharTimeout(Double timeout)
			{
				this.lastSpokenTo = new Date();
				
				charTimeout = timeout;
		}

		@Override
		public void setHEMCharTimeoutEnable(Boolean enable)
			{
				this.lastSpokenTo = new Date();
				
				charTimeoutEnable = enable;
		}

		@Override
		public void setHEMDisplayAckEnable(Boolean enable)
			{
			
				this.lastSpokenTo = new Date();
				
				displayAckEnable = enable;
		}

		@Override
		public void setHEMDisplayNAckEnable(Boolean enable)
			{
			
				this.lastSpokenTo = new Date();
				
				displayNAckEnable = enable;
		}

		@Override
		public void setHEMEscapeCharCount(Integer count)
			{
			
				this.lastSpokenTo = new Date();
				
				escapeCharCount = count;
		}

		@Override
		public void setHEMEscapeCharHex(String charHex)
			{
			
				this.lastSpokenTo = new Date();
				
				escapeCharHex = charHex;
		}

		@Override
		public void setHEMMaxCharacters(Integer count)
			{
			
				this.lastSpokenTo = new Date();
				
				maxCharacters = count;
		}

		@Override
		public void setHEMMaxRetryCount(Integer count)
			{
			
				this.lastSpokenTo = new Date();
				
				maxRetryCount = count;
		}

		@Override
		public void setHEMPollEnable(Boolean pollEnable)
			{
			
				this.lastSpokenTo = new Date();
				
				this.pollEnable = pollEnable;
		}

		@Override
		public void setHEMPollIntervalTime(Integer interval)
			{
			
				this.lastSpokenTo = new Date();
				
				pollIntervalTime = interval;
		}

		@Override
		public void setHEMRequestAckEnable(Boolean enable)
			{
				this.lastSpokenTo = new Date();
				
				requestAckEnable = enable;
			}

		@Override
		public void setHEMSendCharAndEnable(Boolean enable)
			{
			
				this.lastSpokenTo = new Date();
				
				sendCharAndEnable = enable;
			}

		@Override
		public void setHEMSendCharEnable(Boolean enable)
			{
			
				this.lastSpokenTo = new Date();
				
				sendChar = enable;
			}

		@Override
		public void setHEMSendCharHex(String charHex)
			{
			
				this.lastSpokenTo = new Date();
				
				sendCharHex = charHex;
			}

		@Override
		public void setHEMBaud(Integer baudRate) throws InstrCommException
			{
			
				this.lastSpokenTo = new Date();
				
				baud = baudRate;
		}

		@Override
		public Date getHEMClock() throws InstrCommException
			{
				this.lastSpokenTo = new Date();
				
				// The clock is set to the current time on first read and then returned unchanged,
				// so it does not advance between reads; after setHEMClock with null, the next read
				// restarts it from the current time.
				if(hemClock == null)
					{
						hemClock = new Date();
					}
				return hemClock;
		}

		@Override
		public void setHEMClock(Date dateTime) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
			
				this.lastSpokenTo = new Date();
				
				// Stores the caller's Date object itself, so later changes to that object show up
				// in getHEMClock.
				hemClock = dateTime;
		}

		@Override
		public void setHEMHardwareFlowControlEnable(Boolean enable)
			{
				this.lastSpokenTo = new Date();
				
				hardwareFlowControlEnable = enable;
		}

		@Override
		public void setSSMGID(String channel, Integer groupIndex, Integer group)
			{
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								// Both the group index and the group value are forwarded unchanged
								// to each matching SSM.
								ssmList[counter].setGID(groupIndex, group);
							}
					}
				
		}

		@Override
		public Boolean isSSMDiscoveryFinished() throws InstrCommException
			{
			
				this.lastSpokenTo = new Date();
				
				// Discovery finishes immediately: startSSMDiscovery only stamps the time and this
				// always answers true, leaving the SSMs from the constructor as the set found.
				return true;
		}

		@Override
		public void startSSMDiscovery()
			{
				this.lastSpokenTo = new Date();
				
		}

		@Override
		public void setHEMPollLatency(Integer latency) throws InstrCommNullReturnException, InstrCommUnknownCommandException
			{
		
				this.lastSpokenTo = new Date();
				
				pollLatency = latency;
			}

		public Boolean closeSSMConnection(@SuppressWarnings("unused")
		Integer channelNumber) throws InstrCommNullReturnException, InstrCommUnknownCommandException
			{
			
				this.lastSpokenTo = new Date();
				
				// Closing and opening by channel number always succeed and ignore the number;
				// neither touches the selected channel kept by connectToInstrument.
				return true;
		}

		public Boolean openSSMConnection(@SuppressWarnings("unused")
		Integer channelNumber) throws InstrCommNullReturnException, InstrCommUnknownCommandException
			{
			
				this.lastSpokenTo = new Date();
				
				return true;
			}

		@Override
		public Object[] getPollingResults()
			{
					
				this.lastSpokenTo = new Date();
				
				// Fixed sample polling record
				Object[] pollingResults = {"TIM 100528155705 8.3936 10.1095 FET"};
						
				// Each call returns a new one-element array holding the same fixed record,
				// whatever the hub settings are.
				return pollingResults;			
		}

		@Override
		public Boolean isPollingFinished() throws InstrCommException
			{
			
				this.lastSpokenTo = new Date();
				
				// Always true, so a polling cycle counts as complete as soon as startPolling
				// returns.
				return true;
		}

		@Override
		public void startPolling()
			{
				this.lastSpokenTo = new Date();
				
		}

		@Override
		public Double getHEMBatteryVoltage() throws InstrCommException
			{
				// Returns the voltage copied from the description; unlike most calls, this one
				// does not stamp lastSpokenTo.
				return batteryVoltage;
		}

		@Override
		public Double getSSMBatteryVoltage(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
			
				this.lastSpokenTo = new Date();
				
				for(int counter = 0; counter < ssmList.length; counter++)
					{
						if(ssmList[counter].getSerialID().equals(channel))
							{
								// Returns the voltage of the first SSM whose serial ID matches, or
								// null for an unknown channel.
								return ssmList[counter].getSSMBatteryVoltage();
							}
					}
				return null;					
		}

		@Override
		public Double getSSMBHardwareVersion(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				// Returns null for every channel and does not stamp lastSpokenTo; the per-channel
				// getters from here through getSSMSendCharHex behave the same way.
				return null;
		}

		@Override
		public Double getSSMCharTimeout(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Boolean getSSMCharTimeoutEnable(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Boolean getSSMDisplayAckEnable(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Boolean getSSMDisplayNAckEnable(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Integer getSSMEscapeCharCount(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public String getSSMEscapeCharHex(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Integer getSSMGroupID(String channel, Integer groupIndex) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public String getSSMLoggerID(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Boolean getSSMLoggerIDEnable(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Integer getSSMMaxCharacters(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Integer getSSMMaxRetryCount(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Boolean getSSMRequestAckEnable(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Boolean getSSMSendChar(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Boolean getSSMSendCharAndEnable(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public String getSSMSendCharHex(String channel) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
			{
				return null;
		}

		@Override
		public Boolean isConnectedViaNetwork()
			{
				// This delegates to the connection passed to this instance's constructor.
				return transport.isConnectedViaNetwork();
			}
		
		@Override
		public boolean isPingingEnabled() 
			{
				// Always false, so the simulator reports pinging as off; setFSMOKToPing accepts
				// its flag and stores nothing.
				return false;
			}

		@Override
		public void setFSMOKToPing(boolean ok) 
			{			
			}
}
