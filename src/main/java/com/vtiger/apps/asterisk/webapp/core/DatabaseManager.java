package com.vtiger.apps.asterisk.webapp.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Level;

import com.vtiger.apps.asterisk.webapp.helpers.LoggingHelper;

/**
 * Asterisk database manager is a database handler for managing asterisk access to the database backend.
 * The class is a Singleton.
 */
public class DatabaseManager extends LoggingHelper {
	private String className = this.getClass().getSimpleName();
	/**
	 * Read once per instance. An absent DatabaseLog makes the equals checks below throw after the
	 * statement has already run, and the surrounding catch logs it.
	 */
	private String sqlLogEnabled = getSetting("DatabaseLog");
	// Variable for the singleton pattern
	protected static DatabaseManager instance = null;
	// JDBC driver name and database URL
	static final String JDBC_DRIVER = "org.sqlite.JDBC";
	/**
	 * Static, so it is rewritten every time a new instance is built.
	 */
	static String jdbcUrl;

	String sql;
	String extraText;
	String tableName = "vtiger_webapp_asterisk"; // Base RDBMS table for the application
	String databaseName = "VtigerAsteriskWebapp";// Database responsible for persisting call data
	Connection connection = null;
	Statement statement = null;
	PreparedStatement preparedStatement = null;
	ResultSet resultSet = null;

	/**
	 * Initialises the database connection for Asterisk to manipulate it.
	 * @throws SQLException if the database cannot be opened or the table cannot be created
	 * @throws ClassNotFoundException if the JDBC driver cannot be loaded
	 */
	protected DatabaseManager() throws SQLException, ClassNotFoundException  {

		String path = getSetting("AsteriskAppDBPath");// Obtain Asterisk application root of the database absolute path.
		// For example, path /data gives "jdbc:sqlite:/data/VtigerAsteriskWebapp.db".
		jdbcUrl = "jdbc:sqlite:"+path +"/"+ databaseName + ".db";// Build database URL.

		// Open connection with Asterisk - Load the corresponding DB driver.
		Class.forName(JDBC_DRIVER);
		connection = DriverManager.getConnection(jdbcUrl);
		log(className,Level.INFO,"Database connection successfull");

		statement = connection.createStatement();

		// Create a Table if no tables exist.
		if(this.countTables()<=0) {
			log(className,Level.INFO,"Table does not exist....Creating table");
			this.createTable();
		}
		// Set auto commit to true
		connection.setAutoCommit(true);
	}

	/**
	 * Returns database manager instance and creates if doesn't exist.
	 * @return instance of the class
	 */
	public static DatabaseManager getInstance() throws SQLException, ClassNotFoundException{
		// closeConnections sets instance back to null, so the next call opens a new connection.
		if(instance == null)
			instance = new DatabaseManager();
		return instance;
	}

