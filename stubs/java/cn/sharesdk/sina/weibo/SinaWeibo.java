// Stand-in for ShareSDK's cn.sharesdk.sina.weibo.SinaWeibo (outside code, not served by any
// registry): only the platform's name is used.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
