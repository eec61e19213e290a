/*
 * Takes only the resultStatus value out of a semicolon-separated string and ignores the other
 * fields; a null input or a missing field leaves the status null.
 */
package com.zenvono.pay;

/**
 * Reads Alipay's result string: resultStatus={9000};memo={...};result={...}
 */
public final class AlipayResult {
	private String resultStatus;

	public AlipayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus={") && part.endsWith("}")) {
				// For example, "resultStatus={9000};memo={}" gives "9000", and the first matching
				// part wins.
				resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
				return;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
