/*
 * Moves temperature-calibration data between logger datasets and a SQL database over JDBC. Uploads
 * write each temperature channel's samples into loggerReadings. If the logger's serial is not
 * found, the logger and its channels are registered first. A channel is skipped when any stored
 * row already falls within its time span. Bath and SPRT readings go into temperatures, and the
 * retrieval methods run time-bounded queries to rebuild L2TCalRuskinDataset objects, returning
 * null when a bath, SPRT or logger lookup, or the query itself, finds nothing. Upload progress,
 * time remaining and the stop flag are fields shared between the writing loop and callers that
 * poll or stop it, and each writing or retrieving method opens its own connections and closes them
 * in finally blocks.
 */
package com.jalrivio.ruskin.data.logger2.tcal;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.IDatabaseWriter;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class L2DatabaseWriter extends DatabaseWriter implements IDatabaseWriter {
	/**
	 * Client logger for progress, duplicate-skip and SQL error messages; SQL failures in this
	 * class are logged here rather than thrown to callers.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();

    /**
     * Returns the percentage set by writeLoggerReadings: 0 after a stop or SQL error, 100 after a
     * finished run, and values in between while the insert loop runs, so another thread can poll
     * it.
     */
    @Override
	public Double getUploadProgress() {
		return uploadProgress;
	}
	
    /**
     * Upload a set of logger data to a database
     * @param dataset
     */
    public void startLoggerDataUpload( L2Dataset dataset ){
        debugLogger.info( "Starting data upload" );

        // The flag must be set before writing, because writeLoggerReadings checks it before each
        // channel and each sample and stops as soon as it is false.
        upload = true;
        // Runs on the caller's thread and returns only when the upload has finished or been
        // stopped, so stopUpload has to be called from another thread.
        writeLoggerReadings( dataset );
    }
    
    /**
     * Stop the upload
     */
    @Override
    public void stopUpload() {
        // Only clears the flag; the running loop sees it at its next channel or sample check, sets
        // progress to 0 and falls through to the finally block that closes the connection.
        upload = false;
    }
    
	/**
	 * Seconds left, estimated inside the insert loop from elapsed time and progress; it keeps its
	 * last value once the loop ends.
	 */
	@Override
	public Integer getUploadTimeRemaining() {
		return uploadTimeRemaining;
	}
	
	/**
	 * Write raw logger readings to the database
	 * @param dataset
	 */
    public void writeLoggerReadings( L2Dataset dataset ) {
        // Declared outside the try so the finally block can close whichever resources were opened,
        // whatever point the method stops at.
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        // Counts inserted rows across all channels, used only for the closing debug message.
        Integer nRows = 0;
        Statement statement = null;
		ResultSet resultSet = null;
		
        // Get the loggerID from the DB
		Integer loggerID = getLoggerIDfromDB( dataset.getLoggerSerial() );
		
		Integer[] channelID = null;
		boolean sqlError = false;
		
		// Starts above zero so a run that inserts nothing, for example because no temperature
		// channel is found or every channel is already stored, is promoted to 100 in the finally
		// block; a stop or error resets it to 0, which stays 0.
		uploadProgress = 1.0d;
		
		// If this logger serial isn't in the database then add it
		// first
		if( loggerID == null ){
			// A new logger gets a logger row plus one channel row per measured channel, and its ID
			// is read back afterwards because the insert does not hand it back.
			addLoggerToDB( dataset );
			loggerID = getLoggerIDfromDB( dataset.getLoggerSerial() );
		} else {
			debugLogger.debug( dataset.getLoggerSerial() + " is already in the database" );
		}
        
        try {
            // Get the temperature channel IDs for this logger
            channelID = getChannelIndex( L2ChannelKeyEnum.TEMPERATURE.getKey(), loggerID );
            // A null array means no temperature channels were found, so nothing is uploaded.
            if( channelID != null ){
                IRuskinChannel channel = null;
                
                // Set once for the whole upload, so elapsed time in the loop counts from the first
                // channel.
                uploadStartTime = new Date();
                for( int j = 0; j < channelID.length; ++j ){
                    // Break if there is a request to stop uploading
                    if( upload == false){
                        // Zero progress marks a stopped upload; the finally block leaves it at 0
                        // instead of raising it to 100.
                        uploadProgress = 0.0d;
                        break;
                    }
                    
                    // Each ID is treated as 1-based: channelID[j]-1 picks the zero-based raw
                    // channel, so ID 1 reads raw channel 0.
                    channel = dataset.getRawChannel( channelID[j]-1 );
                    
                    //Open database connection
                    while( connection == null){
                        // A connection is opened only for the first channel and reused for all
                        // later ones; the loop repeats until openConnection returns non-null.
                        connection = openConnection( db, user, pass );
                    }
                    
                    // The channel's first and last sample times bound the duplicate check, so the
                    // channel must hold at least one sample.
                    Timestamp startTime = new Timestamp((Long)channel.getX(0));
                    Timestamp endTime = new Timestamp((Long)channel.getX(channel.getItemCount() - 1));
                    
                    // LIMIT 1 reduces the query to whether any reading for this logger and channel
                    // lies in the span; a single stored row makes the whole channel be skipped.
                    String query = new StringBuilder().append("SELECT * FROM `loggerReadings` where loggerID='").append(loggerID).append("' AND channelID='").
                            append(channelID[j]).append("' AND time BETWEEN '").append(startTime.toString()).append("' AND '").append(endTime.toString()).
                            append("' LIMIT 1").toString();
                    // Check to see if the data is already in the database
                    try{
                        // The previous channel's statement and result set are closed before being
                        // replaced, since the finally block closes only the last pair.
                        if( resultSet != null ){
                            resultSet.close();
                        }
                        if( statement != null ){
                            statement.close();
                        }
                        statement = connection.createStatement();
        		        resultSet = statement.executeQuery( query );
        		        // Jumping to the last row and reading its number counts the rows (0 or 1
        		        // here), which relies on the driver allowing scrolling; beforeFirst
        		        // rewinds the cursor.
        		        resultSet.last();
        		        Integer numResults = resultSet.getRow();
        		        resultSet.beforeFirst();
        		        if( numResults == 0 ){
                            // Progress uses this channel's item count for every channel: with 2
                            // channels of 100 samples, j=1 and i=50 give (100×1+50)/(100×2)×100 =
                            // 75 percent.
                            for( int i = 0; i < channel.getItemCount(); i++ ){
                                // Break if there is a request to stop uploading
                                if( upload == false){
                                    uploadProgress = 0.0d;
                                    break;
                                }
                                
                                // Calculate percentage progress through this update
                                uploadProgress = ((double)channel.getItemCount() * (double)j + i) /
                                    ((double)channel.getItemCount() * channelID.length) * 100;
                                // Elapsed seconds since the upload began; remaining time is the
                                // unfinished fraction divided by the rate, so 25 percent after 10
                                // s gives 0.75/(0.25/10) = 30 s, truncated by intValue.
                                Double dt = (double)((new Date().getTime() - uploadStartTime.getTime())) / 1000;
                                
                                // Time remaining estimate
                                uploadTimeRemaining = Double.valueOf(( (1 - (uploadProgress / 100)) / ((uploadProgress / 100) / dt))).intValue();
                                
                                // Get the time and reading
                                Long time = (Long)channel.getX(i);
                                // The casts expect X values as Long milliseconds and Y values as
                                // Double readings; any other type throws ClassCastException.
                                Double reading = (Double)channel.getY(i);
                                Timestamp ts = new Timestamp(time);
                                try{
                                    // Insert the data to the database
                                    if( preparedStatement == null ){
                                        // Prepared on first use and reused for every later sample
                                        // and channel, since the connection stays open throughout.
                                        preparedStatement =  connection.prepareStatement(
                                                "INSERT INTO loggerReadings (time, loggerID, channelID, sensorReading) VALUES(?,?,?,?)");
                                    }
                                    // All four values are bound as text, so conversion to the
                                    // column types is left to the database; the timestamp string
                                    // uses the JVM's local time zone.
                                    preparedStatement.setString(1, ts.toString());
                                    preparedStatement.setString(2, loggerID.toString());
                                    preparedStatement.setString(3, channelID[j].toString());
                                    preparedStatement.setString(4, reading.toString());
    
                                    nRows += preparedStatement.executeUpdate();
                                } catch( SQLException e ){
                                    // A failed row is logged and the loop moves on to the next
                                    // sample; sqlError makes the final progress 0 even if later
                                    // rows succeed.
                                    uploadProgress = 0.0d;
                                    sqlError = true;
                                    debugLogger.error( e.getMessage() );
                                }
                            }
        		        } else {
        		        	debugLogger.info( "The data already exists so we aren't adding logger data to the database" );
        		        }
        		        
                    } catch ( SQLException e ){
                    	// A failed duplicate check skips only this channel, and the outer loop
                    	// continues with the next one.
                    	debugLogger.error( "SQL error" );
                    	uploadProgress = 0.0d;
                    	sqlError = true;
                    }
                }
            }
        } finally {
        	
        	// Final state for pollers: 0 after any SQL error or stop, otherwise 100.
        	if( sqlError ){
        		uploadProgress = 0.0d;
        	} else if( uploadProgress > 0.0 ){
        		uploadProgress = 100.0d;
        	}
        	
            // Each resource is closed under its own guard, so one failed close does not stop the
            // others.
            if( preparedStatement != null ) {
                try {
                    preparedStatement.close();
                } catch( SQLException e ) {
                    debugLogger.error( "SQLException: " + e.getMessage() );
                }
                
                preparedStatement = null;
            }
            
        	if(statement != null){
        		try{
        			statement.close();
        		} catch (SQLException e) {
        		}
        		statement = null;
        	}
        	
        	if(resultSet != null){
        		try{
        			resultSet.close();
        		} catch (SQLException e) {
        		}
        		resultSet = null;
        	}

            if(connection != null) {
                try{
                    connection.close();
                } catch (SQLException e){
                }
                
                connection = null;
            }
        }

        debugLogger.debug( "Database Writer: " + nRows + " row(s) were inserted to the loggerReadings table" );
    }

    /**
     * Writes every sample of the dataset's first temperature channel into temperatures under the
     * given bath and SPRT, registering either serial first if it is not yet stored. Each row's set
     * point and bath value are the reading rounded down, and the SPRT value is the raw reading, so
     * 20.73 is stored as 20.0, 20.0 and 20.73.
     */
    public void writebathReadings( L2Dataset dataset, String bathSerial, String sprtSerial ) {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        Integer nRows = 0;

    	// Opened before the ID lookups and held for all inserts; the loop repeats until
    	// openConnection returns non-null.
    	while( connection == null){
    		connection = openConnection( db, user, pass );
    	}

        // Get the bathID and sprtID from the DB
		Integer bathID = getBathIDfromDB(bathSerial);
		
		if( bathID == null ){
			addBathToDB( bathSerial );
			bathID = getBathIDfromDB(bathSerial);
		} else {
			debugLogger.debug( bathSerial + " is already in the database" );
		}
		
		Integer sprtID = getSprtIDfromDB(sprtSerial);
		if( sprtID == null ){
			addSprtToDB( sprtSerial, 1);
			sprtID = getSprtIDfromDB(sprtSerial);
		} else {
			debugLogger.debug( sprtSerial + " is already in the database" );
		}
		

        // Find the temperature channel
        IRuskinChannel channel = null;
        // Only the first measured channel with the temperature key is used; any later ones are
        // ignored.
        for( IRuskinChannel c : dataset.getMeasuredChannels() ){
            if(c.getType().getKey().equals(L2ChannelKeyEnum.TEMPERATURE.getKey())){
                channel = c;
                break;
            }
        }

        try{
            // Rows are inserted one at a time; a failing row is logged and the remaining rows are
            // still attempted.
            for( int i = 0; i < channel.getItemCount(); i++ ){
                // Get the time and reading
                Long time = (Long)channel.getX(i);
                Double setPoint = Math.floor( (Double)channel.getY(i));
                Double bathReading = Math.floor( (Double)channel.getY(i));
                Double sprtReading = (Double)channel.getY(i);
                Timestamp ts = new Timestamp(time);
                try{
                    // Insert the data to the database
                    if( preparedStatement == null ){
                        preparedStatement =  connection.prepareStatement(
                                "INSERT INTO temperatures (time, bathID, sprtID, setPoint, sprtTemperature, bathTemperature) VALUES(?,?,?,?,?,?)");
                    }
                    preparedStatement.setString(1, ts.toString());
                    preparedStatement.setString(2, bathID.toString());
                    preparedStatement.setString(3, sprtID.toString());
                    preparedStatement.setString(4, setPoint.toString() );
                    preparedStatement.setString(5, sprtReading.toString() );
                    preparedStatement.setString(6, bathReading.toString() );

                    nRows += preparedStatement.executeUpdate();
                } catch( SQLException e ){
                    debugLogger.error( e.getMessage() );
                }
            }
        } finally {
            if( preparedStatement != null ) {
                try {
                    preparedStatement.close();
                } catch( SQLException e ) {
                    debugLogger.error( "SQLException: " + e.getMessage() );
                }
                
                preparedStatement = null;
            }

            if(connection != null) {
                try{
                    connection.close();
                } catch (SQLException e){
                }
                
                connection = null;
            }
        }

        debugLogger.debug( "Database Writer: " + nRows + " row(s) were inserted to the loggerReadings table" );
    }

    /**
	 * Adds a new logger and its channels to the DB. SQL errors are logged.
	 * @param dataset
	 */
	private void addLoggerToDB( L2Dataset dataset ){
		PreparedStatement preparedStatement = null;

		Connection connection = null;
		int nRows = 0;
		
		// Find out which channel sensortypes we have to write to the DB
		String[] sensorType = new String[dataset.getMeasuredChannelCount()];
		// Sensor type keys are collected in measured-channel order, so position k is written below
		// as channelIndex k+1.
		int j = 0;
		
		for( IRuskinChannel c : dataset.getMeasuredChannels() ){
			sensorType[j++] = c.getType().getKey();
		}
		
		try{
			// The logger insert and the channel inserts use two separate connections; this one is
			// closed and reset to null in the finally block, so the second wait loop opens a fresh
			// one.
			while(connection == null){
				connection = openConnection( db, user, pass );
			}
			
			// Insert the logger to the loggers table
			try{
				preparedStatement =  connection.prepareStatement(
						"INSERT INTO logger (serialNumber, name, firmware) VALUES(?,?,?)");
				// Serial and firmware are stored in their string forms, and the model is stored as
				// given.
				preparedStatement.setString(1, dataset.getLoggerSerial().toString());
				preparedStatement.setString(2, dataset.getLoggerModel());
				preparedStatement.setString(3, dataset.getLoggerFirmware().toString());
				
				nRows = preparedStatement.executeUpdate();
				
				debugLogger.debug( "Database Writer: " + nRows + " row was inserted to the loggers table\n");
			} finally {
				if( preparedStatement != null ) {
					try {
						preparedStatement.close();
					} catch( SQLException e ) {
						debugLogger.error( "SQLException: " + e.getMessage() );
					}
					
					preparedStatement = null;
				}
				
				if(connection != null) {
					try{
						connection.close();
					} catch (SQLException e){
					}
					
					connection = null;
				}
			}
		} catch ( SQLException e ){
			// A failed logger insert is only logged; the method still looks up the ID and adds the
			// channels.
			debugLogger.error( e.getMessage() );
		}
		
		// Get the logger ID of the logger we just added
		Integer loggerID = getLoggerIDfromDB( dataset.getLoggerSerial() );
		
		try{
			while( connection == null){
				connection = openConnection( db, user, pass );
			}
			
			// Insert the channels to the channels table
			try{
				// Channel indexes start at 1 and rise with each measured channel, so a dataset
				// with three measured channels gets indexes 1, 2 and 3.
				Integer j1 = 1;
				for( int k=0; k < sensorType.length; k++ ){
					if( preparedStatement == null ){
						preparedStatement =  connection.prepareStatement(
								"INSERT INTO channel (loggerID, channelIndex, channelType) VALUES(?,?,?)");
					}
					preparedStatement.setString(1, loggerID.toString());
					preparedStatement.setString(2, j1.toString());
					preparedStatement.setString(3, sensorType[k]);
					// nRows is overwritten for each row, so the log line below reports only the
					// last insert's count.
					nRows = preparedStatement.executeUpdate();
					j1++;
				}
				
				debugLogger.debug( "Database Writer: " + nRows + " row was inserted to the loggers table\n");
			} finally {
				if( preparedStatement != null ) {
					try {
						preparedStatement.close();
					} catch( SQLException e ) {
						debugLogger.error( "SQLException: " + e.getMessage() );
					}
					
					preparedStatement = null;
				}
				
				if(connection != null) {
					try{
						connection.close();
					} catch (SQLException e){
					}
					
					connection = null;
				}
			}
		} catch ( SQLException e ){
			debugLogger.error( e.getMessage() );
		}
	}
	
	/**
	 * Rebuilds SPRT, bath and set-point readings for one bath and SPRT between two times, each as
	 * its own temperature channel in time order. Returns null if either name is not stored or no
	 * rows match. On an SQL error the error is logged and a dataset without channels is returned,
	 * since channels are added only after every row is read.
	 */
	@Override
	public L2Dataset retrieveBathData(Long startTime, Long endTime, String bathName, String sprtName){
		L2Dataset dataset = null;
		String tableName = "temperatures";
		
		dataset = new L2TCalRuskinDataset();
		
        L2RuskinChannel sprtChannel = L2RuskinChannel.createChannel(L2ChannelKeyEnum.TEMPERATURE.getKey());
        L2RuskinChannel bathChannel = L2RuskinChannel.createChannel(L2ChannelKeyEnum.TEMPERATURE.getKey());
        L2RuskinChannel setPointChannel = L2RuskinChannel.createChannel(L2ChannelKeyEnum.TEMPERATURE.getKey());
        
        // The cast relies on createChannel returning an L2MeasuredChannel for the temperature key;
        // only the SPRT channel is handled through that type so its calibration can be set.
        L2MeasuredChannel sprtMeasuredChannel = (L2MeasuredChannel)sprtChannel;
        sprtMeasuredChannel.setDescription("sprt data");
        
        bathChannel.setDescription("Temperature bath readings"); 
		setPointChannel.setDescription("Set point for bath readings");
        
		// Database connections
		Statement statement = null;
		ResultSet resultSet = null;
		Timestamp start = new Timestamp(startTime);
		Timestamp end = new Timestamp(endTime);
		Connection connection = null;
		
		// Set the current temperature calibration model coefficients to NaN
		Double[] calCoeffs = new Double[4];
		// Four NaN coefficients give the SPRT channel a calibration object that holds no fitted
		// values.
		for( int i = 0; i < 4; i++){
			calCoeffs[i] = Double.NaN;
		}
		sprtMeasuredChannel.setCalibration(new L2TemperatureCalibration(calCoeffs));

		Integer bathIDdb = getBathIDfromDB( bathName );
		
		if( bathIDdb == null ){
			debugLogger.info( "BathID doesn't exist in the database" );
			return null;
		}
		
		Integer sprtIDdb = getSprtIDfromDB(sprtName);
		
		if( sprtIDdb == null ){
			debugLogger.info( "SprtID doesn't exist in the database" );
			return null;
		}
		
		// Times are written as Timestamp strings in the JVM's time zone, and BETWEEN includes both
		// ends of the range.
		String query = new StringBuilder().append("SELECT * FROM `").append(tableName)
				.append("` where bathID='")
				.append( bathIDdb ).append("' AND sprtID='")
				.append( sprtIDdb ).append("' AND time BETWEEN '").append(start.toString())
				.append("' AND '").append(end.toString()).append("' ORDER BY time")
				.toString();
		
		debugLogger.info( query );
		
		while( connection == null){
			connection = openConnection( db, user, pass );
		}
		
		try{
			try{
				statement = connection.createStatement();
				resultSet = statement.executeQuery( query );
				// The row count found by jumping to the last row drives the read loop below and
				// relies on a scrollable result set.
				resultSet.last();
		        Integer numResults = resultSet.getRow();
		       
		        resultSet.beforeFirst();
		        if( numResults != 0 ){
		    		// first() puts the cursor on row one and next() after each add moves it on, so
		    		// exactly numResults rows are read.
		    		resultSet.first();
		    		
		    		// Add each bath reading to the dataset, i.e. each channel (SPRT temperature, bath temp and set point)
		    		for( int i = 0; i < numResults; i++ ){
		    			// Each row's time is added to all three channels, keeping them aligned
		    			// sample for sample.
		    			sprtMeasuredChannel.add(resultSet.getTimestamp( "time" ).getTime(), resultSet.getDouble("sprtTemperature"));
		    			bathChannel.add(resultSet.getTimestamp( "time" ).getTime(), resultSet.getDouble("bathTemperature"));
		    			setPointChannel.add(resultSet.getTimestamp( "time" ).getTime(), resultSet.getDouble("setPoint"));
		    			resultSet.next();
		    		}
		    		
		    		dataset.addChannel(sprtMeasuredChannel);
		    		dataset.addChannel(bathChannel);
		    		dataset.addChannel(setPointChannel);
		    		
		            debugLogger.debug( "Retrieved " + numResults + " row(s) from the " + tableName + " table\n");
		        } else {
		    		// No rows in range is reported as null rather than as an empty dataset.
		    		dataset = null;
		            debugLogger.debug( "Retrieved " + numResults + " row(s) from the " + tableName + " table\n");
		        }
			} finally {
				if(resultSet != null){
					try{
						resultSet.close();
					} catch (SQLException e) {
						debugLogger.error( "SQLException: " + e.getMessage() );
					}
					resultSet = null;
				}
				
				if(statement != null){
					try{
						statement.close();
					} catch (SQLException e) {
						debugLogger.error( "SQLException: " + e.getMessage() );
					}
					statement = null;
				}
				
				if(connection != null) {
					try{
						connection.close();
					} catch (SQLException e){
					}
					
					connection = null;
				}
			}
		} catch ( SQLException e ){
			debugLogger.error( e.getMessage() );
		}
		
		return dataset;
	}
	
	/**
	 * Retrieve data from the database by logger serial and channel ID. Start and end times to be provided.
	 * 
	 * @param loggerSerial
	 * @param channelID
	 * @param startTime
	 * @param endTime
	 * @return the dataset, or null if the logger or its readings aren't in the database
	 */
	@Override
	public ITCalDataset retrieveLoggerData( Integer loggerSerial, Integer channelID, Long startTime, Long endTime ){
		// A dataset is built up front, but null is returned instead for an unknown logger or when
		// no rows match.
		L2TCalRuskinDataset dataset = new L2TCalRuskinDataset();
		String tableName = "loggerReadings";
		
		// Database connections
		Statement statement = null;
		ResultSet resultSet = null;
		Timestamp start = new Timestamp(startTime);
		Timestamp end = new Timestamp(endTime);
		Connection connection = null;
		
		// The sample period is fixed at 10 000 ms (10 s) for every retrieved dataset rather than
		// read from the database.
		dataset.setSamplePeriod( new Duration( 10000L ) );
		
		dataset.setLoggerSerial( loggerSerial );
		
        // Create a new raw channel
        L2RuskinChannel rawChannel = L2RuskinChannel.createChannel( L2ChannelKeyEnum.RAW.getKey());
		
		Integer loggerID = getLoggerIDfromDB( loggerSerial );
		
		if( loggerID == null ){
			debugLogger.info( "Logger " + loggerSerial + " doesn't exist in the database" );
			return null;
		}
		
		// Firmware is read before the query and attached only when rows are found.
		Double firmware = getLoggerFWfromDB( loggerID );
		
		// DISTINCT drops rows duplicated in every column, and ordering by time makes the first and
		// last items the logging start and end.
		String query = new StringBuilder().append("SELECT distinct * FROM `").append(tableName)
				.append("` where loggerID='")
				.append( loggerID ).append("' AND channelID='")
				.append( channelID ).append("' AND time BETWEEN '").append(start.toString())
				.append("' AND '").append(end.toString()).append("' ").append("ORDER BY time")
				.toString();
		
		debugLogger.info( query );
		
		while( connection == null){
			connection = openConnection( db, user, pass );
		}
		
		try{
			try{
				statement = connection.createStatement();
				resultSet = statement.executeQuery( query );
				resultSet.last();
		        Integer numResults = resultSet.getRow();
		       
		        resultSet.beforeFirst();
		        if( numResults != 0 ){
		    		resultSet.first();
		    		Long firstDate = null;
		    		Long lastDate = null;
		    		
		    		for( int i = 0; i < numResults; i++ ){
		    			
		    			// Each row adds one raw point made of its time in milliseconds and its
		    			// sensor reading.
		    			rawChannel.add(resultSet.getTimestamp( "time" ).getTime(), resultSet.getDouble("sensorReading"));
		    			
		    			if(i == 0){
		    				firstDate = resultSet.getTimestamp( "time" ).getTime();
		    			} else if( i == numResults -1 ){
		    				lastDate = resultSet.getTimestamp( "time" ).getTime();
		    			}
		    			resultSet.next();
		    		}
		    		
		    		dataset.addChannel(rawChannel);
		    		// The sample count equals the number of rows the query returned.
		    		dataset.setNSamples(numResults);
		    		
		    		dataset.setLoggerFirmware(firmware);
		    		
                    // Date counts years from 1900 and months from 0, so +1900 and +1 give the
                    // values LocalDateTime expects; the fields come from the JVM's local time zone
                    // and milliseconds are dropped.
                    Date start1 = new Date(rawChannel.getDataItem(0).getX().longValue());
                    dataset.setLoggingStart(new LocalDateTime(start1.getYear()+1900,start1.getMonth()+1,start1.getDate(), 
                            start1.getHours(), start1.getMinutes(), start1.getSeconds()));
                    Date end1 = new Date(rawChannel.getDataItem(rawChannel.getItemCount() - 1).getX().longValue());
                    dataset.setLoggingEnd(new LocalDateTime(end1.getYear()+1900,end1.getMonth()+1,end1.getDate(), 
                            end1.getHours(), end1.getMinutes(), end1.getSeconds()));
				    
		    		// Get the logger model
		    		dataset.setLoggerModel(getLoggerModelfromDB(loggerID));
		        } else {
		    		// With no rows the method returns null, though the row count is still logged.
		    		dataset = null;
		        }
                debugLogger.debug( "Retrieved " + numResults + " row(s) from the " + tableName + " table");
			} finally {
				if(resultSet != null){
					try{
						resultSet.close();
					} catch (SQLException e) {
						debugLogger.error( "SQLException: " + e.getMessage() );
					}
					resultSet = null;
				}
				
				if(statement != null){
					try{
						statement.close();
					} catch (SQLException e) {
						debugLogger.error( "SQLException: " + e.getMessage() );
					}
					statement = null;
				}
				
				if(connection != null) {
					try{
						connection.close();
					} catch (SQLException e){
					}
					
					connection = null;
				}
			}
		} catch ( SQLException e ){
			debugLogger.error( e.getMessage() );
		}
		
		return dataset;
	}
    
    /**
     * Thread wrapper that runs writeLoggerReadings for one dataset off the caller's thread, so the
     * shared progress and stop fields can be read or set from elsewhere meanwhile.
     */
    class UploadThread extends Thread {
        L2Dataset dataset;
        
        UploadThread( L2Dataset dataset ) {
            this.dataset = dataset;
        }
        
        @Override
        public void run() {
            writeLoggerReadings( dataset );
        }
    }

}
