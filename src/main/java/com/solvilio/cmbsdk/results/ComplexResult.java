/*
 * Groups simple-result records that point at each other through shared result ids, image ids and
 * keys, and decides when such a group is complete. addRecord folds a record's id sets into the
 * group's "contains" and "refers to" sets. tryMerge uses those sets to move one group's records
 * into a related group. matchesTypes checks that the group holds exactly the configured types and
 * everything it refers to, and collectItems turns a finished group into the ResultSource handed to
 * the listener.
 */
package com.solvilio.cmbsdk.results;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A helper class used by ResultCollector to group simple results that refer to each other
 * into a complex result.
 */
public class ComplexResult {
	/**
	 * resultIds and imageIds hold the ids the group's records carry; the three ref sets hold what
	 * those records point to, all filled only by addRecord.
	 */
	private HashSet<Integer> resultIds = new HashSet<>();
	private HashSet<Integer> refResultIds = new HashSet<>();
	private HashSet<Integer> imageIds = new HashSet<>();
	private HashSet<Integer> refImageIds = new HashSet<>();
	private HashSet<ResultKey> refKeys = new HashSet<>();

	/**  The result types of the simple results in this complex result. */
	public EnumSet<ResultType> resultTypes = EnumSet.noneOf(ResultType.class);

	/**  The results in this complex result, by key. */
	public HashMap<ResultKey, ResultRecord> resultsByKey = new HashMap<>();

	public static boolean hasImageType(EnumSet<ResultType> resultTypes) {
		return resultTypes.contains(ResultType.IMAGE);
	}

	public static boolean hasImageGraphicsType(EnumSet<ResultType> resultTypes) {
		return resultTypes.contains(ResultType.IMAGE_GRAPHICS);
	}

	private static <T> boolean anyCommon(Set<T> a, Set<T> b) {
		for (T item : b) {
			if (a.contains(item)) return true;
		}
		return false;
	}

	/**
	 * Result order follows the HashMap's iteration, not arrival order; with skipEmpty true,
	 * records whose result has no data are left out.
	 */
	public static ResultSource collectItems(ComplexResult results, boolean skipEmpty) {
		ResultSource source = new ResultSource();
		HashSet<ResultKey> collected = new HashSet<ResultKey>(results.getResultsByKey().size());
		for (ResultKey key : results.getResultsByKey().keySet()) {
			if (collected.contains(key)) continue;
			if (!results.getResultsByKey().get(key).getResult().hasData() && skipEmpty) continue;
			source.getItems().add(results.getResultsByKey().get(key).getResult());
			collected.add(key);
		}
		return source;
	}

	public static boolean hasReadXmlType(EnumSet<ResultType> resultTypes) {
		return resultTypes.contains(ResultType.READ_XML);
	}

	/**
	 * Comma-separated in the set's iteration order, e.g. ids 3 and 7 give "3,7"; no ids give an
	 * empty string.
	 */
	static String joinIds(Iterable<Integer> ids) {
		StringBuilder stringBuilder = new StringBuilder();
		for (Integer id : ids) {
			stringBuilder.append(String.format("%s%s", stringBuilder.length() > 0 ? "," : "", id));
		}
		return stringBuilder.toString();
	}

	public String formatResultIds() {
		return joinIds(resultIds);
	}

	public void addRecord(ResultRecord r) {
		resultsByKey.put(r.getResult().getKey(), r);
		resultTypes.add(r.getResult().getKey().getType());
		for (int id : r.resultIds) resultIds.add(id);
		for (int id : r.imageIds) imageIds.add(id);
		// A record's graphic ids count as referenced result ids, and its ref ids as referenced
		// image ids.
		for (int id : r.graphicIds) refResultIds.add(id);
		for (int id : r.refIds) refImageIds.add(id);
		for (ResultKey key : r.keys) refKeys.add(key);
	}

	/**
	 * Merging copies this group's records into other, not the reverse, so the caller keeps other.
	 * Two groups are related when either holds an id the other refers to, or both hold a common
	 * result id.
	 */
	public boolean tryMerge(ComplexResult other) {
		boolean commonIds = anyCommon(this.resultIds, other.refResultIds) ||
				anyCommon(this.imageIds, other.refImageIds) ||
				anyCommon(other.resultIds, this.refResultIds) ||
				anyCommon(other.imageIds, this.refImageIds) ||
				anyCommon(this.resultIds, other.resultIds);
		if (!commonIds) return false;
		for (ResultRecord item : resultsByKey.values()) {
			other.addRecord(item);
		}
		return true;
	}

	public String formatRefResultIds() {
		return joinIds(refResultIds);
	}

	public String formatImageIds() {
		return joinIds(imageIds);
	}

	public String formatRefImageIds() {
		return joinIds(refImageIds);
	}

	public boolean matchesTypes(EnumSet<ResultType> mappedResultTypes) {
		// Types must match exactly, so a group with an extra or a missing type is not complete.
		if (!this.resultTypes.equals(mappedResultTypes)) return false;
		// With images configured, each image id the group refers to must be in it; a group
		// referring to image 5 but holding only image 4 fails here.
		if (hasImageType(this.resultTypes)) {
			for (int id : this.refImageIds) {
				if (!this.imageIds.contains(id)) return false;
			}
		}
		if (hasReadXmlType(this.resultTypes)) {
			for (int id : this.refResultIds) {
				if (!this.resultIds.contains(id)) return false;
			}
		}
		// Keys added by ResultCollector.addKeys, such as IMAGE_GRAPHICS for a referenced image,
		// must all be present.
		for (ResultKey key : this.refKeys) {
			if (!this.resultsByKey.containsKey(key)) return false;
		}
		return true;
	}

	public HashMap<ResultKey, ResultRecord> getResultsByKey() {
		return resultsByKey;
	}

	public String formatKeys() {
		StringBuilder stringBuilder = new StringBuilder();
		for (ResultKey key : this.resultsByKey.keySet()) {
			stringBuilder.append(String.format("%s%s[%d]", stringBuilder.length() > 0 ? "," : "",
					key.getType(), key.getId()));
		}
		return stringBuilder.toString();
	}

	@Override
	public String toString() {
		return String.format("SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s",
				this.formatKeys(), this.formatResultIds(), this.formatImageIds(),
				this.formatRefResultIds(), this.formatRefImageIds());
	}
}
