/*
 * A serializable pair of a job ID and its typed result.
 */
package com.pelsavio.tmmssuite.service;

import java.io.Serializable;

public class JobResult<T> implements Serializable {
	private static final long serialVersionUID = -9208771810272561455L;
	public String jobID;
	public T result;
}
