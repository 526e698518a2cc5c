/*
 * Stores and looks up temperature-calibration records in a MySQL database over JDBC. The records
 * are bath and sprt readings, logger readings per channel, immersions, markers, calibrations and
 * deployed calibrations, and names or serial numbers are mapped to row ids. Each method opens its
 * own connection through openConnection, runs its statements and closes everything in a finally
 * block, so no connection or statement outlives a call. The write paths resolve parent ids first:
 * a missing bath, sprt or logger is inserted and then looked up again before the child rows are
 * written. SQL errors are caught inside each method and reported, and the caller sees null or a
 * skipped insert. Row counts are found by moving the cursor to the last row and reading its
 * number.
 */
package com.jalrivio.ruskin.data.calibration;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.tcal.TCalRuskinDataset;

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
 * Holds no per-call state: the only instance field is the logger, and the connection settings are
 * static. Instances can therefore be created freely, and calls on one instance do not share JDBC
 * objects.
 */
public class CalibrationDBReaderWriter {
	/**
	 * Account name, password and schema name, handed to openConnection on every call. They are
	 * static and not final, so a change reaches every instance at once.
	 */
	private static String user = "calibration";
	private static String pass = "CHANGE_ME";
	private static String db = "tcal";

	/**
	 * Client logger used by every method for SQL errors, row counts and input checks.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Returns null on any failure, after logging it and pausing a second. Every caller loops until
	 * it gets a non-null connection, with no retry limit. If the server cannot be reached, the
	 * calling thread stays in that loop, trying once a second.
	 */
	private Connection openConnection(String db, String user, String pass) {
		// The host comes from the plug-in preference store on every call, so a changed host
		// preference takes effect on the next database call without restarting.
		String server = "jdbc:mysql://" + Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.CALIBRATION_DATABASE_HOST) + "/";
		// Rows are counted with last() on forward-only result sets, which the driver allows with scrollTolerantForwardOnly.
		String connectionURL = server + db + "?" + "user=" + user + "&password=" + pass + "&scrollTolerantForwardOnly=true";

		Connection connection = null;

		try {
			// Loading the driver class registers it with DriverManager, which the getConnection
			// call below relies on to resolve the jdbc:mysql URL.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			// Fails with SQLException when the server, schema or account is rejected; the catch
			// logs it and leaves connection null for the retry pause below.
			connection = DriverManager.getConnection(connectionURL);
		} catch (InstantiationException ex) {
			debugLogger.error("\nProblem: " + ex.getMessage());
		} catch (SQLException ex) {
			// handle any errors
			debugLogger.error("SQLException: " + ex.getMessage());
			debugLogger.error("SQLState: " + ex.getSQLState());
			debugLogger.error("VendorError: " + ex.getErrorCode());
		} catch (IllegalAccessException ex) {
			debugLogger.error("\nAccess Problem: " + ex.getMessage());
		} catch (ClassNotFoundException ex) {
			debugLogger.error("\nClass NOT found: " + ex.getMessage());
		}

