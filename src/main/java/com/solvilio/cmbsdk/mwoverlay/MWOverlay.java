/*
 * Manages the overlay views placed over a camera preview: a target view, a blinking-line view and
 * a location view, plus a corner-marker view and a shade for the viewfinder layout. Styling and
 * visibility sit in static fields that each view reads on every draw. The instance holds the state
 * the views share, such as density, pause state, direction and shaders. addOverlay inserts the
 * three overlay views and starts a 200 ms timer that runs refreshOverlay to spot changes and
 * request redraws. removeOverlay stops the timer and detaches every view.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.solvilio.cmbsdk.convert.ThreadRunner;
import com.manateeworks.BarcodeScanner;

import java.util.Timer;
import java.util.TimerTask;

public class MWOverlay {
    public enum OverlayMode {
        OM_CMB,
        OM_LEGACY
    }

    /**
     * Only OM_CMB lets addViewFinderToView add views; OM_LEGACY turns on extra visibility and
     * speed checks in refreshOverlay.
     */
    public static OverlayMode overlayMode = OverlayMode.OM_CMB;

    public static boolean isViewportVisible = true;
    public static boolean isBlinkingLineVisible = true;
    public static boolean isTargetRectVisible = true;
    public static boolean isLocationLineVisible = true;

    /**
     * These settings are static, so all instances share them. Colors are RGB with no alpha byte:
     * the views take alpha from the matching alpha field through setAlpha and multiply widths by
     * density.
     */
    public static float targetRectLineWidth = 3f;
    public static float targetRectLineAlpha = .5f;
    public static int   targetRectLineColor = 0xFFFF00;


    public static float viewportLineWidth = 3f;
    public static float viewportAlpha = .5f;
    public static float viewportLineAlpha = 1f;
    public static int   viewportLineColor = 0xFF0000;

    public static float blinkingLineWidth = 1f;
    public static float blinkingLineAlpha = 1f;
    public static float blinkingSpeed = 0.25f;
    public static int   blinkingLineColor = 0xFF0000;

    public static float locationLineWidth = 4f;
    public static float locationLineAlpha = 1f;
    public static int locationLineColor = 0x00FF00;


    /**
     * A value of -1 means not read yet. refreshOverlay seeds these from the first scanning
     * rectangle, and mapScanRect overwrites them with the raw rectangle on each call.
     */
    private float scanRectLeft = -1;
    private float scanRectTop = -1;
    private float scanRectRight = -1;
    private float scanRectBottom = -1;

    private TargetOverlayView viewportView;
    private BlinkingLineView blinkingLineView;
    private LocationView locationView;

    Shader topShader;
    Shader bottomShader;

    /**
     * Stays -1 until the first refresh; after that, BlinkingLineView stores each direction it
     * reads, so a change counts only until the next draw.
     */
    int direction = -1;
    /**
     * Whether TargetOverlayView last drew the viewport.
     */
    boolean viewportShown = false;
    float lastBlinkingSpeed = -1;
    float targetLeft = 0, targetTop = 0, targetRight = 0, targetBottom = 0;
    /**
     * Pixels per density-independent unit; stays 1 until addOverlay copies it from the display
     * metrics.
     */
    float density = 1;
    
    PauseMode pauseMode = PauseMode.PM_PAUSE;
    public enum PauseMode {
        PM_NONE,
        PM_PAUSE,
        PM_STOP_BLINKING
    }
    
    boolean attached = false;
    boolean paused = false;

    private Timer timer;

    private CornerMarkerView viewfinderView;
    private ShadeView shadeView;
    private AlphaAnimation fadeAnimation;

    public MWOverlay(Context context) {
        viewportView = new TargetOverlayView(this, context);
        blinkingLineView = new BlinkingLineView(this, context);
        locationView = new LocationView(this, context);
        viewfinderView = new CornerMarkerView(this, context);
        shadeView = new ShadeView(this, context);
    }

    private void refreshOverlay() {
        RectF rect = BarcodeScanner.MWBgetScanningRect(0);
        // The first read seeds the cache; after that mapScanRect updates it during drawing, so a
        // change keeps asking for redraws until a draw catches up.
        if (scanRectLeft == -1 || scanRectTop == -1 || scanRectRight == -1 || scanRectBottom == -1) {
            scanRectLeft = rect.left;
            scanRectTop = rect.top;
            scanRectRight = rect.right;
            scanRectBottom = rect.bottom;
        }

        RectF targetRect = BarcodeScanner.MWBgetTargetRect();
        int currentDirection = BarcodeScanner.MWBgetDirection();
        if (direction == -1) {
            direction = currentDirection;
        }

        boolean shouldInvalidate = false;

        // A direction change counts only while the blinking line shows, and a scanning-rectangle
        // change only while the viewport or blinking line shows. A target-rectangle change always
        // counts.
        if ((isBlinkingLineVisible && currentDirection != direction) ||
                ((isViewportVisible || isBlinkingLineVisible) &&
                              (rect.left != scanRectLeft || rect.top != scanRectTop || rect.right != scanRectRight || rect.bottom != scanRectBottom)) ||
                (targetRect.left != targetLeft || targetRect.top != targetTop ||
                        targetRect.right != targetRight || targetRect.bottom != targetBottom))
        {
            shouldInvalidate = true;
        }

        if (shouldInvalidate) {
            viewportView.postInvalidate();
            if (isBlinkingLineVisible) {
                blinkingLineView.postInvalidate();
            }
        }

        // Legacy mode also restarts the blink after a speed change and redraws views whose shown
        // state lags the visibility flags, so their onDraw can bring them in line.
        if (overlayMode == OverlayMode.OM_LEGACY) {
            if (isBlinkingLineVisible && lastBlinkingSpeed != blinkingSpeed) {
                blinkingLineView.startBlinking();
            }

            if (isBlinkingLineVisible != (blinkingLineView.getVisibility() == View.VISIBLE)) {
                blinkingLineView.postInvalidate();
            }

            if (isViewportVisible != viewportShown) {
                viewportView.postInvalidate();
            }
        }
    }

    /**
     * Removes the viewfinder and shade views from whatever parent holds them, so they can be added
     * again without already having a parent.
     */
    private void detachViewfinderViews() {
        if (viewfinderView.getParent() != null) {
            ((ViewGroup) viewfinderView.getParent()).removeView(viewfinderView);
        }
        if (shadeView.getParent() != null) {
            ((ViewGroup) shadeView.getParent()).removeView(shadeView);
        }
    }

    /**
     * Reads the scanning rectangle as percentages of the preview, using right and bottom as width
     * and height. Each rotation branch rearranges the four values, then the final step converts
     * them to pixels.
     */
    RectF mapScanRect(int display_rotation, int previewWidth, int previewHeight) {
        RectF rect = BarcodeScanner.MWBgetScanningRect(0);
        scanRectLeft = rect.left;
        scanRectTop = rect.top;
        scanRectRight = rect.right;
        scanRectBottom = rect.bottom;

        // At rotation 0 the rectangle turns a quarter: (10, 20, 80, 60) becomes left 100-20-60 =
        // 20, top 10, width 60, height 80, which on a 1000x2000 view is 200, 200, 800, 1800.
        if (display_rotation == Surface.ROTATION_0)
        {
            float l = rect.left;
            rect.left = 100 - rect.top - rect.bottom;
            rect.top = l;
            l = rect.right;
            rect.right = rect.bottom;
            rect.bottom = l;
        }
        else if (display_rotation == Surface.ROTATION_90)
        {
            // no adjustment needed
        }
        else if (display_rotation == Surface.ROTATION_270)
        {
            rect.left = 100 - rect.left - rect.right;
            rect.top = 100 - rect.top - rect.bottom;
        }
        else if (display_rotation == Surface.ROTATION_180)
        {
            float r = rect.top;
            rect.top = 100 - rect.left - rect.right;
            rect.left = r;
            r = rect.right;
            rect.right = rect.bottom;
            rect.bottom = r;
        }

        float right = rect.right;
        float bottom = rect.bottom;

        rect.left = previewWidth * rect.left / 100;
        rect.top = previewHeight * rect.top / 100;
        // Adding the pixel left and top turns width and height into the right and bottom edges.
        rect.right = previewWidth * right / 100 + rect.left;
        rect.bottom = previewHeight * bottom / 100 + rect.top;

        return rect;
    }

    public void addOverlay(DisplayMetrics metrics, View cameraPreviewView) {
        // The preview must already sit in a ViewGroup; the overlay views join it as siblings,
        // added after it so they draw above it.
        ViewGroup parent = (ViewGroup) cameraPreviewView.getParent();
        if (attached) return;
        attached = true;
        density = metrics.density;

        ViewGroup.LayoutParams layoutParams;
        // Copies the preview's size once it has been laid out; otherwise the views fill the
        // parent.
        if (cameraPreviewView.getWidth() + cameraPreviewView.getHeight() > 0) {
            layoutParams = new ViewGroup.LayoutParams(cameraPreviewView.getWidth(),
                                                      cameraPreviewView.getHeight());
        }
        else {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.MATCH_PARENT);
        }
        parent.addView(viewportView, layoutParams);
        parent.addView(blinkingLineView, layoutParams);
        parent.addView(locationView, layoutParams);
        
        int childCount = parent.getChildCount();
        
        // bringToFront moves a child to the end, so i steps back to read the next child at the
        // same index, and childCount shrinks so moved children aren't visited again. With
        // [preview, button, target, line, location], the button moves once and the loop ends.
        for (int i = 0; i < childCount; i++) {
            View v = parent.getChildAt(i);
            if (!v.equals(cameraPreviewView) && !v.equals(viewportView) && !v.equals(blinkingLineView) && !v.equals(locationView)) {
                v.bringToFront();
                i--;
                childCount--;
            }
        }

        // Daemon timer whose first run and period are both 200 ms; each tick hands refreshOverlay
        // to ThreadRunner instead of running it on the timer thread.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        refreshOverlay();
                    }
                });
            }
        }, 200, 200);
        viewportView.postInvalidate();
        blinkingLineView.postInvalidate();
        blinkingLineView.startBlinking();
    }

    /**
     * Detaching first lets repeated calls move the views rather than fail on a view that already
     * has a parent. The corner view goes into the child tagged "1115", if there is one.
     */
    public void addViewFinderToView(RelativeLayout parent, boolean addShade) {
        if (parent == null || overlayMode != OverlayMode.OM_CMB)
            return;

        detachViewfinderViews();
        RelativeLayout viewFinderLayout = (RelativeLayout) parent.findViewWithTag("1115");
        if (viewFinderLayout != null) {
            viewFinderLayout.addView(viewfinderView,
                                     new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        if (addShade) {
            // Each gradient runs between 0x99 black and transparent over 100 density units, so at
            // density 2 it is 200 px. The bottom gradient is fixed by the parent's measured height
            // at this call, and the shade goes in at index 0, below the other children.
            int gradientColor = Color.argb(0x99, 0x0, 0x0, 0x0);
            topShader = new LinearGradient(0, 0, 0, 100 * density, gradientColor, 0, Shader.TileMode.CLAMP);
            bottomShader = new LinearGradient(0, parent.getMeasuredHeight() - 100 * density, 0, parent.getMeasuredHeight(), 0, gradientColor, Shader.TileMode.CLAMP);
            parent.addView(shadeView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public boolean isAttached() {
        return attached;
    }

    public void removeOverlay() {
        if (!attached) {
            return;
        }

        attached = false;
        timer.cancel();
        timer.purge();

        Animation animation = blinkingLineView.getAnimation();
        if (animation != null) {
            animation.cancel();
            animation.reset();
        }

        // Views are removed only from the blinking line's parent, if it has one; the viewfinder
        // views are detached either way.
        ViewGroup parent = (ViewGroup) blinkingLineView.getParent();
        if (parent != null) {
            // Created once and reused: a zero-length fade with fillAfter leaves the blinking view
            // at alpha 0 as it is removed.
            if (fadeAnimation == null) {
                fadeAnimation = new AlphaAnimation(1, 0);
                fadeAnimation.setDuration(0);
                fadeAnimation.setFillAfter(true);
            }
            blinkingLineView.startAnimation(fadeAnimation);
            parent.removeView(blinkingLineView);
            parent.removeView(viewportView);

            locationView.cancelFadeAnimation();
            parent.removeView(locationView);
        }
        detachViewfinderViews();
    }

    public void setPauseMode(PauseMode pauseMode) {
        this.pauseMode = pauseMode;
    }

    public void setPaused(boolean isPaused) {
        // BlinkingLineView reads the flag on its next draw; leaving a stop-blinking pause restarts
        // the animation that onDraw cancelled.
        paused = isPaused;

        ThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (viewportView != null && blinkingLineView != null) {
                    blinkingLineView.postInvalidate();
                    if (!paused && (pauseMode == PauseMode.PM_STOP_BLINKING)) {
                        blinkingLineView.startBlinking();
                    }
                }
            }
        });
    }

    public void showLocations(PointF[] points, int width, int height) {
        locationView.setLocations(points, width, height);
    }
}
