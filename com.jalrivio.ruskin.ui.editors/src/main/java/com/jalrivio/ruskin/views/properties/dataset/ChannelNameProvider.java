/*
 * Feeds a channel table from either a ClientLoggerModel or a RuskinDataset. A ClientLoggerModel's
 * instrument channels are returned as they are. A RuskinDataset's engineering channels are
 * returned with an optional trailing conductivity-correction row, and the given name column is
 * widened to fit the longest channel label. Any other input gives null.
 */
package com.jalrivio.ruskin.views.properties.dataset;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TableColumn;

public class ChannelNameProvider implements IStructuredContentProvider {

	/**
	 * Estimated pixels per character of a channel label; for example, a 20-character label needs
	 * 140 pixels.
	 */
	private static int LENGTH_PER_CHAR = 7;
	/**
	 * Starts at the column's current width and persists between calls, so the column can grow but
	 * is never made narrower.
	 */
	private int widestChannelNameLength = 0;
	private TableColumn channelNameColumn;

	public ChannelNameProvider(TableColumn channelNameColumn) {
		this.channelNameColumn = channelNameColumn;
		this.widestChannelNameLength = channelNameColumn.getWidth();
	}

	/**
	 * Leaves the column null, so an instance built this way can only serve ClientLoggerModel
	 * input, since the dataset branch sets the column width.
	 */
	public ChannelNameProvider() {
	}
	
	public void dispose() {
		
		
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		
		
	}

	public Object[] getElements(Object inputElement) {
		
		if(inputElement instanceof ClientLoggerModel){

			RuskinChannel[] allChannels = null;
			
			try {
				allChannels = ((ClientLoggerModel) inputElement).getInstrumentChannels();
				
			} catch (RBRInstrumentException e) {
				
				Log4JLogger.getClientLogger().error(e.getMessage());
				// A failed channel read is logged and shows as no rows.
				return null;
			}
			
			return allChannels;
		}
		else if(inputElement instanceof RuskinDataset){
			
			RuskinDataset dataset = (RuskinDataset) inputElement;
			
			for(int i=0, len=dataset.getEngineeringChannelCount(); i<len; i++){
			
				IRuskinChannel ruskinchannel = dataset.getEngineeringChannel(i);
				
				int channelNameLength = ruskinchannel.getLabel().length()*LENGTH_PER_CHAR;
				
				if(channelNameLength>widestChannelNameLength) widestChannelNameLength = channelNameLength;
			}
			
			channelNameColumn.setWidth(widestChannelNameLength);
			
			Double[] conductivityCoeffients = dataset.getCondCorrCoefficients();
			
			// Only exactly four coefficients produce the extra row; null or any other count
			// returns just the channels.
			if (conductivityCoeffients ==null || conductivityCoeffients.length != 4){
				return dataset.getAllEngineeringChannels().toArray(new IRuskinChannel[dataset.getEngineeringChannelCount()]);
			}
			else {
			// the conductivity correction is shown as an extra row after the channels
			List<?> channels = dataset.getAllEngineeringChannels();
			ConductivityCorrection conductivityCorrection = new ConductivityCorrection(conductivityCoeffients);
			Object[] object = new Object[channels.size()+1];
			int i;
			
			for(i=0; i<channels.size(); i++)
				object[i]=channels.get(i);
				
				// After the loop i equals the channel count, so with five channels the correction
				// lands at index 5, the last slot.
				object[i]= conductivityCorrection;
				return object;
			}
			
		}
		
		return null;
	}
	
	public int getWiddestChannelNameLength(){
		
		return this.widestChannelNameLength;
	}

}
