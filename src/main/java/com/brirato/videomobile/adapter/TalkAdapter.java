/*
 * Backs a conversation list with one row per string map in the shared list, binding name, content,
 * formatted time, unread count, a call-type icon, an online ring colour and an avatar. Rows are
 * recycled through a Holder kept in each view's tag, so every branch in getView must set each
 * field it touches back to a known state. Tapping a row's call icon does not start anything here;
 * it hands the row's NUMBER to the caller's Handler. Avatars come from a per-number file on
 * external storage when present, otherwise from AsyncImageLoader keyed by the row's PATH.
 */
package com.brirato.videomobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.DateUtils;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.image.AsyncImageLoader;
import com.brirato.videomobile.view.RoundImageView;

import java.util.ArrayList;
import java.util.Map;

public class TalkAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so changes the caller makes to this list show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Map<String, String>> list;
	private Handler handler;
	private AsyncImageLoader imageLoader;

	public TalkAdapter(Context context,LayoutInflater inflater,
			ArrayList<Map<String, String>> list,Handler handler) {

		this.inflater = inflater;
		this.list = list;
		this.handler = handler;
		// A single loader serves every row this adapter binds.
		imageLoader = new AsyncImageLoader(context);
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
		// Ids are simply positions, so they do not stay with a row if the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A null convertView means no recycled row is available, so the layout is inflated once
		// and its child views are cached in a Holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.talklist_item, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.image = (RoundImageView) convertView
					.findViewById(R.id.user_icon);
			holder.call = (ImageView) convertView.findViewById(R.id.video_call);
			holder.type = (ImageView) convertView.findViewById(R.id.call_type);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();

		}
		final Map<String, String> map = list.get(position);
		holder.content.setText(map.get("CONTENT"));
		holder.name.setText(map.get("NAME"));
		// TIME must hold a numeric string; Long.parseLong throws on null or non-numeric text.
		holder.time.setText(DateUtils.getSimpleDate(Long.parseLong(map.get("TIME"))));
		
		// The call-type icon is shown only when ISVIDEO is "0"; TYPE "0" picks call_in, "1" picks
		// call_out, and any other value, including null, picks call_no.
		if("0".equals(map.get("ISVIDEO"))) {
			holder.type.setVisibility(View.VISIBLE);
			if("0".equals(map.get("TYPE"))) {
				holder.type.setImageResource(R.drawable.call_in);
			} else if("1".equals(map.get("TYPE"))) {
				holder.type.setImageResource(R.drawable.call_out);
			} else {
				holder.type.setImageResource(R.drawable.call_no);
			}
		} else {
			holder.type.setVisibility(View.GONE);
		}
		
		// The badge is hidden when COUNT is null or empty, so a recycled row never keeps the
		// previous row's count.
		if (map.get("COUNT") != null && !"".equals(map.get("COUNT"))){
			holder.count.setVisibility(View.VISIBLE);
			holder.count.setText(map.get("COUNT"));

		} else {
			holder.count.setVisibility(View.GONE);
		}

		// ONLINE "0" gives a white ring; any other value gives the fixed colour parsed from the
		// hex string below.
		if(map.get("ONLINE").equals("0")){
			holder.image.setOutsideColor(Color.WHITE);
		}else{
			holder.image.setOutsideColor(Color.parseColor("#55b70e"));
		}

		// The listener captures this row's map, so a recycled view always sends the number of the
		// row it is bound to now; message what 0 carries that number in obj.
		holder.call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Message msg = new Message();
				msg.what = 0;
				msg.obj = map.get("NUMBER");
				handler.sendMessage(msg);
				
			}
		});
		
		    // The local icon file is named after the row's NUMBER plus ".png" and sits under the
		    // external storage directory.
		    String tempIconPath = Environment.getExternalStorageDirectory()
					.getPath()+"/ij100/touxiang/"+map.get("NUMBER")+".png";
		
			if(Util.fileIsExists(tempIconPath, false)){
				Bitmap userIconImageBitmap = BitmapFactory.decodeFile(tempIconPath);
				holder.image.setImageBitmap(userIconImageBitmap);
			}else{
				
				// The placeholder is set first so a recycled view never shows the previous row's
				// avatar while a download is pending.
				holder.image.setImageResource(R.drawable.user);	
				// The tag records which URL this view now expects; the download callback compares
				// against it.
				holder.image.setTag(map.get("PATH"));
	              
	              final String tmpImageUrl = map.get("PATH");
	        	
	              if(tmpImageUrl != null && !tmpImageUrl.equals("")){
	              final Bitmap bitmap=imageLoader.loadImage(holder.image, tmpImageUrl, new AsyncImageLoader.ImageDownloadCallBack() {
	  				
	  				@Override
	  				public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
	  					// By the time a download finishes the view may have been rebound to
	  					// another row, so the bitmap is applied only if the tag still equals this
	  					// row's URL.
	  					if(imageView.getTag()!=null && imageView.getTag().equals(tmpImageUrl)){
	  						imageView.setImageBitmap(bitmap);
	  					}
	  			
	  				}
	  			});
	  			// A non-null return means the loader already had the image, so it is shown at once
	  			// without waiting for the callback.
	  			if(bitmap!=null)
	  			   holder.image.setImageBitmap(bitmap);
	              }
				
			}
		
		return convertView;
	}

	private class Holder {
		 RoundImageView image;
		 ImageView type,call;
		 TextView name,content,time,count;
		 
	}


}
