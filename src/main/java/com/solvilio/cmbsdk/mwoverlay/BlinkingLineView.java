/*
 * Draws the scanning guide lines inside the scan area and keeps them blinking. Each draw asks the
 * owning MWOverlay to map the scanning rectangle to view pixels. It then syncs visibility with the
 * static isBlinkingLineVisible flag, reads the direction bits from BarcodeScanner, and draws lines
 * or, when the overlay is paused, a pause icon. The blink is a repeating alpha animation on the
 * whole view, so it runs apart from the line drawing.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.manateeworks.BarcodeScanner;

import static java.lang.Math.log;

class BlinkingLineView extends View {
    private Paint paint;
    private MWOverlay overlay;

    public BlinkingLineView(MWOverlay overlay, Context context) {
        super(context);
        this.overlay = overlay;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        setDrawingCacheEnabled(true);
    }

    /**
     * Fades the view from opaque to clear and back without end, and each half cycle lasts
     * blinkingSpeed seconds, so the default 0.25 gives 250 ms. Recording the speed lets MWOverlay
     * restart the blink only after the speed changes.
     */
    public void startBlinking() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration((long) (MWOverlay.blinkingSpeed * 1000));
        startAnimation(alphaAnimation);
        overlay.lastBlinkingSpeed = MWOverlay.blinkingSpeed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int display_rotation = Surface.ROTATION_0;

        if (getDisplay() != null) {
            display_rotation = getDisplay().getRotation();
        }
        RectF rect = overlay.mapScanRect(display_rotation, getWidth(), getHeight());

        // Brings visibility in line with the flag: turning on starts the blink, and turning off
        // stops and resets the running animation before hiding the view.
        if (MWOverlay.isBlinkingLineVisible != (getVisibility() == View.VISIBLE)) {
            if (MWOverlay.isBlinkingLineVisible) {
                setVisibility(View.VISIBLE);
                startBlinking();
            }
            else {
                Animation animation = getAnimation();
                if (animation != null) {
                    animation.cancel();
                    animation.reset();
                }
                setVisibility(View.INVISIBLE);
            }
        }

        if (!MWOverlay.isBlinkingLineVisible) return;

        paint.setColor(MWOverlay.blinkingLineColor);
        // setAlpha overrides the alpha of the RGB-only color, so 0.5 becomes 127.
        paint.setAlpha((int) (MWOverlay.blinkingLineAlpha * 255));
        paint.setStrokeWidth(MWOverlay.blinkingLineWidth * overlay.density);

        int direction = BarcodeScanner.MWBgetDirection();
        // Stored before the portrait swap, so MWOverlay compares raw library values when it
        // decides whether to redraw.
        overlay.direction = direction;

        int orientation = getResources().getConfiguration().orientation;


        // Bits 0 and 1 trade places while bits 2 and 3 stay: 1 becomes 2, and 5 becomes 6.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // swap the horizontal and vertical direction bits
            double check = log(1) / log(2);
            double check2 = log(2) / log(2);

            // The 0.01 keeps a quotient just under a whole number from truncating down; here
            // checkUp is 0 and check2Up is 1.
            int checkUp = (int) (check + 0.01);
            int check2Up = (int) (check2 + 0.01);

            int a = direction >> check2Up;
            int a_ = a & 1;

            a = a_ << checkUp;

            int b = direction >> checkUp;
            int b_ = b & 1;

            int d = b_ << check2Up;

            // Masking with 0xc keeps only bits 2 and 3 of the original, so 3 stays 3 and 4 stays
            // 4.
            direction = (direction & 0xc) | a | d;
        }

        if (overlay.paused) {
            // Stop-blinking mode only halts the animation and then falls through to draw the
            // lines, and PM_NONE draws as if not paused.
            if (overlay.pauseMode == MWOverlay.PauseMode.PM_STOP_BLINKING) {
                Animation animation = getAnimation();
                if (animation != null) {
                    animation.cancel();
                    animation.reset();
                }
            }
            else if (overlay.pauseMode == MWOverlay.PauseMode.PM_PAUSE) {
                // The icon is two bars, each a third of the icon wide and the full icon tall, with
                // a one-third gap around the scan area's center. In a 1000x600 view the icon is 60
                // px, and the bars span center-30 to center-10 and center+10 to center+30. The
                // stroke paint draws them as outlines.
                float pauseIconSize = Math.min(getHeight(), getWidth()) / 10.f;
                canvas.drawRect(rect.left + rect.width() / 2 - pauseIconSize / 2, rect.top + rect.height() / 2 - pauseIconSize / 2, rect.left + rect.width() / 2 - pauseIconSize / 2 + pauseIconSize / 3, rect.top + rect.height() / 2 - pauseIconSize / 2 + pauseIconSize, paint);
                canvas.drawRect(rect.left + rect.width() / 2 + pauseIconSize / 6, rect.top + rect.height() / 2 - pauseIconSize / 2, rect.left + rect.width() / 2 + pauseIconSize / 6 + pauseIconSize / 3, rect.top + rect.height() / 2 - pauseIconSize / 2 + pauseIconSize, paint);
                return;
            }
        }


        // Bit 0x1 gives a horizontal center line and 0x2 a vertical one; 0x4 gives both of these
        // plus the two diagonals, each inset by 2 px.
        if ((direction & 0x1) > 0 || ((direction & 0x4) > 0)) {
            float lineH = rect.top + rect.height() / 2;
            canvas.drawLine(rect.left, lineH, rect.right, lineH, paint);
        }

        if ((direction & 0x2) > 0 || ((direction & 0x4) > 0)) {
            float lineW = rect.width() / 2 + rect.left;
            canvas.drawLine(lineW, rect.top, lineW, rect.bottom - 1, paint);
        }

        if ((direction & 0x4) > 0) {
            canvas.drawLine(rect.left + 2, rect.top + 2, rect.right - 2, rect.bottom - 2, paint);
            canvas.drawLine(rect.right - 2, rect.top + 2, rect.left + 2, rect.bottom - 2, paint);
        }
    }
}
