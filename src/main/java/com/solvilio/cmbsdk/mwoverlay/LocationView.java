/*
 * Draws outlines of detected code locations over the camera preview and then fades them out.
 * setLocations turns preview coordinates into view pixels in three steps: it mirrors them by
 * display rotation and camera facing, scales them, and in portrait also turns them a quarter. It
 * then starts a 500 ms fade whose end hides the view. onDraw joins each group of four points into
 * a closed outline using the static location-line styling.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.solvilio.cmbsdk.camera.CameraController;

class LocationView extends View {
    private final MWOverlay overlay;
    private final Paint paint;
    private PointF[] locations;

    public LocationView(MWOverlay overlay, Context context) {
        super(context);
        this.overlay = overlay;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        setDrawingCacheEnabled(true);
        // Stays hidden until the first setLocations call.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Stops any running fade and detaches it, so a new fade starts without the old one still
     * attached.
     */
    void cancelFadeAnimation()
    {
        Animation animation = getAnimation();
        if (animation != null)
        {
            animation.cancel();
            setAnimation(null);
        }
    }

    /**
     * Does nothing when isLocationLineVisible is false. The points in pt are left unchanged.
     * While the view has no display, locations stay null and nothing is drawn.
     */
    void setLocations(PointF[] pt, int previewWidth, int previewHeight) {
        if (!MWOverlay.isLocationLineVisible) return;

        // Cleared before the display check, so a call made while the view has no display also
        // drops the earlier outlines.
        locations = null;

        setVisibility(View.VISIBLE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraController.useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, info);

        if (getDisplay() != null) {
            int displayRotation = getDisplay().getRotation();
            pt = pt.clone();
            // Rotation 180 or 270 mirrors x for the front camera and both axes for the back
            // camera; any other rotation mirrors only y, and only for the front camera. With
            // previewWidth 640, x 100 becomes 540.
            for (int i = 0; i < pt.length; i++) {
                PointF p = pt[i] = new PointF(pt[i].x, pt[i].y);
                if (displayRotation == Surface.ROTATION_180 || displayRotation == Surface.ROTATION_270) {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        p.x = previewWidth - p.x;
                    } else {
                        p.x = previewWidth - p.x;
                        p.y = previewHeight - p.y;
                    }
                }
                else {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        p.y = previewHeight - p.y;
                    }
                }
            }

            int orientation = getResources().getConfiguration().orientation;
            // In portrait the preview's width runs along the view's height, so the ratios pair the
            // sizes crosswise: a 720x1280 view over a 640x480 preview gives ratioX 1.5 and ratioY
            // 2.
            float ratioX = (float) getWidth() / ((orientation == Configuration.ORIENTATION_PORTRAIT) ? previewHeight : previewWidth);
            float ratioY = (float) getHeight() / ((orientation != Configuration.ORIENTATION_PORTRAIT) ? previewHeight : previewWidth);

            locations = new PointF[pt.length];
            for (int i = 0; i < pt.length; i++) {
                locations[i] = new PointF();
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // With those ratios the point (100, 40) maps to x 720 - 60 = 660 and y 200.
                    locations[i].x = getWidth() - pt[i].y * ratioX;
                    locations[i].y = pt[i].x * ratioY;
                } else {
                    locations[i].x = pt[i].x * ratioX;
                    locations[i].y = pt[i].y * ratioY;
                }
            }

            // Each new set restarts the 500 ms fade; fillAfter holds the view transparent at the
            // end, and the listener then hides it.
            cancelFadeAnimation();
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(alphaAnimation);
            // Requests a redraw so onDraw reads the new locations.
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (locations == null) return;

        paint.setColor(MWOverlay.locationLineColor);
        paint.setAlpha((int) (MWOverlay.locationLineAlpha * 255));
        paint.setStrokeWidth(MWOverlay.locationLineWidth * overlay.density);

        // Integer division skips 1 to 3 trailing points, so eight points give two outlines and an
        // empty array draws nothing.
        for (int i = 0; i < locations.length / 4; i++) {
            canvas.drawLine(locations[0 + i * 4].x, locations[0 + i * 4].y, locations[1 + i * 4].x,
                            locations[1 + i * 4].y, paint);
            canvas.drawLine(locations[1 + i * 4].x, locations[1 + i * 4].y, locations[2 + i * 4].x,
                            locations[2 + i * 4].y, paint);
            canvas.drawLine(locations[2 + i * 4].x, locations[2 + i * 4].y, locations[3 + i * 4].x,
                            locations[3 + i * 4].y, paint);
            canvas.drawLine(locations[3 + i * 4].x, locations[3 + i * 4].y, locations[0 + i * 4].x,
                            locations[0 + i * 4].y, paint);
        }
    }
}
