package com.jalrivio.ruskin.server.rbrinstrument.tcal;

/**
 * Thin pass-through to a TCalModel. init must be called first; until then tBath is null and every
 * other method throws a NullPointerException.
 */
public class TCalExposedMethods {

	private TCalModel tBath;

	public void init(TCalModel bath) {
		tBath = bath;
	}

	/*
	 * returns a name for the bath
	 */
	public String getBathName() {
		return tBath.getBathName();
	}
	
	/*
	 * returns a name for the SPRTName
	 */
	public String getSprtName() {
		return tBath.getSprtName();
	}
	
	/*
	 * returns the name for the bath service
	 */
	public String getServiceName() {
		return tBath.getServiceName();
	}
	/*
	 * Returns the port of the sprtSocket
	 */
	public Integer getSprtPort() {
		// The port comes from the SPRT socket object itself, so the bath must already hold that
		// socket.
		return tBath.getSprtSocket().getPort();
	}
	/*
	 * Returns the host of the bath
	 */
	public String getHost() {
		return tBath.getHost();
	}
	/*
	 * Returns the com port for the bath
	 */
	public String getComPort() {
		return tBath.getComPort();
	}
	/*
	 * Returns the port for the Bath Socket
	 */
	public Integer getPort() {
		return tBath.getPort();
	}
	/*
	 * Returns the current setPoint of the bath
	 */
	public Double getSetPoint() {
		return tBath.getCurrentSetPoint();
	}
	/*
	 * Returns the current dutyCycle of the bath
	 * calculated by the bath itself
	 */
	public Integer getDutyCycle() {
		return tBath.getCurrentDutyCycle();
	}
	/*
	 * Returns the current temperature of the bath only
	 */
	public Double getTemperature() {
		return tBath.getTemperature();
	}
	
	/*
	 * returns an array of temperatures, size determined by the bath
	 */
	public Object[] getTemperatures() {
		return tBath.getCurrentTemperatures();
	}
	/*
	 * Gets the rate of auto-sampling on the Calibration bath
	 */
	public Integer getAutoSamplingRate() {
		return tBath.getAutoSamplingRate();
	}
	/*
	 * Get whether the heater is on high or low 
	 */
	public Boolean isHeaterHigh() {
		return tBath.isHeaterHigh();
	}
	
	/*
	 * Sets the setPoint for the Bath
	 * Returns 0 as a success indicator; failure surfaces as an Exception
	 */
	public Integer setSetPoint(Double aNewSetPoint) {
		tBath.setSetPoint(aNewSetPoint);
		// The value is always 0. Any exception from the model reaches the caller unchanged.
		return 0;// Success indicator
	}
	
