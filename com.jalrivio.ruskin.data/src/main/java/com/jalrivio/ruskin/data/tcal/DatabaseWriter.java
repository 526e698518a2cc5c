/*
 * Reads and writes a MySQL calibration database of baths, SPRTs, loggers and their channels,
 * immersions, markers, calibrations and readings, and also reads and writes a separate translation
 * schema. Each database method opens its own connection through openConnection, looping until it
 * gets one, runs its statements and closes everything in a finally block, so no connection is
 * shared between calls. Lookups such as getBathIDfromDB and getLoggerIDfromDB turn names or
 * serials into ids, and the writers insert a missing bath, SPRT or logger and then look it up
 * again. Logger readings can be uploaded on an UploadThread, which shares the upload,
 * uploadProgress and uploadTimeRemaining fields with the caller; startLoggerDataUpload sets the
 * flag before the thread runs and stopUpload clears it. SQL errors are logged and swallowed, so
 * callers see null, zero or missing rows rather than exceptions.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Implements IDatabaseWriter over JDBC. Instances hold only upload state, and the connection
 * settings are static, so every instance reaches the same database.
 */
public class DatabaseWriter implements IDatabaseWriter 
{
	/**
	 * Shared client logger. Errors and row counts in this class go through it, except in the
	 * catches that print a stack trace instead.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Upload progress in percent. It starts at 1 rather than 0 because writeLoggerReadings turns
	 * any positive value into 100 when it ends, and 0 is kept to mean a stopped or failed upload.
	 */
	protected Double uploadProgress = 1d;
	/**
	 * Set when the channel loop of an upload begins; the time elapsed since then drives the
	 * remaining-time estimate.
	 */
	protected Date uploadStartTime;
	/**
	 * Written by startLoggerDataUpload and stopUpload on the caller's thread and read by the
	 * upload thread before each channel and each reading; false makes the upload stop at its next
	 * check.
	 */
	protected Boolean upload = false;
	/**
	 * Estimated seconds left in the current upload, recomputed after every reading.
	 */
	protected Integer uploadTimeRemaining = 0;
	
	/**
	 * Polled by the caller while an UploadThread runs; the value is a percentage from 0 to 100,
	 * not a fraction.
	 */
	public Double getUploadProgress()
	{
		return this.uploadProgress;
	}
	
	/**
	 * Runs writeLoggerReadings for one dataset off the caller's thread. As an inner class it
	 * updates the progress fields of the DatabaseWriter that created it, so a caller must poll
	 * that same instance.
	 */
	class UploadThread extends Thread
	{
		RuskinDataset dataset;
		
		UploadThread(RuskinDataset ds)
		{
			this.dataset = ds;
		}
		@Override
		public void run()
		{
			// The whole upload runs on this thread; when writeLoggerReadings returns normally,
			// uploadProgress holds either 100 or 0.
			writeLoggerReadings(this.dataset);
		}
	}
	
