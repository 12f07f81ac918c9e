/*
 * Checked exception carrying only an integer error number, readable within the package.
 */
package com.pelsavio.tmmssuite.service;

public class ServiceErrorException extends Exception {
	private static final long serialVersionUID = 8124659478038144570L;
	private int errno;
	
	public ServiceErrorException(int errno) {
		this.errno = errno;
	}
	
	int getErrno() {
		return errno;
	}
}
