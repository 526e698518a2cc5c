/*
 * Contract for simulator tabs that build an L2Description.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.logger2.L2Description;

public interface IL2SimulationTab {

	Boolean isSelected();

	void fillTab();

	L2Description getDescription();

}
