/*
 * Lists candidate numbers. Each row shows its NUMBER with a right-hand checkbox drawable that is
 * ticked only for the row at position current.
 */
package com.brirato.videomobile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirato.videomobile.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 可选家号列表: one NUMBER per row; the row chosen with setCurrent shows a ticked box.
 */
public class RegisterAdapter extends MapListAdapter {

	/**
	 * -1 matches no position, so no row is ticked until setCurrent is called.
	 */
	private int current = -1;

	public RegisterAdapter(LayoutInflater inflater, ArrayList<HashMap<String, String>> list) {
		super(inflater, list);
	}

	/** 选中的号码 */
	public void setCurrent(int position) {
		// Only stores the position. The tick moves the next time rows are redrawn, for example
		// after notifyDataSetChanged.
		current = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.numberlist_item, null);
		}
		// Looked up on every call, since no holder is kept.
		TextView number = (TextView) convertView.findViewById(R.id.number);
		number.setText(list.get(position).get("NUMBER"));
		number.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				position == current ? R.drawable.checkbox_yes : R.drawable.checkbox_no, 0);
		return convertView;
	}
}
