/*
 * Shows the call history with one contact. It reads the contact's number and name from the
 * launching intent, loads the logged-in user's records for that number from the database, and
 * builds the list rows by hand. The record whose group name is the today label puts its first
 * three calls directly in the today area and any further calls in a collapsible group. Every other
 * record becomes a collapsible group whose collapsed form previews one call. The call button opens
 * RingActivity for the same number, and the back button finishes the activity.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.DateUtils;
import com.brirato.videomobile.db.Record;
import com.brirato.videomobile.db.Record.Property;
import com.brirato.videomobile.db.RecordDao;

import java.util.ArrayList;

public class RecordActivity extends Activity {

	private LinearLayout back;
	private LinearLayout today_layout;
	private LinearLayout other_layout;
	private TextView number;
	private TextView head;
	private ImageView call;
	/**
	 * Contact number from the NUMBER extra; it is used both for the database query and for
	 * building the call target in the call button's listener.
	 */
	private String num;
	/**
	 * Opened in onCreate before getRecord runs, because getRecord reads the USERID key from it.
	 */
	public SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		preferences = getSharedPreferences("VIDEOMOBILELOGIN",
				Context.MODE_PRIVATE);
		back = (LinearLayout) findViewById(R.id.lin_back);
		today_layout = (LinearLayout) findViewById(R.id.today_layout);
		other_layout = (LinearLayout) findViewById(R.id.other_layout);
		number = (TextView) findViewById(R.id.number);
		head = (TextView) findViewById(R.id.head);
		call = (ImageView) findViewById(R.id.call_images);
		Intent intent = this.getIntent();
		// getStringExtra returns null when the extra is absent, so num and the number label then
		// hold null.
		num = intent.getStringExtra("NUMBER");
		number.setText(num);
		head.setText(intent.getStringExtra("NAME"));

		call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecordActivity.this,
						RingActivity.class);
				// The call target is num joined to a fixed domain with "@", so number 1001 becomes
				// "1001@" followed by that domain; "Calling" is passed as the type extra.
				intent.putExtra("fromName", num + "@" + "videoservice.example");
				intent.putExtra("type", "Calling");
				RecordActivity.this.startActivity(intent);
			}
		});

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RecordActivity.this.finish();
			}
		});

		// Runs once, after the views and num are set. Rows are only ever appended, so a second
		// call would duplicate every entry.
		getRecord();

	}

	/**
	 * Builds every history row: each Record is one group of calls, and each of its Property
	 * entries is one call with a begin time, an end time and a type code.
	 */
	private void getRecord() {
		ArrayList<Record> recordList = new RecordDao(RecordActivity.this)
				.getRecordByNum(preferences.getString("USERID", ""), num);
		// Declared outside the loop, so once set to true it stays true for the rest of the
		// records.
		boolean isShowToday = false;
		for (final Record record : recordList) {
			// Only the record named with the today label gets the split layout; all other group
			// names take the else branch.
			if (record.getGroupName().equals("今天")) {
				final View view = getLayoutInflater().inflate(
						R.layout.other_group_item, null);
				final RelativeLayout groupRel = (RelativeLayout) view
						.findViewById(R.id.group_rel);
				final TextView groupName = (TextView) view
						.findViewById(R.id.groupname);
				final TextView count = (TextView) view.findViewById(R.id.count);
				final ImageView openOrClose = (ImageView) view
						.findViewById(R.id.showOrClose);
				final LinearLayout otherLin = (LinearLayout) view
						.findViewById(R.id.other_lin);

				groupName.setText(record.getGroupName());
				groupRel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// isShown reports false while otherLin is GONE, so the first tap expands
						// the group and swaps the arrow to to_up.
						if (otherLin.isShown()) {
							otherLin.setVisibility(View.GONE);
							openOrClose.setBackgroundResource(R.drawable.to_down);
						} else {
							otherLin.setVisibility(View.VISIBLE);
							openOrClose.setBackgroundResource(R.drawable.to_up);
						}

					}
				});
				// The group starts collapsed, showing only its header.
				otherLin.setVisibility(View.GONE);

				// The count shows how many calls lie beyond the first three, e.g. five calls today
				// display (2).
				count.setText("（" + (record.getList().size() - 3) + "）");
				int index = 0;
				// The first three of today's calls are shown directly, the rest go into the collapsible group
				for (Property property : record.getList()) {

					if (index < 3) {
						View end_view = getLayoutInflater().inflate(
								R.layout.todaylist_item, null);
						TextView time = (TextView) end_view
								.findViewById(R.id.time);
						TextView type = (TextView) end_view
								.findViewById(R.id.type);
						TextView timeLong = (TextView) end_view
								.findViewById(R.id.timelong);
						time.setText(DateUtils.getSimpleTime(property
								.getBeginTime()));

						// Type code "0" is an incoming call and "1" an outgoing one; any other
						// code is shown as missed with a zero duration. Comparing against the
						// literal keeps a null type from throwing.
						if ("0".equals(property.getType())) {
							type.setText("视频呼入");
							// secToTime turns the begin and end times into the duration text.
							timeLong.setText(DateUtils.secToTime(
									 property.getBeginTime(),
									 property.getEndTime() ));
							
						} else if ("1".equals(property.getType())) {
							type.setText("视频呼出");
							timeLong.setText(DateUtils.secToTime(
									 property.getBeginTime(),
									 property.getEndTime() ));
							
						} else {
							type.setText("未接视频");
							timeLong.setText("00:00:00");
						}
						// The first three calls go straight into today_layout rather than into the
						// group, so they stay visible without a tap.
						today_layout.addView(end_view);
						
					} else {
						// Marks that today has overflow calls, so the group header must be added
						// after the loop.
						isShowToday = true;
						final View view1 = getLayoutInflater().inflate(
								R.layout.other_child_item, null);
						TextView time = (TextView) view1.findViewById(R.id.time);
						TextView type = (TextView) view1.findViewById(R.id.type);
						TextView timeLong = (TextView) view1
								.findViewById(R.id.timelong);
						time.setText(DateUtils.getSimpleTime(property
								.getBeginTime()));
						final LinearLayout line = (LinearLayout) view1
								.findViewById(R.id.line);

						if ("0".equals(property.getType())) {
							type.setText("视频呼入");
							timeLong.setText(DateUtils.secToTime(
									 property.getBeginTime(),
									 property.getEndTime() ));
							
						} else if ("1".equals(property.getType())) {
							type.setText("视频呼出");
							timeLong.setText(DateUtils.secToTime(
									 property.getBeginTime(),
									 property.getEndTime() ));
							
						} else {
							type.setText("未接视频");
							timeLong.setText("00:00:00");
						}

						// The last call of the record hides its divider line, e.g. with five calls
						// the entry at index 4.
						if (index == record.getList().size() - 1) {
							line.setVisibility(View.GONE);
						}

					
						otherLin.addView(view1);
					}
					index++;
				}

				// The header and its hidden overflow list are attached only when overflow rows
				// exist, so three or fewer calls show no group header.
				if (isShowToday){
					today_layout.addView(view);
				}
			} else {
                 
				// Every other record becomes a group in other_layout whose collapsed state shows a
				// single preview row.
				View view = getLayoutInflater().inflate(
						R.layout.other_group_item, null);
				RelativeLayout groupRel = (RelativeLayout) view
						.findViewById(R.id.group_rel);
				TextView groupName = (TextView) view
						.findViewById(R.id.groupname);
				TextView count = (TextView) view.findViewById(R.id.count);
				final ImageView openOrClose = (ImageView) view
						.findViewById(R.id.showOrClose);
				final LinearLayout otherLin = (LinearLayout) view
						.findViewById(R.id.other_lin);
				final LinearLayout firstLin = (LinearLayout) view
						.findViewById(R.id.frist_lin);

				groupName.setText(record.getGroupName());
				groupRel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Expanding swaps the preview row (firstLin) for the full list (otherLin),
						// and collapsing swaps them back, so exactly one of the two is visible.
						if (otherLin.isShown()) {
							otherLin.setVisibility(View.GONE);
							firstLin.setVisibility(View.VISIBLE);
							openOrClose.setBackgroundResource(R.drawable.to_down);
						} else {
							otherLin.setVisibility(View.VISIBLE);
							firstLin.setVisibility(View.GONE);
							openOrClose.setBackgroundResource(R.drawable.to_up);
						}
					}
				});

				// Unlike the today group, this count is the full number of calls in the record.
				count.setText("（" + record.getList().size() + "）");
				
				TextView time = (TextView) view.findViewById(R.id.time);
				TextView type = (TextView) view.findViewById(R.id.type);
				TextView timeLong = (TextView) view.findViewById(R.id.timelong);
				// The preview row is filled from getFirstProperty using the same type-code rules
				// as the child rows.
				time.setText(DateUtils.getSimpleTime(record.getFirstProperty().getBeginTime()));

				if ("0".equals(record.getFirstProperty().getType())) {
					type.setText("视频呼入");
					timeLong.setText(DateUtils.secToTime(
							 record.getFirstProperty().getBeginTime(),
							 record.getFirstProperty().getEndTime() ));
				} else if ("1".equals(record.getFirstProperty().getType())) {
					type.setText("视频呼出");
					timeLong.setText(DateUtils.secToTime(
							 record.getFirstProperty().getBeginTime(),
							 record.getFirstProperty().getEndTime() ));
				} else {
					type.setText("未接视频");
					timeLong.setText("00:00:00");
				}

				// The group starts collapsed, with the preview row showing.
				otherLin.setVisibility(View.GONE);
				firstLin.setVisibility(View.VISIBLE);

				
				int otherIndex = 0;
				// The expanded list gets one child row for every call in the record.
				for (Property property2 : record.getList()) {
					View view2 = getLayoutInflater().inflate(
							R.layout.other_child_item, null);
					TextView time2 = (TextView) view2.findViewById(R.id.time);
					TextView type2 = (TextView) view2.findViewById(R.id.type);
					TextView timeLong2 = (TextView) view2
							.findViewById(R.id.timelong);
					time2.setText(DateUtils.getSimpleTime(property2
							.getBeginTime()));
					 LinearLayout line = (LinearLayout) view2.findViewById(R.id.line);

					if ("0".equals(property2.getType())) {
						type2.setText("视频呼入");
						timeLong2.setText(DateUtils.secToTime(
								 property2.getBeginTime(),
								 property2.getEndTime() ));
						
					} else if ("1".equals(property2.getType())) {
						type2.setText("视频呼出");
						timeLong2.setText(DateUtils.secToTime(
								 property2.getBeginTime(),
								 property2.getEndTime() ));
						
					} else {
						type2.setText("未接视频");
						timeLong2.setText("00:00:00");
					}

					// The divider is hidden under the final child so the list ends without a
					// trailing line.
					if (otherIndex == record.getList().size() - 1) {
						line.setVisibility(View.GONE);
					}

					otherLin.addView(view2);
					otherIndex++;
				}
				// Groups are appended in the order getRecordByNum returns them.
				other_layout.addView(view);
			}

		}

	}
}
