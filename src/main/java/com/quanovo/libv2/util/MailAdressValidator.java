/*
 * Checks an address against one precompiled pattern; null returns false without matching.
 */
package com.quanovo.libv2.util;

import java.util.regex.Pattern;

/**
 * メールアドレスの書式チェック
 * <p />
 * 携帯キャリアのアドレス（@ の直前のドットや連続したドット）も通すため、ローカル部は緩く見る。
 */
public class MailAdressValidator {

	private static final Pattern MAIL_ADDRESS = Pattern.compile(
			"^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?)+$");

	public static boolean isMailAddress(String target) {
		return target != null && MAIL_ADDRESS.matcher(target).matches();
	}
}
