/*
 * A two-state switch: a toggle image drawn over a background image slides sideways in 300 ms.
 * Touches on either child pass through onTouch into a GestureDetector, whose tap, long press and
 * fling callbacks flip the state through on or off. Those two methods alone start the animations
 * and notify the listener, and setChecked and initAttrs reuse them. initView must run before
 * initAnimation, which reads the drawables that initView loads.
 */
package com.brirato.videomobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirato.videomobile.R;

public class SwitchButton extends RelativeLayout implements
		GestureDetector.OnGestureListener, View.OnTouchListener {
	private static final int MIN_OFFSET = 0;
	private Context context;
	private Drawable toggle_drawable, image_drawable;
	private ImageView toggle_btn,image_btn;
	private TranslateAnimation switch_on, switch_off;
	private boolean isChecked = false;
	private GestureDetector gestureDetector;
	private LayoutParams toggle_params;
	private OnCheckedChangeListener checkedChangeImpl;

	/**
	 * Interface definition for a callback to be invoked when a switch button is
	 * toggled.
	 */
	public interface OnCheckedChangeListener {
		/**
		 * Called when the checked state of a switch button has changed.
		 * 
		 * @param isChecked
		 *            The new checked state of switch button.
		 */
		public void checkedChange(boolean isChecked);
	}

	public SwitchButton(Context context) {
		super(context);
		this.context = context;
		initView();
		initAnimation();
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
		initAnimation();
		initAttrs(context, attrs);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
		initAnimation();
		initAttrs(context, attrs);
	}

	/**
	 * Get attributes
	 * */
	public void initAttrs(Context context, AttributeSet attrs) {
		// Applies the isCheck attribute, false by default, through on or off so the toggle is put
		// in place. No listener is registered yet, so the exception from the listener call is
		// caught.
		TypedArray tar = context.obtainStyledAttributes(attrs,
				R.styleable.switchbutton);
		isChecked = tar.getBoolean(R.styleable.switchbutton_isCheck, false);
		tar.recycle();
		if (!isChecked)
			off();
		else
			on();
	}

	private void initView() {
		gestureDetector = new GestureDetector(context, this);
		image_drawable = getContext().getResources().getDrawable(R.drawable.bg);
		toggle_drawable = getContext().getResources().getDrawable(R.drawable.toggle);
		toggle_btn = new ImageView(getContext());
		toggle_btn.setImageResource(R.drawable.toggle);
		toggle_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		toggle_btn.setLayoutParams(toggle_params);
		image_btn = new ImageView(getContext());
		image_btn.setImageDrawable(image_drawable);
		toggle_btn.setOnTouchListener(this);
		toggle_btn.setLongClickable(true);
		image_btn.setOnTouchListener(this);
		image_btn.setLongClickable(true);
		// The background is added first, so the toggle, added second, is drawn above it.
		addView(image_btn);
		addView(toggle_btn);
	}

	private void initAnimation() {
		// The slide distance is background width minus toggle width, for example 100 - 40 = 60 px,
		// carrying the toggle from the left edge to the right edge. Fill-after keeps it at the end
		// position.
		switch_on = new TranslateAnimation(0, image_drawable.getIntrinsicWidth()-toggle_drawable.getIntrinsicWidth(), 0, 0);		
		switch_on.setDuration(300);
		switch_on.setFillAfter(true);
		
		switch_off = new TranslateAnimation(image_drawable.getIntrinsicWidth()-toggle_drawable.getIntrinsicWidth(), 0, 0, 0);
		switch_off.setDuration(300);
		switch_off.setFillAfter(true);
	}

	/**
	 * Register a callback to be invoked when the checked state of switch button
	 * is changed.
	 * 
	 * @param listener
	 *            Listener to attach to the listen for checked state changes.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.checkedChangeImpl = listener;
	}

	public void setChecked(boolean checked) {
		// Only a real change does anything; on and off already set isChecked and fire the
		// listener.
		if (isChecked != checked) {
			if (isChecked)
				off();
			else
				on();
			isChecked = checked;
		}
	}

	public boolean getChecked() {
		return isChecked;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Super measures the children, then the switch's own size is fixed to the background's
		// intrinsic size, whatever the parent's specs.
		setMeasuredDimension(image_drawable.getIntrinsicWidth(), image_drawable.getIntrinsicHeight());
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isLongClick = false;
		if (v == toggle_btn || v == image_btn)
			isLongClick = gestureDetector.onTouchEvent(event);
		return isLongClick;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the down event, so the detector keeps getting the rest of the
		// gesture and can report taps, flings and long presses.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		Log.d("onFling", "onFling: " + isChecked + " " + (e1.getX() - e2.getX()));
		// MIN_OFFSET is 0, so any horizontal movement toggles, in either direction. For example,
		// down at x 50 and up at x 20 gives 30 and flips the state.
		if (e1.getX() - e2.getX() != MIN_OFFSET) {
			if (isChecked)
				off();
			else
				on();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (isChecked)
			off();
		else
			on();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (isChecked)
			off();
		else
			on();
		return false;
	}

	private void on() {
		toggle_btn.startAnimation(switch_on);
		isChecked = true;
		try {
			// Any RuntimeException is swallowed, including the NullPointerException when no
			// listener is set, so the state change still stands.
			checkedChangeImpl.checkedChange(isChecked);
		} catch (RuntimeException e) {
		}
	}

	private void off() {
		toggle_btn.startAnimation(switch_off);
		isChecked = false;
		try {
			checkedChangeImpl.checkedChange(isChecked);
		} catch (RuntimeException e) {
		}
	}
}
