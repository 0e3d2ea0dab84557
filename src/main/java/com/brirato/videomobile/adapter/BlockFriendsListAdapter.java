/*
 * Lists blocked friends, with a button on each row that asks the server to remove that friend from
 * the block list. getView fills a row from its map, using a locally saved icon file when one
 * exists and otherwise loading the portrait URL through AsyncImageLoader. A button click sends
 * "snsApi.friends.blocked" through a PomeloClientManager built from the IMEI, preferences and
 * handler given to the constructor. The reply's code and msg return to the caller only as a Bundle
 * on a Message posted to that handler.
 */
package com.brirato.videomobile.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.image.AsyncImageLoader;
import com.brirato.videomobile.view.RoundImageView;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockFriendsListAdapter extends BaseAdapter {
	
	private ArrayList<HashMap<String, String>> list;
	private LayoutInflater inflater;
	private String mobiIMEI;
	
	private SharedPreferences preferences;
	private Handler handler;
	private String TAG ="applyFriendsListAdapter";
	
	private AsyncImageLoader imageLoader;
	private Context context;
	
	/**
	 * The handler receives every unblock result, and mobiIMEI and preferences are passed unchanged
	 * to PomeloClientManager on each click.
	 */
	public BlockFriendsListAdapter(LayoutInflater inflater,ArrayList<HashMap<String, String>> list,Context context,Handler handler,String mobiIMEI,SharedPreferences preferences){
		this.inflater=inflater;
		this.list=list;
		this.context=context;
		imageLoader = new AsyncImageLoader(context);
		this.handler=handler;
		this.mobiIMEI=mobiIMEI;
		this.preferences=preferences;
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
        // View-holder pattern: the row layout is inflated only when there is no view to recycle,
        // and its child views are kept on the view's tag.
        if(convertView==null){ 
        	convertView=inflater.inflate(R.layout.newfriendlist_item, null);
        	holder=new Holder();
        	holder.name=(TextView)convertView.findViewById(R.id.name);
            holder.id=(TextView)convertView.findViewById(R.id.appId);
            holder.type=(TextView)convertView.findViewById(R.id.typetext);
            holder.image=(RoundImageView)convertView.findViewById(R.id.user_image);
            holder.add=(Button)convertView.findViewById(R.id.addfriend);
            convertView.setTag(holder);
        }else{
            holder=(Holder)convertView.getTag();
        }
        final HashMap<String, String> map = list.get(position);
        //判断返回来的nickName，如果为空，就显示uid
        String tempName = map.get("nickName");
        // The server may send the literal text "null" as well as an empty string, and both fall
        // back to showing the uid. A missing nickName key would make tempName null and throw here.
        if(tempName.equals("") || tempName.equals("null")){
        	tempName =  map.get("uid");
        }
        holder.name.setText(tempName);
        holder.id.setText(map.get("uid"));
        
        String tempPersonSign = map.get("personSign");
		// An empty or "null" signature is shown as a blank line rather than the word "null".
		if(tempPersonSign.equals("") || tempPersonSign.equals("null")){
			tempPersonSign = "";
        }
        holder.type.setText(tempPersonSign);
        //展示用户头像
        if(map.get("portrait")!=null&&!"".equals(map.get("portrait"))){
            holder.image.setImageResource(R.drawable.user);
        }else{
            holder.image.setImageResource(R.drawable.user);
        }
        
        
		
		// A saved icon file named after the friend's uid takes precedence over the portrait URL.
		String tempIconPath = Environment.getExternalStorageDirectory().getPath()
				+ "/ij100/touxiang/" + map.get("uid") + ".png";
		if (Util.fileIsExists(tempIconPath, false)) {
			Bitmap userIconImageBitmap =  BitmapFactory.decodeFile(tempIconPath);
			holder.image.setImageBitmap(userIconImageBitmap);
		} else {
			// The tag records which URL this view currently wants, so a download that finishes
			// after the view is recycled for another row can be told apart.
			holder.image.setTag(map.get("portrait"));
			final String tmpImageUrl = map.get("portrait");
			if (tmpImageUrl == null || tmpImageUrl.equals("")) {
			} else {
				//用户头像处理开始
				Bitmap bitmap = imageLoader.loadImage(holder.image, tmpImageUrl, new AsyncImageLoader.ImageDownloadCallBack() {
					@Override
					public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
						// The view may now belong to a different row; the image is applied only if
						// its tag still holds the URL this request was made for.
						if (imageView.getTag() != null&&imageView.getTag().equals(tmpImageUrl)) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
				// A non-null return is shown immediately, and onImageDownloaded supplies the image
				// if it arrives later.
				if (bitmap != null) {
					holder.image.setImageBitmap(bitmap);
				}
			}
		}
        	//移除黑名单
        	holder.add.setText("移出黑名单");
        	holder.add.setBackgroundResource(R.drawable.more_button_one);
        
        // 移出黑名单系统api >> snsApi.friends.blocked
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	// The request body is {"friendUid": uid, "type": 2}, and the request is named by
            	// the API path "snsApi.friends.blocked".
            	JSONObject friendsBlockedJsonObject = new JSONObject();
        		// Reads the uid from the row map captured when this row was bound, so the click
        		// acts on that row even after scrolling.
        		final String friendBlockedUid = map.get("uid");
        		try {
        			friendsBlockedJsonObject.put("friendUid",friendBlockedUid);
        			friendsBlockedJsonObject.put("type",2);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        		// A client is obtained on every click, with this adapter's handler and TAG passed
        		// in alongside the IMEI and preferences.
        		PomeloClientManager client =  PomeloClientManager.getInstance(mobiIMEI, preferences,
        				handler, TAG );
        				client.requestPomelo("snsApi.friends.blocked", friendsBlockedJsonObject.toString(),
        				new OnDataHandler() {
        					@Override
        					public void onData(PomeloMessage.Message message) {
        						Util.iofLog(TAG, "snsApi.friends.blocked"+"请求返回===="
        								+message.toString(), "i");
        						//解析返回数据，提示结果
        						String retCode = null;
        						String retMsg = null;
        						// If code or msg is missing from the reply body, the JSONException
        						// is logged and the missing value stays null in the bundle.
        						try {
        							retCode = message.getBodyJson().getString("code");
        							retMsg = message.getBodyJson().getString("msg");
        						} catch (JSONException e) {
        							e.printStackTrace();
        						}
        						// A reply code of "200" is forwarded to the handler as "500";
        						// every other code, including null, is forwarded unchanged.
        						if("200".equals(retCode)){
        							retCode="500";
        						}
        						Bundle bundle = new Bundle();
        						// The message's what is left at 0, so the handler can tell this
        						// result apart only by the retCode and retMsg entries in its data.
        						Message blockMessage = new Message();
        						bundle.putString("retCode", retCode);
        						bundle.putString("retMsg", retMsg);
        						blockMessage.setData(bundle);
        						handler.sendMessage(blockMessage);
        					}
        				});
            }
        });
        return convertView;
    }
	
	private class Holder{
        TextView id;
        TextView name;
        TextView type;
        RoundImageView image;
        Button add;
    }
}
