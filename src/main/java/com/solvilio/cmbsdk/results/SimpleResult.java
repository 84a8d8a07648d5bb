package com.solvilio.cmbsdk.results;

import java.util.Date;

/**
 * Part of a complex result from DataManSystem. Can be a symbol string, an image,
 * a graphics element, another XML fragment, statistics, etc.
 */
public class SimpleResult {
	private ResultKey key;
	private Object data;
	private boolean hasData;
	private Date timestamp;
	private String text;

	/**
	 * Null data sets hasData to false and the timestamp to zero, so expiry treats it as oldest.
	 */
	public SimpleResult(ResultKey key, Object data, Date timestamp) {
		this.key = key;
		this.setData(data, timestamp);
	}

	/**
	 * Get the result key, combining the simple result type and the ID of the result.
	 *
	 * @return The combined result key.
	 */
	public ResultKey getKey() {
		return this.key;
	}

	/**
	 * Set the result data of the simple result.
	 *
	 * @param data      The result data from DataManSystem.
	 * @param timestamp The timestamp of the result.
	 */
	public void setData(Object data, Date timestamp) {
		this.data = data;
		// Clears the cached text so getText reflects the new data.
		this.text = null;
		if (data != null) {
			this.hasData = true;
			this.timestamp = timestamp;
		} else {
			this.hasData = false;
			this.timestamp = new Date(0);
		}
	}

	/**
	 * Test whether this result contains data. The text or image in the result may be empty.
	 */
	public boolean hasData() {
		return this.hasData;
	}

	/**
	 * Get the timestamp of this result. If the result did not receive data, the timestamp
	 * will be 0.
	 */
	public Date getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Use this method to get the original binary data if the simple result contains any
	 */
	public byte[] getBytes() {
		// Throws ClassCastException unless the data is a byte array, e.g. for text results.
		return (byte[]) this.data;
	}

	/**
	 * Use this method to get any text or xml data received by this simple result
	 */
	public String getText() {
		// Cached after the first call; null data gives "". For a byte array, toString gives the
		// array's identity string, not its content.
		if (text != null) return this.text;
		text = this.data != null ? this.data.toString() : "";
		return text;
	}
}
