/*
 * Runs a camera-backed barcode reader that talks the DMCC-style text protocol of a networked
 * reader. Host writes go through writeRaw to processCommand, and every answer, result and image is
 * appended to one shared outputBuffer, which readBytes drains while waiting on bufferLock between
 * polls. Decodes from the scan view arrive in onScanResults, which collects frame by frame up to
 * maxResults, or in onBatchResults, which judges one set at once. Both filter by per-symbology
 * limits and a duplicate window, then send read strings, XML, statistics, images and SVG overlays
 * through sendResponse. waitForReady must run first, because it creates the scan view, registers
 * the license and reads the feature flags that openScanner, finishScan and closeScanner then rely
 * on.
 */
package com.solvilio.cmbsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvilio.cmbsdk.ParameterSet.SymbologyType;
import com.solvilio.cmbsdk.camera.CameraController;
import com.solvilio.cmbsdk.camera.CameraControllerFactory;
import com.solvilio.cmbsdk.convert.ThreadRunner;
import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.manateeworks.BarcodeScanner;
import com.manateeworks.BarcodeScanner.MWResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.solvilio.cmbsdk.DmccResponseStatus.IMAGE;
import static com.solvilio.cmbsdk.DmccResponseStatus.INVALID_COMMAND;
import static com.solvilio.cmbsdk.DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
import static com.solvilio.cmbsdk.DmccResponseStatus.NO_ERROR;
import static com.solvilio.cmbsdk.DmccResponseStatus.PARAMETER_REJECTED;
import static com.solvilio.cmbsdk.DmccResponseStatus.READ_STRING;

/**
 * Implements the transport hooks of AbstractSystemConnector (waitForReady, writeRaw, readBytes,
 * closeTransport, login) against the camera rather than a wire. It also listens to the
 * application's activity lifecycle so that a paused activity releases the camera.
 */
class CameraConnector extends AbstractSystemConnector implements Application.ActivityLifecycleCallbacks {

    /**
     * Used for views, system services, preferences and license lookup; when it is an Activity, the
     * lifecycle callbacks and the volume-key listener can be attached.
     */
    Context context;

    private final String className = CameraConnector.class.getCanonicalName();
    final String sdkName = "MX-Mobile";
    /**
     * Set by openScanner and cleared by closeScanner and closeTransport; while it is true, a
     * further openScanner only switches the trigger on instead of building the view again.
     */
    boolean viewShown = false;
    /**
     * Both trigger views are inflated once, on the first updateTriggerButton call, and reused
     * afterwards.
     */
    private RelativeLayout triggerLayout;
    private ImageButton triggerButton;
    /**
     * A null value selects dialog mode (see setContainer); in dialog mode openScanner fills it
     * with a fresh full-screen layout, and the dismiss listener clears it again.
     */
    private ViewGroup containerView = null;
    /**
     * Non-null only while a dialog-mode scan is on screen; the dismiss listener sets it back to
     * null.
     */
    private Dialog dialog;
    MWOverlay overlay;
    boolean useDialog;

    CameraController cameraController;

    /**
     * Charset that writeRaw uses to turn incoming command bytes into text.
     */
    private final String charsetName = "US-ASCII";
    CameraScanView scanView = null;
    SettingsManager settingsManager = null;

    /**
     * These three fields carry an IMAGE.LOAD command over to the next write that is not a command;
     * writeRaw resets them to -1, -1 and NO_ERROR after answering.
     */
    private int loadImageSize = -1;
    private int pendingRequestId = -1;
    private DmccResponseStatus pendingStatus = NO_ERROR;
    /**
     * When still null at registerLicense, the key is read from the application's manifest
     * meta-data.
     */
    private String licenseKey = null;
    private String customKey = null;

    /**
     * Holds every queued response until readBytes copies it out; readPos tracks how far the reader
     * has got, and both are mostly guarded by locking the buffer itself.
     */
    private ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
    /**
     * Notified after a write so that a reader in its timed wait in readBytes can poll again early.
     */
    private final Object bufferLock = new Object();
    /**
     * Guards the single slot that the worker thread in encodeResultImage fills.
     */
    private final Object decodeLock = new Object();

    /**
     * Sequence number used for result responses; each read advances it by its result count, and by
     * one more when a read ends with several results.
     */
    private int resultId = 0;
    /**
     * goodReads, badReads and missedTriggers are the only live counters in the statistics that
     * buildStatistics writes.
     */
    private int badReads = 0;
    private int goodReads = 0;
    private int missedTriggers = 0;

    public enum State {
        STOPPED, PREVIEW, DECODING
    }

    int resultTypeFlags = ParameterSet.DEFAULT_FLAGS;

    boolean overlayEnabled = true;
    boolean autoStartEnabled = true;
    boolean readSoundEnabled = true;
    /**
     * True while a trigger is active; the volume-key listener opens a scan when it is false and
     * finishes the scan when it is true.
     */
    private boolean previewRunning = false;
    boolean beepEnabled = true;
    boolean useActivity = true;
    boolean triggerButtonVisible = true;
    /**
     * These switches are set from the bits of featureFlags in readFlags.
     */
    boolean liveImageEnabled = false;
    boolean statsEnabled = false;
    boolean imageEnabled = false;
    boolean internalLightEnabled = false;
    boolean continuousTrigger = false;
    boolean zoomEnabled = false;
    boolean flashEnabled = true;
    boolean flashOn = false;
    boolean closeEnabled = false;
    boolean keepVisible = false;
    boolean orientationLocked = false;
    boolean useQhd = false;
    boolean useFhd = false;
    /** 0 = no zoom, 1 = zoomLow, 2 = zoomHigh */
    int zoomMode = 0;
    int scanLevel = 2;
    int maxConcurrentScans = 2;

    /**
     * Scan timeout in milliseconds for timeoutRunnable; a value of 0 or less means no timeout is
     * posted.
     */
    int timeoutMs = 60000;
    int maxTimeMs = 2;

    /**
     * Bit mask passed to the constructor; readFlags tests the bits 1 through 512 with hasFlag.
     */
    private int featureFlags = 0;

    /**
     * 2 selects the front camera in the constructor; 1 makes isDirectMode true and turns the
     * good-read beep off in readFlags.
     */
    int cameraMode = 0;
    /**
     * In sendResponse, 0 sends no header, 2 adds a length field to the header, and any other value
     * sends the plain header.
     */
    int headerFormat = 0;
    /**
     * Above 0, sendResponse puts "::" and the sequence number into the header.
     */
    int statusLevel = 1;
    int headerLevel = 1;
    /**
     * Indices used here: 0 or 7 send the read string, 1 the XML result, 2 statistics, 3 the image
     * and 4 the SVG overlay; by default only the read string is sent.
     */
    boolean resultFlags[] = new boolean[]{true, false, false, false, false, false, false, false, false, false, false};

    /**
     * -1 means not yet known; updateMaxZoom asks the camera once and then clamps the two zoom
     * levels below.
     */
    int maxZoom  = -1;
    int pendingCount = 0;

    int zoomLow = 150;
    int zoomHigh = 300;

    /**
     * On a good read the tone picked by beepTone (0 to 2) plays beepCount times.
     */
    int beepCount = 1;
    int beepTone = 1;
    boolean vibrateOnScan = true;

    int focusTimeMs = 3000;
    boolean customRoi = false;

    /**
     * Set by updatePreviewSize with x and y swapped for portrait displays; the overlay code uses
     * its longer side as the preview scale.
     */
    Point previewSize = null;
    /**
     * Preview bounds as {left, right, top, bottom} in pixels, as read by cropToScanArea and
     * buildSvgOverlay; it must be set before either of them runs.
     */
    int[] scanArea = null;
    boolean scanRegionSet = false;

    boolean scanReady = true;
    Rect viewportRect = new Rect();

    /**
     * buildSvgOverlay reads left and top as percent offsets but right and bottom as a width and
     * height in percent, so (2,2,96,96) covers 2% to 98% on each axis.
     */
    Rect roiRect = new Rect(2,2,96,96);
    boolean roiEnabled = false;
    /**
     * Centre and size of the target marker, in percent of the overlay.
     */
    int roiCenterX = 50;
    int roiCenterY = 50;
    int roiWidth = 10;
    int roiHeight = 10;
    boolean roiOverlay = false;
    boolean roiCentered = true;
    // DECODER.ROI-PERCENT: region in percent; pixel regions are checked against roiLimits
    boolean roiInPercent = true;
    boolean roiAlignment = false;
    int[] roiLimits;

    /**
     * Mode 5 keeps the scanner open after a complete read, re-arms the timeout and skips the
     * vibration; other modes close the scanner after a complete read.
     */
    int triggerMode = 2;
    int rereadTimeMs = 1000;

    int imageFormat = 1;
    int imageQuality = 50;
    int imageScale = 1;

    /**
     * Created on first use by a beep and released in closeTransport.
     */
    private ToneGenerator toneGenerator = null;


    /**
     * Bound to the looper of the thread that constructs this object; every timeout post and cancel
     * uses it.
     */
    final Handler handler = new Handler();

