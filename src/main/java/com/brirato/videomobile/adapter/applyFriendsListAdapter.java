/*
 * Renders friend requests: applyAccount as the name, and TYPE and applyDesc in two text views. An
 * add button's look and click behaviour depend on the row's TAG. Clicks never change the list
 * here; they are only forwarded to the handler.
 */
package com.brirato.videomobile.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brirato.videomobile.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友申请列表: a pending request (TAG "0") opens through the handler (what 0, arg1 the row);
 * an accepted one (TAG "1") shows as added.
 */
public class applyFriendsListAdapter extends MapListAdapter {

	private Handler handler;

	public applyFriendsListAdapter(LayoutInflater inflater, ArrayList<HashMap<String, String>> list,
			Context context, Handler handler) {
		super(inflater, list);
		this.handler = handler;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.newfriendlist_item, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.id = (TextView) convertView.findViewById(R.id.appId);
			holder.type = (TextView) convertView.findViewById(R.id.typetext);
			holder.add = (Button) convertView.findViewById(R.id.addfriend);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HashMap<String, String> map = list.get(position);
		holder.name.setText(map.get("applyAccount"));
		holder.id.setText(map.get("TYPE"));
		holder.type.setText(map.get("applyDesc"));
		// Any TAG other than "1", including a missing one, is treated as pending.
		if ("1".equals(map.get("TAG"))) {
			// 已添加
			holder.add.setBackgroundResource(R.drawable.have_add);
			// Clearing the listener matters because the view may be recycled from a pending row.
			// Otherwise that row's old listener would still fire.
			holder.add.setOnClickListener(null);
		} else {
			holder.add.setBackgroundResource(R.drawable.newfriend_add);
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = handler.obtainMessage(0);
					// position is captured as final when the row is bound, so a click reports the
					// index this view was last bound to.
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			});
		}
		return convertView;
	}

	private class Holder {
		TextView name, id, type;
		Button add;
	}
}
