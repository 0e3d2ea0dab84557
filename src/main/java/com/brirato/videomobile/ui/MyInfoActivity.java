/*
 * Shows the signed-in user's profile, read from the "VIDEOMOBILELOGIN" preferences, and lets the
 * user change avatar, gender, birthday and area here, or open other screens for nickname,
 * signature, mobile, email and password. setVariable fills every label from preferences in
 * onCreate and again in onRestart, so values saved by those other screens appear on return.
 * Gender, birthday and area edits show a progress dialog, send a request through
 * PomeloClientManager, and each reply callback writes the new value to preferences only on code
 * "200", then posts a message to handler, which dismisses the dialog and toasts the result. The
 * avatar path runs pickImage, then onActivityResult, then ClipPictureActivity.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.DateUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.AreaDao;
import com.brirato.videomobile.image.AsyncImageLoader;
import com.brirato.videomobile.image.AsyncImageLoader.ImageDownloadCallBack;
import com.brirato.videomobile.picture.ClipPictureActivity;
import com.brirato.videomobile.view.RoundImageView;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明： 我的信息Activity
 */
public class MyInfoActivity extends Activity {
	private String TAG = "MyInfoActivity"; // log tag
	private MyApplication application;

	/**
	 * Request code that ties the chooser started in pickImage to onActivityResult; results with
	 * any other code go to the superclass.
	 */
	private static final int ADD_PHOTO = 1337;

	/** 图片上传的*/
	private Uri imageToUploadUri;
	/**
	 * Local image path handed to ClipPictureActivity; onActivityResult resets it on every result,
	 * so only the current pick can open the clip screen.
	 */
	private String picFilePath;

	private AreaDao areaDao;

	private LinearLayout back, signature_lin, mobile_lin, email_lin, sex_lin, birthday_lin, city_lin, modifyPassword; // 后退键

	private RoundImageView imageView; // 头像
	private AsyncImageLoader imageLoader;
	private TextView name, // 昵称
			number, // 账号
			signature, // 个性签名
			mobile, // 手机
			email, // 邮箱
			sex, // 性别
			birthday, // 出生年月
			city; // 所在地区

	public SharedPreferences preferences;
	/**
	 * tempImageUrl is the PORTRAIT URL, also set as the avatar view's tag so a late download is
	 * applied only while the tag still matches. preferencesGender mirrors the stored "GENDER"
	 * value and is updated after a successful change, so the next dialog preselects it.
	 */
	private String tempImageUrl, preferencesGender;

	/**
	 * 1 means man and 2 means woman; this number is sent as "gender" and stored as its string
	 * form.
	 */
	private int chosenGender = 2;
	/**
	 * proId and cityId hold SERIAL values from AreaDao, proCId holds the province's ID column,
	 * which serves as the parent key for city lookups. These fields hold the last confirmed area,
	 * which getProList and getCityList put first in their lists.
	 */
	private String cityId = "", proId = "", proName = "", cityName = "", proCId = "";

