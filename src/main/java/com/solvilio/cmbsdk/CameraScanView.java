/*
 * Builds a camera preview inside a parent ViewGroup and runs live barcode decoding on the frames
 * it delivers, with a second path that decodes a single encoded image. The flow is: startPreview
 * builds the view tree. The TextureView's surface callback opens the camera. onPreviewReady calls
 * startScanning, which registers resultHandler for frames. Each frame message goes to scanFrame,
 * which decodes on a worker thread and posts results back to resultHandler, which hands them to
 * the connector. All of these share the connector's fields, chiefly currentState, which stops
 * scanning whenever it is STOPPED, plus previewSize, scanArea, roiRect and viewportRect.
 * updateLayout and updateScanRegion turn the cropped, centred preview and the region of interest
 * into the percentage rectangles the decoder is given.
 */
package com.solvilio.cmbsdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.solvilio.cmbsdk.camera.CameraController;
import com.solvilio.cmbsdk.convert.ImageDownscaler;
import com.solvilio.cmbsdk.convert.ThreadRunner;
import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.manateeworks.BarcodeScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class CameraScanView controls the live barcode camera view and handles RealTime scanning of frames from the camera.
 * 
 */
@SuppressLint("ClickableViewAccessibility")
class CameraScanView implements TextureView.SurfaceTextureListener {

	// rendering and views
	private TextureView textureView;
	/**
	 * Root of the view tree added to parentView; null means the views are not built, which
	 * setupViews uses to choose between building and re-showing, and which makes updateLayout,
	 * updateScanRegion and setPreviewActive do nothing.
	 */
	private RelativeLayout rootLayout;
	/**
	 * Sized by updateLayout to the full, uncropped preview, so it can be larger than the parent;
	 * it holds the TextureView, the buttons and the overlay.
	 */
	private RelativeLayout previewContainer;
	/**
	 * Sized to the parent and used as a clipping window over previewContainer; updateLayout
	 * scrolls it so the centre of the preview shows.
	 */
	private ScrollView scrollView;
	/**
	 * Only assigned from the inflated layout (tag "1116"), so it stays null in legacy overlay mode
	 * and showProgress then does nothing.
	 */
	private ProgressBar progressBar;
	/**
	 * Shown until the first message reaches resultHandler, which hides it and makes
	 * previewContainer visible.
	 */
	private ProgressBar loadingIndicator;
	/**
	 * Layout inflated in the non-legacy overlay mode; its tagged children supply the zoom, flash
	 * and close buttons and the progress bar.
	 */
	private RelativeLayout partialScannerLayout;
	/**
	 * Set through setOverlayLayout and attached by setupViews 70dp square at the top centre, then
	 * moved toward the bottom of the visible area by updateLayout.
	 */
	private RelativeLayout overlayLayout;
	private ImageButton zoomButton;
	private ImageButton flashButton;
	/**
	 * Public so the owner can reach it; this class creates, places and hides it but sets no click
	 * listener on it.
	 */
	public ImageButton closeButton;

	/**
	 * Source of the display rotation and of the size used for cropping; when null,
	 * computePreviewRect falls back to displayMetrics.
	 */
	private ViewGroup parentView;

	// scan area controls
	private Rect scanRect = new Rect();
	/**
	 * True after setScanArea stored absolute coordinates (notify true, autoScan false);
	 * getScanArea(false) then returns those values as given instead of converting roiRect.
	 */
	private boolean useCustomScanRect = false;

	// reference to owning connector
	private final CameraConnector connector;

	/**
	 * Read only for the default display's rotation in getDisplayRotation.
	 */
	private final WindowManager windowManager;
	/**
	 * Used for dp-to-pixel conversion of button sizes and margins, and as the view size when
	 * parentView is null.
	 */
	private final DisplayMetrics displayMetrics;

	// drawing and scanning modes
	private static final int DRAW_MODE_NONE = 1;
	private static final int DRAW_MODE_SINGLE = 2;
	private static final int DRAW_MODE_MULTI = 3;
	private static final int DRAW_MODE_CONTINUOUS = 4;

	// frame and result handling
	private boolean flashOn = false;
	/**
	 * Number of worker threads started by scanFrame that have not yet finished; compared with
	 * connector.maxConcurrentScans before starting another.
	 */
	private final AtomicInteger activeScanCount = new AtomicInteger();
	/**
	 * Most recent grayscale frame, written by scanFrame, storeFrameFromMessage and decodeFrame and
	 * turned into a bitmap by getLastFrameBitmap.
	 */
	private byte[] lastFrameData = null;
	/**
	 * Rotation captured with lastFrameData; decodeFrame always sets ROTATION_90 because a still
	 * image has no live display orientation.
	 */
	public int displayRotation = 0;
	private int lastFrameWidth = 0;
	private int lastFrameHeight = 0;
	/**
	 * Copy of the frame that produced results; when null, getLastResultBitmap falls back to the
	 * last live frame.
	 */
	private byte[] lastResultFrame = null;
	public int lastResultRotation = 0;
	private int lastResultWidth = 0;
	private int lastResultHeight = 0;
	/**
	 * Set by the first message and not cleared anywhere in this class, so storeFrameFromMessage
	 * stores only that first frame; later frames reach lastFrameData through scanFrame.
	 */
	private boolean frameCaptured = false;

	// result and progress state
	private Handler resultHandler;
	/**
	 * Non-null only while a countdown runs; showProgress uses it to decide whether a running
	 * countdown must be cancelled first.
	 */
	private Handler progressHandler;
	/**
	 * Current ticker, reposted every 250 ms until progressValue reaches the bar's maximum.
	 */
	private ProgressTicker progressTicker;
	/**
	 * Milliseconds of countdown elapsed, raised in 250 ms steps by advanceProgress.
	 */
	private int progressValue = 0;

	// decoding constants
	private final static int MAX_DECODE_SIZE = 3000;
	/**
	 * A frame is scanned at full size only when both its width and height are below this QHD size;
	 * any larger frame is halved first in scanFrame.
	 */
	private final int previewWidth = CameraPreviewResolution.QHD.getWidth();
	private final int previewHeight = CameraPreviewResolution.QHD.getHeight();

	// barcode types to scan
	private final int[] scanCodeTypes = new int[] { 32, 256, 8, 512, 128, 2, 16, 64, 1, 4, 1024, 2048, 4096, 8192, 16384,
			32768, 65536 };

	/**
	 * Instantiates a new camera scan view.
	 *
	 * @param parentView  the parent view in which preview occurs
	 * @param windowManager  window manager used to read the display rotation
	 * @param displayMetrics  metrics for later layout calculations
	 * @param connector  the owning connector proxy
	 */
	public CameraScanView(ViewGroup parentView, WindowManager windowManager, DisplayMetrics displayMetrics,
			final CameraConnector connector) {
		// The connector is shared state: this view reads its flags and writes its previewSize,
		// scanArea, roiRect and currentState.
		this.windowManager = windowManager;
		this.displayMetrics = displayMetrics;
		this.connector = connector;

		// Seeds a preview size only when none is set. Rotations 90 and 270 take HD.toPoint() and 0
		// and 180 take HD.toRotatedPoint(); the layout change listener later swaps x and y if
		// their order disagrees with the display.
		if (connector.previewSize == null) {
			// default preview size chosen by rotation
			int ro = getDisplayRotation();
			if (ro != Surface.ROTATION_0 && Surface.ROTATION_180 != ro) {
				connector.previewSize = CameraPreviewResolution.HD.toPoint();
			} else {
				connector.previewSize = CameraPreviewResolution.HD.toRotatedPoint();
			}
		}

		// attach and configure
		setParentView(parentView);
		connector.scanArea = getPreviewBounds();
		configureScanner();
		// Starting stopped means scanFrame drops every frame until lastState changes and
		// startScanning copies it into currentState.
		connector.lastState = CameraConnector.State.STOPPED;
	}

