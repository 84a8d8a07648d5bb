/*
 * Wraps one SimpleResult with the id sets ComplexResult uses to group it: ids it holds, ids and
 * keys it refers to, and a state that ResultCollector sets to 0 on queuing and treats below 1 as
 * unfinished.
 */
package com.solvilio.cmbsdk.results;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.Date;
import java.util.HashSet;

public class ResultRecord {
	private int state = 0;
	private SimpleResult result;
	/**
	 * resultIds and imageIds are what the record holds; graphicIds and refIds are ids it points
	 * to, and keys must also be present in its group.
	 */
	public HashSet<Integer> resultIds = new HashSet<>();
	public HashSet<Integer> imageIds = new HashSet<>();
	public HashSet<Integer> graphicIds = new HashSet<>();
	public HashSet<Integer> refIds = new HashSet<>();
	public HashSet<ResultKey> keys = new HashSet<>();

	public ResultRecord() {
	}

	public ResultRecord(SimpleResult result) {
		this();
		this.result = result;
	}

	public ResultRecord(ResultType type, int id, Object data, Date timestamp) {
		this(new SimpleResult(new ResultKey(type, id), data, timestamp));
	}

	public SimpleResult getResult() {
		return this.result;
	}

	public void addResultId(int id) {
		this.resultIds.add(id);
	}

	public void addKey(ResultKey key) {
		this.keys.add(key);
	}

	public void addGraphicIds(Iterable<Integer> ids) {
		for (Integer id : ids) this.graphicIds.add(id);
	}

	public int getState() {
		return this.state;
	}

	public void addRefId(int id) {
		this.refIds.add(id);
	}

	public void addResultIds(Iterable<Integer> ids) {
		for (Integer id : ids) this.resultIds.add(id);
	}

	public void addImageId(int id) {
		this.imageIds.add(id);
	}

	public void addRefIds(Iterable<Integer> ids) {
		for (Integer id : ids) this.refIds.add(id);
	}

	public void setState(int state) {
		this.state = state;
	}
}
