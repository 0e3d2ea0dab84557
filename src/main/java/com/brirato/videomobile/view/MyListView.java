/*
 * A ListView with a pull-down refresh header and a letter index drawn along its right edge.
 * Touches that start in the index strip, while the adapter is a RelationsAdapter, go to
 * onIndexTouch for the whole gesture. It turns Y into a letter of LETTERS, scrolls with jumpTo,
 * and dispatchDraw paints the strip and a large overlay letter. Other touches drive the header
 * through DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING by changing its top padding.
 * After onRefresh the caller must call onRefreshComplete to hide the header again.
 */
package com.brirato.videomobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.RelationsAdapter;
import com.brirato.videomobile.common.DateUtils;

import java.util.Date;

/**
 * 好友列表: pull-to-refresh through the `head` header (not a clickable item) and a letter index
 * along the right side that jumps to a letter's group of a RelationsAdapter.
 * The pull is read from touches alone, since RelationsAdapter sets its own OnScrollListener.
 */
public class MyListView extends ListView {

	/**
	 * Called once each time a pull released past the header height reaches REFRESHING.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** finger travel / header travel */
	private static final int RATIO = 3;
	/** the index, in the order RelationsAdapter.getAlpha names the groups */
	private static final String LETTERS = "☆ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Measured header height; a top padding of minus this hides the header completely.
	 */
	private int headHeight;
	private int state = DONE;
	/**
	 * -1 while no pull is being tracked; otherwise the Y where the pull started, taken only while
	 * the first row is visible.
	 */
	private float startY = -1;
	private OnRefreshListener refreshListener;

	private boolean indexShown = true;
	/**
	 * True from a DOWN in the index until UP or CANCEL, so the rest of the gesture stays with the
	 * index even if the finger leaves the strip.
	 */
	private boolean indexTouched = false;
	/**
	 * The touched index position, or -1 when no overlay letter is shown.
	 */
	private int currentLetter = -1;
	/**
	 * Letters that head a group, recomputed at each DOWN in the index.
	 */
	private String groups = "";
	private final float indexWidth;
	private final Paint indexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextView overlay;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = inflater.inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with UNSPECIFIED specs so its height is known here, before any layout pass.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		addHeaderView(headView, null, false);

		float density = getResources().getDisplayMetrics().density;
		// A 20 dp strip, in pixels.
		indexWidth = 20 * density;
		indexPaint.setColor(Color.GRAY);
		indexPaint.setTextAlign(Paint.Align.CENTER);
		// Inflated but never added as a child; dispatchDraw measures, lays out and draws it by
		// hand.
		overlay = (TextView) inflater.inflate(R.layout.overlay, this, false);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** 刷新完成: hides the header and notes the time. */
	public void onRefreshComplete() {
		lastUpdatedTextView.setText(getResources().getString(R.string.main_relations_updatetime)
				+ DateUtils.getSimpleDate(new Date()));
		setState(DONE);
	}

	public void showIndexScroller() {
		indexShown = true;
		invalidate();
	}

	public void hideIndexScroller() {
		indexShown = false;
		indexTouched = false;
		currentLetter = -1;
		invalidate();
	}

