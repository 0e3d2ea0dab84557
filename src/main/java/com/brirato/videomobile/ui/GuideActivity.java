/*
 * Moves the layout's page views into a ScrollPageView, marks the dot for the current page as the
 * user swipes, and leads to login or registration, ending this screen. The first-start flag is
 * cleared as soon as the screen opens.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.view.OnViewChangeListener;
import com.brirato.videomobile.view.ScrollPageView;

/**
 * 首次启动的引导页：左右滑动翻页，下方圆点显示当前页，可进入登录或注册。显示过一次后不再显示
 */
public class GuideActivity extends Activity implements OnViewChangeListener {
	private String TAG = "GuideActivity";
	private ScrollPageView scrollPageView;//引导页
	private LinearLayout pointLayout;//页面圆点

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		// Written at creation rather than on a button press, so leaving the guide any way at all
		// still counts as having seen it.
		getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE).edit().putBoolean("ISFRISH", false).commit();
		// 布局中scrollpageview放着各页图片，把它们移入分页视图
		FrameLayout pages = (FrameLayout) findViewById(R.id.scrollpageview);
		scrollPageView = new ScrollPageView(this);
		// Always takes child 0 because removing it shifts the rest down; the loop ends when the
		// container is empty.
		while (pages.getChildCount() > 0) {
			View page = pages.getChildAt(0);
			pages.removeViewAt(0);
			// Each page is made visible as it moves, whatever visibility it had in the layout.
			page.setVisibility(View.VISIBLE);
			scrollPageView.addView(page);
		}
		pages.addView(scrollPageView);
		scrollPageView.setOnViewChangeListener(this);
		pointLayout = (LinearLayout) findViewById(R.id.llayout);
		// Marks the first dot before any swipe has happened.
		OnViewChange(0);
		findViewById(R.id.to_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, LoginActivity.class));
				finish();
			}
		});
		findViewById(R.id.to_register).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, RegisterActivity.class));
				finish();
			}
		});
	}

	@Override
	public void OnViewChange(int screen) {
		Util.iofLog(TAG, "OnViewChange====" + screen, "i");
		// Every child of the dot row is cast to ImageView, so the row must hold only ImageViews;
		// the dot at the current page turns black and the rest white.
		for (int i = 0; i < pointLayout.getChildCount(); i++) {
			((ImageView) pointLayout.getChildAt(i)).setImageResource(i == screen ? R.drawable.guide_dot_black
					: R.drawable.guide_dot_white);
		}
	}
}
