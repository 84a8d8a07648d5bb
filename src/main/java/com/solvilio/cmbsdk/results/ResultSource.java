package com.solvilio.cmbsdk.results;

import java.util.ArrayList;
import java.util.List;

/**
 * A result source represents a complex result from DataManSystem.
 * Depending on the configuration, the complex result of a single trigger
 * can contain symbols and statistics, or images and graphics, etc.
 */
public class ResultSource {
	private List<SimpleResult> items = new ArrayList<SimpleResult>();

	/**  Package local constructor. */
	ResultSource() {
	}

	/**
	 * Get a list of simple results that are combined into this complex result.
	 *
	 * @return A list of simple results.
	 */
	public List<SimpleResult> getItems() {
		// The live list is returned, not a copy; collectItems fills a new source by adding to it
		// directly.
		return items;
	}
}
