/*
 * Draws three circular icons joined by two horizontal bars, each bar filled in proportion to a
 * progress value from 0 to 100. onMeasure sizes each bar so that one bar plus the two icons around
 * it spans the parent width minus a margin on each side. This makes the view roughly twice the
 * parent's width, so it can be shifted left to show its second half. The phase decides which icons
 * take the progress colour (pen from 1, phone from 2, robot from 3), and the error flag swaps both
 * the fill colour and the icon drawables. Positions are recomputed on every draw from the measured
 * height and the pixel sizes.
 */
package com.galtelio.edu.zxapp.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.util.DisplayUtils;

/**
 * 上传-提交进度条
 */
public class UploadSubmitProgressView extends View {
    private int iconSize = 40;      // 指示图标半径
    /**
     * Starts at 400 but is overwritten in onMeasure from the parent width; unlike the other sizes
     * it is never converted from dp.
     */
    private int barLength = 400;    // 进度条长度
    private int barHeight = 25;     // 进度条高度
    private int strokeWidth = 5;    // 图标与进度条的重叠宽度
    private int margin = 20;        // 边距
    private int firstProgress;      // 第一段进度
    private int secondProgress;     // 第二段进度
    private boolean drawThirdlyImage = true;     // 是否绘制小机器人
    private boolean error;          // 是否错误状态
    /**
     * Starts at 0; drawing only compares it against 1, 2 and 3.
     */
    private int phase = 0;          // 阶段标志

    private Paint progressPaint;
    private Paint errorPaint;
    private Paint trackPaint;

    public UploadSubmitProgressView(Context context) {
        super(context);
        init(context);
    }

    public UploadSubmitProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UploadSubmitProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Converts the dp defaults to pixels once per construction; each constructor calls this
        // exactly once.
        iconSize = DisplayUtils.dpToPx(context, iconSize);
        strokeWidth = DisplayUtils.dpToPx(context, strokeWidth);
        margin = DisplayUtils.dpToPx(context, margin);
        barHeight = DisplayUtils.dpToPx(context, barHeight);

        trackPaint = new Paint();
        trackPaint.setColor(Color.parseColor("#E8E8E8"));
        trackPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(Color.parseColor("#44B77E"));
        progressPaint.setAntiAlias(true);

