/*
 * Keeps at most one listener per DataManSystem event kind and forwards each event by posting a
 * Runnable to the Handler given at construction, so callbacks run on that Handler's thread and not
 * on the caller's. Setters replace the stored listener, and setting null stops later deliveries.
 * Each dispatch method checks the listener before posting and reads it again when the Runnable
 * runs. A listener cleared in between is therefore skipped, and one swapped in between receives
 * the event. Image events are the one case where a single post can feed two listeners.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;

import com.solvilio.cmbsdk.convert.ResponseDecoder;
import com.solvilio.cmbsdk.enums.TransferDirection;

class ListenerDispatcher
{
	/**
	 * One slot per event kind; its setter overwrites the slot, and dispatch reads it on the
	 * caller's thread and again on the handler thread.
	 */
	private DataManSystem.OnBinaryDataTransferProgressListener binaryDataTransferProgressListener;
	private DataManSystem.OnCodeQualityDataArrivedListener codeQualityDataArrivedListener;
	private DataManSystem.OnConnectedListener connectedListener;
	private DataManSystem.OnConnectionErrorListener connectionErrorListener;
	private DataManSystem.OnDisconnectedListener disconnectedListener;
	private DataManSystem.OnHeartbeatResponseMissedListener heartbeatResponseMissedListener;
	private DataManSystem.OnImageArrivedListener imageArrivedListener;
	private DataManSystem.OnImageDataArrivedListener imageDataArrivedListener;
	private DataManSystem.OnImageGraphicsArrivedListener imageGraphicsArrivedListener;
	private DataManSystem.OnOffProtocolByteReceivedListener offProtocolByteReceivedListener;
	private DataManSystem.OnReadStringArrivedListener readStringArrivedListener;
	private DataManSystem.OnStatusEventArrivedListener statusEventArrivedListener;
	private DataManSystem.OnSystemWentOfflineListener systemWentOfflineListener;
	private DataManSystem.OnSystemWentOnlineListener systemWentOnlineListener;
	private DataManSystem.OnTrainingResultArrivedListener trainingResultArrivedListener;
	private DataManSystem.OnXmlResultArrivedListener xmlResultArrivedListener;
	private DataManSystem.OnXmlStatisticsArrivedListener xmlStatisticsArrivedListener;

	/**
	 * Every callback is posted to this Handler, so listeners run on its Looper thread in posting
	 * order.
	 */
	private final Handler handler;

	ListenerDispatcher(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Setters replace rather than add: only the listener set last for an event receives it, and
	 * null disables that event.
	 */
	void setBinaryDataTransferProgressListener(DataManSystem.OnBinaryDataTransferProgressListener listener)
	{
		binaryDataTransferProgressListener = listener;
	}

	void setCodeQualityDataArrivedListener(DataManSystem.OnCodeQualityDataArrivedListener listener)
	{
		codeQualityDataArrivedListener = listener;
	}

	void setConnectedListener(DataManSystem.OnConnectedListener listener)
	{
		connectedListener = listener;
	}

	void setConnectionErrorListener(DataManSystem.OnConnectionErrorListener listener)
	{
		connectionErrorListener = listener;
	}

	void setDisconnectedListener(DataManSystem.OnDisconnectedListener listener)
	{
		disconnectedListener = listener;
	}

	void setHeartbeatResponseMissedListener(DataManSystem.OnHeartbeatResponseMissedListener listener)
	{
		heartbeatResponseMissedListener = listener;
	}

	void setImageArrivedListener(DataManSystem.OnImageArrivedListener listener)
	{
		imageArrivedListener = listener;
	}

	void setImageDataArrivedListener(DataManSystem.OnImageDataArrivedListener listener)
	{
		imageDataArrivedListener = listener;
	}

	void setImageGraphicsArrivedListener(DataManSystem.OnImageGraphicsArrivedListener listener)
	{
		imageGraphicsArrivedListener = listener;
	}

	void setOffProtocolByteReceivedListener(DataManSystem.OnOffProtocolByteReceivedListener listener)
	{
		offProtocolByteReceivedListener = listener;
	}

	void setReadStringArrivedListener(DataManSystem.OnReadStringArrivedListener listener)
	{
		readStringArrivedListener = listener;
	}

	void setStatusEventArrivedListener(DataManSystem.OnStatusEventArrivedListener listener)
	{
		statusEventArrivedListener = listener;
	}

	void setSystemWentOfflineListener(DataManSystem.OnSystemWentOfflineListener listener)
	{
		systemWentOfflineListener = listener;
	}

	void setSystemWentOnlineListener(DataManSystem.OnSystemWentOnlineListener listener)
	{
		systemWentOnlineListener = listener;
	}

	void setTrainingResultArrivedListener(DataManSystem.OnTrainingResultArrivedListener listener)
	{
		trainingResultArrivedListener = listener;
	}

	void setXmlResultArrivedListener(DataManSystem.OnXmlResultArrivedListener listener)
    {
        xmlResultArrivedListener = listener;
    }

	void setXmlStatisticsArrivedListener(DataManSystem.OnXmlStatisticsArrivedListener listener)
	{
		xmlStatisticsArrivedListener = listener;
	}

	/**
	 * The first null check avoids posting when nobody listens. The field is read again inside run
	 * because the listener may change between posting and execution. Every dispatch method below
	 * follows this two-step pattern.
	 */
	void dispatchConnected(final DataManSystem system)
	{
		if (connectedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Copying into a local makes the null check and the call use the same
					// reference even if a setter runs meanwhile.
					DataManSystem.OnConnectedListener l = connectedListener;
					if (l != null) {
						l.onConnected(system);
					}
				}
			});
		}
	}

	/**
	 * The report text is forwarded as received; nothing here parses it.
	 */
	void dispatchCodeQualityDataArrived(final DataManSystem system, final String reportXml)
	{
		if (codeQualityDataArrivedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnCodeQualityDataArrivedListener l = codeQualityDataArrivedListener;
					if (l != null) {
						l.onCodeQualityDataArrived(system, reportXml);
					}
				}
			});
		}
	}

	void dispatchSystemWentOnline(final DataManSystem system)
	{
		if (systemWentOnlineListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnSystemWentOnlineListener l = systemWentOnlineListener;
					if (l != null) {
						l.onSystemWentOnline(system);
					}
				}
			});
		}
	}

	/**
	 * Going offline is reported separately from a disconnect; each has its own listener and post.
	 */
	void dispatchSystemWentOffline(final DataManSystem system)
	{
		if (systemWentOfflineListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnSystemWentOfflineListener l = systemWentOfflineListener;
					if (l != null) {
						l.onSystemWentOffline(system);
					}
				}
			});
		}
	}

	void dispatchStatusEventArrived(final DataManSystem system, final String event)
	{
		if (statusEventArrivedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnStatusEventArrivedListener l = statusEventArrivedListener;
					if (l != null) {
						l.onStatusEventArrived(system, event);
					}
				}
			});
		}
	}

	/**
	 * Only the event is forwarded; the listener gets the system and no count of misses.
	 */
	void dispatchHeartbeatResponseMissed(final DataManSystem system)
	{
		if (heartbeatResponseMissedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnHeartbeatResponseMissedListener l = heartbeatResponseMissedListener;
					if (l != null) {
						l.onHeartbeatResponseMissed(system);
					}
				}
			});
		}
	}

	/**
	 * Posts one Runnable per byte, so a run of off-protocol bytes becomes as many queued
	 * callbacks, delivered in posting order.
	 */
	void dispatchOffProtocolByteReceived(final DataManSystem system, final byte b)
	{
		if (offProtocolByteReceivedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnOffProtocolByteReceivedListener l = offProtocolByteReceivedListener;
					if (l != null) {
						l.onOffProtocolByteReceived(system, b);
					}
				}
			});
		}
	}

	/**
	 * Posts when either image listener is set. Inside run each listener is handled on its own: the
	 * raw-bytes listener gets response.getBinaryData() first. The bitmap is decoded only if the
	 * image listener is present, so decoding happens on the handler thread and is skipped when
	 * only raw data is wanted.
	 */
	void dispatchImageArrived(final DataManSystem system, final int resultId, final DmccResponse response)
	{
		if ((imageArrivedListener != null) || (imageDataArrivedListener != null)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnImageDataArrivedListener dataListener = imageDataArrivedListener;
					DataManSystem.OnImageArrivedListener imageListener = imageArrivedListener;
					if (dataListener != null) {
						// Raw payload goes out before any decoding, so it reaches its listener
						// even when the decode step below is costly.
						dataListener.onImageDataArrived(system, resultId, response.getBinaryData());
					}
					if (imageListener != null) {
						// Decoding runs here, once per post, and only when this listener exists.
						imageListener.onImageArrived(system, resultId, ResponseDecoder.decodeBitmap(response));
					}
				}
			});
		}
	}

	/**
	 * The graphics string and resultId are forwarded unchanged.
	 */
	void dispatchImageGraphicsArrived(final DataManSystem system, final int resultId, final String imageGraphics) {
		if (imageGraphicsArrivedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnImageGraphicsArrivedListener l = imageGraphicsArrivedListener;
					if (l != null) {
						l.onImageGraphicsArrived(system, resultId, imageGraphics);
					}
				}
			});
		}
	}

	/**
	 * resultId and the read string are passed through as given by the caller.
	 */
	void dispatchReadStringArrived(final DataManSystem system, final int resultId, final String readString)
	{
		if (readStringArrivedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnReadStringArrivedListener l = readStringArrivedListener;
					if (l != null) {
						l.onReadStringArrived(system, resultId, readString);
					}
				}
			});
		}
	}

	/**
	 * The total and transferred byte counts are passed through untouched; no range is enforced here.
	 */
	void dispatchBinaryDataTransferProgress(final DataManSystem system, final TransferDirection direction, final int totalBytes, final int bytesTransferred)
	{
		if (binaryDataTransferProgressListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnBinaryDataTransferProgressListener l = binaryDataTransferProgressListener;
					if (l != null) {
						l.onBinaryDataTransferProgress(system, direction, totalBytes, bytesTransferred);
					}
				}
			});
		}
	}

	/**
	 * The training result text is forwarded as received.
	 */
	void dispatchTrainingResultArrived(final DataManSystem system, final String trainingResult)
	{
		if (trainingResultArrivedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnTrainingResultArrivedListener l = trainingResultArrivedListener;
					if (l != null) {
						l.onTrainingResultArrived(system, trainingResult);
					}
				}
			});
		}
	}

	/**
	 * Only the system is passed; a disconnect carries no cause, unlike a connection error.
	 */
	void dispatchDisconnected(final DataManSystem system)
	{
		if (disconnectedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnDisconnectedListener l = disconnectedListener;
					if (l != null) {
						l.onDisconnected(system);
					}
				}
			});
		}
	}

	/**
	 * The exception object is handed to the listener as is, on the handler thread, after the
	 * caller has already returned.
	 */
	void dispatchConnectionError(final DataManSystem system, final Exception error)
	{
		if (connectionErrorListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnConnectionErrorListener l = connectionErrorListener;
					if (l != null) {
						l.onConnectionError(system, error);
					}
				}
			});
		}
	}

	/**
	 * The XML text is forwarded unparsed together with its resultId.
	 */
	void dispatchXmlResultArrived(final DataManSystem system, final int resultId, final String xml) {
		if (xmlResultArrivedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnXmlResultArrivedListener l = xmlResultArrivedListener;
					if (l != null) {
						l.onXmlResultArrived(system, resultId, xml);
					}
				}
			});
		}
	}

	/**
	 * Statistics XML carries no resultId, unlike the XML result above.
	 */
	void dispatchXmlStatisticsArrived(final DataManSystem system, final String xml) {
		if (xmlStatisticsArrivedListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnXmlStatisticsArrivedListener l = xmlStatisticsArrivedListener;
					if (l != null) {
						l.onXmlStatisticsArrived(system, xml);
					}
				}
			});
		}
	}
}
