/*
 * Small helpers that build and show standard UI pieces in one call. They cover a short toast,
 * confirm/cancel and single-button alert dialogs, and a drop-down menu whose clicks become handler
 * messages. Each helper shows its result at once and keeps no state.
 */
package com.brirato.videomobile.common;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.brirato.videomobile.R;

public class AndroidUtils {

	public static void createToast_Short(Context context, String msg) {
		// Delegates to Util.ShowToast, so a null message shows as an empty toast.
		Util.ShowToast(context, msg);
	}

	/**
	 * 确定、取消两个按钮的对话框
	 */
	public static void createPNDialog(Context context, String title, String message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		// A null listener leaves that button just closing the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.common_sure, positive)
				.setNegativeButton(R.string.common_cancel, negative).show();
	}

	/**
	 * 只有一个“知道了”按钮的提示框
	 */
	public static void createMailDialog(Context context, String message, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(R.string.common_mail_know, ok).show();
	}

	/**
	 * 内容为自定义View的对话框
	 */
	public static void createViewDialog(Context context, String title, View content, String message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(content)
				.setPositiveButton(R.string.common_sure, positive)
				.setNegativeButton(R.string.common_cancel, negative).show();
	}

	/**
	 * 标题栏下的弹出菜单，点击后以菜单项的ID为what通知handler
	 */
	public static void createPopupWindow(Activity activity, final Handler handler, View anchor,
			final ArrayList<HashMap<String, String>> items) {
		View view = LayoutInflater.from(activity).inflate(R.layout.popupwindow, null);
		ListView listView = (ListView) view.findViewById(R.id.popuwindowlist);
		// Each item map needs ID and NAME. ID must be a decimal integer, because the click parses
		// it into the message's what.
		listView.setAdapter(new SimpleAdapter(activity, items, R.layout.popupwindowlist_item,
				new String[] { "ID", "NAME" }, new int[] { R.id.pid, R.id.pname }));
		final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so the focusable window can be closed by touching outside
		// it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Dismissed before the message is sent, so the menu is gone when the handler
				// reacts. An ID that does not parse throws NumberFormatException on the next line.
				popupWindow.dismiss();
				handler.sendEmptyMessage(Integer.parseInt(items.get(position).get("ID")));
			}
		});
		// Shifted right by half the anchor's width. A 200-pixel-wide anchor puts the menu's left
		// edge 100 pixels in, just below the anchor.
		popupWindow.showAsDropDown(anchor, anchor.getWidth() / 2, 0);
	}
}
