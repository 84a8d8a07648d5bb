/*
 * Draws the viewfinder shade, a band at the top and one at the bottom, each 100 density units
 * tall, filled through the gradient shaders MWOverlay builds in addViewFinderToView.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

class ShadeView extends View
{
    private final MWOverlay overlay;
    private final Paint paint;

    public ShadeView(MWOverlay overlay, Context context) {
        super(context);
        this.overlay = overlay;

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(0xff);
        paint.setStyle(Paint.Style.FILL);

        setDrawingCacheEnabled(true);
    }

    /**
     * The shaders are read on every draw, so new ones from a later addViewFinderToView call show
     * at the next redraw.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        paint.setShader(overlay.topShader);
        canvas.drawRect(0, 0, getWidth(), 100 * overlay.density, paint);
        paint.setShader(overlay.bottomShader);
        canvas.drawRect(0, getHeight() - 100 * overlay.density, getWidth(), getHeight(), paint);
    }
}
