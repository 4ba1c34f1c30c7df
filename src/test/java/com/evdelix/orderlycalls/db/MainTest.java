package com.evdelix.orderlycalls.db;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Needs MariaDB on localhost with database logan, as .ci/run sets it up.
 */
public class MainTest {
	@Test
	public void mainGetsConnection() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			DatabaseService.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString(), buffer.toString().contains("Got connection"));
	}
}