	/**
	 * Returns a rotated rectangle based on display rotation.
	 *
	 * @param left    original left
	 * @param top     original top
	 * @param width   original width
	 * @param height  original height
	 * @return        a RectF adjusted for the current orientation
	 */
	private RectF getRotatedRect(float left, float top, float width, float height) {
		// Maps a left, top, width, height rectangle in percent into the frame's orientation. The
		// returned RectF carries width and height in its right and bottom fields, not edges.
		// Example at ROTATION_0 with 10, 20, 30, 40: left becomes the old top 20, top becomes 100
		// - (10 + 30) = 60, and the sizes swap to 40 by 30. ROTATION_90 returns the input
		// unchanged.
		int displayRotation = getDisplayRotation();

		if (displayRotation == Surface.ROTATION_0) {
			return new RectF(top, 100 - (left + width), height, width);
		} else if (displayRotation == Surface.ROTATION_180) {
			return new RectF(100 - (top + height), left, height, width);
		}

		if (displayRotation == Surface.ROTATION_270) {
			return new RectF(100 - (left + width), 100 - (top + height), width, height);
		}

		return new RectF(left, top, width, height);
	}

	/**
	 * Handle a frame message from the decoder thread and store rotation info.
	 *
	 * @param msg               the incoming message containing frame data
	 * @param preferredDrawMode the expected drawing mode
	 */
	private void storeFrameFromMessage(Message msg, int preferredDrawMode) {
		// Only the first message is stored. Later ones return at once, even though this method
		// runs for every message the handler receives.
		if (frameCaptured) {
			return;
		}
		frameCaptured = true;
		// Frame messages carry the bytes in obj and the width and height in arg1 and arg2, the
		// same layout scanFrame reads.
		if (msg.obj != null) {
			lastFrameData = (byte[]) msg.obj;
			lastFrameWidth = msg.arg1;
			lastFrameHeight = msg.arg2;

			// The rotation is recorded with the frame so a bitmap made from it later can be
			// matched to the display orientation it came from.
			if (parentView != null) {
				Display dsp = parentView.getDisplay();
				if (dsp != null) {
					displayRotation = dsp.getRotation();
				}
			}
		}
	}

