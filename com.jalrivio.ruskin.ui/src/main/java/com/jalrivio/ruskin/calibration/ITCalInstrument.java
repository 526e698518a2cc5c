/*
 * Defines what the client needs from a TCal instrument: its identity (service name, IP, bath
 * port), control and stopping of its update thread, and the dataset attached to it.
 */
package com.jalrivio.ruskin.calibration;

import com.jalrivio.ruskin.core.logger.INStatContainer;
import com.jalrivio.ruskin.data.dataset.IDataset;

/**
 * A TCal instrument as seen by the client.
 */
public interface ITCalInstrument {

	public String getServiceName();

	public String getIP();

	public Integer getBathPort();

	public void setUpdateThread(Thread updateThread);

	public Thread getUpdateThread();

	public void killUpdates();

	public void setDataset(IDataset dataset);

	public IDataset getDataset();

	public void setINStatContainer(INStatContainer newContainer);

}
