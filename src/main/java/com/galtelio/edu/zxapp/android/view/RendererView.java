/*
 * Custom view that collects pen strokes and draws each one as connected line segments. addStrokes
 * appends strokes and grows maxX and maxY, the largest paper coordinates seen so far. onDraw uses
 * those bounds to pick one uniform scale, so every stroke fits. setScreenSize supplies a fallback
 * size for when the view has not been measured yet. Both setters invalidate, so each change
 * triggers a redraw.
 */
package com.galtelio.edu.zxapp.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kr.neolab.sdk.ink.structure.Dot;
import kr.neolab.sdk.ink.structure.Stroke;

/**
 * 画出笔迹。点的坐标是纸面坐标，按所有笔迹的范围等比缩放到视图里（视图还没量好时按屏幕大小）。
 * 笔画粗细随压力变化。
 */
public class RendererView extends View {

    /** 压力的最大值 */
    private static final float MAX_PRESSURE = 1023f;

    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final Paint paint = new Paint();
    private int screenWidth;
    private int screenHeight;
    /** 纸面坐标的范围 */
    private float maxX;
    private float maxY;

    public RendererView(Context context) {
        super(context);
        init();
    }

    public RendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setBackgroundColor(Color.WHITE);
    }

    public void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        invalidate();
    }

    public void addStrokes(Stroke[] newStrokes) {
        // The bounds only grow, so adding strokes can shrink the drawing but never enlarge it.
        // newStrokes must not be null.
        for (Stroke stroke : newStrokes) {
            strokes.add(stroke);
            for (Dot dot : stroke.getDots()) {
                maxX = Math.max(maxX, dot.x);
                maxY = Math.max(maxY, dot.y);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero bound would make the scale divide by zero, so an empty view, or strokes lying
        // entirely on an axis, draws nothing.
        if (strokes.isEmpty() || maxX <= 0 || maxY <= 0) {
            return;
        }
        int width = getWidth() > 0 ? getWidth() : screenWidth;
        int height = getHeight() > 0 ? getHeight() : screenHeight;
        // Example: bounds of 500 by 800 in a 1000 by 1000 view give min(2.0, 1.25) = 1.25, so y
        // fills the height and x keeps the same ratio.
        float scale = Math.min(width / maxX, height / maxY);
        // 2 dp in pixels; pressure then scales this from half to one and a half times.
        float baseWidth = 2 * getResources().getDisplayMetrics().density;

        for (Stroke stroke : strokes) {
            paint.setColor(stroke.getColor());
            List<Dot> dots = stroke.getDots();
            for (int i = 0; i < dots.size(); i++) {
                Dot dot = dots.get(i);
                // The first dot pairs with itself, giving a zero-length segment that the round cap
                // draws as a dot, so a single-dot stroke stays visible.
                Dot prev = i > 0 ? dots.get(i - 1) : dot;
                // Example at density 2: the base is 4 px; pressure 0 gives 2 px, and 1023 or more
                // gives 6 px. Each segment takes the width of its end dot.
                paint.setStrokeWidth(baseWidth * (0.5f + Math.min(dot.pressure, MAX_PRESSURE) / MAX_PRESSURE));
                canvas.drawLine(prev.x * scale, prev.y * scale, dot.x * scale, dot.y * scale, paint);
            }
        }
    }
}
