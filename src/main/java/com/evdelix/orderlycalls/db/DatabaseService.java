package com.evdelix.orderlycalls.db;

import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Warner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a database connection pool.
 * <p>
 * In general, services should be obtained by calling the
 * {@link #getInstance(DatabaseSettings)} method.
 * <p>
 * Example:
 * <pre>
 * DatabaseService ds = DatabaseService.getInstance(settings);
 * ds.setName(<i>unique name of the service</i>);
 * ds.start();
 * </pre>
 */
public class DatabaseService extends Service {
    public static final int UNKNOWN = -1;
	public static final int POSTGRES = 1;
	public static final int MYSQL = 2;
	public static final int JAVADB = 3;
	public static final int HYPERSQL = 4;
	public static final int OTHER = 0;
	public static boolean logStatements = false;
	public static boolean logWaits = false;
	public static long freshCheckTime = 60 * 60 * 1000; // Check freshness of
														// a connection 1 hour
														// after release.
	public static boolean exitOnError = false;
	DatabaseSettings settings;
	int dbType = UNKNOWN;

	/**
	 * freed is the release time in milliseconds and is used for the freshness check.
	 */
	class ConnectionEntry {
		Connection con;
		long freed;

		public ConnectionEntry(Connection con, long freed) {
			this.con = con;
			this.freed = freed;
		}
	}

	// This is the list of connections we think exist at any given time.
	ArrayList connections = new ArrayList();
	// This is the list of connections that are waiting to be used.
	ArrayList<ConnectionEntry> freeConnections = new ArrayList<ConnectionEntry>();
	// This is the list of connections that are currently in use.
	ArrayList usedConnections = new ArrayList();

	static Logger log = Logger
			.getLogger("com.evdelix.orderlyq.db.DatabaseService");
	int maxConnections = 20;
	int minConnections = 20;
	int numFree = 0;
	public static final int OK = 1;
	public static final int INIT = 0;
	public static final int FAILED = 2;
	/**
	 * status belongs to each DatabaseService. init() skips the work when it is OK,
	 * and shutdown() resets it to INIT.
	 */
	public int status = INIT;
	/**
	 * This maps each Connection to a map from SQL text to its PreparedStatement.
	 */
	HashMap statements = new HashMap();

	/**
	 * Set to true to generate a stacktrace and print on init(), thus allowing
	 * one to see what caused the creation of the service.
	 */
	public boolean debug = true;

	static ExecutorService es = Service.getExecutorService();

	/**
	 * Executes queued prepared statements one a time, in a background thread.
	 */
	class StatementExecutor implements Runnable {
		boolean synchronous = true;
		boolean running = false;// Flag to keep running.
		BlockingQueue statementQueue = new LinkedBlockingQueue();

		public void setSynchronous(boolean synchronous) {
			this.synchronous = synchronous;
		}

		public synchronized void execute(PreparedStatement ps) {
			// Just put the statement on the queue, and let
			// the
			// queue thread deal with it.
			try {
				statementQueue.put(ps);
			} catch (Exception e) {
				log.log(Level.SEVERE,
						"Could not queue statement " + ps,
						e);
				return;
			}
			// running is set here as well as in run(), so that statements queued before run() starts
			// do not submit a second executor.
			if (!running) {
				running = true;
				if (es == null)
					es = getExecutorService();
				es.execute(this);
			}
		}

		public void run() {
			statementExecutorThread = Thread.currentThread();
			running = true;
			// The loop keeps draining queued statements after running is cleared. The interrupt
			// from shutdown() frees a take() that is blocked on an empty queue.
			while (running || !statementQueue.isEmpty()) {
				PreparedStatement ps = null;
				try {
					ps = (PreparedStatement) statementQueue.take();
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error while taking event!",
							e);
					// If we were shut down, things might be being
					// cleaned up
					// from under us.
					if (!running)
						break;
				}
				// ps is null only if take() failed, and then the thread stops.
				if (ps == null)
					break;
				try {
					if (logStatements)
						log.info("Executing " + ps);
					ps.executeUpdate();
				} catch (Exception e) {
					log.log(Level.SEVERE,
							"Error while executing statement " + ps + ":",
							e);
					if (warner != null)
						try {
							warner.warn("Error while executing statement: " + ps
									+ " " + e.getMessage());
						} catch (Exception ex) {
							log.log(Level.SEVERE,"Error while warning", ex);
						}
				}
				try {
					// Each statement's connection goes back to the pool after execution, whether
					// or not the statement failed.
					freeConnection(ps.getConnection());
				} catch (Exception e) {
					log.log(Level.SEVERE,"Error while freeing connection", e);
				}
			}
			log.log(
					Level.WARNING,
					"Executor event thread terminating: " + this);
			running = false;
		}
	}

	StatementExecutor statementExecutor;
	Thread statementExecutorThread = null;
	public static Warner warner = null;

	public DatabaseService(DatabaseSettings settings) {
		super(settings);
		this.settings = settings;
	}

	public boolean isRunning() {
		if (status == OK)
			return true;
		return false;
	}

	/**
	 * Get the DatabaseService specified by 'settings'. A DatabaseService must
	 * be init()'d before being used.
	 * <p>
	 * For example:
	 * 
	 * <pre>
	 * DatabaseService ds = DatabaseService.getInstance(myDatabaseSettings);
	 * ds.setName(&quot;my-connection-pool&quot;);
	 * ds.start();
	 * </pre>
	 */
	public static DatabaseService getInstance(DatabaseSettings settings) {
		return getInstance(settings, true);
	}

	/**
	 * If 'reuse' is false, a new DatabaseService will always be returned.
	 * 
	 * @see #getInstance(DatabaseSettings)
	 */
	public static DatabaseService getInstance(DatabaseSettings settings,
			boolean reuse) {
		return (DatabaseService) getInstance(DatabaseService.class, settings,
				reuse);
	}

	/**
	 * Get the DatabaseService with a given name.
	 */
	public static DatabaseService getInstance(String name) {
		return (DatabaseService) Service.getInstanceByName(name);
	}

	/**
	 * Initialize the database connection pool. Generally, it will automatically
	 * be called when the pool is started.
	 */
	public void init() {
		// The exception is thrown only so that the log holds a stack trace of the caller.
		if (debug) {
			try {
				throw new SQLException("Starting Database " + settings.getName());
			} catch (SQLException e) {
				log.log(Level.INFO,e.getMessage(),e);
			}
		}
		log.info("Initialising2 DatabaseService " + settings.getName());
		try {
			init(settings.getDriver(), settings.getUrl(), settings.getUsername(),
					settings.getPassword());
		} catch (InterruptedException ie) {
			log.log(Level.SEVERE,"Interrupted while init: ",ie);
		}
		log.info("DatabaseService " + settings.getName() + " Initialised.");
	}

	public void shutdown() {
		if (debug) {
			try {
				throw new SQLException(
						"Shutting down Database " + getName());
			} catch (SQLException e) {
				log.log(Level.INFO,e.getMessage(),e);
			}
		}

		closeAll();
		connections = new ArrayList();
		freeConnections = new ArrayList();
		usedConnections = new ArrayList();
		status = INIT;

		if (statementExecutor != null) {
			statementExecutor.running = false;
			if (statementExecutorThread != null) {
				statementExecutorThread.interrupt();
			}
		}
	}

	public void init(String className, String url, String username,
			String password) throws InterruptedException {
		if (status == OK)
			return;
		log.info("Initialising with " + className);
		try {
			// Loading the driver class lets DriverManager find it. A failure is only logged.
			Class.forName(className).newInstance();
		} catch (Exception e) {
			log.log(Level.SEVERE,"Error while initializing", e);
		}
		Connection con;
		// The pool becomes OK only after one test connection succeeds. That connection is then
		// returned to the free list.
		if ((con = getConnection()) != null) {
			log.info("Init complete - setting status to OK");
			status = OK;
			freeConnection(con);
		}
	}

	protected PreparedStatement prepareStatement(Connection con,
			String statement, int resultSetType, int resultSetConcurrency) {
		PreparedStatement result = null;
		try {
			if (con != null) {
				result = con.prepareStatement(statement, resultSetType,
						resultSetConcurrency);
			} else
				throw new NullPointerException(
						"Asked to prepare statement with null connection.");
		} catch (Exception e) {
			log.log(Level.SEVERE,"Error while preparing statement", e);
			// On failure this returns null, unless exitOnError ends the JVM with status 1.
			if (exitOnError)
				System.exit(1);
		}
		return result;
	}

	public PreparedStatement getPreparedStatement(Connection con,
			String statement, int resultSetType, int resultSetConcurrency) {
		PreparedStatement result = null;
		HashMap constatements = null;
		synchronized (statements) {
			constatements = (HashMap) statements.get(con);
			if (constatements == null) {
				constatements = new HashMap();
				statements.put(con, constatements);
			}
		}
		// Cache hits are keyed only by the SQL text, so a later call with another result set type
		// or concurrency gets the statement prepared first. A null from a failed prepare is cached
		// as well, and is returned for that SQL until the connection is closed.
		result = (PreparedStatement) constatements.get(statement);
		if (result == null) {
			result = prepareStatement(con, statement, resultSetType,
					resultSetConcurrency);
			// We'll cache it even if it's a faulty statement.
			constatements.put(statement, result); // cache for later.
		}
		return result;
	}

	public PreparedStatement getPreparedStatement(Connection con,
			String statement) {
		return getPreparedStatement(con, statement, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
	}

	protected Connection connect() {
		try {
			String username = settings.getUsername();
			String password = settings.getPassword();
			// Empty credentials are passed to the driver as null.
			if ("".equals(username))
				username = null;
			if ("".equals(password))
				password = null;
			Connection con = DriverManager.getConnection(settings.getUrl(),
					username, password);
			synchronized (usedConnections) {
				connections.add(con);
			}
			return con;
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			// A failure to connect shuts down the pool only when it holds no connection at all. That
			// puts status back to INIT.
			if (connections.isEmpty())
				shutdown();
			return null;
		}
	}

	private void closeAll() {
		synchronized (usedConnections) {

			Iterator i = connections.iterator();
			while (i.hasNext()) {
				Connection con = (Connection) i.next();
				try {
					con.close();
				} catch (Exception e) {
					log.log(Level.SEVERE,"Error while closing", e);
				}
			}
		}
	}

	/**
	 * Ownership of the statement's connection passes to the executor, which frees it. It runs in
	 * the background, so the caller must not use or free that connection afterwards.
	 */
	public synchronized void executeAndFreeConnection(PreparedStatement ps) {
		if (statementExecutor == null)
			statementExecutor = new StatementExecutor();
		statementExecutor.execute(ps);
	}

	/**
	 * Any exception here counts as a stale connection, including one caused by a cached null
	 * statement.
	 */
	private boolean freshCheck(Connection con) {
		try {
			PreparedStatement ps = getPreparedStatement(con, "select 1");
			ps.executeQuery();
		} catch (Exception e) {
			log.warning(
					"Error while fresh checking: " + e.getClass().getName() + " "
							+ e.getMessage());
			return false;
		}
		log.info("Fresh check successful");
		return true;
	}

	public Connection getConnection() throws InterruptedException {
		Connection con = null;
		if (usedConnections == null)
			usedConnections = new ArrayList();
		int numUsed = 0;
		// While at least maxConnections are in use, this waits once, for up to 10 s, for the
		// notify() in freeConnection. Afterwards it goes on even if the pool is still full, so the
		// in-use count can exceed maxConnections.
		synchronized (this) {
			synchronized (usedConnections) {
				numUsed = usedConnections.size();
			}
			if (numUsed >= maxConnections) {
				Thread.yield();
				if (logWaits)
					log.info("All connections in use - waiting...");
				long before = System.currentTimeMillis();
				try {
					this.wait(10000);
				} catch (InterruptedException e) {
					log.log(Level.SEVERE,"Error while getting connection", e);
					throw e;
				}
				long after = System.currentTimeMillis();
				// A wait longer than 9000 ms counts as a timeout and raises a warning. An
				// interrupt is logged and thrown on.
				if (after - before > 9000) {
					log.severe("Wait for connection timed out!");
					if (warner != null)
						try {
							warner.warn(getName() + " Out of DB connections.");
						} catch (Exception e) {
							log.log(Level.SEVERE, "Error while warning", e);
						}
				}
				if (logWaits)
					log.info("Returning from wait");
			}
		}
		synchronized (usedConnections) {
			synchronized (freeConnections) {
				// Take free connections until one is usable; otherwise open a
				// new one.
				boolean connectionValid = false;

				// Free entries are taken from index 0 and appended on release, so the longest-idle
				// connection is tried first.
				while (freeConnections.size() > 0) {
					ConnectionEntry ce = freeConnections.get(0);
					freeConnections.remove(ce);
					con = ce.con;
					long freed = ce.freed;
					try {
						if (con.isClosed()) {
							log.log(
									Level.WARNING,
									"Connection " + con
											+ " is closed. Removing from pool.");
							closeConnection(con);
							continue;
						} else {
							// If it has been idle long enough, check that it
							// still works.
							if (freshCheckTime > 0
									&& System.currentTimeMillis() - freed > freshCheckTime) {
								if (!freshCheck(con)) {
									log.log(
											Level.WARNING,
											"Connection " + con
													+ " failed freshness check.");
									closeConnection(con);
									continue;
								}
							}
						}

					} catch (SQLException e) {
						log.log(
								Level.WARNING,
								"Could not determine whether connection " + con
										+ " is closed.  Discarding.");
						closeConnection(con);
						continue;
					}

					connectionValid = true;
					break;
				}
				if (!connectionValid)
					con = connect();
				if (con != null)
					usedConnections.add(con);
			}
			// connect() returns null on failure, and the caller then gets an
			// IllegalStateException.
			if (con == null) {
				throw new IllegalStateException("Could not get connection!");
			} else {
				return con;
			}
		}
	}

	void closeConnection(Connection con) {
		try {
			if (con.isClosed())
				log.log(Level.WARNING, "Already closed.");
			else
				con.close();

			HashMap constatements = (HashMap) statements.get(con);
			if (constatements != null) {
				synchronized (constatements) {
					Iterator it = constatements.keySet().iterator();
					while (it.hasNext()) {
						Object key = it.next();
						PreparedStatement ps = (PreparedStatement) constatements
								.get(key);
						try {
							log.info("Closing statement " + ps);
							ps.close();
						} catch (Exception e) {
							log.log(
									Level.SEVERE,
									"Error while closing statement " + ps, e);
						}
						it.remove();
					}
				}
			} else {
				log.warning("Null statements for connection " + con);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE,
					"Error while closing connection " + con, e);
		} finally {
			synchronized (connections) {
				log.info("Removing " + con + " from connections");
				connections.remove(con);
			}
			synchronized (usedConnections) {
				log.info("Removing " + con + " from usedConnections");
				usedConnections.remove(con);
			}
			synchronized (freeConnections) {
				log.info("Removing " + con + " from freeConnections");
				freeConnections.remove(con);
			}
			synchronized (statements) {
				log.info("Removing " + con + " from statements");
				statements.remove(con);
			}
		}
	}

	/*
	 * Return database connection to the pool
	 */
	public synchronized void freeConnection(Connection con) {
		if (con == null)
			return;
		try {
			synchronized (usedConnections) {
				usedConnections.remove(con); // remove it immediately.
				if (con.isClosed()) {
					log.log(Level.WARNING,
							"Freeing closed connection " + con
									+ " - cannot be reused.");
					closeConnection(con);
					return;
				} else {

					synchronized (freeConnections) {
						// The returned connection is already out of usedConnections here, so it is
						// counted with +1. With minConnections 20, the limit is 25: 20 free plus 5 in
						// use plus this one gives 26, so this connection is closed instead of kept.
						if (freeConnections.size() + usedConnections.size() + 1 > minConnections + 5) {
							int totalConnections = freeConnections.size()
									+ usedConnections.size();
							log.log(Level.WARNING,
									"Not returning connection: "
											+ totalConnections
											+ " already open.");
							closeConnection(con);
							return;
						}

						freeConnections.add(new ConnectionEntry(con,System
								.currentTimeMillis()));
					}
				}
			}
		} catch (SQLException e) {
			log.log(Level.WARNING, "Error while checking connection "
					+ con, e);
		} finally {
			// This wakes one caller waiting in getConnection, including after an early return or
			// an SQLException.
			notify();
		}
	}

	// Test method to make sure there aren't any database weirdnesses going on.
	public static void main(String[] args) {
		String url = "jdbc:mysql://localhost/logan";
		String statement = "insert into logan_pages_entries values (1,2)";
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			log.log(Level.SEVERE,"Problem: ",e);
		}
		try {
			Connection con = DriverManager.getConnection(url, "", "");
			System.out.println("Got connection");
			con.close();
		} catch (Exception e) {
			log.log(Level.SEVERE,"Problem: ",e);
		}

	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		log.info("Setting max connections to " + maxConnections);
		this.maxConnections = maxConnections;
	}

	public int getMinConnections() {
		log.info("Setting min connections to " + minConnections);
		return minConnections;
	}

	public void setMinConnections(int minConnections) {
		this.minConnections = minConnections;
	}

	public String report() {
		StringBuffer sb = new StringBuffer();
		synchronized (connections) {
			sb.append("Connections: " + connections + "\n");
		}
		synchronized (usedConnections) {
			sb.append("Used Connections: " + usedConnections + "\n");
		}
		synchronized (freeConnections) {
			sb.append("Free Connections: " + freeConnections + "\n");
		}
		synchronized (statements) {
			sb.append("Statements: " + statements + "\n");
		}
		log.info(sb.toString());
		return sb.toString();
	}
	
	public int getDBType() {
		// A non-negative dbType is cached. When no driver is set, UNKNOWN is returned and nothing is
		// cached.
		if (dbType>=0)
			return dbType;
		if (settings==null||settings.getDriver()==null)
			return UNKNOWN;
		String driver = settings.getDriver().toLowerCase();
		// The lowercased driver name is matched by substring, with the first match winning in this
		// order, and anything else becomes OTHER.
		dbType = OTHER;
		if (driver.indexOf("postgres")!=-1) {
			dbType = POSTGRES;
		} else if (driver.indexOf("mysql")!=-1) {
			dbType = MYSQL;
		} else if (driver.indexOf("derby")!=-1) {
			dbType = JAVADB;
		} else if (driver.indexOf("hsqldb")!=-1) {
			dbType = HYPERSQL;
		}
		return dbType;
	}
}
