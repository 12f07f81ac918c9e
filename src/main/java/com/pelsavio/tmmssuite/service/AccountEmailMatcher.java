/*
 * Reports whether an account ends with "|", then tmService, then "@accounts.example"; a null
 * account throws NullPointerException.
 */
package com.pelsavio.tmmssuite.service;

public class AccountEmailMatcher {
	public static boolean isTmmsAccount(String account, String tmService) {
		StringBuilder tmpStr = new StringBuilder();
		tmpStr.append("|");
		tmpStr.append(tmService);
		tmpStr.append("@accounts.example");
		return account.endsWith(tmpStr.toString());
	}
}
