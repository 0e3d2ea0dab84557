/*
 * Exercises RelationsAdapter on a real MyListView, plus RegisterAdapter on a plain ListView, by
 * inflating relations_fragment, detaching the list and driving it with synthetic touches. setUp
 * fills the adapter with an add row and three friends for each letter except Q. After every
 * change, layout idles the main looper and lays the list out at a fixed 480x800, so that scroll
 * position and child views reflect the change before a test reads them.
 */
package com.brirato.videomobile.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.view.MyListView;
import com.brirato.videomobile.view.StringMatcher;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListsTest {
	private Activity activity;
	private MyListView listView;
	private RelationsAdapter adapter;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The list is inflated inside relations_fragment so its XML attributes apply, then removed
		// from its parent so the test can measure and lay it out on its own.
		listView = (MyListView) activity.getLayoutInflater().inflate(R.layout.relations_fragment, null)
				.findViewById(R.id.relationslist);
		((android.view.ViewGroup) listView.getParent()).removeView(listView);
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// The add row has id -1 and sort key ☆; being first in the list, it sits at adapter
		// position 0 ahead of all letters.
		list.add(row("-1", "添加好友", "☆"));
		// three friends under each letter but Q
		for (char c = 'A'; c <= 'Z'; c++) {
			// The Q test in the loop condition leaves Q empty: 25 letters times 3 gives 75 friend
			// rows, plus the add row makes 76.
			for (int i = 0; c != 'Q' && i < 3; i++) {
				list.add(row(c + "" + i, c + "name" + i, c + ""));
			}
		}
		adapter = new RelationsAdapter(activity, activity.getLayoutInflater(), list);
		listView.setAdapter(adapter);
		adapter.setListView(listView);
		// The list must be laid out before tests read getChildAt or getFirstVisiblePosition; until
		// then it has no children.
		layout();
	}

	/**
	 * Each map carries the four keys ID, NAME, SORT_KEY and ONLINE, with every friend set offline.
	 */
	private static Map<String, String> row(String id, String name, String sortKey) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ID", id);
		map.put("NAME", name);
		map.put("SORT_KEY", sortKey);
		map.put("ONLINE", "0");
		return map;
	}

	/**
	 * Idling the main looper first runs any work that setSelection or the adapter posted; exact
	 * measure specs make index cell heights fixed and predictable.
	 */
	private void layout() {
		shadowOf(Looper.getMainLooper()).idle();
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);
	}

	/**
	 * Sends one event with the same down and event time at the given point, recycles it, then lays
	 * out again so the effect is visible.
	 */
	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		listView.dispatchTouchEvent(ev);
		ev.recycle();
		layout();
	}

	/** The row under the list's first visible position, as MyListView shows it. */
	private String firstName() {
		return ((TextView) listView.getChildAt(0).findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void friendsShowUnderTheirLettersAndTheIndexJumps() {
		// the header is no item: the first row is the add row, the rows' items are their maps
		assertFalse(listView.getAdapter().isEnabled(0));
		// Position 0 is the pull-to-refresh header, so the add row is list position 1, while the
		// adapter counts it as 0.
		assertEquals("添加好友", ((Map<?, ?>) listView.getItemAtPosition(1)).get("NAME"));
		assertEquals("M", adapter.getLetter(adapter.getFromAlphaIndexer("M")));

		// 27 equal cells over 800 pixels, about 29.6 each. The test touches the middle of cell i
		// at i + 0.5 cells, with A in cell 1, M in cell 13 and Q in cell 17; for example M is at
		// about y 400. x 475 lies within 5 pixels of the right edge.
		float cell = 800f / 27;
		touch(MotionEvent.ACTION_DOWN, 475, cell * 13.5f); // M
		// The list position is the adapter position plus 1, because the header comes first.
		assertEquals(adapter.getFromAlphaIndexer("M") + 1, listView.getFirstVisiblePosition());
		assertEquals("Mname0", firstName());
		// Moving without lifting keeps jumping; since Q has no rows, the list lands on P's first
		// friend.
		touch(MotionEvent.ACTION_MOVE, 475, cell * 17.5f); // Q has no friends: P's group
		assertEquals("Pname0", firstName());
		touch(MotionEvent.ACTION_UP, 475, cell * 17.5f);

		// hidden while searching: the same touch only scrolls the list, no jump
		listView.hideIndexScroller();
		touch(MotionEvent.ACTION_DOWN, 475, cell * 1.5f); // A
		touch(MotionEvent.ACTION_UP, 475, cell * 1.5f);
		// With the index hidden, the list does not jump to A, so the first row is still P's.
		assertEquals("Pname0", firstName());
	}

	@Test
	public void anEmptyKeyMatchesTheIndexLetters() {
		assertTrue(StringMatcher.match("☆ABM", ""));
	}

	@Test
	public void pullToRefreshCallsTheListenerUntilComplete() {
		// A one-element array lets the anonymous listener count calls, since a captured local must
		// be effectively final.
		final int[] refreshed = { 0 };
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshed[0]++;
			}
		});
		// Child 0 is the refresh header; it starts hidden by a negative top padding, which later
		// steps compare against.
		View head = listView.getChildAt(0);
		TextView tips = (TextView) head.findViewById(R.id.head_tipsTextView);
		int hidden = head.getPaddingTop();
		assertTrue(hidden < 0);

		// a short pull springs back
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 130);
		touch(MotionEvent.ACTION_UP, 100, 130);
		assertEquals(0, refreshed[0]);
		assertEquals(hidden, head.getPaddingTop());

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Pulls by three times the header's hidden height plus 30 pixels; for example, hidden -60
		// moves y from 100 to 310.
		touch(MotionEvent.ACTION_MOVE, 100, 100 - 3 * hidden + 30);
		assertEquals(activity.getString(R.string.release_to_refresh), tips.getText().toString());
		touch(MotionEvent.ACTION_UP, 100, 100 - 3 * hidden + 30);
		assertEquals(1, refreshed[0]);
		// While refreshing, the padding is 0 so the whole header stays visible.
		assertEquals(0, head.getPaddingTop());
		assertEquals(activity.getString(R.string.refreshing), tips.getText().toString());

		// onRefreshComplete hides the header again, resets the tip and stamps the last-updated
		// text.
		listView.onRefreshComplete();
		assertEquals(hidden, head.getPaddingTop());
		assertEquals(activity.getString(R.string.pull_to_refresh), tips.getText().toString());
		assertTrue(((TextView) head.findViewById(R.id.head_lastUpdatedTextView)).getText().toString()
				.startsWith(activity.getString(R.string.main_relations_updatetime)));
	}

	@Test
	public void registerAdapterMarksTheChosenNumber() {
		ArrayList<HashMap<String, String>> numbers = new ArrayList<HashMap<String, String>>();
		for (String n : new String[] { "800001", "800002", "800003" }) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("NUMBER", n);
			numbers.add(map);
		}
		RegisterAdapter register = new RegisterAdapter(activity.getLayoutInflater(), numbers);
		ListView numberList = new ListView(activity);
		numberList.setAdapter(register);
		// Only index 1 is marked; setCurrent is called after setAdapter and before any row view is
		// built.
		register.setCurrent(1);
		for (int i = 0; i < 3; i++) {
			TextView number = (TextView) register.getView(i, null, numberList).findViewById(R.id.number);
			assertEquals(numbers.get(i).get("NUMBER"), number.getText().toString());
			// Compound drawables come in left, top, right, bottom order, so index 2 is the
			// right-hand check mark.
			assertEquals(i == 1 ? R.drawable.checkbox_yes : R.drawable.checkbox_no,
					shadowOf(number.getCompoundDrawables()[2]).getCreatedFromResId());
		}
		assertEquals("800002", ((HashMap<?, ?>) numberList.getItemAtPosition(1)).get("NUMBER"));
	}
}
