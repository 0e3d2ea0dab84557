/*
 * Runs account registration as three on-screen steps, switching between the step_one, step_two and
 * step_three layouts. Step one asks the server for candidate account numbers and shows them in the
 * list one at a time, and the user picks one. Step two checks the password, sends account and
 * password encrypted, and then logs in. Step three sets a nickname and opens MainActivity. Each
 * server reply arrives in an OnDataHandler callback and is passed as a Bundle holding retCode and
 * retMsg to one of the Handlers, which update the screen. The picked selectNumber is used for
 * registration, login, the avatar file path and the cropping screen.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.RegisterAdapter;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AESForNodejs;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.picture.ClipPictureActivity;
import com.brirato.videomobile.view.RoundProgressBar;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	private String TAG = "RegisterActivity" ;
	/**
	 * Request code for pickImage's chooser; onActivityResult handles the result only when this
	 * code comes back with RESULT_OK.
	 */
	private static final int ADD_PHOTO = 1337;
	
	private EditText passwordText;
	private EditText passwordAgainText;
	private EditText nickNameText;
	private TextView agreementView;
	private TextView nextView;
	private ImageView iconImage;
	private Button chooseButton;
	private Button nextButton;
	private Button finishButton;
	private RoundProgressBar pb;
	
	private RelativeLayout step_one,step_two,step_three;
	
	/**
	 * Counter driven by start(); each multiple of 20 it passes moves one number from listTemp into
	 * list.
	 */
	private int progress = 0;
	
	private ListView listView;
	
	private ProgressDialog processing;

	/**
	 * Backing data of the adapter; only handlerList adds to it, one entry per message.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	/**
	 * Numbers received from the server that are waiting to be shown; both lists are cleared at the
	 * start of every getNumberList call.
	 */
	private ArrayList<HashMap<String, String>> listTemp = new ArrayList<HashMap<String,String>>();
	private RegisterAdapter adapter;
	private SharedPreferences preferences;
	private MyApplication application;
	/**
	 * Refreshed from pomeloClientManager just before it is used as the encryption key for the
	 * registration payload.
	 */
	private String iof_commkey; 
	private PomeloClientManager pomeloClientManager;
	
	
	private String tempPassWord,tempNextPassWord,tempNickName;
	private String mobiIMEI;
	/**
	 * Stays null until a list row is tapped, and chooseButton will not leave step one while it is
	 * null.
	 */
	private String selectNumber = null;
	
	private String picFilePath;// 获取图片数据
	private Uri imageToUploadUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		step_one = (RelativeLayout) findViewById(R.id.step1);
		step_two = (RelativeLayout) findViewById(R.id.step2);
		step_three = (RelativeLayout) findViewById(R.id.step3);
		
		passwordText = (EditText) findViewById(R.id.password);
		passwordAgainText = (EditText) findViewById(R.id.password_again);
		nickNameText = (EditText) findViewById(R.id.nickname);
		agreementView = (TextView) findViewById(R.id.agreement);
		nextView = (TextView) findViewById(R.id.next_text);
		iconImage = (ImageView) findViewById(R.id.user_icon);
		chooseButton = (Button) findViewById(R.id.chose_button);
		nextButton = (Button) findViewById(R.id.next_step);
		finishButton = (Button) findViewById(R.id.finish);
		
		application = (MyApplication)getApplication() ;
		
		mobiIMEI = application.getMobiIMEI();
		pomeloClientManager = PomeloClientManager.getInstance(mobiIMEI,preferences,null,TAG);
		preferences = this.getSharedPreferences("VIDEOMOBILELOGIN",
				Activity.MODE_PRIVATE);
		
		
		listView = (ListView)findViewById(R.id.numberlist);
		pb = (RoundProgressBar)findViewById(R.id.progressbar);

		// Tapping the progress bar fetches the number list again, which first empties both lists.
		pb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getNumberList();
			}
		});

		
		
		chooseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(selectNumber == null){
					Util.ShowToast(RegisterActivity.this, "请选择家号!");
				}else{
					step_one.setVisibility(View.GONE);
					step_two.setVisibility(View.VISIBLE);
					
				}
			}
		});
		
		finishButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    // The nickname is trimmed, so input made only of spaces counts as empty.
		    tempNickName = nickNameText.getText().toString().trim();
				
				if(tempNickName.equals("")){
					Util.ShowToast(RegisterActivity.this, "昵称不能为空！");
				}else{
					
					((InputMethodManager) getSystemService(
							INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
					
					
					
					// Stays open until the success branch or the shared handler dismisses it;
					// because it is cancelable, the user can also close it early.
					processing = ProgressDialog.show(RegisterActivity.this, "",
							"请稍后...", true);
					processing.setIndeterminate(true);
					processing.setCancelable(true);
			
					final JSONObject setNickNameJsonObject = new JSONObject();
					
					try {
						setNickNameJsonObject.put("nickName", tempNickName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			
					// The shared handler is passed to the manager, and the failure branch below
					// also posts to it, so errors close the dialog and show retMsg.
					PomeloClientManager.getInstance(mobiIMEI,preferences,handler,TAG).requestPomelo("snsApi.profiles.setNickName",setNickNameJsonObject.toString(),new OnDataHandler() {

						@Override
						public void onData(PomeloMessage.Message message) {

							Util.iofLog(TAG,"snsApi.profiles.setNickName请求返回====" + message.toString(), "i");
							
							String retCode = null;
							String retMsg = null;
							
							try {
								retCode = message.getBodyJson().getString("code");
								retMsg = message.getBodyJson().getString("msg");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
							// Only code "200" counts as success; a body without code or msg leaves
							// retCode null and takes the else branch.
							if("200".equals(retCode)){

					            // The nickname is saved locally before leaving; finish() removes
					            // this screen so Back does not return to registration.
					            preferences.edit().putString("NICKNAME",tempNickName).commit();
					            if(processing != null){
					            	processing.dismiss();
					            }
							    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
								startActivity(intent);
								finish();
				                
								
							}else{
								
								Util.iofLog(TAG,"snsApi.profiles.setNickName==retMsg====" + retMsg, "e");
								
								
								// The error is sent to handler rather than shown here, so the
								// dialog is dismissed and the toast is shown on the thread that
								// owns the Activity's handlers.
								Bundle bundle = new Bundle();
								Message nickNameMessage = new Message();
								bundle.putString("retMsg", retMsg);
								nickNameMessage.setData(bundle);
								handler.sendMessage(nickNameMessage);
								
							}
							
							
							
						}
						
					});
					
				}
			}
		});
		
		iconImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				pickImage();
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {

	
			@Override
			public void onClick(View v) {
			
			    tempPassWord = passwordText.getText().toString().trim();
				tempNextPassWord = passwordAgainText.getText().toString().trim();
				// Checks run in this order: both fields filled, length of at least 8 after
				// trimming, then the two entries match. For example "abc1234" fails on length,
				// while "abc12345" typed twice passes.
				if(tempPassWord.equals("")||tempNextPassWord.equals("")){
					Util.ShowToast(RegisterActivity.this,"新密码或确认密码不能为空！");
				}else{
					if(tempPassWord.length()<8){
						Util.ShowToast(RegisterActivity.this,"密码长度至少8位！");
					}else{
						if(!tempPassWord.equals(tempNextPassWord)){
							Util.ShowToast(RegisterActivity.this,"两次输入密码不一致！");
						}else{
							
							iof_commkey = pomeloClientManager.getIofCommkey();

							JSONObject registerData = new JSONObject();
							JSONObject registerJsonObject = new JSONObject();
							
							try {
								// The JSON {"account","password"} is serialized and then
								// encrypted, and only the ciphertext is sent, under "encryptObj".
								registerJsonObject.put("account", selectNumber);
								registerJsonObject.put("password", tempNextPassWord);
								String regEncryptObj = registerJsonObject.toString();
								try {
									// If encryption throws, the user sees a toast and no request
									// is sent.
									regEncryptObj = AESForNodejs.encrypt(regEncryptObj, iof_commkey);
								} catch (Exception e) {
									e.printStackTrace();
									Util.ShowToast(RegisterActivity.this, "注册失败，请稍后再试");
									return;
								}
								registerData.put("encryptObj", regEncryptObj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							Util.iofLog(TAG,"registerData.toString()===" + registerData.toString(), "e");
							
							// The callback passes code and msg to regHandler whatever the result,
							// and regHandler decides what to do next.
							PomeloClientManager.getInstance(mobiIMEI,preferences,handler,TAG).requestPomelo("userApi.auth.registerAccount",registerData.toString(),new OnDataHandler() {
								
								@Override
								public void onData(PomeloMessage.Message message) {

									Util.iofLog(TAG,"userApi.auth.registerAccount请求返回====" + message.toString(), "e");
									
									String retCode = null;
									String retMsg = null;
									
									try {
										retCode = message.getBodyJson().getString("code");
										retMsg = message.getBodyJson().getString("msg");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									Util.iofLog(TAG,"userApi.auth.registerAccount==retMsg====" + retMsg, "e");
									
									Bundle bundle = new Bundle();
									Message regMessage = new Message();
									bundle.putString("retCode", retCode);
									bundle.putString("retMsg", retMsg);
									regMessage.setData(bundle);
									regHandler.sendMessage(regMessage);
									
								}
								
							});
						}
					}
				}
			}
		});
		
		
		

		adapter = new RegisterAdapter(getLayoutInflater(), list);
		listView.setAdapter(adapter);
		// Tapping a row marks that position as current in the adapter and copies its NUMBER into
		// selectNumber.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				adapter.setCurrent(arg2);
				adapter.notifyDataSetChanged();
				HashMap<String,String> tempMap = (HashMap<String, String>) arg0.getItemAtPosition(arg2);
				selectNumber = tempMap.get("NUMBER");
			}
		});

		// The number list is requested as soon as the screen is created; the reveal starts only
		// once refreshHandler gets code 200.
		getNumberList();
	}
	

	/**
	 * A background thread raises progress by 5 every 150 ms and stops once it goes past 100. The
	 * check values run 0, 5 … 100, which is 21 passes and about 3.15 s in total.
	 */
	private void start(){

		progress = 0;
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					if (progress <=100) {
						// Progress is tested before it is raised, so messages go out at 0, 20, 40,
						// 60, 80 and 100, revealing at most six numbers.
						if(progress % 20 ==0){
						handlerList.sendEmptyMessage(0);
						}
						progress= progress+5;
						pb.setProgress(progress);
						
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}

					} 
					else {
						break;
					}

				}
			}
		}).start();

	
		
	}
	

	
	
	
    @Override

    protected void onRestart() {
    	super.onRestart();
  	   	// The avatar is expected at /ij100/touxiang/<selectNumber>.png on external storage. It is
  	   	// reloaded each time the screen comes back to the front, for example after the cropping
  	   	// screen, and only if the file exists.
  	   	String tempIconPath = Environment.getExternalStorageDirectory().getPath() + "/ij100/touxiang/" + selectNumber + ".png";
	    if(Util.fileIsExists(tempIconPath, false)){
	    	Bitmap userIconImageBitmap = BitmapFactory.decodeFile(tempIconPath);
	    	iconImage.setImageBitmap(userIconImageBitmap);
	    }
    }
	
	
	private void pickImage() {
		// Determine Uri of camera image to save.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		
		
		// The camera writes to a fixed file, uidIcon.png, and its URI is kept so onActivityResult
		// can find the photo when the camera returns no data Uri.
		final File file = new File(Environment.getExternalStorageDirectory(), "uidIcon.png");
		imageToUploadUri = Uri.fromFile(file);
		
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageToUploadUri);
		cameraIntents.add(captureIntent);

		// Filesystem.
		final Intent galleryIntent = new Intent();
		// A gallery request for any image type; the chooser is built around it.
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "请选择资源方式");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {  }));

		// The camera intent is added as an initial intent, so the chooser offers the camera next
		// to the gallery apps.
		startActivityForResult(chooserIntent, ADD_PHOTO);
	}

	// 获取返回的数据
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		// Cleared on every result so that an old path is never forwarded to the cropping screen.
		picFilePath = null;
		if (requestCode == ADD_PHOTO && resultCode == Activity.RESULT_OK) {
			// When the extras carry "data", nothing is set, so picFilePath stays null and cropping
			// does not start.
			if (imageReturnedIntent != null &&
				imageReturnedIntent.getExtras() != null &&
				imageReturnedIntent.getExtras().get("data") != null) {

					// Image captured from camera.
				} else {
					// Image pick from recent photos or from Google Photos.
					if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
						// Photo pick.
			    		Uri tempURL = imageReturnedIntent.getData();		    		

						Util.iofLog(TAG, "====onActivityResult==tempURL===" + tempURL.toString(), "e");

								
						// A picked content Uri is turned into a file path through MediaStore's
						// DATA column.
						picFilePath = getRealPathFromURI(imageReturnedIntent.getData());
					} else {
						// Image pick from Google Photos.
						// We already have the uri target in imageToUploadUri.
						if(imageToUploadUri != null){
							picFilePath = imageToUploadUri.getPath();
						}else{
							
							final File file = new File(Environment.getExternalStorageDirectory(), "uidIcon.png");
							if(file.exists()){
								imageToUploadUri = Uri.fromFile(file);
								picFilePath = imageToUploadUri.getPath();
							}
						}
					}
				}
		} else {
			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		}
		
		Util.iofLog(TAG,"====picFilePath===" + picFilePath, "e");
		
		// Any resolved path opens ClipPictureActivity, passing selectNumber as the userId.
		if(picFilePath != null){
			Intent intent = new Intent();
			intent.setClass(this, ClipPictureActivity.class);
			intent.putExtra("picFilePath", picFilePath);
			intent.putExtra("userId", selectNumber);
			startActivity(intent);
		}
	}
	
    /**
     * Reads the DATA column of the first row; returns null when there is no cursor or no rows, and
     * closes the cursor in both branches. loadInBackground runs synchronously on the calling
     * thread.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String res = null;

        String[] proj = { MediaStore.Images.ImageColumns.DATA };
        CursorLoader loader= new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if(cursor != null && cursor.moveToFirst())
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            res = cursor.getString(column_index);
            cursor.close();
        }
        else if(cursor != null)
        {
            cursor.close();
        }
        return res;
    }
	
	
	/**
	 * Each message moves the first entry of listTemp to the end of list and refreshes the view;
	 * when listTemp is empty, nothing happens.
	 */
	private Handler handlerList = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			if(listTemp.size() > 0 ){
				list.add(listTemp.remove(0));
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Result of the number-list request: code 200 starts the step-by-step reveal, and anything
	 * else shows retMsg.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message androidMessage) {
			
			Bundle bundle = androidMessage.getData();
			
			if("200".equals(bundle.getString("retCode"))){
				start();
			}else{
				Util.ShowToast(RegisterActivity.this, bundle.getString("retMsg"));
			}
			
			
		}
	};


	/**
	 * On login success, if the stored USERID differs from selectNumber, the previous account's
	 * profile keys are blanked, including its friend-list time keyed by selectNumber, so none
	 * carry over. The new credentials and login flags are then stored.
	 */
	public Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message androidMessage) {
			
			Bundle bundle = androidMessage.getData();
			
			if(bundle.getString("retCode").equals("200")){
				
				String tempUserID = preferences.getString("USERID", "");
				
				Util.iofLog(TAG,"==tempUserID======" + tempUserID + "===selectNumber==" + selectNumber, "e");
				
				if(!tempUserID.equals(selectNumber)){
					preferences.edit().putString("PORTRAIT","").commit();
					preferences.edit().putString("PERSONSIGN","").commit();
					preferences.edit().putString("NICKNAME","").commit();
					preferences.edit().putString("GENDER","").commit();
					preferences.edit().putString("BIRTHDAY","").commit();
					preferences.edit().putString("PROVINCESERIAL", "").commit();
					preferences.edit().putString("PROVINCENAME","").commit();
					preferences.edit().putString("CITYSERIAL", "").commit();
					preferences.edit().putString("CITYNAME","").commit();
					preferences.edit().putString("MAILACCOUNT","").commit();
    				preferences.edit().putString("MOBILE","").commit();
    				preferences.edit().putString("FRIENDAPPLYSET","").commit();
    				preferences.edit().putString(selectNumber + "friendsListLastTime","").commit();
    				preferences.edit().putString("CITY","").commit();
    				preferences.edit().putString("PRO","").commit();
    				preferences.edit().putString("MAILSTATE","").commit();
    						
					Util.iofLog(TAG,"=========registerActivity==================", "e");
					
				}

				preferences.edit().putString("USERID",selectNumber).commit();
				preferences.edit().putString("PASSWORD",tempPassWord).commit();	
		        preferences.edit().putBoolean("ISLOGIN", true).commit();
		        preferences.edit().putBoolean("ISFRISH", false).commit();
	
			}else{
				AndroidUtils.createToast_Short(RegisterActivity.this, bundle.getString("retMsg"));		
			}
			
			
		}
	};
	
	
	/**
	 * On registration success, step three is shown and the app logs in with the same account and
	 * password; the login result goes to loginHandler.
	 */
	public Handler regHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message androidMessage) {
			
			Bundle bundle = androidMessage.getData();
			
			if("200".equals(bundle.getString("retCode"))){
				
				step_two.setVisibility(View.GONE);
				step_three.setVisibility(View.VISIBLE);
				nickNameText.requestFocus();
				
				iof_commkey = pomeloClientManager.getIofCommkey();

				PomeloClientManager.getInstance(mobiIMEI,preferences,loginHandler,TAG).
				appLogin(selectNumber, tempPassWord);
				
			}else{
				Util.ShowToast(RegisterActivity.this, bundle.getString("retMsg"));	
			}
			
			
		}
	};
	
	/**
	 * Clears both lists and requests the numbers. The callback fills listTemp only when the code
	 * is "200" and always posts code and msg to refreshHandler.
	 */
	private void getNumberList(){
		list.clear();
		listTemp.clear();
		final JSONObject	 numericalSelectionJsonObject = new JSONObject();
		PomeloClientManager.getInstance(mobiIMEI,preferences,handler,TAG).requestPomelo("userApi.auth.numericalSelection",numericalSelectionJsonObject.toString(),new OnDataHandler() {
		

			@Override
			public void onData(PomeloMessage.Message message) {

				Util.iofLog(TAG,"userApi.auth.numericalSelection请求返回====" + message.toString(), "e");
				
				String retCode = null;
				String retMsg = null;
				JSONArray tempNumericalListArray = null;
				try {
					retCode = message.getBodyJson().getString("code");
					retMsg = message.getBodyJson().getString("msg");
					// Reads data.userAccounts; each element's "account" string is stored under the
					// key NUMBER. If parsing stops partway, listTemp keeps whatever entries were
					// already added.
					tempNumericalListArray = message.getBodyJson().getJSONObject("data").getJSONArray("userAccounts");
					
					if("200".equals(retCode)){
						
						for(int i = 0;i < tempNumericalListArray.length();i++){
							String uid = ((JSONObject)tempNumericalListArray.get(i)).getString("account");
							
							HashMap<String,String> map = new HashMap<String,String>();
							map.put("NUMBER",uid);
							listTemp.add(map);
						}
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				Bundle bundle = new Bundle();
				Message numberMessage = new Message();
				bundle.putString("retMsg", retMsg);
				bundle.putString("retCode", retCode);
				numberMessage.setData(bundle);
				refreshHandler.sendMessage(numberMessage);
				
			}
			
			
			
		});

	}
	
	
	    /**
	     * Shared error path given to PomeloClientManager and the nickname callback: it closes any
	     * progress dialog and shows retMsg.
	     */
	    public Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message androidMessage) {
				
				if (processing != null)

					processing.dismiss();
			
				Bundle bundle = androidMessage.getData();
				
				Util.ShowToast(RegisterActivity.this, bundle.getString("retMsg"));
				
			}
		};
		
				
}
