/*
 * Base for the map-backed list adapters. It holds the inflater and the row list and answers count,
 * item and id from that list. It also offers showImage, which every image-bearing subclass calls
 * from getView; subclasses only implement getView and read their own keys from the row map.
 */
package com.brirato.videomobile.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brirato.videomobile.image.AsyncImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list whose rows are maps: getItem gives the row's HashMap, as the screens read it back with
 * getItemAtPosition.
 */
abstract class MapListAdapter extends BaseAdapter {

	protected LayoutInflater inflater;
	/**
	 * Held by reference, not copied here, so whatever the caller later adds or removes is what
	 * getCount and getView see.
	 */
	protected ArrayList<HashMap<String, String>> list;

	MapListAdapter(LayoutInflater inflater, ArrayList<HashMap<String, String>> list) {
		this.inflater = inflater;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a row when the list is reordered.
		return position;
	}

	/**
	 * 头像: the default image until the URL's bitmap comes; the tag keeps a late bitmap off a
	 * recycled row.
	 */
	protected static void showImage(AsyncImageLoader loader, ImageView image, final String url, int defaultImage) {
		// The default image is set first so a recycled view never keeps the previous row's picture
		// while the new one loads. The tag then records which URL this view now wants.
		image.setImageResource(defaultImage);
		image.setTag(url);
		if (url.equals("")) {
			return;
		}
		Bitmap bitmap = loader.loadImage(image, url, new AsyncImageLoader.ImageDownloadCallBack() {
			@Override
			public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
				// A download that finishes after the view was reused for another URL, or for an
				// empty one, is dropped here.
				if (url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		// A non-null return is shown straight away; otherwise the callback above sets the bitmap
		// later.
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		}
	}
}
