/*
 * Draws short L-shaped marks at the four corners of its own bounds. The marks use the static
 * viewport line settings in MWOverlay, and their width and length are scaled by the owning
 * overlay's density. Nothing is drawn in legacy overlay mode.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

// <editor-fold defaultstate="collapsed" desc="Class implementation notes">
/**
 * Class implementation notes.
 * The view which draws the viewport corner markers.
 */
// </editor-fold>
class CornerMarkerView extends View {
    private final MWOverlay overlay;
    private final Paint paint;

    public CornerMarkerView(MWOverlay overlay, Context context) {
        super(context);
        this.overlay = overlay;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);

        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In legacy mode the corners are left empty, and the paint is not even restyled.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY)
            return;

        paint.setColor(MWOverlay.viewportLineColor);
        // The alpha setting is a 0..1 fraction mapped to 0..255 and truncated by the cast, so 0.5
        // gives 127.
        paint.setAlpha((int)(MWOverlay.viewportLineAlpha * 255.0f));
        // The width setting is in dp and is converted to pixels by the overlay density.
        paint.setStrokeWidth(MWOverlay.viewportLineWidth * overlay.density);

        // Each arm is 10 dp long, so with density 2.0 an arm is 20 px.
        float cornerMarkerSize = 10 * overlay.density;

        // Each pair of lines starts at one corner and runs inward along the two edges that meet
        // there, one horizontal and one vertical.
        canvas.drawLine(0, 0, cornerMarkerSize, 0, paint);
        canvas.drawLine(0, 0, 0, cornerMarkerSize, paint);

        canvas.drawLine(getWidth(), 0, getWidth() - cornerMarkerSize, 0, paint);
        canvas.drawLine(getWidth(), 0, getWidth(), cornerMarkerSize, paint);

        canvas.drawLine(0, getHeight(), 0, getHeight() - cornerMarkerSize, paint);
        canvas.drawLine(0, getHeight(), cornerMarkerSize, getHeight(), paint);

        canvas.drawLine(getWidth(), getHeight(), getWidth(), getHeight() - cornerMarkerSize, paint);
        canvas.drawLine(getWidth(), getHeight(), getWidth() - cornerMarkerSize, getHeight(), paint);
    }
}
