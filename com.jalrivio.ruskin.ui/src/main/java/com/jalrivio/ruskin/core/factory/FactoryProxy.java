/*
 * Exposes the factory-level instrument operations to the UI through remote calls made with
 * clientAsyncExec, which is inherited from LoggerProxy. The calls fall into a few groups:
 * capability and level queries, capability and option setters, configuration-table and modem
 * writes, and a front-end card interrogation set of calls. The class has no fields of its own, so
 * calls share no client-side state. It does not enforce any order between calls, for example
 * between the setters and the write methods. Any such sequencing is left to the caller and the
 * remote side.
 */
package com.jalrivio.ruskin.core.factory;

import com.jalrivio.ruskin.core.logger.LoggerProxy;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import java.net.MalformedURLException;

/**
 * This proxy class extends {@link LoggerProxy} and implements all instrument
 * functionality specific to factory use.
 * 
 * @see LoggerProxy
 * 
 */
public class FactoryProxy extends LoggerProxy {

	/**
	 * Constructs a new proxy for the given port offset on the appliance at the
	 * given host address.
	 * 
	 * @param hoststr
	 *            The host address.
	 * @param portOffset
	 *            The port offset of the proxy instance.
	 * @throws MalformedURLException
	 */
	public FactoryProxy(String hoststr, int portOffset)
			throws MalformedURLException {
		// All connection setup happens in the superclass. This class adds no fields, so a
		// FactoryProxy differs from a LoggerProxy only in the extra remote calls below.
		super(hoststr, portOffset);
	}
	
	// //////////////
	// Main methods
	// //////////////