		// The pause keeps the callers' loop from spinning while the server is down.
		if (connection == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// the callers' loop tries again at once
			}
		}

		return connection;
	}

	/**
	 * Inserts one temperature row that links a bath and an sprt by id. A name not yet known is
	 * added first, so the insert always refers to id rows.
	 */
	public void writeBathReading(DateTime time, String bathName, String sprtName, Double setPoint, Double bathTemp, Double sprtTemp) {

		// Double.equals compares bit patterns after collapsing NaN to one form, so unlike == it
		// treats any boxed NaN as equal to Double.NaN; this is how NaN readings are turned away
		// before anything is written.
		if (time == null || bathName == null || sprtName == null || bathTemp == null || sprtTemp == null || setPoint == null || bathTemp.equals(Double.NaN) || sprtTemp.equals(Double.NaN) || setPoint.equals(Double.NaN)) {
			debugLogger.error("Database writer: One of the inputs is null or NaN");
			return;
		}

		PreparedStatement pstmt  = null;
		Connection        conn = null;

		Timestamp timestamp;
		Integer updateCount = 0;
		Integer bathID;
		Integer sprtID;

		// Wait for the connection to be made
		while (conn == null) {
			// This connection stays open while the id lookups below run, and each lookup opens and
			// closes a second connection of its own.
			conn  = openConnection(db, user, pass);
		}

		// Check if the bath name is already in the list
		bathID = getBathIDfromDB(bathName);

		// A null id means zero matching rows or a failed query; the bath is then inserted and read
		// back by name so that bathID refers to the new row.
		if (bathID == null) {
			debugLogger.error(bathName + " was not in the database");
			addBathToDB(bathName);
			bathID = getBathIDfromDB(bathName);
		}

		// Check if the sprt name is already in the list
		sprtID = getSprtIDfromDB(sprtName);

		if (sprtID == null) {
			debugLogger.error(sprtName + " was not in the database");
			// A new sprt gets the fixed serial number 1, because only its name is known at this
			// point.
			addSprtToDB(sprtName, 1);
			sprtID = getSprtIDfromDB(sprtName);
		}


		try {
			// Joda DateTime millis are epoch milliseconds, which Timestamp takes unchanged.
			timestamp = new Timestamp(time.getMillis());

			pstmt = conn.prepareStatement("INSERT INTO temperatures (time, bathID, sprtID, setPoint, sprtTemperature, bathTemperature) VALUES(?,?,?,?,?,?)");
			// Every parameter is bound as text. Timestamp.toString renders the instant in the
			// JVM's default time zone as year-month-day hours:minutes:seconds plus fraction, and
			// MySQL parses that text as a datetime.
			pstmt.setString(1, timestamp.toString());
			pstmt.setString(2, bathID.toString());
			pstmt.setString(3, sprtID.toString());
			pstmt.setString(4, setPoint.toString());
			pstmt.setString(5, sprtTemp.toString());
			pstmt.setString(6, bathTemp.toString());

			// executeUpdate returns 1 for a single-row INSERT, so the debug message normally
			// reports 1.
			updateCount = updateCount + pstmt.executeUpdate();
			debugLogger.debug("Database Writer: " + updateCount + " row was inserted");

		} catch (SQLException ex) {
			debugLogger.error("SQLException: " + ex.getMessage());
			debugLogger.error("SQLState: " + ex.getSQLState());
			debugLogger.error("VendorError: " + ex.getErrorCode());
		} finally {

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			// Closing the connection here also releases it when the insert failed; the reference
			// is cleared so the object cannot be reused afterwards.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}
	}

	/**
	 * Writes one calibration row with up to eight marker ids (m1 to m8), four coefficients (c1 to
	 * c4) and a timestamp.
	 */
	public void createCalibration(Integer[] markers, Double[] coefficients, Long timeStamp) {
		if (markers == null || timeStamp == null || coefficients == null) {
			debugLogger.error("Missing information for marker creation");
			return;
		}

		// Unused marker slots are stored as 0. For example, markers {12, 15, 19} become m1=12,
		// m2=15, m3=19 and m4 to m8 = 0.
		Integer[] newMarkers = {0,0,0,0,0,0,0,0};

		// markers may hold at most eight entries; a ninth would fall outside newMarkers and throw
		// before anything is written.
		for (int i = 0; i < markers.length; i++) {
			newMarkers[i] = markers[i];
		}

		Connection        conn          = null;
		PreparedStatement pstmt         = null;
		Statement 		  rs 			= null;
		Integer           updateCount   = 0;


		// Wait for the connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		// The calibration timestamp is written as text and later matched by getCalibrationID,
		// which compares the same Timestamp text form.
		Timestamp timestamp = new Timestamp(timeStamp);

		try {

			pstmt = conn.prepareStatement("INSERT INTO calibration ( m1, m2, m3, m4, m5, m6, m7, m8, c1, c2, c3, c4, timeStamp) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
			pstmt.setString(1, newMarkers[0].toString());
			pstmt.setString(2, newMarkers[1].toString());
			pstmt.setString(3, newMarkers[2].toString());
			pstmt.setString(4, newMarkers[3].toString());
			pstmt.setString(5, newMarkers[4].toString());
			pstmt.setString(6, newMarkers[5].toString());
			pstmt.setString(7, newMarkers[6].toString());
			pstmt.setString(8, newMarkers[7].toString());
			// coefficients must hold at least four entries; only the first four are read and extra
			// ones are ignored.
			pstmt.setString(9, coefficients[0].toString());
			pstmt.setString(10, coefficients[1].toString());
			pstmt.setString(11, coefficients[2].toString());
			pstmt.setString(12, coefficients[3].toString());
			pstmt.setString(13, timestamp.toString());

			updateCount = updateCount + pstmt.executeUpdate();
		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}
	}

	/**
	 * Inserts one marker row for an immersion: its start instant, its duration, and the average
	 * and RMS of both the sprt and the logger over that span.
	 */
	public void createMarker(Integer immersionID, Long start, Integer duration, Double pAvg, Double pRMS, Double lAvg, Double lRMS) {
		if (immersionID == null || start == null || duration == null || pAvg == null || pRMS == null || lAvg == null || lRMS == null) {
			debugLogger.error("Missing information for marker creation");
			return;
		}
		Connection        conn          = null;
		PreparedStatement pstmt         = null;
		Statement 		  rs 			= null;
		Integer           updateCount   = 0;

		// Wait for the connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		// start is epoch milliseconds; getMarkerID later looks a marker up by this same Timestamp
		// text together with immersionID and duration.
		Timestamp timestamp = new Timestamp(start);

		try {

			pstmt = conn.prepareStatement("INSERT INTO marker ( immersionID, start, duration, sprtAverage, sprtRMS, loggerAverage, loggerRMS) VALUES(?,?,?,?,?,?,?)");
			pstmt.setString(1, immersionID.toString());
			pstmt.setString(2, timestamp.toString());
			pstmt.setString(3, duration.toString());
			pstmt.setString(4, pAvg.toString());
			pstmt.setString(5, pRMS.toString());
			pstmt.setString(6, lAvg.toString());
			pstmt.setString(7, lRMS.toString());

			updateCount = updateCount + pstmt.executeUpdate();

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

	}

	/**
	 * Finds a marker by exact match on immersion, start and duration. Zero matches, several
	 * matches or a query error all give null.
	 */
	public Integer getMarkerID(Integer immersionID, Long start, Integer duration) {
		if (immersionID == null || start == null || duration == null) {
			debugLogger.error("Not enough information to retrieve marker id");
			return null;
		}

		// Research if marker is already in markers table
		Connection        conn          = null;
		Statement         stmt          = null;
		ResultSet         rs            = null;

		ResultSet         dbQuery       = null;
		Integer           rows          = 0;
		Integer			  markerID		= null;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		Timestamp timestamp  = new Timestamp(start);

		try {
			// The values are placed in quotes in the SQL text, so start is compared as the same
			// Timestamp text that createMarker wrote.
			String sql = "SELECT * FROM `marker` where immersionID='"+immersionID+"' AND start='"+ timestamp.toString()+"' AND duration='"+duration+"'";

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			// Moving to the last row makes getRow return the row count; beforeFirst then rewinds
			// so first() can read the single match.
			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			// Only exactly one row yields an id. With two or more rows neither branch runs, and
			// markerID stays null at the end.
			if (rows == 0) {
				return null;
			} else if (rows == 1) {
				rs.first();

				// Column 1 of the selected row is taken as the marker id.
				markerID = rs.getInt(1);

				return markerID;
			}


		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}
				conn = null;
			}
		}

		return markerID;
	}

	/**
	 * Converts a local date-time to an instant in the JVM's default time zone and delegates to the
	 * Timestamp overload. date must be non-null, because only the other overload checks for null.
	 */
	public Integer getCalibrationID(LocalDateTime date) {
		DateTime time = new DateTime();
		time = date.toDateTime();

		Timestamp timestamp = new Timestamp(time.getMillis());

		return getCalibrationID(timestamp);
	}

	/**
	 * Looks a calibration up by its exact timeStamp value. It returns the calibrationID column
	 * only when one row matches, and null for none, several or an error.
	 */
	public Integer getCalibrationID(Timestamp timestamp) {
		if (timestamp == null) {
			debugLogger.error("Not enough information to retrieve coefficients");
			return null;
		}

		Connection        conn          = null;
		Statement         stmt          = null;
		ResultSet         rs            = null;
		ResultSet         dbQuery       = null;

		Integer           rows          = 0;

		Integer 		  calibrationID			= null;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		try {
			// The Timestamp is concatenated through its toString, so it must equal the text
			// createCalibration stored, down to the fractional seconds that MySQL kept.
			String sql = "SELECT * FROM `calibration` where timeStamp='"+timestamp+"'";

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				return null;
			} else if (rows == 1) {
				rs.first();

				// The id is read by column name here, while the other lookups read column 1.
				calibrationID = rs.getInt("calibrationID");

				return calibrationID;
			}

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}
				conn = null;
			}
		}

		return calibrationID;
	}

	/**
	 * Records that a calibration was deployed to a logger on a given date (epoch milliseconds).
	 * All three arguments are required, and a missing one is logged and the call returns without
	 * writing.
	 */
	public void createDeployedCalibration(Integer loggerID, Integer calibrationID, Long date) {

		if (loggerID == null || calibrationID == null || date == null ) {
			debugLogger.error("Missing information for deployed calibration creation");
			return;
		}
		Connection        conn          = null;
		PreparedStatement pstmt         = null;
		Statement 		  rs 			= null;
		Integer           updateCount   = 0;

		// Wait for connection
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		Timestamp timestamp = new Timestamp(date);

		try {

			pstmt = conn.prepareStatement("INSERT INTO deployedCalibration ( loggerID, calibrationID, date) VALUES(?,?,?)");
			pstmt.setString(1, loggerID.toString());
			pstmt.setString(2, calibrationID.toString());
			pstmt.setString(3, timestamp.toString());

			updateCount = updateCount + pstmt.executeUpdate();
		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}
	}

	/**
	 * Records one immersion: a logger channel, identified by loggerID and its 1-based
	 * channelIndex, placed in a bath with an sprt between two instants given as epoch
	 * milliseconds.
	 */
	public void createImmersion(Integer loggerID, Integer channelIndex, Integer bathID, Integer sprtID, Long start, Long end ) {

		if (loggerID == null || channelIndex == null || bathID == null || sprtID == null || start == null || end == null ) {
			debugLogger.error("Missing information for immersion creation");
			return;
		}
		Connection        conn          = null;
		PreparedStatement pstmt         = null;
		Statement 		  rs 			= null;
		Integer           updateCount   = 0;
		// Wait for connection
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		// Both instants become Timestamp text. getImmersionID later matches these exact strings,
		// so callers reuse the same millisecond values there.
		Timestamp startTime = new Timestamp(start);

		Timestamp endTime = new Timestamp(end);

		try {

			pstmt = conn.prepareStatement("INSERT INTO immersion ( loggerID, channelIndex, bathID, sprtID, startTime, endTime) VALUES(?,?,?,?,?,?)");
			pstmt.setString(1, loggerID.toString());
			pstmt.setString(2, channelIndex.toString());
			pstmt.setString(3, bathID.toString());
			pstmt.setString(4, sprtID.toString());
			pstmt.setString(5, startTime.toString());
			pstmt.setString(6, endTime.toString());

			updateCount = updateCount + pstmt.executeUpdate();
		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}
	}

	/**
	 * Lists immersions matching the given filters. Each element is an Object[6] holding immersion
	 * id, logger serial, channel label, bath name, and start and end in epoch milliseconds. It
	 * returns null when nothing matches or on an error.
	 */
	public Object[] getImmersionDetails(Integer loggerSerial, Integer calibrationID, String bathName, Long startDate, Long endDate) {

		Object[] immersionResults = null;

		Connection        conn          = null;
		Statement         stmt          = null;
		ResultSet         rs            = null;

		Integer           rows          = 0;
		Integer 		  loggerID		= null;
		Integer 		  bathID		= null;

		String			  sql = null;

		ArrayList<String> condition = new ArrayList<String>();

		Timestamp start;
		Timestamp end;

		// At least one filter must be non-null. Each filter that survives the branch below adds at
		// least one condition, so the WHERE clause is never left empty.
		if (loggerSerial == null && bathName == null && startDate == null && endDate == null && calibrationID == null) {
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}

		// A calibrationID overrides every other filter and finds the immersion through the
		// calibration's first marker (m1) only.
		if (calibrationID != null) {
			sql = "SELECT immersion.immersionID, logger.serialNumber, channel.channelType, channel.channelIndex, baths.name, immersion.startTime, immersion.endTime " +
					"FROM immersion INNER JOIN marker ON immersion.immersionID=marker.immersionID " +
					"INNER JOIN calibration ON marker.markerID=calibration.m1 " +
					"INNER JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID=channel.loggerID " +
					"INNER JOIN baths ON immersion.bathID=baths.bathID " +
					"INNER JOIN logger ON immersion.loggerID=logger.loggerID where ";

			condition.add("calibration.calibrationID='"+ calibrationID +"'");
		}
		else
		{
			if (loggerSerial != null) {
				// An unknown serial gives a null loggerID, and the condition then compares against
				// the text null, so no row matches.
				loggerID = getLoggerIDfromDB(loggerSerial);

				condition.add("logger.loggerID='"+ loggerID +"'");
			}

			if (bathName != null) {
				bathID = getBathIDfromDB(bathName);

				condition.add("baths.bathID='"+ bathID +"'");
			}

			// endDate takes priority over startDate and selects immersions that span that instant:
			// started at or before it and ended at or after it.
			if (endDate != null) {
				end = new Timestamp(endDate);

				condition.add("immersion.startTime <= '"+end.toString()+"'");
				condition.add("immersion.endTime >= '"+end.toString()+"'");
			} else if (startDate != null) {
				start = new Timestamp(startDate);

				end = new Timestamp(startDate);
				// The deprecated Date setters work in the default time zone and keep the
				// sub-second part of startDate.
				end.setHours(23);
				end.setMinutes(59);
				end.setSeconds(59);

				condition.add("immersion.startTime <= '"+end.toString()+"'");
				condition.add("immersion.endTime >= '"+start.toString()+"'");
			}

			sql = "SELECT immersion.immersionID, logger.serialNumber, channel.channelType, channel.channelIndex, baths.name, immersion.startTime, immersion.endTime " +
					"FROM immersion INNER JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID=channel.loggerID " +
					"INNER JOIN baths ON immersion.bathID=baths.bathID " +
					"INNER JOIN logger ON immersion.loggerID=logger.loggerID where ";
		}


		// Joins conditions with AND after the trailing where. For example, a logger id 7 and a
		// bath id 2 give "where  logger.loggerID='7' AND baths.bathID='2'".
		for (int i = 0; i < condition.size(); i++) {
			if (i == 0) {
				sql = sql + " " + condition.get(i);
			} else {
				sql = sql + " AND " + condition.get(i);
			}
		}

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		try {

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			// Counts the rows, because the result array is sized before the rows are copied.
			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				return null;
			} else if (rows >= 1) {
				rs.first();
				immersionResults = new Object[rows];

				// The cursor starts on the first row, and rs.next() at the end of each pass moves
				// it on, so exactly rows entries are filled.
				for (int i = 0; i < rows; i++) {
					Object[] row = new Object[6];

					row[0] = rs.getInt(1);
					row[1] = rs.getInt(2);
					// The channel label is the stored channel type text followed directly by the
					// index; type "T" with index 3 becomes "T3".
					row[2] = rs.getString(3) + rs.getInt(4);
					row[3] = rs.getString(5);
					// Start and end are returned as epoch milliseconds rather than Timestamp
					// objects.
					row[4] = rs.getTimestamp(6).getTime();
					row[5] = rs.getTimestamp(7).getTime();

					immersionResults[i] = row;

					rs.next();
				}

				return immersionResults;
			}

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}
				conn = null;
			}
		}

		return immersionResults;
	}

	/**
	 * Lists calibrations whose first marker (m1) belongs to an immersion matching the filters, one
	 * Object[6] per row. The row has the same layout as getImmersionDetails but carries the
	 * calibration id in slot 0.
	 */
	public Object[] getCalibrationDetails(Integer loggerSerial, Integer calibrationID, String bathName, Long startDate, Long endDate) {

		Object[] calibrationResults = null;

		Connection        conn          = null;
		Statement         stmt          = null;
		ResultSet         rs            = null;

		Integer           rows          = 0;
		Integer 		  loggerID		= null;
		Integer 		  bathID		= null;

		String			  sql = null;

		ArrayList<String> condition = new ArrayList<String>();

		Timestamp start;
		Timestamp end;

		if (loggerSerial == null && bathName == null && calibrationID == null && startDate == null && endDate == null ) {
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}

		// As in getImmersionDetails, a calibrationID replaces every other filter, and the
		// remaining filters act on the immersion behind marker m1.
		if (calibrationID != null) {
			condition.add("calibrationID='"+ calibrationID +"'");
		} else {
			if (loggerSerial != null) {
				loggerID = getLoggerIDfromDB(loggerSerial);

				condition.add("logger.loggerID='"+ loggerID +"'");
			}

			if (bathName != null) {
				bathID = getBathIDfromDB(bathName);

				condition.add("baths.bathID='"+ bathID +"'");
			}

			// The date rules match getImmersionDetails: endDate selects immersions that span that
			// instant, and startDate alone selects those that overlap the rest of that day.
			if (endDate != null) {
				end = new Timestamp(endDate);

				condition.add("immersion.startTime <= '"+end.toString()+"'");
				condition.add("immersion.endTime >= '"+end.toString()+"'");
			} else if (startDate != null) {
				start = new Timestamp(startDate);

				end = new Timestamp(startDate);
				end.setHours(23);
				end.setMinutes(59);
				end.setSeconds(59);

				condition.add("immersion.startTime <= '"+end.toString()+"'");
				condition.add("immersion.endTime >= '"+start.toString()+"'");
			}
		}

		// The channel is joined with LEFT JOIN, so a calibration is listed even when its logger
		// has no channel row for that index.
		sql = "SELECT calibration.calibrationID, logger.serialNumber, channel.channelType, channel.channelIndex, baths.name, immersion.startTime, immersion.endTime " +
				"FROM calibration INNER JOIN marker ON calibration.m1=marker.markerID " +
				"INNER JOIN immersion ON marker.immersionID=immersion.immersionID " +
				"LEFT JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID=channel.loggerID " +
				"INNER JOIN baths ON immersion.bathID=baths.bathID " +
				"INNER JOIN logger ON immersion.loggerID=logger.loggerID where ";

		for (int i = 0; i < condition.size(); i++) {
			if (i == 0) {
				sql = sql + " " + condition.get(i);
			} else {
				sql = sql + " AND " + condition.get(i);
			}
		}

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		try {

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			// Returns null for zero rows; otherwise every row is copied, using the same cursor
			// walk as getImmersionDetails.
			if (rows == 0) {
				return null;
			} else if (rows >= 1) {
				rs.first();
				calibrationResults = new Object[rows];

				for (int i = 0; i < rows; i++) {
					Object[] row = new Object[6];

					row[0] = rs.getInt(1);
					row[1] = rs.getInt(2);
					row[2] = rs.getString(3) + rs.getInt(4);
					row[3] = rs.getString(5);
					row[4] = rs.getTimestamp(6).getTime();
					row[5] = rs.getTimestamp(7).getTime();

					calibrationResults[i] = row;

					rs.next();
				}


			}

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}
				conn = null;
			}
		}

		return calibrationResults;
	}

	/**
	 * Returns per-calibration coefficient sets, one Object[7] per row: the calibration Timestamp,
	 * the channel index, c1 to c4 as doubles, and the calibration id.
	 */
	public Object[] getCalibrations(Integer loggerSerial, Integer calibrationID, Long startDate, Long endDate) {

		Object[] calibrations = null;

		Connection        conn          = null;
		Statement         stmt          = null;
		ResultSet         rs            = null;

		Integer           rows          = 0;
		Integer 		  loggerID		= null;

		String			  sql = null;

		ArrayList<String> condition = new ArrayList<String>();

		Timestamp start;
		Timestamp end;

		if (loggerSerial == null && calibrationID == null && startDate == null && endDate == null ) {
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}

		// A calibrationID replaces the other filters; the logger filter and the date filter apply
		// only when it is null.
		if (calibrationID != null) {
			condition.add("calibrationID='"+ calibrationID +"'");
		} else {

			if (loggerSerial != null) {
				loggerID = getLoggerIDfromDB(loggerSerial);

				condition.add("logger.loggerID='"+ loggerID +"'");
			}

			// Dates filter only when both are given, and then the immersion's start and end must
			// both fall inside the inclusive range. For example, a range 10:00 to 12:00 keeps an
			// immersion from 10:30 to 11:30 but drops one from 09:50 to 11:00.
			if (startDate != null && endDate != null) {
				start = new Timestamp(startDate);
				end = new Timestamp(endDate);

				condition.add("immersion.startTime BETWEEN '"+start.toString()+"' AND '"+end.toString() +"'");
				condition.add("immersion.endTime BETWEEN '"+start.toString()+"' AND '"+end.toString() +"'");
			}
		}

		sql = "SELECT calibration.timeStamp, channel.channelType, channel.channelIndex, calibration.c1, calibration.c2, calibration.c3, calibration.c4, calibration.calibrationID "
				+ "FROM calibration INNER JOIN marker ON calibration.m1=marker.markerID "
				+ "INNER JOIN immersion ON marker.immersionID=immersion.immersionID "
				+ "LEFT JOIN channel ON immersion.channelIndex=channel.channelIndex AND immersion.loggerID=channel.loggerID "
				+ "INNER JOIN baths ON immersion.bathID=baths.bathID "
				+ "INNER JOIN logger ON immersion.loggerID=logger.loggerID where ";

		for (int i = 0; i < condition.size(); i++) {
			if (i == 0) {
				sql = sql + " " + condition.get(i);
			} else {
				sql = sql + " AND " + condition.get(i);
			}
		}

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		try {

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				return null;
			} else if (rows >= 1) {
				rs.first();
				calibrations = new Object[rows];

				for (int i = 0; i < rows; i++) {
					Object[] row = new Object[7];

					// Slot 0 keeps the Timestamp object, while the other query methods return
					// epoch milliseconds; callers of this method cast accordingly.
					row[0] = rs.getTimestamp(1);
					// Result column 3 holds channel.channelIndex; slots 2 to 5 then take c1 to c4
					// from columns 4 to 7, and slot 6 takes the id from column 8.
					row[1] = rs.getInt(3);
					row[2] = rs.getDouble(4);
					row[3] = rs.getDouble(5);
					row[4] = rs.getDouble(6);
					row[5] = rs.getDouble(7);
					row[6] = rs.getInt(8);

					calibrations[i] = row;

					rs.next();
				}
			}

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}
				conn = null;
			}
		}

		return calibrations;
	}

	/**
	 * Returns every marker that any of the calibration's eight marker slots refers to, ordered by
	 * start. Each element is an Object[6]: start in epoch milliseconds, duration, sprt average,
	 * sprt RMS, logger average and logger RMS.
	 */
	public Object[] getCalibrationMarkerDetails(Integer calibrationID) {

		Object[] calibrationResults = null;

		Connection        conn          = null;
		Statement         stmt          = null;
		ResultSet         rs            = null;

		Integer           rows          = 0;

		String			  sql = null;

		ArrayList<String> condition = new ArrayList<String>();

		if ( calibrationID == null ) {
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}

		condition.add("calibrationID='"+ calibrationID +"'");

		// The ORed join matches a marker if its id sits in any slot from m1 to m8. Slots that
		// createCalibration padded with 0 match only a marker whose id is 0.
		sql = "SELECT marker.start, marker.duration, marker.sprtAverage, marker.sprtRMS, marker.loggerAverage, marker.loggerRMS " +
				"FROM marker INNER JOIN calibration ON marker.markerID=calibration.m1 OR marker.markerID=calibration.m2 " +
				"OR marker.markerID=calibration.m3 OR marker.markerID=calibration.m4 " +
				"OR marker.markerID=calibration.m5 OR marker.markerID=calibration.m6 " +
				"OR marker.markerID=calibration.m7 OR marker.markerID=calibration.m8 where ";

		for (int i = 0; i < condition.size(); i++) {
			if (i == 0) {
				sql = sql + " " + condition.get(i);
			} else {
				sql = sql + " AND " + condition.get(i);
			}
		}

		// Appended straight after the closing quote of the condition, giving text such as
		// calibrationID='5'Order by marker.start.
		sql = sql + "Order by marker.start";

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		try {

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				return null;
			} else if (rows >= 1) {
				rs.first();
				calibrationResults = new Object[rows];

				for (int i = 0; i < rows; i++) {
					Object[] row = new Object[6];

					// The marker start comes back as epoch milliseconds, the same unit
					// createMarker received.
					row[0] = rs.getTimestamp(1).getTime();
					row[1] = rs.getInt(2);
					row[2] = rs.getDouble(3);
					row[3] = rs.getDouble(4);
					row[4] = rs.getDouble(5);
					row[5] = rs.getDouble(6);

					calibrationResults[i] = row;

					rs.next();
				}


			}

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}
				conn = null;
			}
		}

		return calibrationResults;
	}

	/**
	 * Finds an immersion by exact match on logger, channel index, start and end. It returns column
	 * 1 of the single matching row, and null for none, several or an error.
	 */
	public Integer getImmersionID(Integer loggerID, Integer channelIndex, Long start, Long end) {
		if (loggerID == null || channelIndex == null || start == null || end == null) {
			debugLogger.error("Not enough information to retrieve immersion id");
			return null;
		}

		Connection        conn          = null;
		Statement         stmt          = null;
		ResultSet         rs            = null;

		Integer           rows          = 0;
		Integer 		  immersionID	= null;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		Timestamp startTime = new Timestamp(start);
		Timestamp endTime = new Timestamp(end);

		try {
			// start and end are compared as Timestamp text, so they must be the same millisecond
			// values passed to createImmersion.
			String sql = "SELECT * FROM `immersion` where loggerID='"+loggerID+"' AND channelIndex='"+channelIndex+"' AND startTime='"+ startTime.toString()+"' AND endTime='"+endTime.toString()+"'";

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				return null;
			} else if (rows == 1) {
				rs.first();

				immersionID = rs.getInt(1);

				return immersionID;
			}


		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}
				conn = null;
			}
		}

		return immersionID;
	}

	/**
	 * Copies a dataset's temperature samples into loggerReadings, one row per sample. The logger
	 * and its channel rows are created first when the serial is unknown. A channel is skipped
	 * entirely if any reading for it already lies within its time span.
	 */
	public void writeLoggerReadings(RuskinDataset dataset) {
		Connection        conn          = null;
		PreparedStatement pstmt         = null;

		Statement         stmt          = null;
		ResultSet         rs            = null;

		Integer           updateCount   = 0;
		Timestamp         timestamp;
		Timestamp		  firstDate;
		Timestamp		  lastDate;
		Long              x;
		Double            y;

		Integer           rows          = 0;
		Integer			  loggerSerial	= dataset.getLoggerSerial();

		// An unknown serial makes addLoggerToDB insert the logger row and one channel row per
		// measured channel; the id is then read back for the inserts below.
		Integer loggerID	= getLoggerIDfromDB(loggerSerial);
		Integer[]   channelIndex 			=   null;

		if (loggerID == null) {
			addLoggerToDB(dataset);
			loggerID = getLoggerIDfromDB(loggerSerial);
		} else {
			debugLogger.debug(dataset.getLoggerSerial() + " is already in the database");
		}

		try {
			// Channel types come from the channel table, which addLoggerToDB filled from the
			// dataset's channel type keys, and only those equal to the temperature key are kept.
			channelIndex = getChannelIndex(ChannelKeyEnum.TEMPERATURE.getKey(), loggerID);

			if(channelIndex != null)
			{
				IRuskinChannel channel;
				for (int m = 0; m < channelIndex.length; m++) {

					String sql2 = "";
					// Channel indices in the database start at 1, because addLoggerToDB numbers
					// from 1, while the dataset's raw channels start at 0; index 3 therefore reads
					// raw channel 2.
					channel = dataset.getRawChannel(channelIndex[m] - 1);

					// Wait for a connection to be made
					while (conn == null) {
						conn  = openConnection(db, user, pass);
					}
					// X values are epoch milliseconds. The first and last samples bound the range
					// checked for existing readings, so samples are assumed to be in time order.
					firstDate = new Timestamp((Long)channel.getX(0));
					lastDate = new Timestamp((Long)channel.getX(channel.getItemCount()-1));
					// LIMIT 1 is enough, because only the existence of a reading matters, not how
					// many there are.
					sql2 = "SELECT * FROM `loggerReadings` where loggerID='"+loggerID+"' AND channelID='"+channelIndex[m]+"' AND time BETWEEN '"+ firstDate.toString() +"' AND '"+ lastDate.toString()+"' LIMIT 1";
					try {
						// Check if data is already in database. If not, insert the data

						if (rs != null) {
							rs.close();
						}
						if (stmt != null) {
							stmt.close();
						}
						stmt = conn.createStatement();
						rs = stmt.executeQuery(sql2);

						rs.last();
						rows = rs.getRow();
						rs.beforeFirst();

						// Insertion is all or nothing per channel as far as the check goes: a
						// single stored reading in the range skips the whole channel, and an empty
						// range inserts every sample.
						if (rows == 0) {
							// The INSERT is prepared once and reused for every sample of every
							// channel on this connection, with only its parameters rebound.
							if (pstmt == null) {
								pstmt = conn.prepareStatement("INSERT INTO loggerReadings (time, loggerID, channelID, sensorReading) VALUES(?,?,?,?)");
							}
							for (int k = 0; k < channel.getItemCount(); k++) {
								x = (Long) channel.getX(k);
								y = (Double) channel.getY(k);

								timestamp = new Timestamp(x);

								// A failed sample is logged and the loop moves on, so a channel
								// can end up partly stored; updateCount counts only the rows that
								// succeeded.
								try {
									pstmt.setString(1, timestamp.toString());
									pstmt.setString(2, loggerID.toString());
									pstmt.setString(3, channelIndex[m].toString());
									pstmt.setString(4, y.toString());

									updateCount = updateCount + pstmt.executeUpdate();
								} catch (SQLException ex) {
									debugLogger.error(ex.getMessage());
								} // catch
							} // For k
						} // if rows
						else
						{
							debugLogger.info("The data already exists so we aren't adding logger data to the database");
						}
					} catch (SQLException ex) {
						debugLogger.error(ex.getMessage());
					}
				}
			} // If channel Exists
		}// Try
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				stmt = null;
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				rs = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		debugLogger.debug("Database Writer: " + updateCount + " row(s) were inserted to the loggerReadings table");
	}

	/**
	 * Returns the channel indices of a logger whose stored type equals channelType, in result-set
	 * order. It gives null when the logger has no channel rows or the query fails, and an empty
	 * array when rows exist but none match.
	 */
	public Integer[] getChannelIndex(String channelType, Integer loggerID) {
		Statement stmt = null;
		ResultSet rs = null;

		String sql = "SELECT * FROM `channel` where loggerID='" + loggerID + "'";

		ResultSet dbQuery = null;
		Integer rows = 0;
		Integer channelIndex[] = null;
		ArrayList<Integer> tempChannelIndex = new ArrayList<Integer>();
		Connection conn = null;

		// Wait for a connection to be made
		while (conn == null) {
			conn = openConnection(db, user, pass);
		}
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				channelIndex = null;
			} else if (rows >= 1) {
				rs.first();

				for (int i = 0; i < rows; i++) {
					// The type is filtered in Java rather than in the SQL, so every channel row of
					// the logger is read.
					if(rs.getString("channelType").equals(channelType)) {
						tempChannelIndex.add(rs.getInt("channelIndex"));
					}
					rs.next();
				}

				// Copies the matches into a fixed array so callers get Integer[] rather than a
				// list.
				channelIndex = new Integer[tempChannelIndex.size()];
				
				for(int i = 0; i < channelIndex.length; i++) {
					channelIndex[i] = tempChannelIndex.get(i);
				}
			}
			
			debugLogger.debug("Retrieved " + rows + " row(s) from the logger table\n");

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		return channelIndex;
	}

	/**
	 * Looks a row up by its name column and returns column 1 of the single match. It gives null
	 * for zero or several matches or on an error.
	 */
	private Integer getIDfromName(String table, String name) {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The table name is placed into the SQL text, since JDBC cannot bind identifiers; the
		// callers pass fixed table names, and the name value is bound as a parameter.
		String sql = "SELECT * FROM `" + table + "` where name=?";
		ResultSet dbQuery = null;
		Integer rows = 0;
		Integer id = null;
		Connection conn = null;

		// Wait for a connection to be made
		while (conn == null) {
			conn = openConnection(db, user, pass);
		}
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, name);
			rs = stmt.executeQuery();

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				id = null;
			} else if (rows == 1) {
				rs.first();

				id = rs.getInt(1);
			}
			
			debugLogger.debug("Retrieved " + rows + " row(s) from the " + table + " table\n");

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		return id;
	}

	/**
	 * Bath id by name, or null when the name is absent or appears more than once.
	 */
	public Integer getBathIDfromDB(String name) {
		String table = "baths";
		return getIDfromName(table, name);
	}

	/**
	 * Sprt id by name, with the same null cases as the bath lookup.
	 */
	public Integer getSprtIDfromDB(String name) {
		String table = "sprts";
		return getIDfromName(table, name);
	}

	/**
	 * Id from the channels table by name, with the same single-match rule.
	 */
	public Integer getChannelIDfromDB(String name) {
		String table = "channels";
		return getIDfromName(table, name);
	}

	/**
	 * Logger id by serial number, through the serialNumber column of the logger table.
	 */
	public Integer getLoggerIDfromDB(Integer loggerserialNumber) {
		String table = "logger";
		return getIDfromSerial(table, loggerserialNumber);
	}

	/**
	 * Same single-match rule as getIDfromName, but matches serialNumber as quoted text and returns
	 * column 1.
	 */
	private Integer getIDfromSerial(String table, Integer loggerserialNumber) {


		Statement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM `" + table + "` where serialNumber='" + loggerserialNumber + "'";
		ResultSet dbQuery = null;
		Integer rows = 0;
		Integer id = null;
		Connection        conn          = null;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				id = null;
			} else if (rows == 1) {
				rs.first();

				id = rs.getInt(1);
			}
			
			debugLogger.debug("Retrieved " + rows + " row(s) from the " + table + " table\n");

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		return id;
	}

	/**
	 * Returns the logger row's name column for a serial, which addLoggerToDB(RuskinDataset) fills
	 * with the dataset's logger model; null for zero or several rows or on an error.
	 */
	public String getLoggerType(Integer loggerserialNumber) {
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT logger.name FROM `logger` where serialNumber='" + loggerserialNumber + "'";
		ResultSet dbQuery = null;
		Integer rows = 0;
		String  loggerType = null;
		Connection        conn          = null;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				loggerType = null;
			} else if (rows == 1) {
				rs.first();

				loggerType = rs.getString(1);
			}

			debugLogger.debug("Retrieved " + rows + " row(s) from the " + "logger" + " table\n");

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		return loggerType;
	}

	/**
	 * Reads the same name column as getLoggerType, by column label rather than position, with the
	 * same null cases.
	 */
	public String getNamefromSerial(Integer serialNumber) {

		Statement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM `logger` where serialNumber='" + serialNumber + "'";
		ResultSet dbQuery = null;
		Integer rows = 0;
		String name = null;
		Connection        conn          = null;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				name = null;
			} else if (rows == 1) {
				rs.first();

				name = rs.getString("name");
			}
			
			debugLogger.debug("Retrieved " + rows + " row(s) from the " + "logger" + " table\n");

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		return name;
	}

	/**
	 * Returns the fourth column of the logger row, read as a double, for retrieveLoggerData to
	 * copy into the dataset's firmware field.
	 */
	private Double getLoggerFWfromDB(Integer loggerID) {

		Statement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM `logger` where loggerID='" + loggerID + "'";
		ResultSet dbQuery = null;
		Integer rows = 0;

		Connection        conn          = null;
		Double             firmware      = null;


		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				firmware = null;
			} else if (rows == 1) {
				rs.first();

				// getDouble yields 0.0 when the column is SQL NULL, so a stored logger without
				// firmware reads as 0.0 rather than null.
				firmware = rs.getDouble(4);

			}

			debugLogger.debug("Retrieved " + rows + " row(s) from the " + "loggers" + " table\n");

		} catch (SQLException ex) {
			// Errors here go to standard error through printStackTrace rather than to the logger,
			// and firmware stays null.
			ex.printStackTrace();

		} finally {
			// cleanup code to close the connection
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		return firmware;
	}

	/**
	 * Returns the second column of the logger row as the model text. Unlike the other lookups,
	 * several matching rows still give a value, taken from the first row.
	 */
	private String getLoggerModelfromDB(Integer loggerID) {
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM `logger` where loggerID='" + loggerID + "'";
		ResultSet dbQuery = null;
		Integer rows = 0;

		Connection        conn          = null;
		String             model      = null;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();

			if (rows == 0) {
				model = null;
			} else   {
				rs.first();

				model = rs.getString(2);
			}

			debugLogger.debug("Retrieved " + rows + " row(s) from the " + "loggers" + " table\n");

		} catch (SQLException ex) {
			debugLogger.error(ex.getMessage());
		} finally {
			// cleanup code to close the connection
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		return model;
	}

	/**
	 * Inserts a bath row holding only its name; writeBathReading then looks the id up again by
	 * name.
	 */
	private void addBathToDB(String name) {
		PreparedStatement pstmt  = null;
		Connection        conn          = null;
		int updateCount         = 0;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			pstmt = conn.prepareStatement("INSERT INTO baths (bathName) VALUES(?)");
			pstmt.setString(1, name);

			// execute the preparedstatement
			updateCount = pstmt.executeUpdate();
			
			debugLogger.debug("Database Writer: " + updateCount + " row was inserted to the baths table\n");

		} catch (SQLException ex) {
			// handle any errors
			debugLogger.error(ex.getMessage());
		} finally {
			// cleanup code to close the connection
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

	}

	private void addChannelToDB(String name, String units) {
		PreparedStatement pstmt  = null;
		Connection        conn          = null;
		int updateCount         = 0;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			pstmt = conn.prepareStatement("INSERT INTO channels (name, unit) VALUES(?,?)");
			pstmt.setString(1, name);
			pstmt.setString(2, units);

			// execute the preparedstatement
			updateCount = pstmt.executeUpdate();
			
			debugLogger.debug("Database Writer: " + updateCount + " row was inserted to the channels table\n");

		} catch (SQLException ex) {
			// handle any errors
			debugLogger.error(ex.getMessage());
		} finally {
			// cleanup code to close the connection
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}
	}

	/**
	 * Inserts an sprt row with its name and serial number, both bound as text.
	 */
	private void addSprtToDB(String name, Integer serialNumber) {
		PreparedStatement pstmt  = null;
		Connection        conn          = null;
		int updateCount         = 0;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			pstmt = conn.prepareStatement("INSERT INTO sprts (sprtName, serialNumber) VALUES(?,?)");
			pstmt.setString(1, name);
			pstmt.setString(2, serialNumber.toString());

			// execute the preparedstatement
			updateCount = pstmt.executeUpdate();
			
			debugLogger.debug("Database Writer: " + updateCount + " row was inserted to the sprts table\n");

		} catch (SQLException ex) {
			// handle any errors
			debugLogger.error(ex.getMessage());
		} finally {
			// cleanup code to close the connection
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}
	}

	/**
	 * Adds a logger in two steps on two connections: first the logger row (serial, model,
	 * firmware), then, after reading back its id, one channel row per measured channel numbered
	 * from 1.
	 */
	private void addLoggerToDB(RuskinDataset data) {
		PreparedStatement pstmt  = null;
		Connection conn = null;
		int updateCount         = 0;
		// Channel type keys are collected before any SQL runs, in the order getMeasuredChannels
		// yields them; that order decides each channel's index below.
		String[] channels = new String[data.getMeasuredChannelCount()];
		Integer loggerID = null;

		int i = 0;
		for (IRuskinChannel channel : data.getMeasuredChannels())
		{
			channels[i] = channel.getType().getKey();
			i++;
		}

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			pstmt = conn.prepareStatement("INSERT INTO logger (serialNumber, name, firmware) VALUES(?,?,?)");
			pstmt.setString(1, data.getLoggerSerial().toString());
			pstmt.setString(2, data.getLoggerModel());
			pstmt.setString(3, data.getLoggerFirmware().toString());

			// execute the preparedstatement
			updateCount = pstmt.executeUpdate();
			
			debugLogger.debug("Database Writer: " + updateCount + " row was inserted to the loggers table\n");

		} catch (SQLException ex) {
			// handle any errors
			debugLogger.error(ex.getMessage());
		} finally {
			// cleanup code to close the connection
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		// The finally block above closed the first connection and set conn to null, so the loop
		// below opens a fresh one. The id is read back by serial because the insert does not
		// return it.
		loggerID = getLoggerIDfromDB(data.getLoggerSerial());

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}

		try {
			// Numbering starts at 1, which is why writeLoggerReadings subtracts 1 to reach the
			// dataset's raw channel.
			Integer channelIndex = 1;

			pstmt = conn.prepareStatement("INSERT INTO channel (loggerID, channelIndex, channelType) VALUES(?,?,?)");
			// The statement is prepared once and rebound for each channel; if one insert throws,
			// the catch ends the loop and the later channels get no rows.
			for (int l = 0; l < channels.length; l++) {
				pstmt.setString(1, loggerID.toString());
				pstmt.setString(2, channelIndex.toString());
				pstmt.setString(3, channels[l]);

				// execute the preparedstatement
				updateCount = pstmt.executeUpdate();
				channelIndex++;
			}

			debugLogger.debug("Database Writer: " + updateCount + " row was inserted to the loggers table\n");

		} catch (SQLException ex) {
			// handle any errors
			debugLogger.error(ex.getMessage());
		} finally {
			// cleanup code to close the connection
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}


	}

	private void addLoggerToDB(String name, Integer serialNumber, Double firmware) {
		
		PreparedStatement pstmt  = null;
		Connection        conn          = null;
		int updateCount         = 0;

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			pstmt = conn.prepareStatement("INSERT INTO logger (name, serialNumber, firmware) VALUES(?,?,?)");
			pstmt.setString(1, name);
			pstmt.setString(2, serialNumber.toString());
			pstmt.setString(3, firmware.toString());

			// execute the preparedstatement
			updateCount = pstmt.executeUpdate();
			
			debugLogger.debug("Database Writer: " + updateCount + " row was inserted to the loggers table\n");

		} catch (SQLException ex) {
			// handle any errors
			ex.printStackTrace();
		} finally {
			// cleanup code to close the connection
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				pstmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}
	}

	/**
	 * Builds a dataset with one raw channel from the stored readings of a logger channel between
	 * two instants. It returns null when the serial is unknown or no reading lies in the range.
	 */
	public TCalRuskinDataset retrieveLoggerData(Integer loggerSerial, Integer channelIndex, Long startDate, Long endDate) {
		TCalRuskinDataset  dataset       = new TCalRuskinDataset();

		String table = "loggerReadings";
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		
		// startDate and endDate must be non-null, because unboxing a null Long into the Timestamp
		// constructor throws.
		Timestamp start = new Timestamp(startDate);
		Timestamp end = new Timestamp(endDate);
		
		Timestamp time = null;

		Integer rows = null;
		Integer loggerID = null;
		Double loggerFirmware = null;

		Connection conn = null;
		
		
		// The sample period is fixed at 10000 ms, that is 10 seconds, whatever spacing the stored
		// readings have.
		dataset.setSamplePeriod(new Duration(10000L));

		dataset.setLoggerSerial(loggerSerial);

		IRuskinChannel  channel;
		// A new empty channel of the raw type; it receives every row read below and is then added
		// as the dataset's only channel.
		channel  = RuskinChannel.createChannel(ChannelKeyEnum.RAW.getKey());

		// Find the id for the logger
		loggerID = getLoggerIDfromDB(loggerSerial);

		if (loggerID == null) {
			debugLogger.info("Logger " + loggerSerial + " doesn't exist in the database");
			return null;
		}

		// Firmware is fetched before the main query and on its own connection, so it is ready when
		// the dataset is filled.
		loggerFirmware = getLoggerFWfromDB(loggerID);
		
		// BETWEEN includes both ends. DISTINCT * removes rows that are identical in every column,
		// so repeated copies of the same reading count once.
		sql = "SELECT distinct * FROM `" + table + "` where loggerID='" + loggerID + "' AND channelID='"+ channelIndex +"' AND time BETWEEN '"+ start.toString() +"' AND '"+ end.toString()+"'";
		debugLogger.info(sql);

		// Wait for a connection to be made
		while (conn == null) {
			conn  = openConnection(db, user, pass);
		}
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			rs.last();
			rows = rs.getRow();
			rs.beforeFirst();
			

			if (rows == 0) {
				// There's no data found for the selected logger serial number and date range
				dataset = null;
			} else  {
				rs.first();

				for (int i = 0; i < rows; i++) {
					// Each point pairs the reading's epoch-millisecond time with its sensor value,
					// in the order the rows arrive.
					channel.add(rs.getTimestamp("time").getTime(), rs.getDouble("sensorReading"));


					if (i == 0)
					{
						 time = new Timestamp(rs.getTimestamp("time").getTime());
					}
					else if (i == rows - 1)
					{
						 time = new Timestamp(rs.getTimestamp("time").getTime());
					}



					rs.next();
				}

				dataset.addChannel(channel);

				// The sample count equals the number of rows copied, which also equals the
				// channel's item count.
				dataset.setNSamples(rows);

				dataset.setLoggerFirmware(loggerFirmware);

				// Converts the first point's millis to a LocalDateTime through the deprecated Date
				// getters in the default time zone: getYear counts from 1900 and getMonth from 0
				// (0 means January), hence the +1900 and +1, and milliseconds are dropped.
				Date loggingStartTime = new Date(channel.getDataItem(0).getX().longValue());
				LocalDateTime loggingDateStart = new LocalDateTime(loggingStartTime.getYear()+1900, loggingStartTime.getMonth()+1, loggingStartTime.getDate(), loggingStartTime.getHours(), loggingStartTime.getMinutes(), loggingStartTime.getSeconds());

				dataset.setLoggingStart(loggingDateStart);

				// The logging end comes from the last point in the order the rows were read,
				// converted the same way as the start.
				Date loggingEndTime = new Date(channel.getDataItem(channel.getItemCount()-1).getX().longValue());
				LocalDateTime loggingDateEnd = new LocalDateTime(loggingEndTime.getYear()+1900, loggingEndTime.getMonth()+1, loggingEndTime.getDate(), loggingEndTime.getHours(), loggingEndTime.getMinutes(), loggingEndTime.getSeconds());

				dataset.setLoggingEnd(loggingDateEnd);


				// The model is read from the logger row by a further lookup on its own connection.
				dataset.setLoggerModel(getLoggerModelfromDB(loggerID));
			}
			debugLogger.debug("Retrieved " + rows + " row(s) from the " + table + " table");

		} catch (SQLException ex) {
			// handle any errors
			debugLogger.error(ex.getMessage());
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				rs = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
					debugLogger.error("SQLException: " + sqlEx.getMessage());
				}

				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlEx) {
					// ignore -- as we can't do anything about it here
				}

				conn = null;
			}
		}

		// The dataset is null when the query found no rows; after a query error it holds only the
		// sample period and serial set at the start.
		return dataset;
	}
}
