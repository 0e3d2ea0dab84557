/*
 * Shows one friend's profile, looked up by the "uid" intent extra, and lets the user act on that
 * friend. onCreate sends snsApi.friends.get and snsApi.friends.addList through
 * PomeloClientManager. Their callbacks parse the JSON reply into fields and post a Bundle to
 * friendDetailHandler or friendsListHandler, which fill the views. The "more" popup is built from
 * list and handed handler, whose what codes 1, 2, 3, 5 and 6 send the collect, setRemark,
 * setRelationship, blocked and delete requests. Replies come back as what 11, 12 and 13, or
 * through friendsListHandler, so the profile fields form the state shared by callbacks, handlers
 * and dialogs.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.FriendAdapter;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.UserDao;
import com.brirato.videomobile.image.AsyncImageLoader;
import com.brirato.videomobile.view.RoundImageView;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息界面
 */
public class FriendInfoActivity extends Activity
{
	/**
	 * Used as the log tag and also passed to every PomeloClientManager.getInstance call.
	 */
	private String TAG = "FriendInfoActivity";

	private LinearLayout back, more, lin;
	private TextView headView, nameView, numberView, signatureView, addressView, birthdayView, mobileView, fromView;
	private Intent intent;
	private MyApplication application;
	private AsyncImageLoader imageLoader;
	private RoundImageView imageView;
	private ListView listView;
	private FriendAdapter adapter;
	/**
	 * Filled only by the snsApi.friends.addList callback in getList and shown by
	 * friendsListHandler; entries are appended, never cleared.
	 */
	private ArrayList<HashMap<String, String>> friendsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Reassigned to a new map on each loop pass in getList, so every entry in friendsList is a
	 * distinct map.
	 */
	private HashMap<String, String> friendsMap = null;
	private UserDao userDao;
	private String mobiIMEI;
	private SharedPreferences preferences;
	/**
	 * Friend id from the launching intent; it keys every request, the cached icon path and the
	 * call extras.
	 */
	private String uid;
	private String gender;
	/**
	 * "1" means the friend is collected. It is set by the friends.get reply and flipped by
	 * handler's what 11 branch after a successful snsApi.friends.collect.
	 */
	private String collect;
	private ImageView sexView, collectView;
	private String birthday;
	private String mailAccount;
	private LinearLayout video_call;
	private String remarkName; // 备注名称
	private String nickName; // 名称
	private String personSign; // 个性签名
	private String cityName; // 城市
	private String provinceName; // 省份
	private String portrait; // 头像地址
	private String mobile; // 手机号码
	private String relationShipText; // 关系
	/**
	 * Popup menu entries built by getPopupList. Entry 0 is the collect item, whose NAME is
	 * rewritten when collect changes.
	 */
	ArrayList<HashMap<String, String>> list;
	private LinearLayout video_message;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The listeners below read uid only when clicked, so wiring them before uid is read from
		// the intent at onCreate's later step works.
		setContentView(R.layout.more_friendinfo);

		back = (LinearLayout) findViewById(R.id.lin_back);
		more = (LinearLayout) findViewById(R.id.lin_more);
		lin = (LinearLayout) findViewById(R.id.lin_layout);

		video_call = (LinearLayout) findViewById(R.id.video_call);
		video_message = (LinearLayout) findViewById(R.id.video_message);

		headView = (TextView) findViewById(R.id.headtext);
		nameView = (TextView) findViewById(R.id.name);
		numberView = (TextView) findViewById(R.id.number);
		signatureView = (TextView) findViewById(R.id.signature);
		addressView = (TextView) findViewById(R.id.address_text);
		birthdayView = (TextView) findViewById(R.id.briday_text);
		fromView = (TextView) findViewById(R.id.from_relation);
		mobileView = (TextView) findViewById(R.id.tel_text);
		sexView = (ImageView) findViewById(R.id.sex);
		imageView = (RoundImageView) findViewById(R.id.user_icon);
		listView = (ListView) findViewById(R.id.addlist);
		collectView = (ImageView) findViewById(R.id.collect);

