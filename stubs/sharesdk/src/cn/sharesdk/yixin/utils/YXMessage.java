// Stand-in for the ShareSDK library: cn.sharesdk.yixin.utils.YXMessage (a message from the Yixin client).
package cn.sharesdk.yixin.utils;

public class YXMessage {
}
