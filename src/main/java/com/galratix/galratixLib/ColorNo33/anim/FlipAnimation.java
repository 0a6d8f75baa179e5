package com.galratix.galratixLib.ColorNo33.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY) from fromDeg to toDeg, pushed back
 * by depthZ at the edge-on point. reverse turns the other way round (used when flipping back home).
 */
public class FlipAnimation extends Animation {
    private final float fromDeg;
    private final float toDeg;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private Camera camera;

    public FlipAnimation(float fromDeg, float toDeg, float centerX, float centerY, float depthZ, boolean reverse) {
        this.fromDeg = fromDeg;
        this.toDeg = toDeg;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // applyTransformation needs this camera; the framework calls initialize before the first
        // frame.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in time: from 0 to 180 at 0.5 gives 90.
        float degrees = fromDeg + ((toDeg - fromDeg) * interpolatedTime);
        if (reverse) degrees = -degrees;
        final Matrix matrix = t.getMatrix();
        // save and restore keep each frame's translate and rotate from piling up on the camera.
        camera.save();
        // deepest when edge-on (90 or 270 degrees), flat at 0 and 360
        camera.translate(0.0f, 0.0f, depthZ * Math.abs((float) Math.sin(Math.toRadians(degrees))));
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moves the pivot to (centerX, centerY); without both translates the view turns about its
        // left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
