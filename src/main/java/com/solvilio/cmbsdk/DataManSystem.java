/*
 * Drives a reader device over a connector by sending text commands, each tagged with an id, and
 * matching the replies that come back. The connector posts its messages to a looper handler.
 * Incoming bytes go through a DmccParser into responses: those with id -1 go to listeners by
 * status, and the rest complete the pending command with the same id. connect() must run first. It
 * opens the connector on a worker thread and sends a fixed series of setup commands, and only then
 * does the state become Connected, which queueCommand requires. The pending-command map, the
 * connection state and the executors made per session are shared by the looper, the worker threads
 * and the connector's callbacks.
 */
package com.solvilio.cmbsdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.convert.ResponseDecoder;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.enums.TransferDirection;
import com.solvilio.cmbsdk.exceptions.DataManException;
import com.solvilio.cmbsdk.exceptions.DataManOperationException;
import com.solvilio.cmbsdk.exceptions.IncorrectChecksumException;
import com.solvilio.cmbsdk.exceptions.InvalidCommandException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.OperationCanceledException;
import com.solvilio.cmbsdk.exceptions.ParameterRejectedException;
import com.solvilio.cmbsdk.exceptions.SystemOfflineException;
import com.solvilio.cmbsdk.exceptions.UnknownErrorException;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The connector calls onCommandInfoHandled on this instance once it has handled a command enqueued
 * with enqueueCommand, and only then is the command registered for response matching and timeout.
 */
public class DataManSystem implements AbstractSystemConnector.CommandListener
{
  public static final int WRITE_CHUNK_SIZE = 4096;
  /**
   * Static, so command ids come from one counter shared by every instance in the process;
   * nextCommandId wraps it before it overflows.
   */
  private static final AtomicInteger commandIdCounter = new AtomicInteger(0);
  /**
   * Milliseconds. It is the starting value of timeout and is also the fixed wait for each setup
   * command that connect sends, whatever setTimeout was given.
   */
  public static final int DEFAULT_DMCC_TIMEOUT = 5000;
  /**
   * Decides whether a failed connect and a disconnect close the connector, or only change the
   * state and leave the transport open.
   */
  private final boolean closeOnFailure;
  private final Handler callbackHandler;
  private final ListenerDispatcher listenerDispatcher;
  private final AbstractSystemConnector connector;
  /**
   * Replaced on each connect. It keeps a partly received message between READ messages, so a
   * response split over several byte chunks is put back together here.
   */
  private DmccParser responseParser;
  /**
   * Each registered command is scheduled here to run after its own timeout. Shut down by
   * cleanupConnection and made again on the next connect.
   */
  private ScheduledExecutorService timeoutExecutor;
  private ScheduledExecutorService heartbeatExecutor;
  /**
   * Holds the one heartbeat that is pending; each heartbeat is a one-shot task that is scheduled
   * again from time to time, not a repeating one.
   */
  private ScheduledFuture<?> heartbeatFuture;
  private ScheduledFuture<?> batteryReportFuture;
  /**
   * Null until setResultTypes is called. connect sends whatever value is here.
   */
  private EnumSet<ResultType> resultTypes;
  /**
   * Used to encode outgoing commands and to decode string payloads; US-ASCII unless setCharset
   * changes it.
   */
  private Charset charset;
  private boolean flushBufferEnabled;
  private boolean heartbeatEnabled;
  private int timeout;
  /**
   * -1 means no heartbeat command is outstanding.
   */
  private int heartbeatCommandId;
  private int heartbeatIntervalMs;
  private String extraHeaderData;
  /**
   * Passed to the connector with each command. It is false only for the phone camera connector.
   */
  private boolean queueCommands;
  /**
   * Synchronized list. Its head is the batch command in flight, and each is removed only after its
   * response comes back.
   */
  private final List<String> batchCommands;
  /**
   * Guards only the checks and changes of state in connect and disconnect, so two racing calls
   * can't both start a connect or a disconnect.
   */
  private final Object connectLock;
  /**
   * Volatile because it is written from the connect and disconnect worker threads and from the
   * looper, and read from the caller's thread.
   */
  private volatile ConnectionState connectionState;
  /**
   * Keyed by command id. Entries are added in onCommandInfoHandled, removed when completeCommand
   * handles the response, and failed and cleared by cleanupConnection.
   */
  private final Map<Integer, PendingCommand> pendingCommands;
  private DataManDeviceClass deviceClass;
  private boolean liveImageEnabled;
  /**
   * Posted again on pollHandler 60 s after each battery reply, which makes a self-repeating poll
   * while connected.
   */
  private final Runnable batteryPollTask;
  private Handler pollHandler;
  private boolean batteryReportingEnabled;
  private Context context;
  /**
   * Changes two things: READ_STRING headers then announce a binary payload that the parser reads,
   * and dispatchReadString decodes that payload with the charset and does not use the header text.
   */
  private boolean expectReadStringAsResponse;

  /**
   * Closes the connector on failure and has no extra handler callback.
   */
  DataManSystem(Context context, AbstractSystemConnector connector, Handler callbackHandler)
  {
    this(context, connector, true, callbackHandler, null);
  }

  /**
   * No context and listeners on the main looper.
   */
  DataManSystem(AbstractSystemConnector connector)
  {
    this(null, connector, null);
  }

  DataManSystem(AbstractSystemConnector connector, Handler callbackHandler)
  {
    this(null, connector, callbackHandler);
  }

  /**
   * The connector's message handler is set first so messages from the connector reach this
   * instance; they are handled on the calling thread's looper, or on the main looper when the
   * calling thread has none. A null callback handler means listeners run on the main looper.
   */
  DataManSystem(Context context, AbstractSystemConnector connector, boolean closeOnFailure, Handler callbackHandler, Handler.Callback handlerCallback)
  {
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    connector.setConnectionHandler(new AndroidSystemConnectorMessageHandler(new Handler(looper, this.new CallbackDispatchHandler(handlerCallback))));
    
    if (context != null)
    {
      this.context = context.getApplicationContext();
    }
    this.charset = StandardCharsets.US_ASCII;
    this.flushBufferEnabled = true;
    this.expectReadStringAsResponse = false;
    this.batchCommands = Collections.synchronizedList(new ArrayList());
    this.queueCommands = true;
    this.heartbeatCommandId = -1;
    
    // Synchronized because the looper, the connect and disconnect threads and the connector's
    // callback all read or change it.
    this.pendingCommands = Collections.synchronizedMap(new HashMap());
    
    this.connectionState = ConnectionState.Disconnected;
    
    this.connectLock = new Object();
    this.connector = connector;
    this.closeOnFailure = closeOnFailure;
    // A null handler means listeners are called on the main looper.
    if (callbackHandler == null)
    {
      callbackHandler = new Handler(Looper.getMainLooper());
    }
    this.callbackHandler = callbackHandler;
    this.listenerDispatcher = new ListenerDispatcher(callbackHandler);
    
    this.timeout = DEFAULT_DMCC_TIMEOUT;
    this.heartbeatIntervalMs = 2000;
    
    this.batteryPollTask = new Runnable()
    {
      public void run()
      {
        DataManSystem.this.pollBatteryCharge();
      }
    };
    // Only the MX service connector enables battery reporting and the poll handler, which runs on
    // the same looper as the connector's messages.
    if ((connector instanceof MXConnectServiceConnector))
    {
      this.pollHandler = new Handler(looper);
      this.batteryReportingEnabled = true;
    }
    // The device class is picked from the connector type. Any other connector leaves deviceClass
    // null and queueCommands true, and the heartbeat then takes its command-sending path.
    if (((connector instanceof MXConnectServiceConnector)) || ((connector instanceof UsbAccessoryConnector)) || ((connector instanceof UsbSystemConnector)))
    {
      this.deviceClass = DataManDeviceClass.MX;
    }
    else if ((connector instanceof CameraConnector))
    {
      this.deviceClass = DataManDeviceClass.PhoneCamera;
      this.queueCommands = false;
    }
    else if ((connector instanceof EthernetConnector))
    {
      this.deviceClass = DataManDeviceClass.Network;
    }
    else if ((connector instanceof BluetoothConnector))
    {
      this.deviceClass = DataManDeviceClass.Bluetooth;
    }
  }

