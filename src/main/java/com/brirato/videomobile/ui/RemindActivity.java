/*
 * Reminder settings screen with four switches, each tied to a boolean in the "VIDEOMOBILELOGIN"
 * preferences. remember() shows the stored value, defaulting to on except do-not-disturb, and
 * saves each change at once. The back area closes the screen.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brirato.videomobile.R;
import com.brirato.videomobile.view.SwitchButton;

public class RemindActivity extends Activity {
     
	private LinearLayout back;
	private SwitchButton info,sound,shake,disturb;
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_infomation);
		
		back = (LinearLayout)findViewById(R.id.lin_back);

		info = (SwitchButton)findViewById(R.id.switch_info);
		sound = (SwitchButton)findViewById(R.id.switch_sound);
		shake = (SwitchButton)findViewById(R.id.switch_shake);
		disturb = (SwitchButton)findViewById(R.id.switch_disturb);

		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		remember(info, "REMINDINFO", true);
		remember(sound, "REMINDSOUND", true);
		remember(shake, "REMINDSHAKE", true);
		remember(disturb, "REMINDDISTURB", false);
		
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	/**
	 * 开关显示保存的状态，改动时保存
	 */
	private void remember(SwitchButton button, final String key, boolean defValue) {
		// The stored state is set before the listener is attached, so showing the initial value
		// does not write it back.
		button.setChecked(preferences.getBoolean(key, defValue));
		button.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void checkedChange(boolean isChecked) {
				preferences.edit().putBoolean(key, isChecked).commit();
			}
		});
	}
}
