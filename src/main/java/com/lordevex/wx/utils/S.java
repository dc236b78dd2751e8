/*
 * Adds an input filter that strips any character that is not a letter, a digit or '·', whether it
 * is typed or pasted.
 */
package com.lordevex.wx.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * 输入框过滤：姓名、班级、科目等只留汉字、字母、数字（及姓名间隔号“·”），去掉特殊字符。
 */
public class S {
	private static final InputFilter SPECIAL_CHAR_FILTER = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			StringBuilder kept = null;
			// Returning null keeps the new text as is. At the first rejected character, a copy of
			// the text before it is started and only allowed characters are appended after that,
			// so "ab#c" becomes "abc".
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				boolean ok = Character.isLetterOrDigit(c) || c == '·';
				if (!ok && kept == null) {
					kept = new StringBuilder(source.subSequence(start, i));
				} else if (ok && kept != null) {
					kept.append(c);
				}
			}
			return kept;
		}
	};

	public static void filterEditText(EditText editText) {
		InputFilter[] old = editText.getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		// The filter is appended after the existing ones, so limits such as maxLength stay in
		// force.
		filters[old.length] = SPECIAL_CHAR_FILTER;
		editText.setFilters(filters);
	}
}
