package com.evdelix.orderlycalls.base;

/**
 * A key and its value, as one header line of a Message.
 * <p>
 * A pair whose key is "OrderlyCallsNoKey" stands for a free-form line.
 */
public class Pair {
	public String key;
	public String value;

	public Pair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * The header line "key: value", without its line end.
	 */
	public String toString() {
		return key + ": " + value;
	}
}
