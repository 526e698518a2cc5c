/*
 * Contract for simulator tabs that build a LoggerDescription.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.instruments.LoggerDescription;

public interface IL1SimulationTab {

	Boolean isSelected();

	void fillTab();

	LoggerDescription getDescription();

}
