/*
 * Runs DatabaseService against a live database: finding pools again by settings or name, starting
 * and shutting down, handing out, freeing and replacing connections, caching prepared statements
 * per connection, background execution and the report. Tests build settings with settings() and
 * keep their pool in ds so that shutDown() closes it after each test. shutDown() also resets the
 * static freshCheckTime and warner, which some tests change and which would otherwise carry over
 * to later tests.
 */
package com.evdelix.orderlycalls.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CyclicBarrier;

import org.junit.After;
import org.junit.Test;

import com.evdelix.orderlycalls.base.Warner;

/**
 * Needs MariaDB on localhost with database logan, as .ci/run sets it up.
 */
public class DatabaseServiceTest {
	DatabaseService ds;

	static DatabaseSettings settings(String url) {
		DatabaseSettings s = new DatabaseSettings();
		s.setName("test");
		s.setDriver("com.mysql.cj.jdbc.Driver");
		s.setUrl(url);
		s.setUsername("logan");
		s.setPassword("");
		return s;
	}

	DatabaseService started() {
		ds = DatabaseService.getInstance(settings("jdbc:mysql://localhost/logan"));
		ds.start();
		return ds;
	}

	@After
	public void shutDown() {
		// Sets freshCheckTime to 60*60*1000 = 3,600,000 and clears warner after the tests that
		// shorten or set them.
		DatabaseService.freshCheckTime = 60 * 60 * 1000;
		DatabaseService.warner = null;
		if (ds != null)
			ds.shutdown();
	}

	@Test
	public void poolIsFoundAgainStartedAndShutDown() throws Exception {
		DatabaseSettings s = settings("jdbc:mysql://localhost/logan");
		ds = DatabaseService.getInstance(s);
		assertSame(ds, DatabaseService.getInstance(s));
		// Passing false skips reuse, so a second pool is made even for the same settings object.
		assertNotSame(ds, DatabaseService.getInstance(s, false));
		ds.setName("test-pool");
		assertSame(ds, DatabaseService.getInstance("test-pool"));
		ds.start();
		assertTrue(ds.isRunning());
		// Taken before shutdown so the test can check that shutdown closed it, not just dropped it
		// from the list.
		Connection con = (Connection) ds.connections.get(0);
		ds.shutdown();
		assertFalse(ds.isRunning());
		assertTrue(ds.connections.isEmpty());
		assertTrue(con.isClosed());
	}

	@Test
	public void startFailsWhenUrlCannotConnect() {
		started(); // a running pool must not count for another
		// Port 1 makes connecting fail, which start() must report as IllegalStateException while
		// the pool already running stays up.
		DatabaseService bad = DatabaseService.getInstance(settings("jdbc:mysql://localhost:1/logan"));
		try {
			bad.start();
			fail("started");
		} catch (IllegalStateException e) {
			assertEquals("Could not get connection!", e.getMessage());
		}
		assertFalse(bad.isRunning());
		assertTrue(ds.isRunning());
	}

	@Test
	public void failedConnectLeavesConnectionsInUseAlone() throws Exception {
		DatabaseSettings s = settings("jdbc:mysql://localhost/logan");
		ds = DatabaseService.getInstance(s);
		ds.start();
		Connection con = ds.getConnection();
		// The test relies on the pool reading this same settings object, so the next new
		// connection fails while the one already handed out must stay open and listed as used.
		s.setUrl("jdbc:mysql://localhost:1/logan");
		try {
			ds.getConnection();
			fail("connected");
		} catch (IllegalStateException e) {
		}
		assertFalse(con.isClosed());
		assertTrue(ds.isRunning());
		assertEquals(Arrays.asList(new Object[] { con }), ds.usedConnections);
	}

	@Test
	public void freedConnectionIsReusedButClosedOneIsNot() throws Exception {
		started();
		Connection con = ds.getConnection();
		ds.freeConnection(con);
		assertSame(con, ds.getConnection());
		// A connection closed before being freed must not be handed out again.
		con.close();
		ds.freeConnection(con);
		Connection other = ds.getConnection();
		assertNotSame(con, other);
		assertFalse(other.isClosed());
	}

	@Test
	public void freedConnectionPastMinPlusFiveIsClosed() throws Exception {
		started();
		// With a minimum of 0, freeing 7 connections must close 2 and keep 5 free, the min + 5
		// limit the test name gives.
		ds.setMinConnections(0);
		ArrayList taken = new ArrayList();
		for (int i = 0; i < 7; i++)
			taken.add(ds.getConnection());
		int closed = 0;
		for (int i = 0; i < taken.size(); i++) {
			Connection con = (Connection) taken.get(i);
			ds.freeConnection(con);
			if (con.isClosed())
				closed++;
		}
		assertEquals(2, closed);
		assertEquals(5, ds.freeConnections.size());
	}

	@Test
	public void staleConnectionIsCheckedAndReplaced() throws Exception {
		started();
		// With freshCheckTime at 1, a connection idle through the 5 ms sleep is checked before it
		// is handed out again.
		DatabaseService.freshCheckTime = 1;
		Connection con = ds.getConnection();
		ds.freeConnection(con);
		Thread.sleep(5);
		assertSame(con, ds.getConnection()); // passes "select 1"
		ResultSet rs = con.createStatement().executeQuery("select connection_id()");
		rs.next();
		long id = rs.getLong(1);
		// A second connection kills the first one's server session by its connection_id, so the
		// next check fails and the pool must drop con and open a fresh, valid connection.
		Connection killer = ds.getConnection();
		ds.freeConnection(con);
		killer.createStatement().execute("kill " + id);
		Thread.sleep(5);
		Connection fresh = ds.getConnection();
		assertNotSame(con, fresh);
		assertTrue(fresh.isValid(1));
		assertFalse(ds.connections.contains(con));
	}

