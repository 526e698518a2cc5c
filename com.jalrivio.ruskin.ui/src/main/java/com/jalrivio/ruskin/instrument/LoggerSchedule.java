package com.jalrivio.ruskin.instrument;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * One shared schedule, reached through getSingleton; every field starts unset.
 */
public class LoggerSchedule {
	private LocalDateTime startTime = null;
	private LocalDateTime endTime = null;
	private Duration samplePeriod = null;
	/**
	 * Boxed, so setisProfiling(null) makes isProfiling() return null.
	 */
	private Boolean isProfiling = false;

	private static LoggerSchedule singleton = null;
	
	private LoggerSchedule() {}

	public static LoggerSchedule getSingleton() {
		if (singleton == null) {
			singleton = new LoggerSchedule();
		}
		return singleton;
	}
		
	/**
	 * @return the startTime
	 */
	public LocalDateTime getStartTime() {
		return startTime;
	}
	/**
	 * @return the endTime
	 */
	public LocalDateTime getEndTime() {
		return endTime;
	}
	/**
	 * @return the samplePeriod
	 */
	public Duration getSamplePeriod() {
		return samplePeriod;
	}
	
	public Boolean isProfiling() {
		return isProfiling;
	}
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}
	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(LocalDateTime endTime) {
		this.endTime = endTime;
	}
	/**
	 * @param samplePeriod the samplePeriod to set
	 */
	public void setSamplePeriod(Duration samplePeriod) {
		this.samplePeriod = samplePeriod;
	}
	
	public void setisProfiling(Boolean isProfiling) {
		this.isProfiling = isProfiling;
	}

	
	/**
	 * Checks to see if start time, end time and sample period are set
	 */
	public Boolean isConfigured() {
		// Only null checks are made; start before end and a positive sample period are not checked
		// here, and isProfiling plays no part.
		if (startTime != null && endTime != null && samplePeriod != null ) {
			return true;
		}
		return false;
	}

}
