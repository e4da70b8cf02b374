/*
 * Maps server status codes to named constants, knowing only 200 and 10006.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

public enum StatusCode {

	OK (200),
	INVALID_ACCESS_TOKEN(10006);

	private final int code;

	private StatusCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Scans the constants; any other code, such as 404, returns null.
	 */
	public static StatusCode getByCode(int code) {
		for (StatusCode s : StatusCode.values()) {
			if (s.code == code) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Null, empty or non-numeric text such as "abc" returns null instead of throwing.
	 */
	public static StatusCode getByCode(String code) {
		if (code == null || code.length() == 0) {
			return null;
		}

		int intCode;
		try {
			intCode = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			return null;
		}

		return getByCode(intCode);
	}
}
