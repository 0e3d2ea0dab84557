/*
 * Plain holder for a custom share entry: its bitmap, label and click handler.
 */
package com.brirato.videomobile.sharesdk.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 自定义分享图标描述
 * 
 */
public class CustomerLogo {
	public Bitmap logo;
	public String label;
	public View.OnClickListener listener;
}