	@Test
	public void preparedStatementIsCachedPerConnection() throws Exception {
		started();
		Connection con = ds.getConnection();
		PreparedStatement ps = ds.getPreparedStatement(con, "select 1");
		assertSame(ps, ds.getPreparedStatement(con, "select 1"));
		// A different connection gets its own statement even for the same SQL.
		assertNotSame(ps, ds.getPreparedStatement(ds.getConnection(), "select 1"));
	}

	@Test
	public void statementCacheKeepsEveryConnectionWhenThreadsPrepareAtOnce() throws Exception {
		started();
		final Connection[] cons = new Connection[20];
		// cons.length + 1 parties: the 20 workers plus the main thread, so each round all prepare
		// together and the main thread checks only after every worker is done.
		final CyclicBarrier barrier = new CyclicBarrier(cons.length + 1);
		for (int i = 0; i < cons.length; i++) {
			final Connection con = cons[i] = ds.getConnection();
			Thread t = new Thread() {
				public void run() {
					try {
						while (true) {
							barrier.await();
							ds.getPreparedStatement(con, "select 1");
							barrier.await();
						}
					} catch (Exception e) {
					}
				}
			};
			// Daemon threads, since they loop on the barrier forever and must not keep the JVM
			// alive after the test.
			t.setDaemon(true);
			t.start();
		}
		for (int r = 0; r < 10000; r++) {
			// Each round starts from an empty map so that 20 simultaneous first puts race, and any
			// lost entry fails the check below; 10,000 rounds make such a race likely to show.
			ds.statements = new HashMap();
			barrier.await();
			barrier.await();
			for (int i = 0; i < cons.length; i++)
				assertTrue("round " + r, ds.statements.containsKey(cons[i]));
		}
	}

	@Test
	public void backgroundUpdatesRunAndFreeTheirConnection() throws Exception {
		started();
		final ArrayList warnings = new ArrayList();
		DatabaseService.warner = new Warner() {
			public void warn(String message) {
				warnings.add(message);
			}
		};
		Connection con = ds.getConnection();
		con.createStatement().execute("create table if not exists test_background (v int)");
		con.createStatement().execute("delete from test_background");
		PreparedStatement ps = ds.getPreparedStatement(con, "insert into test_background values (?)");
		ps.setInt(1, 7);
		// Uses a second connection and a missing table, so its background run fails, must give one
		// warning naming the table, and must still free its connection.
		PreparedStatement bad = ds.getPreparedStatement(ds.getConnection(), "insert into no_such_table values (1)");
		ds.executeAndFreeConnection(ps);
		ds.executeAndFreeConnection(bad);
		// Polls up to 100 × 50 ms = 5 s for both background runs to give their connections back.
		for (int i = 0; i < 100 && !ds.usedConnections.isEmpty(); i++)
			Thread.sleep(50);
		assertTrue(ds.usedConnections.isEmpty());
		// Both connections end on the free list: con and the one taken for bad.
		assertEquals(2, ds.freeConnections.size());
		assertEquals(1, warnings.size());
		assertTrue((String) warnings.get(0), ((String) warnings.get(0)).contains("no_such_table"));
		ResultSet rs = ds.getConnection().createStatement().executeQuery("select v from test_background");
		assertTrue(rs.next());
		assertEquals(7, rs.getInt(1));
		assertFalse(rs.next());
		ds.shutdown(); // both statements were queued before the executor ran: one thread must stop
		// Waits up to 5 s for the executor threads to end after shutdown.
		for (int i = 0; i < 100 && executorThreads() > 0; i++)
			Thread.sleep(50);
		assertEquals(0, executorThreads());
	}

	/**
	 * Counts live threads whose stack trace, turned into text, mentions StatementExecutor.run.
	 */
	static int executorThreads() {
		int n = 0;
		Iterator it = Thread.getAllStackTraces().values().iterator();
		while (it.hasNext())
			if (Arrays.toString((Object[]) it.next()).contains("StatementExecutor.run"))
				n++;
		return n;
	}

	@Test
	public void reportListsThePool() throws Exception {
		started();
		Connection con = ds.getConnection();
		ds.getPreparedStatement(con, "select 1");
		String report = ds.report();
		// The report lists all, used and free connections, then the statement map keyed by
		// connection, each printed with the connection's toString.
		assertTrue(report, report.startsWith("Connections: [" + con + "]\nUsed Connections: [" + con
				+ "]\nFree Connections: []\nStatements: {" + con + "="));
	}

	@Test
	public void dbTypeFollowsTheDriverName() {
		// Each driver class maps to a type constant: an unlisted driver gives OTHER and null gives
		// UNKNOWN; the url is never used because no pool here is started.
		String[] drivers = { "org.postgresql.Driver", "com.mysql.cj.jdbc.Driver",
				"org.apache.derby.jdbc.EmbeddedDriver", "org.hsqldb.jdbc.JDBCDriver", "org.h2.Driver", null };
		int[] types = { DatabaseService.POSTGRES, DatabaseService.MYSQL, DatabaseService.JAVADB,
				DatabaseService.HYPERSQL, DatabaseService.OTHER, DatabaseService.UNKNOWN };
		for (int i = 0; i < drivers.length; i++) {
			DatabaseSettings s = settings("jdbc:none");
			s.setDriver(drivers[i]);
			assertEquals(drivers[i], types[i], DatabaseService.getInstance(s).getDBType());
		}
	}
}
