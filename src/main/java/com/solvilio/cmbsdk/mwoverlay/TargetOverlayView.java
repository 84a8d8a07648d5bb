/*
 * Draws a target marker and a dimmed viewport frame in one pass. The target comes from the scanner
 * library's target rectangle, given in percent; its raw values are first copied into the shared
 * overlay's target fields. The rectangle is then rotated to the display orientation, converted to
 * pixels, and drawn as side brackets or a crosshair. In OM_CMB mode only the target is drawn.
 * Otherwise the viewport rect from overlay.mapScanRect is shaded outside and outlined, and
 * overlay.viewportShown records whether it was drawn.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Surface;
import android.view.View;

import com.manateeworks.BarcodeScanner;

// <editor-fold defaultstate="collapsed" desc="Class implementation notes">
/**
 * Class implementation notes.
 * The View which draws target rectangle and viewport.
 */
// </editor-fold>
class TargetOverlayView extends View {
    private final MWOverlay overlay;
    private final Paint fillPaint;
    private final Paint strokePaint;

    public TargetOverlayView(MWOverlay overlay, Context context) {
        super(context);
        this.overlay = overlay;
        fillPaint = new Paint();
        fillPaint.setShader(null);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setShader(null);
        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Target part
        if (MWOverlay.isTargetRectVisible) {
            // The overlay fields receive the values as returned, because the rotation below
            // rewrites targetRect in place.
            RectF targetRect = BarcodeScanner.MWBgetTargetRect();
            overlay.targetLeft = targetRect.left;
            overlay.targetTop = targetRect.top;
            overlay.targetRight = targetRect.right;
            overlay.targetBottom = targetRect.bottom;

            // A zero or negative size means there is no target, so nothing is drawn for it.
            if (targetRect.right > 0 && targetRect.bottom > 0) {
                // A size that rounds to 1 by 1 percent selects the crosshair style instead of
                // brackets; for example, right 1.2 and bottom 0.8 both round to 1.
                boolean isBarcodeTarget = !(Math.round(targetRect.right) == 1 && Math.round(targetRect.bottom) == 1);

                int activeOrientation;
                // getDisplay is null while the view is detached, so ROTATION_0 is used then.
                if (getDisplay() != null) {
                    activeOrientation = getDisplay().getRotation();
                } else {
                    activeOrientation = Surface.ROTATION_0;
                }

                // ROTATION_90 keeps the library's axes. The other rotations swap or mirror them.
                // For example, under ROTATION_0 a rect with left 10, top 20, width 30 and height
                // 40 becomes left 100-20-40=40, top 10, width 40, height 30.
                switch (activeOrientation) {
                    case Surface.ROTATION_0:
                        float temp = targetRect.left;
                        targetRect.left = 100 - targetRect.top - targetRect.bottom;
                        targetRect.top = temp;
                        temp = targetRect.right;
                        targetRect.right = targetRect.bottom;
                        targetRect.bottom = temp;
                        break;
                    case Surface.ROTATION_90:
                        break;
                    case Surface.ROTATION_180:
                        // Axes are swapped and the new top is mirrored: left 10, width 30 gives
                        // top 100-10-30=60.
                        temp = targetRect.left;
                        targetRect.left = targetRect.top;
                        targetRect.top = 100 - temp - targetRect.right;
                        temp = targetRect.right;
                        targetRect.right = targetRect.bottom;
                        targetRect.bottom = temp;
                        break;
                    case Surface.ROTATION_270:
                        // Both axes are mirrored without a swap: left 10 and width 30 give left
                        // 60; top 20 and height 40 give top 40.
                        targetRect.left = 100 - targetRect.left - targetRect.right;
                        targetRect.top = 100 - targetRect.top - targetRect.bottom;
                        break;
                    default:
                        break;
                }

                // Right and bottom hold the size in percent at this point
                float scaledWidth = (targetRect.right * getWidth()) / 100;
                // Percent is converted to pixels; 30 percent of a 1080 px wide view is 324 px.
                float scaledHeight = (targetRect.bottom * getHeight()) / 100;
                targetRect.left = (targetRect.left * getWidth()) / 100;
                targetRect.top = (targetRect.top * getHeight()) / 100;

                // From here on, right and bottom are edges again rather than sizes.
                targetRect.right = targetRect.left + scaledWidth;
                targetRect.bottom = targetRect.top + scaledHeight;

                if (scaledWidth > 0 && scaledHeight > 0) {
                    strokePaint.setColor(MWOverlay.targetRectLineColor);
                    strokePaint.setAlpha((int) (MWOverlay.targetRectLineAlpha * 255.0f));
                    strokePaint.setStrokeWidth(MWOverlay.targetRectLineWidth * overlay.density);

                    float tw = targetRect.right - targetRect.left;
                    float th = targetRect.bottom - targetRect.top;

                    // Each bracket arm spans a third of the width, so a 300 px wide target keeps a
                    // 100 px gap in the middle of its top and bottom edges.
                    float bracketArmLength = tw / 3;

                    if (isBarcodeTarget) {
                        // The left bracket is made of a top arm, the full left side and a bottom
                        // arm; the three lines below mirror it on the right.
                        canvas.drawLine(targetRect.left, targetRect.top, targetRect.left + bracketArmLength, targetRect.top, strokePaint);
                        canvas.drawLine(targetRect.left, targetRect.top, targetRect.left, targetRect.bottom, strokePaint);
                        canvas.drawLine(targetRect.left, targetRect.bottom, targetRect.left + bracketArmLength, targetRect.bottom, strokePaint);

                        canvas.drawLine(targetRect.right - bracketArmLength, targetRect.top, targetRect.right, targetRect.top, strokePaint);
                        canvas.drawLine(targetRect.right, targetRect.top, targetRect.right, targetRect.bottom, strokePaint);
                        canvas.drawLine(targetRect.right - bracketArmLength, targetRect.bottom, targetRect.right, targetRect.bottom, strokePaint);
                    } else {
                        // Two lines cross at the rect's centre and span its full width and height.
                        canvas.drawLine(targetRect.left, targetRect.top + th / 2, targetRect.right, targetRect.top + th / 2, strokePaint);
                        canvas.drawLine(targetRect.left + tw / 2, targetRect.top, targetRect.left + tw / 2, targetRect.bottom, strokePaint);
                    }
                }
            }
        }
        
        
        // Viewport part
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB)
            return;

