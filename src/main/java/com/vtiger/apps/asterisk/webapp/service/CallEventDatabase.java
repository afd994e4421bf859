/*
 * Stores Asterisk manager call events in a SQLite table and reads them back for call lookups and
 * recording links. getInstance creates one shared object whose constructor opens the database file
 * and creates the table and index when the table count is zero. handleEvent inserts a row for each
 * AgiEvent, keyed by a random uid, and later Dial, Bridge, Cdr, Hangup and Record events update
 * rows matched by Asterisk unique ids or by that uid. Every query runs on the same connection, and
 * prepare closes the previous prepared statement before making the next. close releases all of
 * this and clears the shared instance.
 */
package com.vtiger.apps.asterisk.webapp.service;

import com.vtiger.apps.asterisk.webapp.helpers.Log4jLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Level;

/**
 * 
 * This class is responsible for creating a database, table, and storing Asterisk
 * event information in the SQLITE Database
 * 
 *
 */
public class CallEventDatabase extends Log4jLogger {
	
	private String logTag = getClass().getSimpleName();
	/**
	 * Read once, when the instance is built; only the exact string "true" turns on logging of each
	 * statement with its values written inline.
	 */
	private String databaseLog=getProperty("DatabaseLog");
	/**
	 * Shared instance for getInstance. close() sets it back to null so that the next call
	 * opens a new connection.
	 */
	protected static CallEventDatabase instance = null;
	/**
	 * Loaded by name in the constructor so that DriverManager can resolve the jdbc:sqlite URL.
	 */
	static final String driverClass = "org.sqlite.JDBC";
	/**
	 * Static but rebuilt by every construction, for example a database path of /data gives
	 * jdbc:sqlite:/data/VtigerAsteriskWebapp.db.
	 */
	static String jdbcUrl;
	String sql;
	String errorText;
	/**
	 * Concatenated into every SQL statement below rather than bound as a parameter.
	 */
	String tableName = "vtiger_webapp_asterisk";
	String databaseName = "VtigerAsteriskWebapp";
	/**
	 * One connection, statement and result set per instance. Each query closes and replaces the
	 * previous statement and result set, and close() closes the objects held at that moment.
	 */
	Connection connection = null;
	Statement statement = null;
	PreparedStatement preparedStatement = null;
	ResultSet resultSet = null;

	/**
	 * Protected so that callers go through getInstance, which keeps the shared reference.
	 */
	protected CallEventDatabase() throws SQLException, ClassNotFoundException {

			
		String dbPath = getProperty("AsteriskAppDBPath");
		jdbcUrl = "jdbc:sqlite:" + dbPath + "/" + databaseName + ".db";
		// Throws ClassNotFoundException when the SQLite driver is not on the classpath, before any
		// connection is attempted.
		Class.forName(driverClass);
		connection = DriverManager.getConnection(jdbcUrl);
		logMessage(logTag, Level.INFO, "Database connection successfull");
		// This plain statement serves only countTables and createTable; the event and lookup
		// queries use prepared statements from prepare.
		statement = connection.createStatement();
		
		// countTables also returns 0 when its query fails, and createTable then runs.
		if (countTables() <= 0) {
			logMessage(logTag, Level.INFO, "Table does not exist....Creating table");
			try {
				createTable();
			} catch (SQLException ex) {
				// No instance is kept, so nothing could close the connection later.
				connection.close();
				throw ex;
			}
		}
		// With auto-commit on, each insert or update is committed by itself, so no change spans
		// two events.
		connection.setAutoCommit(true);
	}

