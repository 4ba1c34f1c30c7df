package com.evdelix.orderlycalls.base;

/**
 * Told of problems that someone should look at, such as a failed statement.
 * A caller of the library hands one in.
 */
public interface Warner {
	public void warn(String message);
}
