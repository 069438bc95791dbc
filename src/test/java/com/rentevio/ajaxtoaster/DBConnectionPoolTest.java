/*
 * Unit tests of DBConnectionPool on H2 in-memory databases, read back through the XML that
 * getStatistics returns.
 */
package com.rentevio.ajaxtoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

public class DBConnectionPoolTest {

	/**
	 * Returns the text of the named element, or the whole string if the pattern does not match,
	 * for example when the statistics span several lines.
	 */
	private static String count(String statistics, String element) {
		return statistics.replaceAll(".*<" + element + ">([^<]*)</" + element + ">.*", "$1");
	}

	@Test
	public void growsWhenEmptyAndTakesBackOnlyItsBusyConnections() throws Exception {
		// ${CONTEXTDIR} in the URL is replaced by the last argument, giving jdbc:h2:mem:unitpool.
		DBConnectionPool pool = new DBConnectionPool("p", "org.h2.Driver", "jdbc:h2:mem:${CONTEXTDIR}pool", "sa", "", "unit");
		assertTrue(pool.getStatistics().contains("<URL>jdbc:h2:mem:unitpool</URL>"));
		Connection[] taken = { pool.getConnection(), pool.getConnection(), pool.getConnection() };
		// Three taken leave one free and three busy, so the pool grew when it ran empty.
		assertEquals("1", count(pool.getStatistics(), "FreeConnections"));
		assertEquals("3", count(pool.getStatistics(), "BusyConnections"));
		pool.freeConnection(taken[0]);
		// A second free of the same connection, and a free of a connection from another database,
		// must leave the count at one return: 1 + 1 = 2 free.
		pool.freeConnection(taken[0]);
		pool.freeConnection(java.sql.DriverManager.getConnection("jdbc:h2:mem:other", "sa", ""));
		assertEquals("2", count(pool.getStatistics(), "FreeConnections"));
		assertEquals("3", count(pool.getStatistics(), "UsageCount"));
		pool.closePool();
		// After closePool no connection is handed out, and connections still busy are closed too.
		assertNull(pool.getConnection());
		assertTrue(taken[1].isClosed());
	}

	@Test
	public void refreshClosesTheOldConnectionsAndOpensNewOnes() throws Exception {
		DBConnectionPool pool = new DBConnectionPool("p", "org.h2.Driver", "jdbc:h2:mem:refresh", "sa", "", "");
		Connection taken = pool.getConnection();
		// A refresh closes even a connection still in use and leaves two new free ones.
		pool.refreshConnectionPool();
		assertTrue(taken.isClosed());
		assertEquals("2", count(pool.getStatistics(), "FreeConnections"));
		assertTrue(!pool.getConnection().isClosed());
	}
}
