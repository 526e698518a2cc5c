package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.joda.time.LocalDateTime;

/**
 * Writes the dataset as an ODV spreadsheet: "//" header lines, then one tab-separated row per
 * item, with the CRLF line endings set by LS.
 */
public class ODVFileDataWriter extends AbstractRBRFileDataWriter {
	
	//
	// Properties
	//
	
	private static final String LS = "\r\n";	//use Windows line separator
	private static final int EUVALUE_PRECISION = 7;	                                //precision of engineering value
	private static final int EUVALUE_WIDTH = 13;
	
	//
	// Fields
	//
	
	String filename;
	protected OutputStream out;
	
	//
	// Constructors
	//
	
	public ODVFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
		this.filename = filename;
	}
	
	//
	//  Methods
	//
	
	@Override
	public void writeData() throws IOException {
		try {
		
		debugLogger.info("Starting write...");
		
		// Write the header of the ODV file. 
		write("//<Creator>RBR</Creator>" + LS);
		// CreateTime is the local clock at export time, in LocalDateTime's ISO form with no zone.
		write("//<CreateTime>" + new LocalDateTime().toString() + "</CreateTime>" + LS);		
		write("//<Software>Ruskin</Software>" + LS);
		write("//<Source></Source>" + LS);
		write("//<SourceLast-Modified></SourceLast-Modified>" + LS);
		write("//<Version>ODV Spreadsheet V4.0</Version>" + LS);
		write("//<DataField>Ocean</DataField>" + LS);
		write("//<DataType>TimeSeries</DataType>" + LS);
		write("//<MissingDataValues>NaN</MissingDataValues>" + LS);
		write("// Model=" + dataset.getLoggerModel() + LS);
		// Locale.ENGLISH keeps '.' as the separator; firmware 1.5 prints "1.50".
		write("// Firmware=" + String.format(Locale.ENGLISH, "%2.02f", dataset.getLoggerFirmware()) + LS);
		// Serial is zero-padded to six digits: 1234 becomes "001234".
		write("// Serial=" + String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial()) + LS);
		
		writeEUData();
			
		// The stream is closed before the finished event is fired.
		} finally {
			close();
		}
		fireIOProgress(IOProgressEventType.WRITING_FINISHED);
		
		debugLogger.info("ML HEX file written to: " + filename);
	}
	

	private void writeEUData() throws IOException {
		
		// The row count comes from the last measured channel, but every channel is read with the
		// same item index, so all of them need at least this many items.
		int numItems = this.dataset.getMeasuredChannel(this.dataset.getMeasuredChannelCount() - 1).getItemCount();
		
		write("Cruise\t"); //Cruise identifier
		write("Station\t"); //Station identifier
		write("Type\t"); //Type; RBR uses asterisk, *
		write("yyyy-mm-ddThh:mm:ss.sss\t"); //ISO date-time
		write("Longitude [degrees_east]\t"); //Longitude in degrees east
		write("Latitude [degrees_north]\t"); //Latitude in degrees north
		write("Bot. Depth [m]\t"); // Sea floor depth, in metres; RBR uses '0'
		write("Depth [m]\t"); //Depth, in metres
		
		//Additional separated data types
		for(int channel = 0; channel<this.dataset.getMeasuredChannelCount(); channel++) {
			// One header column per measured channel, in the order the data loop writes the
			// values.
			write(this.dataset.getEngineeringChannel(channel).getType().getShortName()+"\t");
		}
		
		write(LS);
		
		/*
		 * Write Data records
		 */
		for(int item=0; item<numItems;item++) {
			
			IRuskinChannel channel = this.dataset.getMeasuredChannel(0); //first measured channel provides the time stamp
			// Items whose first-channel value is null produce no row at all.
			if(channel.getY(item) != null)
			{	
				// Cruise
				write(this.dataset.getCruise() + "\t");
				// Station
				write(this.dataset.getStation() + "\t");				
				// Type -> prescribed by RBR
				write("*\t");
				// Time
				LocalDateTime ts = new LocalDateTime(channel.getX(item));
				write(ts.toString() + "\t");
				// longitude
				write(this.dataset.getLongitude() + "\t");
				// lat
				write(this.dataset.getLatitude() + "\t");
				// Bottom Depth (RBR is not using this channel)
				write(0 + "\t");
				// Depth (from Derived Channel)
				boolean depthWritten = false;
				for(int derived=0; derived<this.dataset.getDerivedChannelCount(); derived++) {
					IRuskinChannel depthChannel = this.dataset.getDerivedChannel(derived);
					// Only the first derived channel with the depth key is written, because the
					// loop breaks there.
					if(depthChannel.getType().getKey().equals(
							ChannelKeyEnum.DEPTH.getKey())) {
						// Seven decimals, right-aligned to 13 characters: 12.5 becomes "
						// 12.5000000".
						String val = String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", depthChannel.getY(item));
						
						write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", val) + "\t");
						depthWritten = true;
						break;
					}
				}
				if(!depthWritten) {
					write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", "NaN") + "\t");
				}
				
				// Engineering - measured channel data
				for(int measured=0; measured<this.dataset.getMeasuredChannelCount(); measured++) {
					
					IRuskinChannel mChannel = this.dataset.getMeasuredChannel(measured);
				
					String val = String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", mChannel.getY(item));
					write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", val) + "\t");
				}
				
				write(LS);
			}
		}	
	}
}