	/**
	 * Error dialog for when device refuses access to camera HW.
	 *
	 * @param errMsg  the error message
	 */
	private void showErrorDialog(String errMsg) {
		// The dialog cannot be cancelled, so OK is its only exit. OK closes the scanner through
		// the connector, removes the views and releases the camera, in that order.
		new AlertDialog.Builder(connector.context).setMessage(errMsg).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						connector.closeScanner();
						releaseViews();
						connector.cameraController.release();
					}
				}).create().show();
	}

	/**
	 * Scans a preview frame on a background thread.
	 *
	 * @param data    grayscale (8-bit) frame bytes
	 * @param width   width of frame
	 * @param height  height of frame
	 */
	private void scanFrame(final byte[] data, final int width, final int height) {
		// The limit is clamped on the connector itself on every frame, so a configured value above
		// ParameterSet.MAX_CONCURRENT_SCANS is lowered for good.
		if (connector.maxConcurrentScans > ParameterSet.MAX_CONCURRENT_SCANS) {
			connector.maxConcurrentScans = ParameterSet.MAX_CONCURRENT_SCANS;
		}
		// The frame is kept as lastFrameData even when it is about to be dropped because of the
		// limit or the stopped state below.
		if (data != null) {
			lastFrameData = data;
			lastFrameWidth = width;
			lastFrameHeight = height;

			if (parentView != null) {
				Display dsp = parentView.getDisplay();
				if (dsp != null) {
					this.displayRotation = dsp.getRotation();
				}
			}
		}
		// Frames over the limit are dropped, not queued; with a limit of 2 and two scans running,
		// the third frame is ignored.
		if (activeScanCount.get() >= connector.maxConcurrentScans) {
			return;
		}
		if (connector.currentState == CameraConnector.State.STOPPED) {
			return;
		}
		// The count goes up here, on the thread that checked it, so a burst of frames cannot start
		// more scans than the limit before their threads run.
		activeScanCount.incrementAndGet();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The clone gives the worker, and lastResultFrame if results are found, a copy of
				// their own that later writes to the passed array cannot change.
				byte[] b = data;

				if (b != null) {
					b = b.clone();

					long startTime;
					byte[] result;
					// Example: a frame smaller than QHD in both directions is scanned at full
					// resolution. Otherwise ImageDownscaler output is scanned with integer halves
					// of the size, so an odd width such as 1081 is passed as 540.
					if (width < previewWidth && height < previewHeight) {
						startTime = System.currentTimeMillis();
						result = BarcodeScanner.MWBscanGrayscaleImage(b, width, height);
					} else {
						byte[] downscaled = ImageDownscaler.downscale(b, width, height);
						// The timer starts after downscaling, so the reported time covers only the
						// decoder call.
						startTime = System.currentTimeMillis();
						result = BarcodeScanner.MWBscanGrayscaleImage(downscaled, width / 2, height / 2);
					}

					int time = (int) (System.currentTimeMillis() - startTime);

					// Checked again after decoding because another worker may have found results
					// and set STOPPED meanwhile; this thread's results are then discarded without
					// any message.
					if (connector.currentState != CameraConnector.State.STOPPED) {
						ArrayList<BarcodeScanner.MWResult> allresults = new ArrayList<BarcodeScanner.MWResult>();

						// Results are parsed only when the decoder's result type is 2, the type
						// configureScanner selects.
						if (result != null && BarcodeScanner.MWBgetResultType() == 2) {
							BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(result);
							for (int i = 0; i < results.count; i++) {
								BarcodeScanner.MWResult res = results.getResult(i);
								allresults.add(res);
							}
						}
						if (allresults.size() > 0) {
							// Setting STOPPED here, before posting, makes other scans still in
							// flight fail the check above, so one batch of results is reported.
							connector.currentState = CameraConnector.State.STOPPED;
							lastResultFrame = b;
							lastResultWidth = width;
							lastResultHeight = height;
							if (parentView != null) {
								Display dsp = parentView.getDisplay();
								if (dsp != null) {
									lastResultRotation = dsp.getRotation();
								}
							}

							// Every decoded payload is passed to MWBsetDuplicate before the
							// results are posted to the UI.
							for (BarcodeScanner.MWResult res : allresults) {
								BarcodeScanner.MWBsetDuplicate(res.bytes, res.bytesLength);
							}

							// hand the decoded results to the UI handler
							Message msg = Message.obtain(resultHandler, 3, allresults);

							// The message has what 3, the list in obj and the decode time in ms in
							// arg1, which the handler passes to connector.onScanResults. After
							// stopScanning resultHandler is null, the message has no target, and
							// nothing is sent.
							if (msg != null) {
								msg.arg1 = time;
								if (msg.getTarget() != null) {
									msg.sendToTarget();
								}
							}
						} else {
							// A message with what 4 falls to the handler's default branch, but any
							// message still makes the preview visible and hides the loading
							// indicator.
							if (resultHandler != null) {
								Message msg = Message.obtain(resultHandler, 4);
								if (msg != null && msg.getTarget() != null) {
									msg.sendToTarget();
								}
							}
						}
					}
				}
				// Decremented once the work is done, including when data was null, so the slot is
				// freed for the next frame.
				activeScanCount.decrementAndGet();
			}
		}).start();
	}

	/**
	 * Decodes the frames to grayscale prior to scanning.
	 *
	 * @param data      encoded image data
	 * @param dataSize  size of the byte array
	 * @return          an ImageBuffer containing the grayscale frame
	 */
	private ImageBuffer decodeToGrayscale(byte[] data, int dataSize) {
		// A length that differs from dataSize returns null, which decodeFrame reports as an empty
		// batch with time 0.
		if (data.length != dataSize) {
			return null;
		}
		int height;
		int width;

		Bitmap bitmap;
		Bitmap targetBitmap;

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, dataSize, options);

		if (options.outHeight > 0 && options.outWidth > 0) {
			int scale = 1;
			width = options.outWidth;
			height = options.outHeight;
			// Halves both sides until neither exceeds MAX_DECODE_SIZE, doubling the sample size
			// each time. Example: 8000x6000 becomes 4000x3000 and then 2000x1500, with scale 4.
			while ((height > MAX_DECODE_SIZE) || (width > MAX_DECODE_SIZE)) {
				width >>= 1;
				height >>= 1;
				scale <<= 1;
			}

			options.inJustDecodeBounds = false;
			// inSampleSize matches the halving, so the decoded bitmap comes out at about the width
			// and height computed above.
			options.inSampleSize = scale;

			bitmap = BitmapFactory.decodeByteArray(data, 0, dataSize, options);

			if (bitmap == null) {
				return null;
			}

			// Drawing into a bitmap of exactly the computed size makes the pixel array width times
			// height even if the decoder's sampled size differs slightly; extra pixels are clipped
			// and any missing ones stay zero.
			targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(targetBitmap);

			canvas.drawBitmap(bitmap, 0, 0, new Paint());

			int[] pixelsRGB = new int[width * height];

			targetBitmap.getPixels(pixelsRGB, 0, width, 0, 0, width, height);

			ImageBuffer yuvImage = new ImageBuffer(width, height);

			for (int indx = 0; indx < pixelsRGB.length; ++indx) {
				int out = pixelsRGB[indx];
				// Luma uses the BT.601 weights 0.299, 0.587 and 0.114 on red, green and blue.
				// Example: pure red gives 255 x 0.299 = 76.245, truncated to 76.
				int pixelValue = (int) (((out >> 16) & 0xFF) * 0.299D + ((out >> 8) & 0xFF) * 0.587D + (out & 0xFF) * 0.114D);

				// The weights sum to 1, so the value normally stays within 0 to 255; the two
				// checks clamp it before the byte cast.
				if (pixelValue < 0) {
					pixelValue = 0;
				}
				if (pixelValue > 255) {
					pixelValue = 255;
				}

				yuvImage.getPixels()[indx] = (byte) pixelValue;
			}

			// Both bitmaps are recycled once their pixels have been copied into the buffer.
			targetBitmap.recycle();
			bitmap.recycle();

			return yuvImage;
		}
		return null;
	}

	/**
	 * Start or stop the camera preview.
	 *
	 * @param startMode  true to start, false to stop
	 */
	private void startOrStopPreview(boolean startMode) {
		// The handler is created once and reused until stopScanning clears it. Built without a
		// Looper argument, it runs on the Looper of the thread that creates it.
		if (resultHandler == null) {
			// create handler to process preview frames
			resultHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(final Message msg) {

					// Visibility changes are posted through ThreadRunner, not done inline in the
					// callback.
					ThreadRunner.post(new Runnable() {
						@Override
						public void run() {
							if (previewContainer != null && previewContainer.getVisibility() == View.INVISIBLE) {
								previewContainer.setVisibility(View.VISIBLE);
							}
							if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE) {
								loadingIndicator.setVisibility(View.GONE);
							}
						}
					});

					storeFrameFromMessage(msg, DRAW_MODE_NONE);

					// What 1 is a camera frame, as registered by setFrameHandler in startScanning;
					// what 3 is the result list posted by scanFrame.
					switch (msg.what) {
					case 1:
						scanFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
						break;
					case 3:
						// STOPPED is set again on the handler's thread before the connector
						// receives the results.
						connector.currentState = CameraConnector.State.STOPPED;
						connector.onScanResults((ArrayList<BarcodeScanner.MWResult>) msg.obj, msg.arg1);
						break;
					default:
						break;
					}
					// Returning false also runs the Handler's own handleMessage, which does
					// nothing for this plain Handler.
					return false;
				}
			});
		}

		if (startMode) {
			try {
				// The flags are checked in order, so useQhd wins over useFhd, and HD is used when
				// neither is set.
				if (connector.useQhd) {
					connector.cameraController.setPreviewResolution(CameraPreviewResolution.QHD);
				} else if (connector.useFhd) {
					connector.cameraController.setPreviewResolution(CameraPreviewResolution.FHD);
				} else {
					connector.cameraController.setPreviewResolution(CameraPreviewResolution.HD);
				}

				// The camera opens with a listener; onPreviewReady, and through it scanning, runs
				// from onCameraOpened, and open errors go to the same dialog as exceptions thrown
				// here.
				connector.cameraController.openCamera(textureView, new CameraController.CameraListener() {
					@Override
					public void onCameraOpened() {
						onPreviewReady();
					}

					@Override
					public void onCameraError(RuntimeException e) {
						showErrorDialog(e.getMessage());
					}
				});
				// -1 marks a max zoom not yet read; the value is cached on the connector after the
				// first open.
				if (connector.maxZoom == -1) {
					connector.maxZoom = connector.cameraController.getMaxZoom();
				}

				// 100 is the value zoom mode 0 uses for no zoom, so a maximum of 100 or less
				// leaves nothing to zoom into and the button is hidden.
				if (connector.maxZoom <= 100) {
					if (zoomButton != null) {
						zoomButton.setVisibility(View.GONE);
					}
				} else {
					if (connector.zoomEnabled && zoomButton != null) {
						zoomButton.setVisibility(View.VISIBLE);
					}
				}

				Camera.CameraInfo info = new Camera.CameraInfo();
				connector.flipped = false;
				Camera.getCameraInfo(CameraController.useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT
						: Camera.CameraInfo.CAMERA_FACING_BACK, info);

				// Sensors mounted at 270 degrees get flag 24 instead of 16, and flipped is
				// set so other code can correct the orientation.
				if (info.orientation == 270) {
					BarcodeScanner.MWBenableFlag(0, 24);
					connector.flipped = true;
				} else {
					BarcodeScanner.MWBenableFlag(0, 16);
				}
			} catch (RuntimeException e) {
				showErrorDialog(e.getMessage());
			}
		} else {
			// With startMode false the camera is not reopened; scanning resumes on the camera that
			// is already open. The rebuild branch of setupViews takes this path.
			startScanning();
		}
	}

	/**
	 * Retrieves the current rotation of the default display as a Surface rotation constant.
	 *
	 * @return the display rotation
	 */
	private int getDisplayRotation() {
		// Returns one of the Surface.ROTATION_* constants for the default display, not for
		// parentView's display.
		Display display = windowManager.getDefaultDisplay();
		return display.getRotation();
	}

	/**
	 * Compute the rectangle receiving preview given parent's aspect and crop.
	 *
	 * @return the bounding rectangle for the preview
	 */
	private Rect computePreviewRect() {
		// Returns the part of the preview, in preview pixels, that stays visible when the preview
		// is scaled to fill the view and centred, with the overflow cropped equally on both sides.
		float displayWidth;
		float displayHeight;

		if (parentView == null) {
			displayWidth = displayMetrics.widthPixels;
			displayHeight = displayMetrics.heightPixels;
		} else {
			displayWidth = parentView.getWidth();
			displayHeight = parentView.getHeight();
		}

		float viewAR = displayWidth / displayHeight;

		float pw = connector.previewSize.x;
		float ph = connector.previewSize.y;

		float previewAR = pw / ph;

		Rect ret = new Rect(0, 0, (int) pw, (int) ph);

		// Example: view 1080x1080 (ratio 1) and preview 720x1280 (ratio 0.5625). The view is
		// wider, so videoHeight = 1080 / 720 x 1280 = 1920, crop = (1920 - 1080) / 1920 = 0.4375,
		// top = round(0.21875 x 1280) = 280 and bottom = 280 + 720 = 1000.
		if (viewAR != previewAR) {
			if (viewAR > previewAR) {
				float videoHeight = displayWidth / pw * ph;
				float crop = (videoHeight - displayHeight) / videoHeight;
				ret.left = 0;
				ret.top = Math.round((crop / 2.f) * ph);
				ret.right = (int) pw;
				ret.bottom = Math.round(ret.top + (1 - crop) * ph);
			} else {
				if (viewAR < previewAR) {
					float videoWidth = displayHeight / ph * pw;
					float crop = (videoWidth - displayWidth) / videoWidth;
					ret.left = Math.round((crop / 2.f) * pw);
					ret.top = 0;
					ret.right = Math.round(ret.left + (1 - crop) * pw);
					ret.bottom = (int) ph;
				}
			}
		}
		return ret;
	}

	/**
	 * Cycle to the next zoom mode and apply it.
	 */
	private void toggleZoom() {
		// Cycles through modes 0, 1, 2 and back to 0, then applies the new level at once.
		connector.zoomMode++;

		if (connector.zoomMode > 2) {
			connector.zoomMode = 0;
		}

		updateZoomButton(true);
	}

	/**
	 * Set the button for flash based on flash state.
	 */
	private void updateFlashButton() {
		// Without a flash the button is hidden and the connector is told the flash is off, while
		// the local flashOn keeps whatever value toggleFlash gave it.
		if (connector.cameraController.hasFlash()) {
			if (flashButton != null) {
				flashButton.setImageResource(flashOn ? R.drawable.flashbuttonon : R.drawable.flashbuttonoff);
				flashButton.postInvalidate();
			}
			connector.cameraController.setFlashlight(flashOn);

			connector.flashOn = flashOn;
		} else {
			if (flashButton != null) {
				flashButton.setVisibility(View.GONE);
			}
			connector.flashOn = false;
		}
	}

	/**
	 * Toggle the state of the flash.
	 */
	private void toggleFlash() {
		flashOn = !flashOn;

		updateFlashButton();
	}

	/**
	 * Configure the layout and view structures.
	 */
	private void setupViews() {
		// Runs only when the camera permission is granted; otherwise no views are built and no
		// camera is opened.
		if (connector.context.getPackageManager().checkPermission(android.Manifest.permission.CAMERA, connector.context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			connector.overlay.setPaused(false);
			ThreadRunner.post(new Runnable() {
				@Override
				public void run() {
					// The first run builds the tree, and the TextureView's surface callback then
					// opens the camera. Later runs find rootLayout already built and re-show it,
					// resuming scanning through the else branch.
					if (rootLayout == null) {
						rootLayout = new RelativeLayout(connector.context);
						parentView.addView(rootLayout);

						int px = 0;

						if (previewContainer == null) {
							previewContainer = new RelativeLayout(connector.context);
						}
						if (scrollView == null) {
							scrollView = new ScrollView(connector.context);
							scrollView.setClipToPadding(true);
							scrollView.setFillViewport(true);
							scrollView.setVerticalScrollBarEnabled(false);
							// Consuming every touch keeps the user from moving the scroll position
							// that updateLayout sets to centre the preview.
							scrollView.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return true;
								}
							});
							scrollView.addView(previewContainer);
							rootLayout.addView(scrollView);
						}

						if (textureView == null) {
							textureView = new TextureView(connector.context);
							// Registering this object as the surface listener is what later
							// triggers onSurfaceTextureAvailable and the camera open.
							textureView.setSurfaceTextureListener(CameraScanView.this);
							previewContainer.addView(textureView);
						}

						if (loadingIndicator == null) {
							loadingIndicator = new ProgressBar(connector.context);
							RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							ilp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							loadingIndicator.setLayoutParams(ilp);
							loadingIndicator.setVisibility(View.VISIBLE);
							rootLayout.addView(loadingIndicator);
							rootLayout.bringChildToFront(loadingIndicator);
						}

						// Legacy mode builds 50dp buttons in code; any other mode inflates a
						// layout and finds its buttons by tag.
						if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
							if (connector.flashEnabled) {
								px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
								flashButton = new ImageButton(connector.context);
								LayoutParams fbp = new LayoutParams(px, px);
								fbp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								fbp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								flashButton.setImageResource(R.drawable.flashbuttonoff);
								flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								flashButton.setBackgroundColor(0); // transparent
								if (flashButton != null) {
									flashButton.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											toggleFlash();
										}
									});
								}
								// Flash and close both start at the top right; updateLayout then
								// moves the close button down to the bottom of the visible area.
								previewContainer.addView(flashButton, fbp);
								previewContainer.bringChildToFront(flashButton);
							}

							if (connector.zoomEnabled) {
								px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
								zoomButton = new ImageButton(connector.context);
								LayoutParams zbp = new LayoutParams(px, px);
								zbp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
								zbp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								zoomButton.setImageResource(R.drawable.zoom);
								zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								zoomButton.setBackgroundColor(0);
								if (zoomButton != null) {
									zoomButton.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											toggleZoom();
										}
									});
								}
								previewContainer.addView(zoomButton, zbp);
								previewContainer.bringChildToFront(zoomButton);
							}

							if (connector.closeEnabled || connector.useDialog) {
								px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
								closeButton = new ImageButton(connector.context);
								LayoutParams cbp = new LayoutParams(px, px);
								cbp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								cbp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								closeButton.setImageResource(R.drawable.close_scanner);
								closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								closeButton.setBackgroundColor(0); // transparent
								previewContainer.addView(closeButton, cbp);
								previewContainer.bringChildToFront(closeButton);
							}
						} else {
							// A layout left from an earlier run is detached before a new one is
							// inflated, so two copies are not stacked.
							if (partialScannerLayout != null && partialScannerLayout.getParent() != null) {
								((ViewGroup) partialScannerLayout.getParent()).removeView(partialScannerLayout);
							}
							partialScannerLayout = (RelativeLayout) LayoutInflater.from(connector.context).inflate(
									connector.useDialog ? R.layout.cmb_scanner_view : R.layout.cmb_scanner_partial_view, null);
							previewContainer.addView(partialScannerLayout);
							previewContainer.bringChildToFront(partialScannerLayout);

							// Any tag missing from the inflated layout leaves that field null, and
							// each use below and in updateLayout skips a null button.
							zoomButton = (ImageButton) partialScannerLayout.findViewWithTag("1110");
							flashButton = (ImageButton) partialScannerLayout.findViewWithTag("1111");
							closeButton = (ImageButton) partialScannerLayout.findViewWithTag("1112");
							progressBar = (ProgressBar) partialScannerLayout.findViewWithTag("1116");

							if (zoomButton != null) {
								if (!connector.zoomEnabled) {
									zoomButton.setVisibility(View.GONE);
								} else {
									zoomButton.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											toggleZoom();
										}
									});
								}
							}

							if (flashButton != null) {
								if (!connector.flashEnabled) {
									flashButton.setVisibility(View.GONE);
								} else {
									flashButton.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											toggleFlash();
										}
									});
								}
							}

							if (closeButton != null && !(connector.closeEnabled || connector.useDialog)) {
								closeButton.setVisibility(View.GONE);
							}
						}

						// An overlay set earlier is detached from its old parent before being
						// added, since a view can have only one parent.
						if (overlayLayout != null) {
							if (overlayLayout.getParent() != null)
								((RelativeLayout) overlayLayout.getParent()).removeView(overlayLayout);
							px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, displayMetrics);
							LayoutParams clp = new LayoutParams(px, px);
							clp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							clp.addRule(RelativeLayout.CENTER_HORIZONTAL);
							previewContainer.addView(overlayLayout, clp);
							previewContainer.bringChildToFront(overlayLayout);
						}
						updateLayout();
						rootLayout.setVisibility(View.VISIBLE);
					} else {
						// Rebuild branch: the loading indicator shows and the preview stays
						// invisible until the next message reaches resultHandler.
						updateLayout();
						loadingIndicator.setVisibility(View.VISIBLE);
						previewContainer.setVisibility(View.INVISIBLE);
						if (connector.cameraMode == 1 && !connector.keepVisible) {
							rootLayout.setVisibility(View.GONE);
						} else {
							rootLayout.setVisibility(View.VISIBLE);
						}
						// The camera is still open from the first run, so only scanning is resumed
						// here.
						startOrStopPreview(false);
					}

					// stopScanning removes this listener.
					parentView.addOnLayoutChangeListener(layoutChangeListener);
				}
			});
		}
	}

	/**
	 * Listener triggered when the parent layout changes, e.g. on a change
	 * of device orientation.
	 */
	private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
				int oldBottom) {

			// The bounds change on a rotation and on a resize alike; the width and height of the
			// preview size are swapped only when the display turned between portrait and landscape.
			if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) { 
				// Display orientation is only updated once the camera is open; before that, the
				// open itself sets it up.
				if (connector.cameraController.opened) {
					connector.cameraController.updateDisplayOrientation();
				}
				// ensure sizes are flipped for proper layout
				int rotation = getDisplayRotation();
				// Portrait rotations need x < y. Example: at ROTATION_90 with a preview size of
				// 720x1280 the two sides of the test differ (false and true), so the size is
				// swapped to 1280x720.
				if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) != connector.previewSize.x < connector.previewSize.y) {
					int tmp = connector.previewSize.x;
					connector.previewSize.x = connector.previewSize.y;
					connector.previewSize.y = tmp;
				}
				updateLayout();
				connector.scanArea = getPreviewBounds();

				// With no region set by the caller, notify is false, so nothing is stored and only
				// the decoder region is recomputed from roiRect.
				if (!connector.scanRegionSet) {
					setScanArea(new int[4], connector.scanRegionSet, false);
				}
			}
		}
	};

	/**
	 * Update layout.
	 */
	private void updateLayout() {
		// update state of layout based on properties
		ThreadRunner.post(new Runnable() {
			@Override
			public void run() {
				// A null display means parentView is detached, so there is no size to lay out
				// against.
				if (rootLayout == null || parentView == null || parentView.getDisplay() == null) {
					return;
				}

				final double w = parentView.getMeasuredWidth();
				final double h = parentView.getMeasuredHeight();

				// height-to-width ratio of the camera preview
				double ratio = (float) connector.previewSize.y / connector.previewSize.x;

				// Scales the preview to fill the parent and lets the overflowing side be cropped.
				// Example: parent 1080x1080 and preview 720x1280 give ratio 1.778 and dh 1920;
				// since 1920 >= 1080, the container becomes 1080x1920 and 840 px are cropped
				// vertically.
				double dh = w * ratio;

				float adjw;
				float adjh;

				// fill the parent, letting the overflowing side be cropped
				if (dh >= h) {
					adjh = Math.round(dh);
					adjw = Math.round(w);
				} else {
					adjw = Math.round(h / ratio);
					adjh = Math.round(h);
				}

				// The scroll view gets the parent's exact size, so it shows only the visible
				// window of the larger container.
				RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams((int) Math.round(w), (int) Math.round(h));
				scrollView.setLayoutParams(slp);

				try {
					ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
					if (lp != null) {
						lp.width = slp.width;
						lp.height = slp.height;
						rootLayout.setLayoutParams(lp);
					}
				} catch (Exception ex) {
				}

				// ScrollView is a FrameLayout, so its child needs FrameLayout.LayoutParams.
				previewContainer.setLayoutParams(new FrameLayout.LayoutParams(Math.round(adjw), Math.round(adjh)));

				textureView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(adjw), Math.round(adjh)));

				if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
					int px = 0;

					if (connector.flashEnabled && flashButton != null) {
						px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
						LayoutParams lp = (LayoutParams) flashButton.getLayoutParams();

						// Margins are shifted by half the overflow so the buttons sit at the
						// corners of the visible window, not of the oversized container. Example:
						// adjh 1920 and h 1080 give a top margin of 420 px plus 6dp.
						lp.topMargin = (int) ((adjh / 2.0) - (h / 2.0)) + px;
						lp.rightMargin = (int) ((adjw - w) / 2.0) + px;
						flashButton.setLayoutParams(lp);
					}

					if (connector.zoomEnabled && zoomButton != null) {
						LayoutParams lp = (LayoutParams) zoomButton.getLayoutParams();

						px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);

						lp.topMargin = (int) ((adjh - h) / 2.0) + px;
						lp.leftMargin = (int) ((adjw - w) / 2.0) + px;
						zoomButton.setLayoutParams(lp);
					}

					if ((connector.closeEnabled || connector.useDialog) && closeButton != null) {
						LayoutParams lp = (LayoutParams) closeButton.getLayoutParams();
						px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);

						// Puts the close button at the bottom of the visible window: the top crop,
						// plus the visible height, minus the button size and 6dp.
						lp.topMargin = (int) ((adjh - h) / 2.0 + h) - lp.width - px;
						lp.rightMargin = (int) ((adjw - w) / 2.0) + px;
						closeButton.setLayoutParams(lp);
					}
				} else {
					// The inflated layout covers exactly the visible window, centred in the
					// oversized container.
					if (partialScannerLayout != null) {
						LayoutParams lp = (LayoutParams) partialScannerLayout.getLayoutParams();
						lp.height = (int) h;
						lp.width = (int) w;
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						partialScannerLayout.setLayoutParams(lp);
					}
				}

				if (overlayLayout != null) {
					LayoutParams lp = (LayoutParams) overlayLayout.getLayoutParams();
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
					int pxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, displayMetrics);

					// Places the overlay 80dp above the bottom of the visible window, plus 6dp.
					lp.topMargin = (int) (((adjh - h) / 2.0) + px + h - pxSize);
					overlayLayout.setLayoutParams(lp);
				}

				final float aw = adjw;
				final float ah = adjh;

				// Scrolling, the decoder region and the overlay are handled in a later message,
				// after this run has set the layout params.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ThreadRunner.post(new Runnable() {
							@Override
							public void run() {
								if (rootLayout != null) {
									updateScanRegion();

									// Scrolls by half the overflow to centre the preview; for a
									// 1080x1920 container in a 1080x1080 window this is (0, 420).
									scrollView.scrollTo((int) (aw / 2.0 - w / 2.0), (int) (ah / 2.0 - h / 2.0));

									// begin overlay specific
									connector.overlay.removeOverlay();
									// The overlay is removed and added again on each layout so it
									// matches the current TextureView size.
									connector.overlay.addOverlay(connector.context.getResources().getDisplayMetrics(), textureView);

									if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && partialScannerLayout != null) {
										connector.overlay.addViewFinderToView(partialScannerLayout, connector.useDialog);
									}

									// The overlay is unpaused after each layout pass.
									connector.overlay.setPaused(false);
									// end overlay specific

									rootLayout.requestLayout();
								}
							}
						});
					}
				}, 1);
			}
		});
	}

	/**
	 * On preview ready.
	 */
	private void onPreviewReady() {
		if (parentView != null) {
			Display display = parentView.getDisplay();

			// Without a display nothing starts from this callback: no layout, no scanning.
			if (display == null)
				return;

			// The preview size is updated before updateLayout and getPreviewBounds, which both
			// read it.
			connector.updatePreviewSize(display);

			updateLayout();

			connector.scanArea = getPreviewBounds();

			// A torch asked for before the camera opened is lit now that the preview runs.
			if (!connector.triggerButtonVisible) {
				connector.setFlashAsync(connector.isDirectMode());
			}

			// Scanning starts only once the camera is open and the layout matches its preview
			// size.
			startScanning();

			if (!connector.orientationLocked) {
				connector.setRotation(connector.computeRotation());
			}
		}
	}

	/**
	 * Enable the camera preview callback for live scanning.
	 */
	private void startScanning() {
		connector.cameraController.resumePreview();
		// The state is restored to lastState, which the constructor sets to STOPPED and
		// openScanner sets before the camera opens.
		connector.currentState = connector.lastState;
		// Registers resultHandler to receive camera frames as messages with what 1; stopScanning
		// replaces it with an empty Handler.
		connector.cameraController.setFrameHandler(resultHandler, 1);
		// Reapplies the current zoom mode's settings, passing false for the level flag.
		updateZoomButton(false);
	}

	/**
	 * Disables the preview callback.
	 */
	private void stopScanning() {
		// Posted through ThreadRunner, so the teardown happens as a later task, not during this
		// call.
		ThreadRunner.post(new Runnable() {
			@Override
			public void run() {
				connector.currentState = CameraConnector.State.STOPPED;
				connector.zoomMode = 0;

				setFlashEnabled(false);

				// disable callback
				connector.cameraController.setFrameHandler(new Handler(), 1);

				if (parentView != null) {
					parentView.removeOnLayoutChangeListener(layoutChangeListener);
				}
				if (rootLayout != null) {
					// begin overlay specific
					connector.overlay.removeOverlay();
					// end overlay specific

					updateZoomButton(true);
					// The preview is paused, not closed, so a later startPreview can resume the
					// same camera.
					connector.cameraController.pausePreview();
					// Dialog mode throws the views away so the next start rebuilds them; otherwise
					// they are only hidden.
					if (connector.useDialog) {
						releaseViews();
					} else {
						rootLayout.setVisibility(View.GONE);
					}
					// Clearing the handler makes the next startOrStopPreview build a new one, and
					// results from scans still in flight get no target and are not sent.
					resultHandler = null;
					showProgress(0);
				}
			}
		});
	}

	/**
	 * Start progress state.
	 */
	private void startProgress() {
		progressHandler = new Handler();
		progressTicker = new ProgressTicker(this);
		// The first tick runs at once instead of after a delay, so the bar starts moving
		// immediately.
		progressTicker.run();
	}

	/**
	 * Advance progress.
	 */
	private void advanceProgress() {
		// The bar counts down: progress is max minus elapsed. Example: with max 1000, ticks show
		// 750, 500, 250 and 0, and the ticker stops once progressValue reaches 1000.
		progressValue += 250;
		if (progressBar != null) {
			progressBar.setProgress(progressBar.getMax() - progressValue);
		}
	}

	/**
	 * Stop progress state.
	 */
	private void stopProgress() {
		try {
			if (progressHandler != null && progressTicker != null) {
				// Cancels a pending tick; nulling the handler also stops a tick that is already
				// running from reposting.
				progressHandler.removeCallbacks(progressTicker);
			}
			progressHandler = null;
			progressTicker = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the preview views and starts the camera preview.
	 */
	public void startPreview() {
		setupViews();
	}

	/**
	 * Shows a countdown progress bar, or hides it when ms is 0.
	 *
	 * @param ms duration of the countdown in milliseconds
	 */
	public void showProgress(int ms) {
		// A countdown already running is cancelled first, so two tickers never advance the same
		// bar.
		if (progressHandler != null) {
			stopProgress();
		}
		if (progressBar == null) {
			return;
		}

		// 0 hides the bar; any other value restarts the countdown from full with that many
		// milliseconds as the maximum.
		if (ms == 0) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			progressValue = 0;
			progressBar.setMax(ms);
			startProgress();
		}
	}

	/**
	 * Sets the view that hosts the preview.
	 *
	 * @param parentView the parent view
	 */
	public void setParentView(ViewGroup parentView) {
		this.parentView = parentView;
	}

	/**
	 * Sets the overlay layout.
	 *
	 * @param overlayLayout
	 *            the new overlay layout
	 */
	public void setOverlayLayout(final RelativeLayout overlayLayout) {
		// Only stores the layout, on the ThreadRunner thread; it is attached the next time
		// setupViews builds the views and placed by updateLayout.
		ThreadRunner.post(new Runnable() {
			@Override
			public void run() {
				CameraScanView.this.overlayLayout = overlayLayout;
			}
		});
	}

	/**
	 * Decodes an encoded image and scans it for barcodes, reporting the results to the connector.
	 *
	 * @param imageData encoded image data
	 * @param dataSize  size of the byte array
	 */
	public void decodeFrame(byte[] imageData, int dataSize) {

		// Decodes synchronously on the caller's thread and always reports through
		// connector.onBatchResults, with an empty list when nothing is found.
		ImageBuffer buffer = decodeToGrayscale(imageData, dataSize);

		if (buffer != null) {

			if (buffer.getPixels() != null) {
				lastFrameData = buffer.getPixels();
				lastFrameWidth = buffer.getWidth();
				lastFrameHeight = buffer.getHeight();
				// A still image is treated as if shown at ROTATION_90.
				displayRotation = Surface.ROTATION_90;
			}

			byte[] result = null;

			for (int type : scanCodeTypes) {
				// Every code type gets the full frame as its scanning rect, overwriting the live
				// region set by updateScanRegion.
				BarcodeScanner.MWBsetScanningRect(type, 0, 0, 100, 100);
			}

			long startTime;
			long end;
			int time = 0;

			if (connector.maxResults <= 1) {
				// try increasing effort levels until something is found
				for (int level = 1; level <= 5; level++) {
					// With one result wanted, effort levels 1 to 5 are tried in turn until a scan
					// returns something; the reported time covers only the last attempt.
					BarcodeScanner.MWBsetLevel(level);
					startTime = System.currentTimeMillis();
					result = BarcodeScanner.MWBscanGrayscaleImage(buffer.getPixels(), buffer.getWidth(), buffer.getHeight());
					end = System.currentTimeMillis();

					time = (int) (end - startTime);

					if (result != null) {
						break;
					}
				}
			} else {
				// Several results wanted: a single scan at level 4.
				BarcodeScanner.MWBsetLevel(4);
				startTime = System.currentTimeMillis();
				result = BarcodeScanner.MWBscanGrayscaleImage(buffer.getPixels(), buffer.getWidth(), buffer.getHeight());
				end = System.currentTimeMillis();
				time = (int) (end - startTime);
			}

			// The connector's configured level is restored whichever branch ran.
			BarcodeScanner.MWBsetLevel(connector.scanLevel);

			// No result, or a result with a count of 0, is reported as an empty list with the
			// measured time.
			if (result != null) {
				BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(result);

				if (results.count > 0) {
					if (buffer.getPixels() != null) {
						lastResultFrame = buffer.getPixels();
						lastResultWidth = buffer.getWidth();
						lastResultHeight = buffer.getHeight();
						lastResultRotation = Surface.ROTATION_90;
					}

					ArrayList<BarcodeScanner.MWResult> allresults = new ArrayList<BarcodeScanner.MWResult>();

					for (int i = 0; i < results.count; i++) {
						BarcodeScanner.MWResult res = results.getResult(i);
						allresults.add(res);
					}

					connector.onBatchResults(allresults, time);
					return;
				} else {
					connector.onBatchResults(new ArrayList<BarcodeScanner.MWResult>(), time);
					return;
				}
			} else {
				connector.onBatchResults(new ArrayList<BarcodeScanner.MWResult>(), time);
				return;
			}
		} else {
			connector.onBatchResults(new ArrayList<BarcodeScanner.MWResult>(), 0);
		}
	}

	/**
	 * Sets the scan area and updates the scanning region.
	 *
	 * @param scanArea left, right, top and bottom of the area
	 * @param autoScan whether the area is already relative
	 * @param notify   whether the given area should be stored
	 */
	public void setScanArea(int[] scanArea, boolean autoScan, boolean notify) {
		// The array is ordered left, right, top, bottom. With notify false nothing is stored and
		// only the decoder region is recomputed.
		if (notify) {
			scanRect.left = connector.viewportRect.left = scanArea[0];
			scanRect.right = connector.viewportRect.right = scanArea[1];
			scanRect.top = connector.viewportRect.top = scanArea[2];
			scanRect.bottom = connector.viewportRect.bottom = scanArea[3];
			useCustomScanRect = !autoScan;

			// autoScan true stores the values as percentages as given. Otherwise they are read as
			// pixels in the same space as getPreviewBounds and converted to percentages of those
			// bounds.
			if (!autoScan) {
				connector.scanArea = getPreviewBounds();

				float pWidth = connector.scanArea[1] - connector.scanArea[0];
				float pHeight = connector.scanArea[3] - connector.scanArea[2];

				// right and bottom become width and height. Example: bounds 0, 720, 280, 1000 and
				// viewport 180, 540, 460, 820 give left 25, width 75 - 25 = 50, top 25 and height
				// 75 - 25 = 50.
				scanRect.left = Math.round(((float) connector.viewportRect.left - connector.scanArea[0]) / pWidth * 100);
				scanRect.right = Math.round(((float) connector.viewportRect.right - connector.scanArea[0]) / pWidth * 100)
						- scanRect.left;
				scanRect.top = Math.round(((float) connector.viewportRect.top - connector.scanArea[2]) / pHeight * 100);
				scanRect.bottom = Math.round(((float) connector.viewportRect.bottom - connector.scanArea[2]) / pHeight * 100)
						- scanRect.top;
			}

			// roiRect holds left, top, width and height in percent, which updateScanRegion and
			// getScanArea read.
			connector.roiRect = new Rect(scanRect);
		}
		updateScanRegion();
	}

	/**
	 * Returns the scan area as left, right, top and bottom.
	 *
	 * @param relative whether to return the area in percent
	 * @return the scan area
	 */
	public int[] getScanArea(boolean relative) {
		if (relative) {
			// Relative mode returns roiRect's fields as they are, so the second and fourth values
			// are width and height, not edges.
			return new int[] { connector.roiRect.left, connector.roiRect.right, connector.roiRect.top, connector.roiRect.bottom };
		} else {
			if (useCustomScanRect) {
				return new int[] { connector.viewportRect.left, connector.viewportRect.right, connector.viewportRect.top,
						connector.viewportRect.bottom };
			} else {
				// Converts roiRect's percentages back to edges within the preview bounds. Example:
				// ROI 25, 25, 50, 50 with bounds 0, 720, 280, 1000 gives 180, 540, 460, 820.
				connector.scanArea = getPreviewBounds();

				RectF rect = new RectF();

				float w = connector.scanArea[1] - connector.scanArea[0];
				float h = connector.scanArea[3] - connector.scanArea[2];

				rect.left = connector.scanArea[0] + (float) connector.roiRect.left / 100 * w;
				rect.right = rect.left + (float) connector.roiRect.right / 100 * w;
				rect.top = connector.scanArea[2] + (float) connector.roiRect.top / 100 * h;
				rect.bottom = rect.top + (float) connector.roiRect.bottom / 100 * h;

				int left = Math.round(rect.left);
				int right = Math.round(rect.right);
				int top = Math.round(rect.top);
				int bottom = Math.round(rect.bottom);

				return new int[] { left, right, top, bottom };
			}
		}
	}

	/**
	 * Pauses or resumes the preview and its overlay.
	 *
	 * @param active true to resume, false to pause
	 */
	public void setPreviewActive(boolean active) {
		// Does nothing until the views exist.
		if (rootLayout != null) {
			if (!active) {
				// STOPPED makes scanFrame drop frames; the overlay is paused and detached.
				connector.currentState = CameraConnector.State.STOPPED;

				// begin overlay specific
				connector.overlay.setPaused(true);

				if (connector.overlay.isAttached() && connector.currentState == CameraConnector.State.STOPPED) {
					connector.overlay.removeOverlay();
				}
				// end overlay specific
			} else {
				// Resuming sets PREVIEW directly instead of restoring lastState as startScanning
				// does.
				connector.currentState = CameraConnector.State.PREVIEW;

				// begin overlay specific
				connector.overlay.setPaused(false);

				if (!connector.overlay.isAttached() && connector.currentState != CameraConnector.State.STOPPED) {
					connector.overlay.addOverlay(connector.context.getResources().getDisplayMetrics(), textureView);
				}

				if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && partialScannerLayout != null) {
					connector.overlay.addViewFinderToView(partialScannerLayout, connector.useDialog);
				}
				// end overlay specific
			}
		}
	}

	/**
	 * Returns the visible part of the preview as left, right, top and bottom.
	 *
	 * @return the preview bounds
	 */
	public int[] getPreviewBounds() {
		// The order left, right, top, bottom, in preview pixels, is the layout setScanArea and
		// getScanArea expect for scanArea.
		Rect r = computePreviewRect();
		return new int[] { r.left, r.right, r.top, r.bottom };
	}

	/**
	 * Configure barcode scanner properties.
	 */
	public void configureScanner() {
		// Sets the decoder defaults for every listed code type, then applies the active codes from
		// the settings.
		BarcodeScanner.MWBsetDirection(3);

		int x = 2;
		int y = 2;
		int w = 96;
		int h = 96;

		// The Rect carries x, y, w and h in percent, the left, top, size form that
		// updateScanRegion also passes, giving a 2% margin with 96% width and height.
		Rect sRect = new Rect(x, y, w, h);

		BarcodeScanner.MWBsetScanningRect(256, sRect);
		BarcodeScanner.MWBsetScanningRect(8, sRect);
		BarcodeScanner.MWBsetScanningRect(512, sRect);
		BarcodeScanner.MWBsetScanningRect(32, sRect);
		BarcodeScanner.MWBsetScanningRect(128, sRect);
		BarcodeScanner.MWBsetScanningRect(2, sRect);
		BarcodeScanner.MWBsetScanningRect(16, sRect);
		BarcodeScanner.MWBsetScanningRect(64, sRect);
		BarcodeScanner.MWBsetScanningRect(1, sRect);
		BarcodeScanner.MWBsetScanningRect(4, sRect);
		BarcodeScanner.MWBsetScanningRect(1024, sRect);
		BarcodeScanner.MWBsetScanningRect(2048, sRect);
		BarcodeScanner.MWBsetScanningRect(4096, sRect);
		BarcodeScanner.MWBsetScanningRect(8192, sRect);
		BarcodeScanner.MWBsetScanningRect(16384, sRect);
		BarcodeScanner.MWBsetScanningRect(32768, sRect);
		BarcodeScanner.MWBsetScanningRect(65536, sRect);

		connector.settingsManager.applyActiveCodes(false);

		BarcodeScanner.MWBsetParam(4, 16, 0);

		// Result type 2 is the only type scanFrame parses.
		BarcodeScanner.MWBsetResultType(2);
	}

	/**
	 * Switches the flash on or off.
	 *
	 * @param enabled the wanted flash state
	 */
	public void setFlashEnabled(boolean enabled) {
		// Acts only when the state differs, so repeated calls with the same value do not flip the
		// flash.
		if (flashOn != enabled) {
			toggleFlash();
		}
	}

	/**
	 * Stops scanning and hides or releases the preview.
	 */
	public void stop() {
		stopScanning();
	}

	/**
	 * Updates the state of the zoom button based on mode and level.
	 *
	 * @param applyZoomLevel  whether the current zoom level should be applied
	 */
	public void updateZoomButton(boolean applyZoomLevel) {
		// Zoom values are in percent, with 100 as no zoom. Modes 1 and 2 apply zoomLow or zoomHigh
		// only when it is at least 100, but the icon changes either way.
		connector.updateMaxZoom();

		switch (connector.zoomMode) {
		case 0:
			connector.cameraController.setZoom(100, applyZoomLevel);
			if (zoomButton != null) {
				zoomButton.setImageResource(R.drawable.zoom);
			}
			break;
		case 1:
			if (connector.zoomLow >= 100) {
				connector.cameraController.setZoom(connector.zoomLow, applyZoomLevel);
			}
			if (zoomButton != null) {
				zoomButton.setImageResource(R.drawable.zoom);
			}
			break;
		case 2:
			if (connector.zoomHigh >= 100) {
				connector.cameraController.setZoom(connector.zoomHigh, applyZoomLevel);
			}
			if (zoomButton != null) {
				zoomButton.setImageResource(R.drawable.zoom_out);
			}
			break;
		}
	}

	/**
	 * Updates the location of the scan region within the camera frame.
	 */
	public void updateScanRegion() {
		if (rootLayout != null) {
			// Offsets and fractions describe the visible window within the TextureView. Example:
			// texture 1080x1920 with a 1080x1080 window gives vXStart 0, vYStart 420, sYPerc
			// 0.21875, sWPerc 1 and sHPerc 0.5625.
			float vXStart = ((float) (textureView.getWidth() - scrollView.getWidth()) / 2);
			float vYStart = ((float) (textureView.getHeight() - scrollView.getHeight()) / 2);
			float sXPerc = vXStart / textureView.getWidth();
			float sYPerc = vYStart / textureView.getHeight();
			float sWPerc = (float) scrollView.getWidth() / (float) textureView.getWidth();
			float sHPerc = (float) scrollView.getHeight() / (float) textureView.getHeight();

			// For a texture taller than wide, the offsets and fractions swap axes to match the
			// rotated percentages getRotatedRect returns. The example above becomes sXPerc
			// 0.21875, sYPerc 0, sWPerc 0.5625 and sHPerc 1.
			if (textureView.getWidth() < textureView.getHeight()) {
				sXPerc = vYStart / textureView.getHeight();
				sYPerc = vXStart / textureView.getWidth();
				sWPerc = (float) scrollView.getHeight() / (float) textureView.getHeight();
				sHPerc = (float) scrollView.getWidth() / (float) textureView.getWidth();
			}

			// roiRect's right and bottom are width and height, which is the argument order
			// getRotatedRect takes.
			RectF rect = getRotatedRect(connector.roiRect.left, connector.roiRect.top, connector.roiRect.right, connector.roiRect.bottom);

			scanRect = new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
			for (int i = 0; i < scanCodeTypes.length; i++) {
				// The view size cancels out, so each value is the offset plus the ROI fraction
				// times the visible fraction, in percent. With the swapped example and ROI 25, 25,
				// 50, 50 at ROTATION_90 this gives 35.9, 25, 28.1 and 50, applied to each entry of
				// scanCodeTypes.
				BarcodeScanner.MWBsetScanningRect(scanCodeTypes[i], (sXPerc + (float) scanRect.left / 100 * (textureView.getWidth() * sWPerc)
						/ textureView.getWidth())
						* 100, (sYPerc + (float) scanRect.top / 100 * (textureView.getHeight() * sHPerc) / textureView.getHeight()) * 100,
						(float) scanRect.right / 100 * (textureView.getWidth() * sWPerc) / textureView.getWidth() * 100,
						(float) scanRect.bottom / 100 * (textureView.getWidth() * sHPerc) / textureView.getWidth() * 100);
			}

			// A disabled ROI, or a centred one with all values 0, clears the target rect to zeros
			// and returns.
			if (!connector.roiEnabled || (connector.roiCenterX == 0 && connector.roiCenterY == 0 && connector.roiWidth == 0
					&& connector.roiHeight == 0 && connector.roiCentered)) {
				BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
				return;
			}

			// A non-centred ROI becomes a 1 by 1 target at the centre, 50 and 50.
			float cx = connector.roiCentered ? connector.roiCenterX : 50;
			float cy = connector.roiCentered ? connector.roiCenterY : 50;
			float w = connector.roiCentered ? connector.roiWidth : 1;
			float h = connector.roiCentered ? connector.roiHeight : 1;

			float tx = cx - w / 2;
			float ty = cy - h / 2;

			// Clamps the target to 0 to 100. Example: centre 10 with width 30 gives tx -5, so the
			// width shrinks to 25 and tx becomes 0; centre 90 with width 30 ends at 105, so the
			// width becomes 25.
			if (tx < 0) {
				w += tx;
				tx = 0;
			} else {
				if (tx + w > 100) {
					w = 100 - tx;
				}
			}
			if (ty < 0) {
				h += ty;
				ty = 0;
			} else {
				if (ty + h > 100) {
					h = 100 - ty;
				}
			}

			// The clamped target goes through the same rotation and window mapping as the scanning
			// rect.
			rect = getRotatedRect(tx, ty, w, h);

			BarcodeScanner.MWBsetTargetRect(
					(sXPerc + (float) rect.left / 100 * (textureView.getWidth() * sWPerc) / textureView.getWidth()) * 100,
					(sYPerc + (float) rect.top / 100 * (textureView.getHeight() * sHPerc) / textureView.getHeight()) * 100,
					(float) rect.right / 100 * (textureView.getWidth() * sWPerc) / textureView.getWidth() * 100,
					(float) rect.bottom / 100 * (textureView.getWidth() * sHPerc) / textureView.getWidth() * 100);
		}
	}

	/**
	 * Converts the last stored frame with the camera controller; a conversion exception yields
	 * null, as does having no frame.
	 */
	public Bitmap getLastFrameBitmap() {
		if (lastFrameData != null) {
			try {
				return connector.cameraController.toBitmap(lastFrameData, lastFrameWidth, lastFrameHeight);
			} catch (Exception ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Prefers the frame that produced results and falls back to the last live frame when none was
	 * kept.
	 */
	public Bitmap getLastResultBitmap() {
		if (lastResultFrame != null) {
			try {
				return connector.cameraController.toBitmap(lastResultFrame, lastResultWidth, lastResultHeight);
			} catch (Exception ex) {
				return null;
			}
		}
		return getLastFrameBitmap();
	}

	/**
	 * Empties the tree from the inside out and drops every view reference, so the next setupViews
	 * finds rootLayout null and builds everything again.
	 */
	public void releaseViews() {
		if (previewContainer != null) {
			previewContainer.removeAllViews();
		}
		if (scrollView != null) {
			scrollView.removeView(previewContainer);
		}
		if (rootLayout != null) {
			rootLayout.removeAllViews();
		}

		flashButton = null;
		zoomButton = null;
		closeButton = null;
		partialScannerLayout = null;
		overlayLayout = null;
		textureView = null;
		previewContainer = null;
		scrollView = null;
		loadingIndicator = null;

		// rootLayout is detached from its parent before it is nulled, since after nulling there is
		// no reference left to remove it with.
		if (rootLayout != null && rootLayout.getParent() != null) {
			((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
		}

		rootLayout = null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.TextureView.SurfaceTextureListener#onSurfaceTextureAvailable
	 * (android.graphics.SurfaceTexture, int, int)
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Posted through ThreadRunner so the visibility change and the camera open run as a later
		// task.
		ThreadRunner.post(new Runnable() {
			@Override
			public void run() {
				// This runs on every surface creation, so a cameraMode 1 view without keepVisible
				// stays hidden while the camera opens.
				if (connector.cameraMode == 1 && !connector.keepVisible) {
					// The preview stays hidden for cameraMode 1 without keepVisible, while the
					// camera opens in the call below.
					rootLayout.setVisibility(View.GONE);
				}

				startOrStopPreview(true);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.view.TextureView.SurfaceTextureListener#onSurfaceTextureSizeChanged
	 * (android.graphics.SurfaceTexture, int, int)
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {

		ThreadRunner.post(new Runnable() {
			@Override
			public void run() {
				// A size change only updates the camera's display orientation; the layout change
				// listener handles resizing.
				connector.cameraController.updateDisplayOrientation();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.TextureView.SurfaceTextureListener#onSurfaceTextureUpdated
	 * (android.graphics.SurfaceTexture)
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.view.TextureView.SurfaceTextureListener#onSurfaceTextureDestroyed
	 * (android.graphics.SurfaceTexture)
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {

		// Returning false tells the TextureView not to release the SurfaceTexture itself, so it is
		// released here after a 200 ms delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (surface != null) {
					surface.release();
				}
			}
		}, 200);

		return false;
	}

	/**
	 * The Class ProgressTicker used to show progress bars.
	 */
	private static class ProgressTicker implements Runnable {

		/**
		 * A weak reference, so pending ticks do not keep the view alive; once it is collected the
		 * ticker stops.
		 */
		final WeakReference<CameraScanView> ownerRef;

		public ProgressTicker(CameraScanView owner) {
			this.ownerRef = new WeakReference<CameraScanView>(owner);
		}

		@Override
		public void run() {
			CameraScanView owner = this.ownerRef.get();

			if (owner != null) {
				owner.advanceProgress();
				// The ticker reposts the owner's current ticker only while progressValue is below
				// the maximum and progressHandler is set; stopProgress clears both, which ends the
				// chain.
				if (owner.progressValue < owner.progressBar.getMax() && owner.progressHandler != null) {
					owner.progressHandler.postDelayed(owner.progressTicker, 250);
				}
			}
		}
	}
}