		// list must exist before the "more" click hands it to AndroidUtils.createPopupWindow.
		getPopupList();
		imageLoader = new AsyncImageLoader(this);

		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FriendInfoActivity.this.finish();
			}
		});
		more.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// handler is passed along with list; the menu IDs in list match the what values
				// handler branches on.
				AndroidUtils.createPopupWindow(FriendInfoActivity.this, handler, lin, list);
			}
		});
		mobileView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Calls only when the shown number is neither empty nor the literal text "null";
				// ACTION_CALL dials straight away.
				String phoneNumber = mobileView.getText().toString().trim();
				if (!phoneNumber.equals("") && !phoneNumber.equals("null"))
				{
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
					startActivity(intent);
				}
			}
		});

		// handler and the two public handlers are field initialisers, so they already exist when
		// the requests below pass or post to them.
		intent = this.getIntent();
		uid = intent.getStringExtra("uid");
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		application = (MyApplication) this.getApplication();
		mobiIMEI = application.getMobiIMEI();
		userDao = new UserDao(this);
		JSONObject friendsGetJsonObject = new JSONObject();
		String friendUid = uid;
		try
		{
			friendsGetJsonObject.put("friendUid", friendUid);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Util.iofLog(TAG, "friendUid===" + friendUid, "e");
		// The reply arrives in onData, and all view updates are left to friendDetailHandler.
		PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("snsApi.friends.get",
				friendsGetJsonObject.toString(), new OnDataHandler()
				{

					@Override
					public void onData(PomeloMessage.Message message)
					{
						Util.iofLog(TAG, "snsApi.friends.get请求返回====" + message.toString(), "i");
						String retCode = null;
						String retMsg = null;
						try
						{
							retCode = message.getBodyJson().getString("code");
							retMsg = message.getBodyJson().getString("msg");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// "200".equals tolerates a null retCode when the code key was missing from
						// the reply.
						if ("200".equals(retCode))
						{
							try
							{
								// These nine keys are required. If any is missing, the outer catch
								// prints the error and no message is posted, so the views keep
								// their layout defaults.
								birthday = message.getBodyJson().getJSONObject("data").getString("birthday");
								mailAccount = message.getBodyJson().getJSONObject("data").getString("mailAccount");
								nickName = message.getBodyJson().getJSONObject("data").getString("nickName");
								cityName = message.getBodyJson().getJSONObject("data").getString("cityName");
								personSign = message.getBodyJson().getJSONObject("data").getString("personSign");
								gender = message.getBodyJson().getJSONObject("data").getString("gender");
								provinceName = message.getBodyJson().getJSONObject("data").getString("provinceName");
								portrait = message.getBodyJson().getJSONObject("data").getString("portrait");
								mobile = message.getBodyJson().getJSONObject("data").getString("mobile");

								// collect, remark and relationship are optional as a group. If any
								// one is missing, all three are reset to "". For example, a reply
								// with collect "1" but no remark leaves collect "".
								try
								{
									collect = message.getBodyJson().getJSONObject("data").getString("collect");
									remarkName = message.getBodyJson().getJSONObject("data").getString("remark");
									relationShipText = message.getBodyJson().getJSONObject("data")
											.getString("relationship");
								}
								catch (JSONException e)
								{
									e.printStackTrace();
									collect = "";
									remarkName = "";
									relationShipText = "";
								}

								// Success message for friendDetailHandler. It carries only the
								// code and message, because the values travel in the fields set
								// above.
								Bundle bundle = new Bundle();
								Message sigMessage = new Message();
								bundle.putString("retMsg", retMsg);
								bundle.putString("retCode", retCode);
								sigMessage.setData(bundle);
								friendDetailHandler.sendMessage(sigMessage);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}

						}
						else
						{
							Util.iofLog(TAG, "snsApi.friends.get==retMsg====" + retMsg, "e");
							Bundle bundle = new Bundle();
							Message sigMessage = new Message();
							bundle.putString("retCode", retCode);
							bundle.putString("retMsg", retMsg);
							sigMessage.setData(bundle);
							friendDetailHandler.sendMessage(sigMessage);
						}
					}
				});

		// 添加列表
		getList();

		// video_call and video_message start the same RingActivity with type "Calling" and a
		// fromName built from uid plus a fixed suffix.
		video_call.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(FriendInfoActivity.this, RingActivity.class);
				intent.putExtra("fromName", uid + "@" + "videocall.example");
				intent.putExtra("type", "Calling");
				startActivity(intent);
			}
		});
		video_message.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(FriendInfoActivity.this, RingActivity.class);
				intent.putExtra("fromName", uid + "@" + "videocall.example");
				intent.putExtra("type", "Calling");
				startActivity(intent);
			}
		});
	}

	/**
	 * 添加好友/请求
	 */
	private void getList()
	{
		JSONObject friendsAddListJsonObject = new JSONObject();
		try
		{
			friendsAddListJsonObject.put("pageNo", 1);
			friendsAddListJsonObject.put("pageEntries", 10);
			friendsAddListJsonObject.put("uid", uid);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("snsApi.friends.addList",
				friendsAddListJsonObject.toString(), new OnDataHandler()
				{

					@Override
					public void onData(PomeloMessage.Message message)
					{
						String retCode = null;
						String retMsg = null;
						try
						{
							retCode = message.getBodyJson().getString("code");
							retMsg = message.getBodyJson().getString("msg");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// On success each entry of data.page.content becomes a map with uid,
						// remark, nickName and portrait, appended to friendsList. Any missing key
						// aborts the rest, and no message is posted.
						if ("200".equals(retCode))
						{
							try
							{
								Util.iofLog(TAG,
										"snsApi.friends.addList请求返回===="
												+ message.getBodyJson().getJSONObject("data").toString(), "e");
								JSONObject tempJsonObject = message.getBodyJson().getJSONObject("data")
										.getJSONObject("page");
								JSONArray tempFriendsListArray = tempJsonObject.getJSONArray("content");
								Util.iofLog(TAG, "snsApi.friends.list请求返回=tempArray===" + tempFriendsListArray.length(), "e");

								for (int i = 0; i < tempFriendsListArray.length(); i++)
								{
									JSONObject temp = (JSONObject) tempFriendsListArray.get(i);
									// This local uid shadows the activity's uid field only inside
									// the loop.
									String uid = temp.getString("uid");
									String remark = temp.getString("remark");
									String nickName = temp.getString("nickName");
									String portrait = temp.getString("portrait");
									friendsMap = new HashMap<String, String>();
									friendsMap.put("uid", uid);
									friendsMap.put("remark", remark);
									friendsMap.put("nickName", nickName);
									friendsMap.put("portrait", portrait);
									friendsList.add(friendsMap);
								}
								Bundle bundle = new Bundle();
								Message sigMessage = new Message();
								bundle.putString("retMsg", retMsg);
								bundle.putString("retCode", retCode);
								sigMessage.setData(bundle);
								friendsListHandler.sendMessage(sigMessage);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}

						}
						else
						{
							Util.iofLog(TAG, "snsApi.friends.list==retMsg====" + retMsg, "e");
							Bundle bundle = new Bundle();
							Message sigMessage = new Message();
							bundle.putString("retMsg", retMsg);
							// Forces retCode to "500" so friendsListHandler, which calls equals on
							// retCode directly, never sees null and shows retMsg.
							bundle.putString("retCode", "500");
							sigMessage.setData(bundle);
							friendsListHandler.sendMessage(sigMessage);
						}
					}
				});
	}

	/**
	 * 获取弹出按钮
	 */
	private void getPopupList()
	{
		list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ID", "1");
		map.put("NAME", getString(R.string.more_friend_store));
		list.add(map);

		map = new HashMap<String, String>();
		map.put("ID", "2");
		map.put("NAME", getString(R.string.more_friend_remark));
		list.add(map);

		map = new HashMap<String, String>();
		map.put("ID", "3");
		map.put("NAME", getString(R.string.more_friend_rel));
		list.add(map);

		map = new HashMap<String, String>();
		map.put("ID", "5");
		map.put("NAME", getString(R.string.more_friend_black));
		list.add(map);

		map = new HashMap<String, String>();
		map.put("ID", "6");
		map.put("NAME", getString(R.string.common_delete));
		list.add(map);
	}

	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity (the
	 * main thread), and the network callbacks update views through it.
	 */
	public Handler friendDetailHandler = new Handler()
	{
		public void handleMessage(Message androidMessage)
		{
			Bundle bundle = androidMessage.getData();
			if ("200".equals(bundle.getString("retCode")))
			{
				// Every profile field is passed through Util.takeOutNull before the equals calls
				// below; collect is not.
				birthday = Util.takeOutNull(birthday);
				mailAccount = Util.takeOutNull(mailAccount);
				remarkName = Util.takeOutNull(remarkName);
				nickName = Util.takeOutNull(nickName);
				personSign = Util.takeOutNull(personSign);
				gender = Util.takeOutNull(gender);
				portrait = Util.takeOutNull(portrait);
				mobile = Util.takeOutNull(mobile);
				relationShipText = Util.takeOutNull(relationShipText);
				provinceName = Util.takeOutNull(provinceName);
				cityName = Util.takeOutNull(cityName);

				// The portrait is read only from a file named by uid on external storage. If the
				// file is absent, imageView keeps its layout image, and the portrait URL field is
				// not used here.
				String tempIconPath = Environment.getExternalStorageDirectory().getPath() + "/ij100/touxiang/" + uid
						+ ".png";
				if (Util.fileIsExists(tempIconPath, false))
				{
					Bitmap userIconImageBitmap = BitmapFactory.decodeFile(tempIconPath);
					imageView.setImageBitmap(userIconImageBitmap);
				}
				// Header falls back to uid when the nickname is empty. The name line prefers the
				// remark, so remark "" with nickname "Lee" shows "Lee".
				headView.setText(nickName.equals("") ? uid : nickName);
				nameView.setText(remarkName.equals("") ? nickName : remarkName);
				numberView.setText(getString(R.string.common_name) + uid);
				signatureView.setText(personSign);
				addressView.setText(provinceName + "  " + cityName);
				birthdayView.setText(birthday);
				mobileView.setText(mobile);
				fromView.setText(relationShipText);
				// "1" and "2" pick the two gender icons, and any other value hides the icon.
				if (gender.equals("1"))
				{
					sexView.setImageResource(R.drawable.man);
				}
				else if (gender.equals("2"))
				{
					sexView.setImageResource(R.drawable.wuman);
				}
				else
				{
					sexView.setVisibility(View.GONE);
				}
				// When already collected, the first popup entry is relabelled to the un-collect
				// text; the default label set in getPopupList covers the other case.
				if (collect.equals("1"))
				{
					collectView.setImageResource(R.drawable.collect_yes);
					list.get(0).put("NAME", getString(R.string.more_friend_unstore));
				}
			}
			else
			{
				Util.ShowToast(FriendInfoActivity.this, bundle.getString("retMsg"));
			}

		}
	};
	/**
	 * 添加好友/请求listHandler
	 */
	public Handler friendsListHandler = new Handler()
	{
		public void handleMessage(Message androidMessage)
		{
			Bundle bundle = androidMessage.getData();
			if (bundle.getString("retCode").equals("200"))
			{
				// The adapter is attached only when friendsList has entries; with none, the list
				// keeps its layout height and no adapter.
				adapter = new FriendAdapter(imageLoader, getLayoutInflater(), friendsList);
				if (friendsList.size() != 0)
				{
					ViewGroup.LayoutParams params = listView.getLayoutParams();
					// Height is fixed at 70 pixels per row to fit all rows without scrolling, so 3
					// entries give 210 px.
					params.height = friendsList.size() * 70;
					listView.setLayoutParams(params);
					listView.setAdapter(adapter);
					// The list is made non-focusable here and focus is moved to video_call below,
					// in both branches.
					listView.setFocusable(false);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
						{
							// Opens AddFriendActivity for the clicked entry's uid.
							HashMap<String, String> clickMap = (HashMap<String, String>) arg0.getItemAtPosition(arg2);
							String friendUid = clickMap.get("uid");
							Intent intent = new Intent();
							intent.setClass(FriendInfoActivity.this, AddFriendActivity.class);
							intent.putExtra("uid", friendUid);
							startActivity(intent);
						}
					});

				}
			}
			else
			{
				Util.ShowToast(FriendInfoActivity.this, bundle.getString("retMsg"));
			}
			video_call.setFocusable(true);
			video_call.setFocusableInTouchMode(true);
			video_call.requestFocus();
		}
	};
	private Handler handler = new Handler()
	{
		// Dispatches popup choices (1, 2, 3, 5, 6) and the replies of its own requests (11, 12,
		// 13). Those replies are sent back to this same handler so their view changes run on the
		// main thread.
		public void handleMessage(Message msg)
		{
			// 收藏
			if (msg.what == 1)
			{
				JSONObject friendsCollectJsonObject = new JSONObject();
				try
				{
					friendsCollectJsonObject.put("friendUid", uid);
					// The type is the inverse of the current state: collect "1" sends 0 and
					// anything else sends 1. The state itself is flipped only when the what 11
					// reply is 200.
					friendsCollectJsonObject.put("type", "1".equals(collect) ? 0 : 1);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				Util.iofLog(TAG, "friendsCollectJsonObject.toString()====" + friendsCollectJsonObject.toString(), "i");
				PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo(
						"snsApi.friends.collect", friendsCollectJsonObject.toString(), new OnDataHandler()
						{

							@Override
							public void onData(PomeloMessage.Message message)
							{
								Util.iofLog(TAG, "snsApi.friends.collect请求返回====" + message.toString(), "i");
								String retCode = null;
								String retMsg = null;
								try
								{
									retCode = message.getBodyJson().getString("code");
									retMsg = message.getBodyJson().getString("msg");
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

								Bundle bundle = new Bundle();
								Message collectMessage = new Message();
								collectMessage.what = 11;
								bundle.putString("retMsg", retMsg);
								bundle.putString("retCode", retCode);
								collectMessage.setData(bundle);
								handler.sendMessage(collectMessage);
							}
						});
			}
			// 备注
			else if (msg.what == 2)
			{
				// Both edit dialogs reuse change_dialog and its remark_text field. It is
				// pre-filled with the current value, and empty input sends no request.
				View view = getLayoutInflater().inflate(R.layout.change_dialog, null);
				final EditText remark = (EditText) view.findViewById(R.id.remark_text);
				remark.setText(remarkName);
				AndroidUtils.createViewDialog(FriendInfoActivity.this, getResources().getString(R.string.more_friend_remarktext),
						view, null, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								if (!(remark.getText().toString() == null) && !"".equals(remark.getText().toString()))
								{
									JSONObject friendsSetRemarkJsonObject = new JSONObject();
									try
									{
										friendsSetRemarkJsonObject.put("friendUid", uid);
										friendsSetRemarkJsonObject.put("remark", remark.getText().toString().trim());
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
									PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo(
											"snsApi.friends.setRemark", friendsSetRemarkJsonObject.toString(),
											new OnDataHandler()
											{

												@Override
												public void onData(PomeloMessage.Message message)
												{
													Util.iofLog(TAG, "snsApi.friends.setRemark请求返回====" + message.toString(), "i");
													String retCode = null;
													String retMsg = null;
													try
													{
														retCode = message.getBodyJson().getString("code");
														retMsg = message.getBodyJson().getString("msg");
													}
													catch (JSONException e)
													{
														e.printStackTrace();
													}

													Bundle bundle = new Bundle();
													Message remarkMessage = new Message();
													remarkMessage.what = 12;
													bundle.putString("retMsg", retMsg);
													bundle.putString("retCode", retCode);
													// The reply carries the EditText text as read when
													// the response arrives; what 12 stores it as
													// remarkName and shows it.
													bundle.putString("tempRemarkName", remark.getText().toString().trim());
													remarkMessage.setData(bundle);
													handler.sendMessage(remarkMessage);
												}
											});
								}
							}
						}, null);
			}
			// 关系
			else if (msg.what == 3)
			{
				View view = getLayoutInflater().inflate(R.layout.change_dialog, null);
				final EditText relationship = (EditText) view.findViewById(R.id.remark_text);
				relationship.setText(relationShipText);
				AndroidUtils.createViewDialog(FriendInfoActivity.this, getResources().getString(R.string.more_friend_rel), view, null,
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								if (!(relationship.getText().toString() == null) && !"".equals(relationship.getText().toString()))
								{
									JSONObject setRelationshipJsonObject = new JSONObject();
									try
									{
										setRelationshipJsonObject.put("friendUid", uid);
										setRelationshipJsonObject.put("relationship", relationship.getText().toString().trim());
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
									// Same flow as the remark edit, with the new text returned
									// under tempRelationShip for what 13.
									PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo(
											"snsApi.friends.setRelationship", setRelationshipJsonObject.toString(), new OnDataHandler()
											{

												@Override
												public void onData(PomeloMessage.Message message)
												{
													Util.iofLog(TAG, "snsApi.friends.setRelationship请求返回====" + message.toString(), "i");
													String retCode = null;
													String retMsg = null;
													try
													{
														retCode = message.getBodyJson().getString("code");
														retMsg = message.getBodyJson().getString("msg");
													}
													catch (JSONException e)
													{
														e.printStackTrace();
													}

													Bundle bundle = new Bundle();
													Message relationshipMessage = new Message();
													relationshipMessage.what = 13;
													bundle.putString("retMsg", retMsg);
													bundle.putString("retCode", retCode);
													bundle.putString("tempRelationShip", relationship.getText().toString().trim());
													relationshipMessage.setData(bundle);
													handler.sendMessage(relationshipMessage);
												}
											});
								}
							}
						}, null);
			}
			else if (msg.what == 4)
			{

			}
			else if (msg.what == 5)
			{
				// Sends the block request with type 1 for uid.
				JSONObject friendsBlockedJsonObject = new JSONObject();
				try
				{
					friendsBlockedJsonObject.put("friendUid", uid);
					friendsBlockedJsonObject.put("type", 1);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				Util.iofLog(TAG, "friendsBlockedJsonObject====toString==" + friendsBlockedJsonObject.toString(), "i");
				PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("snsApi.friends.blocked",
						friendsBlockedJsonObject.toString(), new OnDataHandler()
						{

							@Override
							public void onData(PomeloMessage.Message message)
							{
								Util.iofLog(TAG, "snsApi.friends.blocked请求返回====" + message.toString(), "i");
								String retCode = null;
								String retMsg = null;
								try
								{
									retCode = message.getBodyJson().getString("code");
									retMsg = message.getBodyJson().getString("msg");
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								Bundle bundle = new Bundle();
								Message sigMessage = new Message();
								bundle.putString("retMsg", retMsg);
								// "500" is forced so friendsListHandler shows retMsg as a toast
								// whatever the outcome. Only a real 200 also deletes the local
								// user record under the stored USERID and closes the screen.
								bundle.putString("retCode", "500");
								sigMessage.setData(bundle);
								friendsListHandler.sendMessage(sigMessage);
								if ("200".equals(retCode))
								{
									userDao.deleteUserByUid(uid, preferences.getString("USERID", ""));
									finish();
								}
							}
						});
			}
			else if (msg.what == 6)
			{
				String delFriendsMsg = "删除后您将解除与其好友关系，并删除所有与该好友消息记录";
				// The request is sent only after the confirm button of this dialog is pressed.
				AndroidUtils.createPNDialog(FriendInfoActivity.this, "删除该好友", delFriendsMsg, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						JSONObject deleteFriendsJsonObject = new JSONObject();
						try
						{
							deleteFriendsJsonObject.put("friendUid", uid);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						Util.iofLog(TAG, "deleteFriendsJsonObject======toString===" + deleteFriendsJsonObject.toString(), "i");
						PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("snsApi.friends.delete",
								deleteFriendsJsonObject.toString(), new OnDataHandler()
								{

									@Override
									public void onData(PomeloMessage.Message message)
									{
										Util.iofLog(TAG, "snsApi.friends.delete请求返回====" + message.toString(), "i");
										String retCode = null;
										String retMsg = null;
										try
										{
											retCode = message.getBodyJson().getString("code");
											retMsg = message.getBodyJson().getString("msg");
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
										Bundle bundle = new Bundle();
										Message sigMessage = new Message();
										bundle.putString("retMsg", retMsg);
										// Handled like the block reply: the toast always shows,
										// and only a 200 code removes the local record and
										// finishes.
										bundle.putString("retCode", "500");
										sigMessage.setData(bundle);
										friendsListHandler.sendMessage(sigMessage);
										if ("200".equals(retCode))
										{
											userDao.deleteUserByUid(uid, preferences.getString("USERID", ""));
											finish();
										}
									}
								});
					}
				}, null);
			}
			else if (msg.what == 11)
			{
				Bundle bundle = msg.getData();
				if ("200".equals(bundle.getString("retCode")))
				{
					// Flips collect only on success, so "1" becomes "0" with the collect_no icon
					// and the store label. Entry 0 of list must stay the collect item for the
					// relabel to hit it.
					collect = "1".equals(collect) ? "0" : "1";
					if (collect.equals("1"))
					{
						collectView.setImageResource(R.drawable.collect_yes);
						list.get(0).put("NAME", getString(R.string.more_friend_unstore));
					}
					else
					{
						collectView.setImageResource(R.drawable.collect_no);
						list.get(0).put("NAME", getString(R.string.more_friend_store));
					}
				}
				// The server message is shown for both success and failure.
				Util.ShowToast(FriendInfoActivity.this, bundle.getString("retMsg"));
			}
			else if (msg.what == 12)
			{
				Bundle bundle = msg.getData();
				if ("200".equals(bundle.getString("retCode")))
				{
					// Only a 200 reply updates remarkName and the name line, so a failed edit
					// leaves the old remark in place.
					remarkName = bundle.getString("tempRemarkName");
					nameView.setText(remarkName);
				}
				Util.ShowToast(FriendInfoActivity.this, bundle.getString("retMsg"));
			}
			else if (msg.what == 13)
			{
				Bundle bundle = msg.getData();
				if ("200".equals(bundle.getString("retCode")))
				{
					// Only a 200 reply updates relationShipText and fromView, which the next
					// relationship dialog pre-fills from.
					relationShipText = bundle.getString("tempRelationShip");
					fromView.setText(relationShipText);
				}
				Util.ShowToast(FriendInfoActivity.this, bundle.getString("retMsg"));
			}
		}
	};

}
