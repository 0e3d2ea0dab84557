/*
 * Sends a login request over an existing Pomelo client. appLogin builds a JSON object with the
 * user id and an MD5 digest of the password, encrypts the whole object with AESForNodejs under the
 * common key, and sends it as encryptObj to userApi.auth.login. Every result that reaches
 * loginHandler is posted to the caller's Handler as a Message whose what is the numeric result
 * code.
 */
package com.brirato.videomobile.asynctask;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AESForNodejs;
import com.brirato.videomobile.common.MD5;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;
import com.zvidia.pomelo.websocket.PomeloClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsyncTask{

	private MyApplication application;
    private String userId = null; 
    private String password = null;
    private String mobiIMEI = null;
    public String reqTimeStamp = null;
    public String iof_commkey = null;	
    /**
     * Static, so the client passed to the newest instance replaces the one used by every other
     * instance.
     */
    public static PomeloClient client = null;
    private String TAG = "LoginAsyncTask";
    private Handler handler;
    private Context context;
    
	public LoginAsyncTask(String userId, String password, 
    	String iofCommkey, PomeloClient client, Context context,final Handler loginHandler) {
		super();
		this.userId = userId;
		this.password = password;
		this.iof_commkey = iofCommkey;
		LoginAsyncTask.client = client;
		handler = loginHandler;
		this.context = context;
	}
	
  /**
   * Both the code and the message travel twice: what holds the code as an int, and the bundle
   * holds it as a string next to retMsg, userId and password.
   */
  protected void loginHandler(Integer result,String retMsg) {
  	Bundle bundle = new Bundle();
  	Message message = new Message();
  	bundle.putString("passWord",password);
  	bundle.putString("userId", userId);
  	bundle.putString("retMsg", retMsg);
  	bundle.putString("retCode", String.valueOf(result));
  	bundle.putString("account", userId);
  	message.setData(bundle);
  	message.what = result;	
  	handler.sendMessage(message);
  }

	public void appLogin(){
		
			
			JSONObject loginJsonObject = new JSONObject();
			JSONObject loginData = new JSONObject();
			
			try {
				
				loginJsonObject.put("uid", userId) ;
			    MD5 md=new MD5();
				// Only the digest, not the plain password, goes into the encrypted payload.
				byte[] btmd5 = md.getMD5(password);		
				String tempPwd = MD5.byte2string(btmd5);
				//MD5加密
			    loginJsonObject.put("password",tempPwd) ;			
			
		        Util.iofLog(TAG, "tempPwd==D5加密后====","e");
		        
		        String jsonStr = loginJsonObject.toString();
		        Util.iofLog(TAG, "appLogin==iof_commkey====","e");
		        try {				  
		        	 jsonStr = AESForNodejs.encrypt(jsonStr, iof_commkey);				  
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	// An encryption failure is reported as code 500 with a fixed message, and the
		        	// request is not sent.
		        	loginHandler(500, "登录失败");
		        	return;
		        }
				
		        loginData.put("encryptObj", jsonStr);
		        Util.iofLog(TAG, "loginData.toString()====" + loginData.toString(),"e");
		        client.request("userApi.auth.login", loginData, new OnDataHandler() {
		        	@Override
		        	public void onData(PomeloMessage.Message message) {
		        		JSONObject body = message.getBodyJson();
		        		// Missing fields default to code "500" and a fixed failure message; a code
		        		// that is not an integer makes Integer.valueOf throw.
		        		loginHandler(Integer.valueOf(body.optString("code", "500")), body.optString("msg", "登录失败"));
		        	}
		        });
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
		
}
