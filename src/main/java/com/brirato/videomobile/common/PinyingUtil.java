/*
 * Builds an uppercase initials key from a friend's display name.
 */
package com.brirato.videomobile.common;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyingUtil {

	/**
	 * 好友显示名（备注、昵称、家号依次取非空）的首字母，大写，用于排序和搜索
	 */
	public static String getHead(String remark, String nickName, String uid) {
		// remark must be non-null, and nickName too when remark is empty.
		String name = !remark.equals("") ? remark : !nickName.equals("") ? nickName : uid;
		StringBuilder head = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyin != null && pinyin.length > 0) {
				// For a character with several readings, only the first letter of the first
				// reading is used.
				head.append(pinyin[0].charAt(0));
			} else if (Character.isLetterOrDigit(c)) {
				// Other letters and digits are kept and everything else is dropped, so nickName
				// "Tom_2" gives TOM2.
				head.append(c);
			}
		}
		// A name with nothing usable, such as "!!", falls back to the uid.
		if (head.length() == 0) {
			head.append(uid);
		}
		return head.toString().toUpperCase();
	}
}
