/*
 * Declares lookups against the calibration database: the logger type and firmware version by
 * serial number, calibration, marker and immersion records returned as untyped Object arrays, and
 * bath or logger readings over a start and end time returned as datasets.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.data.dataset.IDataset;

public interface IDatabaseWriter
{	
	public String getLoggerType(Integer serial);
	public Object[] getCalibrationMarkerDetails(Integer id);
	public Object[] getCalibrationDetails(Integer loggerSN, Integer cnum, String bathName, Long day, Long instant);
	public Object[] getImmersionDetails(Integer calibrationID, Integer loggerSN, String bathName, Long day, Long instant);
	public IDataset retrieveBathData(Long startTime, Long endTime, String bathName, String sprtName);
	public ITCalDataset retrieveLoggerData(Integer loggerSerial, Integer channelIndex, Long startTime, Long endTime);
	public Double getLoggerFirmwareVersion(Integer serial);
}
