package com.jalrivio.ruskin.L2.tables;

import com.jalrivio.ruskin.L2.ClientL2Model;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider of the channel table on the logger Info Page: the channels of a
 * {@link ClientL2Model}.
 */
public class ChannelNameProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof ClientL2Model) {
			return ((ClientL2Model) inputElement).getInstrumentChannels();
		}
		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