        errorPaint = new Paint();
        errorPaint.setColor(Color.parseColor("#E49682"));
        errorPaint.setAntiAlias(true);
    }

    public void setDrawThirdlyImage(boolean drawThirdlyImage) {
        this.drawThirdlyImage = drawThirdlyImage;
    }

    /**
     * Unlike the other setters this does not invalidate, so a phase change shows only on the next
     * redraw, e.g. one triggered by a progress setter.
     */
    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void setError(boolean error) {
        this.error = error;
        invalidate();
    }

    public void setFirstProgress(int progress) {
        this.firstProgress = progress;
        invalidate();
    }

    public void setSecondProgress(int progress) {
        this.secondProgress = progress;
        invalidate();
    }

    /**
     * 进度条滑动需要移动的距离
     */
    protected int getMoveDistance() {
        // Negative distance between neighbouring icon centres, which is also the gap between the
        // two bars' left edges: 2·iconSize + barLength − 2·strokeWidth. For example, iconSize 80,
        // barLength 700 and strokeWidth 10 give −840.
        return -(barLength + iconSize * 2 - strokeWidth * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getMeasuredHeight();

        int[] icons = new int[3];
        int[][] bars = new int[2][];

        // 确定第一个图标位置
        int firstIconLeft = margin + iconSize;
        // Used as the y centre and radius of every circle, filling the view height of 2·iconSize;
        // it is also added as an x offset for the second and third icons.
        int iconCenter = iconSize;
        icons[0] = firstIconLeft;

        // 确定第一段进度条的位置
        int bar1Left = firstIconLeft + iconSize - strokeWidth;
        int bar1Top = (height - barHeight) / 2;
        int bar1Right = bar1Left + barLength;
        int bar1Bottom = bar1Top + barHeight;
        bars[0] = new int[]{bar1Left, bar1Top, bar1Right, bar1Bottom};

        // 确定第二个图标位置
        icons[1] = iconCenter + bar1Right - strokeWidth;

        // 确定第二段进度条的位置
        int bar2Left = bar1Right + iconSize * 2 - strokeWidth * 2;
        int bar2Top = (height - barHeight) / 2;
        int bar2Right = bar2Left + barLength;
        int bar2Bottom = bar2Top + barHeight;
        bars[1] = new int[]{bar2Left, bar2Top, bar2Right, bar2Bottom};

        // 确定第三个图标位置
        icons[2] = iconCenter + bar2Right - strokeWidth;

        drawAll(canvas, icons, bars);
    }

    private void drawAll(Canvas canvas, int[] icons, int[][] bars) {
        // Bars are painted first so the circles painted after them cover the overlapping bar ends.
        drawFirstBar(canvas, bars[0][0], bars[0][1], bars[0][2], bars[0][3]);
        drawSecondBar(canvas, bars[1][0], bars[1][1], bars[1][2], bars[1][3]);
        drawPenIcon(canvas, icons[0], iconSize);
        drawPhoneIcon(canvas, icons[1], iconSize);
        drawRobotIcon(canvas, icons[2], iconSize);
    }

    private int selectByError(int normalResId, int errorResId) {
        return error ? errorResId : normalResId;
    }

    private Paint getPaint() {
        return error ? errorPaint : progressPaint;
    }

    /**
     * 绘制第一段进度条
     */
    private void drawFirstBar(Canvas canvas, int left, int top, int right, int bottom) {
        drawBar(canvas, left, top, right, bottom, firstProgress);
    }

    private void drawSecondBar(Canvas canvas, int left, int top, int right, int bottom) {
        drawBar(canvas, left, top, right, bottom, secondProgress);
    }

    /**
     * 绘制整段进度条
     */
    private void drawBar(Canvas canvas, int left, int top, int right, int bottom, int progress) {
        RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawRect(rectF, trackPaint);

        if (progress > 0) {
            Paint paint = getPaint();
            // Fill width rounds up: a 700 px bar at progress 37 gives ceil(7.0 × 37) = 259 px, and
            // progress 100 fills the whole width.
            int progressRight = (int) Math.ceil((right - left) / 100.0f * progress) + left;
            RectF progressF = new RectF(left, top, progressRight, bottom);
            canvas.drawRect(progressF, paint);
        }
    }

    /**
     * 绘制钢笔图标
     */
    private void drawPenIcon(Canvas canvas, int cx, int cy) {
        // Coloured once phase reaches 1, grey track paint before that; the drawable follows only
        // the error flag.
        Paint paint = phase >= 1 ? getPaint() : trackPaint;
        int resId = selectByError(R.drawable.ico_pen_g, R.drawable.ico_pen_r);
        drawIcon(canvas, cx, cy, paint, resId);
    }

    /**
     * 绘制小手机图标
     */
    private void drawPhoneIcon(Canvas canvas, int cx, int cy) {
        Paint paint = phase >= 2 ? getPaint() : trackPaint;
        int resId = selectByError(R.drawable.ico_mphone_g, R.drawable.ico_mphone_r);
        drawIcon(canvas, cx, cy, paint, resId);
    }

    /**
     * 绘制小机器人图标
     */
    private void drawRobotIcon(Canvas canvas, int cx, int cy) {
        // A resource id of 0 skips the drawable so only the circle is drawn; playFinishAnimation
        // turns the drawable off this way.
        int resId = drawThirdlyImage ? selectByError(R.drawable.ico_robot_g, R.drawable.ico_robot_r) : 0;
        Paint paint = phase >= 3 ? getPaint() : trackPaint;
        drawIcon(canvas, cx, cy, paint, resId);
    }

    /**
     * 绘制圆形图标
     */
    private void drawIcon(Canvas canvas, int cx, int cy, Paint paint, int resId) {
        // The second argument doubles as the radius, so each icon is a circle of radius iconSize
        // touching the top and bottom of the view.
        canvas.drawCircle(cx, cy, cy, paint);
        if (resId > 0) {
            // The bitmap is decoded on every draw and recycled right after drawing.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Centres the bitmap in the circle's square: with radius 80 and a 60 px bitmap, left
            // and top are both 50, so it is drawn at x = cx − 30, y = 50.
            int left = (cy * 2 - width) / 2;
            int top = (cy * 2 - height) / 2;
            canvas.drawBitmap(bitmap, cx - cy + left, top, paint);
            bitmap.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Needs a parent that has already been measured. The requested specs are ignored. In the
        // parent's first measure its width is still 0, so a new layout is asked for once it has one.
        ViewGroup parent = (ViewGroup) getParent();
        int parentWidth = parent.getMeasuredWidth();
        if (parentWidth == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
        // With parent width W, barLength = W − 4·iconSize − 2·margin + 2·strokeWidth, so first
        // icon, first bar and second icon span W minus a margin each side. E.g. W 1080, iconSize
        // 80, margin 40 and strokeWidth 10 give barLength 700, the second icon's right edge at
        // 1040, and a total width of 480 + 40 + 1400 = 1920.
        int width = iconSize * 2 * 3 + margin + (parentWidth - iconSize * 2 * 2 - margin * 2 + strokeWidth * 2) * 2;
        int height = iconSize * 2;
        // Written during measure so onDraw and getMoveDistance use the width-based length; before
        // the first measure they see the default.
        barLength = parentWidth - iconSize * 2 * 2 - margin * 2 + strokeWidth * 2;

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public int getPhase() {
        return phase;
    }

    public int getFirstProgress() {
        return firstProgress;
    }

    public int getSecondProgress() {
        return secondProgress;
    }
}