  /**
   * Blocking send used by connect and sendCommandSync. Unlike queueCommand it also runs while
   * Connecting, which lets the setup commands go out before the state becomes Connected. It
   * returns null without sending when the state is anything else. The dmccTimeoutMs value both
   * sets the command's timeout and is passed to awaitResponse. An error attached to the response
   * is rethrown, so a device status error reaches the caller as a DataManOperationException
   * subtype.
   */
  private DmccResponse executeCommandSync(String command, byte[] binaryData, int dmccTimeoutMs, boolean expectsResponse)
          throws Exception
  {
    if ((this.connectionState != ConnectionState.Connecting) && (this.connectionState != ConnectionState.Connected))
    {
      return null;
    }
    PendingCommand pendingCommand = new PendingCommand(this,
            nextCommandId(), command, binaryData, dmccTimeoutMs, expectsResponse, null);

    if (this.connector != null)
    {
      this.connector.enqueueCommand(pendingCommand, this.extraHeaderData, this.charset, this.queueCommands, this);
    }
    DmccResponse response = pendingCommand.awaitResponse(dmccTimeoutMs);
    if (response.getError() != null)
    {
      throw response.getError();
    }
    return response;
  }

  /**
   * Sends batch commands one at a time: the next is sent only from the previous one's response
   * callback. For example ["A","B"]: A is sent, its response removes A and sends B, and B's
   * response removes B and finds the list empty, so the listener is called. If the list is already
   * empty the listener is called at once.
   */
  private void sendNextBatchCommand(final OnBatchCommandsCompletedListener listener)
  {
    if (!this.batchCommands.isEmpty())
    {
      final String command = this.batchCommands.get(0);
      sendCommand(command, new OnResponseReceivedListener()
      {
        public void onResponseReceived(DataManSystem system, DmccResponse response)
        {
          DataManSystem.this.logMessage("sendBatchCommandInternal", "Batch command sent: " + command);
          DataManSystem.this.batchCommands.remove(command);
          DataManSystem.this.sendNextBatchCommand(listener);
        }
      });
    }
    else if (listener != null)
    {
      listener.onBatchCommandsCompleted(this);
    }
  }

  /**
   * Routes an unsolicited response to the listener for its status. Statuses not listed in the
   * switch are dropped without a call.
   */
  private void dispatchAutoResponse(DmccResponse response)
  {
    logMessage("processAutoResponse",

            String.format("Processing auto-response - CommandID = %d, Status = %d",
                    response.getRequestId(), response.getStatus().getValue()));

    switch (response.getStatus())
    {
    case XML_RESULT:
      dispatchXmlResult(response);
      break;
    case XML_STATISTICS:
      dispatchXmlStatistics(response);
      break;
    case IMAGE:
      dispatchImage(response);
      break;
    case IMAGE_GRAPHICS:
      dispatchImageGraphics(response);
      break;
    case CODE_QUALITY_DATA:
      dispatchCodeQualityData(response);
      break;
    case STATUS_EVENT:
      dispatchStatusEvent(response);
      break;
    case READ_STRING:
      dispatchReadString(response);
      break;
    case TRAINIG_RESULT:
      dispatchTrainingResult(response);
    }
  }

  /**
   * Asks for one frame, and from that frame's response asks for the next for as long as
   * liveImageEnabled is true, so at most one request is outstanding. A response with any status
   * other than NO_ERROR still reaches the listener, with a null image, and the chain goes on.
   */
  private void requestLiveImage(final ImageFormat imageFormat, final ImageSize imageSize,
                                final ImageQuality imageQuality, final OnLiveImageArrivedListener listener)
  {
    // The arguments go in the order size, format, quality, each by its enum value.
    sendCommand(String.format("LIVEIMG.SEND %s %s %s",
            imageSize.getValue(), imageFormat.getValue(), imageQuality.getValue()), null, this.timeout, true, new OnResponseReceivedListener()
    {
      public void onResponseReceived(DataManSystem system, DmccResponse response)
      {
        Bitmap image = null;
        if (response.getStatus() == DmccResponseStatus.NO_ERROR)
        {
          image = ResponseDecoder.decodeBitmap(response);
        }
        if (listener != null)
        {
          listener.onLiveImageArrived(system, image);
        }
        if (DataManSystem.this.liveImageEnabled)
        {
          DataManSystem.this.requestLiveImage(imageFormat, imageSize, imageQuality, listener);
        }
      }
    });
  }

  /**
   * Converts the parser's message into a response. The binary stream is copied into a byte array
   * here, before processIncomingBytes resets the parser for the next message.
   */
  private void handleRawResponse(DmccMessage message)
  {
    DmccResponse response = new DmccResponse(message.getMessageId(), message.getResponseId(),
            message.getStatus(), message.getPayload(), message.getBinaryStream() != null ? message.getBinaryStream().toByteArray() : null);

    // Unsolicited responses carry the id -1
    if (response.getRequestId() == -1)
    {
      dispatchAutoResponse(response);
    }
    else
    {
      if (response.getRequestId() == this.heartbeatCommandId) {
        this.heartbeatCommandId = -1;
        closeConnection();
      }
      else {
        // Any other id is a reply to one of our commands.
        completeCommand(response);
      }
    }
  }

  /**
   * Does nothing when there is no connector, no logger, or the logger is disabled.
   */
  private void logMessage(String functionName, String message)
  {
    Logger logger = null;
    if (this.connector != null)
    {
      logger = this.connector.getLogger();
    }
    if ((logger != null) && (logger.isEnabled()))
    {
      logger.log(functionName, message);
    }
  }

  /**
   * Asynchronous send. When the state is not Connected the command is dropped without notice and
   * the callback never runs. The command is not put into pendingCommands here; the connector later
   * calls onCommandInfoHandled, and that registers it and starts its timeout.
   */
  private void queueCommand(String commandString, byte[] binaryData, int dmccTimeout, boolean expectsResponse, OnResponseReceivedListener callback)
  {
    if (this.connectionState != ConnectionState.Connected)
    {
      return;
    }
    PendingCommand pendingCommand = new PendingCommand(this,
            nextCommandId(), commandString, binaryData, dmccTimeout, expectsResponse, callback);

    logMessage("sendCommandImpl", String.format("Queuing command (%d) for execution (%s)",
            pendingCommand.getCommandId(), commandString));
    if (this.connector != null)
    {
      this.connector.enqueueCommand(pendingCommand, this.extraHeaderData, this.charset, this.queueCommands, this);
    }
  }

  /**
   * Stores the types only after the device accepts the command, so on failure the stored value
   * stays as it was.
   */
  private void sendResultTypes(EnumSet<ResultType> types)
          throws Exception
  {
    executeCommandSync("SET DATA.RESULT-TYPE " + toResultTypeMask(types), null, DEFAULT_DMCC_TIMEOUT, false);


    this.resultTypes = types;
  }

