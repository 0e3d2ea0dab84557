// Stand-in for the ShareSDK library: cn.sharesdk.yixin.utils.YixinHandlerActivity (the Activity the Yixin
// client calls back into; the stand-in receives nothing).
package cn.sharesdk.yixin.utils;

import android.app.Activity;

public class YixinHandlerActivity extends Activity {
	public void onReceiveMessageFromYX(YXMessage msg) {
	}
}
