/*
 * Contract for simulator tabs that build an HEMDescription.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.instruments.HEMDescription;

public interface IMLMSimulationTab {

	Boolean isSelected();

	void fillTab();

	HEMDescription getDescription();

}