  /**
   * Feeds one chunk of bytes to the parser and handles every message that completes within it. In
   * binary mode it copies as many of the still-missing bytes as the chunk holds. For example, with
   * 10 declared, 4 stored and an 8-byte chunk, bytesLeft is 6: six bytes finish the message, which
   * is handled and reset, and the remaining two bytes are parsed as the start of the next message.
   * Otherwise bytes are parsed one at a time.
   */
  private void processIncomingBytes(byte[] bytes)
  {
    int i = 0;
    while (true)
    {
      if (this.responseParser.getState() == DmccParser.ParserState.BINARY_DATA)
      {
        int bytesLeft = this.responseParser.getDeclaredLength() - this.responseParser.getMessage().getBinaryStream().size();
        int bytesAvailable = bytes.length - i;

        logMessage("ParserTask.run", "Processing binary data chunk. Data left: " + bytesLeft);
        if (bytesAvailable < bytesLeft)
        {
          logMessage("ParserTask.run", "We have less bytes than we need, storing " + bytesAvailable + " bytes.");
          this.responseParser.writeBinary(bytes, i, bytesAvailable);
          i += bytesAvailable;
          // Each stored chunk reports the bytes stored so far, so a large transfer gives periodic
          // updates and not one per byte.
          this.listenerDispatcher.dispatchBinaryDataTransferProgress(this, TransferDirection.Incoming,
                  this.responseParser.getDeclaredLength(), this.responseParser.getMessage().getBinaryStream().size());
        }
        else
        {
          logMessage("ParserTask.run", "We have more bytes than we need, storing " + bytesLeft + " bytes.");
          this.responseParser.writeBinary(bytes, i, bytesLeft);
          i += bytesLeft;
          
          this.listenerDispatcher.dispatchBinaryDataTransferProgress(this, TransferDirection.Incoming,
                  this.responseParser.getDeclaredLength(), this.responseParser.getDeclaredLength());
          
          handleRawResponse(this.responseParser.getMessage());
          this.responseParser.reset();
        }
      }
      // Checked after the binary block, so a chunk that ends exactly where a payload ends returns
      // here without parsing any further.
      if (i >= bytes.length)
      {
        return;
      }
      this.responseParser.parseByte(bytes[i]);
      if (this.responseParser.getState() == DmccParser.ParserState.ERROR)
      {
        // The byte that left the parser in its error state is reported to the listener one byte at
        // a time, so non-protocol output on the link can still be seen.
        this.listenerDispatcher.dispatchOffProtocolByteReceived(this, bytes[i]);
      }
      // The header is complete. What follows decides whether a binary payload comes after it and
      // how long it is.
      if (this.responseParser.getState() == DmccParser.ParserState.FOOTER_LF)
      {
        this.responseParser.setDeclaredLength(0);
        // These responses announce the length of the binary payload that follows the header
        boolean readBinary = false;
        switch (this.responseParser.getMessage().getStatus())
        {
        case XML_RESULT: 
        case XML_STATISTICS: 
        case IMAGE: 
        case IMAGE_GRAPHICS: 
        case CODE_QUALITY_DATA: 
        case STATUS_EVENT: 
          readBinary = true;
          break;
        case READ_STRING: 
          if (this.expectReadStringAsResponse) {
            readBinary = true;
          }
          break;
        }
        PendingCommand command;
        if (readBinary) {
          try
          {
            // The header payload is the payload length in decimal, for example "1024". A value
            // that isn't a number sets the length to 0, so no binary data is read.
            this.responseParser.setDeclaredLength(Integer.parseInt(this.responseParser.getMessage().getPayload()));
          }
          catch (NumberFormatException e)
          {
            this.responseParser.setDeclaredLength(0);
            logMessage("ParserTask.run", "Response not being able to be parsed as a number");
          }
        } else { 
          // A normal command reply has a length-prefixed body only when the matching pending
          // command, looked up by message id, was sent with expectsResponse.
          if (this.responseParser.getMessage().getStatus() == DmccResponseStatus.NO_ERROR)
          {
            command = this.pendingCommands.get(this.responseParser.getMessage().getMessageId());
            if ((command != null) && (command.expectsResponse())) {
              try
              {
                this.responseParser.setDeclaredLength(Integer.parseInt(this.responseParser.getMessage().getPayload()));
              }
              catch (NumberFormatException e) {
                this.responseParser.setDeclaredLength(0);
                logMessage("ParserTask.run", "Response not being able to be parsed as a number");
              }
            }
          }
        }
        // The parser's state after startBinary decides whether binary bytes follow. The 0-byte
        // progress event is sent only when they do.
        this.responseParser.startBinary(this.responseParser.getDeclaredLength());
        if (this.responseParser.getState() == DmccParser.ParserState.BINARY_DATA) {
          this.listenerDispatcher.dispatchBinaryDataTransferProgress(this, TransferDirection.Incoming,
                  this.responseParser.getDeclaredLength(), 0);
        }
        
      }
      // The message ended without any (further) binary bytes. A nonzero declared length still gets
      // a final progress event, showing the full total.
      if (this.responseParser.getState() == DmccParser.ParserState.AT_MESSAGE_END)
      {
        if (this.responseParser.getDeclaredLength() > 0)
        {
          this.listenerDispatcher.dispatchBinaryDataTransferProgress(this, TransferDirection.Incoming,
                  this.responseParser.getDeclaredLength(), this.responseParser.getDeclaredLength());
        }
        handleRawResponse(this.responseParser.getMessage());
        this.responseParser.reset();
      }
      i++;
    }
  }

  /**
   * Adds up the enum values, so values that are distinct bits give their OR; for example values 2
   * and 4 give 6. An empty set gives 0. A null set throws NullPointerException, which connect
   * catches and logs during setup.
   */
  private int toResultTypeMask(EnumSet<ResultType> resultTypes)
  {
    int value = 0;
    for (ResultType resultType : resultTypes) {
      value += resultType.getValue();
    }
    return value;
  }

  /**
   * Takes the command out of the map first, so at most one result is applied per id. NO_ERROR sets
   * the response, and each error status becomes its matching exception type, with unknown statuses
   * becoming UnknownErrorException. An id no longer in the map, because the command was already
   * removed or cleared, is only logged.
   */
  private void completeCommand(DmccResponse response)
  {
    PendingCommand command = this.pendingCommands.remove(response.getRequestId());
    if (command != null)
    {
      DataManOperationException error;
      switch (response.getStatus())
      {
      case NO_ERROR:
        logMessage("processCommandResponse",
                String.format("Completing command [#%d]", response.getRequestId()));
        command.setResponse(response);
        return;
      case INCORRECT_CHECKSUM:
        logMessage("processCommandResponse",
                String.format("Completing command [#%d] with error, status=%d.",
                        response.getRequestId(), response.getStatus().getValue()));
        error =new IncorrectChecksumException(command.getCommandName(), response.getStatus());

        break;
      case INVALID_COMMAND:
        logMessage("processCommandResponse",
                String.format("Completing command [#%d] with error, status=%d.",
                        response.getRequestId(), response.getStatus().getValue()));
        error = new InvalidCommandException(command.getCommandName(), response.getStatus());
        break;
      case INVALID_PARAM_OR_MISSING_FEATURE:
        logMessage("processCommandResponse",
                String.format("Completing command [#%d] with error, status=%d.",
                        response.getRequestId(), response.getStatus().getValue()));
        error = new InvalidParameterException(command.getCommandName(), response.getStatus());
        break;
      case PARAMETER_REJECTED:
        logMessage("processCommandResponse",
                String.format("Completing command [#%d] with error, status=%d.",
                        response.getRequestId(), response.getStatus().getValue()));
        error = new ParameterRejectedException(command.getCommandName(), response.getStatus());
        break;
      case READER_OFFLINE:
        logMessage("processCommandResponse",
                String.format("Completing command [#%d] with error, status=%d.",
                        response.getRequestId(), response.getStatus().getValue()));
        error = new SystemOfflineException(command.getCommandName(), response.getStatus());
        break;
      default:
        logMessage("processCommandResponse",
                String.format("Completing command [#%d] with error, status=%d.",
                        response.getRequestId(), response.getStatus().getValue()));
        error = new UnknownErrorException(command.getCommandName(), response.getStatus());
      }
      command.setError(error);
    }
    else
    {
      logMessage("processCommandResponse", String.format(
              "Response to command [#%d] arrived too late, ignoring response. Status: %s",
                      response.getRequestId(), response.getStatus().toString()));
    }
  }

