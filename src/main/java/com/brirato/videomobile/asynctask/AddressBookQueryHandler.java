/*
 * Runs a ContentResolver query off the main thread and, once it finishes, passes the resulting
 * cursor and the stored context, preferences, device id and handler to
 * AddressBookAsynTask.startRequestServerData.
 */
package com.brirato.videomobile.asynctask;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import com.brirato.videomobile.common.Util;

public class AddressBookQueryHandler extends AsyncQueryHandler {
	private final String TAG = "AddressBookAsyncTask";
	private Context context;
	private SharedPreferences preferences;
	private String mobiIMEI;
	private Handler handler;
	
	public AddressBookQueryHandler(Context myContext,SharedPreferences myPreferences, String myMobiIMEI,
			ContentResolver myContentResolver, Handler mHandler){
		super(myContentResolver);
		context = myContext;
		preferences = myPreferences;
		mobiIMEI = myMobiIMEI;
		handler = mHandler;
	}
	
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    	Util.iofLog(TAG, "==========onQueryComplete======", "i");
    	AddressBookAsynTask.startRequestServerData(context,preferences,mobiIMEI, handler,cursor);
    }

}
