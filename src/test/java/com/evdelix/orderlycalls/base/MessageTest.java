/*
 * Checks that a Message prints its keyed pairs in the order added as "key: value" lines ending in
 * CRLF, then the free-form line, then an empty line, and that the free-form key is left out of
 * lookups and size.
 */
package com.evdelix.orderlycalls.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MessageTest {
	@Test
	public void rendersHeadersThenFreeformThenEmptyLine() {
		Message m = new Message();
		m.addPair(new Pair("Host", "example"));
		m.addPair(new Pair("OrderlyCallsNoKey", "a free line"));
		m.addPair(new Pair("Length", "12"));
		m.addPair("Type", "call");
		assertEquals("Host: example\r\nLength: 12\r\nType: call\r\n"
				+ "a free line\r\n\r\n", m.toString());
		assertEquals("example", m.getValue("Host"));
		assertEquals("12", m.getValue("Length"));
		assertEquals("call", m.getValue("Type"));
		assertEquals(3, m.size());
		assertFalse(m.containsKey("OrderlyCallsNoKey"));
	}
}
