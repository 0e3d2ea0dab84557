// Stand-in for the ShareSDK library: cn.sharesdk.framework.Platform (a share target and its parameters).
package cn.sharesdk.framework;

public class Platform {
	/**
	 * Empty here, while ShareSDK's ShareParams has setters such as setText and setTitle.
	 */
	public static class ShareParams {
	}
}
