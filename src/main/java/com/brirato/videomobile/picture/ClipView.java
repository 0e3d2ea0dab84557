/*
 * Draws a translucent grey mask over the whole view except a central window spanning 10%–90% of
 * the width and 30%–70% of the height. It then marks the window's four corners with short orange
 * strokes, like a crop frame.
 */
package com.brirato.videomobile.picture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {
	public ClipView(Context context) {
		super(context);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// Integer division sets the window edges; for example, a 1000×2000 view gets a window from
		// x 100 to 900 and y 600 to 1400.
		Paint p = new Paint();
		// ARGB with alpha 0x99 (about 60% opaque), so the content under the mask stays visible.
		p.setColor(0x994F4F4F);

		// 上面
		canvas.drawRect(0, 0, width, height * 3 / 10, p);

		// 左面
		canvas.drawRect(0, height * 3 / 10, width / 10, height * 7 / 10, p);

		// 右面
		canvas.drawRect(width * 9 / 10, height * 3 / 10, width, height * 7 / 10, p);

		// 底部
		canvas.drawRect(0, height * 7 / 10, width, height, p);

		// 四个角
		p.setColor(0x99CD6600);
		p.setStrokeWidth(3F); // 加粗
		// Each corner gets two 30-pixel strokes along the window edges; in the 1000×2000 example,
		// the top-left corner runs from (100, 600) to (130, 600) and to (100, 630).
		canvas.drawLine(width / 10, height * 3 / 10, width / 10 + 30, height * 3 / 10, p);
		canvas.drawLine(width / 10, height * 3 / 10, width / 10, height * 3 / 10 + 30, p);

		// The right-hand corners start 30 px left of the window edge, so their strokes stay inside
		// the window.
		canvas.drawLine(width * 9 / 10 - 30, height * 3 / 10, width * 9 / 10, height * 3 / 10, p);
		canvas.drawLine(width * 9 / 10, height * 3 / 10, width * 9 / 10, height * 3 / 10 + 30, p);

		canvas.drawLine(width / 10, height * 7 / 10 - 30, width / 10, height * 7 / 10, p);
		canvas.drawLine(width / 10, height * 7 / 10, width / 10 + 30, height * 7 / 10, p);

		canvas.drawLine(width * 9 / 10 - 30, height * 7 / 10, width * 9 / 10, height * 7 / 10, p);
		canvas.drawLine(width * 9 / 10, height * 7 / 10 - 30, width * 9 / 10, height * 7 / 10, p);
	}
}