	public boolean factoryIsCapableFrontEndComms() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		// Every method in this class forwards to clientAsyncExec in the same way. The remote name
		// is "RBRInstrument." plus the Java method name, the arguments go in an Object array in
		// parameter order (the inherited empty when there are none), and the last argument is
		// always RPC_TIMEOUT (13000). Nothing is caught here, so the three RBR exceptions reach the caller as
		// thrown. Casting the result to primitive boolean unboxes it: a null reply throws
		// NullPointerException and a non-Boolean reply throws ClassCastException.
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableFrontEndComms", empty,
				RPC_TIMEOUT);
	}

	public Integer getInstrumentSampleConversionDelay()
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Casting to the boxed Integer lets a null reply come back as null instead of throwing. A
		// reply of any other type still throws ClassCastException.
		return (Integer) clientAsyncExec(
				"RBRInstrument.getInstrumentSampleConversionDelay", empty,
				RPC_TIMEOUT);
	}

	public boolean factoryIsCapableBatteryReadout() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Because the result is unboxed, callers get a plain true or false and never a null to
		// check.
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableBatteryReadout", empty,
				RPC_TIMEOUT);
	}

	public boolean factoryIsCapableAveraging() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableAveraging", empty,
				RPC_TIMEOUT);
	}

	public Boolean factoryIsCapableProfiling() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// The return type is Boolean but the cast is to primitive boolean, so the value is unboxed
		// and then autoboxed again. A null reply throws NullPointerException here instead of
		// returning null, unlike factoryHasPuck and the other (Boolean) casts further down.
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableProfiling", empty,
				RPC_TIMEOUT);
	}

	public Boolean factoryIsCapableThresholding() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Same unboxing as factoryIsCapableProfiling, so this never returns null even though its
		// declared type allows it. The same holds for each Boolean-returning factoryIsCapable
		// method up to factoryIsCapableExtPower.
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableThresholding", empty,
				RPC_TIMEOUT);
	}

	public Boolean factoryIsCapableHysteresis() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableHysteresis", empty,
				RPC_TIMEOUT);
	}

	public Boolean factoryIsCapableHFsampling() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableHFsampling", empty,
				RPC_TIMEOUT);
	}

	public Boolean factoryIsCapableWaves() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableWaves", empty, RPC_TIMEOUT);
	}

	public Boolean factoryIsCapableEngUnits() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableEngUnits", empty,
				RPC_TIMEOUT);
	}

	public Boolean factoryIsCapableModemCtr() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableModemCtr", empty,
				RPC_TIMEOUT);
	}

	public Boolean factoryIsCapablePuck() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return (boolean) clientAsyncExec("RBRInstrument.factoryIsCapablePuck",
				empty, RPC_TIMEOUT);
	}

	public Boolean factoryIsCapableRealtime() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableRealtime", empty,
				RPC_TIMEOUT);
	}

	public Boolean factoryIsCapableExtPower() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableExtPower", empty,
				RPC_TIMEOUT);
	}

	public Integer[] getInstrumentChannelAddresses() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// This initial null never reaches the caller, because it is either replaced below or an
		// exception leaves the method first.
		Integer[] ret = null;

		// The reply must be an array. Any other non-null type throws ClassCastException at this
		// cast.
		Object[] xml_ret = (Object[]) clientAsyncExec(
				"RBRInstrument.getInstrumentChannelAddresses", empty,
				RPC_TIMEOUT);
		// A null reply throws NullPointerException when length is read. An empty reply array
		// yields an empty Integer array, not null.
		ret = new Integer[xml_ret.length];

		// Elements are converted one by one. A reply of {1, 2} becomes Integer[] {1, 2}, but a
		// non-Integer element throws ClassCastException part way through, and no partial array is
		// returned.
		for (int i = 0; i < ret.length; i++)
			ret[i] = (Integer) xml_ret[i];

		return ret;
	}

	public boolean factoryHasHysteresis() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Unboxed like factoryIsCapableFrontEndComms, so a null reply throws instead of returning
		// false.
		return (boolean) clientAsyncExec(
				"RBRInstrument.factoryHasHysteresis", empty, RPC_TIMEOUT);
	}

	public void factoryOpenFrontEndCommsChannel() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// The reply value, if any, is ignored, so this method reports a problem only through the
		// exceptions clientAsyncExec throws.
		clientAsyncExec("RBRInstrument.factoryOpenFrontEndCommsChannel", empty,
				RPC_TIMEOUT);
	}

	public String getFrontEndCard(int channelNum) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// The int is autoboxed to Integer as the only positional argument. The cast to String
		// passes a null reply through as null.
		return (String) clientAsyncExec("RBRInstrument.getFrontEndCard",
				new Object[] {channelNum}, RPC_TIMEOUT);
	}

	public void factoryInterrogateFrontEndCards() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Takes no arguments and ignores the reply, so the caller learns nothing here about
		// progress.
		clientAsyncExec("RBRInstrument.factoryInterrogateFrontEndCards", empty,
				RPC_TIMEOUT);
	}

	public void factoryStopInterrogationOfFrontEndCards()
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Same no-argument, reply-ignored pattern as factoryInterrogateFrontEndCards.
		clientAsyncExec("RBRInstrument.factoryStopInterrogationOfFrontEndCards",
				empty, RPC_TIMEOUT);
	}

	public boolean isFinishedFrontEndInterrogation() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Unboxed to primitive boolean, so a null reply throws NullPointerException.
		return (boolean) clientAsyncExec(
				"RBRInstrument.isFinishedFrontEndInterrogation", empty,
				RPC_TIMEOUT);
	}

	public Object[] retrieveFrontEndCardDetails() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Unlike getInstrumentChannelAddresses, the array is handed back as-is without converting
		// elements, so callers must cast each entry themselves.
		return (Object[]) clientAsyncExec(
				"RBRInstrument.retrieveFrontEndCardDetails", empty,
				RPC_TIMEOUT);
	}

	public Integer factoryGetCurrentPicInterrogationAddress()
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Boxed cast, so a null reply is returned as null.
		return (Integer) clientAsyncExec(
				"RBRInstrument.factoryGetCurrentPicInterrogationAddress",
				empty, RPC_TIMEOUT);
	}

	public void setFSMOKToPing(boolean mOkToPing) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// The primitive boolean is autoboxed to Boolean inside the argument array.
		clientAsyncExec("RBRInstrument.setFSMOKToPing",
				new Object[] {mOkToPing}, RPC_TIMEOUT);
	}

	public void factorySetCapableProfiling(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Each factorySetCapable method below sends its flag as the single autoboxed argument and
		// ignores the reply.
		clientAsyncExec("RBRInstrument.factorySetCapableProfiling",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableThresholding(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableThresholding",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableAveraging(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableAveraging",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableHysteresis(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableHysteresis",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableHFsampling(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableHFsampling",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableWaves(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableWaves",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableEngUnits(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableEngUnits",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableExtendedDataRange(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The flag is sent in the same way as the other setters. This class has no matching getter
		// for this capability.
		clientAsyncExec("RBRInstrument.factorySetCapableExtendedDataRange",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableModemCtr(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableModemCtr",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableRealtime(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableRealtime",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapablePuck(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapablePuck",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableMultiDropRS485(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableMultiDropRS485",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void factorySetCapableExtPower(boolean capable)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetCapableExtPower",
				new Object[] {capable}, RPC_TIMEOUT);
	}

	public void setBatteryVoltageDuringRealtimeEnabled(boolean enabled)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Same single autoboxed-flag pattern as the capability setters, with the reply ignored.
		clientAsyncExec("RBRInstrument.setBatteryVoltageDuringRealtimeEnabled",
				new Object[] {enabled}, RPC_TIMEOUT);
	}

	public void setSerialDuringRealtimeEnabled(boolean enabled)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.setSerialDuringRealtimeEnabled",
				new Object[] {enabled}, RPC_TIMEOUT);
	}

	public void factorySetEngineeringUnitsOutputEnabled(boolean enabled)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetEngineeringUnitsOutputEnabled",
				new Object[] {enabled}, RPC_TIMEOUT);
	}

	public void resetStartCharacteristics() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// No arguments and no local effect; whatever is reset lives entirely on the remote side.
		clientAsyncExec("RBRInstrument.resetStartCharacteristics", empty,
				RPC_TIMEOUT);
	}

	public void setNewStartCharacteristics() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Same no-argument pattern as resetStartCharacteristics, with the reply ignored.
		clientAsyncExec("RBRInstrument.setNewStartCharacteristics", empty,
				RPC_TIMEOUT);
	}

	public String getInstrumentIDString() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// A null reply is returned as null, while a non-String reply throws ClassCastException.
		return (String) clientAsyncExec(
				"RBRInstrument.getInstrumentIDString", empty, RPC_TIMEOUT);
	}

	public void configInstrumentIDString(String IDString)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The string goes as-is into the argument array, so a null IDString is sent as a null
		// element.
		clientAsyncExec("RBRInstrument.configInstrumentIDString",
				new Object[] {IDString}, RPC_TIMEOUT);
	}

	public void factorySetBasicConfigurationTable(char[] data) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		
		// A null data array throws NullPointerException here, before any remote call is made.
		Integer[] xml_data = new Integer[data.length];
		
		for(int ii = 0; ii < xml_data.length; ii++)
			xml_data[ii] = ((int) data[ii]);
		
		// The Integer array is wrapped in a new one-element Object array so the remote side
		// receives it as one array argument. Passing xml_data directly would make each element a
		// separate argument.
		clientAsyncExec("RBRInstrument.factorySetBasicConfigurationTable",
				new Object[] {xml_data}, RPC_TIMEOUT);
	}

	public void factorySetLoggerLatency(Integer instrumentLatency)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The boxed Integer is passed unchanged, so a null latency is sent as a null element.
		clientAsyncExec("RBRInstrument.factorySetLoggerLatency",
				new Object[] {instrumentLatency}, RPC_TIMEOUT);
	}

	public void factorySetLoggerConversionTime(Integer conversionTime)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Same pass-through as factorySetLoggerLatency, with no range check on the client side.
		clientAsyncExec("RBRInstrument.factorySetLoggerConversionTime",
				new Object[] {conversionTime}, RPC_TIMEOUT);
	}

	public void factoryWriteConfigurationTable() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Takes no arguments, so what gets written is decided entirely by the remote side.
		clientAsyncExec("RBRInstrument.factoryWriteConfigurationTable", empty,
				RPC_TIMEOUT);
	}

	public void factoryWriteAdvancedFeatureConfigTable()
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Same no-argument write pattern as factoryWriteConfigurationTable.
		clientAsyncExec("RBRInstrument.factoryWriteAdvancedFeatureConfigTable",
				empty, RPC_TIMEOUT);
	}

	public void factoryWriteSuppresstionMask() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// The remote name copies the Java method name exactly, including its spelling, so renaming
		// one without the other breaks the call.
		clientAsyncExec("RBRInstrument.factoryWriteSuppresstionMask", empty,
				RPC_TIMEOUT);
	}

	public void factoryWriteExtendedConfigurationTable()
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factoryWriteExtendedConfigurationTable",
				empty, RPC_TIMEOUT);
	}

	public void writeAutorangingInformation() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.writeAutorangingInformation", empty,
				RPC_TIMEOUT);
	}

	public void setFactoryDefaultConnectionSpeed(Integer newDefaultSpeed)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The Integer is passed without validation, and a null value is sent as a null element.
		clientAsyncExec("RBRInstrument.setFactoryDefaultConnectionSpeed",
				new Object[] {newDefaultSpeed}, RPC_TIMEOUT);
	}

	public void factorySetHasGenericSerial(Boolean conf)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The parameter is boxed Boolean, so unlike the primitive setters it can send a null.
		clientAsyncExec("RBRInstrument.factorySetHasGenericSerial",
				new Object[] {conf}, RPC_TIMEOUT);
	}

	public void factorySetLoggerModemFrontPorch(Integer ms)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The value goes through unchanged; no unit conversion or range check happens here.
		clientAsyncExec("RBRInstrument.factorySetLoggerModemFrontPorch",
				new Object[] {ms}, RPC_TIMEOUT);
	}

	public void factorySetLoggerModemBackPorch(Integer ms)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetLoggerModemBackPorch",
				new Object[] {ms}, RPC_TIMEOUT);
	}

	/**
	 * activeLevel and inactiveLevel are sent by position in this order, so swapping the parameters changes what
	 * the remote side receives.
	 */
	public void factorySetModemDTRLevels(Integer activeLevel, Integer inactiveLevel)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		clientAsyncExec("RBRInstrument.factorySetModemDTRLevels",
				new Object[] {activeLevel, inactiveLevel}, RPC_TIMEOUT);
	}

	public void factoryWriteFactoryModemCtrl() throws RBRFatalException,RBRWarningException,
			RBRErrorException {
		// Takes no arguments, and the reply is ignored.
		clientAsyncExec("RBRInstrument.factoryWriteFactoryModemCtrl", empty,
				RPC_TIMEOUT);
	}
	
	public void factoryResetCalibrationCoefficients(final String calType)
			throws RBRFatalException,RBRWarningException,
			RBRErrorException {
		// The final modifier only stops reassignment inside this method. The string, or null, is
		// sent as the single argument.
		clientAsyncExec("RBRInstrument.factoryResetCalibrationCoefficients", new Object[]{calType},
				RPC_TIMEOUT);
	}
	
	public Integer factoryGetAveragingLevel() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Boxed Integer cast, so a null reply is returned as null. The same holds for the other
		// factoryGet level methods below.
		return ((Integer) clientAsyncExec(
				"RBRInstrument.factoryGetAveragingLevel", empty,
				RPC_TIMEOUT));
	}

	public Integer factoryGetThresholdingLevel() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return ((Integer) clientAsyncExec(
				"RBRInstrument.factoryGetThresholdingLevel", empty,
				RPC_TIMEOUT));
	}

	public Boolean fatcoryHasUVComms() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		// The remote name matches this Java method name exactly as spelled, so both must change
		// together. The Boolean cast passes null through.
		return ((Boolean) clientAsyncExec(
				"RBRInstrument.fatcoryHasUVComms", empty, RPC_TIMEOUT));
	}

	public Integer factoryGetAdvancedCommsLevel() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return ((Integer) clientAsyncExec(
				"RBRInstrument.factoryGetAdvancedCommsLevel", empty,
				RPC_TIMEOUT));
	}

	public Integer factoryGetStartCharLevel() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return ((Integer) clientAsyncExec(
				"RBRInstrument.factoryGetStartCharLevel", empty,
				RPC_TIMEOUT));
	}

	public Integer factoryGetEngUnitsLevel() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return ((Integer) clientAsyncExec(
				"RBRInstrument.factoryGetEngUnitsLevel", empty,
				RPC_TIMEOUT));
	}

	public Integer factoryGetModemCtrLevel() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return ((Integer) clientAsyncExec(
				"RBRInstrument.factoryGetModemCtrLevel", empty,
				RPC_TIMEOUT));
	}

	public void readModemConfigurationTable() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Returns nothing. The modem values are fetched by the separate getters below, each one
		// its own remote call.
		clientAsyncExec("RBRInstrument.readModemConfigurationTable", empty,
				RPC_TIMEOUT);
	}

	public Integer getModemFrontPorch() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Boxed cast, so a null reply stays null.
		return ((Integer) clientAsyncExec(
				"RBRInstrument.getModemFrontPorch", empty, RPC_TIMEOUT));
	}

	public Integer getModemBackPorch() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return ((Integer) clientAsyncExec(
				"RBRInstrument.getModemBackPorch", empty, RPC_TIMEOUT));
	}

	public Integer getModemActiveLevel() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return ((Integer) clientAsyncExec(
				"RBRInstrument.getModemActiveLevel", empty, RPC_TIMEOUT));
	}
	
	public Boolean factoryGHasTestingCapability() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// A boxed Boolean cast, so unlike the factoryIsCapable methods a null reply is returned as
		// null.
		return ((Boolean) clientAsyncExec(
				"RBRInstrument.factoryGHasTestingCapability", empty,
				RPC_TIMEOUT));
	}
	
	public Integer factoryGetMaxDownloadBaud() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		// Boxed Integer, null passes through.
		return ((Integer) clientAsyncExec(
				"RBRInstrument.factoryGetMaxDownloadBaud", empty,
				RPC_TIMEOUT));
	}
	
	public Integer factoryGetRSCommLevel() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		return ((Integer) clientAsyncExec(
				"RBRInstrument.factoryGetRSCommLevel", empty,
				RPC_TIMEOUT));
	}
	
	public Boolean factoryHasPuck() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		// The Boolean cast keeps a null reply as null instead of unboxing it.
		return ((Boolean) clientAsyncExec(
				"RBRInstrument.factoryHasPuck", empty,
				RPC_TIMEOUT));
	}
	
	public Boolean factoryIsCapableMultiDropRS485() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		// This query keeps null, while the related setter factorySetCapableMultiDropRS485 sends a
		// primitive flag.
		return ((Boolean) clientAsyncExec(
				"RBRInstrument.factoryIsCapableMultiDropRS485", empty,
				RPC_TIMEOUT));
	}
	
	public String getFirmwareString() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		// A null reply is returned as null.
		return ((String) clientAsyncExec(
				"RBRInstrument.getFirmwareString", empty,
				RPC_TIMEOUT));
	}

	public Boolean factoryHasMultiDrop() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		// Boxed Boolean, so a null reply is passed through.
		return ((Boolean) clientAsyncExec(
				"RBRInstrument.factoryHasMultiDrop", empty,
				RPC_TIMEOUT));
	}
	
	public void switchToNormalMode() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		// Takes no arguments and ignores the reply, like the other void commands in this class.
		clientAsyncExec("RBRInstrument.switchToNormalMode", empty, RPC_TIMEOUT);
	}
	
}
