/*
 * Receives the scanner's callbacks, turns each into a record and, when several result types are
 * configured, queues records until a group of related ones holds every configured type, then hands
 * that group to the listener as one ResultSource. With one configured type each result is
 * delivered on its own at once. Callbacks are handed to the executor, and the pending queue, its
 * key map and the cleanup task are shared under lock between executor threads and the timer
 * thread. Records that wait too long or overflow the queue are removed by a periodic cleanup and
 * reported as dropped.
 */
package com.solvilio.cmbsdk.results;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class ResultCollector implements
		DataManSystem.OnCodeQualityDataArrivedListener,
		DataManSystem.OnImageDataArrivedListener,
		DataManSystem.OnImageGraphicsArrivedListener,
		DataManSystem.OnReadStringArrivedListener,
		DataManSystem.OnTrainingResultArrivedListener,
		DataManSystem.OnXmlResultArrivedListener,
		DataManSystem.OnXmlStatisticsArrivedListener {
	/**
	 * Cap on pending records; the next cleanup drops the oldest ones beyond it.
	 */
	private int maxQueueSize = 1024;
	/**
	 * A pending record older than this is dropped; it is also the delay before the first cleanup
	 * run.
	 */
	private long maxAgeMillis = 10000;
	private long cleanupPeriodMillis = 1000;
	/**
	 * Guards pending, pendingKeys and cleanupTask; listener callbacks are made after it is
	 * released.
	 */
	private Object lock = new Object();
	private Executor executor;
	/**
	 * Arrival order, oldest first; expiry and grouping walk it in that order.
	 */
	private LinkedList<ResultRecord> pending = new LinkedList<>();
	/**
	 * Mirrors the keys in pending so findRecord can skip the list scan when a key is absent.
	 */
	private HashMap<ResultKey, Boolean> pendingKeys = new HashMap<>();
	private Timer timer;
	private CleanupTask cleanupTask;
	/**
	 * Held weakly, so the collector does not keep the listener alive; once it is collected nothing
	 * is delivered.
	 */
	private WeakReference<ResultListener> listenerRef;
	private EnumSet<ResultType> resultTypes;

	/**
	 * Holds the collector weakly so the timer does not keep it alive, and stops itself once
	 * nothing is pending. Queuing the next record starts a new one.
	 */
	private static class CleanupTask extends TimerTask {
		private final WeakReference<ResultCollector> collectorRef;

		public CleanupTask(ResultCollector collector) {
			this.collectorRef = new WeakReference<>(collector);
		}

		@Override
		public void run() {
			ResultCollector collector = collectorRef.get();
			if (collector == null) return;
			// expireOld takes and releases the lock itself so dropped callbacks run unlocked; the
			// emptiness check then takes it again.
			collector.expireOld();
			synchronized (collector.lock) {
				if (collector.pending.isEmpty()) {
					collector.stopCleanup();
				}
			}
		}
	}

	/** Listener interface */
	public interface ResultListener {
		/**
		 * This method will be called when all the results of the complex result are
		 * collected.
		 *
		 * @param resultSource The collected complex result from the DataManSystem callbacks.
		 */
		void onComplexResultArrived(ResultSource resultSource);

		/**
		 * If not enough simple results are delivered for a complex result within the expected timeframe,
		 * they will be expired from the queue. The onSimpleResultDropped event will be triggered with
		 * an unfinished simple result as its argument.
		 *
		 * @param unfinishedResult The incomplete simple result dropped from the ResultCollector queue.
		 */
		void onSimpleResultDropped(SimpleResult unfinishedResult);
	}

	public ResultCollector(DataManSystem dataMan,
	                       EnumSet<ResultType> resultTypes,
	                       Executor executor) {
		// A set containing NONE is rejected even if other types are present.
		if (resultTypes.contains(ResultType.NONE)) {
			throw new IllegalArgumentException("No result type was set for the ResultCollector.");
		}
		// XML_CONTENT is collected as READ_STRING, e.g. {READ_XML, XML_CONTENT} becomes {READ_XML,
		// READ_STRING}.
		this.resultTypes = this.normalizeTypes(resultTypes);
		this.executor = executor;
		this.timer = new Timer(true);
		// Registers for all seven callbacks, including types not configured, which dispatch
		// reports as dropped.
		dataMan.setOnCodeQualityDataArrivedListener(this);
		dataMan.setOnReadStringArrivedListener(this);
		dataMan.setOnImageDataArrivedListener(this);
		dataMan.setOnImageGraphicsArrivedListener(this);
		dataMan.setOnXmlResultArrivedListener(this);
		dataMan.setOnXmlStatisticsArrivedListener(this);
		dataMan.setOnTrainingResultArrivedListener(this);
	}

	private ResultRecord findRecord(ResultKey resultKey) {
		// Caller must hold lock.
		if (!pendingKeys.containsKey(resultKey)) return null;
		for (ResultRecord item : pending) {
			if (item.getResult().getKey().equals(resultKey)) return item;
		}
		return null;
	}

	private EnumSet<ResultType> normalizeTypes(EnumSet<ResultType> orderedResultTypes) {
		EnumSet<ResultType> collectedResultTypes = EnumSet.noneOf(ResultType.class);
		for (ResultType type : orderedResultTypes) {
			if (type == ResultType.XML_CONTENT) type = ResultType.READ_STRING;
			collectedResultTypes.add(type);
		}
		return collectedResultTypes;
	}

	private void deliverSource(ResultSource resultSource) {
		if (this.listenerRef != null) {
			ResultListener listener = this.listenerRef.get();
			if (listener != null) listener.onComplexResultArrived(resultSource);
		}
	}

	private void deliverComplex(ComplexResult complexResult) {
		if (this.listenerRef != null) {
			ResultListener listener = this.listenerRef.get();
			if (listener != null) {
				ResultSource resultSource = ComplexResult.collectItems(complexResult, false);
				listener.onComplexResultArrived(resultSource);
			}
		}
	}

	private void deliverDropped(SimpleResult simpleResult) {
		if (this.listenerRef != null) {
			ResultListener listener = this.listenerRef.get();
			if (listener != null) listener.onSimpleResultDropped(simpleResult);
		}
	}

	private void addPending(ResultRecord record) {
		pending.addLast(record);
		pendingKeys.put(record.getResult().getKey(), true);
	}

	/**
	 * For each image id an XML result refers to, adds the keys that must also arrive: IMAGE if
	 * images are configured, IMAGE_GRAPHICS if graphics are. E.g. image id 5 with IMAGE configured
	 * adds IMAGE[5].
	 */
	private void addKeys(ResultRecord record, HashSet<Integer> ids) {
		for (int id : ids) {
			if (ComplexResult.hasImageType(resultTypes)) {
				record.addKey(new ResultKey(ResultType.IMAGE, id));
			}
			if (ComplexResult.hasImageGraphicsType(resultTypes)) {
				record.addKey(new ResultKey(ResultType.IMAGE_GRAPHICS, id));
			}
		}
	}

	private void removeReferenced(HashMap<ResultKey, ResultRecord> records) {
		// Iterates over a copy because removeRecord changes pending.
		ResultRecord[] pendingRecords = this.pending.toArray(new ResultRecord[this.pending.size()]);
		for (ResultRecord item : pendingRecords) {
			if (records.containsKey(item.getResult().getKey())) {
				this.removeRecord(item);
			}
		}
	}

	/**
	 * Unfinished results are gathered under the lock and reported only after it is released.
	 */
	private void expire(boolean includeAll, long expiredPendingTime, int expiredQueueSize) {
		ArrayList<SimpleResult> unfinished = new ArrayList<>();
		synchronized (lock) {
			ResultRecord[] pendingRecords = pending.toArray(new ResultRecord[pending.size()]);
			for (ResultRecord item : pendingRecords) {
				// Results without data carry timestamp 0 and so count as expired at once.
				boolean isExpired = item.getResult().getTimestamp().getTime() < expiredPendingTime;
				// Size is read again after each removal, so overflow drops only the oldest: 1026
				// pending with a limit of 1024 removes the first two and keeps the rest unless
				// they are too old.
				boolean isOverflow = pending.size() > expiredQueueSize;
				if (includeAll || isExpired || isOverflow) {
					// Every record is queued with state 0, so each one removed here is reported as
					// dropped.
					if (item.getState() < 1) unfinished.add(item.getResult());
					this.removeRecord(item);
				}
			}
		}

		for (SimpleResult item : unfinished) {
			deliverDropped(item);
		}
	}

	/**
	 * Returns null for a type with no case here, and handleResult then ignores the result.
	 */
	private ResultRecord createRecord(ResultType type, int id, Object resultData) {
		Date timestamp = new Date();
		ResultRecord record = null;
		switch (type) {
			case READ_STRING:
				record = new ResultRecord(ResultType.READ_STRING, id, resultData, timestamp);
				break;
			case READ_XML:
				record = new ResultRecord(ResultType.READ_XML, id, resultData, timestamp);
				// An XML result holds the result ids listed in its XML and refers to the image ids
				// listed there.
				XmlResultParser.ResultInfo resultInfo = XmlResultParser.parseResults(record.getResult().getText());
				record.addResultIds(resultInfo.resultIds);
				record.addRefIds(resultInfo.imageIds);
				this.addKeys(record, resultInfo.imageIds);
				return record;
			case XML_STATISTICS:
				record = new ResultRecord(ResultType.XML_STATISTICS, id, resultData, timestamp);
				break;
			case IMAGE:
				record = new ResultRecord(ResultType.IMAGE, id, resultData, timestamp);
				// An image holds its own id as an image id and, returning early, gets no result
				// id.
				record.addImageId(id);
				return record;
			case IMAGE_GRAPHICS:
				record = new ResultRecord(ResultType.IMAGE_GRAPHICS, id, resultData, timestamp);
				XmlResultParser.GraphicsInfo graphicsInfo = XmlResultParser.parseGraphicsInfo(record.getResult().getText());
				// A graphic refers to the image named by the positive svg id; its g ids are kept
				// as graphic ids.
				if (graphicsInfo.imageId > 0) {
					record.addRefId(graphicsInfo.imageId);
				}
				record.addGraphicIds(graphicsInfo.graphicImageIds);
				return record;
			case TRAINING_RESULTS:
				record = new ResultRecord(ResultType.TRAINING_RESULTS, id, resultData, timestamp);
				break;
			case CODE_QUALITY_DATA:
				record = new ResultRecord(ResultType.CODE_QUALITY_DATA, id, resultData, timestamp);
				break;
		}

		// String, statistics, training and code-quality results hold their own id as a result id.
		if (record != null) {
			record.addResultId(id);
		}

		return record;
	}

	private void startCleanup() {
		// Cancelling first keeps at most one task scheduled.
		if (this.cleanupTask != null) this.cleanupTask.cancel();

		this.cleanupTask = new CleanupTask(this);
		// With the defaults, the first run comes after 10 s and then every 1 s.
		this.timer.scheduleAtFixedRate(this.cleanupTask, maxAgeMillis, cleanupPeriodMillis);
	}

	private void removeRecord(ResultRecord record) {
		if (record == null) return;
		ResultKey recordKey = record.getResult().getKey();

		boolean isPendingKey = pendingKeys.remove(recordKey);
		pending.remove(record);
	}

	private void stopCleanup() {
		if (cleanupTask != null) {
			cleanupTask.cancel();
			cleanupTask = null;
		}
	}

	private void dispatch(final ResultType type, final int id, final Object resultData) {
		// Results of types not configured are reported as dropped right away on the calling
		// thread, without being queued.
		if (!resultTypes.contains(type)) {
			deliverDropped(new SimpleResult(new ResultKey(type, id), resultData, new Date()));
			return;
		}
		// If the executor rejects the task, the result is neither handled nor reported.
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					handleResult(type, id, resultData);
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * Caller holds lock. The first pass walks pending in arrival order and merges each record into
	 * the group just before it when related, else starts a new group.
	 */
	private List<ComplexResult> buildGroups() {
		LinkedList<ComplexResult> groups = new LinkedList<>();
		for (ResultRecord recordItem : pending) {
			ComplexResult complexResult = new ComplexResult();
			complexResult.addRecord(recordItem);

			boolean isMerged = false;
			if (groups.size() > 0) {
				ComplexResult last = groups.getLast();
				isMerged = complexResult.tryMerge(last);
			}
			if (!isMerged) groups.addLast(complexResult);
		}

		// Each round merges one related pair and restarts, until a round merges nothing; so if A
		// relates to B and B to C, all three end in one group.
		while (groups.size() >= 2) {
			boolean anyGroupMerged = false;
			for (int i = 0; !anyGroupMerged && i < groups.size(); ) {
				ComplexResult iResult = groups.get(i);
				for (int j = i + 1; !anyGroupMerged && j < groups.size(); j++) {
					ComplexResult jResult = groups.get(j);
					anyGroupMerged = iResult.tryMerge(jResult);
					// Group i is removed because tryMerge copied its records into j; the flag ends
					// both loops so indices are fresh next round.
					if (anyGroupMerged) groups.remove(iResult);
				}
				i++;
			}
			if (!anyGroupMerged) break;
		}

		// Only groups with exactly the configured types and all references present are returned;
		// the rest stay pending.
		List<ComplexResult> completeResults = new ArrayList<>();
		for (ComplexResult item : groups) {
			if (item.matchesTypes(this.resultTypes)) completeResults.add(item);
		}
		return completeResults;
	}

	private void expireAll() {
		// includeAll removes every record regardless of age or queue size.
		this.expire(true, Long.MAX_VALUE, 0);
	}

	private void expireOld() {
		this.expire(false, (new Date()).getTime() - maxAgeMillis, maxQueueSize);
	}

	/**
	 * Stops cleanup, then drops every pending record and reports each through
	 * onSimpleResultDropped.
	 */
	public void close() {
		this.stopCleanup();
		this.expireAll();
	}

	public void setListener(ResultListener listener) {
		// Only a weak reference is kept, so the caller must hold the listener.
		listenerRef = new WeakReference<>(listener);
	}

	public void handleResult(ResultType type, int id, Object resultData) {
		ResultRecord record = createRecord(type, id, resultData);
		if (record == null) return;

		// With a single configured type nothing needs grouping, so the result goes straight to the
		// listener and never enters the queue.
		if (resultTypes.size() == 1) {
			ResultSource resultSource = new ResultSource();
			resultSource.getItems().add(record.getResult());
			deliverSource(resultSource);
			return;
		}

		List<SimpleResult> unfinished = new ArrayList<SimpleResult>();
		List<ComplexResult> complete = new ArrayList<ComplexResult>();
		synchronized (lock) {
			// A new result with the key of a pending one replaces it; statistics, training and
			// code-quality callbacks all use id 0, so a second one replaces the first, which is
			// reported as dropped.
			ResultRecord current = findRecord(record.getResult().getKey());
			if (current != null) {
				if (current.getState() < 1) unfinished.add(current.getResult());
				removeRecord(current);
			}
			record.setState(0);    // New record
			addPending(record);
			// Started here and stopped by the task under the same lock, so no record waits without it.
			if (cleanupTask == null) startCleanup();
			// Groups are rebuilt from the whole queue on every arrival.
			complete = buildGroups();
			// Records of complete groups leave the queue before delivery, so a later rebuild
			// cannot deliver them again.
			for (ComplexResult complexResult : complete) removeReferenced(complexResult.getResultsByKey());
		}

		// Runs after the lock is released so listener code never holds it.
		for (SimpleResult item : unfinished) {
			deliverDropped(item);
		}
		for (ComplexResult complexResult : complete) {
			deliverComplex(complexResult);
		}
	}

	@Override
	public void onCodeQualityDataArrived(DataManSystem dataManSystem, String reportXml) {
		this.dispatch(ResultType.CODE_QUALITY_DATA, 0, reportXml);
	}

	@Override
	public void onImageDataArrived(DataManSystem dataManSystem, int resultId, byte[] bytes) {
		this.dispatch(ResultType.IMAGE, resultId, bytes);
	}

	@Override
	public void onImageGraphicsArrived(DataManSystem dataManSystem, int resultId, String imageGraphics) {
		this.dispatch(ResultType.IMAGE_GRAPHICS, resultId, imageGraphics);
	}

	@Override
	public void onReadStringArrived(DataManSystem dataManSystem, int resultId, String readString) {
		this.dispatch(ResultType.READ_STRING, resultId, readString);
	}

	@Override
	public void onTrainingResultArrived(DataManSystem dataManSystem, String trainingResult) {
		this.dispatch(ResultType.TRAINING_RESULTS, 0, trainingResult);
	}

	@Override
	public void onXmlResultArrived(DataManSystem dataManSystem, int resultId, String xmlResult) {
		this.dispatch(ResultType.READ_XML, resultId, xmlResult);
	}

	@Override
	public void onXmlStatisticsArrived(DataManSystem dataManSystem, String xmlStatistics) {
		this.dispatch(ResultType.XML_STATISTICS, 0, xmlStatistics);
	}
}