    /**
     * Fires timeoutMs after a trigger or an open.
     */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // With a trigger button or continuous trigger, the scan only goes back to waiting
            // (counting a missed trigger); otherwise finishScan closes the view and reports a bad
            // read.
            if (triggerButtonVisible || continuousTrigger) {
                setTriggerState(false);
            } else {
                finishScan();
            }
        }
    };

    /**
     * When true, rotateBitmap turns by 180 degrees less than asked.
     */
    boolean flipped = false;

    /**
     * openScanner and onScanResults set both states together; closeScanner sets only currentState
     * to STOPPED.
     */
    State lastState = State.STOPPED;
    State currentState = State.STOPPED;

    /**
     * responseDataList keeps each read's image and SVG until the read completes, and scanResults
     * keeps the accumulated codes; resetCounters empties both.
     */
    private ResponseData mCurrentResponseData;
    private ArrayList<ScanResultHolder> scanResults;
    private ArrayList<ResponseData> responseDataList;

    /**
     * maxResults is the number of codes a complete read needs; allowPartial accepts fewer;
     * duplicateWindow is how many earlier results are searched for a repeat; the max fields cap
     * each symbology bucket.
     */
    int maxResults = 1;
    boolean allowPartial = false;
    int duplicateWindow = 0;
    int maxDataMatrix = 1;

    int maxQrAztec = 1;
    int max1D = 1;
    int maxDotCode = 1;
    /**
     * Per-read counts; resetCounters sets them back to zero.
     */
    private int resultCount = 0;
    private int count1D = 0;
    private int countDataMatrix = 0;
    private int countQrAztec = 0;
    private int countDotCode = 0;

    /**
     * Halves each side scale times, truncating to whole pixels: 640x480 with scale 1 gives
     * 320x240, and with scale 3 gives 80x60.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int scale) {
        final double sf = Math.pow(2, -scale);
        final int mWidth = Double.valueOf(bitmap.getWidth() * sf).intValue();
        final int mHeight = Double.valueOf(bitmap.getHeight() * sf).intValue();
        bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, false);
        return bitmap;
    }

    /**
     * Appends an opening tag and then the given content; the matching end tag comes later from
     * closeTag, so callers nest elements by calling the two in pairs.
     */
    private String wrapTag(String s, String tag, String s2) {
        return s + "<" + tag + ">" + s2;
    }

    /**
     * Builds the SVG sent with image results: a region rectangle, an optional target marker, and
     * for each result a location polygon with its text and symbology label. With forceAspect the
     * code corners are mapped onto the container view; without it they are mapped onto the scan
     * area with the rotation of the last result. The overlay size comes from the container when
     * one exists, otherwise from the first result's image.
     */
    private String buildSvgOverlay(ArrayList<MWResult> results, int sequence, boolean forceAspect) {
        int mWidth, mHeight;

        // Without a container, the first result's image gives the size; with no results either,
        // only an empty group carrying the sequence id is returned.
        if (containerView == null) {
            if (results != null && results.size() > 0) {
                mHeight = results.get(0).imageHeight;
                mWidth = results.get(0).imageWidth;
            } else {
                return "<svg id=\"" + sequence + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><g xml:space=\"preserve\" stroke=\"#00FF00\" id=\"" + sequence + "\"></g></svg>";
            }
        } else {
            mHeight = containerView.getMeasuredHeight();
            mWidth = containerView.getMeasuredWidth();
        }
        // Four corner points per result, stored in order p1 to p4 at index i*4.
        int npoints = 0;

        if (results != null) {
            npoints = results.size() * 4;
        }
        PointF[] points = new PointF[npoints];

        // Masking with 0xFFFFFF drops the alpha byte so the colours print as six-digit #RRGGBB.
        final String colorLocation = String.format("#%06X", 0xFFFFFF & MWOverlay.locationLineColor);
        final String colorViewport = String.format("#%06X", 0xFFFFFF & MWOverlay.targetRectLineColor);

        if (results != null && results.size() > 0) {
            // Scales the image to fill the view and centres it, cutting the overflow on one axis.
            // Example: a 1280x720 image in a 1080x1920 view is narrower in aspect, so scale =
            // 1920/720 = 2.667 and dx = (2.667*1280 - 1080)/2 = 1166.7; the image centre (640,
            // 360) maps to (540, 960), the view centre.
            if (forceAspect) {
                final float aspectCode = results.get(0).imageWidth / (float) results.get(0).imageHeight;
                final float aspectView = mWidth / (float) mHeight;
                float scaleFactor = mWidth / (float) results.get(0).imageWidth;
                float dx = 0;
                float dy = 0;
                if (aspectView > aspectCode) {
                    scaleFactor = (mWidth / (float) results.get(0).imageWidth);
                    dy = (scaleFactor * results.get(0).imageHeight - mHeight) / 2;
                } else if (aspectView < aspectCode) {
                    scaleFactor = (mHeight / (float) results.get(0).imageHeight);
                    dx = (scaleFactor * results.get(0).imageWidth - mWidth) / 2;
                }

                for (int i = 0; i < results.size(); i++) {
                    points[(i * 4)] = new PointF(results.get(i).locationPoints.p1.x * scaleFactor - dx, results.get(i).locationPoints.p1.y * scaleFactor - dy);
                    points[(i * 4) + 1] = new PointF(results.get(i).locationPoints.p2.x * scaleFactor - dx, results.get(i).locationPoints.p2.y * scaleFactor - dy);
                    points[(i * 4) + 2] = new PointF(results.get(i).locationPoints.p3.x * scaleFactor - dx, results.get(i).locationPoints.p3.y * scaleFactor - dy);
                    points[(i * 4) + 3] = new PointF(results.get(i).locationPoints.p4.x * scaleFactor - dx, results.get(i).locationPoints.p4.y * scaleFactor - dy);
                }
            } else {
                // Without forceAspect the overlay is the size of the scan area, and corner points
                // are shifted by its left and top edges.
                mWidth = scanArea[1] - scanArea[0];
                mHeight = scanArea[3] - scanArea[2];

                if (scanView != null) {
                    // Maps result-image pixels onto preview pixels using the preview's longer
                    // side; a 1920x1080 preview with a 1280-wide image gives a scale of 1.5. With
                    // ROTATION_0, the corner x=100, y=200 of a 720-high image becomes
                    // ((720-200)*1.5 - left, 100*1.5 - top).
                    final int maxOrigin = Math.max(previewSize.x, previewSize.y);
                    float scaleFactor = (maxOrigin / (float) results.get(0).imageWidth);

                    // Rotations other than ROTATION_0 and ROTATION_180 keep the image axes. Those
                    // two swap x and y, mirroring y against imageHeight.
                    if (scanView.lastResultRotation != Surface.ROTATION_0 && scanView.lastResultRotation != Surface.ROTATION_180) {
                        for (int i = 0; i < results.size(); i++) {
                            points[(i * 4)] = new PointF(results.get(i).locationPoints.p1.x * scaleFactor - scanArea[0], results.get(i).locationPoints.p1.y * scaleFactor - scanArea[2]);
                            points[(i * 4) + 1] = new PointF(results.get(i).locationPoints.p2.x * scaleFactor - scanArea[0], results.get(i).locationPoints.p2.y * scaleFactor - scanArea[2]);
                            points[(i * 4) + 2] = new PointF(results.get(i).locationPoints.p3.x * scaleFactor - scanArea[0], results.get(i).locationPoints.p3.y * scaleFactor - scanArea[2]);
                            points[(i * 4) + 3] = new PointF(results.get(i).locationPoints.p4.x * scaleFactor - scanArea[0], results.get(i).locationPoints.p4.y * scaleFactor - scanArea[2]);
                        }
                    } else {
                        for (int i = 0; i < results.size(); i++) {
                            points[(i * 4)] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p1.y) * scaleFactor - scanArea[0], (results.get(i).locationPoints.p1.x) * scaleFactor - scanArea[2]);
                            points[(i * 4) + 1] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p2.y) * scaleFactor - scanArea[0], (results.get(i).locationPoints.p2.x) * scaleFactor - scanArea[2]);
                            points[(i * 4) + 2] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p3.y) * scaleFactor - scanArea[0], (results.get(i).locationPoints.p3.x) * scaleFactor - scanArea[2]);
                            points[(i * 4) + 3] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p4.y) * scaleFactor - scanArea[0], (results.get(i).locationPoints.p4.x) * scaleFactor - scanArea[2]);
                        }
                    }
                }
            }
        }

        // Root element sized in pixels with a matching viewBox, so coordinates in the overlay are
        // pixels of the container or the scan area.
        String svg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<svg id=\"" + sequence + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + mWidth + "px\" height=\"" + mHeight + "px\" viewBox=\"0 0 " + mWidth + " " + mHeight + "\" fill=\"none\">\r\n";

        // The blue region rectangle is drawn only in scan-area mode. Example: on a 1000x800
        // overlay, Rect(2,2,96,96) gives corners (20,16) and (980,784).
        if (!forceAspect) {
            float vl = (roiRect.left / 100.0f) * mWidth;
            float vt = (roiRect.top / 100.0f) * mHeight;
            float vr = vl + (roiRect.right / 100.0f) * mWidth;
            float vb = vt + (roiRect.bottom / 100.0f) * mHeight;

            svg += "<g xml:space=\"preserve\" stroke=\"#0000FF\" id=\"" + sequence + "\">\n";
            svg += "<polygon class=\"ROI\" fill=\"none\" points=\"" + vl + "," + vt + " " + vr + "," + vt + " " + vr + "," + vb + " " + vl + "," + vb + "\" />\r\n";
            svg += "</g>\r\n";
        }


        // When roiCentered is false, the marker is a cross hair in a 1% box at the centre;
        // otherwise it uses the configured centre and size.
        if (roiEnabled && roiOverlay) {
            if (!forceAspect) {
                float cx = 50.0f;
                float cy = 50.0f;
                float sx = 1;
                float sy = 1;
                if (this.roiCentered) {
                    cx = this.roiCenterX;
                    cy = this.roiCenterY;
                    sx = this.roiWidth;
                    sy = this.roiHeight;
                }

                // Turns the centre into the top-left corner, then clips the box to 0..100.
                // Example: centre 95 and width 20 give left 85, and since 85+20 > 100 the width
                // becomes 15; centre 5 and width 20 give left -5, so the width becomes 15 and the
                // left edge is later clamped to 0.
                cx -= sx / 2;
                cy -= sy / 2;

                if (cx >= 0) {
                    if (cx + sx > 100) {
                        sx = 100 - cx;
                    }
                } else {
                    sx += cx;
                }

                if (cy >= 0) {
                    if (cy + sy > 100) {
                        sy = 100 - cy;
                    }
                } else {
                    sy += cy;
                }

                // Percent values become pixels of the overlay.
                cx = (cx >= 0 ? cx : 0) / 100.0f * mWidth;
                cy = (cy >= 0 ? cy : 0) / 100.0f * mHeight;
                sx = sx / 100.0f * mWidth;
                sy = sy / 100.0f * mHeight;

                svg += "<g xml:space=\"preserve\" stroke=\"" + colorViewport + "\" id=\"" + sequence + "\">\n";
                if (this.roiCentered) {
                    // corner brackets on the left and right side of the target area
                    svg += "<line x1=\"" + cx + "\" y1=\"" + cy + "\" x2=\"" + (cx + sx / 3) + "\" y2=\"" + cy + "\" stroke-width=\"4\"/>\n";
                    svg += "<line x1=\"" + cx + "\" y1=\"" + cy + "\" x2=\"" + cx + "\" y2=\"" + (cy + sy) + "\" stroke-width=\"4\"/>\n";

                    svg += "<line x1=\"" + (cx + sx / 3) + "\" y1=\"" + (cy + sy) + "\" x2=\"" + cx + "\" y2=\"" + (cy + sy) + "\" stroke-width=\"4\"/>\n";

                    // The same brackets mirrored on the right edge, each spanning a third of the
                    // width inwards.
                    svg += "<line x1=\"" + (cx + sx) + "\" y1=\"" + cy + "\" x2=\"" + (cx + sx / 3 * 2) + "\" y2=\"" + cy + "\" stroke-width=\"4\"/>\n";
                    svg += "<line x1=\"" + (cx + sx) + "\" y1=\"" + cy + "\" x2=\"" + (cx + sx) + "\" y2=\"" + (cy + sy) + "\" stroke-width=\"4\"/>\n";

                    svg += "<line x1=\"" + (cx + sx) + "\" y1=\"" + (cy + sy) + "\" x2=\"" + (cx + sx / 3 * 2) + "\" y2=\"" + (cy + sy) + "\" stroke-width=\"4\"/>\r\n";

                } else {
                    // cross hair in the middle of the target area
                    svg += "<line x1=\"" + cx + "\" y1=\"" + (cy + sy / 2) + "\" x2=\"" + (cx + sx) + "\" y2=\"" + (cy + sy / 2) + "\" stroke-width=\"4\"/>\n";
                    svg += "<line x1=\"" + (cx + sx / 2) + "\" y1=\"" + cy + "\" x2=\"" + (cx + sx / 2) + "\" y2=\"" + (cy + sy) + "\" stroke-width=\"4\"/>\r\n";
                }
                svg += "</g>\r\n";
            }
        }

        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                // The label goes 60 px below the lowest corner, at the leftmost corner; its two
                // lines sit at ytext-30 and ytext.
                int ytext = 60 + (int) Math.max(Math.max(points[(i * 4) + 1].y, points[(i * 4) + 2].y), Math.max(points[(i * 4) + 3].y, points[i * 4].y));
                int xtext = (int) Math.min(Math.min(points[(i * 4) + 1].x, points[(i * 4) + 2].x), Math.min(points[(i * 4) + 3].x, points[i * 4].x));

                // If the label would come within 30 px of the bottom, it moves above the code.
                // Example: lowest corner 700 on a 768-high overlay gives 760+30 > 768, so with a
                // top corner at 400, ytext becomes 370 and the lines land at 340 and 370; a top
                // corner at 20 moves it down 30 instead.
                if (ytext + 30 > mHeight) {
                    ytext = (int) Math.min(Math.min(points[(i * 4) + 1].y, points[(i * 4) + 2].y), Math.min(points[(i * 4) + 3].y, points[i * 4].y));
                    ytext += (ytext > 60 ? -30 : (ytext > 30) ? 0 : 30);
                    xtext = (int) points[(i * 4) + 3].x < (int) points[i * 4].x ? (int) points[(i * 4) + 3].x : (int) points[i * 4].x;
                }

                // Line breaks become spaces. The font shrinks from 24 to 22, 20 and 18 past 10, 20
                // and 30 characters, and text over 30 characters is cut to 29 plus "...".
                String overlayText = results.get(i).text.replaceAll("\n", " ").replaceAll("\r", " ");
                int fontSize = 24;
                if (overlayText.length() > 10)
                    fontSize = 22;
                if (overlayText.length() > 20)
                    fontSize = 20;
                if (overlayText.length() > 30) {
                    overlayText = overlayText.substring(0, 29) + "...";
                    fontSize = 18;
                }
                String symbologyText = "";
                // Pixels per module are shown only when the decoder reported module counts and
                // sizes above 0.01.
                if (results.get(i).modulesCountX > 0.01
                        && results.get(i).moduleSizeX > 0.01)
                {
                    // these symbologies report the average of both module sizes
                    final boolean is2D = results.get(i).type == 13
                            || results.get(i).type == 28
                            || results.get(i).type == 14
                            || results.get(i).type == 1
                            || results.get(i).type == 19
                            || results.get(i).type == 29;
                    final float ppm = is2D ? ((results.get(i).moduleSizeX + results.get(i).moduleSizeY) / 2.0f) : results.get(i).moduleSizeX;
                    symbologyText = String.format(Locale.getDefault(), ", %.2f PPM", ppm);
                }

                // With several results each group gets its own id, counting down from sequence:
                // sequence 12 with three results gives 12, 11 and 10.
                svg = results.size() > 1 ? wrapTag(svg, "g xml:space=\"preserve\" stroke=\"" + colorLocation + "\" id=\"" + (sequence - i) + "\"", "\r\n") : wrapTag(svg, "g xml:space=\"preserve\" stroke=\"" + colorLocation + "\" id=\"" + sequence + "\"", "\r\n");
                svg += String.format(Locale.getDefault(), "<polygon class=\"result\" fill=\"none\" points=\"%d,%d %d,%d %d,%d %d,%d\" stroke-width=\"4\" />\r\n", (int) points[i * 4].x, (int) points[i * 4].y, (int) points[(i * 4) + 1].x, (int) points[(i * 4) + 1].y, (int) points[(i * 4) + 2].x, (int) points[(i * 4) + 2].y, (int) points[(i * 4) + 3].x, (int) points[(i * 4) + 3].y);
                // The decoded text is XML-escaped; the symbology line comes from the fixed names
                // in symbologyName.
                svg += "<text x=\"" + xtext + "\" y=\"" + (ytext - 30) + "\" font-family=\"monospace\" font-size=\""+fontSize+"\">" + escapeXml(overlayText) + "</text>\r\n";
                svg += "<text x=\"" + xtext + "\" y=\"" + ytext + "\" font-family=\"monospace\" font-size=\""+fontSize+"\">" + symbologyName(results.get(i).type) + symbologyText + "</text>\r\n";
                svg = closeTag(svg, "g");
            }
        }

        return closeTag(svg, "svg");
    }

    /**
     * When flipped, 90 becomes -90 and 0 becomes -180. A zero-sized bitmap, or one that
     * createBitmap rejects, is replaced by a 1x1 bitmap, so callers get a bitmap back whatever
     * happens.
     */
    private Bitmap rotateBitmap(Bitmap bm, float degrees) {
        final float angle = flipped ? degrees - 180 : degrees;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        int width = bm.getWidth();
        int height = bm.getHeight();
        if (width <= 0 || height <= 0)
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        try {
            return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        } catch (IllegalArgumentException e) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Cuts the scan area out of a rotated frame. An empty area gives a 1x1 bitmap, and an area
     * reaching past the frame gives a blank bitmap of the area's size rather than a partial crop.
     */
    private Bitmap cropToScanArea(Bitmap bm) {
        int startX = scanArea[0];
        int startY = scanArea[2];
        int cropWidth = scanArea[1] - scanArea[0];
        int cropHeight = scanArea[3] - scanArea[2];

        if (cropWidth <= 0 || cropHeight <= 0) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        else {
            boolean xPointOutOfRange = startX + cropWidth > bm.getWidth();
            boolean yPointOutOfRange = startY + cropHeight > bm.getHeight();
            try {
                return xPointOutOfRange || yPointOutOfRange ? Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(bm, startX, startY, cropWidth, cropHeight);
            }
            catch (IllegalArgumentException e) {
                return Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
            }
        }
    }
    /**
     * Answers LIVEIMG.SEND on a ThreadRunner task so the caller is not blocked while the frame is
     * turned, cropped and encoded. The rotation table matches encodeResultImage: ROTATION_0 turns
     * by 90, ROTATION_90 only turns when flipped, ROTATION_180 turns by 270 and ROTATION_270 by
     * 180.
     */
    private void sendLiveImage(final int sequence, final int scale, final int format, final int quality) {
        ThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = null;
                if (scanView != null) {
                    bm = scanView.getLastFrameBitmap();
                }
                if (bm == null || scanView == null) {
                    bm = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                    sendBitmap(sequence, bm, format, quality, 0);
                }
                else {
                    // With no frame or no view, a 1x1 image is sent unscaled so the command still
                    // gets its binary answer.
                    int displayRotation = scanView.displayRotation;

                    switch (displayRotation) {
                        case Surface.ROTATION_90:
                            if (flipped) {
                                bm = rotateBitmap(bm, 0);
                            }
                            break;
                        case Surface.ROTATION_180:
                            bm = rotateBitmap(bm, 270);
                            break;
                        case Surface.ROTATION_270:
                            bm = rotateBitmap(bm, 180);
                            break;
                        default:
                            bm = rotateBitmap(bm, 90);
                            break;
                    }

                    bm = cropToScanArea(bm);
                    sendBitmap(sequence, bm, format, quality, scale);
                }
            }
        });
    }

    /**
     * Format 0 is BMP, 1 is JPEG at the given quality, and 2 is PNG, whose quality argument
     * compress ignores; any other format returns without sending and without recycling.
     */
    private void sendBitmap(int sequence, Bitmap bm, int format, int quality, int scale) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if(scale > 0) {
            bm = scaleBitmap(bm, scale);
        }

        switch (format) {
            case 0:
                byte[] bmpByteArray = BmpEncoder.bitmapToBmp(bm, true);
                sendBinaryResponse(sequence, NO_ERROR, bmpByteArray);
                break;
            case 1:
                bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                sendBinaryResponse(sequence, NO_ERROR, bos.toByteArray());
                break;
            case 2:
                bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                sendBinaryResponse(sequence, NO_ERROR, bos.toByteArray());
                break;
            default:
                return;
        }

        // The sent bitmap is no longer needed once its bytes are queued.
        bm.recycle();
    }

    /**
     * Queues a fixed-form binary answer, "||0:" + sequence + "[" + status value + "]" + byte count
     * + CRLF, followed by the raw bytes; a 5120-byte image for sequence 7 starts with "||0:7[",
     * the status value and "]5120".
     */
    private void sendBinaryResponse(int sequence, DmccResponseStatus status, byte[] data) {
        String str = "||0:" + sequence + "[" + status.getValue() + "]" + data.length + "\r\n";
        if (str != null) {
            Charset ascii = Charset.forName("US-ASCII");
            byte[] buf = str.getBytes(ascii);

            // The reader loops with a timed wait, so a wake-up that arrives before the bytes are
            // written costs at most one more wait.
            synchronized (bufferLock) {
                bufferLock.notify();
            }
            synchronized (outputBuffer) {
                try {
                    outputBuffer.write(buf);
                }
                catch (Exception e) {

                }
            }
        }
        synchronized (bufferLock) {
            bufferLock.notify();
        }
        synchronized (outputBuffer) {
            try {
                outputBuffer.write(data);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Formats a result and queues it. With binData, a header names the byte count and binData
     * follows; the text argument is then left out. Example with the default header, statusLevel 1,
     * sequence 5 and 300 bytes: "||::5[" + code + "]300" + CRLF; headerFormat 2 gives "||::5:5[" +
     * code + "]300", where the 5 is the byte length of "300" plus CRLF.
     */
    private void sendResponse(DmccResponseStatus status, String data, byte[] binData, int sequence) {
        data += "\r\n";
        if (binData != null) {
            int dataSize = binData.length;
            int code = status.getValue();
            String header;
            String seq = "";
            // Above status level 0 the header names the sequence; with headerFormat 2 and status
            // level 0 it still carries an empty "::".
            if (statusLevel > 0) {
                seq += "::" + String.valueOf(sequence);
            }

            switch (headerFormat) {
                case 0:
                    header = null;
                    break;
                case 2:
                    if (statusLevel > 0)
                        seq = "::" + String.valueOf(sequence);
                    else
                        seq = "::";
                    header = "||" + seq + ":" + String.valueOf((String.valueOf(dataSize) + "\r\n").getBytes().length) + "[" + String.valueOf(code) + "]" + String.valueOf(dataSize) + "\r\n";
                    break;
                default:
                    header = "||" + seq + "[" + String.valueOf(code) + "]" + String.valueOf(dataSize) + "\r\n";
                    break;
            }

            if (header != null) {
                Charset ascii = Charset.forName("US-ASCII");
                byte[] buf = header.getBytes(ascii);

                synchronized (bufferLock) {
                    bufferLock.notify();
                }
                synchronized (bufferLock) {
                    bufferLock.notify();
                }
                try {
                    this.outputBuffer.write(buf);
                }
                catch (Exception e) {

                }

            }
            synchronized (bufferLock) {
                bufferLock.notify();
            }
            synchronized (bufferLock) {
                bufferLock.notify();
            }
            try {
                this.outputBuffer.write(binData);
            }
            catch (Exception e) {

            }
        }
        else {
            // Text path: the data, with CRLF already appended, follows the header directly.
            // Example with headerFormat 2 and sequence 5: "ABC" becomes "||::5:5[" + code + "]ABC"
            // + CRLF, counting the CRLF.
            String seq = "";
            int code = status.getValue();
            // When neither read-string flag is set, only the header and CRLF are sent.
            if (!resultFlags[0] && !resultFlags[7]) {
                data = "";
            }
            if (statusLevel > 0) {
                seq += "::" + String.valueOf(sequence);
            }

            switch (headerFormat) {
                case 0:
                    break;
                case 2:
                    if (statusLevel > 0)
                        seq = "::" + String.valueOf(sequence);
                    else
                        seq = "::";

                    data = "||" + seq + ":" + String.valueOf(data.getBytes().length) + "[" + String.valueOf(code) + "]" + data;
                    break;
                default:
                    data = "||" + seq + "[" + String.valueOf(code) + "]" + data;
                    break;
            }

            Charset ascii = Charset.forName("US-ASCII");
            byte[] buf = data.getBytes(ascii);

            synchronized (bufferLock) {
                bufferLock.notify();
            }

            try {
                this.outputBuffer.write(buf);
            }
            catch (Exception e) {

            }
        }
    }


    /**
     * Names for the decoder's type codes as used in the overlay and the XML; several codes share a
     * name, and any code not listed gives "Unknown".
     */
    private String symbologyName(int symbology) {
        switch (symbology) {
            case 0:
                return "None";
            case 1:
                return "Data Matrix";
            case 2:
                return "Code 39";
            case 3:
            case 4:
            case 5:
            case 6:
                return "Databar";
            case 7:
            case 8:
            case 9:
            case 10:
                return "UPC/EAN";
            case 11:
            case 20:
                return "Code 128";
            case 12:
                return  "PDF417";
            case 13:
            case 28:
                return "QR";
            case 14:
                return "AztecCode";
            case 15:
                return "Interleaved 2 of 5";
            case 16:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
                return "Code 25";
            case 17:
                return "Code 93";
            case 18:
                return "Codabar";
            case 19:
                return "DotCode";
            case 22:
                return "Code 11";
            case 23:
                return "MSI";
            case 29:
                return "MaxiCode";
            case 30:
                return "POSTNET";
            case 31:
                return "PLANET";
            case 32:
                return "IMB";
            case 33:
                return "RMC";
            case 34:
                return "Micro PDF417";
            case 35:
                return "C39 to C32";
            case 36:
                return "Australia Post";
            case 37:
                return "Telepen";
            default:
                return "Unknown";
        }
    }

    /**
     * Builds "||0:" + sequence + "[" + status value + "]" + data + CRLF for command answers. A
     * negative sequence leaves out ":" and the number, giving "||0[" + status value + "]" + CRLF
     * for an empty answer.
     */
    private byte[] buildTextResponse(int sequence, DmccResponseStatus status, String data) {
        data += "\r\n";
        String header = "||";
        header += ("0");
        String seq = "";
        if (sequence >= 0)
            seq += ":" + sequence;

        header += seq;
        header += ("[");
        header += (status.getValue());
        header += ("]");
        data = header + data;
        // getBytes with no argument uses the platform's default charset.
        return data.getBytes();
    }

    /**
     * Encodes to BMP, JPEG or PNG and recycles the bitmap it encodes. Scaling skips the 1x1
     * placeholders, since halving them would reach zero pixels.
     */
    private byte[] encodeBitmap(Bitmap bm, int format, int quality, int scale) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if(scale > 0)
        {
            int width = bm.getWidth();
            int height = bm.getHeight();
            if(width > 1 && height > 1)
            {
                bm = scaleBitmap(bm, scale);
            }
        }

        Bitmap.CompressFormat bmpFormat = null;

        switch (format) {
            case 0:
                byte[] bmpByteArray = BmpEncoder.bitmapToBmp(bm, true);
                bm.recycle();
                return bmpByteArray;
            case 1:
                bmpFormat = Bitmap.CompressFormat.JPEG;
                break;
            case 2:
                bmpFormat = Bitmap.CompressFormat.PNG;
                // PNG is lossless, so quality is pinned at 100.
                quality = 100;
                break;
            default:
                // An unknown format gives null rather than bytes.
                return null;
        }

        bm.compress(bmpFormat, quality, bos);
        bm.recycle();
        return bos.toByteArray();
    }

    /**
     * Encodes the image that goes with a read. A worker thread fetches the last result bitmap (or
     * the last frame when result is null) and fills slot 0, which stays null while encoding is
     * pending. With readAll the image is kept whole, without turning or cropping, as the batch
     * path uses it; otherwise it is turned by the frame's rotation and cut to the scan area.
     */
    private byte[] encodeResultImage(final MWResult result, final boolean readAll)
    {
        // The list serves as a one-slot holder that the worker thread can write into, since a
        // local variable captured by the Runnable must be final.
        final ArrayList<byte[]> resultByteArrayList = new ArrayList<byte[]>();
        resultByteArrayList.add(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = null;
                if (scanView != null) {
                    if (result != null) {
                        bm = scanView.getLastResultBitmap();
                    }
                    else {
                        bm = scanView.getLastFrameBitmap();
                    }
                }

                if (bm == null || scanView == null) {
                    bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    synchronized (decodeLock) {
                        resultByteArrayList.set(0, encodeBitmap(bm, imageFormat, imageQuality, 0));
                    }
                }
                else {
                    if (!readAll) {
                        // A result image uses the rotation recorded with that result; a frame
                        // image uses the current display rotation.
                        int displayRotation = result != null ? scanView.lastResultRotation : scanView.displayRotation;

                        switch (displayRotation) {
                            case Surface.ROTATION_90:
                                if (flipped) {
                                    bm = rotateBitmap(bm, 0);
                                }
                                break;
                            case Surface.ROTATION_180:
                                bm = rotateBitmap(bm, 270);
                                break;
                            case Surface.ROTATION_270:
                                bm = rotateBitmap(bm, 180);
                                break;
                            default:
                                bm = rotateBitmap(bm, 90);
                                break;
                        }
                        bm = cropToScanArea(bm);
                    }
                    synchronized (decodeLock) {
                        resultByteArrayList.set(0, encodeBitmap(bm, imageFormat, imageQuality, imageScale));
                    }
                }
            }
        }).start();

        // Counts only sleeps that complete, so 500 uninterrupted polls of 10 ms reach 5000.
        int totalMs = 0;

        // wait for the encoder thread, falling back to an empty image after 5 seconds
        while (resultByteArrayList.get(0) == null) {
            try {
                Thread.sleep(10);
                totalMs += 10;
                if (totalMs == 5000)
                {
                    resultByteArrayList.set(0, encodeBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), imageFormat, imageQuality, 0));
                    break;
                }

            } catch (InterruptedException e) {
                // An interrupted sleep is not counted and polling goes on.
                continue;
            }
        }
        return resultByteArrayList.get(0);
    }

    /**
     * Turns the license registration result into log text; codes not listed give "Unknown Error".
     */
    private String errorText(int code) {
        switch (code) {
            case -100:
                return "OK, Warning: Custom data max size exceeded (MAX: 50 characters).";
            case 0:
                return "OK";
            case -1:
                return "Invalid Key";
            case -2:
                return "Invalid Checksum";
            case -3:
                return "Invalid Application";
            case -4:
                return "Invalid SDK Version";
            case -5:
                return "Invalid Key Version";
            case -6:
                return "Invalid Platform";
            case -7:
                return "Key Expired";
            default:
                return "Unknown Error";
        }
    }

    /**
     * Appends the end tag and a newline; pairs with wrapTag.
     */
    private String closeTag(String s, String tag) {
        s += "</" + tag + ">\n";
        return s;
    }

    /**
     * Creates the trigger button on first use, sets its visibility and hands its layout to the
     * scan view each time it is called.
     */
    private void updateTriggerButton(boolean makeVisible) {
        if (triggerLayout == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            triggerLayout = (RelativeLayout)inflater.inflate(R.layout.btn_soft_trigger, null);
            triggerButton = triggerLayout.findViewById(R.id.btnTrigger);

            // A click toggles the trigger: an unselected button starts a scan window and a
            // selected one stops it.
            triggerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTriggerState(!triggerButton.isSelected());
                }
            });
        }
        triggerButton.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
        if (scanView != null) {
            scanView.setOverlayLayout(triggerLayout);
        }
    }

    private void queueResponse(byte[] bytes) {
        try {
            new String (bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
        }

        // Wakes a waiting reader; it then takes the outputBuffer lock before it reads.
        synchronized (bufferLock) {
            bufferLock.notify();
        }

        // Appending under the buffer's own lock keeps this write from interleaving with
        // readBuffered.
        synchronized (outputBuffer) {
            try {
                this.outputBuffer.write(bytes);
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Offset of the next unread byte in outputBuffer; closeTransport sets it to -1 to tell readers
     * the connection is closed.
     */
    private int readPos = 0;

    /**
     * Copies up to maxLen unread bytes; the caller must hold the outputBuffer lock. Once every
     * byte has been read, the buffer and readPos are reset so the buffer does not keep growing.
     * Example: 100 bytes queued and maxLen 64 give 64 bytes with readPos 64; the next call gives
     * 36 and resets the buffer.
     */
    private int readBuffered(byte[] buffer, int offset, int maxLen) {
        byte[] bytes = this.outputBuffer.toByteArray();
        int len = maxLen;

        // Clamps to what is left; with nothing left this gives 0, and the buffer is reset.
        if (this.readPos + len > bytes.length)
            len = bytes.length - this.readPos;

        System.arraycopy(bytes, this.readPos, buffer, offset, len);

        this.readPos += len;
        if (this.readPos >= bytes.length) {
            this.outputBuffer.reset();
            this.readPos = 0;
        }

        return len;
    }

    /**
     * Builds the XML result and sends it as a binary XML_RESULT answer. A null or empty list gives
     * "BAD READ" with an empty full_string. With several results, each read gets a nested result
     * element and the outer one has image_id -1.
     */
    private void buildXmlResult(ArrayList<ScanResultHolder> results, int sequence) {
        String xmlResult = wrapTag("", "?xml version=\"1.0\"?", "\r\n");
        xmlResult = wrapTag(xmlResult, "result id=\"" + sequence + "\" image_id=\"" + (results != null && results.size() > 1 ? -1 : sequence) + "\" version=\"1\"", "\r\n");
        String status = "BAD READ";
        if (results != null && results.size() > 0) {
            status = "GOOD READ";
            if (results.size() > 1) {
                for (int i = 0; i < results.size(); i++) {
                    // Nested ids count down below the outer id: sequence 10 with two results gives
                    // 9 and 8.
                    xmlResult = wrapTag(xmlResult, "result id=\"" + (sequence - i - 1) + "\" image_id=\"" + results.get(i).getIndex() + "\"", "\r\n");
                    xmlResult = wrapTag(xmlResult, "general", "\r\n");
                    xmlResult = wrapTag(xmlResult, "status", "GOOD READ");
                    xmlResult = closeTag(xmlResult, "status");
                    xmlResult = wrapTag(xmlResult, "readStringEncoding", results.get(i).getResult().textEncoding);
                    xmlResult = closeTag(xmlResult, "readStringEncoding");
                    xmlResult = wrapTag(xmlResult, "full_string encoding=\"base64\"", Base64.encodeToString(results.get(i).getResult().bytes, Base64.DEFAULT));
                    xmlResult = closeTag(xmlResult, "full_string");
                    xmlResult = wrapTag(xmlResult, "isGS1", results.get(i).getResult().isGS1 ? "1" : "0");
                    xmlResult = closeTag(xmlResult, "isGS1");
                    xmlResult = wrapTag(xmlResult, "symbology", symbologyName(results.get(i).getResult().type));
                    xmlResult = closeTag(xmlResult, "symbology");
                    xmlResult = wrapTag(xmlResult, "decode_time", String.valueOf(results.get(i).getDecodeTime()));
                    xmlResult = closeTag(xmlResult, "decode_time");
                    xmlResult = closeTag(xmlResult, "general");
                    xmlResult = closeTag(xmlResult, "result");
                }
            }
        }
        // The outer general block gives the overall status; encoding, GS1 flag, symbology and
        // decode time appear here only for a single result.
        xmlResult = wrapTag(xmlResult, "general", "\r\n");
        xmlResult = wrapTag(xmlResult, "status", status);
        xmlResult = closeTag(xmlResult, "status");

        if (results != null && results.size() > 0) {
            if (results.size() == 1) {
                xmlResult = wrapTag(xmlResult, "readStringEncoding", results.get(0).getResult().textEncoding);
                xmlResult = closeTag(xmlResult, "readStringEncoding");
            }
            // All payloads are joined with CRLF between them and Base64-encoded together, so the
            // outer full_string carries every code of the read.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < results.size(); i++) {
                    bos.write(results.get(i).getResult().bytes);
                    if (i < results.size() - 1) {
                        bos.write(new String("\r\n").getBytes("UTF-8"));
                    }
                }
                String valueString = "";
                if (bos.size() > 0) {
                    byte[] fullArr = bos.toByteArray();
                    valueString = Base64.encodeToString(fullArr, Base64.DEFAULT);
                }

                xmlResult = wrapTag(xmlResult, "full_string encoding=\"base64\"", valueString);
            } catch (IOException e) {
                xmlResult = wrapTag(xmlResult, "full_string encoding=\"base64\"", "");
            } finally {
                try {
                    bos.close();
                } catch (IOException ex) {
                }
            }
        } else {
            xmlResult = wrapTag(xmlResult, "full_string encoding=\"base64\"", "");
        }

        xmlResult = closeTag(xmlResult, "full_string");
        if (results != null && results.size() == 1) {
            xmlResult = wrapTag(xmlResult, "isGS1", results.get(0).getResult().isGS1 ? "1" : "0");
            xmlResult = closeTag(xmlResult, "isGS1");
            xmlResult = wrapTag(xmlResult, "symbology", symbologyName(results.get(0).getResult().type));
            xmlResult = closeTag(xmlResult, "symbology");
            xmlResult = wrapTag(xmlResult, "decode_time", String.valueOf(results.get(0).getDecodeTime()));
            xmlResult = closeTag(xmlResult, "decode_time");
        }
        xmlResult = closeTag(xmlResult, "general");
        // Read statistics are appended inside the outer result element.
        xmlResult = buildStatistics(xmlResult);
        xmlResult = closeTag(xmlResult, "result");
        try {
            sendResponse(DmccResponseStatus.XML_RESULT, xmlResult, xmlResult.getBytes("US-ASCII"), sequence);
        } catch (Exception e) {
        }
    }

    /**
     * Starts a scan session. With no trigger button and not called for live image mode, the
     * preview runs at once and the timeout is armed; otherwise the session waits, stopped, for a
     * trigger. On a first call it shows either a full-screen dialog or the caller's container;
     * when the view is already shown it only switches the trigger on.
     */
    private void openScanner(boolean ignoreButtonEvents) {
        // lastState is the state that CameraScanView.startScanning restores once the camera is open
        if (!triggerButtonVisible && !ignoreButtonEvents) {
            currentState = lastState = State.PREVIEW;
            previewRunning = true;
            if (timeoutMs > 0) {
                handler.postDelayed(timeoutRunnable, timeoutMs);
            }
        }
        else {
            currentState = lastState = State.STOPPED;
        }

        if (!viewShown) {
            if (useDialog) {
                // Dialog mode always builds a new container, which the dismiss listener drops
                // again.
                containerView = new RelativeLayout(context);
                containerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

                dialog.addContentView(containerView, containerView.getLayoutParams());

            // closeScanner clears viewShown and previewRunning before it dismisses, so the
            // finishScan here does nothing in that case; a dismissal while those flags are still
            // set, such as one from the back key, ends the scan and reports it.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (activityContent != null)
                    {
                        containerView.setOnKeyListener(null);
                        containerView.setFocusableInTouchMode(false);
                    }
                    finishScan();
                    containerView = null;
                    CameraConnector.this.dialog = null;
                 }
              });

                // Work that needs the dialog's window on screen waits for onShow: parenting the
                // scan view, the trigger overlay, the preview size and starting the preview.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (scanView != null) {
                            scanView.setParentView(containerView);
                        }
                        if (scanView != null && (triggerButtonVisible || continuousTrigger)) {
                            scanView.setOverlayLayout(triggerLayout);
                            if (triggerButton != null)
                                triggerButton.setVisibility(triggerButtonVisible ? View.VISIBLE : View.GONE);
                        }
                        // getDisplay can be null while the view is not attached; updatePreviewSize
                        // then treats the display as landscape.
                        updatePreviewSize(containerView.getDisplay());
                        if (scanView != null) {
                            scanView.startPreview();
                        }

                        // The volume-key listener is moved onto the dialog's container, because
                        // the dialog, not the activity content, has focus while it is shown.
                        if (activityContent != null) {
                            containerView.setOnKeyListener(keyListener);
                            containerView.setFocusableInTouchMode(true);
                            containerView.requestFocus();
                        }

                        // Without a trigger button the scan is already running, so the timeout
                        // progress starts right away.
                        if (!triggerButtonVisible) {
                            if (scanView != null)
                                scanView.showProgress(timeoutMs);
                        }
                        if (scanView != null && scanView.closeButton != null)
                            scanView.closeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finishScan();
                                }
                            });
                    }
                });
                // The full-screen size is applied to the window just before showing it.
                dialog.getWindow().setAttributes(layoutParams);
                dialog.show();
            }
            else {
                // Container mode: the caller's view is already on screen, so the preview starts
                // directly.
                if (triggerButton != null) {
                    triggerButton.setVisibility(triggerButtonVisible ? View.VISIBLE : View.GONE);
                }
                updatePreviewSize(containerView.getDisplay());
                if (scanView != null) {
                    scanView.startPreview();
                }
                if(scanView != null) {
                    if(!triggerButtonVisible) {
                        scanView.showProgress(timeoutMs);
                    }
                }
                // The flash and the scan area are set here only if the camera is already open.
                if (cameraController.opened) {
                    if(!triggerButtonVisible) {
                        setFlashAsync(isDirectMode());
                    }
                    if (scanView != null) {
                        scanArea = scanView.getPreviewBounds();
                    }
                }

                if (scanView != null && scanView.closeButton != null) {
                    scanView.closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishScan();
                        }
                    });
                }
            }
        }
        else {
            // A second open while shown starts a new trigger window instead of building the view
            // again.
            setTriggerState(true);
        }
        viewShown = true;
    }

    /**
     * Stores the camera preview size in display orientation. Example: 1920x1080 on a ROTATION_0
     * display becomes 1080x1920. When the controller has no size yet, the HD resolution is used in
     * the matching orientation.
     */
    void updatePreviewSize(Display display) {
         previewSize = cameraController.getPreviewSize();

         boolean isPortrait = false;
         if (display != null) {
             isPortrait = display.getRotation() == Surface.ROTATION_0 || Surface.ROTATION_180 == display.getRotation();
         }

         if (previewSize == null) {

             if (isPortrait) {
                 previewSize = CameraPreviewResolution.HD.toRotatedPoint();
             } else {
                 previewSize = CameraPreviewResolution.HD.toPoint();
             }

         } else if (isPortrait) {
             previewSize = new Point(previewSize.y, previewSize.x);
         }
     }

    /**
     * True only when every bit of fl is set, so a mask of several bits needs all of them.
     */
    private boolean hasFlag(int fl) {
        return (this.featureFlags & fl) == fl;
    }

    /**
     * Groups decoder type codes into the per-symbology limit buckets.
     */
    private ParameterSet.SymbologyType symbologyOf(int code) {
        // Codes 13, 14, 28 and 29 (QR, Aztec Code, QR and MaxiCode in symbologyName) share one
        // bucket; any code not listed, unknown ones included, falls into the 1D/stacked/postal
        // bucket.
        switch (code) {
            case 1:
                return SymbologyType.DATA_MATRIX;
            case 13:
            case 14:
            case 28:
            case 29:
                return SymbologyType.QR_MAXI_AZTEC_CODE;
            case 19:
                return SymbologyType.DOT_CODE;
            default:
                return SymbologyType.ONED_STACKED_POSTAL;
        }
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped again.
     */
    private String escapeXml(String str) {
        str = str.replaceAll("&", "&amp;");
        str = str.replaceAll("\"", "&quot;");
        str = str.replaceAll("'", "&#39;");
        str = str.replaceAll(">", "&gt;");
        str = str.replaceAll("<", "&lt;");
        return str;
    }

    /**
     * Switches a trigger window on or off. The flash follows the trigger only when the internal
     * light is enabled.
     */
    private void setTriggerState(boolean selected) {
        setFlashAsync(selected && internalLightEnabled);
        try {
            // Any pending timeout is cancelled first, so at most one is queued after the re-arm
            // below.
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
        }

        if (selected) {
            previewRunning = true;
            if (timeoutMs > 0) {
                handler.postDelayed(timeoutRunnable, timeoutMs);
            }
            if (scanView != null) {
                scanView.showProgress(timeoutMs);
            }

        } else {
            // Each call with false adds one to missedTriggers, whatever the caller; continuous
            // mode makes this call after a complete read too.
            previewRunning = false;
            missedTriggers++;
            if (scanView != null) {
                scanView.showProgress(0);
            }
        }
        if (triggerButton != null) {
            triggerButton.setSelected(selected);
            // The button is made visible on each call, whatever triggerButtonVisible holds.
            triggerButton.setVisibility(View.VISIBLE);
        }

        if (scanView != null) {
            scanView.setPreviewActive(selected);
        }
    }

    /**
     * Zeroes the per-read counts and empties the result and image lists, creating the lists on
     * first use.
     */
    private void resetCounters()
    {
        resultCount = 0;
        count1D = 0;
        countDataMatrix = 0;
        countQrAztec = 0;
        countDotCode = 0;

        if (scanResults == null)
            scanResults = new ArrayList<>();
        else
            scanResults.clear();
        if (responseDataList == null)
            responseDataList = new ArrayList<>();
        else
            responseDataList.clear();
    }

    /**
     * Parses one CRLF-terminated command and queues exactly one answer, except for IMAGE.LOAD and
     * a valid LIVEIMG.SEND, whose answers come later.
     */
    private void processCommand(String sCmd) {
        // A one-byte array marks "no answer built yet" and is replaced by INVALID_COMMAND further
        // down. Input that does not start with "||" skips parsing and is queued as this single
        // zero byte.
        byte[] response = new byte[1];

        if (sCmd.startsWith("||")) {
            // Groups: 1 the sequence after ":", 2 the index after ";", 3 an optional GET or SET, 4
            // the key, and 5 the rest of the line. Example: "||:12>GET DEVICE.TYPE" plus CRLF
            // gives sequence 12, GET, key DEVICE.TYPE and no values; "||>TRIGGER ON" gives
            // sequence -1, no command, key TRIGGER and the value ON.
            String dmcc_pattern = "(?i)\\|\\|\\d*(?::(\\d+)?)?(?:;(\\d+))?>(?:((?:GET)|(?:SET))\\s+)?(\\S+)\\s*(.*)\\r\\n";

            Matcher m = Pattern.compile(dmcc_pattern).matcher(sCmd);
            if (m.matches()) {
                int sequence = -1;
                String index = null;
                String cmd = null;
                String key = null;
                String values = null;
                String[] valuesArray = null;

                try {
                    // With no sequence, group 1 is null and parseInt throws, so -1 is used and the
                    // answers leave out the sequence.
                    sequence = Integer.parseInt(m.group(1));
                } catch (Exception ex) {
                    sequence = -1;
                }
                index = m.group(2);
                if (index != null) {
                    index = index.toUpperCase();
                }
                cmd = m.group(3);
                if (cmd != null) {
                    cmd = cmd.toUpperCase();
                }
                key = m.group(4);
                if (key != null) {
                    key = key.toUpperCase();
                }
                values = m.group(5);
                if (values != null && !"".equals(values.trim())) {
                    values = values.trim();
                    // A value enclosed in double quotes is kept as one element, quotes included;
                    // anything else is split on runs of spaces and tabs.
                    if(values.startsWith("\"") && values.endsWith("\"")) {
                        valuesArray = new String[] {values};
                    }
                    else {
                        valuesArray = values.split("[ \\t]+");
                    }
                } else {
                    values = null;
                    valuesArray = null;
                }

                // SET and GET go to the settings manager first. A result of "501" passes the key
                // to the few keys handled here; "101", "102" and "104" become error statuses, and
                // any other result is sent back as the NO_ERROR payload.
                if ("SET".equals(cmd)) {
                    String res = settingsManager.handleCommand(cmd, key != null ? key : "", valuesArray);
                    if ("501".equals(res)) {
                        // LIVEIMG.MODE 0 closes the scanner; any other single value opens it with
                        // button events ignored, so it starts stopped. The work runs on a
                        // ThreadRunner task after the answer is built.
                        if ("LIVEIMG.MODE".equals(key)) {
                            if(valuesArray != null && valuesArray.length == 1) {
                                Runnable r = null;
                                if("0".equals(valuesArray[0])) {
                                    r = new Runnable() {
                                        @Override
                                        public void run() {
                                            closeScanner();

                                        }
                                    };
                                } else {
                                    r = new Runnable() {
                                        @Override
                                        public void run() {
                                            openScanner(true);
                                        }
                                    };
                                }

                                ThreadRunner.run(r);
                                response = buildTextResponse(sequence, NO_ERROR, "");
                            }
                            else {
                                response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            response = buildTextResponse(sequence, INVALID_COMMAND, "");
                        }
                    } else {

                        switch (res) {
                            case "101":
                                response = buildTextResponse(sequence, INVALID_COMMAND, "");
                                break;
                            case "102":
                                response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            case "104":
                                response = buildTextResponse(sequence, PARAMETER_REJECTED, "");
                                break;
                            default:
                                response = buildTextResponse(sequence, NO_ERROR, res);
                                break;
                        }
                    }
                } else if ("GET".equals(cmd)) {
                    String res = settingsManager.handleCommand(cmd, key != null ? key : "", valuesArray);
                    if ("501".equals(res)) {
                        if ("BATTERY.CHARGE".equals(key)) {
                            if(valuesArray == null) {
                                // A null receiver returns the last sticky battery broadcast
                                // without registering anything. The level is level/scale*100,
                                // truncated: level 45 of scale 50 gives 90.
                                Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                                float batteryLevelF = (float)batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float)batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100;
                                int level = (int)batteryLevelF;

                                response = buildTextResponse(sequence, NO_ERROR, String.valueOf(level));
                            }
                            else {
                                response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            response = buildTextResponse(sequence, INVALID_COMMAND, "");
                        }
                    } else {

                        switch (res) {
                            case "101":
                                response = buildTextResponse(sequence, INVALID_COMMAND, "");
                                break;
                            case "102":
                                response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                response = buildTextResponse(sequence, NO_ERROR, res);
                                break;
                        }
                    }
                } else if ("BEEP".equals(key)) {
                    // BEEP needs exactly a count from 0 to 3 and a tone from 0 to 2; a count of 0
                    // is answered NO_ERROR and plays nothing.
                    if (valuesArray != null && valuesArray.length == 2) {
                        // A non-numeric value is answered as one out of range.
                        int count = -1;
                        int tone = -1;
                        try {
                            count = Integer.valueOf(valuesArray[0]);
                            tone = Integer.valueOf(valuesArray[1]);
                        } catch (NumberFormatException ex) {
                        }
                        if (count < 0 || count > 3 || tone < 0 || tone > 2) {
                            response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else {
                            response = buildTextResponse(sequence, NO_ERROR, "");
                            // The answer is built before the tones start, and each tone lasts 90
                            // ms.
                            if (toneGenerator == null)
                                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

                            for (int i = 0; i < count; i++) {
                                switch (tone) {
                                    case 0:
                                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                                        break;
                                    case 1:
                                        toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 90);
                                        break;
                                    case 2:
                                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                                        break;
                                }
                            }
                        }
                    } else {
                        response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else if ("CONFIG.DEFAULT".equals(key) || "DEVICE.DEFAULT".equals(key)) {
                    if(valuesArray == null) {
                        boolean clearDevice = "DEVICE.DEFAULT".equals(key);
                        settingsManager.applyActiveCodes(clearDevice);
                        settingsManager.clearSettings(context, clearDevice);
                        response = buildTextResponse(sequence, NO_ERROR, "");
                    }
                    else {
                        response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }

                } else if("CONFIG.SAVE".equals(key)) {
                    // CONFIG.SAVE takes no values and stores the current settings through the
                    // settings manager.
                    if(valuesArray == null) {
                        settingsManager.storeSettings(context);
                        response = buildTextResponse(sequence, NO_ERROR, "");
                    }
                    else {
                        response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                }
                else {
                    // The key is split at dots into a group and a value: "IMAGE.LOAD" gives IMAGE
                    // and LOAD, "A.B.C" gives A and B with C dropped, and a key without a dot
                    // keeps an empty group.
                    String keyGroup = "";
                    String keyValue = key;

                    if (key != null && key.contains(".")) {
                        String[] keyParts = key.split("\\.");
                        keyValue = "";
                        if (keyParts.length > 0) {
                            keyGroup = keyParts[0];
                        }
                        if (keyParts.length > 1) {
                            keyValue = keyParts[1];
                        }
                    }
                    if (keyGroup.equals("")) {
                        // TRIGGER takes ON or OFF in any case. ON opens a scan that honours the
                        // trigger button and OFF finishes the scan; both are answered before the
                        // work runs on a ThreadRunner task.
                        if("TRIGGER".equals(keyValue)) {
                            if(valuesArray == null || valuesArray.length != 1 || (!"ON".equalsIgnoreCase(valuesArray[0]) && !"OFF".equalsIgnoreCase(valuesArray[0]))) {
                                response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                            } else {
                                Runnable r = null;
                                if("ON".equalsIgnoreCase(valuesArray[0])) {
                                    response = buildTextResponse(sequence, NO_ERROR, "");
                                    r = new Runnable() {
                                        @Override
                                        public void run() {
                                            openScanner(false);
                                        }
                                    };
                                 } else {
                                    response = buildTextResponse(sequence, NO_ERROR, "");
                                    r = new Runnable() {
                                        @Override
                                        public void run() {
                                            finishScan();
                                        }
                                    };
                                }

                                ThreadRunner.run(r);
                            }
                        }
                        else {
                            response = buildTextResponse(sequence, INVALID_COMMAND, "");
                        }
                    } else {
                        // IMAGE.LOAD records its sequence and the announced byte count; the next
                        // write that is not a command is treated as the image and answered then.
                        // Any other IMAGE key falls through to INVALID_COMMAND.
                        if (keyGroup.equals("IMAGE")) {
                            if ("LOAD".equals(keyValue)) {
                                pendingRequestId = sequence;
                                if (valuesArray == null || valuesArray.length != 1) {
                                    pendingStatus = INVALID_PARAM_OR_MISSING_FEATURE;
                                } else {
                                    try {
                                        loadImageSize = Integer.parseInt(valuesArray[0]);
                                        pendingStatus = NO_ERROR;
                                    } catch (Exception ex) {
                                        pendingStatus = INVALID_PARAM_OR_MISSING_FEATURE;
                                    }
                                }
                                // the response is sent once the image data arrives
                                return;
                            }
                        } else if (keyGroup.equals("LIVEIMG")) {
                            // LIVEIMG.SEND needs a scale from 0 to 3, format 0 (BMP) or 1 (JPEG)
                            // and quality from 0 to 100; the image itself is the answer, so no
                            // text answer is queued.
                            if ("SEND".equals(keyValue)) {
                                if (valuesArray == null || valuesArray.length != 3) {
                                    response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                                } else {
                                    // A non-numeric value is answered as one out of range.
                                    int scale = -1;
                                    int format = -1;
                                    int quality = -1;
                                    try {
                                        scale = Integer.parseInt(valuesArray[0]);
                                        format = Integer.parseInt(valuesArray[1]);
                                        quality = Integer.parseInt(valuesArray[2]);
                                    } catch (NumberFormatException ex) {
                                    }
                                    if (scale < 0 || scale > 3 || format < 0 || format > 1 || quality < 0 || quality > 100) {
                                        response = buildTextResponse(sequence, INVALID_PARAM_OR_MISSING_FEATURE, "");
                                    } else {
                                        sendLiveImage(sequence, scale, format, quality);
                                        return;
                                    }
                                }
                            } else {
                                response = buildTextResponse(sequence, INVALID_COMMAND, "");
                            }
                        } else {
                            response = buildTextResponse(sequence, INVALID_COMMAND, "");
                        }
                    }
                }

                // Commands that built no answer, such as IMAGE with an unknown value, get
                // INVALID_COMMAND.
                if (response.length == 1) {
                    response = buildTextResponse(sequence, INVALID_COMMAND, "");
                }
            } else {
                // A line that does not match the pattern gets INVALID_COMMAND with no sequence.
                response = buildTextResponse(-1, INVALID_COMMAND, "");
            }
        }

        queueResponse(response);
    }

    /**
     * Hands a loaded image to the scan view for decoding; the local copy keeps scanView from
     * becoming null between the check and the call.
     */
    private void forwardBytes(byte[] bytes) {
        CameraScanView scv = scanView;
        if (scv != null) {
            scv.decodeFrame(bytes, bytes.length);
        }
    }

    /**
     * A null container selects dialog mode. Any running scan is closed and the views released
     * before the scan view is parented to the new container.
     */
    void setContainer(ViewGroup container)
    {
        containerView = container;
        useDialog = containerView == null;
        closeScanner();
        if (scanView != null)
            scanView.releaseViews();
        if (scanView != null && containerView != null)
            scanView.setParentView(containerView);
    }

    /**
     * Ends a scan. With partial results allowed and kept, it flushes them. Otherwise it reports a
     * bad read with empty payloads. The counters are reset either way. It has no effect when
     * nothing is shown or running.
     */
    void finishScan() {
        if(viewShown || previewRunning) {
            closeScanner();
            // The partial path runs only when multi-code reads allow partial results and at least
            // one code was kept; the extra resultId step for several codes matches onScanResults.
            if (maxResults > 1 && allowPartial && scanResults != null && scanResults.size() > 0) {
                if (scanResults.size() > 1) {
                    resultId++;
                }
                if (resultFlags[1]) {
                    buildXmlResult(scanResults, resultId);
                }
                if (resultFlags[2]) {
                    sendStatistics(resultId);
                }
                if (resultFlags[0] || resultFlags[7]) {
                    String readString = "";
                    for (int i = 0; i < scanResults.size(); i++) {
                        readString = readString + scanResults.get(i).getResult().text + (i < scanResults.size() - 1 ? "\r\n" : "");
                    }
                    sendResponse(READ_STRING, readString, null, resultId);
                }

                if (responseDataList != null && (resultFlags[3] || resultFlags[4])) {
                    for (ResponseData responseData : responseDataList) {
                        if (resultFlags[3]) {
                            sendResponse(IMAGE, "", responseData.getData(), responseData.getValue());
                        }
                        if (resultFlags[4]) {
                            String svg = responseData.getText();

                            try {
                                sendResponse(DmccResponseStatus.IMAGE_GRAPHICS, svg, svg.getBytes("US-ASCII"), responseData.getValue());
                            } catch (UnsupportedEncodingException e) {
                            }
                        }
                    }
                }
            }
            else {
            // Bad read: counts it, takes a new id and sends empty payloads; the image is the last
            // frame, and the SVG carries only the region rectangle.
            badReads++;
            resultId++;
            if (resultFlags[1]) {
                    buildXmlResult(null, resultId);
            }
            if (resultFlags[2]) {
                sendStatistics(resultId);
            }
            if (resultFlags[0] || resultFlags[7]) {
                String readString = "";
                sendResponse(READ_STRING, readString, null, resultId);
            }

            if (resultFlags[3]) {
                byte[] imageData = encodeResultImage(null, false);
                sendResponse(IMAGE, "", imageData, resultId);
            }
            if (resultFlags[4]) {
                String svg = buildSvgOverlay(null, resultId, false);

                try {
                    sendResponse(DmccResponseStatus.IMAGE_GRAPHICS, svg, svg.getBytes("US-ASCII"), resultId);
                } catch (UnsupportedEncodingException e) {
                }
            }
            }
                // Runs on both paths, so the next scan starts empty.
                resetCounters();
        }
    }

    /**
     * Sets up the overlay style, the camera controller and the settings manager. The overlay and
     * front-camera settings are static, so they apply to every instance in the process. Dialog
     * mode is the default until setContainer is called.
     */
    CameraConnector(Context context, int mode, int flags) {
        this.context = context;
        overlay = new MWOverlay(context);
        cameraController = CameraControllerFactory.createCameraController(this.context);
        // Legacy mode uses thin white lines; the other mode uses a 3 px yellow viewport and hides
        // the viewport and the blinking line.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY)
        {
            MWOverlay.viewportLineColor = Color.WHITE;
            MWOverlay.blinkingLineWidth = 1;
            MWOverlay.viewportLineWidth = 1;
            MWOverlay.viewportLineAlpha = 1;
        }
        else {
            MWOverlay.viewportLineColor = Color.rgb(253, 236, 80);
            MWOverlay.isViewportVisible = false;
            MWOverlay.isBlinkingLineVisible = false;
            MWOverlay.viewportLineWidth = 3;
            MWOverlay.blinkingLineAlpha = 0;
        }

        this.featureFlags = flags;
        this.cameraMode = mode;
        CameraController.useFrontCamera = mode == 2;

        settingsManager = new SettingsManager(this);
        useDialog = true;
    }

    /**
     * Asks the camera for its maximum zoom once, then keeps both levels within it. Example: a
     * maximum of 200 lowers zoomHigh from 300 to 200 and leaves zoomLow at 150.
     */
    void updateMaxZoom() {
        if (maxZoom == -1)
           maxZoom = cameraController.getMaxZoom();

        if (maxZoom != -1) {
            if (maxZoom < zoomHigh) {
                zoomHigh = maxZoom;
            }
            if (maxZoom < zoomLow) {
                zoomLow = maxZoom;
            }
        }
    }

    /**
     * Button views must change on a ThreadRunner task, so the zoom button update is posted there.
     */
    void refreshDisplay() {
        ThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                if (scanView != null) {
                    scanView.updateZoomButton(viewShown);
                }
            }
        });
    }

    /**
     * Maps the feature bits: 1 mutes the read sound, 2 mutes the beep, 4 uses the activity's keys
     * (only if the context is an Activity), 8 shows the trigger button, 16 sets overlay and auto
     * start, 32 live image, 64 statistics, 128 image, 256 continuous trigger and 512 zoom.
     * Example: 264 (8|256) gives a trigger button with continuous trigger and keeps both sounds
     * on.
     */
    private void readFlags() {
        if (this.featureFlags != 0) {
            readSoundEnabled = !hasFlag(1);
            beepEnabled = !hasFlag(2);

            useActivity = hasFlag(4) && context instanceof Activity;
            triggerButtonVisible = hasFlag(8);
            autoStartEnabled = overlayEnabled = hasFlag(16);
            liveImageEnabled = hasFlag(32);
            statsEnabled = hasFlag(64);
            imageEnabled = hasFlag(128);
            continuousTrigger = hasFlag(256);
            zoomEnabled = hasFlag(512);
        }
        else {
            readSoundEnabled = true;
            beepEnabled = true;
            overlayEnabled = true;
            autoStartEnabled = false;
            useActivity = false;
            triggerButtonVisible = false;
            // internalLightEnabled is reset only when no flags are set; a non-zero mask leaves it
            // as it was.
            internalLightEnabled = false;
            liveImageEnabled = false;
            statsEnabled = false;
            imageEnabled = false;
            continuousTrigger = false;
            zoomEnabled = false;
        }

        // Camera mode 1 turns the beep off whatever the flags say.
        if (cameraMode == 1)
            beepEnabled = false;
    }

    /**
     * The listener, the view it is attached to and the attached flag are set together in
     * attachKeyListener and cleared together in detachKeyListener.
     */
    private View.OnKeyListener keyListener;
    private boolean keyListenerAttached = false;
    private ViewGroup activityContent = null;

    /**
     * Builds the volume-key listener and attaches it to the activity's content view, on a
     * ThreadRunner task because it touches views.
     */
    private void attachKeyListener()
    {
        if (keyListenerAttached)
            return;

        ThreadRunner.run(new Runnable() {
            @Override
            public void run() {

                keyListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int i, KeyEvent keyEvent) {
                        // Both volume keys are consumed on press and release so the volume does
                        // not change; only the release toggles the scan.
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                if (!previewRunning) {
                                    openScanner(false);
                                } else {
                                    finishScan();
                                }
                            }

                            return true;
                        }
                        return false;
                    }
                };
                if (context instanceof Activity) {
                    try {
                        // The content view is looked up on the activity, falling back to the
                        // window's decor view if that throws.
                        activityContent = ((Activity)context).findViewById(android.R.id.content);
                    } catch (Exception e) {
                        activityContent = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                    }
                }

                // The attached flag is set only if a content view was found, so a later call can
                // try again.
                if (activityContent != null) {
                    activityContent.setOnKeyListener(keyListener);
                    activityContent.setFocusableInTouchMode(true);
                    activityContent.requestFocus();
                    keyListenerAttached = true;
                }
            }
        });
    }

    /**
     * Undoes attachKeyListener; without an attached listener it does nothing.
     */
    private void detachKeyListener()
    {
        if (!keyListenerAttached)
            return;

        activityContent.setOnKeyListener(null);
        keyListener = null;
        activityContent.setFocusableInTouchMode(false);
        activityContent = null;
        keyListenerAttached = false;
    }

    /**
     * Prepares the connector and returns the milliseconds spent. Apps targeting Android 6.0 or
     * later need the camera permission to be granted, otherwise CameraPermissionException is
     * thrown. The scan view is created once, and the lifecycle callbacks are registered when the
     * context is an Activity.
     */
    @Override
    protected int waitForReady(int timeoutMs) throws CameraPermissionException {
        long start = System.currentTimeMillis();
        if (this.context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M && this.context.getPackageManager().checkPermission(Manifest.permission.CAMERA, this.context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            throw new CameraPermissionException("You need to allow access to the Camera");
        }

        // Starts with an empty buffer and readPos 0, which also undoes the -1 left by an earlier
        // closeTransport.
        synchronized (outputBuffer) {
            this.readPos = 0;
            outputBuffer.reset();
        }

        if (scanView == null) {
            scanView = new CameraScanView(containerView, (android.view.WindowManager)context.getSystemService(Activity.WINDOW_SERVICE), context.getResources().getDisplayMetrics(), this);
            if (context instanceof Activity) {
                ((Activity)context).getApplication().registerActivityLifecycleCallbacks(this);
            }
        }
        // Registration and flag reading come before the trigger button and key listener, which
        // depend on the flags.
        registerLicense();
        readFlags();
        if (triggerButtonVisible || continuousTrigger)
            updateTriggerButton(triggerButtonVisible);

        if (useActivity) {
            attachKeyListener();
        }

        // Drops anything queued during setup, so the host first reads answers to its own commands.
        synchronized (outputBuffer) {
            outputBuffer.reset();
        }

        long end = System.currentTimeMillis();

        return (int)(end - start);
    }

    /**
     * Registered on the Application, so this runs when any of its activities pauses: the scan
     * closes, views are released and the camera is freed.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (scanView != null) {
            ThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    closeScanner();
                    if (scanView != null)
                        scanView.releaseViews();
                    cameraController.release();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /** The display rotation (a Surface.ROTATION_* value) of the default display. */
    int computeRotation() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /** Gives the view the rotation that live and result images are turned by. */
    void setRotation(int rotation) {
        if (scanView != null) {
            scanView.displayRotation = rotation;
        }
    }

    /**
     * There is no login step for the camera, so any credentials are accepted.
     */
    @Override
    protected boolean login(String user, String password, int timeoutMs) {
        return true;
    }

    void loadSettings() {
        settingsManager.loadSettings(context);
    }

    /**
     * Takes bytes written by the host. Text starting with "||" is one or more commands; anything
     * else is the image payload of a preceding IMAGE.LOAD.
     */
    @Override
    protected void writeRaw (byte[] bytes, int offset, int length) {
        String inString = "";
        try {
            inString = new String(bytes, offset, length, charsetName);
        } catch (UnsupportedEncodingException e) {
        }
        if (inString.startsWith("||")) {
            // The command pattern requires a trailing CRLF, so a single command without one gets
            // it added; several CRLF-separated commands run in order.
            if(!inString.contains("\r\n")){
                processCommand(inString + "\r\n");
            }
            else{
                String[] commands = inString.split("\r\n");
                for(int j = 0; j < commands.length; j++) {
                    processCommand(commands[j] + "\r\n");
                }
            }
        } else {
            // raw image data following an IMAGE.LOAD command
            byte[] response = buildTextResponse(pendingRequestId, pendingStatus, "");
            // The payload is decoded only if it is exactly the announced size. Example: IMAGE.LOAD
            // 5000 followed by 5000 bytes is decoded and answered NO_ERROR, while 4999 bytes get
            // INVALID_PARAM_OR_MISSING_FEATURE. Without a preceding IMAGE.LOAD, the size is -1, so
            // the answer is an invalid-parameter error with no sequence.
            if (pendingStatus == NO_ERROR) {
                // The check uses the length of the whole array, not the length argument.
                if (loadImageSize != -1 && loadImageSize == bytes.length) {
                    response = buildTextResponse(pendingRequestId, NO_ERROR, "");
                    forwardBytes(bytes);
                } else {
                    response = buildTextResponse(pendingRequestId, INVALID_PARAM_OR_MISSING_FEATURE, "");
                }
            }
            // Clearing the pending state makes the load a one-shot: a second payload is not taken
            // as part of the same load.
            loadImageSize = -1;
            pendingRequestId = -1;
            pendingStatus = NO_ERROR;
            queueResponse(response);
        }
    }

    /**
     * Blocks until queued bytes exist or the transport closes. timeoutMs (at least 10) bounds each
     * wait, not the whole call, so the loop goes on until data arrives, and -1 means closed or
     * interrupted.
     */
    @Override
    protected int readBytes(byte[] buffer, int offset, int maxLen, int timeoutMs) {
        if (maxLen == 0)
            return 0;

        if (timeoutMs <= 0)
            timeoutMs = 10;

        try {
            while (true) {
                synchronized (outputBuffer) {
                    // closeTransport sets -1, which ends a pending read.
                    if(this.readPos == -1) {
                        return -1;
                    }

                    // A read with nothing queued returns 0 here, and the loop waits again.
                    int len = readBuffered(buffer, offset, maxLen);
                    if (len > 0) {
                        log("MXConnectServiceConnector.readImpl", "ReadLen " + len);
                        return len;
                    }
                }

                synchronized (bufferLock) {
                    bufferLock.wait(timeoutMs);
                }
            }
        }
        catch(Exception e) {
            return -1;
        }
    }

    void setLicenseKey(String key) {
        licenseKey = key;
    }

    void setCustomKey(String key) {
        customKey = key;
    }

    /**
     * Registers the decoder license, using the key from setLicenseKey or else the application's
     * manifest meta-data. With a custom key the custom registration call is used. A missing key is
     * only logged, and the registration result is logged through errorText.
     */
    private void registerLicense() {
        boolean keyValid = true;

        String licenseSource = "AndroidManifest.xml";

        if (this.licenseKey == null) {
            try {
                ApplicationInfo ai = null;

                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if(ai.metaData != null && ai.metaData.containsKey("MX_MOBILE_LICENSE")) {
                    licenseKey = ai.metaData.getString("MX_MOBILE_LICENSE");
                }
                else {
                    keyValid = false;
                }
            } catch (Exception e) {
                Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
                e.printStackTrace();
                keyValid = false;
            }
        }

        if (keyValid) {
            // The SDK version string is saved to the default shared preferences before
            // registering.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("cmbVer", DataManSystem.getVersion());
            editor.apply();

            int mResult = customKey == null ? BarcodeScanner.MWBregisterSDK(licenseKey, context.getApplicationContext()) : BarcodeScanner.MWBregisterSDKCustom(licenseKey, customKey, context.getApplicationContext());

            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + errorText(mResult));
        } else {
            Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your " + licenseSource + " file under MX_MOBILE_LICENSE");
        }
    }

    /**
     * Ends the session: empties the buffer, tears down the view and camera on a ThreadRunner task,
     * removes the key listener, flash, timeout and tone generator, and finally marks reads as
     * closed.
     */
    @Override
    protected void closeTransport() {
        synchronized (outputBuffer) {
            this.readPos = 0;
            outputBuffer.reset();
        }

        // Wakes a waiting reader so it sees the emptied buffer before the view is torn down.
        synchronized (bufferLock) {
            bufferLock.notify();
        }

        if (scanView != null) {
            ThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    closeScanner();
                    if (scanView != null)
                        scanView.releaseViews();
                    if (context instanceof Activity) {
                        ((Activity)context).getApplication().unregisterActivityLifecycleCallbacks(CameraConnector.this);
                    }
                    cameraController.release();
                    // A later waitForReady builds a new scan view because this reference is
                    // cleared.
                    scanView = null;
                }
            });
        }

        if (useActivity) {
            detachKeyListener();
        }

        setFlashAsync(false);
        try {
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
        }

        try {
            if (triggerButton != null)
                ThreadRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        triggerButton.setSelected(false);
                    }
                });
        } catch (Exception e) {
        }

        // Cleared here as well, so a later openScanner builds its view again.
        previewRunning = false;
        viewShown = false;
        // the next beep makes a new one
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }

        // -1 tells pending reads that the connection is closed
        synchronized (outputBuffer) {
            this.readPos = -1;
        }

        synchronized (bufferLock) {
            bufferLock.notify();
        }
    }

    /**
     * Stops the preview, flash and timeout, and dismisses the dialog when one is shown. It sends
     * nothing and keeps the counters, and it clears viewShown and previewRunning before dismissing
     * so that the dismiss listener's finishScan does nothing.
     */
    void closeScanner() {
        previewRunning = false;
        viewShown = false;
        setFlashAsync(false);
        try {
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
        }

        try {
            if (triggerButton != null)
                ThreadRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        triggerButton.setSelected(false);
                    }
                });
        } catch (Exception e) {
        }

        if (scanView != null) {
            currentState = State.STOPPED;
            scanView.stop();
            if(dialog != null){
                dialog.dismiss();
            }
        }
    }

    /**
     * Posts the flash change to the main looper after 1 ms and reads scanView only when the post
     * runs, so a view released in between is skipped.
     */
    void setFlashAsync(final boolean isOn) {
    	new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
            final CameraScanView cameraScanView = scanView;
            if (cameraScanView != null) {
                cameraScanView.setFlashEnabled(isOn);
            }
			}
    	}, 1);
    }

    /**
     * Camera mode 1 always counts as direct; otherwise the internal light setting decides.
     */
    boolean isDirectMode() {
        if (cameraMode == 1 )
            return true;

        return internalLightEnabled;
    }

    /**
     * Judges one set of codes decoded together, independent of earlier reads: counts are reset,
     * the set is trimmed to maxResults and filtered, and every enabled output is sent at once, for
     * a bad read as well as a good one.
     */
    void onBatchResults(ArrayList<MWResult> results, int decodeTime) {
        resetCounters();

        while (results.size() > maxResults) {
            results.remove(results.size() - 1);
        }

        // Filtering runs only for multi-code reads. Per-bucket counts are taken first, then the
        // list is walked from the end down to index 1, so the first result is never removed.
        if (maxResults > 1)
        {
            for (MWResult result : results) {
                if (symbologyOf(result.type) == SymbologyType.DATA_MATRIX)
                    countDataMatrix++;
                else if (symbologyOf(result.type) == SymbologyType.DOT_CODE)
                    countDotCode++;
                else if (symbologyOf(result.type) == SymbologyType.QR_MAXI_AZTEC_CODE)
                    countQrAztec++;
                else
                    count1D++;
            }

            // drop results over the per-symbology limit and repeated codes within the duplicate window
            for (int counter = results.size() - 1; counter > 0; counter--) {
                // A result is dropped while its bucket is over the limit, or when the same text in
                // the same bucket appears at most duplicateWindow places earlier. Example:
                // maxDataMatrix 1 and three Data Matrix codes drop indices 2 and 1;
                // duplicateWindow 1 and two equal QR codes next to each other drop the second.
                if (symbologyOf(results.get(counter).type) == SymbologyType.DATA_MATRIX) {
                    boolean removeResult = countDataMatrix > maxDataMatrix;
                    if (!removeResult && duplicateWindow > 0) {
                        for (int checked = counter - 1; checked >= 0; checked--) {
                            if (symbologyOf(results.get(checked).type) == SymbologyType.DATA_MATRIX && results.get(checked).text.equals(results.get(counter).text)) {
                                if (counter - checked <= duplicateWindow)
                                    removeResult = true;

                                break;
                            }
                        }
                    }
                    if (removeResult) {
                        results.remove(counter);
                        countDataMatrix--;
                    }

                } else if (symbologyOf(results.get(counter).type) == SymbologyType.DOT_CODE) {
                    boolean removeResult = countDotCode > maxDotCode;
                    if (!removeResult && duplicateWindow > 0) {
                        for (int checked = counter - 1; checked >= 0; checked--) {
                            if (symbologyOf(results.get(checked).type) == SymbologyType.DOT_CODE && results.get(checked).text.equals(results.get(counter).text)) {
                                if (counter - checked <= duplicateWindow)
                                    removeResult = true;

                                break;
                            }
                        }
                    }
                    if (removeResult) {
                        results.remove(counter);
                        countDotCode--;
                    }

                } else if (symbologyOf(results.get(counter).type) == SymbologyType.QR_MAXI_AZTEC_CODE) {
                    boolean removeResult = countQrAztec > maxQrAztec;
                    if (!removeResult && duplicateWindow > 0) {
                        for (int checked = counter - 1; checked >= 0; checked--) {
                            if (symbologyOf(results.get(checked).type) == SymbologyType.QR_MAXI_AZTEC_CODE && results.get(checked).text.equals(results.get(counter).text)) {
                                if (counter - checked <= duplicateWindow)
                                    removeResult = true;

                                break;
                            }
                        }
                    }
                    if (removeResult) {
                        results.remove(counter);
                        countQrAztec--;
                    }

                } else {
                    boolean removeResult = count1D > max1D;
                    if (!removeResult && duplicateWindow > 0) {
                        for (int checked = counter - 1; checked >= 0; checked--) {
                            if (symbologyOf(results.get(checked).type) == SymbologyType.ONED_STACKED_POSTAL && results.get(checked).text.equals(results.get(counter).text)) {
                                if (counter - checked <= duplicateWindow)
                                    removeResult = true;

                                break;
                            }
                        }
                    }
                    if (removeResult) {
                        results.remove(counter);
                        count1D--;
                    }
                }
            }
        }

        // Without allowPartial, a read counts as good only when exactly maxResults codes remain.
        if (results.size() > 0 && (results.size() == maxResults || allowPartial))
        {
            // Every holder of this read gets the same id, the old id plus the number of results.
            goodReads++;
            resultId = resultId + results.size();
            for (int i = 0; i < results.size(); i++) {
                ScanResultHolder newResult = new ScanResultHolder(resultId, results.get(i), decodeTime);
                scanResults.add(newResult);
            }

            if (resultFlags[3] || resultFlags[4]) {
                mCurrentResponseData = new ResponseData();
                mCurrentResponseData.setValue(resultId);

                // The image is taken whole (readAll true) from the first result, and the SVG uses
                // the container mapping (forceAspect true).
                byte[] imageData = resultFlags[3] ? encodeResultImage(results.get(0), true) : null;
                mCurrentResponseData.setData(imageData);
                String imageGraphics = resultFlags[4] ? buildSvgOverlay(results, resultId, true) : "";
                mCurrentResponseData.setText(imageGraphics);

                responseDataList.add(mCurrentResponseData);
            }
            // A read with several codes takes one more id, matching the outer result id in the
            // XML.
            if (scanResults.size() > 1) {
                resultId++;
            }
        }
        else {
            // A bad read still queues a frame image and an empty SVG when those outputs are
            // enabled.
            badReads++;
            resultId++;

            if (resultFlags[3] || resultFlags[4]) {
                mCurrentResponseData = new ResponseData();
                mCurrentResponseData.setValue(resultId);

                byte[] imageData = resultFlags[3] ? encodeResultImage(null, true) : null;
                mCurrentResponseData.setData(imageData);
                String imageGraphics = resultFlags[4] ? buildSvgOverlay(null, resultId, true) : "";
                mCurrentResponseData.setText(imageGraphics);

                responseDataList.add(mCurrentResponseData);
            }

        }
        if (resultFlags[1]) {
            buildXmlResult(scanResults, resultId);
        }
        if (resultFlags[2]) {
            sendStatistics(resultId);
        }

        if (resultFlags[0] || resultFlags[7]) {
            String readString = "";
            for (int i = 0; i < scanResults.size(); i++) {
                readString = readString + scanResults.get(i).getResult().text + (i < scanResults.size() - 1 ? "\r\n" : "");
            }
            sendResponse(READ_STRING, readString, null, resultId);
        }

        if (resultFlags[3] || resultFlags[4]) {
            for (ResponseData responseData : responseDataList) {
                if (resultFlags[3]) {
                    sendResponse(IMAGE, "", responseData.getData(), responseData.getValue());
                }
                if (resultFlags[4]) {
                    String svg = responseData.getText();
                    try {
                        sendResponse(DmccResponseStatus.IMAGE_GRAPHICS, svg, svg.getBytes("US-ASCII"), responseData.getValue());
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        }
        // Clears the lists so the next batch starts empty.
        resetCounters();
    }

    /**
     * Handles the codes decoded from one preview frame, adding them to earlier frames until
     * resultCount reaches maxResults. Results are trimmed and filtered, signalled by overlay, beep
     * and vibration, and stored. Output is sent only when the read is complete, and the preview
     * state decides whether decoding goes on. new Handler() below uses the calling thread's
     * looper, so this must run on a thread that has one.
     */
    void onScanResults(ArrayList<MWResult> results, int decodeTime) {
        if (this.scanResults == null)
            this.scanResults = new ArrayList<ScanResultHolder>();
        if (this.responseDataList == null)
            this.responseDataList = new ArrayList<ResponseData>();

        int numberOfResultsToRepresent = maxResults;
        // Drops new results from the end until the total fits. Example: maxResults 3, two already
        // collected and two new ones leave one new result.
        while (numberOfResultsToRepresent < resultCount + results.size()) {
            results.remove(results.size() - 1);
        }

        // Each new result, walked from the end, is kept only if its bucket is under its limit and
        // its text was not collected in the same bucket within the last duplicateWindow results; a
        // kept result raises its bucket count, and any other result is removed. Example: with
        // window 2 and collected [QR "a", DM "b"], a new QR "a" is 2 places back and is dropped;
        // with window 1 it is kept.
        if (numberOfResultsToRepresent > 1)
        {
            // keep results under the per-symbology limit that were not seen within the duplicate window
            for (int counter = results.size() - 1; counter >= 0; counter--) {
                if (symbologyOf(results.get(counter).type) == SymbologyType.DATA_MATRIX) {
                    if (countDataMatrix < maxDataMatrix)
                    {
                        boolean hit = false;
                        if (duplicateWindow > 0) {
                            for (int checked = scanResults.size() - 1; checked >= 0; checked--) {
                                if (scanResults.get(checked).getSymbologyType() == SymbologyType.DATA_MATRIX && scanResults.get(checked).getResult().text.equals(results.get(counter).text)) {
                                    if (scanResults.size() - checked <= duplicateWindow)
                                        hit = true;

                                    break;
                                }
                            }
                        }
                        if (!hit) {
                            countDataMatrix++;
                            continue;
                        }
                    }

                } else if (symbologyOf(results.get(counter).type) == SymbologyType.DOT_CODE) {
                    if (countDotCode < maxDotCode) {
                        boolean hit = false;
                        if (duplicateWindow > 0) {
                            for (int checked = scanResults.size() - 1; checked >= 0; checked--) {
                                if (scanResults.get(checked).getSymbologyType() == SymbologyType.DOT_CODE && scanResults.get(checked).getResult().text.equals(results.get(counter).text)) {
                                    if (scanResults.size() - checked <= duplicateWindow)
                                        hit = true;

                                    break;
                                }
                            }
                        }

                        if (!hit) {
                            countDotCode++;
                            continue;
                        }
                    }
                } else if (symbologyOf(results.get(counter).type) == SymbologyType.QR_MAXI_AZTEC_CODE) {
                    if (countQrAztec < maxQrAztec) {
                        boolean hit = false;
                        if (duplicateWindow > 0) {
                            for (int checked = scanResults.size() - 1; checked >= 0; checked--) {
                                if (scanResults.get(checked).getSymbologyType() == SymbologyType.QR_MAXI_AZTEC_CODE && scanResults.get(checked).getResult().text.equals(results.get(counter).text)) {
                                    if (scanResults.size() - checked <= duplicateWindow)
                                        hit = true;

                                    break;
                                }
                            }
                        }

                        if (!hit) {
                            countQrAztec++;
                            continue;
                        }
                    }
                } else if (count1D < max1D) {
                    boolean hit = false;
                    if (duplicateWindow > 0) {
                        for (int checked = scanResults.size() - 1; checked >= 0; checked--) {
                            if (scanResults.get(checked).getSymbologyType() == SymbologyType.ONED_STACKED_POSTAL && scanResults.get(checked).getResult().text.equals(results.get(counter).text)) {
                                if (scanResults.size() - checked <= duplicateWindow)
                                    hit = true;

                                break;
                            }
                        }
                    }

                    if (!hit) {
                        count1D++;
                        continue;
                    }
                }

                results.remove(counter);
            }
        }

        // Nothing new: decoding goes on with no signal or output.
        if (results.size() == 0) {
            this.currentState = this.lastState = State.PREVIEW;
            return;
        }

        // Several codes are put in order by LocationComparator for the rotation of the result
        // frame.
        if (results.size() > 1) {
            if (scanView != null) {
                Collections.sort(results, new LocationComparator(scanView.lastResultRotation));
            }
        }
        // Four corners per result, in result-image coordinates, for the live overlay.
        PointF[] locationPoints = new PointF[results.size() * 4];
        for (int i = 0; i < results.size(); i++) {
            locationPoints[i * 4] = results.get(i).locationPoints.p1;
            locationPoints[(i * 4) + 1] = results.get(i).locationPoints.p2;
            locationPoints[(i * 4) + 2] = results.get(i).locationPoints.p3;
            locationPoints[(i * 4) + 3] = results.get(i).locationPoints.p4;
        }

        if (results.size() > 0 && cameraController.getPreviewSize() != null && scanView != null) {
            overlay.showLocations(locationPoints, results.get(0).imageWidth, results.get(0).imageHeight);
        }

        // Flags 1 and 2, and camera mode 1, turn the good-read tone off.
        if (readSoundEnabled && beepEnabled) {
            try {
                if (toneGenerator == null) {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                }
                // Plays beepTone beepCount times at 90 ms each; an unknown tone plays nothing, and
                // errors from the tone generator are ignored.
                for (int i = 0; i < beepCount; i++) {
                    switch (beepTone) {
                        case 0:
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                            break;
                        case 1:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 90);
                            break;
                        case 2:
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                            break;
                    }
                }

            } catch (Exception ex) {

            }
        }

        // Trigger mode 5 gets no vibration; others vibrate for 200 ms when vibrateOnScan is set.
        if (vibrateOnScan && triggerMode != 5) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(200);
            }
        }

        // A complete read decides what happens next: continuous trigger switches the trigger off
        // after 10 ms, trigger mode 5 restarts the timeout and progress with the scanner left
        // open, and other modes close the scanner after 10 ms.
        resultCount += results.size();
        if (resultCount == maxResults) {
            if (continuousTrigger) {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        setTriggerState(false);
                    }
                };
                handler.postDelayed(r, 10);
            } else if (triggerMode == 5) {
                try {
                    handler.removeCallbacks(timeoutRunnable);
                } catch (Exception e) {
                }
                if (timeoutMs > 0) {
                    handler.postDelayed(timeoutRunnable, timeoutMs);
                }
                if (scanView != null) {
                    scanView.showProgress(timeoutMs);
                }
            } else {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        closeScanner();
                    }
                };
                handler.postDelayed(r, 10);
            }
        }

        goodReads++;
        resultId = resultId + results.size();
        for (int i = 0; i < results.size(); i++) {
            ScanResultHolder newResult = new ScanResultHolder(resultId, results.get(i), decodeTime);
            // The bucket is stored so that later frames can check duplicates against it.
            newResult.setSymbologyType(symbologyOf(results.get(i).type));
            scanResults.add(newResult);
        }

        if (resultFlags[3] || resultFlags[4]) {
            mCurrentResponseData = new ResponseData();
            mCurrentResponseData.setValue(resultId);

            // The image comes from the newest result, turned and cropped to the scan area, and the
            // SVG uses scan-area mapping.
            byte[] imageData = resultFlags[3] ? encodeResultImage(results.get(results.size() - 1), false) : null;
            mCurrentResponseData.setData(imageData);
            String imageGraphics = resultFlags[4] ? buildSvgOverlay(results, resultId, false) : "";
            mCurrentResponseData.setText(imageGraphics);

            responseDataList.add(mCurrentResponseData);
        }

        // Only a complete read sends output, covering every result and image collected since the
        // last reset.
        if (resultCount == maxResults) {
            if (scanResults.size() > 1) {
                resultId++;
            }

            if (resultFlags[1]) {
                buildXmlResult(scanResults, resultId);
            }
            if (resultFlags[2]) {
                sendStatistics(resultId);
            }

            if (resultFlags[0] || resultFlags[7]) {
                String readString = "";
                for (int i = 0; i < scanResults.size(); i++) {
                    readString = readString + scanResults.get(i).getResult().text + (i < scanResults.size() - 1 ? "\r\n" : "");
                }
                sendResponse(READ_STRING, readString, null, resultId);
            }

            if (resultFlags[3] || resultFlags[4]) {
                for (ResponseData responseData : responseDataList) {
                    if (resultFlags[3]) {
                        sendResponse(IMAGE, "", responseData.getData(), responseData.getValue());
                    }
                    if (resultFlags[4]) {
                        String svg = responseData.getText();

                        try {
                            sendResponse(DmccResponseStatus.IMAGE_GRAPHICS, svg, svg.getBytes("US-ASCII"), responseData.getValue());
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }
            resetCounters();
            // Except in trigger mode 5 without continuous trigger, the method stops here while
            // closing or switching the trigger off is pending.
            if (triggerMode != 5 || continuousTrigger) {
                return;
            }
        }
        // An incomplete read, or a completed read in trigger mode 5, keeps decoding frames.
        this.currentState = this.lastState = State.PREVIEW;
    }

    /**
     * Sends the statistics block wrapped in a version-2 status element as a binary XML_STATISTICS
     * answer.
     */
    private void sendStatistics(int sequence) {
        String xmlStats = wrapTag("", "?xml version=\"1.0\"?", "\r\n");
        xmlStats = wrapTag(xmlStats, "status version = \"2\"", "\r\n");
        xmlStats = buildStatistics(xmlStats);
        xmlStats = closeTag(xmlStats, "status");
        try {
            sendResponse(DmccResponseStatus.XML_STATISTICS, xmlStats, xmlStats.getBytes("US-ASCII"), sequence);
        } catch (Exception e) {
        }
    }

    /**
     * Appends read statistics to the given XML.
     */
    private String buildStatistics(String xmlStats) {
        xmlStats = wrapTag(xmlStats, "statistics", "\r\n");
        xmlStats = wrapTag(xmlStats, "read_stats", "\r\n");
        xmlStats = wrapTag(xmlStats, "good_reads", String.valueOf(goodReads));
        xmlStats = closeTag(xmlStats, "good_reads");
        xmlStats = wrapTag(xmlStats, "bad_reads", String.valueOf(badReads));
        xmlStats = closeTag(xmlStats, "bad_reads");

        // These counts are written as fixed zeros, while missed triggers come from missedTriggers.
        xmlStats += "<passed_validations>0</passed_validations>\r\n";
        xmlStats += "<failed_validations>0</failed_validations>\r\n";
        xmlStats += "<triggers_missed>" + missedTriggers + "</triggers_missed>\r\n";
        xmlStats += "<trigger_overruns>0</trigger_overruns>\r\n";
        xmlStats += "<buffer_overflows>0</buffer_overflows>\r\n";
        xmlStats += "<item_count>0</item_count>\r\n";

        xmlStats = closeTag(xmlStats, "read_stats");
        xmlStats = closeTag(xmlStats, "statistics");
        return xmlStats;
    }
}
