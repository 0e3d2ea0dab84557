/*
 * Entry activity for Yixin share callbacks; the empty handler ignores any message received.
 */
package com.brirato.videomobile.sharesdk.iof.yxapi;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

public class YXEntryActivity extends YixinHandlerActivity {

	@Override
	public void onReceiveMessageFromYX(YXMessage msg) {
	}
}