	/**
	 * Sets state and updates the header views. RELEASE_TO_REFRESH only turns the arrow and text;
	 * the arrow is already visible because that state is reached only from DONE or
	 * PULL_TO_REFRESH.
	 */
	private void setState(int newState) {
		state = newState;
		switch (state) {
		case DONE:
			headView.setPadding(0, -headHeight, 0, 0);
			// fall through: the header keeps the pull look for next time
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		case RELEASE_TO_REFRESH:
			arrowImageView.setRotation(180);
			tipsTextView.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			// A zero top padding keeps the whole header in view while refreshing.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.refreshing);
			break;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming a DOWN in the strip keeps the rows from receiving the index gesture.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && inIndex(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (indexTouched || (ev.getAction() == MotionEvent.ACTION_DOWN && inIndex(ev))) {
			return onIndexTouch(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull counts only if the gesture starts with the first row, the header, in view.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A gesture that reaches the top partway through starts its pull from that point.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0 && state != REFRESHING && refreshListener != null) {
				// Example: with headHeight 60, a finger 240 px below startY gives pulled 80,
				// RELEASE_TO_REFRESH and top padding 20; at 90 px it gives 30, PULL_TO_REFRESH and
				// padding -30.
				int pulled = (int) ((ev.getY() - startY) / RATIO);
				if (pulled > 0) {
					setState(pulled >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, pulled - headHeight, 0, 0);
				} else if (state != DONE) {
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			// Only a release past the header height refreshes; a shorter pull snaps back to DONE.
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				refreshListener.onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			break;
		}
		// The list still gets every event, so it keeps scrolling normally during a pull.
		return super.onTouchEvent(ev);
	}

	private boolean inIndex(MotionEvent ev) {
		return indexShown && relationsAdapter() != null && ev.getX() >= getWidth() - indexWidth;
	}

	private boolean onIndexTouch(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			indexTouched = true;
			groups = groups(relationsAdapter());
			// fall through
		case MotionEvent.ACTION_MOVE:
			// Example: height 540 and 27 letters give cells of 20 px; y 45 gives 2, which is B.
			// The clamp keeps drags above or below the list on ☆ or Z.
			int letter = (int) (ev.getY() / (getHeight() / (float) LETTERS.length()));
			currentLetter = Math.max(0, Math.min(letter, LETTERS.length() - 1));
			jumpTo(currentLetter);
			break;
		// Any other action, including UP and CANCEL, ends the index gesture and hides the overlay.
		default:
			indexTouched = false;
			currentLetter = -1;
		}
		invalidate();
		return true;
	}

	/** The letters that head a group, in list order, e.g. "☆ABM". */
	private String groups(RelationsAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		// A row heads a group when the adapter's first position for its letter is that row itself.
		for (int row = 0; row < adapter.getCount(); row++) {
			String letter = adapter.getLetter(row);
			if (adapter.getFromAlphaIndexer(letter) == row) {
				sb.append(letter);
			}
		}
		return sb.toString();
	}

	/** Shows the group of the letter, or of the nearest letter above it that has one. */
	private void jumpTo(int letter) {
		RelationsAdapter adapter = relationsAdapter();
		// Walks from the touched letter back toward ☆ and stops at the first letter
		// StringMatcher.match finds in groups; if none matches, the list does not move.
		for (int i = letter; i >= 0 && adapter != null; i--) {
			String key = LETTERS.substring(i, i + 1);
			if (StringMatcher.match(groups, key)) {
				// Adds the header count because list positions include the pull header.
				setSelection(adapter.getFromAlphaIndexer(key) + getHeaderViewsCount());
				return;
			}
		}
	}

	private RelationsAdapter relationsAdapter() {
		ListAdapter adapter = getAdapter();
		// Once addHeaderView is used, getAdapter returns a wrapper, so the RelationsAdapter is
		// unwrapped from it.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof RelationsAdapter ? (RelationsAdapter) adapter : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!indexShown || relationsAdapter() == null) {
			return;
		}
		// Drawn after the children so the index lies on top of the rows; each letter gets an equal
		// share of the height.
		float cell = getHeight() / (float) LETTERS.length();
		indexPaint.setTextSize(Math.min(cell * 0.8f, indexWidth * 0.7f));
		float x = getWidth() - indexWidth / 2;
		for (int i = 0; i < LETTERS.length(); i++) {
			canvas.drawText(LETTERS.substring(i, i + 1), x, cell * (i + 0.8f), indexPaint);
		}
		if (currentLetter >= 0) {
			// the big letter of the `overlay` layout in the middle of the list
			overlay.setText(LETTERS.substring(currentLetter, currentLetter + 1));
			// Uses the overlay layout's width and height as exact pixel sizes.
			overlay.measure(MeasureSpec.makeMeasureSpec(overlay.getLayoutParams().width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(overlay.getLayoutParams().height, MeasureSpec.EXACTLY));
			overlay.layout(0, 0, overlay.getMeasuredWidth(), overlay.getMeasuredHeight());
			canvas.save();
			canvas.translate((getWidth() - overlay.getWidth()) / 2f, (getHeight() - overlay.getHeight()) / 2f);
			overlay.draw(canvas);
			canvas.restore();
		}
	}
}