	/*
	 * Sets the auto-sampling rate of the bath
	 */
	public Integer setAutoSamplingRate(Integer rateANumberPerSecond) {
		tBath.setAutoSamplingRate(rateANumberPerSecond);
		return 0;// Success indicator
	}
	/*
	 * Returns true if bath has begun on schedule, else it is false
	 */
	public Boolean getStarted() {
		return tBath.getStarted();
	}
	/*
	 * Returns the number of set points this calibration will require
	 */
	public Integer getNumberOfSetPointsEnabled(){
		return tBath.getNumberOfSetPointsEnabled();
	}
	/*
	 * Returns the sampled time
	 */
	public Object[] getSampledTime(){
		// A single value is wrapped in a one-element array, so callers read it as time[0].
		Object[] time = new Object[1];
		time[0] = tBath.getSampledTime();
		return time;
	}
	/*
	 * Returns all the setPoints for the calibration sequence this bath is useful for
	 */
	public Object[] getallSetpoints(){
		return tBath.getallSetpoints();
	}
	/*
	 * Returns all the time outs for each respective set point 
	 * as strings
	 */
	public Object[] getTimeOuts(){
		// Each Long is sent as its decimal string, e.g. 3600L becomes "3600". A null entry throws
		// a NullPointerException, and so does a null array.
		Long[] tempLongs = tBath.getTimeOuts();
		Object[] temps = new Object[tempLongs.length];
		for (int i = 0; i < temps.length; i++) {
			temps[i] = tempLongs[i].toString();
		}
		return temps;
	}
	/*
	 * Returns the time out of the current set point as a string
	 */
	public String getCurrentTimeOut(){
		return tBath.getCurrentTimeOut().toString();
	}
	/*
	 * Get the number of iterations in the current calibration sequence that have passed
	 */
	public Integer getIteration(){
		return tBath.getIteration();
	}
	/*
	 * Get the time remaining in the sequence to complete
	 */
	public Integer getTimeRemaining(){
		// A null remainder stays null. intValue keeps only the low 32 bits, e.g. 5000000000L
		// becomes 705032704.
		Long remainder = tBath.getTimeRemaining();
		if (remainder == null)
			return null;
		return remainder.intValue();
	}
	/*
	 * Returns 0 as a success indicator; failure surfaces as an Exception
	 */
	public Integer setIteration(Integer iteration){
		tBath.setIteration(iteration);
		return 0;
	}
	/*
	 * Returns 0 as a success indicator; failure surfaces as an Exception
	 */
	public Integer setTimeOuts(Object[] timeOuts){
		// This mirrors getTimeOuts: every element must be a String holding a decimal long. A bad
		// element throws ClassCastException or NumberFormatException before the model is touched,
		// so the model keeps its old timeouts.
		Long[] temp = new Long[timeOuts.length];
		for (int i = 0; i < temp.length; i++)
			temp[i] = Long.parseLong((String) timeOuts[i]);
		
		tBath.setTimeOuts(temp);
		return 0 ;
	}
	/*
	 * Returns 0 as a success indicator; failure surfaces as an Exception
	 */
	public Integer setNumberOfSetPoints(Integer numberEnabled){
		tBath.setNumberOfSetPoints(numberEnabled);
		return 0;
	}
	/*
	 * Returns 0 as a success indicator; failure surfaces as an Exception
	 */	
	public Integer setCachedSetPoints(Object[] setPoints) {
		// Elements must already be Double instances; an Integer element throws ClassCastException.
		// Nothing reaches the model unless every cast succeeds.
		Double[] temps = new Double[setPoints.length];
		for (int i = 0; i < temps.length; i++)
			temps[i] = (Double) setPoints[i];

		tBath.setCachedSetPoints(temps);
		return 0;
	}
	
	/*
	 * Returns 0 as a success indicator; failure surfaces as an Exception
	 */
	public Integer setStarted(Boolean start){
		tBath.setStarted(start);
		return 0;
	}
	
	/*
	 * Sets the name for the bath Service
	 */
	public Integer setBathName(String bathName){
		tBath.setBathID(bathName);
		return 0;
	}
	
	/*
	 * Sets the name for the SPRT service
	 */
	public Integer setSprtName(String sprtName){
		tBath.setSPRTID(sprtName);
		return 0;
	}
	
	/*
	 * Returns the minimum permitted setPoint for this bath
	 */
	public Integer getMinSetPoint() {
		return tBath.getMinSetPoint();// Returns the min setPoint
	}
	/*
	 * Returns 0 as a success indicator; failure surfaces as an Exception
	 */
	public Integer setMinSetPoint(Integer min) {
		tBath.setMinSetPoint(min);
		return 0;
	}
	/*
	 * Returns the maximum permitted setPoint for this bath
	 */
	public Integer getMaxSetPoint() {
		return tBath.getMaxSetPoint();// Returns the max setPoint
	}
	/*
	 * Returns 0 as a success indicator; failure surfaces as an Exception
	 */
	public Integer setMaxSetPoint(Integer max) {
		tBath.setMaxSetPoint(max);
		return 0;
	}
	/*
	 * Returns whether the bath is looping through its calibration
	 */
	public Boolean isLooping() {
		return tBath.isLooping();// Returns true if is looping
	}
	/*
	 * Returns 0 as a success indicator; failure surfaces as an Exception
	 */
	public Integer setIsLooping(Boolean looping) {
		tBath.setIsLooping(looping);
		return 0;
	}
	/*
	 * This will return all parameters in the bath as an array
	 */
	public Object[] getAllBathParameters() {
		return tBath.getAllBathParameters();
	}
	/*
	 * Sets the rest temperature of the bath, given as a string
	 */
	public Integer setRestTemp(String restTemp) {
		// The string is parsed before the model is changed, e.g. "20.5" becomes 20.5. A
		// non-numeric string throws NumberFormatException and a null one throws
		// NullPointerException, leaving the rest temperature unchanged.
		Double temp = Double.parseDouble(restTemp);
		tBath.setRestTemp(temp);
		return 0;
	}
	/*
	 * Returns the rest temperature of the bath as a string
	 */
	public String getRestTemp() {
		return tBath.getRestTemp().toString();
	}
}
