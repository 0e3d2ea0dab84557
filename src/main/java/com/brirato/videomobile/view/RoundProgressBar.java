/*
 * Draws a progress value as an arc or a filled wedge starting at 12 o'clock, sized by progress
 * over max. The attributes in the constructor override the field defaults. setProgress clamps the
 * value and uses postInvalidate, and onDraw reads it back through a synchronized getter.
 */
package com.brirato.videomobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brirato.videomobile.R;

/**
 * 圆形百分比进度条: an arc (style STROKE) or a wedge (style FILL) from the top, clockwise, with the
 * percentage in the middle when textIsDisplayable. setProgress may be called from any thread.
 */
public class RoundProgressBar extends View {
	/**
	 * Values of the style attribute.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int roundProgressColor = Color.GREEN;
	/**
	 * Default stroke width and text size, in pixels, used when the attributes are absent.
	 */
	private float roundWidth = 5;
	private int textColor = Color.GREEN;
	private float textSize = 15;
	private int max = 100;
	private boolean textIsDisplayable = true;
	private int style = STROKE;
	private int progress;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, roundProgressColor);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, roundWidth);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, textColor);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, textSize);
		max = a.getInteger(R.styleable.RoundProgressBar_max, max);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, textIsDisplayable);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	/** Clamped to [0, max]; redraws through postInvalidate, so a worker thread may call it. */
	public synchronized void setProgress(int progress) {
		// Example: with max 100, 150 is stored as 100 and -5 as 0.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	private synchronized int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int current = getProgress();
		float half = roundWidth / 2;
		// The oval is inset by half the stroke so a thick ring stays inside the view.
		oval.set(half, half, getWidth() - half, getHeight() - half);
		paint.setColor(roundProgressColor);
		paint.setStrokeWidth(roundWidth);
		paint.setStyle(style == FILL ? Paint.Style.FILL : Paint.Style.STROKE);
		// -90 degrees is the top. Progress 25 of max 200 sweeps 45 degrees; for FILL, useCenter
		// turns the arc into a wedge.
		canvas.drawArc(oval, -90, 360f * current / max, style == FILL, paint);
		if (textIsDisplayable && style == STROKE) {
			// Integer percent: 25 of 200 gives 12%. The text is drawn only for STROKE.
			String text = (current * 100 / max) + "%";
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// Moving the baseline down by a third of the text size puts the text roughly at the
			// vertical centre.
			canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + textSize / 3, paint);
		}
	}
}