        // In OM_CMB mode the early return above also leaves viewportShown unchanged.
        if (MWOverlay.isViewportVisible) {
            int activeOrientation = Surface.ROTATION_0;
            if (getDisplay() != null)
                activeOrientation = getDisplay().getRotation();
            // The rect is already in view pixels for the current rotation and size.
            RectF viewport = overlay.mapScanRect(activeOrientation, getWidth(), getHeight());
            
            // The view itself stays visible for the target rect; refreshOverlay compares this
            // record with the flag and redraws when they differ.
            overlay.viewportShown = true;

            // The four bands cover above, left of, right of and below the viewport without
            // overlapping, so the dimming alpha is never applied twice. The +1 offsets start the
            // right and bottom bands one pixel past the viewport edges.
            fillPaint.setColor(Color.BLACK);
            fillPaint.setAlpha((int)(MWOverlay.viewportAlpha * 255.0f));
            // The style is reset to FILL on every draw, because the outline step below leaves this
            // same paint set to STROKE.
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getWidth(), viewport.top, fillPaint);
            canvas.drawRect(0, viewport.top, viewport.left, viewport.bottom + 1, fillPaint);
            canvas.drawRect(viewport.right + 1, viewport.top, getWidth(), viewport.bottom + 1, fillPaint);
            canvas.drawRect(0, viewport.bottom + 1, getWidth(), getHeight(), fillPaint);

            fillPaint.setColor(MWOverlay.viewportLineColor);
            fillPaint.setAlpha((int)(MWOverlay.viewportLineAlpha * 255.0f));
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(MWOverlay.viewportLineWidth * overlay.density);

            canvas.drawRect(viewport.left, viewport.top, viewport.right, viewport.bottom, fillPaint);
        } else {
            // This records that the viewport was hidden on this draw.
            overlay.viewportShown = false;
        }
    }
}