  /**
   * When READ_STRING is expected as a response, the string arrived as a binary payload and is
   * decoded with the charset; a decoding failure means no listener call. Otherwise the header's
   * own text is the read string.
   */
  private void dispatchReadString(DmccResponse response)
  {
    if (this.expectReadStringAsResponse)
    {
      try
      {
        String readStringResult = ResponseDecoder.decodeString(response, this.charset);
        this.listenerDispatcher.dispatchReadStringArrived(this, response.getResponseId(), readStringResult);
      }
      catch (Exception ignored) {}
    }
    else
    {
      this.listenerDispatcher.dispatchReadStringArrived(this, response.getResponseId(), response.getPayLoad());
    }
  }

  @Deprecated
  public static DataManSystem createDataManSystemForMXDevice(Context context)
  {
    // Deprecated entry points that pass their arguments on to DataManSystemFactory.
    return DataManSystemFactory.forContext(context);
  }

  @Deprecated
  public static DataManSystem createDataManSystemForMXDevice(Context context, Handler callbackHandler)
  {
    return DataManSystemFactory.forContextWithHandler(context, callbackHandler);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverBluetooth(BluetoothDevice device)
  {
    return DataManSystemFactory.forBluetooth(device);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverCamera(Activity context, int cameraMode, int featureFlags)
  {
    return DataManSystemFactory.forCamera(context, cameraMode, featureFlags);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int featureFlags, ViewGroup cameraPreviewContainer)
  {
    // Without a preview container the context must be an Activity; otherwise null is returned and
    // no system is made.
    if ((cameraPreviewContainer == null) && (!(context instanceof Activity))) {
      return null;
    }
    return DataManSystemFactory.forCameraWithView(context, cameraMode, featureFlags, cameraPreviewContainer);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int featureFlags, ViewGroup cameraPreviewContainer, String hostName)
  {
    if ((cameraPreviewContainer == null) && (!(context instanceof Activity))) {
      return null;
    }
    return DataManSystemFactory.forCameraWithViewAndName(context, cameraMode, featureFlags, cameraPreviewContainer, hostName);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int featureFlags, ViewGroup cameraPreviewContainer, String hostName, String serialNumber)
  {
    if ((cameraPreviewContainer == null) && (!(context instanceof Activity))) {
      return null;
    }
    return DataManSystemFactory.forCameraWithViewNameAndGroup(context, cameraMode, featureFlags,
            cameraPreviewContainer, hostName, serialNumber);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverConnector(Context context, SystemConnector connector, boolean closeOnFailure, Handler.Callback handlerCallback)
  {
    // The connector is cast to AbstractSystemConnector, so any other SystemConnector
    // implementation throws ClassCastException here.
    return new DataManSystem(context, (AbstractSystemConnector) connector, closeOnFailure, null, handlerCallback);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverEthernet(InetAddress address)
  {
    return DataManSystemFactory.forAddress(address);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverEthernet(InetAddress address, int port)
  {
    return DataManSystemFactory.forAddressAndPort(address, port);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverEthernet(InetAddress address, int port, Handler callbackHandler)
  {
    return DataManSystemFactory.forAddressPortAndHandler(address, port, callbackHandler);
  }

  @Deprecated
  public static DataManSystem createDataManSystemOverEthernet(InetAddress address, Handler callbackHandler)
  {
    return DataManSystemFactory.forAddressAndHandler(address, callbackHandler);
  }

  /**
   * Closes the connector and fails the pending commands only when the connector is Open or
   * Opening, and ignores IOException from close. The state becomes Disconnected in every case.
   */
  private void closeConnection()
  {
    if ((this.connector.getState() == SystemConnectorState.Open) || (this.connector.getState() == SystemConnectorState.Opening))
    {
      try
      {
        this.connector.close();
      }
      catch (IOException ignored) {}
      cleanupConnection();
    }
    this.connectionState = ConnectionState.Disconnected;
  }

  /**
   * Decoding errors are swallowed, so a result that can't be decoded gives no listener call.
   */
  private void dispatchXmlResult(DmccResponse response)
  {
    try
    {
      String responseString = ResponseDecoder.decodeString(response, this.charset);
      this.listenerDispatcher.dispatchXmlResultArrived(this, response.getResponseId(), responseString);
    }
    catch (Exception ignored) {}
  }
  
  /**
   * Schedules one heartbeat run heartbeatIntervalMs from now. It does nothing before the first
   * connect and after cleanupConnection has shut the executor down.
   */
  private void scheduleHeartbeat()
  {
    if ((this.heartbeatExecutor != null) && (!this.heartbeatExecutor.isShutdown()))
    {
      this.heartbeatFuture = this.heartbeatExecutor.schedule(new HeartbeatTask(), this.heartbeatIntervalMs, TimeUnit.MILLISECONDS);
    }
  }

  private void dispatchXmlStatistics(DmccResponse response)
  {
    try
    {
      String statistics = ResponseDecoder.decodeString(response, this.charset);
      this.listenerDispatcher.dispatchXmlStatisticsArrived(this, statistics);
    }
    catch (Exception ignored) {}
  }

  /**
   * Cancels only a heartbeat that is not yet due. cancel(false) lets a heartbeat already running
   * finish.
   */
  private void cancelHeartbeat()
  {
    if ((this.heartbeatFuture != null) && (this.heartbeatFuture.getDelay(TimeUnit.MILLISECONDS) > 0L)) {
      this.heartbeatFuture.cancel(false);
    }
  }

  private void dispatchImage(DmccResponse response)
  {
    this.listenerDispatcher.dispatchImageArrived(this, response.getResponseId(), response);
  }

  /**
   * Ids start at 1. When the shared counter has reached Integer.MAX_VALUE it is reset to 0 before
   * the increment, so the next id is 1 again and not a negative number.
   */
  private int nextCommandId()
  {
    commandIdCounter.compareAndSet(Integer.MAX_VALUE, 0);
    return commandIdCounter.incrementAndGet();
  }

  private void dispatchImageGraphics(DmccResponse response)
  {
    try
    {
      String imageGraphics = ResponseDecoder.decodeString(response, this.charset);
      this.listenerDispatcher.dispatchImageGraphicsArrived(this, response.getResponseId(), imageGraphics);
    }
    catch (Exception ignored)
    {
      return;
    }
  }

  public static String getVersion()
  {
    return "2.7.2 B1 (49)";
  }

  /**
   * Runs only while Connected. The reply payload is parsed as an integer percent and passed to the
   * MX service connector. The next poll is posted 60 s after any reply, even one that isn't a
   * number, so the chain stops only when a poll is skipped because the state is not Connected.
   */
  private void pollBatteryCharge()
  {
    if (isConnected()) {
      sendCommand("GET BATTERY.CHARGE", new OnResponseReceivedListener()
      {
        public void onResponseReceived(DataManSystem system, DmccResponse response)
        {
          if (response.getError() == null)
          {
            String percentString = response.getPayLoad();
            if (percentString != null)
            {
              try
              {
                int percent = Integer.parseInt(percentString);

                if ((DataManSystem.this.connector instanceof MXConnectServiceConnector))
                {
                  ((MXConnectServiceConnector) DataManSystem.this.connector) .sendBatteryLevel(percent);
                }
              }
              catch (Exception ignored) {}
            }
          }
          DataManSystem.this.pollHandler.postDelayed(DataManSystem.this.batteryPollTask, 60000L);
        }
      });
    }
  }

  /**
   * The training result is the header text; no binary payload is read for this status.
   */
  private void dispatchTrainingResult(DmccResponse response)
  {
    this.listenerDispatcher.dispatchTrainingResultArrived(this, response.getPayLoad());
  }

  /**
   * Fails every pending command with OperationCanceledException so that its waiters are released.
   * The loop synchronizes on the map because iterating a synchronizedMap's views needs the map's
   * lock. After the executors are shut down, scheduleHeartbeat does nothing, and timeout
   * scheduling in onCommandInfoHandled throws, which is logged there.
   */
  private void cleanupConnection()
  {
    logMessage("cleanupConnection", "cleanup started");
    synchronized (this.pendingCommands)
    {
      Iterator<PendingCommand> iterator = this.pendingCommands.values().iterator();
      while (iterator.hasNext()){
        PendingCommand command = iterator.next();
        command.setError(new OperationCanceledException(command.getCommandName(), DmccResponseStatus.NO_ERROR));

      }
      this.pendingCommands.clear();
    }
    if (this.heartbeatExecutor != null) {
      this.heartbeatExecutor.shutdown();
    }
    if (this.timeoutExecutor != null) {
      this.timeoutExecutor.shutdown();
    }
  }

  private void dispatchCodeQualityData(DmccResponse response)
  {
    // Unlike the other decoders this call has no try block around it.
    this.listenerDispatcher.dispatchCodeQualityDataArrived(this, ResponseDecoder.decodeString(response, this.charset));
  }

  /**
   * Parses the event XML. A connection status of "online" or "offline", compared without regard to
   * case, becomes the matching went-online or went-offline event. Any other event goes to the
   * generic status listener as raw XML. Every failure is swallowed, so XML that won't parse gives
   * no listener call.
   */
  private void dispatchStatusEvent(DmccResponse response)
  {
    try
    {
      String xmlString = ResponseDecoder.decodeString(response, this.charset);

      DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

      // A document with a DOCTYPE declaration makes parse throw, and the catch below drops it.
      documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);


      Document document = documentFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlString)));

      javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
      Node connectionStatus = (Node)xpath.evaluate("event/connection/status", document, XPathConstants.NODE);
      if (connectionStatus != null)
      {
        if ("online".equals(connectionStatus.getTextContent().toLowerCase(Locale.US)))
        {
          this.listenerDispatcher.dispatchSystemWentOnline(this);
          return;
        }
        if ("offline".equals(connectionStatus.getTextContent().toLowerCase(Locale.US)))
        {
          this.listenerDispatcher.dispatchSystemWentOffline(this);
          return;
        }
      }
      this.listenerDispatcher.dispatchStatusEventArrived(this, xmlString);
    }
    catch (Exception ignored) {}
  }

  Logger getLogger(){
    Logger logger = null;
    if (this.connector != null) {
      logger = this.connector.getLogger();
    }
    return logger;
  }

  /**
   * Listener callbacks run on this handler.
   */
  Handler getHandler(){
    return this.callbackHandler;
  }

  /**
   * Returns the live map itself, not a copy.
   */
  Map<Integer, PendingCommand> getPendingCommands(){
    return this.pendingCommands;
  }
  /**
   * Connects with a fixed built-in user name and password.
   */
  public boolean connect()
  {
    return connect("admin", "");
  }
  
  /**
   * Returns false unless the state is Disconnected. True only means an attempt has started on a
   * new thread, and the result comes later through the connected or connection-error listener. The
   * connector is opened only if it isn't already open. The first two setup commands must succeed;
   * failures of the later ones are only logged.
   */
  public boolean connect(final String userName, final String userPassword){
    synchronized (this.connectLock)
    {
      if (this.connectionState != ConnectionState.Disconnected)
      {
        return false;
      }
      this.connectionState = ConnectionState.Connecting;
    }
    // Drops any entries left over from an earlier session before new ids are registered.
    this.pendingCommands.clear();
    final DataManSystem self = this;
    new Thread(new Runnable()
    {
      public void run()
      {
        if (DataManSystem.this.connector.getState() != SystemConnectorState.Open)
        {
          try
          {
            DataManSystem.this.connector.open(userName, userPassword, DataManSystem.this.timeout);
          }
          catch (Exception ex)
          {
            DataManSystem.this.connectionState = ConnectionState.Disconnected;
            DataManSystem.this.listenerDispatcher.dispatchConnectionError(self, ex);
            return;
          }
        }
        // A new parser, timeout and heartbeat executor are made on every connect, because
        // cleanupConnection shuts down the executors of the previous session.
        DataManSystem.this.responseParser = new DmccParser(DataManSystem.this.connector.getLogger());

        DataManSystem.this.timeoutExecutor = Executors.newScheduledThreadPool(0);
        DataManSystem.this.heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        try
        {
          try
          {
            DataManSystem.this.executeCommandSync("SET COM.DMCC-RESPONSE 1", null, DEFAULT_DMCC_TIMEOUT, false);
          }
          catch (Exception ex)
          {
            DataManSystem.this.logMessage("Connect", String.format("Command failed: SET COM.DMCC-RESPONSE 1 (%s)", ex.getMessage()));

            throw ex;
          }
          try
          {
            DataManSystem.this.executeCommandSync("SET COM.DMCC-HEADER 1", null, DEFAULT_DMCC_TIMEOUT, false);
          }
          catch (Exception ex)
          {
            DataManSystem.this.logMessage("Connect", String.format("Command failed: SET COM.DMCC-HEADER 1 (%s)", ex.getMessage()));

            throw ex;
          }
          try
          {
            DataManSystem.this.sendResultTypes(DataManSystem.this.resultTypes);
          }
          catch (Exception ex)
          {
            DataManSystem.this.logMessage("Connect", String.format("Command failed: SetResultTypes (%s)", ex.getMessage()));

          }
          try
          {
            DataManSystem.this.executeCommandSync("SET COM.DMCC-EVENT 255", null, DEFAULT_DMCC_TIMEOUT, false);
          }
          catch (Exception ex)
          {
            DataManSystem.this.logMessage("Connect", String.format("Command failed: SET COM.DMCC-EVENT 255 (%s)", ex.getMessage()));

          }
          if (DataManSystem.this.flushBufferEnabled)
          {
            try
            {
              DataManSystem.this.executeCommandSync("COM.BUFFER-START-SEND", null, DEFAULT_DMCC_TIMEOUT, false);
            }
            catch (Exception ex)
            {
              DataManSystem.this.logMessage("Connect", String.format("Action failed: COM.BUFFER-START-SEND (%s)", ex.getMessage()));

            }
          }
          // disconnect() was called while setup ran. The thread ends without setting Connected or
          // notifying, and disconnect's own thread reports the disconnection.
          if ((DataManSystem.this.connectionState == ConnectionState.Disconnecting) || (DataManSystem.this.connectionState == ConnectionState.Disconnected)) {
            return;
          }
          if (DataManSystem.this.batteryReportingEnabled)
          {
            // Reports the phone's battery every 30 s, with the first report 30 s after connecting.
            // It shares the heartbeat executor, so cleanupConnection stops it as well.
            DataManSystem.this.batteryReportFuture = DataManSystem.this.heartbeatExecutor.scheduleAtFixedRate(new DataManSystem.BatteryReportTask(), 30000L, 30000L, TimeUnit.MILLISECONDS);
          }
        }
        catch (Exception ex)
        {
          DataManSystem.this.connectionState = ConnectionState.Disconnecting;
          // Without closeOnFailure the transport is left open, but the session's executors are
          // shut down; either way the caller learns of the failure.
          if (DataManSystem.this.closeOnFailure)
          {
            DataManSystem.this.closeConnection();
          }
          else
          {
            DataManSystem.this.cleanupConnection();
            DataManSystem.this.connectionState = ConnectionState.Disconnected;
          }
          DataManSystem.this.listenerDispatcher.dispatchConnectionError(self, ex);
          return;
        }

        // Set only after setup, so queued sends (which require Connected) are refused until this
        // point.
        DataManSystem.this.connectionState = ConnectionState.Connected;
        DataManSystem.this.listenerDispatcher.dispatchConnected(self);
        if ((DataManSystem.this.connector instanceof MXConnectServiceConnector))
        {
          DataManSystem.this.pollBatteryCharge();
        }
      }
    }).start();
    return true;
  }

  /**
   * Stops heartbeats from now on. READ messages no longer schedule any, because they check
   * heartbeatEnabled.
   */
  public void disableHeartbeat()
  {
    this.heartbeatEnabled = false;
    cancelHeartbeat();
  }

  /**
   * Clearing the flag ends the frame chain after the response that is outstanding.
   */
  public void disableLiveImage()
  {
    this.liveImageEnabled = false;
    sendCommand("SET LIVEIMG.MODE 0");
  }

  /**
   * Returns at once when already Disconnected or Disconnecting. The rest runs on a new thread: it
   * stops the battery poll and reports, then closes the connector when closeOnFailure is set, or
   * otherwise only sets the state. The disconnected listener is called in both cases. Batch
   * commands not yet sent are dropped.
   */
  public void disconnect()
  {
    logMessage("disconnect", "Disconnect called state: " + this.connectionState);
    synchronized (this.connectLock)
    {
      if ((this.connectionState == ConnectionState.Disconnected) || (this.connectionState == ConnectionState.Disconnecting))
      {
        return;
      }
      this.connectionState = ConnectionState.Disconnecting;
    }
    logMessage("disconnect", "Disconnecting...");
    this.batchCommands.clear();
    final DataManSystem self = this;
    new Thread(new Runnable()
    {
      public void run()
      {
        if (DataManSystem.this.pollHandler != null) {
          DataManSystem.this.pollHandler.removeCallbacks(DataManSystem.this.batteryPollTask);
        }
        if ((DataManSystem.this.batteryReportingEnabled) && (DataManSystem.this.batteryReportFuture != null)) {
          DataManSystem.this.batteryReportFuture.cancel(false);
        }
        if (DataManSystem.this.closeOnFailure) {
          DataManSystem.this.closeConnection();
        } else {
          DataManSystem.this.connectionState = ConnectionState.Disconnected;
        }
        DataManSystem.this.listenerDispatcher.dispatchDisconnected(self);
      }
    }).start();
  }

  /**
   * When not connected, only the setting is stored. The first heartbeat is then scheduled by the
   * next READ message, because each one restarts the heartbeat timer.
   */
  public void enableHeartbeat(int heartbeatIntervalMs)
  {
    this.heartbeatEnabled = true;
    this.heartbeatIntervalMs = heartbeatIntervalMs;
    if (this.connectionState == ConnectionState.Connected)
    {
      cancelHeartbeat();
      scheduleHeartbeat();
    }
  }

  /**
   * Switches the device to live image mode first. Frames are requested only when that command
   * returns NO_ERROR; otherwise the listener gets one null image.
   */
  public void enableLiveImage(final ImageFormat imageFormat, final ImageSize imageSize, final ImageQuality imageQuality, final OnLiveImageArrivedListener listener)
  {
    this.liveImageEnabled = true;
    sendCommand("SET LIVEIMG.MODE 2", new OnResponseReceivedListener()
    {
      public void onResponseReceived(DataManSystem system, DmccResponse response)
      {
        if (response.getStatus() == DmccResponseStatus.NO_ERROR)
        {
          DataManSystem.this.requestLiveImage(imageFormat, imageSize, imageQuality, listener);
        }
        else if (listener != null)
        {
          listener.onLiveImageArrived(system, null);
        }
      }
    });
  }

  /**
   * This and the other camera-only methods throw UnsupportedOperationException for any connector
   * that is not the phone camera.
   */
  public float[] getCameraExposureCompensationRange()
  {
    if ((this.connector instanceof CameraConnector))
    {
      return ((CameraConnector) this.connector).cameraController.getExposureCompensationRange();
    }
    throw new UnsupportedOperationException("Method is only supported for Phone Camera");
  }

  public Charset getCharset()
  {
    return this.charset;
  }

  public ConnectionState getConnectionState()
  {
    return this.connectionState;
  }

  public DataManDeviceClass getDeviceClass()
  {
    return this.deviceClass;
  }

  public boolean getExpectReadStringAsResponse()
  {
    return this.expectReadStringAsResponse;
  }

  public String getExtraHeaderData()
  {
    return this.extraHeaderData;
  }

  public EnumSet<ResultType> getResultTypes()
  {
    return this.resultTypes;
  }

  @Deprecated
  public ConnectionState getState()
  {
    return this.connectionState;
  }

  public int getTimeout()
  {
    return this.timeout;
  }

  public boolean isConnected()
  {
    return this.connectionState == ConnectionState.Connected;
  }

  public boolean isFlushBufferEnabled()
  {
    return this.flushBufferEnabled;
  }

  public boolean isHeartbeatEnabled()
  {
    return this.heartbeatEnabled;
  }

  public boolean isLiveImageEnabled()
  {
    return this.liveImageEnabled;
  }

  public void loadCameraConfig()
  {
    if ((this.connector instanceof CameraConnector))
    {
      ((CameraConnector) this.connector).loadSettings();
    }
    else
    {
      throw new UnsupportedOperationException("Method is only supported for Phone Camera");
    }
  }
  
  /**
   * Registration point for commands the connector has handled. A command that already carries an
   * error is not registered, so no response can complete it. The command itself is the task
   * scheduled to run after its timeout. If scheduling fails, for example on an executor that has
   * been shut down, this is only logged and the entry stays until a response or a cleanup removes
   * it.
   */
  @Override
  public void onCommandInfoHandled(PendingCommand command)
  {
    if (command.getError() != null) {
      return;
    }
    this.pendingCommands.put(command.getCommandId(), command);
    try
    {
      this.timeoutExecutor.schedule(command, command.getTimeout(), TimeUnit.MILLISECONDS);
    }
    catch (Exception ex)
    {
      logMessage("WriterTask.writeCommand", "Failed to schedule command" + ex.toString());
    }
  }
  
  @Deprecated
  public void sendBatchCommands(List<String> commandStrings, OnBatchCommandsCompletedListener callback){
    // Appends to the shared list and starts sending from the list's head.
    this.batchCommands.addAll(commandStrings);
    sendNextBatchCommand(callback);
  }
  
  /**
   * Uses the timeout field, expects no binary body and has no callback.
   */
  public void sendCommand(String command)
  {
    queueCommand(command, null, this.timeout, false, null);
  }
  
  public void sendCommand(String command, OnResponseReceivedListener callback)
  {
    queueCommand(command, null, this.timeout, false, callback);
  }
  
  public void sendCommand(String command, byte[] binaryData, int dmccTimeout, boolean expectsResponse, OnResponseReceivedListener callback)
  {
    queueCommand(command, binaryData, dmccTimeout, expectsResponse, callback);
  }
  
  /**
   * Blocking send. It returns null when not Connected, and also when an exception of a kind not
   * rethrown below is caught. DataManException, interruption, timeout and I/O failures reach the
   * caller. With expectsResponse set, a NO_ERROR reply is parsed with a length-prefixed binary
   * body.
   */
  public DmccResponse sendCommandSync(String command, byte[] binaryData, int dmccTimeout, boolean expectsResponse)
          throws DataManException, IOException, InterruptedException, TimeoutException
  {
    if (this.connectionState != ConnectionState.Connected)
    {
      return null;
    }
    try
    {
      return executeCommandSync(command, binaryData, dmccTimeout, expectsResponse);
    }
    catch (DataManException e)
    {
      throw e;
    }
    catch (InterruptedException e)
    {
      throw e;
    }
    catch (TimeoutException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public void setCameraExposureCompensation(float exposureValue)
  {
    if ((this.connector instanceof CameraConnector))
    {
      ((CameraConnector) this.connector).cameraController.setExposureCompensation(exposureValue);
    }
    else
    {
      throw new UnsupportedOperationException("Method is only supported for Phone Camera");
    }
  }
  
  public void setCameraPreviewContainer(ViewGroup viewGroup)
  {
    if ((this.connector instanceof CameraConnector))
    {
      ((CameraConnector) this.connector).setContainer(viewGroup);
    }
    else
    {
      throw new UnsupportedOperationException("Method is only supported for Phone Camera");
    }
  }
  
  /**
   * Applies to commands queued after this call and to payloads decoded after it.
   */
  public void setCharset(Charset charset)
  {
    this.charset = charset;
  }
  
  /**
   * Takes effect from the next response header that processIncomingBytes parses.
   */
  public void setExpectReadStringAsResponse(boolean value)
  {
    this.expectReadStringAsResponse = value;
  }
  
  /**
   * Passed to the connector with each command enqueued after this call.
   */
  public void setExtraHeaderData(String extraHeaderData)
  {
    this.extraHeaderData = extraHeaderData;
  }
  
  /**
   * Read only during connect, to decide whether the buffer-start command is sent.
   */
  public void setFlushBufferEnabled(boolean enabled)
  {
    this.flushBufferEnabled = enabled;
  }
  
  /**
   * Stored on the connector; getLogger, logMessage and the parser made at connect all read it from
   * there.
   */
  public void setLogger(Logger logger)
  {
    this.connector.setLogger(logger);
  }
  
  public void setOnBinaryDataTransferProgressListener(OnBinaryDataTransferProgressListener listener)
  {
    this.listenerDispatcher.setBinaryDataTransferProgressListener(listener);
  }
  
  public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener)
  {
    this.listenerDispatcher.setCodeQualityDataArrivedListener(listener);
  }
  
  public void setOnConnectedListener(OnConnectedListener listener)
  {
    this.listenerDispatcher.setConnectedListener(listener);
  }
  
  public void setOnConnectionErrorListener(OnConnectionErrorListener listener)
  {
    this.listenerDispatcher.setConnectionErrorListener(listener);
  }
  
  public void setOnDisconnectedListener(OnDisconnectedListener listener)
  {
    this.listenerDispatcher.setDisconnectedListener(listener);
  }
  
  public void setOnHeartbeatResponseMissedListener(OnHeartbeatResponseMissedListener listener)
  {
    this.listenerDispatcher.setHeartbeatResponseMissedListener(listener);
  }
  
  public void setOnImageArrivedListener(OnImageArrivedListener listener)
  {
    this.listenerDispatcher.setImageArrivedListener(listener);
  }
  
  public void setOnImageDataArrivedListener(OnImageDataArrivedListener listener)
  {
    this.listenerDispatcher.setImageDataArrivedListener(listener);
  }
  
  public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener)
  {
    this.listenerDispatcher.setImageGraphicsArrivedListener(listener);
  }
  
  public void setOnOffProtocolByteReceivedListener(OnOffProtocolByteReceivedListener listener)
  {
    this.listenerDispatcher.setOffProtocolByteReceivedListener(listener);
  }
  
  public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener)
  {
    this.listenerDispatcher.setReadStringArrivedListener(listener);
  }
  
  public void setOnStatusEventArrivedListener(OnStatusEventArrivedListener listener)
  {
    this.listenerDispatcher.setStatusEventArrivedListener(listener);
  }
  
  public void setOnSystemWentOfflineListener(OnSystemWentOfflineListener listener)
  {
    this.listenerDispatcher.setSystemWentOfflineListener(listener);
  }
  
  public void setOnSystemWentOnlineListener(OnSystemWentOnlineListener listener)
  {
    this.listenerDispatcher.setSystemWentOnlineListener(listener);
  }
  
  public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener)
  {
    this.listenerDispatcher.setTrainingResultArrivedListener(listener);
  }
  
