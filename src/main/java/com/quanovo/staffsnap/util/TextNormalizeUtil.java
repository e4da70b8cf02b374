/*
 * Normalizes text one character at a time, so the output has the same length as the input.
 * Full-width ASCII forms and the ideographic space become their half-width forms.
 */
package com.quanovo.staffsnap.util;

/**
 * 入力文字列の正規化
 */
public class TextNormalizeUtil {

	/**
	 * 全角英数記号と全角スペースを半角にする (それ以外の文字はそのまま)。nullはnullのまま
	 */
	public static String toSmall(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '\uFF01' && c <= '\uFF5E') {
				// U+FF01 to U+FF5E sit exactly 0xFEE0 above U+0021 to U+007E, so U+FF21 becomes
				// U+0041.
				c = (char) (c - 0xFEE0);
			} else if (c == '\u3000') {
				c = ' ';
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