	private ProgressDialog processing; // 等待用户处理中的对话框
	/**
	 * Starts at the current date and is overwritten in onDateSet, so the picker reopens on the
	 * last picked date.
	 */
	private Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
	/**
	 * Kept as a field because the server reply callback stores it in preferences after onDateSet
	 * has returned.
	 */
	private String newBirthday;
	/**
	 * Both lists are rebuilt from scratch on every call to getProList or getCityList.
	 */
	ArrayList<TypeBean> proList, cityList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_myinfo);
		// Created before setVariable, which uses it to turn stored area serials into names.
		areaDao = new AreaDao(this);

		application = (MyApplication) getApplication();

		back = (LinearLayout) findViewById(R.id.lin_back);

		imageView = (RoundImageView) findViewById(R.id.user_icon);
		imageLoader = new AsyncImageLoader(this);

		name = (TextView) findViewById(R.id.name);
		number = (TextView) findViewById(R.id.number);
		signature = (TextView) findViewById(R.id.signature_text);
		mobile = (TextView) findViewById(R.id.mobile_text);
		email = (TextView) findViewById(R.id.email_text);
		sex = (TextView) findViewById(R.id.sex_text);
		birthday = (TextView) findViewById(R.id.birthday_text);
		city = (TextView) findViewById(R.id.city_text);
		modifyPassword = (LinearLayout) findViewById(R.id.lin_layout7);

		signature_lin = (LinearLayout) findViewById(R.id.lin_layout1);
		mobile_lin = (LinearLayout) findViewById(R.id.lin_layout2);
		email_lin = (LinearLayout) findViewById(R.id.lin_layout3);
		sex_lin = (LinearLayout) findViewById(R.id.lin_layout4);
		birthday_lin = (LinearLayout) findViewById(R.id.lin_layout5);
		city_lin = (LinearLayout) findViewById(R.id.lin_layout6);

		// Must run after all views and imageLoader above are assigned, since it writes into them.
		setVariable();

		// 后退
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 更换头像
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 拍照或从图库选择图片
				pickImage();
			}
		});

		// 昵称
		name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyInfoActivity.this, NickNameActivity.class);
				startActivity(intent);
			}
		});

		// 个性签名
		signature_lin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyInfoActivity.this, SignatureActivity.class);
				startActivity(intent);
			}
		});

		// 手机
		mobile_lin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyInfoActivity.this, MobileActivity.class);
				startActivity(intent);
			}
		});

		// 邮箱
		email_lin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyInfoActivity.this, EmailActivity.class);
				startActivity(intent);
			}
		});

		// 性别
		sex_lin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				View view = getLayoutInflater().inflate(R.layout.choose_sex, null);
				RadioButton man = (RadioButton) view.findViewById(R.id.man);
				final RadioButton woman = (RadioButton) view.findViewById(R.id.wumen);
				RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.sex);

				// The listener is registered before the preselection below, so a check change made
				// there also updates sex_text and chosenGender.
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == man.getId()) {
							sex_text = getResources().getString(R.string.common_man);
							chosenGender = 1;
						} else if (checkedId == woman.getId()) {
							sex_text = getResources().getString(R.string.common_wumen);
							chosenGender = 2;
						}
					}
				});

				// Only "2" preselects woman; "1", an empty value or anything else preselects man.
				if (preferencesGender.equals("2")) {
					woman.setChecked(true);
					chosenGender = 2;
				} else {
					man.setChecked(true);
					chosenGender = 1;
				}

				// The confirm button sends the request; the cancel button has no listener, so
				// cancelling leaves label and preferences unchanged.
				AndroidUtils.createViewDialog(MyInfoActivity.this, getResources().getString(R.string.more_myinfo_choosesex), view, null,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dismissed by handler when the reply arrives; cancelable so the
								// user can back out while waiting.
								processing = ProgressDialog.show(MyInfoActivity.this, "", "正在提交...", true);
								processing.setIndeterminate(true);
								processing.setCancelable(true);
								processing.setCanceledOnTouchOutside(false);

								// The label changes before the reply; on a non-200 reply only the
								// toast reports it, while preferences and preferencesGender keep
								// the old value.
								sex.setText(sex_text);

								JSONObject setGenderJsonObject = new JSONObject();
								try {
									setGenderJsonObject.put("gender", chosenGender);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								String mobiIMEI = application.getMobiIMEI();

								// 调用protocol
								PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("snsApi.profiles.setGender", setGenderJsonObject.toString(), new OnDataHandler() {

									@Override
									public void onData(final PomeloMessage.Message msg) {
										Util.iofLog(TAG, "snsApi.profiles.setGender请求返回====" + msg.toString(), "i");
										String retCode = null;
										String retMsg = "修改不成功";
										try {
											// If the body has no "code", retCode stays null,
											// "200".equals fails, and the failure text is sent.
											retCode = msg.getBodyJson().getString("code");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if ("200".equals(retCode)) {
											retMsg = "修改成功";

											// Written only on success, so the stored gender and
											// the dialog preselection always follow what the
											// server accepted.
											preferences.edit().putString("GENDER", String.valueOf(chosenGender)).commit();
											preferencesGender = String.valueOf(chosenGender);
										}
										Util.iofLog(TAG, "snsApi.profiles.setGender==retMsg====" + retMsg, "e");

										Bundle bundle = new Bundle();
										Message sigMessage = new Message();
										bundle.putString("retCode", retCode);
										bundle.putString("retMsg", retMsg);

										sigMessage.setData(bundle);
										// handler was created during activity construction on the
										// main thread, so handleMessage runs there whichever
										// thread calls onData.
										handler.sendMessage(sigMessage);
									}

								});
							}
						}, null);
			}
		});

		// 出生年月
		birthday_lin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens on dateAndTime's date; the chosen date goes to birthdaySetListener.
				new DatePickerDialog(MyInfoActivity.this, birthdaySetListener, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		// 所在地区
		city_lin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Built before the adapter below, with the stored province first, so the spinner
				// opens on it and its first onItemSelected builds the city list for it.
				getProList();

				View view = getLayoutInflater().inflate(R.layout.choose_city, null);
				final Spinner provinceSpinner = (Spinner) view.findViewById(R.id.province);
				final Spinner citySpinner = (Spinner) view.findViewById(R.id.city);

				ArrayAdapter<TypeBean> proAdapter = new ArrayAdapter(MyInfoActivity.this, android.R.layout.simple_spinner_item, proList);
				proAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				provinceSpinner.setAdapter(proAdapter);
				provinceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						citySpinner.setVisibility(View.GONE);

						// Picking a province other than the stored one clears cityId, so
						// getCityList does not put the old city first in another province's list.
						// Example: stored proId "P1" with cityId "C7"; choosing "P2" clears cityId
						// and P2's cities appear in AreaDao order.
						if (!proId.equals(((TypeBean) provinceSpinner.getSelectedItem()).id))
							cityId = "";

						// The city lookup is keyed by the province's cid (ID column), not by its
						// SERIAL id.
						getCityList(((TypeBean) provinceSpinner.getSelectedItem()).cid);

						ArrayAdapter<TypeBean> cityAdapter = new ArrayAdapter(MyInfoActivity.this, android.R.layout.simple_spinner_item, cityList);
						cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						citySpinner.setAdapter(cityAdapter);
						citySpinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				AndroidUtils.createViewDialog(MyInfoActivity.this, getResources().getString(R.string.more_myinfo_choosecity), view, null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						processing = ProgressDialog.show(MyInfoActivity.this, "", "正在提交...", true);
						processing.setIndeterminate(true);
						processing.setCancelable(true);
						processing.setCanceledOnTouchOutside(false);

						// Both spinners are read at confirm time, and the label becomes "province
						// city".
						city.setText(((TypeBean) provinceSpinner.getSelectedItem()).name + " " + ((TypeBean) citySpinner.getSelectedItem()).name);
						cityId = ((TypeBean) citySpinner.getSelectedItem()).id;
						cityName = ((TypeBean) citySpinner.getSelectedItem()).name;

						proId = ((TypeBean) provinceSpinner.getSelectedItem()).id;
						proName = ((TypeBean) provinceSpinner.getSelectedItem()).name;
						// These fields now hold the dialog's choice even before the reply;
						// preferences change only on success.
						proCId = ((TypeBean) provinceSpinner.getSelectedItem()).cid;

						JSONObject setCityJsonObject = new JSONObject();
						try {
							// Only the city serial is sent; the province is stored locally on
							// success.
							setCityJsonObject.put("citySerial", cityId);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						String mobiIMEI = application.getMobiIMEI();

						Util.iofLog(TAG, "setCityJsonObject.toString()====" + setCityJsonObject.toString(),"i");

						// 调用protocol
						PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("snsApi.profiles.setCity", setCityJsonObject.toString(), new OnDataHandler() {

							@Override
							public void onData(final PomeloMessage.Message msg) {
								Util.iofLog(TAG, "message.getBodyJson()====" + msg.getBodyJson(),"i");
								String retCode = null;
								String retMsg = "修改不成功";
								try {
									retCode = msg.getBodyJson().getString("code");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if ("200".equals(retCode)) {
									retMsg = "修改成功";

									// The two values are committed in separate edits.
									preferences.edit().putString("CITY", cityId).commit();
									preferences.edit().putString("PRO", proId).commit();
								}
								Util.iofLog(TAG, "snsApi.profiles.setGender==retMsg====" + retMsg, "e");

								Bundle bundle = new Bundle();
								Message sigMessage = new Message();
								bundle.putString("retCode", retCode);
								bundle.putString("retMsg", retMsg);

								sigMessage.setData(bundle);
								handler.sendMessage(sigMessage);
							}

						});
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel restores only cityId from the stored "CITY" value, because a
						// province change inside the dialog may have cleared it.
						cityId = preferences.getString("CITY", "");
					}
				});
			}
		});

		// 修改登录密码
		modifyPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyInfoActivity.this, ModifyPasswordActivity.class);
				startActivity(intent);
			}
		});

		// Default label, shown if the gender dialog is confirmed before the radio listener has set
		// a value.
		sex_text = getResources().getString(R.string.common_man);
	}

	/**
	 * Reloads every profile label and the avatar from preferences; called from onCreate and
	 * onRestart.
	 */
	protected void setVariable() {
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE);

		// A cached avatar file named after USERID takes precedence over the PORTRAIT URL; for user
		// id "1001" the path ends in "/ij100/touxiang/1001.png".
		String tempIconPath = Environment.getExternalStorageDirectory().getPath() + "/ij100/touxiang/" + preferences.getString("USERID", "") + ".png";

		if (Util.fileIsExists(tempIconPath, false)) {
			Bitmap userIconImageBitmap = BitmapFactory.decodeFile(tempIconPath);
			imageView.setImageBitmap(userIconImageBitmap);
		} else {
			tempImageUrl = preferences.getString("PORTRAIT", "");
			imageView.setImageResource(R.drawable.user);
			// The placeholder stays until a bitmap arrives; the tag lets the callback ignore a
			// download for a URL the view no longer expects.
			imageView.setTag(tempImageUrl);
			if (tempImageUrl != null && !tempImageUrl.equals("")) {
				// 从网络异步下载头像
				Bitmap bitmap = imageLoader.loadImage(imageView, tempImageUrl, new ImageDownloadCallBack() {

					@Override
					public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
						if (imageView.getTag() != null && imageView.getTag().equals(tempImageUrl)) {
							imageView.setImageBitmap(bitmap);

							// The downloaded bitmap is also saved under the user id.
							Util.saveBitmap(preferences.getString("USERID", ""), bitmap);
						}
					}
				});
				// A non-null return is shown at once; otherwise only the callback supplies the
				// image.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		name.setText(Util.takeOutNull(preferences.getString("NICKNAME", "")));
		number.setText(getResources().getString(R.string.common_name) + preferences.getString("USERID", ""));
		signature.setText(Util.takeOutNull(preferences.getString("PERSONSIGN", "")));

		mobile.setText(Util.takeOutNull(preferences.getString("MOBILE", "")));

		// MAILSTATE "1" appends the unverified note, "2" the verified note, and any other value,
		// empty included, appends the not-bound text after the address.
		String tempMailState = Util.takeOutNull(preferences.getString("MAILSTATE", ""));
		String tempMailStateStr = null;
		if (tempMailState.equals("1"))
			tempMailStateStr = "(未验证)";
		else if (tempMailState.equals("2"))
			tempMailStateStr = "(已验证)";
		else
			tempMailStateStr = "未绑定";

		email.setText(Util.takeOutNull(preferences.getString("MAILACCOUNT", "")) + tempMailStateStr);

		// "1" and "2" map to the man and woman labels; any other value leaves the prompt text.
		preferencesGender = preferences.getString("GENDER", "");
		String sexText = "请选择";
		if (preferencesGender.equals("1"))
			sexText = "男";
		else if (preferencesGender.equals("2"))
			sexText = "女";
		sex.setText(sexText);

		birthday.setText(Util.takeOutNull(preferences.getString("BIRTHDAY", "")));
		
		// Names are looked up only when a serial is stored; a lookup result without a key leaves
		// the field null, which the label line below turns into an empty string.
		if(!"".equals(preferences.getString("CITY", ""))){
			HashMap<String, String> m = areaDao.getProOrCityBySerial(preferences.getString("CITY", ""));
			cityId = m.get("SERIAL");
			cityName = m.get("NAME");
		}
		if(!"".equals(preferences.getString("PRO", ""))){
			HashMap<String, String> map = areaDao.getProOrCityBySerial(preferences.getString("PRO", ""));
			proId= map.get("SERIAL");
		    proName = map.get("NAME");
		    // The ID column is kept as proCId because getCityList needs it as the parent key.
		    proCId = map.get("ID");
		}
		// Null names print as empty, so with no area stored the label is a single space.
		city.setText((proName==null ? "" : proName) + " " + (cityName==null ? "" : cityName));
	}
	
	/**
	 * Builds the province list for the spinner. With a stored proId, the stored province comes
	 * first and the DAO row with the same SERIAL is skipped; e.g. rows P1, P2, P3 with proId "P2"
	 * give P2, P1, P3. Without one, rows keep DAO order, and a null DAO result leaves only the
	 * stored entry or nothing.
	 */
	private void getProList() {
		proList = new ArrayList<TypeBean>();
		
		ArrayList<HashMap<String, String>> list = areaDao.getAllProvince();
		if (proId != null && !"".equals(proId)) {
			TypeBean typeBean = new TypeBean();
			typeBean.cid= proCId;
			typeBean.id = proId;
			typeBean.name = proName;
			proList.add(typeBean);
			
			if (list != null) {
				for (HashMap<String, String> map : list) {
					if (!proId.equals(map.get("SERIAL"))) {
						TypeBean bean = new TypeBean();
						bean.cid= map.get("ID");
						bean.id = map.get("SERIAL");
						bean.name = map.get("NAME");
						proList.add(bean);
					}
				}
			}
		} else {
			if (list != null) {
				for (HashMap<String, String> map : list) {
					TypeBean typeBean = new TypeBean();
					typeBean.cid= map.get("ID");
					typeBean.id = map.get("SERIAL");
					typeBean.name = map.get("NAME");
					proList.add(typeBean);
				}
			}
		}

	}
	/**
	 * Same ordering rule as getProList for the cities under the given parent, keyed on cityId;
	 * city entries carry no cid.
	 */
	private void getCityList(String parent) {
		cityList = new ArrayList<TypeBean>();
		ArrayList<HashMap<String, String>> list = areaDao.getCity(parent);
		if (cityId != null && !"".equals(cityId)) {
			TypeBean typeBean = new TypeBean();
			typeBean.id = cityId;
			typeBean.name = cityName;
			cityList.add(typeBean);
			if (list != null) {
				for (HashMap<String, String> map : list) {
					if (!cityId.equals(map.get("SERIAL"))) {
						TypeBean bean = new TypeBean();
						bean.id = map.get("SERIAL");
						bean.name = map.get("NAME");
						cityList.add(bean);
					}
				}
			}
		} else {
			if (list != null) {
				for (HashMap<String, String> map : list) {
					TypeBean typeBean = new TypeBean();
					typeBean.id = map.get("SERIAL");
					typeBean.name = map.get("NAME");
					cityList.add(typeBean);
				}
			}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Rereads preferences so edits made in the nickname, signature, mobile, email or password
		// screens show on return.
		setVariable();
	}
	
	/**
	 * Receives every reply message: dismisses the progress dialog if one was shown and toasts
	 * retMsg; retCode is not read here.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message androidMessage) {
			Bundle bundle = androidMessage.getData();

			if (processing != null)
				processing.dismiss();

			Util.ShowToast(MyInfoActivity.this, bundle.getString("retMsg"));
		}
	};

	// 打开相机或图库选择图片
	private void pickImage() {
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera is told to write the full image to this file at the external storage root;
		// its Uri is kept for onActivityResult.
		File file = new File(Environment.getExternalStorageDirectory(), "uidIcon.png");

		imageToUploadUri = Uri.fromFile(file);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageToUploadUri);

		cameraIntents.add(captureIntent);
		// 打开图库
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		Intent chooserIntent = Intent.createChooser(galleryIntent, "请选择资源方式");
		// Adds the camera as an extra entry next to the gallery apps in the chooser.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
		startActivityForResult(chooserIntent, ADD_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picture picked before is not opened again.
		picFilePath = null;
		if (requestCode == ADD_PHOTO && resultCode == RESULT_OK) {
			// A result with only a "data" extra holds a thumbnail, not a file, so picFilePath is
			// not set here.
			if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
				// 结果只带缩略图，不取文件路径
			} else if (data != null && data.getData() != null) {
				Uri tempURL = data.getData();
				Util.iofLog(TAG, "====onActivityResult==tempURL===" + tempURL.toString(), "e");
				// A gallery Uri is resolved to a file path through MediaStore; a null result means
				// the clip screen is not opened.
				picFilePath = getRealPathFromURI(data.getData());
			} else if (imageToUploadUri != null) {
				// Camera result without a data Uri: the image is in the file given as
				// EXTRA_OUTPUT.
				picFilePath = imageToUploadUri.getPath();
			} else {
				// When imageToUploadUri is null, the camera file is reused if it exists on disk.
				File file = new File(Environment.getExternalStorageDirectory(), "uidIcon.png");
				if (file.exists()) {
					imageToUploadUri = Uri.fromFile(file);
					picFilePath = imageToUploadUri.getPath();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

		Util.iofLog(TAG, "====picFilePath===" + picFilePath, "e");

		// Started with startActivity rather than for a result; on return, onRestart reruns
		// setVariable to refresh the avatar.
		if (picFilePath != null) {
			Intent intent = new Intent();
			intent.setClass(MyInfoActivity.this, ClipPictureActivity.class);
			intent.putExtra("picFilePath", picFilePath);
			startActivity(intent);
		}
	}

	/**
	 * 通过Uri获取图片文件路径
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Returns the first row's DATA column value, or null when no cursor or no row comes back.
		String result = null;
		int column_index;
		String[] proj = { MediaStore.Images.Media.DATA };

		CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
		// Called directly, loadInBackground runs the query on the calling thread.
		Cursor cursor = loader.loadInBackground();

		if (cursor != null && cursor.moveToFirst()) {
			column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			result = cursor.getString(column_index);
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	// 设置日期
	DatePickerDialog.OnDateSetListener birthdaySetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			processing = ProgressDialog.show(MyInfoActivity.this, "", "正在提交...", true);
			processing.setIndeterminate(true);
			processing.setCancelable(true);
			processing.setCanceledOnTouchOutside(false);

			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// Two formats are used: the display form goes to the label and preferences, the server
			// form to the request.
			newBirthday = DateUtils.formatBirthday(dateAndTime.getTime());

			birthday.setText(newBirthday);

			String tempBirthday = DateUtils.formatServerBirthday(dateAndTime.getTime());
			JSONObject setBirthdayObject = new JSONObject();
			try {
				setBirthdayObject.put("birthday", tempBirthday);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String mobiIMEI = application.getMobiIMEI();
			//调用protocol
			PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("snsApi.profiles.setBirthday",	setBirthdayObject.toString(),new OnDataHandler() {
					@Override
					public void onData(final PomeloMessage.Message msg) {
						Util.iofLog(TAG, "snsApi.profiles.setBirthday请求返回====" +msg.toString(), "e");
						String retCode = null;
						String retMsg = "修改不成功";
						try {
							retCode = msg.getBodyJson().getString("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if ("200".equals(retCode)) {
							retMsg = "修改成功";
							
							// Preferences keep the display form, which setVariable later shows as
							// is.
							preferences.edit().putString("BIRTHDAY", newBirthday).commit();
						} 
						Bundle bundle = new Bundle();
						Message sigMessage = new Message();
						bundle.putString("retCode", retCode);
						bundle.putString("retMsg", retMsg);

						sigMessage.setData(bundle);
						handler.sendMessage(sigMessage);
					}
				});
		}
	};

	/**
	 * Label text for the gender picked in the dialog; the radio listener sets it and the confirm
	 * button writes it to the sex label.
	 */
	private String sex_text = null;

	/**
	 * Spinner item for a province or city: id holds SERIAL, cid holds the ID column for provinces
	 * only, and toString returns name so ArrayAdapter shows the name.
	 */
	class TypeBean {
		public String id,cid,name;

		@Override
		public String toString() {
			return  name;
		}
		
	}
}
