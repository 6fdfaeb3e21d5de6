/*
 * Moves a view once around a circle of the given radius over one animation run.
 * applyTransformation turns the interpolated time into a whole-degree angle, computeOffset turns
 * that angle into an x/y offset from a centre, and the result is applied as a translation, so the
 * path starts and ends at the view's own position.
 */
package com.galtelio.edu.zxapp.android.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class OrbitAnimation extends Animation {

    private int radius;

    public OrbitAnimation(final int radius) {
        this.radius = radius;
    }

    @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Starting at 180 and folding values above 360 back down makes t=0 give 180 and t=1 give
        // 540-360=180, so the view finishes where it began.
        float angle = 180 + interpolatedTime * 360;
        int degrees = (int)(angle > 360 ? angle - 360 : angle);
        int[] xy = computeOffset(degrees, radius, 0, 0);
        // At 180 the offset is (0, radius), so subtracting radius leaves the view at rest there,
        // with the circle's centre radius pixels above it.
        t.getMatrix().setTranslate(xy[0], xy[1]-radius);
    }

    /**
     * Angle 0 points straight up from (c0, r0) and angles grow clockwise on screen, where y points
     * down; each quadrant works on an angle below 90 and the casts truncate toward zero, so r=100
     * at 45 gives (70, -70).
     */
    public int[] computeOffset(int angle, int r, int c0, int r0) {

        int y = r0;
        int x = c0;

        if(angle == 0) {
              y = y - r;
        }
        else if(angle == 90) {
            x = x + r;
        }
        else if(angle == 180) {
            y = y + r;
        }
        else if(angle == 270) {
            x = x - r;
        }
        else if(angle == 360) {
              y = y - r;
        }
        else if(angle > 360) {
            y = y - r;
        }
        else if(angle > 0 && angle < 90) {
            x = (int) ((c0 + r * Math.sin(angle * Math.PI/180)));
            y = (int) ((r0 - r * Math.cos(angle * Math.PI/180)));
        }
        else if(angle > 90 && angle < 180) {
            angle = 180 -angle;
            x = (int) ((c0 + r * Math.sin(angle * Math.PI/180)));
            y = (int) ((r0 + r * Math.cos(angle * Math.PI/180)));
        }
        else if(angle > 180 && angle < 270) {
            angle = 270 - angle;
            x = (int) ((c0 - r * Math.cos(angle * Math.PI/180)));
            y = (int) ((r0 + r * Math.sin(angle * Math.PI/180)));
        }
        else if(angle > 270 && angle < 360) {
            angle = 360 - angle;
            x = (int) ((c0 - r * Math.sin(angle * Math.PI/180)));
            y = (int) ((r0 - r * Math.cos(angle * Math.PI/180)));
        }
        else {
            // negative angles fall back to the origin
            y = 0;
            x = 0;
        }
        return new int[]{x,y};
    }

}
