/*
 * Lists phone contacts as possible friends, and each row's button acts according to the contact's
 * serverType. Type "3" opens AddFriendActivity for the contact's UID, and type "1" marks an
 * existing friend and does nothing when pressed. Any other value sends an SMS invitation that
 * includes the current user's USERID, read from the VIDEOMOBILELOGIN preferences.
 */
package com.brirato.videomobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.ui.AddFriendActivity;
import com.brirato.videomobile.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 新的朋友，好友列表
 */
public class NewFriendAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> list;
	private LayoutInflater inflater;
	private String TAG ="NewFriendAdapter";
	private Context context;
	private SharedPreferences preferences;
	public NewFriendAdapter(LayoutInflater inflater,
			ArrayList<HashMap<String, String>> list,Context context) {
		this.inflater = inflater;
		this.list = list;
		this.context = context;
		// The preferences are read only when an invitation is built, for the USERID appended to
		// the message.
		preferences = context.getSharedPreferences("VIDEOMOBILELOGIN", android.content.Context.MODE_PRIVATE);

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

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Rows are recycled: views are found once and kept in a Holder on the view's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.newfriendlist_item, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.id = (TextView) convertView.findViewById(R.id.appId);
			holder.type = (TextView) convertView.findViewById(R.id.typetext);
			holder.image = (RoundImageView) convertView
					.findViewById(R.id.user_image);
			holder.add = (Button) convertView.findViewById(R.id.addfriend);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final HashMap<String, String> map = list.get(position);
		holder.name.setText(map.get("NAME"));
		holder.id.setText(map.get("NUMBER"));
		holder.type.setText(map.get("TYPE"));
		// 展示用户头像
		if (map.get("PATH") != null && !"".equals(map.get("PATH"))) {
			holder.image.setImageResource(R.drawable.user);
		} else {
			holder.image.setImageResource(R.drawable.user);
		}
		// A null serverType would throw on equals, so every row map must carry this key.
		String tempServerType = map.get("serverType");
		//serverType：3：可加为好友；1：已是好友；其他：发短信邀请
		if(tempServerType.equals("3")){
			//如果该联系人已存在于数据库，可加为好友，
			holder.add.setBackgroundResource(R.drawable.newfriend_add);
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, AddFriendActivity.class);
					// AddFriendActivity receives the UID prefixed with "uid:", plus source "2".
					intent.putExtra("uid","uid:"+ map.get("UID"));
					intent.putExtra("source","2");
					context.startActivity(intent);
				}
			});
		}else if(tempServerType.equals("1")){
			//该联系人已经是好友了
			holder.add.setBackgroundResource(R.drawable.have_add);
			// An empty listener is still set because a recycled button would otherwise keep the
			// previous row's add or invite action.
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}else {
			//该联系人还不是好友，发短信邀请
			holder.add.setBackgroundResource(R.drawable.newfreind_invite);
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String phoneNum = map.get("NUMBER");
					// Example: the message is the sms_message string with the stored USERID
					// appended, or with nothing appended if no USERID is saved.
					String telMsg = context
							.getString(R.string.sms_message) + preferences
							.getString("USERID", "");
							// The smsto: URI and the "address" extra both carry the number, and
							// the text goes in "sms_body", so the SMS app opens with the recipient
							// and message filled in.
							Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("smsto:" + phoneNum));
							sendIntent.putExtra("address", phoneNum);
							sendIntent.putExtra("sms_body", telMsg);
							context.startActivity(sendIntent);
				}
			});
		}
		return convertView;
	}

	private class Holder {
		TextView id;
		RoundImageView image;
		TextView name;
		TextView type;
		Button add;
	}
}
