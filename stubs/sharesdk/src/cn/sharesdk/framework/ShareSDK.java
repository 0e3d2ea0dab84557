// Stand-in for the ShareSDK library: cn.sharesdk.framework.ShareSDK (the share/sign-in service is not rebuilt).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/** Releases the service; nothing is held by the stand-in. */
	public static void stopSDK(Context context) {
	}
}
