/*
 * Keeps one JDBC connection to a SQLite file and reads and writes one logger deployment's records
 * in it: the raw download blob in numbered parts, timed sample rows, events, errors, instrument,
 * channel, sensor and calibration metadata, schedules, derivation settings and user comments tied
 * to sample points. Callers get an instance only from the two static open methods, which connect,
 * build the schema on a new file and fix deploymentID and datasetID. Nearly every later query
 * filters or tags rows with those two fields, so an open method must run first. Most methods
 * prepare their own statement, close it in a finally block and print SQL errors instead of
 * throwing them, returning null, -1, an empty collection or a default value on failure. Batch
 * inserts switch auto-commit off for one transaction and switch it back on afterwards, and
 * closeConnection is the last call.
 */
package com.jalrivio.ruskin.database.sqlite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class manages an application's connection to a single SQLite database
 * file.
 *
 * The API for this class includes methods to open a new database and open an
 * existing database. We also have methods to write and read from the opened
 * database. Last we have a statement to close the database.
 *
 * Remember to call closeConnection() or we will have a memory leak(driver
 * manager will still have a reference even if we set the connection reference
 * to null);
 */
public class SQLiteDatasetManager {
    /**
     * Link to the open file. It is null until setupSQLiteConnection succeeds, and the retrieve
     * methods check it before they query. closeConnection closes it but leaves the reference in
     * the field.
     */
    private Connection connection = null;
    /**
     * Row ID of the deployment this manager works on, where -1 means none was found. Almost every
     * select and insert binds this value, so one of the open methods must set it before those are
     * called.
     */
    private int deploymentID = -1;
    /**
     * Row ID of the dataset whose user comments are read and written, where -1 means unknown. In
     * that case selectAllSampleComments returns an empty vector, and updateSampleComments skips
     * its inserts and deletes.
     */
    private int datasetID = -1;
    /**
     * Pads channel numbers to at least two digits, so 7 becomes 07 and 12 stays 12. This gives the
     * column names channel01, channel02 and so on. The burst and thumbnail table builders use this
     * shared field, while other builders and queries make their own local copy.
     */
    private DecimalFormat twoPlaces = new DecimalFormat("00");
    
    /**
     * The constructor is private, so instances come only from the two static open methods. Each
     * construction asks the driver class to load before any connection is opened.
     */
    private SQLiteDatasetManager() {
    	startJDBC();
    }
    
    /**
     * Close the connection, important for embedded databases - driver manager
     * still maintains reference to connection even if we set it to null.
     */
    public void closeConnection() {
    	// Returns at once when no connection was ever opened. An SQLException from close is
    	// swallowed, and the field keeps its reference to the closed connection.
    	if (this.connection == null) return;
    	try {
            this.connection.close();
        } catch (SQLException e) {  }
    }
    
