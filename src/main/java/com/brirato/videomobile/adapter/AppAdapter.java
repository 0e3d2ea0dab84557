/*
 * Binds each app row map to a recycled row view. ID, NAME and COUNT go straight into text views,
 * RECORD becomes the rating bar's value, and ICON goes through the shared showImage path with the
 * launcher icon as placeholder. Views are looked up once per inflated row and kept in a Holder
 * stored as the view's tag.
 */
package com.brirato.videomobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.image.AsyncImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 推荐应用列表: icon, name, rating and download count of each app.
 */
public class AppAdapter extends MapListAdapter {

	private AsyncImageLoader imageLoader;

	public AppAdapter(Context context, LayoutInflater inflater, ArrayList<HashMap<String, String>> list) {
		super(inflater, list);
		// Each AppAdapter makes its own loader from the context, while FriendAdapter is handed one
		// by its caller.
		imageLoader = new AsyncImageLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.applist_item, null);
			holder = new Holder();
			holder.id = (TextView) convertView.findViewById(R.id.appId);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.rating = (RatingBar) convertView.findViewById(R.id.ratingBar);
			holder.image = (ImageView) convertView.findViewById(R.id.app_image);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HashMap<String, String> map = list.get(position);
		holder.id.setText(map.get("ID"));
		holder.name.setText(map.get("NAME"));
		holder.count.setText(map.get("COUNT"));
		// A missing RECORD (parseFloat throws NullPointerException on null) or a non-numeric one
		// such as "abc" is caught and logged. The bar then shows 0 rather than the value of the
		// row this view showed last.
		float rating = 0;
		try {
			rating = Float.parseFloat(map.get("RECORD"));
		} catch (RuntimeException e) {
			Util.iofLog("AppAdapter", "rating====" + map.get("RECORD"), "e");
		}
		holder.rating.setRating(rating);
		// takeOutNull turns a missing or "null" icon into "". showImage needs this because it
		// calls equals on the URL.
		showImage(imageLoader, holder.image, Util.takeOutNull(map.get("ICON")), R.drawable.ic_launcher);
		return convertView;
	}

	private class Holder {
		TextView id, name, count;
		RatingBar rating;
		ImageView image;
	}
}
