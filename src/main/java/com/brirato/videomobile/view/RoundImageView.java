/*
 * Draws the image as a circle inside two optional rings, replacing ImageView's own drawing. onDraw
 * paints the outer ring, then the inner ring, with each step taking borderThickness off the
 * radius, then fills what remains with the image through a centre-cropping BitmapShader. The
 * thickness and colours come from the roundedimageview attributes, and setOutsideColor changes the
 * outer ring later.
 */
package com.brirato.videomobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brirato.videomobile.R;

/**
 * 圆形头像: the image clipped to a circle inside an outer and an inner ring, each
 * border_thickness wide (no rings when the thickness is 0). The outer ring shows online state.
 */
public class RoundImageView extends ImageView {
	private int borderThickness = 0;
	private int outsideColor = 0;
	private int insideColor = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();

	/**
	 * Without attributes the thickness is 0, so no rings are drawn.
	 */
	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		outsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		insideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		a.recycle();
	}

	/** 外圈颜色: white offline, green online. */
	public void setOutsideColor(int color) {
		outsideColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth(), h = getHeight();
		// super.onDraw is never called, so ImageView's scale type and padding play no part in the
		// result.
		if (drawable == null || w == 0 || h == 0) {
			return;
		}
		float cx = w / 2f, cy = h / 2f;
		float radius = Math.min(w, h) / 2f;
		if (borderThickness > 0) {
			paint.setShader(null);
			paint.setColor(outsideColor);
			canvas.drawCircle(cx, cy, radius, paint);
			// Example: a 100x80 view with thickness 4 gives an outer ring of radius 40, an inner
			// ring of 36, and an image of radius 32.
			radius -= borderThickness;
			paint.setColor(insideColor);
			canvas.drawCircle(cx, cy, radius, paint);
			radius -= borderThickness;
		}
		Bitmap bitmap = toBitmap(drawable, w, h);
		// Borders as thick as the radius leave no room for the image.
		if (radius <= 0 || bitmap == null) {
			return;
		}
		// centre-crop the bitmap onto the circle
		float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setShader(null);
	}

	private Bitmap toBitmap(Drawable drawable, int w, int h) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Other drawables are drawn into a new bitmap at every onDraw, at their own size, or at
		// the view's size when they report none.
		int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
		int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
		Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bw, bh);
		drawable.draw(canvas);
		return bitmap;
	}
}