    /**
     * New database files can have new deployments added, this method opens a
     * new database and will initialize it if it's new.
     *
     * @param filepath the database filepath
     * @param deployment the deployment name
     * @param numDataChannels the number of data channels in the dataset.
     * @return reference to open, initialized database with deployment of
     * deployment
     */
    public static SQLiteDatasetManager openNewDatabaseForDownload(String filepath, String deployment, Integer numDataChannels ) {
    	// The steps run in a fixed order: connect, make sure the tables exist, then resolve the
    	// deployment by name, adding a new deployment and dataset when no name matches. Only a
    	// failed connection returns null. Any later exception is printed, and the partly set up
    	// manager is still returned, possibly with its IDs still at -1.
    	SQLiteDatasetManager self = new SQLiteDatasetManager(); //call default constr
    	try {
    		if (!self.setupSQLiteConnection(filepath)) return null;
    		self.checkAndCreateSchema(numDataChannels);
    		// selectDeploymentID falls back to ID 1 when the file holds exactly one deployment. So
    		// a single-deployment file opened under a different name reuses that deployment and
    		// does not get a second one.
    		self.deploymentID = self.selectDeploymentID(deployment);
    		if (self.deploymentID == -1) {
    			// insertDatasetDeployment sets both ID fields itself and returns the new dataset
    			// ID. The deployment ID is then read again by name.
    			self.datasetID = self.insertDatasetDeployment(deployment, "");
    			self.deploymentID = self.selectDeploymentID(deployment);
    		} else {
    			// The dataset is found by the deployment's name because insertDatasetDeployment
    			// gives both rows the same name. When the deployment was matched only through the
    			// single-row fallback and the names differ, this lookup gives -1.
    			self.datasetID = self.selectDatasetID(deployment);
    		}
    		
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	return self;
    }
    
    /**
     * Open an existing database, new datasets cannot be added to this database.
     *
     * @param filepath the database filepath
     * @param deployment the deployment name
     * @return reference to open, initialized database with deployment of
     * deployment
     */
    public static SQLiteDatasetManager openExistingDatabaseForDataset(String filepath, String deployment) {
    	// No schema check or name lookup runs here, unlike in openNewDatabaseForDownload. Both IDs
    	// are set to 1 directly, so every later query reads the rows stored under deployment 1 and
    	// dataset 1.
    	SQLiteDatasetManager self = new SQLiteDatasetManager(); //call default constr
    	
    	try {
    		// The only null return on the normal path comes from a connection that cannot be
    		// opened. An exception thrown later in this block is printed and also gives null.
    		if (!self.setupSQLiteConnection(filepath)) return null;
			//open an existing database; dataset ID's don't make sense
			self.deploymentID = 1; //only one deployment
			if (self.deploymentID == -1) return null; //couldn't find the deployment name
	    	self.datasetID = 1;
	    	if (self.datasetID == -1) return null; //couldn't find the deployment name
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    	
    	return self;
    }
    
    /**
     * Returns only part 0 of the download blob, through selectDeploymentDownload. The result is
     * null when no connection is open, deploymentID is -1, no part 0 row exists or an exception is
     * printed.
     */
    public byte[] retrieveDeploymentDownload() {
    	byte[] byteData = null;
    	
    	try {
	    	if (this.connection == null) return byteData;
	    	byteData = this.selectDeploymentDownload();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	
    	return byteData;
    }
    
    /**
     * Retrieve the byte blob that contains all download data from the database.
     * 
     * This method will retrieve the BLOB if it's split up amongst multiple
     * parts(more than 1) of the deployment and will reassemble the BLOB and return it.
     * @return byte array of the blob
     */
    public byte[] retrieveAllBlobs() {
    	// The count covers every downloads row of the current deployment, whatever its part
    	// number. It is 0 when the query fails.
    	int numBlobParts = countNumberOfDownloadParts();
    	// No rows for the deployment, so there is nothing to assemble.
    	if (numBlobParts == 0) return null;
    	// A single stored row is read as part 1, not part 0, so this path and
    	// retrieveDeploymentDownload read different part numbers.
    	if(numBlobParts == 1) {
    		return this.selectDownloadDataChunk(1);
    	} else {
    		// The buffer size comes from the last part, which is read first and then read again in
    		// the loop. With 3 parts and a last part of 1000 bytes, the size is 2*68000 + 1000 =
    		// 137000 bytes.
    		byte[] temp = null;
    		byte[] temparrayPart1 = null;
    		//every part but the last holds 68000 bytes
    		temp = new byte[(numBlobParts-1)*68000 + (temparrayPart1 = this.selectDownloadDataChunk(numBlobParts)).length];
    		int offsetOfTemp =0;
    		// Parts are read in order from 1 to N and copied one after another, with offsetOfTemp
    		// carrying on across parts. In the example above, part 2 starts at offset 68000 and
    		// part 3 at offset 136000.
    		for (int i = 1; i <=numBlobParts; i++) {
    			temparrayPart1 = this.selectDownloadDataChunk(i);
    			for (int j = 0 ; j < temparrayPart1.length; j++, offsetOfTemp++) {
    				temp[offsetOfTemp] = temparrayPart1[j];
    			}
    		}
    		
    		return temp;
    		
    	}
    
    }
    
    /**
     * Retrieve the deployment comment from the database.
     * @return the comment.
     */
    public String retrieveDeploymentComment() {
    	// The result is null when no connection is open. Otherwise it is the comment column of the
    	// current deployment row, or null when deploymentID is -1, no row matches or the query
    	// fails.
    	String retrieve = null;
    	
    	try {
	    	if (this.connection == null) return retrieve;
	    	retrieve = this.selectDeploymentComment();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	
    	return retrieve;
    }
    
  
    
    /**
     * Retrieve all of the individual sample comments.
     * @return the user comments.
     */
     public Vector<SampleComment> retrieveSampleComments() {
    	 
    	 // Starts as an empty vector, so callers get an empty result and never null. That holds
    	 // when no connection is open and when the select throws.
    	 Vector<SampleComment> comments = new Vector<SampleComment>();
    	
    	try {
	    	if (this.connection == null) return comments;
	    	comments = this.selectAllSampleComments();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return comments;
    }
     
     /**
      * Take in a store of comments and store them in the database.
      * @param oldComments comments from previous loads, these will be updates.
      * @param newComments 'new to this load' comments, these are inserts
      * @param oldRemovedComments removed comments, delete from database.
      */
     public void updateSampleComments(Vector<SampleComment> oldComments, Vector<SampleComment> newComments, Vector<Integer> oldRemovedComments, String deploymentComment, String dataPointComment) {
    	 // Edits run first and are matched only by comment ID, whatever the dataset is. New
    	 // comments and removals run only when both IDs are known, because each inserted comment
    	 // is tagged with datasetID.
    	 try {
    		 this.updateSampleComments(oldComments);
    		 if (this.deploymentID == -1 || this.datasetID == -1) return;
    		 this.insertSampleComments(newComments);
    		 this.deleteSampleComments(oldRemovedComments);
    	 }catch (Exception e) {
    		 e.printStackTrace();
    	 }
     }
     
    /**
     * Loads the JDBC library into the VM. This associates the driver manager
     * framework with the implementation of SQLDriver.
     */
    private void startJDBC() {
    	try {
            // Class.forName runs the driver's static initializer, which registers it with
            // DriverManager so that jdbc:sqlite: URLs can be resolved. A failure here is only
            // printed. getConnection then fails, and the open methods return null.
            Class.forName("org.sqlite.JDBC"); //load and auto-register.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private boolean setupSQLiteConnection(String filepath) {
    	boolean setup = false;
    	// The URL is the jdbc:sqlite: prefix followed by the path exactly as given. For example,
    	// data/run.db gives jdbc:sqlite:data/run.db.
    	String urlConnect = "jdbc:sqlite:" + filepath;
    	try {
    		// Any exception leaves the connection null, so the method returns false and both open
    		// methods stop with null.
    		this.connection = DriverManager.getConnection(urlConnect);
    	} catch (Exception e) {
    		e.printStackTrace();
    		this.connection = null;
    	}
    	
    	if (this.connection != null) setup=true;
    	
    	return setup;
    }
    
   /***
    * This method will be called 1st after the database has been
    * opened. We need to check if it is new, and create it if
    * it is.
    * 
    * A. Look up the datasets table in sqlite_master; if it is missing,
    * create all tables.
    * B. If it is found, don't create anything.
    */
    private void checkAndCreateSchema(Integer numDataChannels) {
    	Statement queryStatement =  null;
    	ResultSet queryResultSet = null;
    	try {
    		try {
    			// One Statement runs the lookup and every CREATE below. It is closed once in the
    			// outer finally block.
    			queryStatement = connection.createStatement();
    			queryResultSet = queryStatement.executeQuery("SELECT name FROM sqlite_master WHERE name='datasets'");
    			// Returning here still runs the finally block, so the result set and statement are
    			// closed. On a file that already has the tables, numDataChannels has no effect,
    			// and the sample tables keep the channel columns they were created with.
    			if (queryResultSet.next()) return; //table found, db must exist.
    		} catch (SQLException e) {
    			e.printStackTrace();
    			return; //don't continue with table creation.
    		}
    
    		try {
    			// Tables are created parents first, as the trailing notes say. No FOREIGN KEY or
    			// REFERENCES clauses are declared, so SQLite does not enforce any of these links.
    			queryStatement.execute(createDBInfoTableString());
    			queryStatement.execute(createDatasetsTableString()); //dependency table for dependent tables.
    			queryStatement.execute(createDeploymentsTableString()); //dependency table for dependent tables.
    			queryStatement.execute(createDatasetDeploymentsTableString()); //depends on datasets and deployments
    			queryStatement.execute(createDownloadsTableString()); //dependent table, depends on deployments.
    			// The data, burstData and thumbnailData tables get one DOUBLE column per channel.
    			// The channel count is therefore fixed into the file when it is created, and every
    			// later select or insert must use no more channels than that.
    			queryStatement.execute(createDataTableString(numDataChannels)); //dependent table, depends on deployments.
    			queryStatement.execute(createBurstDataTableString(numDataChannels));
    			queryStatement.execute(createThumbnailDataTableString(numDataChannels)); //dependent table, depends on deployments.
    			queryStatement.execute(createEventsTableString()); //dependent table, depends on deployments.
    			queryStatement.execute(createErrorsTableString()); //dependent table, depends on deployments.
    			queryStatement.execute(createInstrumentsTableString()); //Ddpendency table for dependent tables.
    			queryStatement.execute(createInstrumentChannelsTableString()); //dependency and dependent table, depends on instruments and deployments.
    			queryStatement.execute(createInstrumentSensorsTableString()); //depends on instruments and deployments.
    			queryStatement.execute(createChannelsTableString()); //depends on instrumentChannels.
    			queryStatement.execute(createEpochsTableString()); //dependent table, depends on deployments.
    			queryStatement.execute(createSchedulesTableString()); //dependent table, depends on deployments.
    			queryStatement.execute(createCalibrationsTableString()); //dependent table, depends on instruments.
    			queryStatement.execute(createDeploymentCalibrationsTableString()); //dependency table, depends on deployments and calibrations.
    			queryStatement.execute(createAppSettingsTableString()); //depends on deployments.
    			queryStatement.execute(createSamplePointTableString());
    			queryStatement.execute(createUserCommentsTableString()); //depends on datasets and SAMPLEPOINT.
    		
    			//Derive Tables; assume deploymentID exists, made in above step.
    			queryStatement.execute(createDeriveDefaultsTableString());
    			queryStatement.execute(createDeriveConductivityTableString());
    			queryStatement.execute(createDeriveSosTableString());
    			queryStatement.execute(createDeriveDOTableString());
    			queryStatement.execute(createDeriveDepthTableString());
    			// The version row is written only on this creation path. An existing file keeps
    			// whatever version it already holds, and an exception in any CREATE above skips
    			// this insert.
    			this.insertDBInfo();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
    	} finally {
    		// Runs on every path out of the method, including the early return when the datasets
    		// table is found.
    		try {//release Statement resources
    			if (queryResultSet != null) queryResultSet.close();
    			if (queryStatement != null) queryStatement.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Create an index on the time a sample was taken.  This way if we're
     * looking for a sample at a certain time, we have quick access.
     */
    public void createDataTstampIndex() {
    	Statement queryStatement = null;
    	try {
    		queryStatement = connection.createStatement();
    		// There is no IF NOT EXISTS clause, so a second call on the same file makes execute
    		// throw. The exception is printed, the method returns, and the existing index stays as
    		// it was.
    		queryStatement.execute("CREATE INDEX dataindex on data (tstamp);");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return;
    	} finally {
    		if (queryStatement != null) {
				try {
					queryStatement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    		
    	}
    	
    }
    
    /**
     * A single-column table with the version text as its primary key. insertDBInfo writes one row,
     * and selectDBInfo reads the first row it finds.
     */
    private String createDBInfoTableString() {
    	String createDBInfoTable;
    	createDBInfoTable = "CREATE TABLE if not exists dbInfo (";
    	createDBInfoTable += "version VARCHAR(50) PRIMARY KEY)";
    	return createDBInfoTable;
    }
    
    /**
     * datasetID is an INTEGER PRIMARY KEY, which SQLite treats as the rowid. An insert that leaves
     * it out gets the next free number, and insertDatasetDeployment relies on that. SQLite keeps
     * type names such as long exactly as written.
     */
    private String createDatasetsTableString() {
    	String createDsTable;
    	createDsTable = "CREATE TABLE if not exists datasets (";
    	createDsTable += "datasetID INTEGER PRIMARY KEY,";
    	createDsTable += "startTime long,";
    	createDsTable += "endTime long,";
    	createDsTable += "name VARCHAR(512) )";
    	return createDsTable;
    }
    
    /**
     * deploymentID is assigned by SQLite on insert. serialID links to instruments.serialID for
     * selectDeploymentAndInstrument. updateDeployment fills serialID, firmwareVersion and
     * timeOfDownload later, and updateDeploymentSampleSize fills sampleSize.
     */
    private String createDeploymentsTableString() {
    	String createDpTable;
    	createDpTable = "CREATE TABLE if not exists deployments (";
    	createDpTable += "deploymentID INTEGER PRIMARY KEY,";
    	createDpTable += "serialID INTEGER,";
    	createDpTable += "comment TEXT,";
    	createDpTable += "loggerStatus TEXT,";
    	createDpTable += "firmwareVersion TEXT,";
    	createDpTable += "loggerTimeDrift long,";
    	createDpTable += "timeOfDownload long,";
    	createDpTable += "name TEXT,";
    	createDpTable += "sampleSize INTEGER)";
    	return createDpTable;
    }
    
    /**
     * A join table that links a dataset to a deployment. The composite key rejects a second copy
     * of the same pair.
     */
    private String createDatasetDeploymentsTableString() {
    	String createDsdpTable;
    	createDsdpTable = "CREATE TABLE if not exists datasetDeployments (";
    	createDsdpTable += "datasetID INTEGER NOT NULL,";    //should reference datasets.datasetID
    	createDsdpTable += "deploymentID INTEGER NOT NULL,"; //should reference deployments.deploymentID
    	createDsdpTable += "PRIMARY KEY (datasetID, deploymentID) )";
    	return createDsdpTable;
    }
    
    /**
     * Holds one row per blob part, keyed by deployment and part number. Inserting the same part
     * number twice for one deployment fails with a constraint error, which the insert methods
     * print.
     */
    private String createDownloadsTableString() {
    	String createDLTable;
    	createDLTable = "CREATE TABLE if not exists downloads (";
    	createDLTable += "deploymentID INTEGER NOT NULL,";   
    	createDLTable += "part INTEGER NOT NULL,";
    	createDLTable += "data BLOB,";
    	createDLTable += "PRIMARY KEY (deploymentID, part))";
    	return createDLTable;
    }
    
    //channels are 01 to N
    private String createDataTableString(Integer numDataChannels) {
    	// Each column name is channel followed by the two-digit number. For 2 channels the result
    	// is CREATE TABLE if not exists data (tstamp long,  channel01 DOUBLE, channel02 DOUBLE,
    	// PRIMARY KEY (tstamp)). The key on tstamp makes any repeated timestamp fail on insert.
    	DecimalFormat twoPlacesFormat = new DecimalFormat("00");;
    	String createDataTableString;
    	createDataTableString = "CREATE TABLE if not exists data (";
    	createDataTableString += "tstamp long, ";
    	int i;
    	for(i=1;i<=numDataChannels.intValue();i++){
    		createDataTableString += " channel" + twoPlacesFormat.format(i) +  " DOUBLE,";
    	}
    	createDataTableString += " PRIMARY KEY (tstamp))";
    	return createDataTableString;
    }
    
    //channels are 01 to N and burst data stuff
    private String createBurstDataTableString(Integer numDataChannels) {
    	// Same layout as the data table, built with the shared twoPlaces field. Burst rows are
    	// also keyed by tstamp, so a repeated timestamp fails there too.
    	String createBurstDataTableString;
    	createBurstDataTableString = "CREATE TABLE if not exists burstData (";
    	createBurstDataTableString += "tstamp long, ";
    	int i;
    	for(i=1;i<=numDataChannels.intValue();i++){
    		createBurstDataTableString += "channel" + twoPlaces.format(i) +  " DOUBLE,";
    	}
    	createBurstDataTableString += " PRIMARY KEY (tstamp))";
    	return createBurstDataTableString;
    }
    
  //thumbnail data.
    private String createThumbnailDataTableString(Integer numChannels) {
    	// Unlike data and burstData, no primary key is declared here, so duplicate timestamps are
    	// accepted. The comma is placed before each channel, so zero channels gives just tstamp
    	// long in the parentheses.
    	String createTData = "CREATE TABLE if not exists thumbnailData (";
    	createTData += "tstamp long";
    	
    	int i;
    	for(i=1;i<=numChannels.intValue();i++){
    		createTData += ", channel" + twoPlaces.format(i) +  " DOUBLE";
    	}
    	
    	createTData += ")";
    	
    	return createTData;
    }
    
    /**
     * There is no key, so identical events can be stored more than once. Rows are scoped only by
     * their deploymentID column.
     */
    private String createEventsTableString() {
    	String createET;
    	createET = "CREATE TABLE if not exists events (";
    	createET += "deploymentID INTEGER NOT NULL,";
    	createET += "tstamp long NOT NULL,"; 
    	createET += "type INTEGER NOT NULL,";
    	createET += "sampleIndex INTEGER NOT NULL)";
    	return createET;
    }
    
    /**
     * Same columns as events plus channelOrder, which insertErrors fills from each error's channel
     * index.
     */
    private String createErrorsTableString() {
    	String createET;
    	createET = "CREATE TABLE if not exists errors (";
    	createET += "deploymentID INTEGER NOT NULL,";
    	createET += "tstamp long NOT NULL,"; 
    	createET += "type INTEGER NOT NULL,";
    	createET += "sampleIndex INTEGER NOT NULL,";
    	createET += "channelOrder INTEGER NOT NULL)";
    	return createET;
    }
    
    /**
     * serialID is supplied by the caller and is not assigned by SQLite. Inserting the same serial
     * a second time fails on the key.
     */
    private String createInstrumentsTableString() {
    	String createIT;
    	createIT = "CREATE TABLE if not exists instruments (";
    	createIT += "serialID INTEGER PRIMARY KEY,";
    	createIT += "model TEXT NOT NULL )";
    	return createIT;
    }
    
    /**
     * Links an instrument to channel IDs in a given order. insertInstrumentChannel leaves
     * dataOffset NULL, and the triple key rejects an exact repeat of serial, channel and order.
     */
    private String createInstrumentChannelsTableString() {
    	String createICT;
    	createICT = "CREATE TABLE if not exists instrumentChannels (";
    	createICT += "serialID INTEGER,";
    	createICT += "channelID INTEGER,"; 
    	createICT += "channelOrder INTEGER,";
    	createICT += "dataOffset INTEGER,";
    	createICT += "PRIMARY KEY (serialID, channelID, channelOrder))";
    	return createICT;
    }
    
    /**
     * There is no key, so repeated inserts of the same serial and order add further rows, and
     * selectSensors returns every one of them.
     */
    private String createInstrumentSensorsTableString() {
    	String createIST;
    	createIST = "CREATE TABLE if not exists instrumentSensors (";
    	createIST += "serialID INTEGER,";
    	createIST += "channelOrder INTEGER,";
    	createIST += "details VARCHAR(512) )";
    	return createIST;
    }
    
    /**
     * channelID is assigned on insert. insertChannel supplies only the names, units and derived
     * flag, and selectChannelID finds the ID again by shortName.
     */
    private String createChannelsTableString() {
    	String createCT;
    	createCT = "CREATE TABLE if not exists channels (";
    	createCT += "channelID INTEGER PRIMARY KEY,";
    	createCT += "shortName TEXT NOT NULL,"; 
    	createCT += "longName TEXT NOT NULL,";
    	createCT += "units TEXT,";
    	createCT += "isDerived BOOLEAN)";
    	return createCT;
    }
    
    /**
     * deploymentID is the key here, so each deployment holds at most one epoch. A second
     * insertEpoch for the same deployment fails.
     */
    private String createEpochsTableString() {
    	String createET;
    	createET = "CREATE TABLE if not exists epochs (";
    	createET += "deploymentID INTEGER PRIMARY KEY,";
    	createET += "startTime long,"; 
    	createET += "endTime long )";
    	return createET;
    }
    
    /**
     * scheduleID is assigned on insert, so one deployment can hold several schedule rows. The
     * short insertSchedule overload leaves repetitionPeriod, samplingCount and altitude NULL.
     */
    private String createSchedulesTableString() {
    	String createST;
    	createST = "CREATE TABLE if not exists schedules (";
    	createST += "scheduleID INTEGER PRIMARY KEY,";
    	createST += "deploymentID INTEGER NOT NULL,";
    	createST += "samplingPeriod long,";
    	createST += "repetitionPeriod long,";
    	createST += "samplingCount INTEGER,";
    	createST += "mode TEXT,";
    	createST += "altitude DOUBLE )";
    	return createST;
    }
    
    //not currently used
    private String createThresholdsTableString() {
    	String createTT;
    	createTT = "CREATE TABLE if not exists thresholds (";
    	createTT += "thresholdID INTEGER PRIMARY KEY,";
    	createTT += "deploymentID INTEGER NOT NULL,"; 
    	createTT += "channelID INTEGER,";
    	createTT += "condition INTEGER,";
    	createTT += "hysteresisEnabled BOOLEAN,";
    	createTT += "hysteresisDuration LONG,";
    	createTT += "value DOUBLE )";
    	return createTT;
    }
    
    /**
     * calibrationID is assigned on insert, and insertCalibration reads it back. The table has
     * eight coefficient columns, but insertCalibration writes two or four of them and
     * selectCalibrations reads at most four.
     */
    private String createCalibrationsTableString() {
    	String createCT;
    	createCT = "CREATE TABLE if not exists calibrations (";
    	createCT += "calibrationID INTEGER PRIMARY KEY,";
    	createCT += "channelOrder INTEGER,"; 
    	createCT += "serialID INTEGER,";
    	createCT += "type TEXT,";
    	createCT += "tstamp long,";
    	createCT += "coef01 DOUBLE,";
    	createCT += "coef02 DOUBLE,";
    	createCT += "coef03 DOUBLE,";
    	createCT += "coef04 DOUBLE,";
    	createCT += "coef05 DOUBLE,";
    	createCT += "coef06 DOUBLE,";
    	createCT += "coef07 DOUBLE,";
    	createCT += "coef08 DOUBLE )";
    	return createCT;
    }
    
    /**
     * Links a deployment to calibration rows. The pair key rejects linking the same calibration to
     * the same deployment twice.
     */
    private String createDeploymentCalibrationsTableString() {
    	String createDCT;
    	createDCT = "CREATE TABLE if not exists deploymentCalibrations (";
    	createDCT += "deploymentID INTEGER NOT NULL,";
    	createDCT += "calibrationID INTEGER NOT NULL,"; 
    	createDCT += "PRIMARY KEY (deploymentID, calibrationID) )";
    	return createDCT;
    }
    
    /**
     * One row per deployment, keyed by deploymentID. insertRuskinVersion fails, and prints the
     * error, if the deployment already has a row.
     */
    private String createAppSettingsTableString() {
    	String createAST;
    	createAST = "CREATE TABLE if not exists appSettings (";
    	createAST += "deploymentID INTEGER PRIMARY KEY,";
    	createAST += "ruskinVersion TEXT)";
    	return createAST;
    }
    
    /**
     * ID is assigned on insert. insertSampleComments finds it again by pindex, taking the highest
     * ID.
     */
    private String createSamplePointTableString() {
    	String createSPT;
    	createSPT = "CREATE TABLE if not exists SAMPLEPOINT (";
    	createSPT += "ID INTEGER PRIMARY KEY,";
    	createSPT += "pindex INTEGER,";
    	createSPT += "time long)";
    	return createSPT;
    }
    
    /**
     * samplePointID holds a SAMPLEPOINT.ID, and datasetID scopes the comment to one dataset.
     * deleteSampleComments removes a comment and its sample point together.
     */
    private String createUserCommentsTableString() {
    	String createUCT;
    	createUCT = "CREATE TABLE if not exists USERCOMMENTS (";
    	createUCT += "ID INTEGER PRIMARY KEY,";
    	createUCT += "datasetID INTEGER,";
    	createUCT += "samplePointID INTEGER,";
    	createUCT += "comment TEXT)";
    	return createUCT;
    }
    
    /*
     * Derive Tables
     */
    private String createDeriveDefaultsTableString() {
    	// Each derive table is keyed by deploymentID, so it holds one settings row per deployment.
    	// A second insert for the same deployment fails, and the first values stay.
    	String createDAT;
    	createDAT = "CREATE TABLE if not exists deriveDefaults (";
    	createDAT += "deploymentID INTEGER PRIMARY KEY,";
    	createDAT += "defaultSalinity DOUBLE,";
    	createDAT += "defaultPressure DOUBLE,";
    	createDAT += "defaultTemp DOUBLE)";
    	return createDAT;
    }
    
    private String createDeriveConductivityTableString() {
    	String createDCT;
    	createDCT = "CREATE TABLE if not exists deriveConductivity (";
    	createDCT += "deploymentID INTEGER PRIMARY KEY,";
    	createDCT += "enableConductivityCorrection BOOLEAN,";
    	createDCT += "deriveSpecificConductivity BOOLEAN,";
    	createDCT += "deriveSalinity BOOLEAN)";
    	return createDCT;
    }
    
    private String createDeriveSosTableString() {
    	String createDST;
    	createDST = "CREATE TABLE if not exists deriveSos (";
    	createDST += "deploymentID INTEGER PRIMARY KEY,";
    	createDST += "deriveSpeedOfSound BOOLEAN,";
    	createDST += "speedOfSoundType TEXT)";
    	return createDST;
    }
    
    /**
     * Each dissolved-oxygen flag is paired with a unit text column. selectDeriveDO and
     * insertDeriveDO both rely on this column order.
     */
    private String createDeriveDOTableString() {
    	String createDDOT;
    	createDDOT = "CREATE TABLE if not exists deriveDO (";
    	createDDOT += "deploymentID INTEGER PRIMARY KEY,";
    	createDDOT += "enableDissolvedOxygen BOOLEAN,";
    	createDDOT += "deriveOxyConcWeiss BOOLEAN,";
    	createDDOT += "oxyConcWeissUnit TEXT,";
    	createDDOT += "deriveOptConcWeiss BOOLEAN,";
    	createDDOT += "optConcWeissUnit TEXT,";
    	createDDOT += "deriveOptSaturationGG BOOLEAN,";
    	createDDOT += "deriveRinkoConcWeiss BOOLEAN,";
    	createDDOT += "rinkoConcWeissUnit TEXT)";
    	return createDDOT;
    }
    
    /**
     * Mixes on/off flags with numeric settings. The density flag and the density value are
     * separate columns, read and written in this order by selectDeriveDepth and insertDeriveDepth.
     */
    private String createDeriveDepthTableString() {
    	String createDDT;
    	createDDT = "CREATE TABLE if not exists deriveDepth (";
    	createDDT += "deploymentID INTEGER PRIMARY KEY,";
    	createDDT += "enableDepthChannel BOOLEAN,";
    	createDDT += "atmosphericPressure DOUBLE,";
    	createDDT += "latitude DOUBLE,";
    	createDDT += "longitude DOUBLE,";
    	createDDT += "hydrostaticPressure DOUBLE,";
    	createDDT += "deriveDensity BOOLEAN,";
    	createDDT += "density DOUBLE,";
    	createDDT += "simplifiedDerivation BOOLEAN)";
    	return createDDT;
    }
    /*
     * End of Derive Tables
     */
    
    private int selectDeploymentID(String deployment) {
        PreparedStatement statement = null;
        // SQLite matches table names without regard to case, so DEPLOYMENTS finds the deployments
        // table. If several deployments share a name, only the first row returned is used.
        String inquiryString = "select deploymentID from DEPLOYMENTS where name = ?";
        ResultSet results = null;
        int deploymentID = -1;
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setString(1, deployment);
            results = statement.executeQuery();
            if (results.next()) {
                    deploymentID = results.getInt(1); // return first column
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (results != null) {
                	results.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //no deployment has this name, but the file holds exactly one deployment: use it.
        if (deploymentID == -1 && countAllDeployments(connection) == 1) {
        	// Reached only when no name matched and the deployments table has exactly one row. The
        	// ID is then set to 1 directly and is not read from that row.
        	deploymentID = 1;
        }
        
        return deploymentID;
    }
    
    /*
     * Counts the rows in the deployments table. If there is only one row, the
     * file can be used even if the deployment name differs from the one in the
     * database.
     */
    private int countAllDeployments(Connection conn) {
        // Takes the connection as a parameter, and selectDeploymentID passes this manager's own
        // connection. It returns 0 on failure, so the single-row fallback does not fire in that
        // case.
        PreparedStatement statement = null;
        String inquiryString = "SELECT COUNT(*) FROM DEPLOYMENTS";
        ResultSet results = null;
        int countOfDeployments = 0;
        try {
            statement = conn.prepareStatement(inquiryString);
            results = statement.executeQuery();
            if (results.next()) {
            	countOfDeployments = results.getInt(1); // return first column
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (results != null) {
                	results.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return countOfDeployments;
    }
    
    /*
     * Selects part 0 of the download blob for the deployment.
     */
	private byte[] selectDownloadData() {
        // Reads the row with part 0 of the current deployment, which is the part
        // insertDownload(byte[]) writes. The result is null when there is no such row or the query
        // fails.
        PreparedStatement statement = null;
        byte[] download = null;
        String inquiryString = "select data from downloads where deploymentID = ? AND part = ?";
        ResultSet results = null;
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, deploymentID);
            statement.setInt(2, 0);//get part 0
            results = statement.executeQuery();
            if (results.next()) {
                    download = results.getBytes(1); // return first column
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (results != null) {
                	results.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return download;
    }
    
    
    
    /*
     * Counts how many parts are in a single blob.
     */
    public int countNumberOfDownloadParts() {
        // The count covers every part number stored for the deployment, including part 0 if that
        // row exists. retrieveAllBlobs treats the count as the highest part number to read.
        PreparedStatement statement = null;
        String inquiryString = "SELECT COUNT(*) FROM DOWNLOADS where deploymentID = ?";
        ResultSet results = null;
        int numBlobs = 0;
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, deploymentID);
            results = statement.executeQuery();
            if (results.next()) {
            	numBlobs = results.getInt(1); // return first column
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (results != null) {
                	results.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return numBlobs;
    }
    
    
    
    /**
     * Reads one part by number for the current deployment. It returns null when that part is
     * missing or the query fails. retrieveAllBlobs calls it once for each part, plus once more to
     * size its buffer.
     */
    public byte[] selectDownloadDataChunk(int part) {
        PreparedStatement statement = null;
        byte[] download = null;
        String inquiryString = "select data from downloads where deploymentID = ? AND part = ?";
        ResultSet results = null;
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, deploymentID);
            statement.setInt(2, part);
            results = statement.executeQuery();
            if (results.next()) {
                    download = results.getBytes(1); // return byte blob.
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (results != null) {
                	results.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return download;
    }
    
    /**
     * Reads the deployment details together with the instrument it belongs to.
     *
     * PRECONDITION: this.deploymentID has been set.
     * @return Vector<Object> {String, String, Long, Integer, String} comment, firmwareVersion,
     * downloadTimestamp, instrument serialID, instrument model.
     */
    public Vector selectDeploymentAndInstrument() {
        // The vector holds five entries in this order: comment, firmware version, download time as
        // a Long, serial as an Integer, and model. It stays empty when no row matches.
        Vector info = new Vector(); 
    	
        // This is an inner join. A deployment whose serialID has no instruments row, for example
        // before updateDeployment and initializeInstrument have both run, gives no row and an
        // empty vector.
        String query = "SELECT deployments.comment, " +
	        		  "deployments.firmwareVersion, " +
	        		  "deployments.timeOfDownload " +
	        		  ",instruments.serialID, instruments.model " +
	        		  "FROM instruments " +
	        		  "JOIN deployments ON deployments.serialID = instruments.serialID " +
	        		  "WHERE deployments.deploymentID = ?";
        
        int serialID = -1;
        
        PreparedStatement statement = null;
        ResultSet results = null;
        
        try {
			
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	results = statement.executeQuery();
        	if (results.next()) {
        		
        		//deployment info
        		String comment = results.getString(1);
        		String firmwareVersion = results.getString(2);
        		// getLong returns 0 for SQL NULL, so a download time that was never set reads as
        		// 0.
        		long timestamp = results.getLong(3);
        		//instrument info
        		serialID = results.getInt(4);
        		String model = results.getString(5);
        		
        		info.add(comment);
        		info.add(firmwareVersion);
        		info.add(timestamp);
        		info.add(serialID);
        		info.add(model);
        		
        	}
        	
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			
			try {
				if (results != null) results.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        
        return info;
    }
    
    /**
     * Returns null when the current deployment has no deriveDefaults row. getDouble maps SQL NULL
     * to 0.0, so a value that was never set and a stored zero look the same.
     */
    public DeriveDefaults selectDeriveDefaults() { //assume deploymentID has been set (should calling a select method)
        String query = "SELECT defaultSalinity, defaultPressure, defaultTemp FROM deriveDefaults WHERE deploymentID = ?"; 
        ResultSet resultSet = null;
        DeriveDefaults defaults = null;
        PreparedStatement statement = null;
        
        try {
			
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	resultSet = statement.executeQuery();
        	if (resultSet.next()) {
        		double defaultSalinity = resultSet.getDouble(1);
        		double defaultPressure = resultSet.getDouble(2);
        		double defaultTemp = resultSet.getDouble(3);
        		
        		defaults = new DeriveDefaults(defaultSalinity, defaultPressure, defaultTemp);
        		
        	}
        	
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			
			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        
        return defaults;
    }
    
    /**
     * Writes one row for the current deployment. A second call for the same deployment fails on
     * the key, the error is printed, and the first values stay in place.
     */
    public void insertDeriveDefaults(DeriveDefaults defaults) { //assume deploymentID has been set (should calling a select method)
        String query = "INSERT INTO deriveDefaults(deploymentID,defaultSalinity,defaultPressure," +
        		"defaultTemp)VALUES(?, ?, ?, ?)"; 
        PreparedStatement statement = null;
        try {
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	statement.setDouble(2, defaults.getDefaultSalinity());
        	statement.setDouble(3, defaults.getDefaultPressure());
        	statement.setDouble(4, defaults.getDefaultTemp());
        	statement.executeUpdate();
        } catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * getBoolean reads SQL NULL as false, so a flag that was never set switches off the matching
     * option. The method returns null when no row exists.
     */
    public DeriveConductivity selectDeriveConductivity() { //assume deploymentID has been set 
        String query = "SELECT enableConductivityCorrection, deriveSpecificConductivity, " +
        		"deriveSalinity FROM deriveConductivity WHERE deploymentID = ?"; 
        ResultSet resultSet = null;
        DeriveConductivity conductivity = null;
        PreparedStatement statement = null;
        
        try {
			
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	resultSet = statement.executeQuery();
        	if (resultSet.next()) {
        		boolean enableConductivityCorrection = resultSet.getBoolean(1);
        		boolean deriveSpecificConductivity = resultSet.getBoolean(2);
        		boolean deriveSalinity = resultSet.getBoolean(3);
        		
        		conductivity = new DeriveConductivity(enableConductivityCorrection, 
        				deriveSpecificConductivity, deriveSalinity);
        		
        	}
        	
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			
			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        
        return conductivity;
    }
    
    /**
     * Same one-row-per-deployment rule as insertDeriveDefaults. A null argument throws
     * NullPointerException from the first getter, and that exception is not caught here.
     */
    public void insertDeriveConductvity(DeriveConductivity conductivity) { //assume deploymentID has been set (should calling a select method)
        String query = "INSERT INTO deriveConductivity(deploymentID,enableConductivityCorrection," +
        		"deriveSpecificConductivity,deriveSalinity)VALUES(?, ?, ?, ?)"; 
        PreparedStatement statement = null;
        try {
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	statement.setBoolean(2, conductivity.isEnableConductivityCorrection());
        	statement.setBoolean(3, conductivity.isDeriveSpecificConductivity());
        	statement.setBoolean(4, conductivity.isDeriveSalinity());
        	statement.executeUpdate();
        } catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Stores the speed-of-sound flag and type text for the current deployment. A second call for
     * the same deployment fails on the key.
     */
    public void insertDeriveSos(DeriveSos sos) { //assume deploymentID has been set (should calling a select method)
        String query = "INSERT INTO deriveSos(deploymentID,deriveSpeedOfSound,speedOfSoundType)VALUES(?, ?, ?)"; 
        PreparedStatement statement = null;
        try {
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	statement.setBoolean(2, sos.isDeriveSpeedOfSound());
        	statement.setString(3, sos.getSpeedOfSoundType());
        	statement.executeUpdate();
        } catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Reads the eight settings in table column order. Unit texts come back null when they were
     * never stored, and flags read a NULL as false.
     */
    public DeriveDO selectDeriveDO() { //assume deploymentID has been set 
        String query = "SELECT enableDissolvedOxygen, deriveOxyConcWeiss, oxyConcWeissUnit, deriveOptConcWeiss, " +
        		"optConcWeissUnit, deriveOptSaturationGG, deriveRinkoConcWeiss, rinkoConcWeissUnit " +
        		"FROM deriveDO WHERE deploymentID = ?"; 
        ResultSet resultSet = null;
        DeriveDO ddo = null;
        PreparedStatement statement = null;
        
        try {
			
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	resultSet = statement.executeQuery();
        	if (resultSet.next()) {
        		boolean enableDissolvedOxygen = resultSet.getBoolean(1);
        		boolean deriveOxyConcWeiss = resultSet.getBoolean(2);
        		String oxyConcWeissUnit = resultSet.getString(3);
        		boolean deriveOptConcWeiss = resultSet.getBoolean(4);
        		String optConcWeissUnit = resultSet.getString(5);
        		boolean deriveOptSaturationGG = resultSet.getBoolean(6);
        		boolean deriveRinkoConcWeiss = resultSet.getBoolean(7);
        		String rinkoConcWeissUnit = resultSet.getString(8);
        		
        		ddo = new DeriveDO(enableDissolvedOxygen, deriveOxyConcWeiss, oxyConcWeissUnit,
        				deriveOptConcWeiss, optConcWeissUnit, deriveOptSaturationGG, 
        				deriveRinkoConcWeiss, rinkoConcWeissUnit);
        		
        	}
        	
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			
			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        
        return ddo;
    }
    
    /**
     * Parameter positions must match the column list, where flags and unit texts alternate.
     * Swapping a setBoolean with a setString position would store values under the wrong columns.
     */
    public void insertDeriveDO(DeriveDO ddo) { //assume deploymentID has been set (should calling a select method)
        String query = "INSERT INTO deriveDO(deploymentID,enableDissolvedOxygen,deriveOxyConcWeiss," +
        		"oxyConcWeissUnit,deriveOptConcWeiss,optConcWeissUnit,deriveOptSaturationGG," +
        		"deriveRinkoConcWeiss,rinkoConcWeissUnit)VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
        PreparedStatement statement = null;
        try {
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	statement.setBoolean(2, ddo.isEnableDissolvedOxygen());
        	statement.setBoolean(3, ddo.isDeriveOxyConcWeiss());
        	statement.setString(4, ddo.getOxyConcWeissUnit());
        	statement.setBoolean(5, ddo.isDeriveOptConcWeiss());
        	statement.setString(6, ddo.getOptConcWeissUnit());
        	statement.setBoolean(7, ddo.isDeriveOptSaturationGG());
        	statement.setBoolean(8, ddo.isDeriveRinkoConcWeiss());
        	statement.setString(9, ddo.getRinkoConcWeissUnit());
        	statement.executeUpdate();
        } catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Returns null when no row exists. Numeric NULLs read as 0.0 and flags read them as false, so
     * latitude and longitude that were never set come back as 0.0.
     */
    public DeriveDepth selectDeriveDepth() { //assume deploymentID has been set 
        String query = "SELECT enableDepthChannel, atmosphericPressure, latitude, longitude, " +
        		"hydrostaticPressure, deriveDensity, density, simplifiedDerivation " +
        		"FROM deriveDepth WHERE deploymentID = ?"; 
        ResultSet resultSet = null;
        DeriveDepth depth = null;
        PreparedStatement statement = null;
        
        try {
			
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	resultSet = statement.executeQuery();
        	if (resultSet.next()) {
        		boolean enableDepthChannel = resultSet.getBoolean(1);
        		double atmosphericPressure = resultSet.getDouble(2);
        		double latitude = resultSet.getDouble(3);
        		double longitude = resultSet.getDouble(4);
        		double hydrostaticPressure = resultSet.getDouble(5);
        		boolean deriveDensity = resultSet.getBoolean(6);
        		double density = resultSet.getDouble(7);
        		boolean simplifiedDerivation = resultSet.getBoolean(8);
        		
        		depth = new DeriveDepth(enableDepthChannel, atmosphericPressure, latitude,
        				longitude, hydrostaticPressure, deriveDensity, density, simplifiedDerivation);
        		
        	}
        	
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			
			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        
        return depth;
    }
    
    /**
     * Writes the nine columns for the current deployment in table order, and fails on the key if
     * the deployment already has a depth row.
     */
    public void insertDeriveDepth(DeriveDepth depth) { //assume deploymentID has been set (should calling a select method)
        String query = "INSERT INTO deriveDepth(deploymentID,enableDepthChannel,atmosphericPressure," +
        		"latitude,longitude,hydrostaticPressure,deriveDensity,density," +
        		"simplifiedDerivation)VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
        PreparedStatement statement = null;
        try {
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	statement.setBoolean(2, depth.isEnableDepthChannel());
        	statement.setDouble(3, depth.getAtmosphericPressure());
        	statement.setDouble(4, depth.getLatitude());
        	statement.setDouble(5, depth.getLongitude());
        	statement.setDouble(6, depth.getHydrostaticPressure());
        	statement.setBoolean(7, depth.isDeriveDensity());
        	statement.setDouble(8, depth.getDensity());
        	statement.setBoolean(9, depth.isSimplifiedDerivation());
        	statement.executeUpdate();
        } catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Returns null when no row exists. speedOfSoundType is returned exactly as stored, which may
     * be null.
     */
    public DeriveSos selectDeriveSos() { //assume deploymentID has been set
        String query = "SELECT deriveSpeedOfSound, speedOfSoundType " +
        		"FROM deriveSos WHERE deploymentID = ?"; 
        ResultSet resultSet = null;
        DeriveSos sos = null;
        PreparedStatement statement = null;
        
        try {
			
        	statement = connection.prepareStatement(query);
        	statement.setInt(1, deploymentID);
        	resultSet = statement.executeQuery();
        	if (resultSet.next()) {
        		boolean deriveSpeedOfSound = resultSet.getBoolean(1);
        		String speedOfSoundType = resultSet.getString(2);
        		
        		sos = new DeriveSos(deriveSpeedOfSound, speedOfSoundType);
        		
        	}
        	
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			
			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        
        return sos;
    }
    
    /**
     * Joins the instrument's channel links with the channel definitions and builds one Channel per
     * link, stamping each with the serialID argument. There is no ORDER BY, so rows come back in
     * whatever order SQLite produces, and callers must sort by channelOrder if they need that
     * order.
     */
    public Vector<Channel> selectChannels(int serialID) {
    	Vector<Channel> channels = new Vector<Channel>();

    	String query = "SELECT instrumentChannels.channelID, instrumentChannels.channelOrder, " +
				"channels.shortName" +
				" ,channels.longName, channels.units " +
				"FROM instrumentChannels " +
				"JOIN channels ON instrumentChannels.channelID = channels.channelID " +
				"WHERE instrumentChannels.serialID = ?"; 
		ResultSet resultSet = null;
		PreparedStatement statement = null;

		try {

			statement = connection.prepareStatement(query);
			statement.setInt(1, serialID);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				int channelID = resultSet.getInt(1);
				int channelOrder = resultSet.getInt(2);
				String shortName = resultSet.getString(3);
				String longName = resultSet.getString(4);
				String units = resultSet.getString(5);

				Channel channel = new Channel(channelID, channelOrder, serialID, 
						shortName, longName, units);
				channels.add(channel);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {

			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return channels;
    }
    
    public Vector<Sensor> selectSensors(int serialID) {
    	Vector<Sensor> sensors = new Vector<Sensor>();

    	String query = "SELECT channelOrder, details " +
				"FROM instrumentSensors WHERE serialID = ? "; 
		ResultSet resultSet = null;
		PreparedStatement statement = null;

		try {

			statement = connection.prepareStatement(query);
			statement.setInt(1, serialID);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				int channelOrder = resultSet.getInt(1);
				String details = resultSet.getString(2);

				// The stored order is shifted down by one before it goes into the Sensor, so a
				// stored order of 1 becomes 0.
				Sensor sensor = new Sensor(channelOrder-1, details);
				sensors.add(sensor);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {

			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return sensors;
    }
    
    public Vector<Calibration> selectCalibrations(int serialID) {
    	Vector<Calibration> calibrations = new Vector<Calibration>();
    	
    	String query = "SELECT calibrationID, channelOrder, type, tstamp, coef01, coef02, coef03, coef04 " +
				"FROM calibrations WHERE serialID = ?"; 
		ResultSet resultSet = null;
		PreparedStatement statement = null;

		try {

			statement = connection.prepareStatement(query);
			statement.setInt(1, serialID);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				int calibrationID = resultSet.getInt(1);
				int channelOrder = resultSet.getInt(2);
				String type = resultSet.getString(3);
				long tstamp = resultSet.getLong(4);
				Double coef01 = resultSet.getDouble(5);
				Double coef02 = resultSet.getDouble(6);
				Double coef03 = resultSet.getDouble(7);
				
				Calibration calibration;
				// wasNull refers to the last column read, which is coef03. A calibration stored
				// with only two coefficients has coef03 NULL and is rebuilt with the two-value
				// constructor. Otherwise coef04 is read and the four-value constructor is used. In
				// the NULL case, coef03 has already been read as 0.0 but is not passed on.
				if(resultSet.wasNull()) {
					//two-coefficient Calibration
					calibration = new Calibration(calibrationID, channelOrder, serialID, 
					type, tstamp, coef01, coef02);
				}
				else {
					//four-coefficient Calibration
					Double coef04 = resultSet.getDouble(8);
					calibration = new Calibration(
					calibrationID, channelOrder, serialID, type,
					tstamp, coef01, coef02, coef03, coef04);
				}
				
				calibrations.add(calibration);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {

			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return calibrations;
    }
    
    /**
     * Reads at most one epoch for the deployment and returns [startTime, endTime] as two Longs.
     * The vector is empty when no row exists or the query fails.
     */
    public Vector selectEpochs() {
    	Vector epochs = new Vector();
    	
    	String query = "SELECT startTime, endTime " +
				"FROM epochs WHERE deploymentID = ?"; 
		ResultSet resultSet = null;
		PreparedStatement statement = null;

		try {

			statement = connection.prepareStatement(query);
			statement.setInt(1, deploymentID);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				long startTime = resultSet.getLong(1);
				long endTime = resultSet.getLong(2);

				epochs.add(startTime);
				epochs.add(endTime);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {

			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return epochs;
    }
    
    /**
     * Returns samplingPeriod, repetitionPeriod, samplingCount and an averaging flag, in that
     * order. The query only succeeds on a schedules table that has an averaging column. Otherwise
     * prepare throws, the error is printed and the vector comes back empty.
     */
    public Vector selectSchedulePre10220() {
    	Vector schedule = new Vector();
    	
    	String query = "SELECT samplingPeriod , repetitionPeriod, samplingCount, averaging " +
				"FROM schedules WHERE deploymentID = ?";
		ResultSet resultSet = null;
		long samplingPeriod = -1;
		long repetitionPeriod = -1;
		int samplingCount = 0;
		int averaging = 0;
		PreparedStatement statement = null;

		try {

			statement = connection.prepareStatement(query);
			statement.setInt(1, deploymentID);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				samplingPeriod = resultSet.getLong(1);
				repetitionPeriod = resultSet.getLong(2);
				samplingCount = resultSet.getInt(3);
				boolean averageEnabled = resultSet.getBoolean(4);

				schedule.add(samplingPeriod);
				schedule.add(repetitionPeriod);
				schedule.add(samplingCount);
				schedule.add(averageEnabled);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {

			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return schedule;
    }
    
    /**
     * Same as selectSchedulePre10220 with altitude added as a fifth entry. It also needs an
     * averaging column in the schedules table, and it returns an empty vector when that column is
     * missing.
     */
    public Vector selectSchedule150() {
    	Vector schedule = new Vector();
    	
    	String query = "SELECT samplingPeriod , repetitionPeriod, samplingCount, averaging, altitude " +
				"FROM schedules WHERE deploymentID = ?";
		ResultSet resultSet = null;
		long samplingPeriod = -1;
		long repetitionPeriod = -1;
		int samplingCount = 0;
		int averaging = 0;
		double altitude = 0.0;
		PreparedStatement statement = null;

		try {

			statement = connection.prepareStatement(query);
			statement.setInt(1, deploymentID);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				samplingPeriod = resultSet.getLong(1);
				repetitionPeriod = resultSet.getLong(2);
				samplingCount = resultSet.getInt(3);
				boolean averageEnabled = resultSet.getBoolean(4);
				altitude = resultSet.getDouble(5);

				schedule.add(samplingPeriod);
				schedule.add(repetitionPeriod);
				schedule.add(samplingCount);
				schedule.add(averageEnabled);
				schedule.add(altitude);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {

			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return schedule;
    }
    
    /**
     * Matches the schedules table created here and returns five entries: sampling period,
     * repetition period, count, mode text and altitude. Only the first schedule row is read.
     * Columns left NULL by the short insertSchedule read as 0, 0 and 0.0.
     */
    public Vector selectSchedule() {
    	Vector schedule = new Vector();
    	
    	String query = "SELECT samplingPeriod , repetitionPeriod, samplingCount, mode, altitude " +
				"FROM schedules WHERE deploymentID = ?";
		ResultSet resultSet = null;
		long samplingPeriod = -1;
		long repetitionPeriod = -1;
		int samplingCount = 0;
		String mode = null;
		double altitude = 0.0;
		PreparedStatement statement = null;

		try {

			statement = connection.prepareStatement(query);
			statement.setInt(1, deploymentID);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				samplingPeriod = resultSet.getLong(1);
				repetitionPeriod = resultSet.getLong(2);
				samplingCount = resultSet.getInt(3);
				mode = resultSet.getString(4);
				altitude = resultSet.getDouble(5);

				schedule.add(samplingPeriod);
				schedule.add(repetitionPeriod);
				schedule.add(samplingCount);
				schedule.add(mode);
				schedule.add(altitude);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {

			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return schedule;
    }
    
    /**
     * Returns an empty string when the deployment has no appSettings row. It returns null when the
     * row exists but holds a NULL version.
     */
    public String selectRuskinVersion() {
    	
    	String query = "SELECT ruskinVersion FROM appSettings WHERE deploymentID = ?"; 
		ResultSet resultSet = null;
		String ruskinVersion = "";
		PreparedStatement statement = null;

		try {

			statement = connection.prepareStatement(query);
			statement.setInt(1, deploymentID);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				ruskinVersion = resultSet.getString(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {

			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return ruskinVersion;
    }
    
    /**
     * Reads the first dbInfo row with no filter. The result is null when the table is empty, or
     * when it is missing and prepare throws.
     */
    public DBVersion selectDBInfo() {
    	
    	String query = "SELECT version FROM DBINFO"; 
		ResultSet resultSet = null;
		DBVersion version = null;
		PreparedStatement statement = null;

		try {

			statement = connection.prepareStatement(query);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				version = new DBVersion(resultSet.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {

			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return version;
    }

    /**
     * Looks up a dataset by name and returns the first match's ID, or -1 when none matches or the
     * query fails.
     */
    private int selectDatasetID(String name) {
    	String inquiryString = "select datasetID from DATASETS where name = ?";
        ResultSet resultSet = null;
        int id = -1;
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setString(1, name);
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                    id = resultSet.getInt(1); // return first column
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return id;
    }
    
    /**
     * Binds the index into a statement that the caller prepared and owns, and closes only the
     * result set. The same statement can therefore be reused for every comment in a loop, and
     * insertSampleComments closes it at the end.
     */
    private int selectSamplePointID(int index, PreparedStatement statement) {
        ResultSet resultSet = null;
        int id = -1;
        
        try {

            statement.setInt(1, index);
            resultSet = statement.executeQuery();

            // The caller's query orders by ID descending, so this first row is the newest sample
            // point with that pindex. That is the point just inserted.
            if (resultSet.next()) {
                    id = resultSet.getInt(1); // return first column
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return id;
    }
    
    /**
     * Returns the sample point ID linked to a comment, or -1 when the comment ID has no row or the
     * query fails.
     */
    private int selectUserCommentsSamplePointID(int userCommentID) {
    	PreparedStatement statement = null;
        String inquiryString = "select samplePointID from USERCOMMENTS where ID = ?";
        ResultSet resultSet = null;
        int id = -1;
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, userCommentID);
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                    id = resultSet.getInt(1); // return first column
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return id;
    }
    
    /**
     * Like selectSamplePointID, it binds into a statement the caller owns and leaves that
     * statement open.
     */
    private int selectUserCommentID(int samplePointID, PreparedStatement statement) {
        ResultSet resultSet = null;
        int id = -1;
        
        try {

            statement.setInt(1, samplePointID);
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                    id = resultSet.getInt(1); // return first column
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return id;
    }
    
    /**
     * Collects every comment ID for the current dataset. The vector is empty when the dataset has
     * no comments or the query fails.
     */
    private Vector<Integer> selectUserCommentIDs() {
    	String inquiryString = "select ID from USERCOMMENTS where datasetID = ?";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        Vector<Integer> ids = new Vector<Integer>();
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, datasetID);
            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                    ids.add(resultSet.getInt(1)); // return first column
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    	
    	return ids;
    }
    
    /**
     * Builds a SampleComment in two steps. The comment row gives samplePointID and the text, then
     * the SAMPLEPOINT row gives pindex and time. The comment ID is an int appended to the SQL
     * text, not bound as a parameter.
     */
    private SampleComment selectUserComment(int userCommentID) {
        Statement statement = null;
        String inquiryString = "select samplePointID, comment from USERCOMMENTS where ID = ";
        ResultSet resultSet = null;
        int samplePointID = -1;
        String comment = "";
        int pindex = -1;
        long sampleTime = -1;
        
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(inquiryString + userCommentID);

            if (resultSet.next()) {
        		samplePointID = resultSet.getInt(1);
        		comment = resultSet.getString(2);
        	} else { //no results.
        		// Returning here still runs the finally block below, which closes the first
        		// query's result set and statement.
        		return null;
        	}
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        try {
        	// The same variables are reused for the second query after the first pair has been
        	// closed. If the first query threw, samplePointID is still -1, and this lookup
        	// normally finds no row.
        	statement = connection.createStatement();
            resultSet = statement.executeQuery("select pindex, time from SAMPLEPOINT where ID = " + samplePointID);
    
            if (resultSet.next()) {
            	pindex = resultSet.getInt(1);
            	sampleTime = resultSet.getLong(2);
            } 
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // A field still at -1 means the sample point row was missing or could not be read, so the
        // comment is dropped. A time stored as exactly -1 is treated the same way.
        if (pindex == -1 || sampleTime == -1) {
        	return null;
        }
        
        return new SampleComment(userCommentID,pindex,Long.valueOf(sampleTime), comment);
    }
    
    /*
     * Counts the rows in the data table.
     */
    public Integer countSampleData() {
        PreparedStatement statement = null;
        String inquiryString = "SELECT COUNT(*) FROM data";
        ResultSet resultSet = null;
        // Stays null, not 0, when the query fails. COUNT always returns a single row, so the loop
        // below assigns the value once.
        Integer overallCount = null;
        
        try {

            statement = connection.prepareStatement(inquiryString);
            resultSet = statement.executeQuery();

            while (resultSet.next()) {
            	overallCount = resultSet.getInt(1); // return first column
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return overallCount;
    }
    

    /**
     * Select the stored sample data, get it all for now.
     */
    public Vector<SampleData> selectSampleData(Integer numChannels) {
        // The column list is built from numChannels. For 2 channels the query is SELECT tstamp,
        // channel01, channel02 FROM data ORDER BY tstamp. A count larger than the table's channel
        // columns makes prepare fail, the error is printed and an empty vector is returned.
        PreparedStatement statement = null;
        DecimalFormat twoPlaces = new DecimalFormat("00");
        StringBuilder stb = new StringBuilder();
        stb.append("SELECT tstamp,");
        int i;
        for(i=1;i<=numChannels.intValue();i++){
             stb.append(" channel").append(twoPlaces.format(i));
             if(i<numChannels.intValue()) stb.append(",");
        }
        stb.append(" FROM data ORDER BY tstamp ");
        
        String inquiryString = stb.toString();
        
        ResultSet resultSet = null;
        Vector<SampleData> datums = new Vector();
        
        try {
            statement = connection.prepareStatement(inquiryString);
            resultSet = statement.executeQuery();
            
            long tstamp;
            double value;
            
            while (resultSet.next()) {
                tstamp = resultSet.getLong(1);          	
                SampleData datum = new SampleData(tstamp);
                
                for(i=0;i<numChannels.intValue();i++){
                	// Channel values start at result column 2, after tstamp. getDouble gives 0 for
                	// SQL NULL, so wasNull is checked right after it and NaN is stored instead.
                	// This keeps a missing reading apart from a real zero.
                	value = resultSet.getDouble(i+2);
                	if(resultSet.wasNull()){ //null column
                		value = Double.NaN;
                	}
                	datum.addMeasuredValue(value);
                }
                datums.add(datum);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return datums;
    }
    
    public Vector<SampleData> selectSampleData(Integer numChannels, long begin, long end) {
        PreparedStatement statement1 = null;
        DecimalFormat twoPlaces = new DecimalFormat("00");
        StringBuilder stb = new StringBuilder();
        stb.append("SELECT tstamp,");
        int i;
        for(i=1;i<=numChannels.intValue();i++){
             stb.append(" channel").append(twoPlaces.format(i));
             if(i<numChannels.intValue()) stb.append(",");
        }
        // BETWEEN includes both ends, so rows at exactly begin and at exactly end are returned.
        // Both bounds are written into the SQL text as numbers and are not bound as parameters.
        stb.append(" FROM data WHERE tstamp BETWEEN ");
        stb.append(begin).append(" AND ").append(end);
        stb.append(" ORDER BY tstamp ");
        
        String inquiryString = stb.toString();
        
        ResultSet resultSet1 = null;
        Vector<SampleData> datums = new Vector();
        
        try {
            statement1 = connection.prepareStatement(inquiryString);
            // Asks the driver to fetch rows 1024 at a time. This is only a hint, and the rows
            // returned are the same either way.
            statement1.setFetchSize(1024);
            resultSet1 = statement1.executeQuery();
            
            long tstamp;
            double value;
            
            while (resultSet1.next()) {
                tstamp = resultSet1.getLong(1);          	
                SampleData datum = new SampleData(tstamp);
                
                for(i=0;i<numChannels.intValue();i++){
                	value = resultSet1.getDouble(i+2);
                	if(resultSet1.wasNull()){ //null column
                		value = Double.NaN;
                	}
                	datum.addMeasuredValue(value);
                }
                datums.add(datum);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet1 != null) {
                	resultSet1.close();
                }
                if (statement1 != null) {
                    //closing the statement closed the resultset cursor.
                    statement1.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return datums;
    }
    
    public Vector<SampleData> selectBurstSampleData(Integer numChannels, long begin, long end) {
        PreparedStatement statement2 = null;
        DecimalFormat twoPlaces = new DecimalFormat("00");
        StringBuilder stb = new StringBuilder();
        stb.append("SELECT tstamp,");
        int i;
        for(i=1;i<=numChannels.intValue();i++){
             stb.append(" channel").append(twoPlaces.format(i));
             if(i<numChannels.intValue()) stb.append(",");
        }
        // This range is half-open, unlike the data range query: tstamp >= begin and tstamp < end.
        // For begin 1000 and end 2000, a row at 1000 is returned and a row at 2000 is left out.
        stb.append(" FROM burstData WHERE tstamp >= ").append(begin);
        stb.append(" AND tstamp < ").append(end).append(" ORDER BY tstamp");
        
        String inquiryString = stb.toString();
        
        ResultSet resultSet2 = null;
        Vector<SampleData> datums = new Vector();
        
        try {
            statement2 = connection.prepareStatement(inquiryString);
            resultSet2 = statement2.executeQuery();
            
            long tstamp;
            double value;
            
            while (resultSet2.next()) {
                tstamp = resultSet2.getLong(1);          	
                SampleData datum = new SampleData(tstamp);
                
                for(i=0;i<numChannels.intValue();i++){
                	value = resultSet2.getDouble(i+2);
                	if(resultSet2.wasNull()){ //null column
                		value = Double.NaN;
                	}
                	datum.addMeasuredValue(value);
                }
                datums.add(datum);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet2 != null) {
                	resultSet2.close();
                }
                if (statement2 != null) {
                    //closing the statement closed the resultset cursor.
                    statement2.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return datums;
    }
    
    //thumbnails
    public Vector<SampleData> selectThumbnailSampleData(Integer numChannels) {
        // Reads every thumbnail row ordered by time, with the same NaN handling as the data
        // queries. thumbnailData has no key, so repeated timestamps come back as separate entries.
        PreparedStatement statement3 = null;
        DecimalFormat twoPlaces = new DecimalFormat("00");
        StringBuilder stb = new StringBuilder();
        stb.append("SELECT tstamp,");
        int i;
        for(i=1;i<=numChannels.intValue();i++){
             stb.append(" channel").append(twoPlaces.format(i));
             if(i<numChannels.intValue()) stb.append(",");
        }
        stb.append(" FROM thumbnailData ORDER BY tstamp ");
        
        String inquiryString = stb.toString();
        
        ResultSet resultSet3 = null;
        Vector<SampleData> datums = new Vector();
        
        try {
            statement3 = connection.prepareStatement(inquiryString);
            resultSet3 = statement3.executeQuery();
            
            long tstamp;
            double value;
            
            while (resultSet3.next()) {
                tstamp = resultSet3.getLong(1);          	
                SampleData datum = new SampleData(tstamp);
                
                for(i=0;i<numChannels.intValue();i++){
                	value = resultSet3.getDouble(i+2);
                	if(resultSet3.wasNull()){ //null column
                		value = Double.NaN;
                	}
                	datum.addMeasuredValue(value);
                }
                datums.add(datum);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet3 != null) {
                	resultSet3.close();
                }
                if (statement3 != null) {
                    //closing the statement closed the resultset cursor.
                    statement3.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return datums;
    }
    
    /**
     * shortName is not unique in the channels table, so when two channels share a name the first
     * row returned wins. The result is -1 when no channel matches.
     */
    public int selectChannelID(String channelName) {
        PreparedStatement statement = null;
        String inquiryString = "select channelID from channels where shortName = ?";
        ResultSet resultSet = null;
        int channelID = -1;
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setString(1, channelName);
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                channelID = resultSet.getInt(1); // return first column
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return channelID;  	
    }

    
    //insert a deployment, and a dataset for it.
    private int insertDatasetDeployment(String datasetName, String deploymentComment) {
    	// A null comment is stored as an empty string.
    	if (deploymentComment == null) {
    		deploymentComment = "";
    	}
    	PreparedStatement statement = null;
        String inquiryString = "INSERT INTO DEPLOYMENTS(comment,name) VALUES(?, ?)";
        PreparedStatement datasetStatement = null;
        String datasetInquiry = "INSERT INTO DATASETS(name)VALUES(?)";
        PreparedStatement datasetDeploymentStatement = null;
        String datasetDeploymentInquiry = "INSERT INTO DATASETDEPLOYMENTS(datasetID, deploymentID) VALUES(?, ?)";
        try {
            statement = connection.prepareStatement(inquiryString);
            datasetStatement = connection.prepareStatement(datasetInquiry);
            datasetDeploymentStatement = connection.prepareStatement(datasetDeploymentInquiry);
            
            statement.setString(1,deploymentComment);
            statement.setString(2,datasetName);
            statement.executeUpdate();
            // Three inserts run in order: deployment, dataset, then the link row. Each new ID is
            // found by looking up the name just inserted, and this sets the manager's deploymentID
            // field as a side effect.
            this.deploymentID = selectDeploymentID(datasetName);            
            
            datasetStatement.setString(1,datasetName);
            datasetStatement.executeUpdate();
            // The dataset gets the same name as the deployment. openNewDatabaseForDownload relies
            // on this when it later looks the dataset up by the deployment's name.
            datasetID = selectDatasetID(datasetName);
            
            datasetDeploymentStatement.setInt(1,datasetID);
            datasetDeploymentStatement.setInt(2,deploymentID);
            datasetDeploymentStatement.executeUpdate();
            
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            	if (datasetStatement != null) datasetStatement.close();
            	if (datasetDeploymentStatement != null) datasetDeploymentStatement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Returns -1 if the dataset insert or lookup failed, after the exception is printed. Rows
        // inserted before the failure stay in the file because each statement runs under
        // auto-commit.
        return datasetID;
    }
    
    /**
     * Insert the download blob using the default part(part 0).
     * @param data the blob
     */
    private void insertDownload(byte[] data) {
    	// Part 0 is the part that retrieveDeploymentDownload reads back. retrieveAllBlobs starts
    	// reading from part 1.
    	this.insertDownload(data, 0);
    }
    
    /**
     * Given the raw data download, upload the blob with the given part number.
     * @param data the blob
     * @param part the part number(if applicable)
     */
    
    private void insertDownload(byte[] data, int part) {
    	PreparedStatement statement = null;
        String inquiryString = "INSERT INTO downloads(deploymentID,part,data)VALUES(?, ?, ?)";
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1,deploymentID);
            statement.setInt(2,part);
            // setObject with a byte array binds it as binary data, which goes into the BLOB
            // column.
            statement.setObject(3,data);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Insert a part of the blob
     * @param blobPart,  the part to insert
     * @param data, the raw data representing the blob part.
     */
    public void insertDownloadPart(int blobPart, byte[] data) {
        // Same insert as insertDownload but with an explicit part number. retrieveAllBlobs reads
        // the parts numbered 1 up to the number of rows, sizing every part but the last at 68000
        // bytes.
        PreparedStatement statement = null;
        String inquiryString = "INSERT INTO downloads(deploymentID,part,data)VALUES(?, ?, ?)";
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1,deploymentID);
            statement.setInt(2,blobPart);
            statement.setObject(3,data);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes only the instruments row. A serial that is already stored fails on the key, and the
     * error is printed.
     */
    public void initializeInstrument(int serialID, String model, Date instrumentInitializedTimestamp) {
    	insertInstrument(serialID, model);
    	//the instrumentInitializedTimestamp is not stored
    }
    
    /**
     * Fills in the current deployment's instrument serial, firmware version and download time. The
     * serial is the column selectDeploymentAndInstrument joins on.
     */
    public void updateDeployment(int serialID, String firmwareVersion, long timeOfDownload) {
        PreparedStatement statement = null;
        
        try {
            statement = connection.prepareStatement("UPDATE DEPLOYMENTS SET serialID = ?, firmwareVersion = ?, " +
            		"timeOfDownload = ? WHERE deploymentID = ? ");
            statement.setInt(1, serialID);
            statement.setString(2, firmwareVersion);
            statement.setLong(3, timeOfDownload);
            statement.setInt(4, deploymentID);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateDeploymentSampleSize(int sampleSize) {
        PreparedStatement statement = null;
        
        try {
            // Adds the column to files whose deployments table lacks it. On tables built by
            // createDeploymentsTableString the column already exists, so the ALTER throws and the
            // exception is ignored.
            statement = connection.prepareStatement("ALTER table DEPLOYMENTS ADD column sampleSize INTEGER");
            statement.execute();
        } catch (SQLException e) {
            //ignored; the column may already exist
        } finally{
            try {
                if (statement != null) statement.close();
            }catch (Exception e) {
                e.printStackTrace();
            }    
        }
        
        try {
            // Reuses the statement variable after the ALTER statement was closed in the block
            // above. sampleSize is read back by selectDeploymentSampleCount.
            statement = connection.prepareStatement("UPDATE DEPLOYMENTS SET sampleSize = ? WHERE deploymentID = ? ");
            statement.setInt(1, sampleSize);
            statement.setInt(2, deploymentID);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Fails, and prints the error, if the current deployment already has an epoch, because
     * deploymentID is the key of the epochs table.
     */
    public void insertEpoch(long startTime, long endTime) {
    	PreparedStatement statement = null;
    	
    	try {
			statement = connection.prepareStatement(
					"INSERT INTO epochs(deploymentID,startTime,endTime)VALUES(?, ?, ?)");
			statement.setInt(1, deploymentID);
			statement.setLong(2, startTime);
			statement.setLong(3, endTime);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //assumption is the timestamp is unique among the keyset.
    //assume the data is structured by the first element...
    public void insertSampleDataMap(HashMap<Integer,SampleData> samples) {
        PreparedStatement statement = null;       
        DecimalFormat twoPlaces = new DecimalFormat("00");        
        StringBuilder stb = new StringBuilder();
        Integer numChannels = 0;
        // Only the map's values are written, and the keys play no part. Rows go in HashMap
        // iteration order, which has no effect on the stored table because rows are keyed by
        // tstamp.
        Collection<SampleData> sampleCollection = samples.values();
        
        //assume a tight structure, (tstamp, #ofchanmeasurements)
        Iterator<SampleData> iterator = sampleCollection.iterator();
        SampleData firstSample = null;
        if (iterator.hasNext()) {
        	firstSample = iterator.next();
        	// The column count comes from the first value only. Every other sample must hold the
        	// same number of values, or its parameters will not match the statement.
        	numChannels = firstSample.getChannelMeasuredValues().size();
        }
        
        //setup insert statement
        stb.append("INSERT INTO data(tstamp,");
        int i;
        // For 3 channels the statement becomes INSERT INTO data(tstamp, channel01, channel02,
        // channel03) VALUES(?, ?, ?, ?). With an empty map, numChannels stays 0 and both lists are
        // left unclosed, so prepare throws, the error is printed and nothing is written.
        for(i=1;i<=numChannels.intValue();i++){
        	stb.append(" channel").append(twoPlaces.format(i));
        	if(i<numChannels.intValue()) stb.append(",");
        }
        stb.append(") VALUES(?, ");
        for(i=0;i<numChannels.intValue();i++){
             stb.append("?");
             if(i<numChannels.intValue()-1) stb.append(", ");
             else stb.append(")");
        }
        String inquiryString = stb.toString();
        
        try {
            // Auto-commit is switched off so the whole batch runs in one transaction, which is
            // committed after executeBatch. The finally block switches auto-commit back on.
            connection.setAutoCommit(false);
            statement = connection.prepareStatement(inquiryString);
            
            for (SampleData sample : sampleCollection) {
            	statement.setLong(1, sample.getTstamp());
				int size = sample.getChannelMeasuredValues().size();

				for (i = 0; i < size; i++) {
					// Parameter i+2 takes getMeasuredValue(i+1) because parameter 1 holds tstamp.
					// For 3 channels, parameters 2, 3 and 4 take measured values 1, 2 and 3.
					statement.setDouble((i + 2), sample.getMeasuredValue(i + 1));
				}
            	
				statement.addBatch();
            }
            // A repeated tstamp, either within the map or already stored, breaks the primary key
            // and makes executeBatch throw before the commit.
            statement.executeBatch();
            connection.commit();
            
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	connection.setAutoCommit(true);
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    //assumption is the timestamp is unique among the keyset.
    //assume the data is structured by the first element...
    public void insertBurstSampleDataMap(HashMap<Integer,SampleData> samples) {
        // Same procedure as insertSampleDataMap, but writing to burstData, which is also keyed by
        // tstamp.
        PreparedStatement statement = null;       
        DecimalFormat twoPlaces = new DecimalFormat("00");        
        StringBuilder stb = new StringBuilder();
        Integer numChannels = 0;
        Collection<SampleData> sampleCollection = samples.values();
        
        //assume a tight structure, (tstamp, #ofchanmeasurements)
        Iterator<SampleData> iterator = sampleCollection.iterator();
        SampleData firstSample = null;
        if (iterator.hasNext()) {
        	firstSample = iterator.next();
        	numChannels = firstSample.getChannelMeasuredValues().size();
        }
        
        //setup insert statement
        stb.append("INSERT INTO burstData(tstamp,");
        
        int i;
        for(i=1;i<=numChannels.intValue();i++){
        	stb.append(" channel").append(twoPlaces.format(i));
        	if(i<numChannels.intValue()) stb.append(",");
        }
        stb.append(") VALUES(?, ");
        for(i=0;i<numChannels.intValue();i++){
             stb.append("?");
             if(i<numChannels.intValue()-1) stb.append(", ");
             else stb.append(")");
        }
        String inquiryString = stb.toString();
        
        
        try {
        	connection.setAutoCommit(false);
            statement = connection.prepareStatement(inquiryString);
            
            for (SampleData sample : sampleCollection) {
            	statement.setLong(1, sample.getTstamp());
				int size = sample.getChannelMeasuredValues().size();
				
				for(i=0;i<size;i++){
					statement.setDouble((i+2), sample.getMeasuredValue(i+1));
				}
            	statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
            
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	connection.setAutoCommit(true);
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Same procedure aimed at thumbnailData. That table has no key, so a repeated timestamp is
     * stored again and is not rejected.
     */
    public void insertThumnailSampleDataMap(HashMap<Integer,SampleData> samples) {
    	PreparedStatement statement = null;       
        DecimalFormat twoPlaces = new DecimalFormat("00");        
        StringBuilder stb = new StringBuilder();
        Integer numChannels = 0;
        Collection<SampleData> sampleCollection = samples.values();
        
        //assume a tight structure, (tstamp, #ofchanmeasurements)
        Iterator<SampleData> iterator = sampleCollection.iterator();
        SampleData firstSample = null;
        if (iterator.hasNext()) {
        	firstSample = iterator.next();
        	numChannels = firstSample.getChannelMeasuredValues().size();
        }
        
        //setup insert statement
        stb.append("INSERT INTO thumbnailData(tstamp,");
        int i;
        for(i=1;i<=numChannels.intValue();i++){
        	stb.append(" channel").append(twoPlaces.format(i));
        	if(i<numChannels.intValue()) stb.append(",");
        }
        stb.append(") VALUES(?, ");
        for(i=0;i<numChannels.intValue();i++){
             stb.append("?");
             if(i<numChannels.intValue()-1) stb.append(", ");
             else stb.append(")");
        }
        String inquiryString = stb.toString();
        
        try {
            connection.setAutoCommit(false);
            statement = connection.prepareStatement(inquiryString);
            
            for (SampleData sample : sampleCollection) {
            	statement.setLong(1, sample.getTstamp());
				int size = sample.getChannelMeasuredValues().size();

				for(i=0;i<size;i++){
					statement.setDouble((i+2), sample.getMeasuredValue(i+1));
				}
				statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
            
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	connection.setAutoCommit(true);
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void insertEvents(List<Event> events) {
    	PreparedStatement statement = null;
    	
    	try {
            // All events go in one transaction, and every row is tagged with the current
            // deploymentID. An empty list runs an empty batch and commits nothing.
            connection.setAutoCommit(false);
            statement = connection.prepareStatement(
            		"INSERT INTO events(deploymentID,tstamp,type,sampleIndex) VALUES(?, ?, ?, ?)");
            
            for (Event event : events) {
            	statement.setInt(1, deploymentID);
            	statement.setLong(2, event.getTstamp());
            	statement.setInt(3, event.getType());
            	statement.setInt(4, event.getSampleIndex());
            	statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
            
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	connection.setAutoCommit(true);
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void insertErrors(List<Error> errors) {
    	PreparedStatement statement = null;
    	
    	try {
            statement = connection.prepareStatement(
            		"INSERT INTO errors(deploymentID,tstamp,type,sampleIndex,channelOrder) VALUES(?, ?, ?, ?, ?)");
            
            // Each error is batched with the current deploymentID, and the error's channel index
            // is stored in the channelOrder column.
            for (Error error : errors) {
            	statement.setInt(1, deploymentID);
            	statement.setLong(2, error.getTstamp());
            	statement.setInt(3, error.getType());
            	statement.setInt(4, error.getSampleIndex());
            	statement.setInt(5, error.getChannelIndex());
            	statement.addBatch();
            }
            statement.executeBatch();
            
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	connection.setAutoCommit(true);
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public List<Event> selectEvents(long begin, long end) {
        PreparedStatement statement = null;
        List<Event> events = new ArrayList<Event>();
        // begin and end are written into the SQL text, and BETWEEN includes both ends. Only events
        // of the current deployment are returned, in no guaranteed order.
        String inquiryString = "SELECT tstamp, type, sampleIndex FROM events WHERE tstamp BETWEEN "
        		+ begin + " AND " + end + " AND deploymentID = ?";
        ResultSet resultSet = null;
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, deploymentID);
            resultSet = statement.executeQuery();
            
            long tstamp;
            int type;
            int sampleIndex;
            
            while (resultSet.next()) {
                tstamp = resultSet.getLong(1);
                type = resultSet.getInt(2);
                sampleIndex = resultSet.getInt(3);
                // The Event constructor takes type first, then tstamp, then sampleIndex, which
                // differs from the column order of the query.
                events.add(new Event(type, tstamp, sampleIndex));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return events;
    }
    
    /**
     * Returns every event of the current deployment with no time filter and no ORDER BY.
     */
    public List<Event> selectEvents() {
    	PreparedStatement statement = null;
        List<Event> events = new ArrayList<Event>();
        String inquiryString = "SELECT tstamp, type, sampleIndex FROM events WHERE deploymentID = ?";
        ResultSet resultSet = null;
        
        try {
        	statement = connection.prepareStatement(inquiryString);
        	statement.setInt(1, deploymentID);
        	resultSet = statement.executeQuery();
        	
        	long tstamp;
            int type;
            int sampleIndex;
            
            while (resultSet.next()) {
                tstamp = resultSet.getLong(1);
                type = resultSet.getInt(2);
                sampleIndex = resultSet.getInt(3);
                events.add(new Event(type, tstamp, sampleIndex));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return events;
    }
    
    public List<Error> selectErrors(long begin, long end) {
        PreparedStatement statement = null;
        List<Error> errors = new ArrayList<Error>();
        // Same inclusive range and deployment filter as selectEvents, with channelOrder added as a
        // fourth column.
        String inquiryString = "SELECT tstamp, type, sampleIndex, channelOrder FROM errors WHERE tstamp BETWEEN "
        		+ begin + " AND " + end + " AND deploymentID = ?";
        ResultSet resultSet = null;
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, deploymentID);
            resultSet = statement.executeQuery();
            
            long tstamp;
            int type;
            int sampleIndex;
            int channelOrder;
            
            while (resultSet.next()) {
                tstamp = resultSet.getLong(1);
                type = resultSet.getInt(2);
                sampleIndex = resultSet.getInt(3);
                channelOrder = resultSet.getInt(4);
                // Error takes type, tstamp, sampleIndex and channelOrder, in that order.
                errors.add(new Error(type, tstamp, sampleIndex, channelOrder));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return errors;
    }
    
    public List<Error> selectErrors() {
    	PreparedStatement statement = null;
        List<Error> errors = new ArrayList<Error>();
        String inquiryString = "SELECT tstamp, type, sampleIndex, channelOrder FROM errors WHERE deploymentID = ?";
        ResultSet resultSet = null;
        
        try {
        	statement = connection.prepareStatement(inquiryString);
        	statement.setInt(1, deploymentID);
        	resultSet = statement.executeQuery();
        	
        	long tstamp;
            int type;
            int sampleIndex;
            int channelOrder;
            
            while (resultSet.next()) {
                tstamp = resultSet.getLong(1);
                type = resultSet.getInt(2);
                sampleIndex = resultSet.getInt(3);
                channelOrder = resultSet.getInt(4);
                errors.add(new Error(type, tstamp, sampleIndex, channelOrder));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                	resultSet.close();
                }
                if (statement != null) {
                    //closing the statement closed the resultset cursor.
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return errors;
    }
    
    /**
     * Writes only samplingPeriod and mode, so repetitionPeriod, samplingCount and altitude stay
     * NULL.
     */
    public void insertSchedule(long samplingPeriod, String mode) {
    	PreparedStatement statement = null;
    	
    	try {
			statement = connection.prepareStatement(
					"INSERT INTO schedules(deploymentID,samplingPeriod,mode)VALUES(?, ?, ?)");
			statement.setInt(1, deploymentID);
			statement.setLong(2, samplingPeriod);
			statement.setString(3, mode);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes a full schedule row. Repeated calls add more rows, each with a new scheduleID, while
     * the selectSchedule methods read only the first row found.
     */
    public void insertSchedule(long samplingPeriod, long repetitionPeriod, int samplingCount,
    		String mode, double altitude) {
    	PreparedStatement statement = null;
    	
    	try {
			statement = connection.prepareStatement(
					"INSERT INTO schedules(deploymentID,samplingPeriod,repetitionPeriod,samplingCount,mode,altitude)" +
					"VALUES(?, ?, ?, ?, ?, ?)");
			statement.setInt(1, deploymentID);
			statement.setLong(2, samplingPeriod);
			statement.setLong(3, repetitionPeriod);
			statement.setInt(4, samplingCount);
			statement.setString(5, mode);
			statement.setDouble(6, altitude);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Fails on the key, and prints the error, if the current deployment already has an appSettings
     * row.
     */
    public void insertRuskinVersion(String ruskinVersion) {
    	PreparedStatement statement = null;
    	
    	try {
			statement = connection.prepareStatement(
					"INSERT INTO appSettings(deploymentID,ruskinVersion)VALUES(?, ?)");
			statement.setInt(1, deploymentID);
			statement.setString(2, ruskinVersion);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called only from initializeInstrument, and relies on the caller to supply the serial as the
     * key.
     */
    private void insertInstrument(int serialID, String model) {
        PreparedStatement statement = null;
        String inquiryString = "INSERT INTO instruments(serialID,model)VALUES(?, ?)";
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1,serialID);
            statement.setString(2,model);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Links a channel ID to an instrument at a given order. The triple key rejects an exact
     * repeat, and dataOffset is left NULL.
     */
    public void insertInstrumentChannel(int serialID, int channelID, int order) {
        PreparedStatement statement = null;
        String inquiryString = "INSERT INTO instrumentChannels(serialID,channelID,channelOrder)VALUES(?, ?, ?)";
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1,serialID);
            statement.setInt(2,channelID);
            statement.setInt(3,order);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * There is no key on instrumentSensors, so repeating the same serial and order adds another
     * row.
     */
    public void insertInstrumentSensor(int serialID, int order, String details) {
        PreparedStatement statement = null;
        String inquiryString = "INSERT INTO instrumentSensors(serialID,channelOrder,details)VALUES(?, ?, ?)";
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1,serialID);
            statement.setInt(2,order);
            statement.setString(3,details);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * channelID is assigned by SQLite and is not returned. Call selectChannelID with the same
     * shortName to get it, for example before insertInstrumentChannel.
     */
    public void insertChannel(String shortName, String longName, String units, boolean isDerived) {
        PreparedStatement statement = null;
        String inquiryString = "INSERT INTO channels(shortName,longName,units,isDerived)VALUES(?, ?, ?, ?)";
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setString(1,shortName);
            statement.setString(2,longName);
            statement.setString(3,units);
            statement.setBoolean(4,isDerived);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int insertCalibration(int channelOrder, int serialID, String type, long tstamp,
    		Double[] coefficients) {
    	int calibrationID = -1;
    	
    	boolean doesCalHaveFourCoefficients = false;
    	// Exactly four coefficients select the four-value insert. Any other length writes only the
    	// first two and leaves coef03 NULL, which selectCalibrations checks to pick the two-value
    	// form. Fewer than two throws ArrayIndexOutOfBoundsException, and that exception is not
    	// caught here.
    	if(coefficients.length == 4) {
    		doesCalHaveFourCoefficients = true;
    	}
    	
        PreparedStatement statement = null;
        PreparedStatement returnStmt = null;
        ResultSet results = null;
        
        String inquiryString;
        
        if(doesCalHaveFourCoefficients) {
        	inquiryString = "INSERT INTO calibrations(channelOrder,serialID,type,tstamp," +
            		"coef01,coef02,coef03,coef04)VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        }
        else {
        	inquiryString = "INSERT INTO calibrations(channelOrder,serialID,type,tstamp," +
            		"coef01,coef02)VALUES(?, ?, ?, ?, ?, ?)";
        }
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, channelOrder);
            statement.setInt(2, serialID);
            statement.setString(3, type);
            statement.setLong(4, tstamp);
            statement.setDouble(5, coefficients[0]);
            statement.setDouble(6, coefficients[1]);
            
            if(doesCalHaveFourCoefficients) {
            	statement.setDouble(7, coefficients[2]);
            	statement.setDouble(8, coefficients[3]);
            }
            
            statement.executeUpdate();
            
            // last_insert_rowid returns the rowid of the latest insert on this connection, which
            // for calibrations is calibrationID. The result stays -1 if the insert failed.
            String selectReturnID = "select last_insert_rowid();";
            returnStmt = connection.prepareStatement(selectReturnID);
            results = returnStmt.executeQuery();
            if (results.next()) {
            	calibrationID = results.getInt(1); // return first column
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (results != null) results.close();
            	if (returnStmt != null) returnStmt.close();
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return calibrationID;
    }
    
    /**
     * Pass the ID returned by insertCalibration to tie that calibration to the current deployment.
     * The pair key rejects linking the same one twice.
     */
    public void insertDeploymentCalibration(int calibrationID) {
        PreparedStatement statement = null;
        String inquiryString = "INSERT INTO deploymentCalibrations(deploymentID,calibrationID)VALUES(?, ?)";
        
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1,deploymentID);
            statement.setInt(2,calibrationID);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void insertDBInfo() {
    	PreparedStatement statement = null;
        String inquiryString = "INSERT INTO DBINFO(version) VALUES(?)";
        try {
            statement = connection.prepareStatement(inquiryString);
            // Stores the text of the current version constant. It is called only from
            // checkAndCreateSchema, right after the tables are created.
            statement.setString(1,DBVersion.CURRENTVERSION.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
        	e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * For each comment, it inserts a SAMPLEPOINT row, finds that row's ID, then inserts the
     * USERCOMMENTS row tagged with datasetID and pointing at that ID. All four statements are
     * prepared once and reused across the loop. An exception stops the remaining comments, but
     * earlier ones stay committed.
     */
    private void insertSampleComments(Vector<SampleComment> comments) {
    	PreparedStatement statement = null;
    	String inquiryString = "INSERT INTO SAMPLEPOINT(pindex,time) VALUES(?,?)";
    	PreparedStatement userCommentStatement = null;
        String userCommentInquiry = "INSERT INTO USERCOMMENTS(datasetID, samplePointID, comment) VALUES(?, ?, ?)";
        PreparedStatement selectPointID = null;
        // Ordering by ID descending makes the lookup return the point just inserted, even when an
        // earlier comment used the same pindex.
        String queryIdPoint = "select ID from SAMPLEPOINT where pindex = ? order by ID desc";
        int points = -1;
        PreparedStatement selectUserCommentID = null;
        String queryIdComment = "select ID from USERCOMMENTS where samplePointID = ?";
    	try {
            statement = connection.prepareStatement(inquiryString);
            userCommentStatement = connection.prepareStatement(userCommentInquiry);
            selectPointID = connection.prepareStatement(queryIdPoint);
            selectUserCommentID = connection.prepareStatement(queryIdComment);
            for (SampleComment comment : comments) {
            	statement.setInt(1, comment.getindex());
            	statement.setLong(2, comment.getSampleDateTime());
            	statement.executeUpdate();
            	
            	//look up the ID of the sample point just inserted.
            	points = selectSamplePointID(comment.getindex(), selectPointID);
            	
            	userCommentStatement.setInt(1, datasetID);
            	userCommentStatement.setInt(2, points);
            	userCommentStatement.setString(3, comment.getComment());
            	userCommentStatement.executeUpdate();

            	//look up the ID of the comment just inserted.
            	points = selectUserCommentID(points, selectUserCommentID);
            }       
        } catch (SQLException e) {
        	e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            	if (userCommentStatement != null) userCommentStatement.close();
            	if (selectPointID != null) selectPointID.close();
            	if (selectUserCommentID != null) selectUserCommentID.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * Changes only the text of comments already stored, matched by ID. An ID with no row updates
     * nothing and raises no error.
     */
    private void updateSampleComments(Vector<SampleComment> comments) {
    	PreparedStatement statement = null;
    	try {
            statement = connection.prepareStatement("UPDATE USERCOMMENTS set COMMENT = ? where ID = ? ");

            for (SampleComment comment : comments) {
            	statement.setString(1, comment.getComment());
            	statement.setInt(2, comment.getId());
            	
            	statement.executeUpdate();
            }        
        } catch (SQLException e) {
        	e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
    private void deleteSampleComments(Vector<Integer> ids) {
    	PreparedStatement statement = null;
    	PreparedStatement pointStatement = null;
    	try {
            statement = connection.prepareStatement("DELETE FROM USERCOMMENTS where ID = ?");
            pointStatement = connection.prepareStatement("DELETE FROM SAMPLEPOINT where ID = ?");
            for (Integer id : ids) {
            	// The sample point is found before the comment is deleted because the comment row
            	// holds the only link to it. Deleting the comment first would leave the point
            	// behind.
            	int samplePointID = selectUserCommentsSamplePointID(id);
            	//delete point data for this comment.
            	pointStatement.setInt(1, samplePointID);
            	pointStatement.executeUpdate();
            	
            	//delete comment.
            	statement.setInt(1, id);
            	statement.executeUpdate();
            }        
        } catch (SQLException e) {
        	e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            	if (pointStatement != null) pointStatement.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
    private Vector<SampleComment> selectAllSampleComments() {
        Vector<SampleComment> comments = new Vector<SampleComment>();
        // Returns an empty vector when no dataset is known. Comments whose sample point cannot be
        // read come back null from selectUserComment and are skipped below.
        if (datasetID == -1) return comments;
    	Vector<Integer> ids = this.selectUserCommentIDs();
    	for (Integer id : ids) {
    		SampleComment comment = this.selectUserComment(id);
    		if (comment == null) continue;
    		comments.add(comment);
    	}
    	
    	return comments;
    }
    
    /**
     * Returns null without querying when no deployment is set. Otherwise it reads part 0 through
     * selectDownloadData.
     */
    private byte[] selectDeploymentDownload() {
    	if (deploymentID == -1) return null;
    	return this.selectDownloadData();
    } 
    
    private String selectDeploymentComment() {
    	String deploymentComment = null;
    	if (deploymentID == -1) return deploymentComment;
    	String inquiryString = "select comment from deployments where deploymentID = ?";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, deploymentID);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
            	deploymentComment = resultSet.getString(1); // return first column
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (resultSet != null) resultSet.close();
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deploymentComment;
    }
    
    public Integer selectDeploymentSampleCount() {
    	Integer deploymentSampleCount = null;
    	if (deploymentID == -1) return deploymentSampleCount;
    	String inquiryString = "select sampleSize from deployments where deploymentID = ?";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.prepareStatement(inquiryString);
            statement.setInt(1, deploymentID);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
            	// getInt maps a NULL sampleSize to 0, so a deployment whose size was never set
            	// reports 0, not null. Null comes only from an unset deployment, a missing row or
            	// a failed query.
            	deploymentSampleCount = resultSet.getInt(1); // return first column
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
            	if (resultSet != null) resultSet.close();
            	if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deploymentSampleCount;
    }
    
    /**
     * Does nothing when no deployment is set. Otherwise it overwrites the comment column that
     * retrieveDeploymentComment reads.
     */
    public void updateDeploymentComment(String comment) {
    	if (deploymentID == -1) return;
    	PreparedStatement statement = null;
    	try {
            statement = connection.prepareStatement("UPDATE DEPLOYMENTS set COMMENT = ? where deploymentID = ? ");

            statement.setString(1, comment);
            statement.setInt(2, deploymentID);
            statement.executeUpdate();
        } catch (SQLException e) {
        	e.printStackTrace();
        } finally {
            try {
            	if (statement != null) statement.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
}
