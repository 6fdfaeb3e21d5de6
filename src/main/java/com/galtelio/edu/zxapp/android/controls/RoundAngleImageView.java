/*
 * Displays an image with its four corners cut into elliptical arcs, optionally shown in grayscale.
 * draw renders the normal view into an offscreen ARGB bitmap, erases one corner region at a time
 * with a DST_OUT mask paint, and copies the result onto the real canvas. roundWidth and
 * roundHeight are the corner's horizontal and vertical radii in pixels. Grayscale is applied as a
 * color filter while a drawable is being set, so only drawables assigned after setIsgray(true) are
 * affected.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 
 * 用于显示圆角图片，四个角按roundWidth/roundHeight裁掉，可选灰度显示。
 * 
 */
public class RoundAngleImageView extends ImageView {

    /**
     * Horizontal corner radius in pixels, default 50; the setters don't invalidate, so a new value
     * appears on the next draw.
     */
    private int    roundWidth  = 50;
    private int   roundHeight = 50;
    private Paint maskPaint;
    private Paint bitmapPaint;

    private boolean grayscale;

    public void setRoundHeight(int roundHeight) {
        this.roundHeight = roundHeight;
    }

    public void setRoundWidth(int roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setIsgray(boolean isgray) {
        this.grayscale = isgray;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (grayscale && drawable != null) {
            // Saturation 0 turns the matrix into grayscale; the filter is set on the passed
            // drawable object itself.
            ColorMatrix mx = new ColorMatrix();
            mx.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mx);
            drawable.setColorFilter(filter);
        }
        super.setImageDrawable(drawable);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable d) {
        if (grayscale && d != null) {
            ColorMatrix mx = new ColorMatrix();
            mx.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mx);
            d.setColorFilter(filter);
        }
        super.setBackgroundDrawable(d);
    }

    /**
     * attrs goes only to the superclass; initPaints does not read it.
     */
    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context, attrs);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);
        maskPaint.setAntiAlias(true);
        // DST_OUT clears destination pixels wherever the mask is opaque, leaving transparency;
        // only the paint's alpha matters, not its white color.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        bitmapPaint = new Paint();
        // A null xfermode gives normal source-over blending when the finished bitmap is copied.
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing offscreen confines the erasing to this view's own pixels rather than what lies
        // beneath it; a zero width or height makes Bitmap.createBitmap throw, so the view needs a
        // laid-out size.
        Bitmap tmpBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(tmpBitmap);
        super.draw(tmpCanvas);

        drawTopLeftCorner(tmpCanvas);
        drawTopRightCorner(tmpCanvas);
        drawBottomLeftCorner(tmpCanvas);
        drawBottomRightCorner(tmpCanvas);

        canvas.drawBitmap(tmpBitmap, 0, 0, bitmapPaint);
        tmpBitmap.recycle();
    }

    /** 绘制左上角圆角矩形 */
    private void drawTopLeftCorner(Canvas canvas) {
        // Traces the area outside the arc: down the left edge to (0,0), across to (roundWidth,0),
        // then along an ellipse with a 2*roundWidth by 2*roundHeight box, -90 sweeping -90
        // degrees; with 50/50 the box is (0,0,100,100), running from (50,0) to (0,50).
        Path path = new Path();
        path.moveTo(0, roundHeight);
        path.lineTo(0, 0);
        path.lineTo(roundWidth, 0);
        path.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    /** 绘制右上角圆角矩形 */
    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), roundHeight);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - roundWidth, 0);
        // Runs from the top point of the ellipse (-90 degrees) clockwise to its right point at
        // (width, roundHeight), where the path began.
        path.arcTo(new RectF(getWidth() - roundWidth * 2, 0, getWidth(), roundHeight * 2), -90, 90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    /** 绘制左下角圆角矩形 */
    private void drawBottomLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - roundHeight);
        path.lineTo(0, getHeight());
        path.lineTo(roundWidth, getHeight());
        // Runs from the ellipse's bottom point (roundWidth, height) to its left point (0, height -
        // roundHeight).
        path.arcTo(new RectF(0, getHeight() - roundHeight * 2, roundWidth * 2, getHeight()), 90, 90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    /** 绘制右下角圆角矩形 */
    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - roundWidth, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - roundHeight);
        // Runs from the right point (width, height - roundHeight) to the bottom point (width -
        // roundWidth, height).
        path.arcTo(new RectF(getWidth() - roundWidth * 2, getHeight() - roundHeight * 2, getWidth(), getHeight()), 0, 90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

}