  public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener)
  {
    this.listenerDispatcher.setXmlResultArrivedListener(listener);
  }
  
  public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener)
  {
    this.listenerDispatcher.setXmlStatisticsArrivedListener(listener);
  }
  
  /**
   * When connected, the command is queued with no callback and the value is stored at once,
   * whether or not the device accepts it. When not connected, the value is sent at the next
   * connect.
   */
  public void setResultTypes(EnumSet<ResultType> resultTypes)
  {
    if (this.connectionState == ConnectionState.Connected) {
      sendCommand("SET DATA.RESULT-TYPE " + toResultTypeMask(resultTypes), null);
    }
    this.resultTypes = resultTypes;
  }
  
  /**
   * Used by later asynchronous sends, by live image requests and by connector.open, but not by the
   * setup commands.
   */
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }
  
  public static abstract interface OnLiveImageArrivedListener
  {
    /**
     * The image is null when the frame request fails or the bitmap can't be decoded.
     */
    public abstract void onLiveImageArrived(DataManSystem system, Bitmap image);
  }
  
  public static abstract interface OnTrainingResultArrivedListener
  {
    public abstract void onTrainingResultArrived(DataManSystem system, String trainingResult);
  }
  
  public static abstract interface OnCodeQualityDataArrivedListener
  {
    public abstract void onCodeQualityDataArrived(DataManSystem system, String reportXml);
  }
  
  public static abstract interface OnSystemWentOfflineListener
  {
    public abstract void onSystemWentOffline(DataManSystem system);
  }
  
  public static abstract interface OnSystemWentOnlineListener
  {
    public abstract void onSystemWentOnline(DataManSystem system);
  }
  
  public static abstract interface OnStatusEventArrivedListener
  {
    public abstract void onStatusEventArrived(DataManSystem system, String event);
  }
  
  public static abstract interface OnBinaryDataTransferProgressListener
  {
    /**
     * totalBytes is the length declared in the header. bytesTransferred is 0 when the payload
     * starts, the running total after each partial chunk, and totalBytes at the end.
     */
    public abstract void onBinaryDataTransferProgress (DataManSystem system, TransferDirection direction, int totalBytes, int bytesTransferred);
  }
  
  public static abstract interface OnOffProtocolByteReceivedListener
  {
    /**
     * Called once for each byte that leaves the parser in its error state.
     */
    public abstract void onOffProtocolByteReceived(DataManSystem system, byte receivedByte);
  }
  
  public static abstract interface OnBatchCommandsCompletedListener
  {
    public abstract void onBatchCommandsCompleted(DataManSystem system);
  }
  
  public static abstract interface OnImageArrivedListener
  {
    public abstract void onImageArrived(DataManSystem system, int resultId, Bitmap image);
  }
  
  public static abstract interface OnImageDataArrivedListener
  {
    public abstract void onImageDataArrived(DataManSystem system, int resultId, byte[] imageData);
  }
  
  public static abstract interface OnImageGraphicsArrivedListener
  {
    public abstract void onImageGraphicsArrived(DataManSystem system, int resultId, String imageGraphics);
  }
  
  public static abstract interface OnReadStringArrivedListener
  {
    /**
     * resultId is the response id from the header. readString is the header text, or the decoded
     * binary payload when READ_STRING is expected as a response.
     */
    public abstract void onReadStringArrived(DataManSystem system, int resultId, String readString);
  }
  
  public static abstract interface OnXmlStatisticsArrivedListener
  {
    public abstract void onXmlStatisticsArrived(DataManSystem system, String xmlStatistics);
  }
  
  public static abstract interface OnXmlResultArrivedListener
  {
    public abstract void onXmlResultArrived(DataManSystem system, int resultId, String xmlResult);
  }
  
  public static abstract interface OnDisconnectedListener
  {
    public abstract void onDisconnected(DataManSystem system);
  }
  
  public static abstract interface OnConnectionErrorListener
  {
    public abstract void onConnectionError(DataManSystem system, Exception error);
  }
  
  public static abstract interface OnConnectedListener
  {
    public abstract void onConnected(DataManSystem system);
  }
  
  public static abstract interface OnHeartbeatResponseMissedListener
  {
    public abstract void onHeartbeatResponseMissed(DataManSystem system);
  }
  
  public static abstract interface OnResponseReceivedListener
  {
    public abstract void onResponseReceived(DataManSystem system, DmccResponse response);
  }
  
  /**
   * Runs on the looper chosen in the constructor. It handles READ and DISCONNECTED messages and
   * passes every other message to the optional delegate. READ messages are consumed and never
   * reach the delegate.
   */
  private class CallbackDispatchHandler implements Handler.Callback
  {
    private final Handler.Callback delegate;

    CallbackDispatchHandler(Handler.Callback delegate)
    {
      this.delegate = delegate;
    }

    public boolean handleMessage(Message msg)
    {
      boolean eatMessage = false;

      SystemConnectorMessageType messageType = SystemConnectorMessageType.messageTypeFromCode(msg.what);
      if (messageType != null) {
        switch (messageType) {
        case READ:
          // Any incoming data restarts the heartbeat timer, so a heartbeat is sent only after
          // heartbeatIntervalMs with nothing received.
          DataManSystem.this.cancelHeartbeat();
          if (DataManSystem.this.heartbeatEnabled) {
            DataManSystem.this.scheduleHeartbeat();
          }
          // For READ messages the object is the raw byte chunk from the connector.
          byte[] bufferData = (byte[]) msg.obj;
          DataManSystem.this.processIncomingBytes(bufferData);
          eatMessage = true;
          break;
        case DISCONNECTED:
          // The guard keeps a transport drop that is already reflected in the state from causing a
          // second cleanup and a second disconnected event. The message is not consumed, so the
          // delegate also sees it.
          if (DataManSystem.this.connectionState != ConnectionState.Disconnected)
          {
            DataManSystem.this.cleanupConnection();
            DataManSystem.this.connectionState = ConnectionState.Disconnected;
            DataManSystem.this.listenerDispatcher.dispatchDisconnected(DataManSystem.this);
          }
        break;
        }

      }
      if ((!eatMessage) && (this.delegate != null)) {
        return this.delegate.handleMessage(msg);
      }
      return eatMessage;
    }
  }
  
  /**
   * Reads the phone's battery from the sticky BATTERY_CHANGED broadcast; registerReceiver with a
   * null receiver just returns the current intent. The percent is level / scale × 100, truncated
   * to an int; for example level 50 with scale 100 gives 0.5 and then 50. The value is sent to the
   * device as a queued command, so it is dropped when not Connected.
   */
  private class BatteryReportTask
          implements Runnable
  {
    private BatteryReportTask() {}

    public void run()
    {
      IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");

      Intent intent = DataManSystem.this.context.registerReceiver(null, filter);
      int level = intent.getIntExtra("level", -1);
      int scale = intent.getIntExtra("scale", -1);
      float batteryPct = (float) level / scale;
      int percent = (int)(batteryPct * 100.0F);
      DataManSystem.this.sendCommand("SET MOBILE-DEVICE.BATTERY-STATE " + percent);
      DataManSystem.this.logMessage(getClass().getSimpleName(), "Reporting Battery Percent: " + percent);
    }
  }
  
  private class HeartbeatTask
          implements Runnable
  {
    private HeartbeatTask() {}
    
    /**
     * Notifies the listener. It schedules another heartbeat only while heartbeats are enabled and
     * more than an interval has passed since the connector's last operation. For example, with a
     * 2000 ms interval, 3000 ms of silence schedules a retry; after 1500 ms none is scheduled
     * here, and the next READ reschedules instead.
     */
    private void reportMissedHeartbeat(final DataManSystem system)
    {
      DataManSystem.this.listenerDispatcher.dispatchHeartbeatResponseMissed(system);

      Date now = new Date();
      long deltaTime = now.getTime() - DataManSystem.this.connector.getLastOperationTime().getTime();
      if ((DataManSystem.this.heartbeatEnabled) && (deltaTime > DataManSystem.this.heartbeatIntervalMs)) {
        DataManSystem.this.scheduleHeartbeat();
      }
    }
    
    public void run()
    {
      // Bluetooth heartbeats send no command and only check that the connector is still Open,
      // scheduling the next check if it is.
      if (DataManSystem.this.deviceClass == DataManDeviceClass.Bluetooth)
      {
        if (DataManSystem.this.connector.getState() != SystemConnectorState.Open)
        {
          reportMissedHeartbeat(DataManSystem.this);
        }
        else
        {
          DataManSystem.this.scheduleHeartbeat();
        }
      }
      else
      {
        // Other links probe with a device type query, using the heartbeat interval as its timeout.
        // A successful reply doesn't reschedule here; its bytes arrive as a READ, and that
        // schedules the next heartbeat. Any status other than NO_ERROR counts as a missed
        // heartbeat.
        DataManSystem.this.sendCommand("GET DEVICE.TYPE", null, DataManSystem.this.heartbeatIntervalMs, false, new OnResponseReceivedListener()
        {
          public void onResponseReceived(DataManSystem system, DmccResponse response)
          {
            if (response.getStatus() != DmccResponseStatus.NO_ERROR)
            {
              DataManSystem.HeartbeatTask.this.reportMissedHeartbeat(system);
            }
          }
        });
      }
    }
  }
}
