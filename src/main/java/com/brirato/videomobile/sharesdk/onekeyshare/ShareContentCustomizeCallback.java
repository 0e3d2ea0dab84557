/*
 * Implementations return nothing, so any customisation must be written into paramsToShare itself.
 */
package com.brirato.videomobile.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * 分享前按平台自定义分享参数
 */
public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
