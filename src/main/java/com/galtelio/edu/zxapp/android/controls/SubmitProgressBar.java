/*
 * Draws a circular progress indicator with text in the middle. The layers are a faint gray disc, a
 * white disc just inside it, a pie wedge from 12 o'clock clockwise in proportion to progress/max,
 * and a light radial-gradient disc that covers the wedge's middle so only a ring shows. onDraw
 * recomputes the angle from max and progress on every pass, so setProgress and setText only need
 * to invalidate.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 圆形进度条，中间显示文字
 * 
 */
public class SubmitProgressBar extends View {

	private Paint trackPaint, innerPaint, centerPaint, progressPaint;
	/**
	 * Degrees of the wedge; capped at 360 but not bounded below.
	 */
	private int sweepAngle;
	// 最大进度
	private int max;
	// 当前进度
	private int progress;
	// 要显示的文字
	private String text = "0";
	// 进度区域颜色
	private String progressColor = "#48A0DC";

	public SubmitProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public SubmitProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public void updateSweepAngle() {
		// Example: max 200 and progress 50 give 1.8 * 50 = 90, a quarter circle; with max 0 and
		// any positive progress the quotient is infinite and the result caps at 360.
		sweepAngle = (int) (360f / max * progress);
		if (sweepAngle >= 360) {
			sweepAngle  = 360;
		}
		invalidate();
	}

	private void initPaints() {

		// 背景圆画笔
		trackPaint = new Paint();
		trackPaint.setColor(getResources().getColor(
				android.R.color.darker_gray));
		trackPaint.setAntiAlias(true);
		trackPaint.setAlpha(15);
		// 中心圆画笔
		innerPaint = new Paint();
		innerPaint.setColor(getResources().getColor(android.R.color.white));
		innerPaint.setAntiAlias(true);
		// 渐变中圆
		centerPaint = new Paint();
		centerPaint.setColor(Color.parseColor("#FAFAFA"));
		centerPaint.setAntiAlias(true);
		// 进度圆区域画笔
		progressPaint = new Paint();
		progressPaint.setColor(Color.parseColor(progressColor));
		progressPaint.setAntiAlias(true);
		// progressPaint also draws the center text, so the text uses the progress color at 22sp in
		// fake bold.
		progressPaint.setTextSize(spToPx(22));
		progressPaint.setFakeBoldText(true);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int rimPadding = 2;
		int ringWidth = 5;
		int cx = getMeasuredWidth() / 2;// 圆心坐标
		int cy = getMeasuredHeight() / 2;// 圆心坐标
		// The radius comes from the width only, while cy comes from the height.
		int RingRadius = getMeasuredWidth() / 2;

		// The inner disc is 14dp smaller in radius than the outer one, which leaves the visible
		// ring band.
		int innerRadius = RingRadius - dpToPx(7 * 2);

		int rimSize = dpToPx(ringWidth);

		// Insets the wedge by half of 5dp; at density 2, rimSize is 10px and the inset is 5px.
		int rectangleSize = rimSize / 2;

		updateSweepAngle();

		// 底部背景颜色
		canvas.drawCircle(cx, cy, RingRadius, trackPaint);
		// The 2dp gap leaves the gray disc showing as a thin rim.
		canvas.drawCircle(cx, cy, RingRadius - dpToPx(rimPadding), innerPaint);
		// useCenter true makes a filled pie slice; -90 puts the start at the top.
		canvas.drawArc(new RectF(rectangleSize, rectangleSize, getMeasuredWidth()
				- rectangleSize, getMeasuredHeight() - rectangleSize), -90,
				sweepAngle, true, progressPaint);

		// The gradient runs from #F5F5F5 at the center to #FBFBFB at innerRadius; MIRROR only
		// matters beyond that radius, which the disc doesn't reach.
		Shader mShader = new RadialGradient(cx, cy, innerRadius,
				new int[] { Color.parseColor("#F5F5F5"),
						Color.parseColor("#FBFBFB") }, null, Shader.TileMode.MIRROR);

		centerPaint.setShader(mShader);
		canvas.drawCircle(cx, cy, innerRadius, centerPaint);

		Rect bound = new Rect();
		progressPaint.getTextBounds(text, 0, text.length(), bound);
		// The bounds are relative to the text origin, so subtracting their center from the view's
		// center puts the text box at the middle and yPos at its baseline.
		int xPos = (getWidth() / 2) - bound.centerX();
		int yPos = (getHeight() / 2) - bound.centerY();

		canvas.drawText(text, xPos, yPos, progressPaint);

	}

	/**
	 * dp 转 px
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * sp 转 px
	 */
	private int spToPx(int sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Doesn't invalidate; the new max shows on the next draw.
	 */
	public void setMax(int max) {
		this.max = max;
	}

	public int getMax() {
		return max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for a string it can't parse; the new color
	 * also changes the text.
	 */
	public void setProgressColor(String pProgressColor) {
		if (progressPaint != null) {
			this.progressColor = pProgressColor;
			progressPaint.setColor(Color.parseColor(pProgressColor));
		}
	}

	public int getProgress() {
		return progress;
	}

	public String getText() {
		return text;
	}

	/**
	 * A null text would make onDraw fail when it calls text.length().
	 */
	public void setText(String text) {
		this.text = text;
		invalidate();
	}

}
