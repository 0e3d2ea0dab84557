/*
 * Offers three ways to add a friend: searching by account number, which opens the add-friend
 * screen with source "1"; the new-friends list from the contacts match, whose unread count is
 * shown; and the QR scanner.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.qr_codescan.MipcaActivityCapture;

/**
 * 添加好友：按家号搜索，手机通讯录匹配，扫一扫
 */
public class AddUserActivity extends Activity {
	private String TAG = "AddUserActivity";
	private EditText searchEdit;//家号输入框
	private TextView newsView;//通讯录新朋友个数
	private MyApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_adduser);
		application = (MyApplication) getApplication();
		searchEdit = (EditText) findViewById(R.id.sourch_edit);
		newsView = (TextView) findViewById(R.id.news);
		findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.sourch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Spaces around the number are trimmed, so input made only of spaces counts as
				// empty.
				String uid = searchEdit.getText().toString().trim();
				Util.iofLog(TAG, "sourch====" + uid, "e");
				// Empty input shows a toast and opens nothing.
				if ("".equals(uid)) {
					Util.ShowToast(AddUserActivity.this, "请输入对方的家号");
					return;
				}
				// 1 = 按号码搜索添加
				Intent intent = new Intent(AddUserActivity.this, AddFriendActivity.class);
				intent.putExtra("uid", uid);
				intent.putExtra("source", "1");
				startActivity(intent);
			}
		});
		findViewById(R.id.lin_layout1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The count is cleared before the list opens, so onResume hides the badge on
				// return.
				application.setNewsCount(0);
				startActivity(new Intent(AddUserActivity.this, NewFriendActivity.class));
			}
		});
		findViewById(R.id.lin_layout2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(AddUserActivity.this, MipcaActivityCapture.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so a count changed while another screen was open is shown on
		// return.
		int newsCount = application.getNewsCount();
		newsView.setText(newsCount + "");
		newsView.setVisibility(newsCount > 0 ? View.VISIBLE : View.GONE);
	}
}
