/*
 * Inflates every layout named in LAYOUTS and checks each listed view's presence, class and
 * starting visibility, then checks that the SwitchButton background drawable is wider than its
 * knob. Each row is parsed in three steps: text before the first colon is the R.layout field name,
 * the rest splits on commas into entries, and each entry splits on spaces into id, type and an
 * optional third word meaning gone. Layout and id names are resolved to resource numbers by
 * reflection on R.layout and R.id, so a renamed resource fails with NoSuchFieldException rather
 * than a null view. type turns the short type names into classes.
 */
package com.brirato.videomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Every layout, inflated by its R.java number from the packaged resources, holds the views its
 * class looks up, of the types it casts them to, in the starting visibility the code relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {
	/** layout: id Type[ gone], ... (Type: android.widget, or view./picture./full class name) */
	private static final String[] LAYOUTS = {
		"activity_flash: version TextView",
		"activity_forget: email EditText, forgetpassword Button, service TextView, sendagain TextView gone, noget_text TextView gone",
		"activity_login: login_no RelativeLayout, login_yes RelativeLayout gone, userid EditText, password EditText, password_yes EditText,"
				+ " change_user TextView, number TextView, register TextView, forget TextView, user_icon view.RoundImageView, login Button",
		"activity_record: lin_back LinearLayout, today_layout LinearLayout, other_layout LinearLayout, number TextView, head TextView,"
				+ " call_images ImageView",
		"activity_register: step1 RelativeLayout, step2 RelativeLayout gone, step3 RelativeLayout gone, password EditText,"
				+ " password_again EditText, nickname EditText, agreement TextView, next_text TextView, user_icon ImageView,"
				+ " chose_button Button, next_step Button, finish Button, numberlist ListView, progressbar view.RoundProgressBar",
		"activity_ring: user_icon ImageView, name TextView, text_ring TextView, ok_lin LinearLayout, okthree_lin LinearLayout, ok Button,"
				+ " ok_three Button, handup Button, handuptext TextView",
		"activity_video: rel_video RelativeLayout gone, rel_voice RelativeLayout, callingtime Chronometer, callingtime_voice Chronometer,"
				+ " connont_ing TextView, wave_one ImageView, wave_two ImageView, wave_three ImageView, user_icon view.RoundImageView,"
				+ " lin_lin LinearLayout, bigvideo LinearLayout, changevideo ImageView gone, openOrCloseVideo Button gone,"
				+ " changeVoice Button, openOrCloseSound Button, openOrCloseSpeaker Button, handup Button",
		"more_about: lin_back LinearLayout, checkupdate Button, versiontext TextView, user_agreement TextView",
		"more_app: lin_back LinearLayout, applist ListView",
		"more_email: lin_back LinearLayout, rel_password RelativeLayout, rel_email RelativeLayout gone, password EditText, email EditText,"
				+ " password_next Button, email_submit Button",
		"more_fragment: lin_lin0 LinearLayout, user_icon ImageView, name TextView, number TextView, lin_lin1 LinearLayout,"
				+ " conceal_lin LinearLayout, lin_lin3 LinearLayout, lin_lin4 LinearLayout, lin_lin5 LinearLayout, exit Button",
		"more_friend: lin_back LinearLayout, name TextView, number TextView, signature TextView, address_text TextView,"
				+ " briday_text TextView, from_text TextView, tel_text TextView, remark_text TextView, sex ImageView, agree_add Button,"
				+ " refuse_add Button, user_icon view.RoundImageView, disturb CheckBox",
		"more_friendadd: lin_back LinearLayout, headtext TextView, name TextView, number TextView, signature TextView,"
				+ " address_text TextView, briday_text TextView, tel_text TextView, sex ImageView, addfriend Button, cancel_add Button,"
				+ " user_icon view.RoundImageView",
		"more_friendinfo: lin_back LinearLayout, lin_more LinearLayout, lin_layout LinearLayout, video_call LinearLayout,"
				+ " video_message LinearLayout, headtext TextView, name TextView, number TextView, signature TextView, address_text TextView,"
				+ " briday_text TextView, from_relation TextView, tel_text TextView, sex ImageView, user_icon view.RoundImageView,"
				+ " addlist ListView, collect ImageView",
		"more_infomation: lin_back LinearLayout, switch_info view.SwitchButton, switch_sound view.SwitchButton,"
				+ " switch_shake view.SwitchButton, switch_disturb view.SwitchButton",
		"more_mobile: lin_back LinearLayout, rel_password RelativeLayout, rel_bung RelativeLayout gone, password EditText, phone_bung EditText,"
				+ " code_bung EditText, password_next Button, code_submit_bung Button, bungtext TextView, getCode Button",
		"more_myinfo: lin_back LinearLayout, user_icon view.RoundImageView, name TextView, number TextView, signature_text TextView,"
				+ " mobile_text TextView, email_text TextView, sex_text TextView, birthday_text TextView, city_text TextView,"
				+ " lin_layout1 LinearLayout, lin_layout2 LinearLayout, lin_layout3 LinearLayout, lin_layout4 LinearLayout,"
				+ " lin_layout5 LinearLayout, lin_layout6 LinearLayout, lin_layout7 LinearLayout",
		"more_newfriend: lin_back LinearLayout, lin_layout_text_view TextView, newfriendlist ListView",
		"more_nickname: lin_back LinearLayout, nickname EditText, nickname_submit Button",
		"more_password: lin_back LinearLayout, rel_password RelativeLayout, checkPassWord EditText, password_next Button,"
				+ " modif_password RelativeLayout gone, password EditText, password_again EditText, password_save Button",
		"more_privacy: lin_back LinearLayout, switch_noadd view.SwitchButton, lin_layout2 LinearLayout, clean_iv Button, clean_record Button",
		"more_signature: lin_back LinearLayout, signature EditText, signature_submit Button",
		"more_suggestion: lin_back LinearLayout, suggestion EditText, suggestion_submit Button",
		"relations_fragment: relationslist view.MyListView, sourch_edit EditText, cancel TextView gone, lin_bg LinearLayout gone",
		"scan_logintv: lin_back LinearLayout, logintv Button, login_cancel Button",
		"talk_fragment: talklist ListView",
		"change_dialog: remark_text EditText",
		"choose_sex: man RadioButton, wumen RadioButton, sex RadioGroup",
		"choose_city: province Spinner, city Spinner gone",
		"send_respects: respects EditText",
		"relationslist_item: contactId TextView gone, name TextView, desc TextView gone, user_icon view.RoundImageView, lin_lin LinearLayout,"
				+ " news TextView gone",
		"talklist_item: name TextView, content TextView, time TextView, count TextView gone, user_icon view.RoundImageView,"
				+ " video_call ImageView, call_type ImageView gone",
		"newfriendlist_item: name TextView, appId TextView, typetext TextView, user_image view.RoundImageView, addfriend Button",
		"blacklist_item: contactId TextView gone, name TextView, desc TextView, user_icon view.RoundImageView",
		"other_group_item: group_rel RelativeLayout, groupname TextView, count TextView, showOrClose ImageView,"
				+ " other_lin LinearLayout gone, frist_lin LinearLayout, time TextView, type TextView, timelong TextView",
		"other_child_item: time TextView, type TextView, timelong TextView, line LinearLayout",
		"todaylist_item: time TextView, type TextView, timelong TextView",
		// looked up in the host activity by RelationsFragment, and by the classes that own these layouts
		"activity_main: lin_layout LinearLayout, lin_code LinearLayout, lin_adduser LinearLayout, main_tab_lin LinearLayout,"
				+ " cursor ImageView, network TextView gone, main_talk_text TextView, main_rel_text TextView, main_more_text TextView,"
				+ " main_tab_talk LinearLayout, main_tab_rel LinearLayout, main_tab_more LinearLayout, pager android.support.v4.view.ViewPager",
		"activity_guide: scrollpageview FrameLayout, llayout LinearLayout, to_login Button, to_register Button",
		"more_adduser: lin_back LinearLayout, sourch_edit EditText, sourch Button, news TextView gone, lin_layout1 LinearLayout,"
				+ " lin_layout2 LinearLayout",
		"activity_capture: button_back Button, preview_view android.view.SurfaceView",
		"applist_item: appId TextView gone, name TextView, count TextView, ratingBar RatingBar, app_image ImageView",
		"friendlist_item: name TextView, user_icon view.RoundImageView",
		"numberlist_item: number TextView",
		"popupwindow: popuwindowlist ListView",
		"popupwindowlist_item: pid TextView gone, pname TextView",
		"head: head_arrowImageView ImageView, head_progressBar ProgressBar gone, head_tipsTextView TextView,"
				+ " head_lastUpdatedTextView TextView",
		"scan_friend: code_image ImageView",
		"web_url: webview android.webkit.WebView",
		"picture_cut: src_pic ImageView, clipview picture.ClipView, button_back Button, sure Button",
		"activity_update: update_back LinearLayout, textview TextView",
	};

	/**
	 * One test walks every row, so the first failing entry stops the run; each assertion message
	 * starts with "layout/id" to show which entry failed.
	 */
	@Test
	public void everyLayoutHoldsTheViewsItsClassLooksUp() throws Exception {
		// Robolectric's application context gives access to the app's packaged resources, so
		// layouts and drawables resolve as the app would resolve them.
		Context context = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (String row : LAYOUTS) {
			// The layout name is everything before the first colon; a row with no colon would make
			// indexOf return -1 and substring throw.
			String layout = row.substring(0, row.indexOf(':'));
			// Inflating with a null parent ignores the root's own layout attributes, but children
			// still get layout params from their XML parents, which the relationslist_item check
			// below depends on.
			View root = inflater.inflate(R.layout.class.getField(layout).getInt(null), null);
			// Skipping layout.length() + 1 characters drops the colon; split leaves leading spaces
			// on each entry, which trim removes next.
			for (String entry : row.substring(layout.length() + 1).split(",")) {
				// For example "sendagain TextView gone" gives ["sendagain", "TextView", "gone"];
				// any third word counts as gone, because only the array length is checked.
				String[] part = entry.trim().split(" ");
				String where = layout + "/" + part[0];
				// findViewById searches the whole inflated tree and returns the first view with
				// that id, so a duplicated id is only checked at its first occurrence.
				View view = root.findViewById(R.id.class.getField(part[0]).getInt(null));
				assertNotNull(where, view);
				// isInstance also accepts subclasses, so a custom view that extends the named
				// widget passes this check.
				assertTrue(where + " is a " + part[1], type(part[1]).isInstance(view));
				// Only GONE and VISIBLE are expected; a view that starts INVISIBLE fails either
				// way. getVisibility reads the view's own flag and ignores whether a parent is
				// hidden.
				assertEquals(where + " visibility", part.length > 2 ? View.GONE : View.VISIBLE, view.getVisibility());
			}
			// A child's LayoutParams are created by its parent ViewGroup, so this passes only
			// while lin_lin is a direct child of a RelativeLayout in the item layout.
			if (layout.equals("relationslist_item")) // RelationsAdapter casts lin_lin's params to RelativeLayout's
				assertTrue(root.findViewById(R.id.lin_lin).getLayoutParams() instanceof RelativeLayout.LayoutParams);
		}
		// SwitchButton takes its size from bg and moves its knob (toggle) across it
		Drawable bg = context.getResources().getDrawable(R.drawable.bg);
		// The comparison is strict, so a knob as wide as the background fails. getIntrinsicWidth
		// returns -1 for a drawable with no intrinsic size, which would also fail if bg had none.
		assertTrue(bg.getIntrinsicWidth() > context.getResources().getDrawable(R.drawable.toggle).getIntrinsicWidth());
	}

	/**
	 * Maps a row's type word to a class; an unknown name throws ClassNotFoundException, which
	 * fails the test.
	 */
	private static Class<?> type(String name) throws ClassNotFoundException {
		// A bare name such as "Chronometer" becomes android.widget.Chronometer.
		if (name.indexOf('.') < 0)
			return Class.forName("android.widget." + name);
		// Prefixed names are app classes: "view.RoundImageView" becomes
		// com.brirato.videomobile.view.RoundImageView.
		if (name.startsWith("view.") || name.startsWith("picture."))
			return Class.forName("com.brirato.videomobile." + name);
		// Any other dotted name is taken as fully qualified, as with android.webkit.WebView or the
		// support ViewPager.
		return Class.forName(name);
	}
}