	/**
	 * Account and schema used by every calibration-table method; the translation methods pass
	 * their own schema and account to openConnection in place of these.
	 */
	protected static String user = "tcal_user";
	protected static String pass = "<DB_PASSWORD>";
	protected static String db = "tcal";
	
	
	/**
	 * Builds a MySQL JDBC URL from server and the database name, with the credentials as query
	 * parameters. Returns null on any failure after logging it and pausing a second. Callers loop
	 * on null, so they do not go on until a connection opens.
	 */
	protected Connection openConnection(String db, String user, String pass)
	{
		String server = "jdbc:mysql://" + Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.TCAL_DATABASE_HOST) + "/";
		// Rows are counted with last() on forward-only result sets, which the driver allows with scrollTolerantForwardOnly.
		String connectStr = server + db + "?" + "user=" + user + "&password=" + pass + "&scrollTolerantForwardOnly=true";
		Connection connection = null;
		try {
			// Loading the driver class registers it with DriverManager, which getConnection needs
			// before it can resolve a jdbc:mysql URL.
			Class.forName("com.mysql.jdbc.Driver").newInstance(); 
			connection = DriverManager.getConnection(connectStr);
		} 
		catch(InstantiationException ie){debugLogger.error("\nProblem: " + ie.getMessage());}
		catch (SQLException ex) 
		{
		    // handle any errors
		    debugLogger.error("SQLException: " + ex.getMessage());
		    debugLogger.error("SQLState: " + ex.getSQLState());
		    debugLogger.error("VendorError: " + ex.getErrorCode());
		}
		catch(IllegalAccessException ia){debugLogger.error("\nAccess Problem: " + ia.getMessage());}
		catch(ClassNotFoundException cn){debugLogger.error("\nClass NOT found: " + cn.getMessage());}
		// Null here means one of the caught failures occurred. The pause keeps the callers' loop
		// from spinning while the server is down.
		if(connection == null)
		{
			try {
				// This pause sets the retry rate of every caller's loop to about one attempt per
				// second while the server cannot be reached.
				Thread.sleep(1000);
			} catch(InterruptedException ie) {
				// the callers' loop tries again at once
			}
		}
		// Null only when one of the caught failures occurred; getConnection either returns an open
		// connection or throws.
		return connection;
	}

	/**
	 * Stores one bath reading: it rejects null or NaN inputs, resolves the bath and SPRT names to
	 * ids, inserting either one if it is missing, and inserts a single row into temperatures.
	 */
	public void writeBathReading(DateTime time, String bathName, String sprtName, Double setPoint, Double bathTemperature, Double sprtTemperature)
	{
		PreparedStatement s = null;
		Connection connection = null;
		Integer insertedRows = 0;
		//check inputs
		if(time == null || bathName == null || sprtName == null || setPoint == null || bathTemperature == null || sprtTemperature == null || setPoint.equals(Double.NaN) || bathTemperature.equals(Double.NaN) || sprtTemperature.equals(Double.NaN))
		{
			// Double.equals treats NaN as equal to NaN, so the equals(Double.NaN) tests above do
			// catch NaN values, which a == comparison would not.
			debugLogger.error("Database writer: One of the inputs is null or NaN");
			return;
		}
		// openConnection pauses a second on each failure, so this loop blocks the caller, retrying
		// about once a second, until the database answers.
		while(connection == null)
		{
			connection = openConnection(db, user, pass);
		}//connect to the database
		// The lookup opens a second connection while this one stays open, so one reading can hold
		// several connections at once.
		Integer bathID = getBathIDfromDB(bathName);
		if(bathID == null) //if the bath name isn't in the database then add it
		{
			debugLogger.error(bathName + " was not in the database");
			// Inserting the bath and looking it up again yields the id the server assigned; if the
			// insert fails, the second lookup still returns null.
			addBathToDB(bathName);
			bathID = getBathIDfromDB(bathName); 
		}
		Integer sprtID = getSprtIDfromDB(sprtName);
		if(sprtID == null) //if the sprt name isn't in the database then add it
		{
			debugLogger.error(sprtName + " was not in the database");
			// Every SPRT added this way gets serial number 1, so the serial does not tell
			// auto-added SPRTs apart.
			addSprtToDB(sprtName, 1);
			sprtID = getSprtIDfromDB(sprtName); 
		}
		try
		{
			// Timestamp.toString formats in the JVM's default time zone as yyyy-mm-dd
			// hh:mm:ss.fffffffff, and that text is what gets bound, so the stored wall time
			// depends on the client's zone; the readers in this class parse it back the same way.
			java.sql.Timestamp stamp = new Timestamp(time.getMillis());
			// Every value is bound as a string and converted by the server to the column's type.
			s = connection.prepareStatement("INSERT INTO temperatures (time, bathID, sprtID, setPoint, sprtTemperature, bathTemperature) VALUES(?,?,?,?,?,?)");
			//temperatures table has fields: time, bathID, sprtID, setPoint, sprtTemperature, bathTemperature
			s.setString(1, stamp.toString()); //set the time
			s.setString(2, bathID.toString()); //set the bathID
			s.setString(3, sprtID.toString()); //set the sprtID
			s.setString(4, setPoint.toString()); //set the set point
			s.setString(5, sprtTemperature.toString()); //set the sprt temperature
			s.setString(6, bathTemperature.toString()); //set the bath temperature
			// executeUpdate returns the affected row count, 1 for this single-row insert.
			insertedRows += s.executeUpdate();
			debugLogger.debug("Database Writer: " + insertedRows + " row was inserted");
		} //end try
		catch (SQLException ex)
		{
		    debugLogger.error("SQLException: " + ex.getMessage());
		    debugLogger.error("SQLState: " + ex.getSQLState());
		    debugLogger.error("VendorError: " + ex.getErrorCode());
		} //end catch
		finally 
		{
			// The statement is closed before its connection, and each close failure is caught
			// separately so the connection is still closed.
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException e) 
				{
					debugLogger.error("SQLException: " + e.getMessage());
				}
				s = null;
			}
			if (connection != null) 
			{
				try 
				{
					connection.close();
				} 
				catch (SQLException ignore) 
				{}
				connection = null;
			}
		} //end finally
	}
	
	/**
	 * Creates a calibration row from up to eight marker IDs and four coefficients
	 * @param markersID
	 * @param coefficients
	 * @param dateMillis
	 * 
	 */
	public void createCalibration(Integer[] markersID, Double[] coefficients, Long dateMillis)
	{
		Connection conn = null;
		PreparedStatement p = null;
		Statement s = null;
		Integer insertedRows = 0;
		// All three arguments are required; coefficients must hold at least four entries, since
		// four are read below and any beyond that are ignored.
		if(markersID == null || dateMillis == null || coefficients == null)
		{
			debugLogger.error("Missing information for marker creation");
			return;
		}
		// Markers fill m1 to m8 in order and unused slots stay 0: {12, 15, 19} stores m1=12,
		// m2=15, m3=19 and m4 to m8 as 0. More than eight markers throw
		// ArrayIndexOutOfBoundsException, which is not caught here.
		Integer[] markerIDs = {0,0,0,0,0,0,0,0};
		for(int i = 0; i < markersID.length; i++)
		{
			markerIDs[i] = markersID[i];
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		// Converted to text the same way writeBathReading does it, so getCalibrationID can later
		// find this row by that same string.
		java.sql.Timestamp t = new Timestamp(dateMillis);
		try
		{
			String query = "INSERT INTO calibration ( m1, m2, m3, m4, m5, m6, m7, m8, c1, c2, c3, c4, timeStamp) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			p = conn.prepareStatement(query);			
			p.setString(1, markerIDs[0].toString());
			p.setString(2, markerIDs[1].toString());
			p.setString(3, markerIDs[2].toString());
			p.setString(4, markerIDs[3].toString());
			p.setString(5, markerIDs[4].toString());
			p.setString(6, markerIDs[5].toString());
			p.setString(7, markerIDs[6].toString());
			p.setString(8, markerIDs[7].toString());
			p.setString(9, coefficients[0].toString());
			p.setString(10, coefficients[1].toString());
			p.setString(11, coefficients[2].toString());
			p.setString(12, coefficients[3].toString());
			p.setString(13, t.toString());
			// A failed insert is only logged and the method returns normally; the inserted count
			// is kept but not returned.
			insertedRows += p.executeUpdate();
		}//end try
		catch (SQLException ex1)
		{
		    debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (p != null) 
			{
				try 
				{
					p.close();
				} 
				catch (SQLException ex2) 
				{
					debugLogger.error("SQLException: " + ex2.getMessage());
				}
				p = null;
			}
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}
	/**
	 * Creates a marker for an immersion
	 * @param immersionID
	 * @param dateMillis
	 * @param duration
	 * 
	 */
	public void createMarker(Integer immersionID, Long dateMillis, Integer duration, Double sprtAvg, Double sprtRMS, Double logAvg, Double logRMS)
	{
		Connection conn = null;
		PreparedStatement p = null;
		Statement s = null;
		Integer insertedRows = 0;
		// Every value is required; if any is null nothing is written and the method returns after
		// logging.
		if(immersionID == null || dateMillis == null || duration == null || sprtAvg == null || sprtRMS == null || logAvg == null || logRMS == null)
		{
			debugLogger.error("Missing information for marker creation");
			return;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		// The start is stored through Timestamp.toString, the same form getMarkerID uses to find
		// the marker, so both calls must run in the same time zone for the match to hold.
		java.sql.Timestamp t = new Timestamp(dateMillis);
		try
		{
			// getMarkerID later finds this row again by immersion, start and duration together, so
			// those three values are how callers get back the new marker's id.
			String query = "INSERT INTO marker ( immersionID, start, duration, sprtAverage, sprtRMS, loggerAverage, loggerRMS) VALUES(?,?,?,?,?,?,?)";
			p = conn.prepareStatement(query);			
			p.setString(1, immersionID.toString());
			p.setString(2, t.toString());
			p.setString(3, duration.toString());
			p.setString(4, sprtAvg.toString());
			p.setString(5, sprtRMS.toString());
			p.setString(6, logAvg.toString());
			p.setString(7, logRMS.toString());
			insertedRows += p.executeUpdate();
		}//end try
		catch (SQLException ex1)
		{
		    debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (p != null) 
			{
				try 
				{
					p.close();
				} 
				catch (SQLException ex2) 
				{
					debugLogger.error("SQLException: " + ex2.getMessage());
				}
				p = null;
			}
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}
	
	/**
	 * Returns the first eight columns of one marker row in table order. No match gives null; a
	 * duplicate match or an SQL error gives an array of eight nulls rather than null.
	 */
	public Object[] getMarker(Integer markerID)
	{
		Object[] line = new Object[8];
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		if(markerID == null)
		{
			debugLogger.error("Marker id is null....can't get the marker");
			return null;
		}

		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{

			String query = "SELECT * FROM `marker` where markerID=" + "'" +markerID+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			// Row-counting idiom used throughout: last() moves to the final row so getRow() gives
			// the row count, 0 when empty, and beforeFirst() rewinds. It relies on the
			// scrollTolerantForwardOnly option that openConnection adds, since createStatement
			// gives a forward-only result set.
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no marker found with that id
			{
				// Returning inside try still runs the finally block, so the statement and
				// connection are closed on this path too.
				return null;
			}
			else if(rows.intValue() == 1)
			{
				rs.first();
				// JDBC columns are numbered from 1, so column i lands in slot i-1.
				for(int i = 1; i < 9; i++)
				{
					line[i-1] = rs.getObject(i);
				}
			}
		}//end try
		catch (SQLException ex1)
		{
		    debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
	       if (s != null) 
	       {
	           try 
	           {
	               s.close();
	           } 
	           catch (SQLException ex3) 
	           {
	        	   debugLogger.error("SQLException: " + ex3.getMessage());
	           }
	           s = null;
	       }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return line;
	}
	
	/**
	 * Finds the id of the marker with this immersion, start time and duration, as written by
	 * createMarker. Zero or several matches give null.
	 */
	public Integer getMarkerID(Integer immersionID, Long dateMillis, Integer dur)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Integer id = null;
		if(immersionID == null || dateMillis == null || dur == null)
		{
			debugLogger.error("Not enough information to retrieve marker id");
			return null;
		}
		// The start is matched as the Timestamp's text, so dateMillis must produce the same text
		// that createMarker stored.
		t = new Timestamp(dateMillis);
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{

			String query = "SELECT * FROM `marker` where immersionID=" + "'" +immersionID+ "'" + " AND " + "start=" + "'" + t.toString()+ "'" + " AND " + "duration=" + "'" + dur + "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no matching marker found
			{
				return id;
			}
			else if(rows.intValue() == 1)
			{
				rs.first();
				// The id is taken from the row's first column by position.
				id = rs.getInt(1);
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}

	
	/**
	 * Reads the second column of the calibration row by position and returns it as the first
	 * marker id; zero or several matches give null.
	 */
	public Integer getFirstMarkerID(Integer calibrationID)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Integer id = null;
		if(calibrationID == null)
		{
			debugLogger.error("Not enough information to retrieve marker id");
			return null;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{

			String query = "SELECT * FROM `calibration` where calibrationID=" + "'" +calibrationID+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no calibration found with that id
			{
				return id;
			}
			else if(rows.intValue() == 1)
			{
				rs.first();
				// Reading by position means a change in the calibration table's column order
				// changes what this returns.
				id = rs.getInt(2);
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}
	
	/**
	 * Lists the first column of every marker row for the immersion; null when there are none, when
	 * the id is null, or on an error before the array is made.
	 */
	public Integer[] getAllMarkerIDs(Integer immersionID)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Integer[] markerIDs = null;
		if(immersionID == null)
		{
			debugLogger.error("Not enough information to retrieve marker id");
			return null;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{

			String query = "SELECT * FROM `marker` where immersionID=" + "'" +immersionID+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no markers found for that immersion
			{
				return markerIDs;
			}
			else if(rows.intValue() >= 1)
			{
				rs.first();
				// The query has no ORDER BY, so ids come in whatever order the server returns the
				// rows.
				markerIDs = new Integer[rows];
				for(int i = 0; i < rows; i++)
				{
					markerIDs[i] = rs.getInt(1);
					rs.next();
				}
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return markerIDs;
	}
	
	
	/**
	 * Finds every calibration that uses the marker in any of its eight marker columns, running one
	 * query per column on a single connection.
	 */
	public Integer[] getAllCalibrationIDs(Integer markerID)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Integer[] calibrationIDs = null;
		String column = "";
		ArrayList<Integer> cals = new ArrayList<Integer>();
		if(markerID == null)
		{
			debugLogger.error("Not enough information to retrieve marker id");
			return null;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			//look for the marker in each of the marker columns m1 to m8
			for(int j = 1; j < 9; j++)
			{
				// One query per column m1 to m8; ids are gathered column by column, so a
				// calibration holding the marker in two columns is listed twice.
				column = "m" + j;
				String query = "SELECT * FROM `calibration` where + " + column + "=" + "'" +markerID+ "'";
				s = conn.createStatement();
				rs = s.executeQuery(query);
				rs.last();
				Integer rows = rs.getRow();
				rs.beforeFirst();
				if(rows.intValue() == 0)//no calibrations use that marker in this column
				{
					calibrationIDs = null;
				}
				else if(rows.intValue() >= 1)
				{
					rs.first();
					for(int i = 0; i < rows; i++)
					{
						// Collects the first column of each matching row; on an SQL error the ids
						// gathered from earlier columns are still returned.
						cals.add(rs.getInt(1));
						rs.next();
					}
				}
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		// The result is rebuilt from the list after the connection closes, so no match gives an
		// empty array rather than null; only a null markerID returns null.
		calibrationIDs = new Integer[cals.size()];
		for(int k = 0; k < cals.size(); k++)
		{
			calibrationIDs[k] = cals.get(k);
		}
		return calibrationIDs;
	}
	
	/**
	 * Returns the second column of every logger row, read as an int, in server order; null when
	 * the table is empty. If an SQL error happens mid-read, the partly filled array is returned.
	 */
	public Integer[] getAllLoggerSerialNumbers()
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Integer[] serials = null;
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{

			String query = "SELECT * FROM `logger`";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no loggers found
			{
				return null;
			}
			else if(rows.intValue() >= 1)
			{
				rs.first();
				serials = new Integer[rows];
				for(int i = 0; i < rows; i++)
				{
					serials[i] = rs.getInt(2);
					rs.next();
				}
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
	       if (s != null) 
	       {
	           try 
	           {
	               s.close();
	           } 
	           catch (SQLException ex3) 
	           {
	        	   debugLogger.error("SQLException: " + ex3.getMessage());
	           }
	           s = null;
	       }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return serials;
	}
	
	/**
	 * Returns a calibration's time stamp and four coefficients: slot 0 holds the timeStamp column
	 * as a Timestamp and slots 1 to 4 hold c1 to c4. Zero or several matches give null.
	 */
	public Object[] getCoefficients(Integer calibrationID)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Object[] coefficients = null;
		if(calibrationID == null)
		{
			debugLogger.error("Not enough information to retrieve coefficients");
			return null;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{

			String query = "SELECT * FROM `calibration` where calibrationID=" + "'" +calibrationID+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no calibration found with that id
			{
				return null;
			}
			else if(rows.intValue() == 1)
			{
				rs.first();
				coefficients = new Object[5];
				coefficients[0] = rs.getTimestamp("timeStamp");
				// getDouble returns 0.0 for an SQL NULL, so an empty coefficient column reads as
				// 0.0 rather than null.
				coefficients[1] = rs.getDouble("c1");
				coefficients[2] = rs.getDouble("c2");
				coefficients[3] = rs.getDouble("c3");
				coefficients[4] = rs.getDouble("c4");
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return coefficients;
	}
	
	/**
	 * Converts through toDateTime in the default time zone to epoch millis. A null time fails here
	 * with NullPointerException, as only the Timestamp overload checks for null.
	 */
	public Integer getCalibrationID(LocalDateTime time)
	{		
		return this.getCalibrationID(new Timestamp(time.toDateTime().getMillis()));
	}
	
	/**
	 * Finds the calibration whose timeStamp equals the given time; zero or several matches give
	 * null.
	 */
	public Integer getCalibrationID(Timestamp time)
	{		
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Integer id = null;
		if(time == null)
		{
			debugLogger.error("Not enough information to retrieve coefficients");
			return null;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{

			// The Timestamp is spliced in through its toString, the same text createCalibration
			// stored, so a time given there in millis matches here only when both run in the same
			// zone.
			String query = "SELECT * FROM `calibration` where timeStamp=" + "'" +time+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no calibration found with that time stamp
			{
				return id;
			}
			else if(rows.intValue() == 1)
			{
				rs.first();
				// Read by column label, whereas most lookups in this class read by position.
				id = rs.getInt("calibrationID");
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}
	
	/**
	 * Records that a calibration was deployed on a logger at a given time; all three values are
	 * required, and a failed insert is only logged.
	 */
	public void createDeployedCalibration(Integer loggerID, Integer calibrationID, Long date)
	{
		Connection conn = null;
		PreparedStatement p = null;
		Statement s = null;
		Integer insertedRows = 0;
		if(loggerID == null || calibrationID == null || date == null)
		{
			debugLogger.error("Missing information for deployed calibration creation");
			return;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		Timestamp t = new Timestamp(date);
		try
		{
			String query = "INSERT INTO deployedCalibration ( loggerID, calibrationID, date) VALUES(?,?,?)";
			p = conn.prepareStatement(query);			
			p.setString(1, loggerID.toString());
			p.setString(2, calibrationID.toString());
			p.setString(3, t.toString());
			insertedRows += p.executeUpdate();
		}//end try
		catch (SQLException ex1)
		{
		    debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (p != null) 
			{
				try 
				{
					p.close();
				} 
				catch (SQLException ex2) 
				{
					debugLogger.error("SQLException: " + ex2.getMessage());
				}
				p = null;
			}
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		
	}
	
	/**
	 * Inserts an immersion. channelID is stored in the channelIndex column, so callers pass the
	 * 1-based channel index that addLoggerToDB assigns, not an id from the channels table.
	 */
	public void createImmersion(Integer loggerID, Integer channelID, Integer bathID, Integer sprtID, Long startDate, Long endDate)
	{
		Connection conn = null;
		PreparedStatement p = null;
		Statement s = null;
		Integer insertedRows = 0;
		if(loggerID == null || channelID == null || bathID == null || sprtID == null || startDate == null || endDate == null)
		{
			debugLogger.error("Missing information for immersion creation");
			return;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		Timestamp start = new Timestamp(startDate);
		Timestamp end = new Timestamp(endDate);
		try
		{
			String query = "INSERT INTO immersion ( loggerID, channelIndex, bathID, sprtID, startTime, endTime) VALUES(?,?,?,?,?,?)";
			p = conn.prepareStatement(query);			
			p.setString(1, loggerID.toString());
			p.setString(2, channelID.toString());
			p.setString(3, bathID.toString());
			p.setString(4, sprtID.toString());
			p.setString(5, start.toString());
			p.setString(6, end.toString());

			insertedRows += p.executeUpdate();
		}//end try
		catch (SQLException ex1)
		{
		    debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (p != null) 
			{
				try 
				{
					p.close();
				} 
				catch (SQLException ex2) 
				{
					debugLogger.error("SQLException: " + ex2.getMessage());
				}
				p = null;
			}
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}
	
	/**
	 * Lists immersions with their logger serial, channel label, bath name and start and end times,
	 * newest id first. A calibrationID selects through that calibration's m1 marker and overrides
	 * every other filter; otherwise the logger, bath and time filters combine with AND.
	 */
	public Object[] getImmersionDetails(Integer calibrationID, Integer loggerSN, String bathName, Long day, Long instant)
	{
		String query = "";
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Object[] details = null;
		ArrayList<String> conditionsList = new ArrayList<String>();
		Timestamp startTime = null;
		Timestamp endTime = null;
		// At least one filter must be given. Each given filter adds a condition below, so the
		// WHERE clause is never left empty.
		if(calibrationID == null && loggerSN == null && bathName == null && day == null && instant == null)
		{
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}
		if(calibrationID != null)
		{
			query = "SELECT immersion.immersionID, logger.serialNumber, channel.channelType, channel.channelIndex, baths.name, immersion.startTime, immersion.endTime FROM immersion INNER JOIN marker ON immersion.immersionID=marker.immersionID INNER JOIN calibration ON marker.markerID=calibration.m1 INNER JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID=channel.loggerID INNER JOIN baths ON immersion.bathID=baths.bathID INNER JOIN logger ON immersion.loggerID=logger.loggerID where ";
			String condition = "calibration.calibrationID=" + "'" +calibrationID+ "'";
			conditionsList.add(condition);
		}
		else
		{
			query = "SELECT immersion.immersionID, logger.serialNumber, channel.channelType, channel.channelIndex, baths.name, immersion.startTime, immersion.endTime FROM immersion INNER JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID=channel.loggerID INNER JOIN baths ON immersion.bathID=baths.bathID INNER JOIN logger ON immersion.loggerID=logger.loggerID where ";
			if(loggerSN != null)
			{
				// The serial is first resolved to a logger id; an unknown serial gives null, which
				// is spliced in as the text 'null'.
				Integer logID = getLoggerIDfromDB(loggerSN);
				String condition = "logger.loggerID=" + "'" +logID+ "'";
				conditionsList.add(condition);
			}
			if(bathName != null)
			{
				Integer bathID = getBathIDfromDB(bathName);
				String condition = "baths.bathID=" + "'" +bathID+ "'";
				conditionsList.add(condition);
			}
			// instant takes precedence over day: an immersion matches when it started at or before
			// that moment and ended at or after it.
			if(instant != null)
			{
				Timestamp startTimeStamp = new Timestamp(instant);
				String condition1 = "immersion.startTime <= " + "'" +startTimeStamp.toString()+ "'";
				String condition2 = "immersion.endTime >= " + "'" +startTimeStamp.toString()+ "'";
				conditionsList.add(condition1);
				conditionsList.add(condition2);
			}
			else if(day != null)
			{
				// The window runs from the given millis to 23:59:59 of the same local day, not
				// from midnight; a day value at 08:00 gives 08:00 to 23:59:59. An immersion
				// matches when it overlaps that window at all.
				Timestamp startTimeStamp = new Timestamp(day);
				Timestamp endTimeStamp = new Timestamp(day);
				endTimeStamp.setHours(23);
				endTimeStamp.setMinutes(59);
				endTimeStamp.setSeconds(59);
				String condition1 = "immersion.startTime <= " + "'" +endTimeStamp.toString()+ "'";
				String condition2 = "immersion.endTime >= " + "'" +startTimeStamp.toString()+ "'";
				conditionsList.add(condition1);
				conditionsList.add(condition2);
			}
			
		}
		// The first condition follows "where " and each later one is joined with " AND ".
		for(int i = 0; i < conditionsList.size(); i++)
		{
			if(i == 0)
			{
				query = query + " " + conditionsList.get(i);
			}
			else
			{
				query = query + " AND " + conditionsList.get(i);
			}
			
		}
		// Descending immersion id puts the most recently inserted immersion first.
		query = query + "ORDER BY immersion.immersionID DESC";
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no matching immersions found
			{
				return null;
			}
			else if(rows.intValue() >= 1)
			{
				rs.first();
				// details holds one Object[6] per row, in the query's order.
				details = new Object[rows];
				for(int i = 0; i < rows; i++)
				{
					// Each row is {immersionID, serial, channel label, bath name, start millis,
					// end millis}; the label joins channel type and index, so type "X" with index
					// 2 gives "X2".
					Object[] immersionDetails = new Object[6];
					immersionDetails[0] = rs.getInt(1);
					immersionDetails[1] = rs.getInt(2);
					immersionDetails[2] = rs.getString(3) + rs.getInt(4);
					immersionDetails[3] = rs.getString(5);
					 startTime = rs.getTimestamp(6);
					immersionDetails[4] = startTime.getTime();
					 endTime = rs.getTimestamp(7);
					immersionDetails[5] = endTime.getTime();
					details[i] = immersionDetails;
					rs.next();
				}

			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return details;
	}
	
	/**
	 * Lists calibrations with the logger serial, channel label, bath and immersion times of each
	 * one's m1 marker, newest calibration id first. cnum overrides the other filters, as
	 * calibrationID does in getImmersionDetails; otherwise the filters combine with AND.
	 */
	public Object[] getCalibrationDetails(Integer loggerSN, Integer cnum, String bathName, Long day, Long instant)
	{
		String query = "";
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Object[] details = null;
		ArrayList<String> conditionsList = new ArrayList<String>();
		Timestamp t = null;
		if(loggerSN == null && bathName == null && cnum == null && day == null && instant == null)
		{
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}
		if(cnum != null)
		{
			String condition = "calibrationID=" + "'" +cnum+ "'";
			conditionsList.add(condition);
		}
		else
		{
			if(loggerSN != null)
			{
				Integer logID = getLoggerIDfromDB(loggerSN);
				String condition = "logger.loggerID=" + "'" +logID+ "'";
				conditionsList.add(condition);
			}
			if(bathName != null)
			{
				Integer bathID = getBathIDfromDB(bathName);
				String condition = "baths.bathID=" + "'" +bathID+ "'";
				conditionsList.add(condition);
			}
			if(instant != null)
			{
				Timestamp startTimeStamp = new Timestamp(instant);
				String condition1 = "immersion.startTime <= " + "'" +startTimeStamp.toString()+ "'";
				String condition2 = "immersion.endTime >= " + "'" +startTimeStamp.toString()+ "'";
				conditionsList.add(condition1);
				conditionsList.add(condition2);
			}
			else if(day != null)
			{
				Timestamp startTimeStamp = new Timestamp(day);
				Timestamp endTimeStamp = new Timestamp(day);
				endTimeStamp.setHours(23);
				endTimeStamp.setMinutes(59);
				endTimeStamp.setSeconds(59);
				String condition1 = "immersion.startTime <= " + "'" +endTimeStamp.toString()+ "'";
				String condition2 = "immersion.endTime >= " + "'" +startTimeStamp.toString()+ "'";
				conditionsList.add(condition1);
				conditionsList.add(condition2);
			}
		}
		// The channel table is LEFT JOINed, so a calibration whose immersion has no channel row is
		// still listed; its label then reads a null type and index 0, giving "null0".
		query = "SELECT calibration.calibrationID, logger.serialNumber, channel.channelType, channel.channelIndex, baths.name, immersion.startTime, immersion.endTime FROM calibration INNER JOIN marker ON calibration.m1=marker.markerID INNER JOIN immersion ON marker.immersionID=immersion.immersionID LEFT JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID=channel.loggerID INNER JOIN baths ON immersion.bathID=baths.bathID INNER JOIN logger ON immersion.loggerID=logger.loggerID where ";
		for(int i = 0; i < conditionsList.size(); i++)
		{
			if(i == 0)
			{
				query = query + " " + conditionsList.get(i);
			}
			else
			{
				query = query + " AND " + conditionsList.get(i);
			}
			
		}
		// Newest calibration id first.
		query = query + "ORDER BY calibration.calibrationID DESC";
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no matching calibrations found
			{
				return null;
			}
			else if(rows.intValue() >= 1)
			{
				rs.first();
				details = new Object[rows];
				for(int i = 0; i < rows; i++)
				{
					Object[] calibrationDetails = new Object[6];
					// Same row layout as getImmersionDetails, with the calibration id in slot 0 in
					// place of the immersion id.
					calibrationDetails[0] = rs.getInt(1);
					calibrationDetails[1] = rs.getInt(2);
					calibrationDetails[2] = rs.getString(3) + rs.getInt(4);
					calibrationDetails[3] = rs.getString(5);
					t = rs.getTimestamp(6);
					calibrationDetails[4] = t.getTime();
					t = rs.getTimestamp(7);
					calibrationDetails[5] = t.getTime();
					details[i] = calibrationDetails;
					rs.next();
				}

			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return details;
	}
	
	/**
	 * Lists calibrations with their time stamp, channel index and coefficients, found through each
	 * calibration's m1 marker. cnum overrides the other filters, and the time filter needs both
	 * bounds; a single bound adds no condition.
	 */
	public Object[] getCalibrations(Integer loggerSN, Integer cnum, Long startMillis, Long endMillis)
	{
		String query = "";
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Object[] calibrations = null;
		ArrayList<String> conditionsList = new ArrayList<String>();
		Timestamp startTime = null;
		Timestamp endTime = null;
		if(loggerSN == null && cnum == null && startMillis == null && endMillis == null)
		{
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}
		if(cnum != null)
		{
			String condition = "calibrationID=" + "'" +cnum+ "'";
			conditionsList.add(condition);
		}
		else
		{
			if(loggerSN != null)
			{
				Integer logID = getLoggerIDfromDB(loggerSN);
				String condition = "logger.loggerID=" + "'" +logID+ "'";
				conditionsList.add(condition);
			}
			// An immersion passes only when both its start and its end fall inside the window;
			// BETWEEN includes both bounds.
			if(startMillis != null && endMillis != null)
			{
				startTime = new Timestamp(startMillis);
				endTime = new Timestamp(endMillis);
				String condition1 = "immersion.startTime BETWEEN " + "'" +startTime.toString()+ "'"+ " AND " + "'" +endTime.toString()+ "'";
				String condition2 = "immersion.endTime BETWEEN " + "'" +startTime.toString()+ "'"+ " AND " + "'" +endTime.toString()+ "'";
				conditionsList.add(condition1);
				conditionsList.add(condition2);
			}
		}
		query = "SELECT calibration.timeStamp, channel.channelType, channel.channelIndex, calibration.c1, calibration.c2, calibration.c3, calibration.c4, calibration.calibrationID FROM calibration INNER JOIN marker ON calibration.m1=marker.markerID INNER JOIN immersion ON marker.immersionID=immersion.immersionID LEFT JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID=channel.loggerID INNER JOIN baths ON immersion.bathID=baths.bathID INNER JOIN logger ON immersion.loggerID=logger.loggerID where ";
		for(int i = 0; i < conditionsList.size(); i++)
		{
			if(i == 0)
			{
				query = query + " " + conditionsList.get(i);
			}
			else
			{
				query = query + " AND " + conditionsList.get(i);
			}
			
		}
		// No ORDER BY is added here, so rows come in server order.
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no matching calibrations found
			{
				return null;
			}
			else if(rows.intValue() >= 1)
			{
				rs.first();
				calibrations = new Object[rows];
				for(int i = 0; i < rows; i++)
				{
					Object[] calibrationInfo = new Object[7];
					// Row layout is {timeStamp, channel index, c1, c2, c3, c4, calibrationID};
					// column 2, the channel type, is selected but skipped.
					calibrationInfo[0] = rs.getTimestamp(1);
					calibrationInfo[1] = rs.getInt(3);
					calibrationInfo[2] = rs.getDouble(4);
					calibrationInfo[3] = rs.getDouble(5);
					calibrationInfo[4] = rs.getDouble(6);
					calibrationInfo[5] = rs.getDouble(7);
					calibrationInfo[6] = rs.getInt(8);
					calibrations[i] = calibrationInfo;
					rs.next();
				}

			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return calibrations;
	}
	
	
	/**
	 * Returns every marker of one calibration in start order, each as {start millis, duration,
	 * sprtAverage, sprtRMS, loggerAverage, loggerRMS}; null when there are none.
	 */
	public Object[] getCalibrationMarkerDetails(Integer cnum)
	{
		String query = "";
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Object[] details = null;
		ArrayList<String> conditionsList = new ArrayList<String>();
		Timestamp t = null;
		if(cnum == null)
		{
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}
		String condition = "calibrationID=" + "'" +cnum+ "'";
		conditionsList.add(condition);
		// A marker joins when its id equals any of m1 to m8; an unused slot holding 0 joins only a
		// marker whose id is 0.
		query = "SELECT marker.start, marker.duration, marker.sprtAverage, marker.sprtRMS, marker.loggerAverage, marker.loggerRMS FROM marker INNER JOIN calibration ON marker.markerID=calibration.m1 OR marker.markerID=calibration.m2 OR marker.markerID=calibration.m3 OR marker.markerID=calibration.m4 OR marker.markerID=calibration.m5 OR marker.markerID=calibration.m6 OR marker.markerID=calibration.m7 OR marker.markerID=calibration.m8 where ";
		for(int i = 0; i < conditionsList.size(); i++)
		{
			if(i == 0)
			{
				query = query + " " + conditionsList.get(i);
			}
			else
			{
				query = query + " AND " + conditionsList.get(i);
			}
			
		}
		// The condition list holds one entry here, so the loop just appends it after "where ".
		query = query + "Order by marker.start";
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no markers found for that calibration
			{
				return null;
			}
			else if(rows.intValue() >= 1)
			{
				rs.first();
				details = new Object[rows];
				for(int i = 0; i < rows; i++)
				{
					Object[] calibrationDetails = new Object[6];
					t = rs.getTimestamp(1);
					calibrationDetails[0] = t.getTime();
					calibrationDetails[1] = rs.getInt(2);
					calibrationDetails[2] = rs.getDouble(3);
					calibrationDetails[3] = rs.getDouble(4);
					calibrationDetails[4] = rs.getDouble(5);
					calibrationDetails[5] = rs.getDouble(6);
					details[i] = calibrationDetails;
					rs.next();
				}

			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return details;
	}
	
	/**
	 * Finds the immersion with exactly this logger, channel index and start and end times, as
	 * written by createImmersion; zero or several matches give null.
	 */
	public Integer getImmersionID(Integer loggerID, Integer channelID, Long startDate, Long endDate)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Integer id = null;
		if(loggerID == null || channelID == null || startDate == null || endDate == null)
		{
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}
		Timestamp start = new Timestamp(startDate);
		Timestamp end = new Timestamp(endDate);
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			String query = "SELECT * FROM `immersion` where loggerID=" + "'" +loggerID+ "'" + " AND " + "channelIndex=" + "'" + channelID + "'" + " AND " + "startTime=" + "'" + start.toString()+ "'" + " AND " + "endTime=" + "'" + end.toString()+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no matching immersion found
			{
				return id;
			}
			else if(rows.intValue() == 1)
			{
				rs.first();
				id = rs.getInt(1);
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}
	
	/**
	 * Returns the marker row's second column by position; zero or several matches give null.
	 */
	public Integer getImmersionID(Integer markerID)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Integer id = null;
		if(markerID == null)
		{
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			String query = "SELECT * FROM `marker` where markerID=" + "'" +markerID+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no marker found with that id
			{
				return id;
			}
			else if(rows.intValue() == 1)
			{
				rs.first();
				id = rs.getInt(2);
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}
	
	/**
	 * Lists every immersion id for a logger id, not a serial, in server order; null when there are
	 * none.
	 */
	public Integer[] getAllImmersionIDs(Integer loggerID)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Timestamp t = null;
		Integer[] immersionIDs = null;
		if(loggerID == null)
		{
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			String query = "SELECT * FROM `immersion` where loggerID=" + "'" +loggerID+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no immersions found for that logger
			{
				return null;
			}
			else if(rows.intValue() >= 1)
			{
				immersionIDs = new Integer[rows];
				rs.first();
				for(int i = 0; i < rows; i++)
				{
					immersionIDs[i] = rs.getInt(1);
					rs.next();
				}
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return immersionIDs;
	}
	
	/**
	 * Returns one immersion's channel index, read by column label; zero or several matches give
	 * null.
	 */
	public Integer getChannelIndex(Integer immersionID)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Integer channel = null;
		if(immersionID == null)
		{
			debugLogger.error("Not enough information to retrieve channel id");
			return null;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			String query = "SELECT * FROM `immersion` where immersionID=" + "'" +immersionID+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			Integer rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no immersion found with that id
			{
				return null;
			}
			else if(rows.intValue() == 1)
			{
				rs.first();
				channel = rs.getInt("channelIndex");
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return channel;
	}
	
	/**
	 * Returns the third column of every channel row of a logger id, in server order; null when the
	 * logger has none.
	 */
	public String[] getAllChannels(Integer loggerID)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Integer rows;
		String[] channelList = null;
		if(loggerID == null)
		{
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		try
		{
			String query = "SELECT * FROM `channel` where loggerID=" + "'" +loggerID+ "'";
			s = conn.createStatement();
			rs = s.executeQuery(query);
			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();
			if(rows.intValue() == 0)//no channels found for that logger
			{
				return null;
			}
			else if(rows.intValue() >= 1)
			{
				channelList = new String[rows.intValue()];
				rs.first();
				for(int i = 0; i < rows; i++)
				{
					channelList[i] = rs.getString(3);
					rs.next();
				}
			}
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return channelList;
	}
	
	
	
	/**
	 * Writes the calibration summary to the calibrations table in the database
	 * @param episodeID - the unique id for the calibration episode
	 * @param logID - the logger's database id
	 * @param channelID - the channel's database id
	 * @param date - the date of the calibration
	 * @param obj - the calibration coefficients (Double a, b, c, d);
	 */
	public void writeCalibration(Integer episodeID, Integer logID, Integer channelID, java.util.Date date, Object[] obj)
	{
		// Writes to the calibrations table, separate from the calibration table that
		// createCalibration fills. date and obj are read before any check, so both must be
		// non-null, and obj must begin with four Doubles or the casts throw.
		Connection conn = null;
		PreparedStatement s = null;
		Integer rs = 0;
		Timestamp t;
		Long time;
		Double[] coeff = new Double[4];
		time = date.getTime();
		coeff[0] = (Double) obj[0]; //a
		coeff[1] = (Double) obj[1]; //b
		coeff[2] = (Double) obj[2]; //c
		coeff[3] = (Double) obj[3]; //d
		

		t = new Timestamp(time);
		
		// These checks only log; of the three, only a null channelID skips the insert below.
		if(channelID == null)
		{
			debugLogger.error("Channel does not exist in database. Can't write calibration info");
		}
		if(logID == null)
		{
			debugLogger.error("Logger does not exist in database. Can't write calibration info");
		}
		if(episodeID == null)
		{
			debugLogger.error("Episode does not exist in database. Can't write calibration info");
		}
		try
		{
			// The connection is opened inside try so the finally block closes it whatever happens
			// to the insert.
			while(conn == null)
			{
				conn = openConnection(db, user, pass);
			}//connect to the database
			if(channelID != null)
			{
				try
				{
					s = conn.prepareStatement("INSERT INTO calibrations ( episodeID, loggerID, channelID, date, coefficient1, coefficient2, coefficient3, coefficient4) VALUES(?,?,?,?,?,?,?,?)");
					s.setString(1, episodeID.toString()); //set the episodeID 
					s.setString(2, logID.toString()); //set the log ID
					s.setString(3, channelID.toString()); //set the channel ID
					s.setString(4, t.toString()); //set the time
					s.setString(5, coeff[0].toString()); //set first coefficient
					s.setString(6, coeff[1].toString()); //set second coefficient
					s.setString(7, coeff[2].toString()); //set third coefficient
					s.setString(8, coeff[3].toString()); //set fourth coefficient
					rs += s.executeUpdate();
				}//end try
				catch (SQLException ex1)
				{
					debugLogger.error(ex1.getMessage());
				}//end catch
			}
		}
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex2) 
				{
					debugLogger.error("SQLException: " + ex2.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}

	
	public Integer writeCalibrationEpisode(Integer loggerSerial, String channelName, String bathName, String sprtName, Date startDate, Date endDate)
	{
		Integer channelID, logID, bathID, sprtID, rs = 0, episodeID = null;
		Connection conn = null;
		PreparedStatement s = null;
		Statement readStatement = null;
		ResultSet resultSet = null;
		Timestamp startStamp, endStamp;
		Long startMillis, endMillis; 
		// Resolves the four names to ids, each through its own connection; the channel name is
		// looked up in the channels table, not in the per-logger channel table.
		logID = this.getLoggerIDfromDB(loggerSerial);
		channelID = this.getChannelIDfromDB(channelName);
		bathID = this.getBathIDfromDB(bathName);
		sprtID = this.getSprtIDfromDB(sprtName);
		// Both dates are dereferenced here, before any check, so they must be non-null.
		startMillis = startDate.getTime();
		endMillis = endDate.getTime();

		// These checks log only; the insert below is skipped only when channelID is null.
		if(channelID == null)
		{
			debugLogger.error("Channel does not exist in database. Can't write calibration info");
			episodeID = null;
		}
		if(logID == null)
		{
			debugLogger.error("Logger does not exist in database. Can't write calibration info");
			episodeID = null;
		}
		if(bathID == null)
		{
			debugLogger.error("Bath does not exist in database. Can't write calibration info");
			episodeID = null;
		}
		if(sprtID == null)
		{
			debugLogger.error("Sprt does not exist in database. Can't write calibration info");
			episodeID = null;
		}
		startStamp = new Timestamp(startMillis);
		endStamp = new Timestamp(endMillis);
		try
		{
			while(conn == null)
			{
				conn = openConnection(db, user, pass);
			}//connect to the database
			if(channelID != null)
			{
				try
				{
					s = conn.prepareStatement("INSERT INTO calibrationEpisode ( loggerID, channelID, bathID, sprtID, startTime, endTime) VALUES(?,?,?,?,?,?)");
					s.setString(1, logID.toString()); //set the log ID
					s.setString(2, channelID.toString()); //set the channel ID
					s.setString(3, bathID.toString()); //set the bath ID
					s.setString(4, sprtID.toString()); //set the sprt ID
					s.setString(5, startStamp.toString()); //set the start time
					s.setString(6, endStamp.toString()); //set the end time
					rs += s.executeUpdate();
					// After one row is inserted, its id is found by reading back a row with the
					// same six values; a second identical episode makes that read find two rows
					// and leaves the id null.
					if(rs == 1)
					{
						//read back the id of the episode that was just inserted
						String query = "SELECT * FROM `calibrationEpisode` where loggerID=" + "'" +logID+ "'" + " AND " + "channelID=" + "'" + channelID + "'" + " AND " + "bathID=" + "'" + bathID + "'"  + " AND " + "sprtID=" + "'" + sprtID + "'" + " AND " + "startTime=" + "'" + startStamp.toString() + "'" + " AND " + "endTime=" + "'" + endStamp.toString() + "'";
						
						readStatement = conn.createStatement();
						resultSet = readStatement.executeQuery(query);
						resultSet.last();
						Integer rows = resultSet.getRow();
						resultSet.beforeFirst();
						if(rows.intValue() == 0)//no matching episode found
						{
							// Returning here still runs the finally block, which closes both
							// statements and the connection.
							return null;
						}
						else if(rows.intValue() == 1)
						{
							resultSet.first();
							// The episode id is the first column of the matched row.
							episodeID = resultSet.getInt(1);
						}
					}
					else
					{
						episodeID = null;
					}
				}//end try
				catch (SQLException ex1)
				{
					debugLogger.error(ex1.getMessage());
				}//end catch
			}
		}
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex2) 
				{
					debugLogger.error("SQLException: " + ex2.getMessage());
				}
				s = null;
			}
			 if (readStatement != null) 
		        {
		            try 
		            {
		            	readStatement.close();
		            } 
		            catch (SQLException ex3) 
		            {
		         	   debugLogger.error("SQLException: " + ex3.getMessage());
		            }
		            readStatement = null;
		        }
				if (conn != null) 
				{
					try 
					{
						conn.close();
					} 
					catch (SQLException ignore) 
					{}
					conn = null;
				}
		}
		// Null unless exactly one row was inserted and exactly one matching row was read back.
		return episodeID;
	}

	/**
	 * Writes the calibration episode data to the episodeData table
	 * @param episodeID - the ID of the calibration episode
	 * @param rows - an array of Doubles with first value as time in millis, next as bath reading, next as rms, next as logger reading and last as rms.
	 */
	public void writeCalibrationEpisodeData(Integer episodeID,  Object[] rows)
	{
		// Inserts one episodeData row per entry of rows on a single connection, logging and moving
		// past any row whose insert fails.
		Connection conn = null;
		PreparedStatement s = null;
		Integer insertedRows = 0;
		Timestamp t;
		Double[] singleRow;
		// A null episodeID is only logged; the rows are still attempted below.
		if(episodeID == null)
		{
			debugLogger.error("Episode does not exist in database. Can't write calibration info");
		}
		try
		{
			while(conn == null)
			{
				conn = openConnection(db, user, pass);
			}//connect to the database
			for(int i = 0; i < rows.length; i++)
			{
				// Each entry must be a Double[] of at least five values: time in millis, bath
				// reading, bath RMS, logger reading and logger RMS.
				singleRow = (Double[]) rows[i];
				// longValue drops the fraction, so a time of 1000.9 is stored as 1000 ms.
				t = new Timestamp(singleRow[0].longValue());
				try
				{
					s = conn.prepareStatement("INSERT INTO episodeData ( episodeID, time, bathReading, bathRMS, loggerReading, loggerRMS) VALUES(?,?,?,?,?,?)");
					s.setString(1, episodeID.toString()); //set the episodeID 
					s.setString(2, t.toString()); //set the time
					s.setString(3, singleRow[1].toString()); //set bath reading
					s.setString(4, singleRow[2].toString()); //set bath rms
					s.setString(5, singleRow[3].toString()); //set logger reading
					s.setString(6, singleRow[4].toString()); //set logger rms
					insertedRows += s.executeUpdate();
				}//end try
				catch (SQLException ex1)
				{
					debugLogger.error(ex1.getMessage());
				}//end catch
			}
		}
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex2) 
				{
					debugLogger.error("SQLException: " + ex2.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		
	}

	/**
	 * Starts the upload thread
	 * @param dataset - the data set to be uploaded
	 */
	public void startLoggerDataUpload(RuskinDataset dataset)
	{
		// The flag is set before the thread starts, so writeLoggerReadings sees true at its first
		// check; this call returns at once and progress is read through getUploadProgress.
		debugLogger.info("Starting data upload");
		upload = true;
		UploadThread thread = new UploadThread(dataset);
		thread.start();
	}
	
	public void stopUpload()
	{
		// Stopping is cooperative: the upload thread sees the flag before its next reading or
		// channel, sets progress to 0 and leaves the loop; rows already inserted stay in the
		// table.
		this.upload = false;
	}
	
	/**
	 * Seconds as an int; early in an upload it can be Integer.MAX_VALUE, as the estimate in
	 * writeLoggerReadings shows.
	 */
	public Integer getUploadTimeRemaining()
	{
		return this.uploadTimeRemaining;
	}
	/**
	 * Uploads the temperature channel readings of a logger data set
	 * @param dataset
	 */
	public void writeLoggerReadings(RuskinDataset dataset)
	{
		//get the logger id and channel ids if there or else enter them into the database
		//then check if this data is already in the database and if not enter it
		
		Long millis;
		// Uploads each temperature channel of the dataset to loggerReadings, one row per reading,
		// skipping any channel that already has a reading stored in its time span. It reports
		// through uploadProgress and uploadTimeRemaining and stops once upload is cleared.
		Double reading;
		Integer loggerID, insertedRows = 0, rows, loggerSerial = dataset.getLoggerSerial();
		
		Integer[] channelIDs = null;
		IRuskinChannel channel;
		PreparedStatement s = null;
		Connection conn = null;
		ResultSet rs = null;
		Statement readStatement = null;
		// Reset to 1 so the finally block marks 100 unless a stop or an error has set it to 0;
		// with no temperature channels the upload reports 100 at once.
		this.uploadProgress = 1d;
		
		// A logger not yet in the database is added along with one channel row per measured
		// channel, so the channel lookup below has rows to find.
		loggerID = this.getLoggerIDfromDB(loggerSerial);
		if(loggerID == null)
		{
			this.addLoggerToDB(dataset);
			loggerID = this.getLoggerIDfromDB(loggerSerial);
		}
		else
		{
			debugLogger.debug(dataset.getLoggerSerial() + " is already in the database");
		}
		try
		{
			// Indices of the logger's temperature channels, 1-based as addLoggerToDB numbers them;
			// null skips the whole upload.
			channelIDs = this.getChannelIndex(ChannelKeyEnum.TEMPERATURE.getKey(), loggerID);
			if(channelIDs != null)
			{
				this.uploadStartTime = new java.util.Date();
				//write readings for one channel at a time
				for(int i = 0; i < channelIDs.length; i++)
				{
					// Checked before each channel; a cleared flag sets progress to 0, which the
					// finally block keeps.
					if(!this.upload)
					{
						this.uploadProgress = 0d;
						break;
					}
					// Database indices start at 1 and raw channels at 0, so index 3 reads
					// getRawChannel(2).
					channel = dataset.getRawChannel(channelIDs[i].intValue() - 1);
					// Runs only while conn is null, so one connection is opened for the first
					// channel and reused for the rest.
					while(conn == null)
					{
						conn = openConnection(db, user, pass);
					}//connect to the database
					//check whether readings for this channel and time span are already in the database
					Timestamp start = new Timestamp((Long) channel.getX(0));
					Timestamp end = new Timestamp((Long) channel.getX(channel.getItemCount()-1));
					// LIMIT 1 is enough to tell whether anything exists: a single stored reading
					// in the channel's span causes the whole channel to be skipped, even if other
					// readings in that span are absent.
					String query = "SELECT * FROM `loggerReadings` where loggerID=" + "'" +loggerID+ "'" + " AND " + "channelID=" + "'" + channelIDs[i] + "'" + " AND time" + " BETWEEN " + "'" + start.toString()+ "'" + " AND " + "'" + end.toString()+ "'" + " LIMIT 1";
					try
					{
						// The previous channel's result set and statement are closed before new
						// ones replace them.
						if (rs != null)
						{
							rs.close();
						}
						if (readStatement != null)
						{
							readStatement.close();
						}
						readStatement = conn.createStatement();
						rs = readStatement.executeQuery(query);
						rs.last();
						rows = rs.getRow();
						rs.beforeFirst();
						if(rows == 0)//no readings stored yet for this channel and time span
						{
							for(int j = 0; j < channel.getItemCount(); j++)
							{
								if(!this.upload)
								{
									this.uploadProgress = 0d;
									break;
								}
								// Progress assumes every channel has the current channel's item
								// count: with 1000 items, 2 channels, i=1 and j=250 it is
								// (1000*1+250)/(1000*2)*100 = 62.5.
								this.uploadProgress = (double) (channel.getItemCount()*i + j)/((double) channel.getItemCount() * (double) channelIDs.length) * 100d;
								java.util.Date currentTime = new java.util.Date();
								Double timeTaken = ((double)currentTime.getTime() - (double)this.uploadStartTime.getTime())/1000d;
								// Remaining seconds are the fraction left divided by the fraction
								// done per second: at 62.5% after 50 s the rate is 0.0125 per
								// second, so 0.375/0.0125 = 30 s. At the first reading progress is
								// 0, the division gives Infinity and the int cast yields
								// Integer.MAX_VALUE, or 0 when no time has elapsed and the result
								// is NaN.
								this.uploadTimeRemaining = ((int) ((1d - this.uploadProgress/100d)/(this.uploadProgress/100d/timeTaken))); 
								millis = (Long) channel.getX(j);
								reading = (Double) channel.getY(j);
								java.sql.Timestamp stamp = new Timestamp(millis);
								try
								{
									String query1 = "INSERT INTO loggerReadings (time, loggerID, channelID, sensorReading) VALUES(?,?,?,?)";
			
									// The insert is prepared once and reused for every reading of
									// every channel on this connection.
									if (s == null)
									{
										s = conn.prepareStatement(query1);
									}
									s.setString(1, stamp.toString()); //set the time
									s.setString(2, loggerID.toString()); //set the log
									s.setString(3, channelIDs[i].toString()); //set the channel ID
									s.setString(4, reading.toString());
									insertedRows += s.executeUpdate();
								}//end try
								catch (SQLException ex1)
								{
							        // A failed insert is logged and the loop moves on; the next
							        // reading's progress update overwrites this 0.
							        this.uploadProgress = 0d;
									debugLogger.error(ex1.getMessage());
								}//end catch
							}
						}
						else//the data already exists...it's probably unnecessary to rewrite it
						{
							debugLogger.info("The data already exists so we aren't adding logger data to the database");
						}
					} 
					catch (SQLException ex) 
					{
						// handle any errors
						debugLogger.error("SQL error");
					    this.uploadProgress = 0d;
					}
				}
			}
		}//end try	
		finally
		{
			// Any positive progress becomes 100, so a finished run reports 100 and a stopped or
			// failed one keeps 0.
			if(this.uploadProgress > 0)
			{
				this.uploadProgress = 100d;
			}
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   
	            }
	            readStatement = null;
	        }
	        if (rs != null) 
	        {
	            try 
	            {
	            	rs.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   
	            }
	            rs = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		// The count covers the successful inserts of all channels together.
		debugLogger.debug("Database Writer: "+insertedRows+" row(s) were inserted to the loggerReadings table");
	}
	
	public void writebathReadings(RuskinDataset dataset, String bathName, String sprtName)
	{
		// Writes the dataset's first measured temperature channel into temperatures as readings
		// for the named bath and SPRT, inserting either one if it is missing. The dataset must
		// contain a measured temperature channel.
		Double reading;
		Integer insertedRows = 0, bathID, sprtID; 

		PreparedStatement s = null;
		Connection conn = null;
		Double setPoint, bathTemp, sprtTemp;
		// The connection is opened first and held while the id lookups and inserts below open
		// their own.
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}//connect to the database
		bathID = this.getBathIDfromDB(bathName); //returns null if not in the database
		if(bathID == null) //if the bath name isn't in the database then add it
		{
			this.addBathToDB(bathName);
			bathID = this.getBathIDfromDB(bathName); 
		}
		else
		{
			debugLogger.debug(bathName + " is already in the database");
		}
		sprtID = this.getSprtIDfromDB(sprtName); //returns null if not in the database
		if(sprtID == null) //if the sprt name isn't in the database then add it
		{
			this.addSprtToDB(sprtName, 1);
			sprtID = this.getSprtIDfromDB(sprtName); 
		}
		else
		{
			debugLogger.debug(sprtName + " is already in the database");
		}
		IRuskinChannel bathChannel = null;
		// Only the first measured channel whose type key equals the temperature key is used; any
		// later temperature channels are ignored.
		for(IRuskinChannel channel : dataset.getMeasuredChannels())
		{
			if(channel.getType().getKey().equals(ChannelKeyEnum.TEMPERATURE.getKey()))
			{
				bathChannel = channel;
				break;
			}
		}
		try
		{
			for(int i = 0; i < bathChannel.getItemCount(); i++)
			{
				Long millis = (Long) bathChannel.getX(i);
				reading = (Double) bathChannel.getY(i);
				// The set point and bath temperature are both the reading rounded down, and the
				// SPRT temperature is the reading itself: 20.734 gives set point 20.0, bath 20.0
				// and SPRT 20.734.
				setPoint = Math.floor(reading);
				bathTemp = Math.floor(reading);
				sprtTemp = reading;
				java.sql.Timestamp stamp = new Timestamp(millis);
				try
				{
					String query1 = "INSERT INTO temperatures (time, bathID, sprtID, setPoint, sprtTemperature, bathTemperature) VALUES(?,?,?,?,?,?)";

					if (s == null)
					{
						// Prepared once and reused for every reading.
						s = conn.prepareStatement(query1);
					}
					s.setString(1, stamp.toString()); //set the time
					s.setString(2, bathID.toString()); //set the bath ID
					s.setString(3, sprtID.toString()); //set the sprt ID

					s.setString(4, setPoint.toString());
					s.setString(5, sprtTemp.toString());
					s.setString(6, bathTemp.toString());
					insertedRows += s.executeUpdate();
				}//end try
				catch (SQLException ex1)
				{	
					debugLogger.error(ex1.getMessage());
				}//end catch
			}
		}//end try	
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}

			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		debugLogger.debug("Database Writer: "+insertedRows+" row(s) were inserted to the loggerReadings table");
	}
	
	/**
	 * Returns the channel indices of one logger whose channelType equals type, filtering in Java
	 * over all of that logger's channel rows. No channel rows give null; rows of which none match
	 * give an empty array.
	 */
	public Integer[] getChannelIndex(String type, Integer loggerID)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Integer[] channel = null;
		String query = "SELECT * FROM `channel` where loggerID=" + "'" +loggerID+ "'";
		Statement readStatement = null;
		ResultSet resultSet = null;
		ArrayList<Integer> channels = new ArrayList<Integer>();
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			Integer rowCount = resultSet.getRow();
			resultSet.beforeFirst();
			if(rowCount == 0)//no channels found for that logger
			{
				channel = null;
			}
			else if(rowCount >= 1)
			{
				resultSet.first();
				for(int i = 0; i < rowCount; i++)
				{
					// String.equals, so the type match is exact and case-sensitive.
					if(resultSet.getString("channelType").equals(type))
					{
						channels.add(resultSet.getInt("channelIndex"));
					}
					resultSet.next();
				}
				// The array is sized to the matches alone and keeps the server's row order.
				channel = new Integer[channels.size()];
				for(int i = 0; i < channel.length; i++)
				{
					channel[i] = channels.get(i);
				}
			}
			debugLogger.debug("Retrieved " + rowCount + " row(s) from the logger table\n");
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
			{
				try 
				{
					resultSet.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				resultSet = null;
			}
			
			if (readStatement != null) 
			{
				try 
				{
					readStatement.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				readStatement = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return channel;
	}
	
	
	/**
	 * Input the name of the item first to retrieve the id for
	 * @param tableName - the name of the table to draw from
	 * @param name - the name of the item you'd like the id for
	 * @return - the id associated with an item
	 */
	private Integer getIDfromName(String tableName, String name)
	{
		// Returns the first column of the single row of tableName whose name column equals name;
		// zero or several matches give null. The name is bound as a parameter, and tableName comes
		// only from the wrappers below, since this method is private.
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Integer id = null;
		PreparedStatement readStatement = null;
		ResultSet resultSet = null;
		
		String query = "SELECT * FROM `" + tableName + "` where name=?";
		while(conn == null)
		{
			conn = openConnection(db, user, pass); //connect to the database
		}
		try
		{
			readStatement = conn.prepareStatement(query);
			readStatement.setString(1, name);
			resultSet = readStatement.executeQuery();
			resultSet.last();
			Integer rowCount = resultSet.getRow();
			resultSet.beforeFirst();
			if(rowCount == 0)//no row found with that name
			{
				id = null;
			}
			else if(rowCount == 1)
			{
				resultSet.first();
				// The first column of the matched row is taken as its id.
				id = resultSet.getInt(1);
			}
			debugLogger.debug("Retrieved " + rowCount + " row(s) from the " + tableName + " table\n");
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
			{
				try 
				{
					resultSet.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				resultSet = null;
			}
			
			if (readStatement != null) 
			{
				try 
				{
					readStatement.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				readStatement = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}
	/**
	 * Looks up a bath by the name column of the baths table.
	 */
	public Integer getBathIDfromDB(String name)
	{
		return getIDfromName("baths", name);
	}
	public Integer getSprtIDfromDB(String name)
	{
		return getIDfromName("sprts", name);
	}
	/**
	 * Looks in the channels table by name, which is separate from the per-logger channel table
	 * that getChannelIndex reads.
	 */
	public Integer getChannelIDfromDB(String name)
	{
		return getIDfromName("channels", name);
	}
	/**
	 * Resolves a logger serial number to the first column of the matching logger row.
	 */
	public Integer getLoggerIDfromDB(Integer serialNumber)
	{
		return getIDfromSerial("logger", serialNumber);
	}
	
	/**
	 * Same lookup as getIDfromName but matching the serialNumber column, with the serial spliced
	 * into the query text; zero or several matches give null.
	 */
	private Integer getIDfromSerial(String tableName, Integer serial)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Integer id = null;
		Statement readStatement = null;
		ResultSet resultSet = null;
		String query = "SELECT * FROM `" + tableName + "` where " + "serialNumber=" + "'" + serial + "'";
		while(conn == null)
		{
			conn = openConnection(db, user, pass); //connect to the database
		}
		try
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			Integer rowCount = resultSet.getRow();
			resultSet.beforeFirst();
			if(rowCount == 0)//no row found with that serial number
			{
				id = null;
			}
			else if(rowCount == 1)//one row found with that serial number
			{
				resultSet.first(); //set the resultSet to the first line
			     id = resultSet.getInt(1); //return the first field
			}
			debugLogger.debug("Retrieved " + rowCount + " row(s) from the " + tableName + " table\n");
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
			{
				try 
				{
					resultSet.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				resultSet = null;
			}
			
			if (readStatement != null) 
			{
				try 
				{
					readStatement.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				readStatement = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}
	
	/**
	 * Returns the name column of the logger with this serial; zero or several matches give null.
	 * getNamefromSerial returns the same value through a SELECT *.
	 */
	public String getLoggerType(Integer serial)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		String id = null;
		Statement readStatement = null;
		ResultSet resultSet = null;
		String query = "SELECT logger.name FROM `logger` where " + "serialNumber=" + "'" + serial + "'";
		while(conn == null)
		{
			conn = openConnection(db, user, pass); //connect to the database
		}
		try
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			Integer rowCount = resultSet.getRow();
			resultSet.beforeFirst();
			if(rowCount == 0)//no logger found with that serial number
			{
				id = null;
			}
			else if(rowCount == 1)//one logger found with that serial number
			{
				resultSet.first(); //set the resultSet to the first line
			     id = resultSet.getString(1); //return the first field
			}
			debugLogger.debug("Retrieved " + rowCount + " row(s) from the logger table\n");
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
			{
				try 
				{
					resultSet.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				resultSet = null;
			}
			
			if (readStatement != null) 
			{
				try 
				{
					readStatement.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				readStatement = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}

	
	/**
	 * Returns the firmware column of the logger with this serial; getDouble makes an SQL NULL read
	 * as 0.0. Zero or several matches give null.
	 */
	public Double getLoggerFirmwareVersion(Integer serial)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		Double id = null;
		Statement readStatement = null;
		ResultSet resultSet = null;
		String query = "SELECT logger.firmware FROM `logger` where " + "serialNumber=" + "'" + serial + "'";
		while(conn == null)
		{
			conn = openConnection(db, user, pass); //connect to the database
		}
		try
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			Integer rowCount = resultSet.getRow();
			resultSet.beforeFirst();
			if(rowCount == 0)//no logger found with that serial number
			{
				id = null;
			}
			else if(rowCount == 1)//one logger found with that serial number
			{
				resultSet.first(); //set the resultSet to the first line
			     id = resultSet.getDouble(1); //return the first field
			}
			debugLogger.debug("Retrieved " + rowCount + " row(s) from the logger table\n");
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
			{
				try 
				{
					resultSet.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				resultSet = null;
			}
			
			if (readStatement != null) 
			{
				try 
				{
					readStatement.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				readStatement = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}
	
	/**
	 * Reads the name column by label from the full logger row, giving the same result as
	 * getLoggerType.
	 */
	public String getNamefromSerial(Integer serial)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		String id = null;
		Statement readStatement = null;
		ResultSet resultSet = null;
		String query = "SELECT * FROM `logger` where " + "serialNumber=" + "'" + serial + "'";
		while(conn == null)
		{
			conn = openConnection(db, user, pass); //connect to the database
		}
		try
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			Integer rowCount = resultSet.getRow();
			resultSet.beforeFirst();
			if(rowCount == 0)//no logger found with that serial number
			{
				id = null;
			}
			else if(rowCount == 1)//one logger found with that serial number
			{
				resultSet.first(); //set the resultSet to the first line
			     id = resultSet.getString("name"); //return the name field
			}
			debugLogger.debug("Retrieved " + rowCount + " row(s) from the logger table\n");
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
			{
				try 
				{
					resultSet.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				resultSet = null;
			}
			
			if (readStatement != null) 
			{
				try 
				{
					readStatement.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				readStatement = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return id;
	}
	
	
	
	/**
	 * Returns the logger row's fourth column for this id (not serial). SQL errors here go to a
	 * stack trace on standard error rather than to the logger.
	 */
	protected Double getLoggerFWfromDB(Integer id)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		String query = "SELECT * FROM `logger` where loggerID=" + "'" +id+ "'";
		ResultSet resultSet = null;
		Statement readStatement = null;
		Double fw = null;
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try 
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			int count = resultSet.getRow();
			resultSet.beforeFirst();
			if(count == 0)//no logger found with that id
			{
				fw = null;
			}
			else if(count == 1)
			{
				resultSet.first();
				// Column 4 is read by position, so it depends on the logger table's column order.
				fw = resultSet.getDouble(4);
			}
			debugLogger.debug("Retrieved " + count + " row(s) from the loggers table\n");
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			ex.printStackTrace();
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
			
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return fw;
	}
	
	/**
	 * Returns the second column of the logger row with this id, by position; zero or several
	 * matches give null.
	 */
	private Integer getLoggerSerialFromDB(Integer id)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		String query = "SELECT * FROM `logger` where loggerID=" + "'" +id+ "'";
		ResultSet resultSet = null;
		Statement readStatement = null;
		Integer serial = null;
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try 
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			int count = resultSet.getRow();
			resultSet.beforeFirst();
			if(count == 0)//no logger found with that id
			{
				serial = null;
			}
			else if(count == 1)//one logger found with that id
			{
				resultSet.first();
				serial = resultSet.getInt(2);
			}
			debugLogger.debug("Retrieved " + count + " row(s) from the loggers table\n");
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			ex.printStackTrace();
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
			
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return serial;
	}

	
	/**
	 * Returns the second column of the baths row with this id, by position; zero or several
	 * matches give null.
	 */
	private String getBathNameFromDB(Integer id)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		String query = "SELECT * FROM `baths` where bathID=" + "'" +id+ "'";
		ResultSet resultSet = null;
		Statement readStatement = null;
		String name = null;
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try 
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			int count = resultSet.getRow();
			resultSet.beforeFirst();
			if(count == 0)//no bath found with that id
			{
				name = null;
			}
			else if(count == 1)//one bath found with that id
			{
				resultSet.first();
				name = resultSet.getString(2);
			}
			debugLogger.debug("Retrieved " + count + " row(s) from the loggers table\n");
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			ex.printStackTrace();
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
			
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return name;
	}
	
	/**
	 * Returns the second column of the logger row with this id. Unlike the lookups above, any
	 * nonzero count reads the first row, so duplicate rows still give a value.
	 */
	protected String getLoggerModelfromDB(Integer id)
	{
		Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
		String query = "SELECT * FROM `logger` where loggerID=" + "'" +id+ "'";
		ResultSet resultSet = null;
		Statement readStatement = null;
		String model = null;
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try 
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			int count = resultSet.getRow();
			resultSet.beforeFirst();
			if(count == 0)//no logger found with that id
			{
				model = null;
			}
			else
			{
				resultSet.first();
				model = resultSet.getString(2);
			}
			debugLogger.debug("Retrieved " + count + " row(s) from the loggers table\n");
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			debugLogger.error(ex.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
			
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return model;
	}
	

	/**
	 * Inserts a baths row with the name in bathName; failures are logged, and callers find out by
	 * looking the name up again.
	 */
	protected void addBathToDB(String name)
	{
		Connection conn = null;
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		PreparedStatement s = null;
		int count = 0;
		try
		{
			String query = "INSERT INTO baths (bathName) VALUES(?)";

			s = conn.prepareStatement(query);
			s.setString(1, name); //set the bath name
			count += s.executeUpdate();
			debugLogger.debug("Database Writer: " +count+ " row was inserted to the baths table\n");
		}//end try
		catch (SQLException ex1)
		{
		    debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}
	
	
	/**
	 * Inserts a channels row with a name and a unit; failures are logged.
	 */
	private void addChannelToDB(String name, String unit)
	{
		PreparedStatement s = null;
		Connection conn = null;
		int count = 0;
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try
		{
			String query = "INSERT INTO channels (name, unit) VALUES(?,?)";

			s = conn.prepareStatement(query);
			s.setString(1, name); //set the channel name
			s.setString(2, unit); //set the unit name
			count += s.executeUpdate();
			debugLogger.debug("Database Writer: " +count+ " row was inserted to the channels table\n");
		}//end try
		catch (SQLException ex1)
		{
		    debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}
	
	
	/**
	 * Inserts an SPRT with a name and serial number, the serial bound as text; failures are
	 * logged.
	 */
	protected void addSprtToDB(String name, Integer sn)
	{
		PreparedStatement s = null;
		Connection conn = null;
		int count = 0;
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try
		{
			String query = "INSERT INTO sprts (sprtName, serialNumber) VALUES(?,?)";

			s = conn.prepareStatement(query);
			s.setString(1, name); //set the sprt name
			s.setString(2, sn.toString()); //set the serial number
			count += s.executeUpdate();
			debugLogger.debug("Database Writer: " +count+ " row was inserted to the sprts table\n");
		}//end try
		catch (SQLException ex1)
		{
		    debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}
	
	
	protected void addLoggerToDB(RuskinDataset dataset)
	{
		// Adds a logger in two steps, each on its own connection: first the logger row from the
		// dataset's serial, model and firmware, then one channel row per measured channel. The id
		// for the channel rows comes from a fresh serial lookup in between, since the insert does
		// not return it.
		PreparedStatement s = null;
		Connection conn = null;
		int count = 0;
		// Channel type keys are copied first, in the order getMeasuredChannels gives, and that
		// order fixes the channel indices assigned below.
		String[] typeNames = new String[dataset.getMeasuredChannelCount()];
		int index = 0;
		for(IRuskinChannel channel : dataset.getMeasuredChannels())
		{
			typeNames[index] = channel.getType().getKey();
			index++;
		}
		try
		{
			while(conn == null)
			{
				conn = openConnection(db, user, pass);
			}
			try
			{
				String query = "INSERT INTO logger (serialNumber, name, firmware) VALUES(?,?,?)";

				s = conn.prepareStatement(query);
				s.setString(1, dataset.getLoggerSerial().toString()); //set the serial number
				s.setString(2, dataset.getLoggerModel()); //set the model name
				s.setString(3, dataset.getLoggerFirmware().toString()); //set the firmware
				count = s.executeUpdate();
				debugLogger.debug("Database Writer: " +count+ " row was inserted to the loggers table\n");
			}//end try
			finally
			{
				if (s != null) 
				{
					try 
					{
						s.close();
					} 
					catch (SQLException ex3) 
					{
						debugLogger.error("SQLException: " + ex3.getMessage());
					}
					s = null;
				}
				if (conn != null) 
				{
					try 
					{
						conn.close();
					} 
					catch (SQLException ignore) 
					{}
					conn = null;
				}
			}
		} 
		catch (SQLException ex) 
		{
		    // An SQLException from the logger insert lands here; the id lookup and channel inserts
		    // below still run.
		    debugLogger.error(ex.getMessage());
		}
		
		// If the logger insert failed and no row has this serial, id is null.
		Integer id = this.getLoggerIDfromDB(dataset.getLoggerSerial());
		try
		{
			// conn was closed and set to null in the first finally block, so this loop opens a new
			// connection.
			while(conn == null)
			{
				conn = openConnection(db, user, pass);
			}
			try
			{
				//channel indices start at 1
				Integer channelIndex = 1;
				// Indices follow measured-channel order from 1: channels of types A then B give
				// rows (id, 1, A) and (id, 2, B), which writeLoggerReadings later maps back with
				// index - 1.
				for(int i = 0; i < typeNames.length; i++)
				{
					String query1 = "INSERT INTO channel (loggerID, channelIndex, channelType) VALUES(?,?,?)";
	
					if (s == null)
					{
						s = conn.prepareStatement(query1);
					}
					s.setString(1, id.toString()); //set the logger ID
					s.setString(2, channelIndex.toString()); //set the channel index
					s.setString(3, typeNames[i]); //set the channel type
					// count keeps only the last insert's result, so the debug line below reports
					// at most 1.
					count = s.executeUpdate();
					channelIndex++;
				}
				debugLogger.debug("Database Writer: " +count+ " row was inserted to the loggers table\n");
			}//end try
			finally
			{
				if (s != null) 
				{
					try 
					{
						s.close();
					} 
					catch (SQLException ex3) 
					{
						debugLogger.error("SQLException: " + ex3.getMessage());
					}
					s = null;
				}
				if (conn != null) 
				{
					try 
					{
						conn.close();
					} 
					catch (SQLException ignore) 
					{}
					conn = null;
				}
			}
		} 
		catch (SQLException ex) 
		{
		    debugLogger.error(ex.getMessage());
		}
	}

	/**
	 * Inserts a logger row from explicit values; failures print a stack trace instead of going to
	 * the logger.
	 */
	private void addLoggerToDB(String model, Integer serial, Double firmware)
	{
		PreparedStatement s = null;
		Connection conn = null;
		int count = 0;
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try
		{
			String query = "INSERT INTO logger (name, serialNumber, firmware) VALUES(?,?,?)";

			s = conn.prepareStatement(query);
			s.setString(1, model); //set the model name
			s.setString(2, serial.toString()); //set the serial number
			s.setString(3, firmware.toString()); //set the firmware

			count = s.executeUpdate();
			debugLogger.debug("Database Writer: " +count+ " row was inserted to the loggers table\n");
		}//end try
		catch (SQLException ex1)
		{
		    ex1.printStackTrace();
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}
	
	public IDataset retrieveBathData(Long sMillis, Long eMillis, String bName, String sName)
	{
		// Rebuilds bath data for one bath and SPRT over a time range as a dataset of three
		// temperature channels, SPRT, bath and set point, each in time order. It returns null when
		// the bath or SPRT is unknown or when no rows fall in the range.
		String tempTable = "temperatures";
		TCalRuskinDataset dataset = new TCalRuskinDataset();
		RuskinChannel sprtChannel = RuskinChannel.createChannel(ChannelKeyEnum.TEMPERATURE.getKey());
		RuskinChannel bathChannel = RuskinChannel.createChannel(ChannelKeyEnum.TEMPERATURE.getKey());
		RuskinChannel setPointChannel = RuskinChannel.createChannel(ChannelKeyEnum.TEMPERATURE.getKey());
		MeasuredChannel sprt = (MeasuredChannel) sprtChannel;
		sprt.setDescription("sprt data");
		bathChannel.setDescription("Temperature bath readings");
		setPointChannel.setDescription("Set point for bath readings");
		ResultSet resultSet = null;
		Connection conn = null;
		Statement readStatement = null;
		Timestamp startTime, endTime;
		startTime = new Timestamp(sMillis);
		endTime = new Timestamp(eMillis);
		Double[] coefficients = new Double[4];
		for(int j = 0; j < 4; j++)
		{
			coefficients[j] = Double.NaN;
		}
		// The SPRT channel is given a calibration whose four coefficients are all NaN, so it
		// carries a calibration object without usable coefficients.
		sprt.setCalibration(new TemperatureCalibration(coefficients));
		Integer id = this.getBathIDfromDB(bName);
		if(id == null)
		{
			debugLogger.info("BathID doesn't exist in the database");
			return null;
		}
		Integer sId = this.getSprtIDfromDB(sName);
		if(sId == null)
		{
			debugLogger.info("SprtID doesn't exist in the database");
			return null;
		}
		// Both ends of BETWEEN are inclusive; times are compared as the Timestamp text in the
		// client's zone, matching how writeBathReading stored them.
		String tempQuery = "SELECT * FROM `"+tempTable+"` where bathID=" + "'" +id+ "'" + " AND sprtID='"+sId+"'"+ " AND time BETWEEN '" + startTime.toString() + "' AND '" + endTime.toString() + "' ORDER BY time";
		debugLogger.info(tempQuery);
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try 
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(tempQuery);
			resultSet.last();
			int count = resultSet.getRow();
			resultSet.beforeFirst();
			if(count == 0)//no readings found in that time range
			{
				dataset = null;
				debugLogger.debug("Retrieved " + count + " row(s) from the " + tempTable + " table\n");
			}
			else
			{
				resultSet.first();
					
				for(int j = 0; j < count; j++)
				{
					// getTimestamp reads the stored wall time back in the default zone, inverting
					// the toString used on insert, so a reading returns to the same millis, up to
					// the column's precision, when both sides share the zone.
					sprt.add(resultSet.getTimestamp("time").getTime(), resultSet.getDouble("sprtTemperature"));
					bathChannel.add(resultSet.getTimestamp("time").getTime(), resultSet.getDouble("bathTemperature"));
					setPointChannel.add(resultSet.getTimestamp("time").getTime(), resultSet.getDouble("setPoint"));
					resultSet.next();
				}
				
				// Channels are added only after every row has been read, so an SQL error mid-read
				// returns a dataset without channels rather than null.
				dataset.addChannel(sprt);
				dataset.addChannel(bathChannel);
				dataset.addChannel(setPointChannel);
				debugLogger.debug("Retrieved " + count + " row(s) from the " + tempTable + " table\n");
				
			}
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			debugLogger.error(ex.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return dataset;
	}
	
	public ITCalDataset retrieveLoggerData(Integer logSN, Integer channel, Long startMillis, Long endMillis)
	{
		// Rebuilds one channel of a logger's readings over a time range as a single raw channel,
		// filling in serial, firmware, model and the first and last sample times. It returns null
		// when the serial is unknown or no readings fall in the range.
		TCalRuskinDataset dataset = new TCalRuskinDataset();
		String loggerTable = "loggerReadings";
		ResultSet resultSet = null;
		Timestamp startTime = null;
		Timestamp endTime = null;
		Date date;
		Connection conn = null;
		Statement readStatement = null;
		// The sample period is fixed at 10000 ms here rather than derived from the stored times.
		dataset.setSamplePeriod(new Duration(10000l));
		dataset.setLoggerSerial(logSN);
		startTime = new Timestamp(startMillis);
		endTime = new Timestamp(endMillis);
		RuskinChannel chan = RuskinChannel.createChannel(ChannelKeyEnum.RAW.getKey());
		Integer logID = this.getLoggerIDfromDB(logSN);
		if(logID == null)
		{
			debugLogger.info("Logger " + logSN + " doesn't exist in the database");
			return null;
		}
		// The firmware comes from the logger row's fourth column through getLoggerFWfromDB.
		Double fw = this.getLoggerFWfromDB(logID);
		// DISTINCT removes rows that repeat in every column, so readings uploaded twice appear
		// once.
		String query = "SELECT distinct * FROM `"+loggerTable+"` where loggerID=" + "'" +logID+ "'" + " AND channelID='"+channel+"' AND time BETWEEN '" + startTime.toString() + "' AND '" + endTime.toString() + "' ORDER BY time";
		debugLogger.info(query);		
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try 
		{
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			int count = resultSet.getRow();
			resultSet.beforeFirst();
			if(count == 0)//no readings found in that time range
			{
				dataset = null;
			}
			else
			{
				resultSet.first();
				Long last = 0l;
				for(int j = 0; j < count; j++)
				{
					chan.add(resultSet.getTimestamp("time").getTime(), resultSet.getDouble("sensorReading"));
					if(j == 0)
					{
						last = resultSet.getTimestamp("time").getTime();
					}
					else if(j == count-1)
					{
						last = resultSet.getTimestamp("time").getTime();
					}
					resultSet.next();
				}
				
				dataset.addChannel(chan);
				// The sample count is the number of rows read, after DISTINCT.
				dataset.setNSamples(count);
				dataset.setLoggerFirmware(fw);
				date = new Date(chan.getDataItem(0).getX().longValue());
				// The deprecated Date getters count years from 1900 and months from 0, hence the
				// +1900 and +1; the fields are in the default time zone, so the LocalDateTime
				// shows local wall time.
				dataset.setLoggingStart(new LocalDateTime(date.getYear()+1900, date.getMonth()+1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()));
				date = new Date(chan.getDataItem(chan.getItemCount()-1).getX().longValue());
				dataset.setLoggingEnd(new LocalDateTime(date.getYear()+1900, date.getMonth()+1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()));
				// The model lookup opens a second connection while this one is still open.
				dataset.setLoggerModel(this.getLoggerModelfromDB(logID));
			}
			debugLogger.debug("Retrieved " + count + " row(s) from the " + loggerTable + " table");
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			debugLogger.error(ex.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return dataset;
	}
	
	public String[] retrieveBathsWithData(Long sMillis, Long eMillis)
	{
		// Reports which baths have any temperature reading in the range, probing bath ids 1 to 4
		// only and labelling each by its id rather than by the name in the baths table.
		String tempTable = "temperatures";
		ArrayList<String> baths = new ArrayList<String>();
		ResultSet resultSet = null;
		Timestamp startTime = null;
		Timestamp endTime = null;
		Connection conn = null;
		Statement readStatement = null;
		startTime = new Timestamp(sMillis);
		endTime = new Timestamp(eMillis);
		String tempQuery = "";
		while(conn == null)
		{
			conn = openConnection(db, user, pass);
		}
		try 
		{
			//check bath IDs 1 to 4 for readings in the time range
			for(int i  = 1; i < 5; i++)
			{
				// LIMIT 1 turns each probe into an existence test.
				tempQuery = "SELECT * FROM `"+tempTable+"` where bathID=" + "'" +i+ "'" + " AND time"+" BETWEEN " + "'" + startTime.toString()+ "'" + " AND " + "'" + endTime.toString()+ "'" + " LIMIT 1";
				readStatement = conn.createStatement();
				resultSet = readStatement.executeQuery(tempQuery);
				resultSet.last();
				int count = resultSet.getRow();
				resultSet.beforeFirst();
				if(count == 0)//no readings for this bath in that time range
				{
					debugLogger.debug("Retrieved " + count + " row(s) from the " + tempTable + " table\n");
				}
				else//data exists
				{
					resultSet.first();
					// Bath id 3 yields the label "Bath3".
					baths.add("Bath" + i);
				}
			}
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			debugLogger.error(ex.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		String[] dbb;
		// No bath with data gives null, not an empty array.
		if (baths.size() != 0)
		{
			dbb = new String[baths.size()];
			for(int i = 0; i < dbb.length; i++)
			{
				dbb[i] = baths.get(i);
			}
		}
		else
		{
			dbb = null;
		}
		return dbb;
	}
		
		
	/**
	 * Gets an id associated with a field in a table when the table name, field name, and field value are known (e.g. "logger", "name", "rbr 4000")
	 * @param tableName - the name of the table you want to pull the information from
	 * @param fieldName - the name of the field you're searching for 
	 * @param value - the field value
	 * @return - the id you're looking for (the first instance of the field value in the table and the id in the first field of the table)
	 */
	public Integer getID(String tableName, String fieldName, String value)
	{
		// Looks up a row in the translation schema: table and column names are quoted through
		// quoteIdentifier and the value is bound, and with several matches the first row's first
		// column is returned.
		Statement s = null;
		Integer id = null;
		String query = "SELECT * FROM " + quoteIdentifier(tableName) + " where " + quoteIdentifier(fieldName) + "=?";
		ResultSet resultSet = null;
		PreparedStatement readStatement = null;
		Connection connection = null;
		while(connection == null)
		{
			// This and the other translation methods connect to the translation schema with their
			// own account, not the static calibration credentials.
			connection = openConnection("ruskin_translation", "i18n_user", "<TRANSLATION_DB_PASSWORD>");
		}
		try
		{
			readStatement = connection.prepareStatement(query);
			readStatement.setString(1, value);
			resultSet = readStatement.executeQuery();
			resultSet.last();
			Integer rowCount = resultSet.getRow();
			resultSet.beforeFirst();
			if(rowCount == 0)//no row found with that value
			{
				id = null;
			}
			else if(rowCount >= 1)//at least one row found; the first one is used
			{
				resultSet.first(); //set the resultSet to the first line
			     id = resultSet.getInt(1); //return the first field
			}
			debugLogger.debug("Retrieved " + rowCount + " row(s) from the " + tableName + " table\n");
		}//end try
		catch (SQLException ex1)
		{
			debugLogger.error(ex1.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
			{
				try 
				{
					resultSet.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				resultSet = null;
			}
			
			if (readStatement != null) 
			{
				try 
				{
					readStatement.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				readStatement = null;
			}
			if (connection != null) 
			{
				try 
				{
					connection.close();
				} 
				catch (SQLException ignore) 
				{}
				connection = null;
			}
		}
		return id;
	}

	/**
	 * Quotes a table or column name as a MySQL identifier
	 * @param name - the table or column name
	 * @return - the quoted identifier
	 */
	private static String quoteIdentifier(String name)
	{
		// Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`;
		// String.valueOf turns a null name into the text null.
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}

	
	/**
	 * Inserts a unique translation key with the ids of the plugin and page associated with it
	 * @param key - unique translation key
	 * @param plugin - the id of the plugin as it appears in table 'plugin'
	 * @param page - the id of the page as it appears in table 'page'
	 */
	public void insertKey(String key, Integer plugin, Integer page)
	{
		// Adds a translation row with its plugin id, page id and key; translationID is bound as
		// SQL NULL, and failures print a stack trace.
		PreparedStatement s = null;
		Connection conn = null;
		int count = 0;
		while(conn == null)
		{
			conn = openConnection("ruskin_translation", "i18n_user", "<TRANSLATION_DB_PASSWORD>");
		}
		try
		{ //plugin, page, key
			// The table is schema-qualified, so the insert targets ruskin_translation whatever the
			// connection's default schema is.
			String query2 = "INSERT INTO ruskin_translation.translation (translationID, pluginID, pageID, keyValue) VALUES(null,?,?,?)";

			s = conn.prepareStatement(query2);
			s.setString(1, plugin.toString()); //set the plugin
			s.setString(2, page.toString());
			s.setString(3, key);
			count = s.executeUpdate();
			debugLogger.debug("Database Writer: " +count+ " row was inserted to the key table\n");
		}//end try
		catch (SQLException ex1)
		{
		    ex1.printStackTrace();
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}		
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}

	/**
	 * Inserts a new row holding only the given translationID and the text in the column for lang,
	 * for example translation_fr for "fr"; failures print a stack trace.
	 */
	public void insertTranslation(String t, Integer key, String lang)
	{
		PreparedStatement s = null;
		Connection conn = null;
		int count = 0;
		while(conn == null)
		{
			conn = openConnection("ruskin_translation", "i18n_user", "<TRANSLATION_DB_PASSWORD>");
		}
		try
		{
			// The column name is built from lang and quoted, so lang alone selects which language
			// column is written.
			String query2 = "INSERT INTO ruskin_translation.translation (translationID," + quoteIdentifier("translation_" + lang) + ") VALUES(?,?)";

			s = conn.prepareStatement(query2);
			s.setString(1, key.toString()); //set the translation ID
			s.setString(2, t);
			count = s.executeUpdate();
			debugLogger.debug("Database Writer: " +count+ " row was inserted to the key table\n");
		}//end try
		catch (SQLException ex1)
		{
		    ex1.printStackTrace();
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}		
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}
	
	/**
	 * Sets the lang column on every row whose keyValue equals key; the logged count is whatever
	 * executeUpdate returns.
	 */
	public void updateTranslation(String t, String key, String lang)
	{
		PreparedStatement s = null;
		Connection conn = null;
		int count = 0;
		while(conn == null)
		{
			conn = openConnection("ruskin_translation", "i18n_user", "<TRANSLATION_DB_PASSWORD>");
		}
		try
		{
			String query2 = "UPDATE ruskin_translation.translation SET " + quoteIdentifier("translation_" + lang) + "=? WHERE keyValue=?";
			s = conn.prepareStatement(query2);
			s.setString(1, t);
			s.setString(2, key);
			count = s.executeUpdate();
			debugLogger.debug("Database Writer: " +count+ " row was inserted to the key table\n");
		}//end try
		catch (SQLException ex1)
		{
		    ex1.printStackTrace();
		}//end catch
		finally
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (SQLException ex3) 
				{
					debugLogger.error("SQLException: " + ex3.getMessage());
				}
				s = null;
			}		
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
	}
	
	
	/**
	 * Get all the translations for a specific language
	 * @param language - the language code (e.g. en for english, fr for french, es for spanish)
	 * @return - an object array with each entry holding 4 values: the keyValue, the page id, the plugin id and the translation
	 */
	public Object[] getTranslations(String language)
	{
		// Returns every translation row in translationID order as {keyValue, pageID, pluginID,
		// text in translation_<language>}; an empty table gives null.
		Object[] locWords = null;
		String query;
		Connection conn = null;
		Statement readStatement = null;
		ResultSet resultSet = null;
		String translation = "translation_" + language;
		String error = "";
		while(conn == null)
		{
			conn = openConnection("ruskin_translation", "i18n_user", "<TRANSLATION_DB_PASSWORD>");
		}
		try
		{
			query = "SELECT * FROM ruskin_translation.translation ORDER BY translationID";
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			int count = resultSet.getRow();
			resultSet.beforeFirst();
			if(count != 0)
			{
				locWords = new Object[count];
				resultSet.first();
				for(int i = 0; i < count; i++)
				{
					Object[] obj = new Object[4];
					// Page and plugin ids are read with getInt, so an SQL NULL id reads as 0.
					obj[0] = resultSet.getString("keyValue");
					obj[1] = resultSet.getInt("pageID");
					obj[2] = resultSet.getInt("pluginID");
					// The language column is read by label; a language without such a column
					// throws SQLException here, which is logged and leaves the unfilled slots
					// null.
					obj[3] = resultSet.getString(translation);
					locWords[i] = obj;
					resultSet.next();
				}
			}
			else
			{
				debugLogger.debug("Retrieved " + count + " row(s) from the translations table\n");
				locWords = null;
			}
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			debugLogger.error(ex.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
			
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return locWords;
	}
	
	
	/**
	 * returns an array of page names from the database page table
	 */
	public String[] getPageNames()
	{
		// Returns the name column of every page row in server order; null when the table is empty
		// or when an error occurs before the array is made.
		String[] pageNames = null;
		String query;
		Connection conn = null;
		Statement readStatement = null;
		ResultSet resultSet = null;
		while(conn == null)
		{
			conn = openConnection("ruskin_translation", "i18n_user", "<TRANSLATION_DB_PASSWORD>");
		}
		try
		{
			query = "SELECT * FROM `page`";
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			int count = resultSet.getRow();
			resultSet.beforeFirst();
			if(count != 0)
			{
				resultSet.first();
				pageNames = new String[count];
				for(int i = 0; i < count; i++)
				{
					pageNames[i] = resultSet.getString("name");
					resultSet.next();
				}
			}
			else
			{
				pageNames = null;
			}
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			debugLogger.error(ex.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
			
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return pageNames;
	}
	
	/**
	 * returns an array of plugin names from the database plugin table
	 */
	public String[] getPluginNames()
	{
		// Returns the name column of every plugin row in server order, with the same null cases as
		// getPageNames.
		String[] pageNames = null;
		String query;
		Connection conn = null;
		Statement readStatement = null;
		ResultSet resultSet = null;
		while(conn == null)
		{
			conn = openConnection("ruskin_translation", "i18n_user", "<TRANSLATION_DB_PASSWORD>");
		}
		try
		{
			query = "SELECT * FROM `plugin`";
			readStatement = conn.createStatement();
			resultSet = readStatement.executeQuery(query);
			resultSet.last();
			int count = resultSet.getRow();
			resultSet.beforeFirst();
			if(count != 0)
			{
				resultSet.first();
				pageNames = new String[count];
				for(int i = 0; i < count; i++)
				{
					pageNames[i] = resultSet.getString("name");
					resultSet.next();
				}
			}
			else
			{
				pageNames = null;
			}
		} //end try
		catch(SQLException ex)
		{
			// handle any errors
			debugLogger.error(ex.getMessage());
		}//end catch
		finally
		{
			if (resultSet != null) 
	        {
	            try 
	            {
	            	resultSet.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            resultSet = null;
	        }
			
	        if (readStatement != null) 
	        {
	            try 
	            {
	            	readStatement.close();
	            } 
	            catch (SQLException ex3) 
	            {
	         	   debugLogger.error("SQLException: " + ex3.getMessage());
	            }
	            readStatement = null;
	        }
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (SQLException ignore) 
				{}
				conn = null;
			}
		}
		return pageNames;
	}
		
	
	/**
	 * Reads text file into arraylist of strings and returns the strings
	 * @param path
	 * @throws IOException
	 */
	public ArrayList<String> readFileLinesAsString(String path) throws IOException
	{
		// Reads one line per pass while in.ready() reports more input, keeping the lines in file
		// order.
		ArrayList<String> strings = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new FileReader(path));
	
		while(in.ready())
			strings.add(in.readLine());
	
		in.close();
	
		return strings;
	}
	
	public static void main(String[] args)
	{
		// Opens the translation schema twice, fetching the page and plugin names and discarding
		// them.
		DatabaseWriter database = new DatabaseWriter();
		database.getPageNames();
		database.getPluginNames();
		String[] languages = {"en", "fr", "es", "zh"};
	}
}
