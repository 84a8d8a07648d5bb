package com.solvilio.cmbsdk.results;

import com.solvilio.cmbsdk.enums.ResultType;

/**
 * A complex result key, used to identify a simple result type and its unique index.
 */
public class ResultKey {
	private ResultType type;
	private int id;
	private int hash;

	/**
	 * id must not be null; unboxing it and calling hashCode would throw.
	 */
	public ResultKey(ResultType type, Integer id) {
		this.type = type;
		this.id = id;
		// Cached because no member changes type or id after construction.
		this.hash = type.hashCode() ^ id.hashCode();
	}

	/**
	 * Compare two result keys.
	 *
	 * @return True if the result keys are equal.
	 */
	public static boolean sameKey(ResultKey key1, ResultKey key2) {
		// Either key being null throws NullPointerException.
		return key1.id == key2.id && key1.type.getValue() == key2.type.getValue();
	}

	/**
	 * Get the result type object.
	 */
	public ResultType getType() {
		return this.type;
	}

	/**
	 * Get the result ID integer value.
	 */
	public int getId() {
		return this.id;
	}


	@Override
	public boolean equals(Object obj) {
		// Null or any other class compares unequal.
		if (!(obj instanceof ResultKey)) {
			return false;
		}
		return sameKey((ResultKey) obj, this);
	}

	@Override
	public int hashCode() {
		// The hash is computed once in the constructor
		return this.hash;
	}
}
