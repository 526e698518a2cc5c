/*
 * Checks that a simulation tab, built inside a throwaway SWT shell, turns its current widget
 * choices into an instrument description. A first description is read with the initial choices.
 * Two buttons are then selected by their message text and a second description is read, so each
 * getDescription call must reflect the buttons' state at the moment it is called. The shell is
 * disposed in finally, so a failed assertion still releases the widgets.
 */
package com.jalrivio.ruskin.simulator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.simulator.l10n.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.jupiter.api.Test;

class VirtuosoSimulationTabTest {

	/**
	 * Searches nested composites depth first for the first button whose text equals the given
	 * text, returning null if there is none; a changed label therefore fails the test with a
	 * NullPointerException at setSelection.
	 */
	private static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText()))
				return (Button) child;
			if (child instanceof Composite) {
				Button found = button((Composite) child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void theChosenModelAndOptionsBecomeTheSimulatedInstrument() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TabFolder folder = new TabFolder(shell, SWT.NONE);
			VirtuosoSimulationTab tab = new VirtuosoSimulationTab(folder, SWT.NONE);
			tab.fillTab();
			// Selecting index 0 makes the tab the folder's selected item, which isSelected then
			// reports.
			folder.setSelection(0);
			assertTrue(tab.isSelected());

			// With nothing chosen, the description has only the temperature channel over USB, one
			// calibration marked as calibrated, and the smaller power capacity.
			L2Description temperature = tab.getDescription();
			assertArrayEquals(new Object[] { L2ChannelKeyEnum.TEMPERATURE.getKey() }, temperature.getChannels());
			assertEquals(Link.USB.toString(), temperature.getLink());
			assertEquals(1, temperature.getCalibrations().length);
			assertArrayEquals(new Boolean[] { true }, temperature.areChannelsCalibrated());
			assertEquals(L2Power.Capacity.cap24WH, temperature.getPowerCapacity());

			// setSelection changes a button's state without sending a Selection event, so the
			// values below come from the tab reading its buttons inside getDescription, not from
			// listeners.
			button(shell, Messages.ConfigureSimulatedInstrumentAction_WAVE).setSelection(true);
			button(shell, Messages.ConfigureSimulatedInstrumentAction_DUAL_CARRIAGE).setSelection(true);
			L2Description wave = tab.getDescription();
			assertEquals(L2SamplingMode.WAVE, wave.getSamplingMode());
			assertEquals(1024, wave.getBurstingCount().intValue());
			assertEquals(250, wave.getLoggingSamplingPeriod().intValue());
			assertEquals(L2Power.Capacity.cap48WH, wave.getPowerCapacity());
			assertEquals(24d, wave.getInternalPower());
		} finally {
			shell.dispose();
		}
	}
}