	/**
	 * Returns the shared database instance, creating it on first use
	 * 
	 * @return - A database instance
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public static CallEventDatabase getInstance() throws SQLException, ClassNotFoundException {
		
		// When the constructor throws, instance stays null and the next call tries to open the
		// database again.
		if (instance == null) {
			instance = new CallEventDatabase();
		}
		return instance;
	}

	/**
	 * 
	 * Checks if table exists in the database
	 * 
	 * @return the number of tables with the table's name
	 */
	public int countTables() {
		
		int tableCount = 0;
		
		try {
			// Table names in sqlite_master are unique, so the single row holds 1 when the table
			// exists and 0 when it does not.
			resultSet = statement
					.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+tableName+"';");
			
			while (resultSet.next()) {
				tableCount = resultSet.getInt("count(*)");
			}
		} catch (SQLException ex) {
			// Errors are only logged, and the method returns 0, which makes the constructor try to
			// create the table.
			logMessage(logTag, Level.FATAL, null, ex);
		}catch (Exception e) {
			logMessage(logTag, Level.FATAL, null, e);
		}
		
		return tableCount;
	}

	/**
	 * Creates a table in the database if the table does not exist
	 * 
	 * @throws SQLException
	 */
	public void createTable() throws SQLException {

		// uid is the primary key and srcuid must be non-null, so every AgiEvent insert has to
		// supply both.
		this.statement.executeUpdate("CREATE TABLE IF NOT EXISTS "+tableName+" "
				+ "("+"uid varchar(255) PRIMARY KEY NOT NULL,"+"srcuid varchar(255) NOT NULL,"+"destuid varchar(255) DEFAULT NULL,"+"event varchar(50) DEFAULT NULL,"+"direction varchar(50) DEFAULT NULL,"+"channel varchar(255) DEFAULT NULL,"+"from_number varchar(255) DEFAULT NULL,"+"to_number varchar(255) DEFAULT NULL,"+"callertype varchar(100) DEFAULT NULL," +
						"starttime datetime DEFAULT NULL,"
				+"endtime datetime DEFAULT NULL,"
				+"totalduration int DEFAULT NULL,"
				+"context varchar(255) DEFAULT NULL,"
				+"bridged varchar(20) DEFAULT NULL,"
				+"state varchar(50) DEFAULT NULL,"
				+"callcause varchar(50) DEFAULT NULL,"
				+"recordingpath varchar(255) DEFAULT NULL,"
				+"recordingurl varchar(255) DEFAULT NULL);");
		
		// Indexes srcuid and destuid, the columns most of the update and lookup WHERE clauses
		// filter on.
		this.statement.executeUpdate("CREATE INDEX uniqueid_index ON " + tableName + " (srcuid, destuid);");
		logMessage(logTag, Level.INFO, "Table created successfully");
	}
	
	
	
	/**
	 *Handles the asterisk manager call events
	 * 
	 * @param asteriskCallEvent
	 */
	public void handleEvent(Map<String,String> asteriskCallEvent){
		

		// The event value picks the case, and an event with no matching case changes nothing; a
		// null value makes the String switch throw a NullPointerException to the caller.
		String event = asteriskCallEvent.get("event");

		switch (event) {
		
		case "AgiEvent":

			// A random UUID without its dashes, 32 hex characters, becomes the row key that
			// findUidByParty and RecordEvent later use.
			String uid = newUuid().replace("-", "");
			String channel = asteriskCallEvent.get("channel");
			// A channel such as SIP/1001-0000002a splits into "SIP" and "1001-0000002a", and the
			// part before the dash, 1001, is the peer.
			String[] channelData = channel.split("/");
			String actCaller = channelData[1];
			String[] actCallerParts = actCaller
					.split("-");
			actCaller = actCallerParts[0];
			String callerId = asteriskCallEvent.get("callerId");
			String direction = "";

			// The call counts as inbound when the channel's peer equals the callerId value, for
			// example peer 1001 with callerId 1001, and as outbound in every other case.
			if (actCaller.equals(callerId)) {
				direction = "inbound";
			} else {
				direction = "outbound";
			}

			try {

				// srcuid takes the Asterisk uniqueId, which the later events use to find this row.
				sql=("INSERT INTO " + tableName + "(uid,srcuid,event,channel,from_number,context,callertype,direction) "
						+ "VALUES(?,?,?,?,?,?,?,?);");

				preparedStatement = prepare(sql);

				preparedStatement.setString(1,uid);
				preparedStatement.setString(2,asteriskCallEvent.get("uniqueId"));
				preparedStatement.setString(3,event);
				preparedStatement.setString(4,channel);
				preparedStatement.setString(5,asteriskCallEvent.get("callerIdNumber"));
				preparedStatement.setString(6,asteriskCallEvent.get("context"));
				// callertype records the channel technology, the part before the first slash.
				preparedStatement.setString(7,channelData[0]);
				preparedStatement.setString(8,direction);

				preparedStatement.execute();
				
				// Builds an unquoted copy of the statement with its values for the log only; the
				// database sees only the bound statement above.
				if(databaseLog.equals("true")){
					sql=("INSERT INTO " + tableName + "(uid,srcuid,event,channel,from_number,context,callertype,direction) "
					+ "VALUES(" + uid + "," + asteriskCallEvent.get("uniqueId") + "," + event + "," + channel + "," + asteriskCallEvent.get("callerIdNumber")
					+ "," + asteriskCallEvent.get("context") + "," + channelData[0] + "," + direction + ");");
					logMessage(logTag, Level.INFO, sql);
				}
				
				logMessage(logTag, Level.INFO, "Successfully inserted data" + " -> " + event);
				
			} catch (SQLException ex) {
				// Failures are logged and not rethrown, so the event is dropped and the caller
				// carries on.
				logMessage(logTag, Level.FATAL, null, ex);
			} catch (Exception e) {
				logMessage(logTag, Level.FATAL, null, e);
			}

			break;
		
		case "DialEvent":

			// Each case reads its own key spellings, such as srcuniqueid here against uniqueId in
			// AgiEvent, so the map must use exactly these keys.
			String srcUniqueId = asteriskCallEvent.get("srcuniqueid");
			String destUniqueId = asteriskCallEvent.get("destuniqueid");
			String destination = asteriskCallEvent.get("destination");
			// A destination such as SIP/1002-0000002b gives the party 1002.
			String destParty = destination.split("/")[1].split("-")[0];
			try {

				// Updates every row whose srcuid matches and replaces from_number with the dial
				// event's callerid.
				sql=("UPDATE " + tableName + " SET destuid = ?, "
						+ "from_number =?, to_number = ? WHERE "
						+ "srcuid = ? ;");
				
				preparedStatement = prepare(sql);
				
				preparedStatement.setString(1, destUniqueId);
				preparedStatement.setString(2, asteriskCallEvent.get("callerid"));
				preparedStatement.setString(3, destParty);
				preparedStatement.setString(4, srcUniqueId);
				
				preparedStatement.executeUpdate();
				
				if(databaseLog.equals("true")){
					sql=("UPDATE " + tableName + " SET destuid = " + destUniqueId + " ,from_number ="
																								+ asteriskCallEvent.get("callerid") + ", to_number = " + destParty + " WHERE "
																								+ "srcuid = " + srcUniqueId + " ; ");
					logMessage(logTag, Level.INFO, sql);
				}
				logMessage(logTag, Level.INFO, "Updating of data successfull -> "+event);
			} catch (SQLException ex) {
				logMessage(logTag, Level.FATAL, null, ex);
			} catch (Exception e) {
				logMessage(logTag, Level.FATAL, null, e);
			}

			break;
		
		case "BridgeEvent":

			// uniqueid1 finds the row by srcuid, and uniqueid2 is stored as the other leg's
			// destuid.
			String uid1 = asteriskCallEvent.get("uniqueid1");
			String uid2 = asteriskCallEvent.get("uniqueid2");
			String callerId1 = asteriskCallEvent.get("callerid1");
			String callerId2 = asteriskCallEvent.get("callerid2");

			try {

				sql=("UPDATE " + tableName + " SET destuid = ?, "
						+ "from_number = ?, to_number = ?, event = ?, bridged = ? WHERE "
						+ "srcuid = ?;");
				
				preparedStatement = prepare(sql);
				preparedStatement.setString(1, uid2);
				preparedStatement.setString(2, callerId1);
				preparedStatement.setString(3, callerId2);
				preparedStatement.setString(4, event);
				preparedStatement.setString(5, asteriskCallEvent.get("bridgestate"));
				preparedStatement.setString(6, uid1);
				
				preparedStatement.executeUpdate();
				
				if(databaseLog.equals("true")){
					sql=("UPDATE " + tableName + " SET destuid = " + uid2 + ", "
							+ "from_number = " + callerId1 + ", to_number = " + callerId2 + ", "
							+ "event = " + event + ", bridged = " + asteriskCallEvent.get("bridgestate") + ""
							+ " WHERE srcuid = " + uid1 + ";");
					logMessage(logTag, Level.INFO, sql);
				}
				logMessage(logTag, Level.INFO, "Updating of data successfull -> "+event);
				
				
			} catch (SQLException ex) {
				logMessage(logTag, Level.FATAL, null, ex);
			} catch (Exception e) {
				logMessage(logTag, Level.FATAL, null, e);
			}

			break;
		
		case "CdrEvent":
			
			// Matching both srcuid and channel limits the update to the row inserted for that
			// channel's AgiEvent.
			String uniqueId = asteriskCallEvent.get("uniqueid");
			String cdrChannel = asteriskCallEvent.get("channel");
			try {

				sql=("UPDATE " + tableName + " SET endtime = ?, "
						+ "starttime = ?, totalduration=?, event=? ,"
						+ "from_number =?, to_number = ? WHERE "
						+ "srcuid = ? AND channel = ? ;");
				
				preparedStatement = prepare(sql);
				preparedStatement.setString(1, asteriskCallEvent.get("endtime"));
				preparedStatement.setString(2, asteriskCallEvent.get("starttime"));
				// Bound as text; the int column's integer affinity in SQLite stores numeric text
				// such as 42 as the integer 42.
				preparedStatement.setString(3, asteriskCallEvent.get("duration"));
				preparedStatement.setString(4, event);
				preparedStatement.setString(5, asteriskCallEvent.get("src"));
				preparedStatement.setString(6, asteriskCallEvent.get("destination"));
				preparedStatement.setString(7, uniqueId);
				preparedStatement.setString(8, cdrChannel);
				
				preparedStatement.executeUpdate();

				if(databaseLog.equals("true")){
					sql=("UPDATE " + tableName + " SET endtime = " + asteriskCallEvent.get("endtime") + ", "
							+ "starttime = " + asteriskCallEvent.get("starttime") + ", totalduration= " + asteriskCallEvent.get("duration") + ", "+ "event=" + event + " ," + "from_number ="
							+ asteriskCallEvent.get("src") + ", to_number = " + asteriskCallEvent.get("destination") + " WHERE srcuid = " + uniqueId + " "
							+ "AND channel = " + cdrChannel + " ;");
					logMessage(logTag, Level.INFO, sql);
				}
				logMessage(logTag, Level.INFO, "Updating of data successfull -> "+event);
				
			} catch (SQLException ex) {
				logMessage(logTag, Level.FATAL, null, ex);
			} catch (Exception e) {
				logMessage(logTag, Level.FATAL, null, e);
			}

			break;
		
		case "HangupEvent":
			
			String uniqueidHungup = asteriskCallEvent.get("uniqueid");
			try {
				
				// A hangup may come from either leg, so the uniqueid is matched against both
				// srcuid and destuid.
				sql=("UPDATE " + tableName + " SET callcause = ?, event = ? WHERE "
						+ "srcuid = ? OR destuid = ?;");
				
				preparedStatement = prepare(sql);				
				preparedStatement.setString(1, asteriskCallEvent.get("causetxt"));
				preparedStatement.setString(2, event);
				preparedStatement.setString(3, uniqueidHungup);
				preparedStatement.setString(4, uniqueidHungup);
				
				preparedStatement.executeUpdate();
				
				if(databaseLog.equals("true")){
					sql=("UPDATE " + tableName + " SET callcause = " + asteriskCallEvent.get("causetxt") + ", event = " + event + " WHERE "
							+ "srcuid = " + uniqueidHungup + " OR destuid = " + uniqueidHungup + ";");
					logMessage(logTag, Level.INFO, sql);
				}
				logMessage(logTag, Level.INFO, "Updating of data successfull -> "+event);
			} catch (SQLException ex) {
				logMessage(logTag, Level.FATAL, null, ex);
			} catch (Exception e) {
				logMessage(logTag, Level.FATAL, null, e);
			}

			break;
		
		case "RecordEvent":
			
			
			// callUUID is the generated row uid, not an Asterisk unique id, so this update matches
			// on the uid column.
			String callUUID = asteriskCallEvent.get("callUUID");

			try {
				
				sql="UPDATE " + tableName + " SET recordingpath = ?, recordingurl = ? WHERE uid = ?;";
				
				
				preparedStatement = prepare(sql);				
				// The event's recordingurl value goes into recordingpath, and recordingurl gets
				// the built link, which is null when recording is off.
				preparedStatement.setString(1, asteriskCallEvent.get("recordingurl"));
				preparedStatement.setString(2, buildRecordingUrl(callUUID));
				preparedStatement.setString(3, callUUID);		
				
				preparedStatement.executeUpdate();
				
				if(databaseLog.equals("true")){
					sql="UPDATE " + tableName + " SET recordingpath = " + asteriskCallEvent.get("recordingurl") + ", "
							+ "recordingurl = " + buildRecordingUrl(callUUID) + "WHERE uid = " + callUUID + ";";
					logMessage(logTag, Level.INFO, sql);
				}
				
				logMessage(logTag, Level.INFO, "Updating of data successfull -> "+event);
					

			} catch (SQLException ex) {
				logMessage(logTag, Level.FATAL, null, ex);
			} catch (Exception e) {
				logMessage(logTag, Level.FATAL, null, e);
			}

			break;
		default:

		}
	
	}
	

	/**
	 * Generates a Random UUID
	 * 
	 * @return UUID
	 */
	public String newUuid() {
		// A random, version 4 UUID in its 36-character dashed form.
		return UUID.randomUUID().toString();
	}

	
	
	/**
	 * Finds the unique id associated with user extension
	 * 
	 * @param party
	 *            - the extension presently on a call
	 * @return - The unique id associated with this extension
	 */
	public String findUidByParty(String party) {

		// Stays empty when no row matches; when several rows match, the loop keeps the uid of the
		// last one returned.
		String uid = "";

		try {
			// The argument is compared with the srcuid and destuid columns, which hold Asterisk
			// unique ids.
			sql=("SELECT uid FROM " + tableName + " "
					+ "WHERE srcuid = ?"
					+ " OR destuid = ?;");

			preparedStatement = prepare(sql);
			
			preparedStatement.setString(1,party);
			preparedStatement.setString(2,party);
			
			resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				uid = resultSet.getString("uid");
			}
			
			if(databaseLog.equals("true")){
				sql=("SELECT uid FROM " + tableName + " "
													+"WHERE srcuid =" +party+" OR destuid =" +party+";");
				logMessage(logTag, Level.INFO, sql);
			}
		} catch (SQLException ex) {
			logMessage(logTag, Level.FATAL, null, ex);
		} catch (Exception e) {
			logMessage(logTag, Level.FATAL, null, e);
		}
		
		return uid;
	}

	/**
	 * Queries the database for the information linked to recording
	 * 
	 * @param uid
	 *            - The unique id of the call
	 * @return
	 * 			Returns the recording url and path as an array
	 */
	public String[] getRecordingInfo(String uid) {

		// Both stay empty when no row has this uid, and uid is the primary key, so at most one row
		// is read.
		String recordingUrl = "", recordingPath = "";

		try {

			sql = "SELECT recordingpath, recordingurl FROM " + tableName + " WHERE uid = ? ;";
			
			preparedStatement = prepare(sql);
			preparedStatement.setString(1, uid);
			
			resultSet = preparedStatement.executeQuery();
			
			while (resultSet.next()) {
				recordingUrl = resultSet.getString("recordingurl");
				recordingPath = resultSet.getString("recordingpath");
			}
			if(databaseLog.equals("true")){
				sql="SELECT recordingpath, recordingurl from " + tableName + " WHERE uid = '" + uid + "';";
				logMessage(logTag, Level.INFO, sql);
			}
		} catch (Exception e) {
			logMessage(logTag, Level.FATAL, null, e);
		}
		// Index 0 holds the URL and index 1 the path; a column that is NULL in the row comes back
		// as null.
		return new String[] { recordingUrl, recordingPath };
	}

	/**
	 * Generates a recording url or returns null if Recording has not been enabled
	 * 
	 * @param	uid -The unique id of the call
	 * @return String
	 * 			The url to the recorded call
	 */
	public String buildRecordingUrl(String uid) {

		// Only the exact value "true" enables recording links; any other value returns null.
		String recording = getProperty("Recording");
		String recordurl = null;

		if (recording.equals("true")) {

			String serverIpAddress = getProperty("AsteriskServerIP");
			String publicIpAddress = getProperty("AsteriskServerPublicIP");
			String appPort = getProperty("ServerPort");
			String baseUrl = "http://" + serverIpAddress;
			
			if (!publicIpAddress.equals("null") && !publicIpAddress.equals("")) {

				if (publicIpAddress.startsWith("http")
						|| publicIpAddress.startsWith("https")) {
					baseUrl = publicIpAddress;
				} else {
					baseUrl = "http://" + publicIpAddress;
				}
			}
			
			recordurl = baseUrl + ":" + appPort + "/recording?id=" + uid;

			logMessage(logTag, Level.INFO, "Recording URL:" +recordurl);
		}

		return recordurl;
	}

	/**
	 * Finds the column value of a uid
	 * 
	 * @param uid
	 *            - The call's unique id
	 * @param column
	 * 
	 * @return String - The column value
	 */
	public String getColumn(String uid, String column) {

		String columnVal = "";

		try {

			// Only uid is bound; the column name is placed into the SQL text and is also the label
			// read from the result.
			sql = "SELECT " + column + " FROM " + tableName + " WHERE uid = ? ;";
			
			preparedStatement = prepare(sql);
			preparedStatement.setString(1, uid);
			resultSet = preparedStatement.executeQuery();
			
			// Reads the first row only and returns an empty string when none matches.
			if (resultSet.next()) {
				columnVal = resultSet.getString(column);
			}

			if(databaseLog.equals("true")){
				sql="SELECT "+column+" FROM " + tableName + " WHERE uid = '" + uid + "';";
				logMessage(logTag, Level.INFO, sql);
			}
		} catch (Exception e) {
			logMessage(logTag, Level.FATAL, null, e);
		}
		return columnVal;
	}


	/**
	 * Closes the statement of the previous query, and with it its result set, then prepares sql.
	 * 
	 * @param sql
	 *            - the statement to prepare
	 * @return the prepared statement, which the next call closes in turn
	 * @throws SQLException
	 */
	PreparedStatement prepare(String sql) throws SQLException {
		// Closing the old statement also closes any result set it produced, so each query's
		// results must be read before the next prepare.
		if (preparedStatement != null) {
			preparedStatement.close();
		}
		return connection.prepareStatement(sql);
	}

	/**
	 * A method to close the database connection
	 */
	public void close() {
		
		try {
			
			// Closes the objects the fields hold at this moment, even though prepare may already
			// have closed some of them.
			if (preparedStatement != null) {
				preparedStatement.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (resultSet != null) {
				resultSet.close();
			}
			if (connection != null) {
				connection.close();
				// Cleared only when a connection existed, so the next getInstance builds a fresh
				// object; references taken earlier still point at this closed one.
				instance=null;
			}

			logMessage(logTag, Level.INFO, "Closed database connections Succesfully");
						
		} catch (SQLException ex) {
			logMessage(logTag, Level.FATAL, null, ex);
		} catch (Exception e) {
			logMessage(logTag, Level.FATAL, null, e);
		}
	}
}
