package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TranslationDatabaseWriter {
	static String user = "calibration";
	static String pass = "DB_PASSWORD";
	static String db = "tcal";
	
	private static TranslationDatabaseWriter writer;
	
	/**
	 * The first call creates the single instance, and later calls return that same object.
	 */
	public static TranslationDatabaseWriter getWriter() {
		if (writer == null) {
			writer = new TranslationDatabaseWriter();
		}
		return writer;
	}
	
	private TranslationDatabaseWriter() {

	}
	
	/*
	 * quoteIdentifier wraps a table or column name in backticks for use in a query
	 */
	private static String quoteIdentifier(String name) {
		// Embedded backticks are doubled so a name cannot close the quoted identifier early; a
		// null name becomes the text null, giving `null`.
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}
	
	/*
	 * openConnection attempts to open a connection to the database
	 */
	private Connection openConnection (String db, String user, String pass) {
		//prepare the database url
		// server ends with a slash because the database name follows right after it.
		String server = "jdbc:mysql://" + Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.CALIBRATION_DATABASE_HOST) + "/";
		// Rows are counted with last() on forward-only result sets, which the driver allows with scrollTolerantForwardOnly.
		String url = server+db+"?user="+user+"&password="+pass+"&scrollTolerantForwardOnly=true";
		
		//prepare the connection object
    	Connection conn = null;
    	try {
			//try to open the connection to the database
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			// Any of the caught failures leaves conn null after the message is printed, and
			// callers then give up without retrying.
			conn = DriverManager.getConnection(url);
    	} catch (InstantiationException E) {
    		System.out.println("\nProblem: " + E.getMessage());
    	} catch (SQLException ex) {
    		// handle any errors
    		System.out.println("SQLException: " + ex.getMessage());
    		System.out.println("SQLState: " + ex.getSQLState());
    		System.out.println("VendorError: " + ex.getErrorCode());
    	} catch (IllegalAccessException E) {
    		System.out.println("\nAccess Problem: " + E.getMessage());
    	} catch (ClassNotFoundException CNFE) {
    		System.out.println("\nClass NOT found: " + CNFE.getMessage());
    	}
    	//return the connection, or null if it could not be opened
    	return conn;
	} /*End of openConnection()*/
	
	/*
	 * getID returns the ID for the specified table, col, and value
	 */
		public Integer getID(String table, String col, String val) {
		//prepare the sql query string for the read request
		final String GET_ID = "SELECT * FROM "+quoteIdentifier(table)+" where "+quoteIdentifier(col)+"=?";
		
		//prepare the connection, statement, and result set objects
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		//prepare the return value
		Integer id = null;
		
		//prepare the connection string
		final String CON_STRING = "ruskin_translation";
		final String USER = "translate";
		final String PASS = "DB_PASSWORD";
		
		//open the connection
		conn = openConnection(CON_STRING, USER, PASS);
		if (conn == null) {
			// Without a connection no ID can be read, so null is returned.
			return id;
		}
			try {
				try {
					//prepare the statement with the value bound as a parameter
					st = conn.prepareStatement(GET_ID);
					st.setString(1, val);
					rs = st.executeQuery();
					
					//move to the last entry and get the row number
					rs.last();
					// numRows holds the number of matching rows: last() moves to
					// the final row and getRow() gives its position, 0 when there are none, and
					// beforeFirst() rewinds for reading.
					Integer numRows = rs.getRow();
					rs.beforeFirst();
					
					//if the table has no matching rows return null
					if (numRows == 0) {
						// Returning here still runs the finally block below, so the result set,
						// statement and connection are closed.
						return id;
					}
					if(numRows >= 1){
						rs.first();
						// With SELECT * this reads the table's first column from the first match,
						// so the ID must be the first column; any further matches are ignored.
						id = rs.getInt(1);
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
							System.out.println("SQLException: " + e.getMessage());
						}
						rs = null;
					}
					if (st != null) {
						try {
							st.close();
						} catch (SQLException e) {
							System.out.println("SQLException: " + e.getMessage());
						}
						st = null;
					}
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException e1) {}
						conn = null;
					}
				}
			} catch (SQLException e) {
				System.out.println(e.getMessage());
			}
		return id;
		}/*End of getID()*/
	
	/*
	 * insertKey inserts a new key into the key table
	 */
	public void insertKey(String key, Integer pluginID, Integer pageID) {
		//prepare the sql query string for the insert request
		final String CREATE_KEY = "INSERT INTO ruskin_translation.translation (translationID, pluginID, pageID, keyValue, translation_en, translation_fr, translation_es, translation_zh, translation_pl, translation_ko, translation_de, translation_ru) VALUES(null,?,?,?,?,?,?,?,?,?,?,?)";
		
		//prepare the connection, statement, and result set objects
		Connection conn = null;
		PreparedStatement st = null;
		int rs = 0;
		
		//prepare the connection string
		final String CON_STRING = "ruskin_translation";
		final String USER = "translate";
		final String PASS = "DB_PASSWORD";
		
		//open the connection
		conn = openConnection(CON_STRING, USER, PASS);
		if (conn == null) {
			return;
		}
			try {
				try {
					st = conn.prepareStatement(CREATE_KEY);
					// pluginID.toString() throws NullPointerException on a null ID. That is not a
					// SQLException, so it propagates, after the finally block closes the statement
					// and connection.
					st.setString(1, pluginID.toString());
					st.setString(2, pageID.toString());
					st.setString(3, key);
					// Parameters 4 to 11 fill translation_en through translation_ru in column
					// order, each starting as an empty string.
					st.setString(4, "");
					st.setString(5, "");
					st.setString(6, "");
					st.setString(7, "");
					st.setString(8, "");
					st.setString(9, "");
					st.setString(10, "");
					st.setString(11, "");
				
					int rows = st.executeUpdate();
					System.out.println("Database Writer: " + rows + " row was inserted to the key table\n");
				} finally {
					if (st != null) {
						try {
							st.close();
						} catch (SQLException e) {
							System.out.println("SQLException: " + e.getMessage());
						}
						st = null;
					}
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException e1) {}
						conn = null;
					}
				}
			} catch (SQLException e) {
				System.out.println(e.getMessage());
			}
		}/*End of insertKey()*/
	
	/*
	 * updateTranslation updates a translation in the translation table
	 */
	public void updateTranslation(String translation, String key, String lang) {
		//prepare the sql query string for the update request
		final String UPDATE_TRANSLATION = "UPDATE ruskin_translation.translation SET " + quoteIdentifier("translation_" + lang) + "=? WHERE keyValue=?";
		
		//prepare the connection, statement, and result set objects
		Connection conn = null;
		PreparedStatement st = null;
		int rs = 0;
		
		//prepare the connection string
		final String CON_STRING = "ruskin_translation";
		final String USER = "translate";
		final String PASS = "DB_PASSWORD";
		
		//open the connection
		conn = openConnection(CON_STRING, USER, PASS);
		if (conn == null) {
			throw new IllegalStateException("No connection to the translation database");
		}
			try {
				try {
					st = conn.prepareStatement(UPDATE_TRANSLATION);
					st.setString(1, translation);
					st.setString(2, key);
				
					int rows = st.executeUpdate();
					System.out.println("Database Writer: " + rows + " row was inserted to the key table");
				} finally {
					if (st != null) {
						try {
							st.close();
						} catch (SQLException e) {
							System.out.println("SQLException: " + e.getMessage());
						}
						st = null;
					}
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException e1) {}
						conn = null;
					}
				}
			} catch (SQLException e) {
				System.out.println(e.getMessage());
				throw new IllegalStateException(e.getMessage(), e);
			}
		
	}/*End of updateTranslation()*/
	
	/*
	 * getTranslations returns all of the translations from the database for the specified language
	 */
	public Object[] getTranslations(String lang) {
		//prepare the array of translations
		Object[] DB_TRANS = null;
		//prepare databse stuff
		Statement st = null;
		ResultSet rs = null;
		Connection conn = null;
		String GET_TRANSLATIONS;
		//prepare connection details
		final String CON_STRING = "ruskin_translation";
		final String USER = "translate";
		final String PASS = "DB_PASSWORD";
		//prepare the lang string
		String DB_LANG_VAR = "translation_" + lang;
		String d = "";
		
		//prepare the connection
		conn = openConnection(CON_STRING, USER, PASS);
		if (conn == null) {
			return DB_TRANS;
		}
		
		try {
			try {
				GET_TRANSLATIONS = "SELECT * FROM ruskin_translation.translation ORDER BY translationID";
				//create the statement and query object
				st = conn.createStatement();
				rs = st.executeQuery(GET_TRANSLATIONS);

				//move to the last entry and get the row number
				rs.last();
				Integer numRows = rs.getRow();
				rs.beforeFirst();

				//if the table has no contents at all return null
				if (numRows == 0) {
					System.out.println("Retrieved " + numRows + " row(s) from the translations table\n");
					// An empty table gives null rather than an empty array, so callers must check
					// for null.
					DB_TRANS = null;
				} else {
					//initialise space for the translation object
					Object[] rows = new Object[numRows];
					// The loop runs exactly numRows times from the first row, so next() never
					// reads past the last row.
					rs.first();
					
					//populate the translation object
					for (int i = 0; i < numRows; i++) {
						// Each entry is {keyValue, pageID, pluginID, translation}. getInt gives 0
						// for a NULL ID.
						Object[] data = new Object[4];
						data[0] = rs.getString("keyValue");
						data[1] = rs.getInt("pageID");
						data[2] = rs.getInt("pluginID");
						// An unknown language names a column that does not exist. The SQLException
						// is only printed, and null is returned.
						data[3] = rs.getString(DB_LANG_VAR);
						rows[i] = data;
						rs.next();
					}
					DB_TRANS = rows;

				}
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						System.out.println("SQLException: " + e.getMessage());
					}
					rs = null;
				}
				if (st != null) {
					try {
						st.close();
					} catch (SQLException e) {
						System.out.println("SQLException: " + e.getMessage());
					}
					st = null;
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e1) {}
					conn = null;
				}
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
		//return the array of objects
		return DB_TRANS;
	}
	
	/*
	 * getTranslations overload
	 * retrieve the translations for a given language, plugin, and page combo
	 */
	public Object[] getTranslations(String lang, String plugin, String page) {
		//prepare the array of translations
		Object[] DB_TRANS = null;
		//prepare databse stuff
		Statement st = null;
		ResultSet rs = null;
		Connection conn = null;
		String GET_TRANSLATIONS;
		//prepare connection details
		final String CON_STRING = "ruskin_translation";
		final String USER = "translate";
		final String PASS = "DB_PASSWORD";
		//prepare the lang string
		String DB_LANG_VAR = "translation_" + lang;
		String d = "";
		
		//prepare the connection
		conn = openConnection(CON_STRING, USER, PASS);
		if (conn == null) {
			return DB_TRANS;
		}
		//get the page and plugin IDs
		Integer pageID = getID("page", "name", page);
		Integer pluginID = getID("plugin", "name", plugin);
		
		try {
			try {
				// The IDs are joined into the text rather than bound. If a name has no row, getID
				// returns null and the clause reads pageID=null, which matches no rows, so the
				// method returns null.
				GET_TRANSLATIONS = "SELECT keyValue, " + quoteIdentifier(DB_LANG_VAR) + " FROM ruskin_translation.translation WHERE pageID=" + pageID + " AND pluginID=" + pluginID + " ORDER BY keyValue"; 
				//create the statement and query object
				st = conn.createStatement();
				rs = st.executeQuery(GET_TRANSLATIONS);

				//move to the last entry and get the row number
				rs.last();
				Integer numRows = rs.getRow();
				rs.beforeFirst();

				//if the table has no contents at all return null
				if (numRows == 0) {
					System.out.println("Retrieved " + numRows + " row(s) from the translations table\n");
					DB_TRANS = null;
				} else {
					//initialise space for the translation object
					DB_TRANS = new Object[numRows];
					rs.first();
					
					//populate the translation object
					for (int i = 0; i < numRows; i++) {
						// Each entry is {keyValue, translation}, ordered by keyValue.
						Object[] data = new Object[2];
						data[0] = rs.getString("keyValue");
						data[1] = rs.getString(DB_LANG_VAR);
						DB_TRANS[i] = data;
						rs.next();
					}

				}
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						System.out.println("SQLException: " + e.getMessage());
					}
					rs = null;
				}
				if (st != null) {
					try {
						st.close();
					} catch (SQLException e) {
						System.out.println("SQLException: " + e.getMessage());
					}
					st = null;
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e1) {}
					conn = null;
				}
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
		//return the array of objects
		return DB_TRANS;
	}
	
	/*
	 * getPageNames returns the page names held in the ruskin_translation database
	 */
	public String[] getPageNames() {
		//prepare the sql query string for the read request
		final String GET_PAGES = "SELECT * FROM `page`";
		
		//prepare the connection, statement, and result set objects
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		
		//prepare return value
		String[] pages = null;
		
		//prepare the connection string
		final String CON_STRING = "ruskin_translation";
		final String USER = "translate";
		final String PASS = "DB_PASSWORD";
		
		//open the connection
		conn = openConnection(CON_STRING, USER, PASS);
		if (conn == null) {
			return pages;
		}
			try {
				try {
					//use an open statement to run the query
					st = conn.createStatement();
					rs = st.executeQuery(GET_PAGES);
					
					//move to the last entry and get the row number
					rs.last();
					Integer numPages = rs.getRow();
					rs.beforeFirst();
					
					//if the table has no contents at all return null
					if (numPages == 0) {
						// Returning here still runs the finally block, which closes the result
						// set, statement and connection. An empty page table gives null.
						return pages = null;
					}
					if(numPages >= 1){
						rs.first();
						pages = new String[numPages];
						for (int i = 0; i < numPages; i++) {
							// Only the name column is read; pages come back in the order the query
							// returns them.
							pages[i] = rs.getString("name");
							rs.next();
						}
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
							System.out.println("SQLException: " + e.getMessage());
						}
						rs = null;
					}
					if (st != null) {
						try {
							st.close();
						} catch (SQLException e) {
							System.out.println("SQLException: " + e.getMessage());
						}
						st = null;
					}
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException e1) {}
						conn = null;
					}
				}
			} catch (SQLException e) {
				System.out.println(e.getMessage());
			}
		return pages;
	}/*End of getPageNames()*/
	
	/*
	 * getPluginNames returns the plugin names held in the ruskin_translation database
	 */
	public String[] getPluginNames() {
		//prepare the sql query string for the read request
		final String GET_PLUGINS = "SELECT * FROM `plugin`";
		
		//prepare the connection, statement, and result set objects
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		
		//prepare return value
		String[] plugins = null;
		
		//prepare the connection string
		final String CON_STRING = "ruskin_translation";
		final String USER = "translate";
		final String PASS = "DB_PASSWORD";
		
		//open the connection
		conn = openConnection(CON_STRING, USER, PASS);
		if (conn == null) {
			return plugins;
		}
			try {
				try {
					//use an open statement to run the query
					st = conn.createStatement();
					rs = st.executeQuery(GET_PLUGINS);
					
					//move to the last entry and get the row number
					rs.last();
					// numPlugins counts plugin rows. An empty plugin table gives null, not an
					// empty array.
					Integer numPlugins = rs.getRow();
					rs.beforeFirst();
					
					//if the table has no contents at all return null
					if (numPlugins == 0) {
						return plugins = null;
					}
					if(numPlugins >= 1){
						rs.first();
						plugins = new String[numPlugins];
						for (int i = 0; i < numPlugins; i++) {
							plugins[i] = rs.getString("name");
							rs.next();
						}
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
							System.out.println("SQLException: " + e.getMessage());
						}
						rs = null;
					}
					if (st != null) {
						try {
							st.close();
						} catch (SQLException e) {
							System.out.println("SQLException: " + e.getMessage());
						}
						st = null;
					}
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException e1) {}
						conn = null;
					}
				}
			} catch (SQLException e) {
				System.out.println(e.getMessage());
			}
		return plugins;
	}/*End of getPluginNames()*/
	
	
	
}
