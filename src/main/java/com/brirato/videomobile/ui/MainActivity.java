/*
 * Hosts the call, friends and more pages in a ViewPager whose three fragments stay alive. It moves
 * the tab cursor and highlights the tab text as the pager moves, opens the add-friend and scan
 * screens, starts the XMPP service, and shows a no-network banner from a broadcast. Back closes
 * the friends search first when it is open, and each resume refreshes the call record list.
 */
package com.brirato.videomobile.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.service.XMPPService;

/**
 * 主界面：通话、好友、更多三个标签页，标题栏有扫一扫和添加好友，断网时显示提示
 */
public class MainActivity extends FragmentActivity {
	private String TAG = "MainActivity";
	/** 好友页的搜索框是否打开(RelationsFragment设置)，打开时返回键只关闭搜索 */
	public static boolean isSearchOpen = false;
	private ViewPager pager;
	private ImageView cursor;//标签下的指示条
	private TextView[] tabTexts;
	private View network;//断网提示
	private RelationsFragment relationsFragment;
	private TalkFragment talkFragment;
	private BroadcastReceiver netReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 好友页在onCreate中查找本页的标题栏和标签栏，布局要先设置好，所以不恢复旧的标签页，每次重新创建
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		// Reset because the flag is static and could still be true from an earlier instance.
		isSearchOpen = false;
		cursor = (ImageView) findViewById(R.id.cursor);
		network = findViewById(R.id.network);
		tabTexts = new TextView[] { (TextView) findViewById(R.id.main_talk_text),
				(TextView) findViewById(R.id.main_rel_text), (TextView) findViewById(R.id.main_more_text) };
		relationsFragment = new RelationsFragment();
		talkFragment = new TalkFragment();
		final Fragment[] fragments = { talkFragment, relationsFragment, new MoreFragment() };
		pager = (ViewPager) findViewById(R.id.pager);
		// A limit of 2 keeps all three fragments created, so talkFragment and relationsFragment
		// can be called directly from this activity.
		pager.setOffscreenPageLimit(fragments.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The cursor moves one cursor width per page: halfway from page 0 to 1 with a 360
				// px cursor gives 180 px.
				cursor.setTranslationX((position + positionOffset) * cursor.getWidth());
			}

			@Override
			public void onPageSelected(int position) {
				setTab(position);
			}
		});
		int[] tabs = { R.id.main_tab_talk, R.id.main_tab_rel, R.id.main_tab_more };
		for (int i = 0; i < tabs.length; i++) {
			final int position = i;
			findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
		}
		// Highlights the first tab at startup, since onPageSelected does not fire for the initial
		// page.
		setTab(0);
		findViewById(R.id.lin_adduser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AddUserActivity.class));
			}
		});
		findViewById(R.id.lin_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ScanActivity.class));
			}
		});
		// 登录后启动XMPP服务(onStartCommand登录XMPP和pomelo)
		startService(new Intent(this, XMPPService.class));
		netReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String netState = intent.getStringExtra("netState");
				Util.iofLog(TAG, "netState====" + netState, "e");
				// Only "0" shows the banner; any other value, or a missing extra, hides it.
				network.setVisibility("0".equals(netState) ? View.VISIBLE : View.GONE);
			}
		};
		// Registered here and unregistered in onDestroy, so the banner updates as long as this
		// activity exists, even when it is in the background.
		registerReceiver(netReceiver, new IntentFilter("com.brirato.action.NEW_NO_NETWORK"));
	}

	/**
	 * 当前标签文字高亮
	 */
	private void setTab(int position) {
		for (int i = 0; i < tabTexts.length; i++) {
			tabTexts[i].setTextColor(getResources().getColor(i == position ? R.color.main_color_one
					: R.color.main_color_three));
		}
	}

	@Override
	public void onBackPressed() {
		// Back is used up by closing the search and does not leave the activity.
		if (isSearchOpen) {
			relationsFragment.closeSearch();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		talkFragment.update();// 通话结束或清除记录后回到主界面，刷新通话记录
	}

	@Override
	protected void onDestroy() {
		// Paired with the register in onCreate; leaving it out would leak the receiver.
		unregisterReceiver(netReceiver);
		super.onDestroy();
	}
}