	/**
	 * Fetches number of tables with the application's table name.
	 * @return number of such tables that exist in the system.
	 */
	// FOR SQLITE DATABASE ------------>
	public int countTables(){
		int count = 0;
		try {
			// getInt below reads the column by the label "count(*)", so the select expression and
			// that label must match.
			resultSet = statement.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+tableName+"';");
			while(resultSet.next()) {
				count = resultSet.getInt("count(*)");
			}			
		} catch (SQLException se) {
			// Handle errors for JDBC
			logException(className,Level.FATAL,null,se);
		} catch (Exception e) {
			logException(className,Level.FATAL,null,e);		
		}
		return count;
	}

	/**
	 * Creates the main table for storing data.
	 */
	public void createTable() throws SQLException {
		// uid is unique and srcuid is NOT NULL, so an AgiEvent insert without a uniqueId fails.
		statement.executeUpdate("CREATE TABLE IF NOT EXISTS "+tableName+" (uid varchar(255) PRIMARY KEY NOT NULL,"
				+ "srcuid varchar(255) NOT NULL,"
				+ "destuid varchar(255) DEFAULT NULL,"
				+ "event varchar(50) DEFAULT NULL,"
				+ "direction varchar(50) DEFAULT NULL,"
				+ "channel varchar(255) DEFAULT NULL,"
				+ "from_number varchar(255) DEFAULT NULL,"
				+ "to_number varchar(255) DEFAULT NULL,"
				+ "callertype varchar(100) DEFAULT NULL,"
				+ "starttime datetime DEFAULT NULL,"
				+ "endtime datetime DEFAULT NULL,"
				+ "totalduration int DEFAULT NULL,"
				+ "context varchar(255) DEFAULT NULL,"
				+ "bridged varchar(20) DEFAULT NULL,"
				+ "state varchar(50) DEFAULT NULL,"
				+ "callcause varchar(50) DEFAULT NULL,"
				+ "recordingpath varchar(255) DEFAULT NULL,"
				+ "recordingurl varchar(255) DEFAULT NULL);");
		
		// srcuid leads the index, which serves the WHERE srcuid lookups.
		statement.executeUpdate("CREATE INDEX uniqueid_index ON "+ tableName +" (srcuid, destuid);");
		log(className,Level.INFO,"Table created successfully");
	}

	/**
	 * Handles the various events from the Asterisk Listener and uses them to manipulate the database contents.
	 * @param event the Asterisk Event Manager.
	 */
	public void handleEvent(Map<String, String> event) {
		String type,direction; 
		type = event.get("event");
		// A null event type throws from the switch and escapes this method. Unknown types change
		// nothing.
		switch(type) {

		case "AgiEvent":
			// UUID text without its 4 dashes leaves 32 hex characters.
			String uid = generateUuid().replace("-","");
			String channel = event.get("channel");
			// For channel "SIP/101-0000001a", parts[0] is "SIP" and endpoint is "101". This runs
			// before the try, so a channel without "/" makes the exception escape handleEvent.
			String[] parts = channel.split("/");
			String extension = parts[1];
			String[] ext = extension.split("-");
			String endpoint = ext[0];
			String callerid = event.get("callerId");
			// With the channel above, callerId "101" gives inbound and any other value gives
			// outbound.
			if(endpoint.equals(callerid)) { // check if both callerid and extension exist in order to determine direction
				direction = "inbound";
			}else {
				direction = "outbound";
			}
			try {
				sql = "INSERT INTO "+tableName+"(uid,srcuid,event,channel,from_number,context,callertype,direction) "
						+ "VALUES(?,?,?,?,?,?,?,?);";
				// Create a prepared statement with AGI data					
				preparedStatement = prepare(sql);
				preparedStatement.setString(1, uid);
				preparedStatement.setString(2, event.get("uniqueId"));
				preparedStatement.setString(3, type);
				preparedStatement.setString(4, channel);
				preparedStatement.setString(5, event.get("callerIdNumber"));
				preparedStatement.setString(6, event.get("context"));
				preparedStatement.setString(7, parts[0]);
				preparedStatement.setString(8, direction);

				preparedStatement.execute();
				
				// Show SQL Query if EnableSQL true in webapp properties file 
				if(sqlLogEnabled.equals("true")) {
					// This text is only logged and is built without quoting.
					sql = "INSERT INTO "+tableName+"(uid,srcuid,event,channel,from_number,context,callertype,direction) "
							+ "VALUES("+uid+","+event.get("uniqueId")+","+
							type+","+ channel+","+event.get("callerIdNumber")+","+event.get("context")+","+parts[0]+","+direction+");";
					log(className,Level.INFO,sql);
				}
				log(className,Level.INFO,"Successfully inserted data -> "+type);
			} catch (SQLException se) {
				// Handle errors for JDBC
				logException(className,Level.FATAL,null,se);
			} catch (Exception e) {
				logException(className,Level.FATAL,null,e);				
			} break;

		case "BridgeEvent":
			// Keys are lowercase here, as the servlet forwards them. bridged receives bridgestate,
			// which the servlet's NO ANSWER check reads, and an absent bridgestate stores NULL.
			String src_uid = event.get("uniqueid1");
			String dest_uid = event.get("uniqueid2");
			String fromNumber = event.get("callerid1");
			String destNumber = event.get("callerid2");
			try {
				sql = "UPDATE "+tableName+" SET destuid = ?, from_number = ?, "
						+ "to_number = ?, event = ?, bridged = ? WHERE srcuid = ?;";

				preparedStatement = prepare(sql);
				preparedStatement.setString(1, dest_uid);
				preparedStatement.setString(2, fromNumber);
				preparedStatement.setString(3, destNumber);
				preparedStatement.setString(4, type);
				preparedStatement.setString(5, event.get("bridgestate"));
				preparedStatement.setString(6, src_uid);

				preparedStatement.executeUpdate();
				// Show SQL Query if EnableSQL true in webapp properties file 
				if(sqlLogEnabled.equals("true")) {
					sql = "UPDATE "+tableName+" SET destuid = "+dest_uid+
							", from_number = "+fromNumber+", to_number = "+destNumber+", event = "+type+
							", bridged = "+event.get("bridgestate")+" WHERE srcuid = "+src_uid+";";
					log(className,Level.INFO,sql);
				}
				log(className,Level.INFO,"Updating of data successfull -> "+type);
			} catch (SQLException se) {
				// Handle errors for JDBC
				logException(className,Level.FATAL,null,se);			
			} catch (Exception e) {
				logException(className,Level.FATAL,null,e);
			} break;

		case "HangupEvent":String uid2;
		if((event.get("uniqueid")) == null) {
			uid2 = event.get("linkedId");
		}else {
			uid2 = event.get("uniqueid");
		} try {
			sql = "UPDATE "+tableName+" SET callcause = ?, event = ? "
					+"WHERE srcuid = ? OR destuid = "+"?;";
			preparedStatement = prepare(sql);
			preparedStatement.setString(1, event.get("causetxt"));
			preparedStatement.setString(2, type);
			preparedStatement.setString(3, uid2);
			preparedStatement.setString(4, uid2);
			preparedStatement.executeUpdate();
			
			// Show SQL Query if EnableSQL true in webapp properties file 
			if(sqlLogEnabled.equals("true")) {
				sql = "UPDATE "+tableName+" SET callcause = "+event.get("causetxt")+", event = "+type+
						" WHERE srcuid = "+uid2+" OR destuid = "+uid2+";";
				log(className,Level.INFO,sql);
			}
			log(className,Level.INFO,"Updating of data successfull -> "+type);
		} catch (SQLException se) {
			// Handle errors for JDBC
			logException(className,Level.FATAL,null,se);				
		} catch (Exception e) {
			logException(className,Level.FATAL,null,e);
		}break;

		case "RecordEvent": //{callUUID=1599760578.494664, recordingurl=/var/spool/asterisk/monitor/out-1599760578.494664.wav}
		try {
			String callUUID = event.get("callUUID");
			sql = "UPDATE "+tableName+" SET recordingpath = ?, recordingurl = ? WHERE uid = ?;";
			preparedStatement = prepare(sql);
			preparedStatement.setString(1, event.get("recordingurl"));
			// buildRecordingUrl returns null when Recording is not "true", so recordingurl is then
			// stored as NULL.
			preparedStatement.setString(2, buildRecordingUrl(callUUID));
			preparedStatement.setString(3, callUUID);
			
			preparedStatement.executeUpdate();
			// Show SQL Query if EnableSQL true in webapp properties file 
			if(sqlLogEnabled.equals("true")) {
				sql = "UPDATE "+tableName+" SET recordingpath = "+event.get("recordingurl")+", recordingurl = "+
						buildRecordingUrl(callUUID) +"WHERE uid = "+callUUID+";";
				log(className,Level.INFO,sql);
			}
			log(className,Level.INFO,"Updating of data successfull -> "+type);
		} catch (SQLException se) {
			// Handle errors for JDBC
			logException(className,Level.FATAL,null,se);		
		} catch (Exception e) {
			logException(className,Level.FATAL,null,e);
		} break;

		case "DialEvent":
			String source_uid = event.get("uniqueId"); // primary caller id
			String destUid = event.get("destUniqueId"); // second extension, called as an outgoing call from pbx
			// For destination "SIP/102-0000001b", the stored to_number is "102". This runs before
			// the try, so a missing destination escapes handleEvent.
			String[] outgoing = event.get("destination").split("/");
			String[] dest = outgoing[1].split("-");
			String destination = dest[0];
			try {
				sql = "UPDATE "+tableName+" SET destuid = ?, from_number =?, to_number = ? WHERE srcuid = ? ;";
				preparedStatement = prepare(sql);
				preparedStatement.setString(1, destUid);
				preparedStatement.setString(2, event.get("callerid"));
				preparedStatement.setString(3, destination);
				preparedStatement.setString(4, source_uid);

				preparedStatement.executeUpdate();
				
				// Show SQL Query if EnableSQL true in webapp properties file 
				if(sqlLogEnabled.equals("true")) {
					sql = "UPDATE "+tableName+" SET destuid = "+destUid+" ,from_number ="+event.get("callerid")+
							", to_number = "+destination+" WHERE srcuid = "+source_uid+" ; ";
					log(className,Level.INFO,sql);
				}
				log(className,Level.INFO,"Updating of data successfull -> "+type);
			} catch (SQLException se) {
				// Handle errors for JDBC
				logException(className,Level.FATAL,null,se);	
			} catch (Exception e) {
				logException(className,Level.FATAL,null,e);					
			} break;

		case "CdrEvent": // keys used: uniqueid, channel, starttime, endtime, duration, src, destination
			String sourceUid = event.get("uniqueid");
			String cdrChannel = event.get("channel");
			try {
				// Both srcuid and channel must match, so only the row for the originating channel
				// is updated.
				sql = "UPDATE "+tableName+" SET endtime = ?, starttime = ?, totalduration=?, event=? "
						+ ",from_number =?, to_number = ? WHERE srcuid = ? AND channel = ? ;";
				preparedStatement = prepare(sql);
				preparedStatement.setString(1, event.get("endtime"));
				preparedStatement.setString(2, event.get("starttime"));
				preparedStatement.setString(3, event.get("duration"));
				preparedStatement.setString(4, type);
				preparedStatement.setString(5, event.get("src"));
				preparedStatement.setString(6, event.get("destination"));
				preparedStatement.setString(7, sourceUid);
				preparedStatement.setString(8, cdrChannel);

				preparedStatement.executeUpdate();
				// Show SQL Query if EnableSQL true in webapp properties file 
				if(sqlLogEnabled.equals("true")) {
					sql = "UPDATE "+tableName+" SET endtime = "+event.get("endtime") + ", starttime = "+event.get("starttime")+", totalduration= "+event.get("duration")+", event="+
							type+" ,from_number ="+event.get("src")+", to_number = "+
							event.get("destination")+" WHERE srcuid = "+sourceUid+" AND channel = "+cdrChannel+" ;";
					log(className,Level.INFO,sql);
				}
				log(className,Level.INFO,"Updating of data successfull -> "+type);
			} catch (SQLException se) {
				// Handle errors for JDBC
				logException(className,Level.FATAL,null,se);						
			} catch (Exception e) {
				logException(className,Level.FATAL,null,e);							
			} break;

		}
	}


	/**
	 * Generates a unique identifier for an AGI event when an incoming/outgoing call is triggered.
	 * @return uuid generated.
	 */
	public String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Finds the primary identifier in case a secondary is given.
	 * @param uniqueId secondary identifier.
	 * @return uid / primary identifier.
	 */
	public String findUid(String uniqueId){
		String field="uid";String uid = "";
		try {
			sql = "SELECT "+field+" FROM "+tableName+" WHERE srcuid = ? OR destuid = ?;";
			preparedStatement = prepare(sql);
			preparedStatement.setString(1, uniqueId);
			preparedStatement.setString(2, uniqueId);
			resultSet = preparedStatement.executeQuery();
			// The last matching row wins. The result is "" when nothing matches.
			while(resultSet.next()) {
				uid = resultSet.getString(field);
			}
			// Show SQL Query if EnableSQL true in webapp properties file 
			if(sqlLogEnabled.equals("true")) {
				sql = "SELECT "+field+" FROM "+tableName+" WHERE srcuid ="+uniqueId+ " OR destuid ="+uniqueId+";";
				log(className,Level.INFO,sql);
			}
		} catch (SQLException se) {
			// Handle errors for JDBC
			logException(className,Level.FATAL,null,se);		
		} catch (Exception e) {
			logException(className,Level.FATAL,null,e);					
		}
		return uid;
	}

	/**
	 * Fetches information/recording of call from the database.
	 * @param uid normally used to reference a particular row.
	 * @return 2 string values corresponding to recording url and path.
	 */
	public String[] getRecordingInfo(String uid) {
		String field1 = "recordingurl";
		String field2 = "recordingpath";
		String recordingurl = "";
		String recordingpath = "";
		try {
			sql = "SELECT "+field2+", "+ field1 +" FROM "+tableName+" WHERE uid = ? ;";
			preparedStatement = prepare(sql);
			preparedStatement.setString(1, uid);
			resultSet = preparedStatement.executeQuery();
			// uid is the primary key, so at most one row is read.
			while(resultSet.next()) {
				recordingurl = resultSet.getString(field1);
				recordingpath = resultSet.getString(field2);
			}
			// Show SQL Query if EnableSQL true in webapp properties file 
			if(sqlLogEnabled.equals("true")) {
				sql = "SELECT "+field2+", "+ field1+" "+"from "+tableName +" "+"WHERE uid = '"+uid+"';";
				log(className,Level.INFO,sql);
			}
		} catch(Exception e) {
			logException(className,Level.FATAL,null,e);					
		}
		// Index 0 is the URL and index 1 is the path. Both are "" when the row is missing.
		return new String[] {recordingurl,recordingpath};		
	}

	/**
	 * Builds the recording url for HTTP access.
	 * @return recordingUrl 
	 */
	public String buildRecordingUrl(String uId) {
		String recordingUrl = null;
		// The Recording setting must be present; any value other than "true" returns null.
		String isRecordingEnabled = getSetting("Recording");

		if(isRecordingEnabled.equals("true")) {                          
			String asteriskServerIp = getSetting("AsteriskServerIP");
			String asteriskServerpublicIp = getSetting("AsteriskServerPublicIP");
			String serverPort = getSetting("ServerPort");

			String host = "http://"+asteriskServerIp;

			// The text "null" or an empty value means no public IP is set, and an absent key
			// throws.
			if(asteriskServerpublicIp.equals("null") || asteriskServerpublicIp.equals("")) {
				// No public IP configured; keep the Asterisk server IP as host
			}else {
				if(asteriskServerpublicIp.startsWith("http") || asteriskServerpublicIp.startsWith("https")){
					host = asteriskServerpublicIp;
				}else{
					host = "http://"+asteriskServerpublicIp;
				}
			}
			recordingUrl = host+":"+serverPort+"/recording?id="+uId;
			log(className,Level.INFO,"Recording URL:"+recordingUrl);
		}
		return recordingUrl;	
	}

	/**
	 * Fetches the value of a given column in the application table. Normally used to reference a particular row.
	 * @param tableId primary key to identify a particular Row.
	 * @param field column name.
	 * @return value of the field/column corresponding to the tableId
	 */
	public String getColumnValue(String tableId, String field) {
		String value = "";
		try {
			// field must name a column of the table, since it is both spliced into the query and
			// used as the label read back.
			sql = "SELECT "+field+" FROM "+tableName+" WHERE uid = ? ;";
			preparedStatement = prepare(sql);
			preparedStatement.setString(1, tableId);
			resultSet = preparedStatement.executeQuery();
			// Only the first row is read. The result is "" when there is no row, and null when the
			// column is SQL NULL.
			if(resultSet.next()) {
				value = resultSet.getString(field);
			}
			// Show SQL Query if EnableSQL true in webapp properties file 
			if(sqlLogEnabled.equals("true")) {
				sql = "SELECT "+field+" FROM "+tableName+" WHERE uid = '"+tableId+"';";
				log(className,Level.INFO,sql);
			}
		} catch(Exception e) {
			logException(className,Level.FATAL,null,e);				
		}
		return value;
	}

	/**
	 * Closes the statement of the previous query, and with it its result set, then prepares sql.
	 * @param sql the statement to prepare.
	 * @return the prepared statement, which the next call closes in turn.
	 */
	PreparedStatement prepare(String sql) throws SQLException {
		// Closing the previous statement also closes any result set it produced, so a result set
		// must be read before the next prepare call.
		if (preparedStatement != null) {
			preparedStatement.close();
		}
		return connection.prepareStatement(sql);
	}

	/**
	 * Closes the database statements, result set and connection.
	 * Called when disconnecting database access.
	 */
	public void closeConnections() {
		try {
			if (preparedStatement != null) { // closes any preparedStatement if it's alive
				preparedStatement.close();
			}
			if (statement != null) { // close any default statement
				statement.close();
			}
			if (resultSet != null) { // close any result set that was returned if alive
				resultSet.close();
			}
			if (connection != null) { // finally close any existing connection
				connection.close();
				// instance is cleared only after connection.close() returns, so getInstance then
				// builds a manager with a fresh connection.
				instance = null; // once everything has been closed successfully, set instance to null
			}
			log(className,Level.INFO,"Closed database connections Succesfully");
		}catch (SQLException se) {
			logException(className,Level.FATAL,null,se);
		}catch (Exception e) {
			logException(className,Level.FATAL,null,e);
		}
	}	
}
