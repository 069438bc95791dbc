package com.rentevio.ajaxtoaster;

import com.rentevio.util.ExpandString;
import com.rentevio.util.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 <p>A class that represents a pool of JDBC database connections.</p>

 */
public class DBConnectionPool {
	/**
	 * Property key under which the constructor stores the context directory, so it can be expanded
	 * into the database URL.
	 */
	public static final String CONTEXT_DIRECTORY = "CONTEXTDIR";
	// Pool connections usage logging
	private static Logger log = Logger.getLogger(DBConnectionPool.class.getName());
	// Connection pool burst sizes
	public static int INITIAL_INSTANCES = 2;
	/**
	 * Connections added each time getConnection finds the free list empty.
	 */
	public static int INCREASE_INSTANCES = 2;

	// Basic pool variable info
	private String poolName;
	private String driver;
	private String url;
	private String username;
	private String password;
	private ArrayList freeConnections;
	private ArrayList busyConnections;
	private int usageCounter;
	private Date poolCreatedTime = new Date();
	private boolean poolOpen;
	private Properties contextDirectory = new Properties();

	/**
	 This creates a new connection pool class
	 */
	public DBConnectionPool(String poolNameIn,
			String driverIn,
			String urlIn,
			String usernameIn,
			String passwordIn,
			String contextDirectoryString
			) throws Exception {

			// Must be set before the URL is expanded, since the expansion reads this property.
			contextDirectory.setProperty(CONTEXT_DIRECTORY,contextDirectoryString);

			poolName = poolNameIn;
			url = ExpandString.expand(urlIn,null,contextDirectory);
			username = usernameIn;
			password = passwordIn;
			driver = driverIn;

			log.debug("Database url expanded to ["+url+"]");

			usageCounter = 0;
			// Loads the JDBC driver class so DriverManager can open connections for the URL. An
			// unknown driver makes the constructor throw.
			Class.forName(driver);
			freeConnections = new  ArrayList(INITIAL_INSTANCES);
			busyConnections = new  ArrayList(INITIAL_INSTANCES);
			// The pool only counts as open once the initial connections exist. If any of them
			// fails, those already opened are closed and the constructor throws.
			poolOpen=false;
			try {
				makeNewFreeInstances(INITIAL_INSTANCES);
			}
			catch (Exception ex) {
				closePool();
				throw ex;
			}
			poolOpen=true;
	}

	/**
	 This creates a set of new open connections and adds them to the free list.
	 */
	private synchronized void makeNewFreeInstances(int count) throws Exception {
		Connection con=null;

		// If a connection fails partway, the ones already opened stay in the free list and the
		// exception reaches the caller.
		for (int i=0;i<count; i++){
			con = DriverManager.getConnection(url, username, password);
			freeConnections.add(con);
		}
	}

	/**
	 This retrieves a connection from the connection pool. If there are no free connections it creates new connections.
	 */
	public synchronized Connection getConnection() {
		// Callers get null rather than an exception, both here and when the pool cannot grow.
		if (!poolOpen) {
			log.error("Process tried to get a database pool connection, but pool is closed.");
			return null;
		}

		if (freeConnections.isEmpty()) {
			log.debug(">>>> Database connection pool is empty - adding new entries...");
			try {
				makeNewFreeInstances(INCREASE_INSTANCES);
			}
			catch (Exception ex) {
				log.error("**** ERROR: Exception making a new instance in the database connection pool: "+ex.toString());
				ex.printStackTrace();
				return null;
			}
		}
		Connection con = (Connection) freeConnections.get(0);
		freeConnections.remove(0);
		busyConnections.add(con);
		// Counts every hand-out, not connections currently in use.
		usageCounter++;
		return (con);
	}

	/**
	 This returns the free (unused) connection back to the connection pool,
	 provided it is in the busy list.
	 */
	public synchronized void freeConnection(Connection con) {
		// Connections that are not in the busy list are ignored, so a repeated or unknown
		// connection never enters the free list.
		if (busyConnections.remove(con)) {
			freeConnections.add(con);
		}
	}

	/**
	 This re-creates the connection pool - called upon errors in case some of
	 the connections are bad.
	 */
	public synchronized void refreshConnectionPool() throws Exception {
		// Every old connection is closed first. Connections handed out before this call are no
		// longer tracked, so freeing them later is ignored.
		closePool();
		freeConnections = new  ArrayList(INITIAL_INSTANCES);
		busyConnections = new  ArrayList(INITIAL_INSTANCES);
		makeNewFreeInstances(INITIAL_INSTANCES);
		poolOpen=true;
	}

	public synchronized void closePool() {
		poolOpen=false;
		Iterator it = busyConnections.iterator();
		while (it.hasNext()) {
			Connection con = (Connection)it.next();
			// Close errors are swallowed so that every remaining connection is still attempted.
			try { con.close(); }
			catch (Exception ex) { }
		}
		Iterator it1 = freeConnections.iterator();
		while (it1.hasNext()) {
			Connection con = (Connection)it1.next();
			try { con.close(); }
			catch (Exception ex) { }
		}
	}

	/**
	 This returns an XML string containing usage information for a database pool
	 */
	public String getStatistics() {
		String defaultDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
		SimpleDateFormat dateFormat = new SimpleDateFormat(defaultDateFormat);
		String poolCreatedString = dateFormat.format(poolCreatedTime);

		String retString = 	"<DBConnectionPool>"+
		"<PoolName>"+poolName+"</PoolName>"+
		"<URL>"+url+"</URL>"+
		"<FreeConnections>"+freeConnections.size()+"</FreeConnections>"+
		"<BusyConnections>"+busyConnections.size()+"</BusyConnections>"+
		"<UsageCount>"+usageCounter+"</UsageCount>"+
		"<PoolCreatedDate>"+poolCreatedString+"</PoolCreatedDate>"+
		"</DBConnectionPool>";

		return retString;
	}
}
