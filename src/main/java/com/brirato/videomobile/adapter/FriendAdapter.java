/*
 * Fills a recycled friend row with one display name and a round portrait. The name falls through
 * remark, then nickName, then the raw uid; takeOutNull makes a missing key or the text "null"
 * count as empty. The portrait goes through showImage with the generic user drawable as
 * placeholder.
 */
package com.brirato.videomobile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.image.AsyncImageLoader;
import com.brirato.videomobile.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友的好友列表: the remark, else the nickname, else the uid, and the portrait.
 */
public class FriendAdapter extends MapListAdapter {

	private AsyncImageLoader imageLoader;

	public FriendAdapter(AsyncImageLoader imageLoader, LayoutInflater inflater,
			ArrayList<HashMap<String, String>> list) {
		super(inflater, list);
		// The loader is supplied by the caller rather than created here, so several adapters can
		// share one instance.
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.friendlist_item, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.image = (RoundImageView) convertView.findViewById(R.id.user_icon);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HashMap<String, String> map = list.get(position);
		String name = Util.takeOutNull(map.get("remark"));
		// Example: remark "null" and nickName "Ann" give "Ann". When both are empty the uid is
		// shown as stored, without passing through takeOutNull.
		if (name.equals("")) {
			name = Util.takeOutNull(map.get("nickName"));
		}
		holder.name.setText(name.equals("") ? map.get("uid") : name);
		showImage(imageLoader, holder.image, Util.takeOutNull(map.get("portrait")), R.drawable.user);
		return convertView;
	}

	private class Holder {
		TextView name;
		RoundImageView image;
	}
}
