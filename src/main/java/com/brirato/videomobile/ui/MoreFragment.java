/*
 * Shows the user's nickname, id and avatar from the VIDEOMOBILELOGIN preferences, with rows that
 * open other screens and a quit button. When the view is built it may request snsApi.profiles.get
 * through PomeloClientManager; the reply is saved into preferences and sent to handler. The
 * handler refreshes the name and avatar, downloading the PORTRAIT url when no local file exists,
 * and then starts startAsyncAddressBook. That method asks once for consent and queries the phone
 * contacts. Quit sends userApi.auth.logout through pomeloLogout, stops XMPPService, clears the
 * login flag and opens LoginActivity.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Context;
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
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.asynctask.AddressBookQueryHandler;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.DateUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.image.AsyncImageLoader;
import com.brirato.videomobile.service.XMPPService;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment{
	private LinearLayout myInfo;
	private LinearLayout myCode;
	private LinearLayout conceal;
	private LinearLayout app;
	private LinearLayout about;
	private LinearLayout suggestion;
	private Button quit;
	private ImageView userIcon;
	private TextView myName;
	private TextView myNumber;
	/**
	 * Opened in onCreate; the profiles reply reassigns it to the application's copy of the same
	 * file, so later reads and writes here go through that instance.
	 */
	private SharedPreferences preferences;
	/**
	 * The PORTRAIT url handler last asked for; the download callback compares the view tag with it
	 * so a late image for an older url is not shown.
	 */
	private String tempImageUrl;
	private AsyncImageLoader imageLoader;
	private  MyApplication application;
	
	private String TAG = "MoreFragment";
	
	private String userId = null;
	
	/**
	 * One-element flag set on the first call to startAsyncAddressBook and never cleared in this
	 * class, so the consent logic runs at most once per fragment instance.
	 */
	private final Boolean[] isAsync = new Boolean[] {false};

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Util.iofLog(TAG, "==============onCreate==========", "e");
		// These fields are used by onCreateView, the listeners and the handler, all of which run
		// after onCreate.
		application =  (MyApplication) getActivity().getApplication();
		imageLoader = new AsyncImageLoader(getActivity().getApplicationContext());
		preferences = getActivity().getSharedPreferences("VIDEOMOBILELOGIN",
				Context.MODE_PRIVATE);
		// Trimmed and used as the prefix of the per-user address book flag keys; it is empty when
		// no USERID is stored, while other reads of USERID here are not trimmed.
		userId = preferences.getString("USERID", "").trim();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.more_fragment, null);
		myInfo = (LinearLayout) view.findViewById(R.id.lin_lin0);
		// The key is the user id joined to "friendsListLastTime", so user 1001 reads
		// "1001friendsListLastTime"; it is empty if never saved.
		String friendsListlastOpeTime = preferences.getString(preferences.getString("USERID", "")+"friendsListLastTime", "");
		String todayOpeTime = DateUtils.getCurrentDate();
		// Stays 0 when getSyncTime throws ParseException, for example on the empty string above,
		// so only the second test below can then start the request.
		int minutesSinceSync = 0;
		try {
			minutesSinceSync = DateUtils.getSyncTime(friendsListlastOpeTime, todayOpeTime);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		Util.iofLog(TAG, "myInt===="+minutesSinceSync, "e");
		//检测昵称，个签，手机号，邮箱，看是否在初始化时未完成保存
		String nickName = preferences.getString("NICKNAME", "");
		String signature = preferences.getString("PERSONSIGN", "");
		String mobile = preferences.getString("MOBILE", "");
		String email = preferences.getString("MAILACCOUNT", "");
		final String mobiIMEI = application.getMobiIMEI();
		// The profile is fetched when getSyncTime gives 3 or more, or when no nickname is stored.
		// Example: a value of 5 fetches even with a saved nickname; a value of 1 with nickname
		// "Tom" skips the request.
		if (minutesSinceSync >= 3 || (nickName.equals("") && signature.endsWith("") && mobile.endsWith("") && email.endsWith("") )) {
			Util.iofLog(TAG, "==============profilesGetJsonObject=======", "e");
			JSONObject profilesGetJsonObject = new JSONObject();
			PomeloClientManager.getInstance(mobiIMEI,
					preferences, handler, TAG).requestPomelo("snsApi.profiles.get", profilesGetJsonObject.toString(), new OnDataHandler() {

				@Override
				public void onData(PomeloMessage.Message message) {
					Util.iofLog(TAG, "snsApi.profiles.get请求返回====" + message.toString(), "e");
					String retCode = null;
					String retMsg = null;
					try {
						retCode = message.getBodyJson().getString("code");
						retMsg = message.getBodyJson().getString("msg");
						String portrait = message.getBodyJson().getJSONObject("data").getString("portrait");
						String personSign = message.getBodyJson().getJSONObject("data").getString("personSign");
						String nickName = message.getBodyJson().getJSONObject("data").getString("nickName");
						String gender = message.getBodyJson().getJSONObject("data").getString("gender");
						String birthday = message.getBodyJson().getJSONObject("data").getString("birthday");
						String provinceSerial = message.getBodyJson().getJSONObject("data").getString("provinceSerial");
						String provinceName = message.getBodyJson().getJSONObject("data").getString("provinceName");
						String citySerial = message.getBodyJson().getJSONObject("data").getString("citySerial");
						String cityName = message.getBodyJson().getJSONObject("data").getString("cityName");
						String mailAccount = message.getBodyJson().getJSONObject("data").getString("mailAccount");
						String mailState = message.getBodyJson().getJSONObject("data").getString("mailState");
						String mobile = message.getBodyJson().getJSONObject("data").getString("mobile");
						String friendApplySet = message.getBodyJson().getJSONObject("data").getString("friendApplySet");
						birthday = Util.takeOutNull(birthday);
						personSign = Util.takeOutNull(personSign);

						if ("200".equals(retCode)) {
							// This runs when the reply arrives, perhaps after the fragment has been
							// detached, so the application's preferences are used.
							preferences = application.getSharedPreferences("VIDEOMOBILELOGIN",
									Context.MODE_PRIVATE);
							preferences.edit().putString("PORTRAIT", portrait).commit();
							preferences.edit().putString("PERSONSIGN", personSign).commit();
							preferences.edit().putString("NICKNAME", nickName).commit();
							preferences.edit().putString("GENDER", gender).commit();
							preferences.edit().putString("BIRTHDAY", birthday).commit();
							preferences.edit().putString("PROVINCESERIAL", provinceSerial).commit();
							preferences.edit().putString("PROVINCENAME", provinceName).commit();
							preferences.edit().putString("CITYSERIAL", citySerial).commit();
							preferences.edit().putString("CITYNAME", cityName).commit();
							preferences.edit().putString("MAILACCOUNT", mailAccount).commit();
							preferences.edit().putString("MAILSTATE", mailState).commit();
							preferences.edit().putString("MOBILE", mobile).commit();
							preferences.edit().putString("FRIENDAPPLYSET", friendApplySet).commit();
							// CITY and PRO repeat the city and province serials under a second
							// pair of keys.
							preferences.edit().putString("CITY", citySerial).commit();
							preferences.edit().putString("PRO", provinceSerial).commit();
						}
						
						Util.iofLog(TAG, "snsApi.profiles.get=="+ "retMsg====" + retMsg, "e");
						// Sent for any code: handler refreshes the screen on "200" and otherwise
						// toasts retMsg.
						Bundle bundle = new Bundle();
						Message infoMessage = new Message();
						bundle.putString("retCode", retCode);
						bundle.putString("retMsg", retMsg);
						infoMessage.setData(bundle);
						handler.sendMessage(infoMessage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		userIcon = (ImageView) view.findViewById(R.id.user_icon);
		myName = (TextView) view.findViewById(R.id.name);
		// Filled from preferences at once; the handler rewrites it after a successful profiles
		// reply, and onResume rewrites it on each resume.
		myName.setText("昵称：" + Util.takeOutNull(preferences.getString("NICKNAME", "")));
		myNumber = (TextView) view.findViewById(R.id.number);
		myNumber.setText("家号：" + preferences.getString("USERID", ""));
		// For user 1001 this is <external storage>/ij100/touxiang/1001.png; onResume and the
		// handler read the same path.
		String tempIconPath = Environment.getExternalStorageDirectory()
				.getPath() + "/ij100/touxiang/" + preferences.getString("USERID", "") + ".png";
		if (Util.fileIsExists(tempIconPath, false)) {
			Bitmap userIconImageBitmap = BitmapFactory
					.decodeFile(tempIconPath);
			// When no file exists the default image stays until the handler loads PORTRAIT.
			userIcon.setImageBitmap(userIconImageBitmap);
		}	
		
		myCode = (LinearLayout) view.findViewById(R.id.lin_lin1);
		conceal = (LinearLayout) view.findViewById(R.id.conceal_lin);
		app = (LinearLayout) view.findViewById(R.id.lin_lin3);
		about = (LinearLayout) view.findViewById(R.id.lin_lin4);
		suggestion = (LinearLayout) view.findViewById(R.id.lin_lin5);
		quit = (Button) view.findViewById(R.id.exit);
		
		myInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyInfoActivity.class);
				startActivity(intent);
			}
		});
	
		myCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyCodeActivity.class);
				startActivity(intent);
			}
		});

		// This row is not kept in a field; its listener is attached straight from the inflated
		// view.
		view.findViewById(R.id.lin_lin2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), RemindActivity.class));
			}
		});

		conceal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PrivacyActivity.class);
				startActivity(intent);
			}
		});

		app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AppActivity.class);
				startActivity(intent);
			}
		});

		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AbortActivity.class);
				startActivity(intent);
			}
		});
		
		suggestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SuggestionActivity.class);
				startActivity(intent);
			}
		});

		quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // ShareSDK is stopped and the logout request sent while the session is still
				 // marked logged in; only afterwards are ISLOGIN and the application user id
				 // cleared.
				 ShareSDK.stopSDK(getActivity());
				pomeloLogout();
				//关闭xmpp服务
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(getActivity(), XMPPService.class);
				getActivity().stopService(serviceIntent);
				// Only the login flag is reset; the profile keys saved earlier remain in
				// preferences.
				preferences.edit().putBoolean("ISLOGIN", false).commit();
				application.setUserId("");
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				// Finishing here lets the logout reply see isFinishing and not open a second login
				// screen.
				getActivity().finish();
			}
		});
		
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Util.iofLog(TAG, "==============onDestroyView==========", "e");
	}
	
	@Override
	public void onDestroy() {
		Util.iofLog(TAG, "==============onDestroy==========", "e");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Util.iofLog(TAG, "==============onResume==========", "e");
		super.onResume();
		// Reread on every resume so a name or avatar saved while another screen was on top appears
		// when this one returns.
		myName.setText("昵称：" + Util.takeOutNull(preferences.getString("NICKNAME", "")));
		String tempIconPath = Environment.getExternalStorageDirectory()
				.getPath() + "/ij100/touxiang/" + preferences.getString("USERID", "") + ".png";
		if (Util.fileIsExists(tempIconPath, false)) {
			Bitmap userIconImageBitmap = BitmapFactory
					.decodeFile(tempIconPath);
			userIcon.setImageBitmap(userIconImageBitmap);
		}	
	}
	
	/**
	 * 
	 * @Title: startAsyncAddressBook
	 * @Description: 开始读通讯录
	 */
	public synchronized void startAsyncAddressBook() {
		// A second caller returns here; the method is synchronized, so two callers cannot both
		// pass this test.
		if (isAsync[0]) {
			Util.iofLog(TAG, "====isAsync[0]===return==" + isAsync[0], "i");
			return;
		}
		isAsync[0] = true;
		Util.iofLog(TAG, "====isAsync[0]=====" + isAsync[0], "i");
		// Both flags are keyed by userId, so each account answers the consent question separately.
		boolean isReadAddressBook = preferences.getBoolean(userId+"isReadAddressBook", false);
		// 已读取过通讯录或已询问过则不再弹框
		if (isReadAddressBook || preferences.getBoolean(userId+"ISFRISH", false)) {
			return;
		} else {
			String uploadAddressBookMsg ="是否同意家联网上传手机通讯录？（仅用于手机号匹配推荐好友）";
			AndroidUtils.createPNDialog(getActivity(),
					"启用手机通讯录匹配", uploadAddressBookMsg, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							//防止再次进该界面时弹出通讯录弹出框
							preferences.edit().putBoolean(userId+"isReadAddressBook", true).commit();
							preferences.edit().putBoolean(userId+"ISFRISH", true).commit();

							final String mobiIMEI = application.getMobiIMEI();
							
							Util.iofLog(TAG, "=AddressBookAsyncTask===mobiIMEI =====" + mobiIMEI, "e");
							// The handler gets the activity, preferences and device IMEI; the
							// final argument is null.
							final AddressBookQueryHandler addressBooksQuery = new AddressBookQueryHandler(getActivity(),preferences, mobiIMEI,
									getActivity().getContentResolver(),null);
							

							Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
							final String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone._ID,
									ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
									ContactsContract.CommonDataKinds.Phone.NUMBER,
									"sort_key",
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
									ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
									ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
							// Token 0, no selection and no arguments, so every row of the
							// phone-number table is read, sorted ascending by sort_key with
							// localized collation.
							addressBooksQuery.startQuery(0, null, uri, projection, null,
									null, "sort_key COLLATE LOCALIZED asc");
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only ISFRISH is set on refusal, but the OR test in this method is
							// then enough to suppress the dialog.
							preferences.edit().putBoolean(userId+"ISFRISH", true).commit();
							// 不同意直接返回
						}
					});
		}
	}
	
	/**
	 * 
	* @Title: pomeloLogout 
	* @Description: 安全退出,调用用户中心服务
	*/
	public void pomeloLogout() {
		
		// The request body is an empty JSON object.
		JSONObject logoutJsonObject = new JSONObject();
		final String mobiIMEI = application.getMobiIMEI();
		// Unlike the profiles request, no handler is passed to the manager here; replies reach the
		// fragment only through this OnDataHandler.
		PomeloClientManager
				.getInstance(mobiIMEI,preferences, null, TAG)
				.requestPomelo("userApi.auth.logout",logoutJsonObject.toString(), new OnDataHandler() {
					
					@Override
					public void onData(PomeloMessage.Message message) {
						Util.iofLog(TAG, "userApi.auth.logout请求返回====" + message.toString(), "i");
						String retCode = null;
						String retMsg = null;
						try {
							retCode = message.getBodyJson().getString("code");
							retMsg = message.getBodyJson().getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// On 200 the login screen opens, unless quit has already opened it and
						// finished this screen (checked on the main thread, where quit runs); any
						// other code, including null after a parse failure, goes to the handler as
						// a toast.
						if ("200".equals(retCode)) {
							// Posted so that the activity check and startActivity run on the
							// handler's thread rather than in onData.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (getActivity() != null && !getActivity().isFinishing()) {
										Intent intent = new Intent(getActivity(),
												LoginActivity.class);
										startActivity(intent);
									}
								}
							});
						}else{
							Util.iofLog(TAG, "userApi.auth.logout==" + "retMsg====" + retMsg, "e");
			                Bundle bundle = new Bundle();
					        Message sigMessage=new Message();
					        bundle.putString("retCode", retCode);
					        bundle.putString("retMsg", retMsg);
					        sigMessage.setData(bundle);
					        handler.sendMessage(sigMessage);
						}
					}
				}); 
	}
	
	/**
	 * A Handler built without a Looper binds to the thread that constructs the fragment, so
	 * handleMessage and the runnables posted to it run there.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message androidMessage) {
			Bundle bundle = androidMessage.getData();
			// retCode can be null when the reply lacked a code; that goes to the toast branch with
			// a possibly null retMsg.
			String retCode = bundle.getString("retCode");
			if (getActivity() == null) {
				// the fragment has been detached: nothing left to show
				return;
			}
			
			if ("200".equals(retCode)) {
				Util.iofLog(TAG, "==============onResume==========", "e");
				// Unlike onCreateView and onResume, the fallback text is shown when NICKNAME is
				// missing, and takeOutNull is not applied.
				myName.setText("昵称：" + preferences.getString("NICKNAME", "未设置"));
				String tempIconPath = Environment.getExternalStorageDirectory()
						.getPath() + "/ij100/touxiang/" + preferences.getString("USERID", "") + ".png";
				if (Util.fileIsExists(tempIconPath, false)) {
					Bitmap userIconImageBitmap = BitmapFactory
							.decodeFile(tempIconPath);
					userIcon.setImageBitmap(userIconImageBitmap);
				} else {
					// With no local avatar file, the portrait url saved by the profiles reply is
					// used instead.
					tempImageUrl = preferences.getString("PORTRAIT", "");
					// The tag is set before loading so the callback can tell whether the view
					// still wants this url.
					userIcon.setTag(tempImageUrl);
					if (tempImageUrl != null && !tempImageUrl.equals("")) {
						// Both paths are handled: a bitmap returned at once is shown below, and
						// one delivered later arrives through the callback; either is shown and
						// passed to saveBitmap with the user id.
						Bitmap bitmap = imageLoader.loadImage(userIcon, tempImageUrl,
								new AsyncImageLoader.ImageDownloadCallBack() {

									@Override
									public void onImageDownloaded(
											ImageView imageView, Bitmap bitmap) {
										if (imageView.getTag() != null
												&& imageView.getTag().equals(
														tempImageUrl)) {
											imageView.setImageBitmap(bitmap);
											Util.saveBitmap(
													preferences.getString("USERID", ""),
													bitmap);
										}
									}
								});
						if (bitmap != null) {
							userIcon.setImageBitmap(bitmap);
							Util.saveBitmap(preferences.getString("USERID", ""), bitmap);
						}
					}
				}
				// Checked after each successful refresh; once startAsyncAddressBook has set the
				// flag, later replies skip it.
				synchronized (isAsync[0]) {
					if (!isAsync[0]) {
						Util.iofLog(TAG, "========startAsyncAddressBook======", "i");
						startAsyncAddressBook();
					}
				}
				
			}else{
				// Errors, including a failed logout, show the server's message; a null message is
				// passed as is.
				Util.ShowToast(getActivity(), bundle.getString("retMsg"));
			}
		}
	};
}
