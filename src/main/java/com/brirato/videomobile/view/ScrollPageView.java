/*
 * Lays its children side by side, each one full page wide, and lets a horizontal drag move between
 * them. onInterceptTouchEvent takes a drag once it passes the touch slop. onTouchEvent then
 * scrolls with the finger and, on release, picks a page from the fling speed or the nearest page.
 * snapToScreen starts the Scroller, computeScroll moves the view each frame, and
 * OnViewChangeListener hears of each page change.
 */
package com.brirato.videomobile.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页视图：子视图一页一个并排，手指左右滑动翻页，翻到一页时通知OnViewChangeListener
 */
public class ScrollPageView extends ViewGroup {
	/**
	 * In pixels per second, since velocity is computed per 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int curScreen = 0;//当前页
	private float lastMotionX;
	private float downX;
	private int touchSlop;
	private OnViewChangeListener onViewChangeListener;

	public ScrollPageView(Context context) {
		super(context);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		onViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is measured with the group's own specs, so each page is full size.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans x from i*width: at width 480, page 2 covers 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Keeps the current page in view after a relayout.
		scrollTo(curScreen * width, 0);
	}

	/**
	 * 翻到第whichScreen页
	 */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in ms equals the distance in pixels: 240 px of travel takes 240 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		// The listener fires only when the page actually changes.
		if (whichScreen != curScreen) {
			curScreen = whichScreen;
			if (onViewChangeListener != null) {
				onViewChangeListener.OnViewChange(curScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Keeps drawing, and so calling computeScroll again, until the Scroller finishes.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = lastMotionX = event.getX();
		}
		// lastMotionX is set at DOWN, so once a drag is taken the first MOVE scrolls from the
		// point where the finger went down.
		return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Follows the finger with no limit at the edges; snapToScreen clamps the page on
			// release.
			scrollBy((int) (lastMotionX - x), 0);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// A positive velocity is a swipe to the right, which goes back one page.
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(curScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(curScreen + 1);
			} else {
				// Nearest page: at width 480 and scrollX 1000, (1000 + 240) / 480 gives page 2.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps coming here.
		return true;
	}
}
