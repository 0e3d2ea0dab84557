package com.brirato.videomobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brirato.videomobile.R;
import com.brirato.videomobile.view.SwitchButton;

public class RemindActivity extends Activity {
     
	private LinearLayout back;
	private SwitchButton info,sound,shake,disturb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_infomation);
		
		back = (LinearLayout)findViewById(R.id.lin_back);

		info = (SwitchButton)findViewById(R.id.switch_info);
		sound = (SwitchButton)findViewById(R.id.switch_sound);
		shake = (SwitchButton)findViewById(R.id.switch_shake);
		disturb = (SwitchButton)findViewById(R.id.switch_disturb);

		
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
